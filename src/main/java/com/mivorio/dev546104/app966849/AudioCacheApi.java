/*
 * Lists what bound clients can ask of the offline cache. They can look up items, their paths and
 * their cached flag, and change an item's state, flag and playback position. They can also queue,
 * start, cancel and delete downloads.
 */
package com.mivorio.dev546104.app966849;

import android.app.PendingIntent;

/** What the offline cache offers its bound clients; keys are the tracks' download URIs. */
public interface AudioCacheApi {
    void loadIfNotFound(String file);

    void setCurrentFile(String file);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    CacheItem getItem(String key);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemFlag(String key, boolean flag);

    void setPlaybackPosition(String key, int progress);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent intent);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fileName);
}
