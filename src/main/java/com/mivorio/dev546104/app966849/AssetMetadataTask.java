/*
 * Reads a track's tags from an asset file descriptor in the background and hands the result, or
 * null on failure, to the listener given at construction.
 */
package com.mivorio.dev546104.app966849;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track's file; it closes the descriptor it is given. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoLoadedListener listener;

    public AssetMetadataTask(InfoLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset opened with openFd shares one descriptor with the whole packed file, so the
            // start offset and length limit the read to this track's bytes.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return FileMetadataTask.tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            FileMetadataTask.release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onInfoLoaded(info);
    }
}
