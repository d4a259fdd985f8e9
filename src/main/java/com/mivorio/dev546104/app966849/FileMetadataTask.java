/*
 * Reads a track's title, artist, album, year and genre tags with a MediaMetadataRetriever in
 * doInBackground, and onPostExecute hands the result to the listener. A RuntimeException from the
 * retriever yields null. The retriever is released in every case. tags and release are static, so
 * other tasks in the package can reuse them.
 */
package com.mivorio.dev546104.app966849;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track's file, at a path or a web address. */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoLoadedListener listener;

    public FileMetadataTask(InfoLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return tags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot open gives null, which InfoLoadedListener reads as no
            // tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The tags that the retriever read. */
    static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for each tag the file lacks, so any of these fields may be
        // null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing is left to free
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onInfoLoaded(info);
    }
}
