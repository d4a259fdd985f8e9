package com.mivorio.dev546104.app966849;

/** The offline copy of one track, keyed in an AudioCacheMap by the track's download URI. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept. */
    public boolean pinned;
    /** The file's name in the download folder, or its absolute path. */
    public String fileName;
    /** The saved playback position. */
    public int progress;

    /** An item of no track: nothing is known of it. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
