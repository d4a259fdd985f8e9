/*
 * Relays a stream metadata lookup for one track: a loaded result goes, with the track, to the
 * activity's showTrackInfo, while an error opens nothing and at most updates the activity's
 * lastBadHtml.
 */
package com.mivorio.dev546104.app966849;

final class Audio525879TrackLoadCallback implements StreamMetadataTask.ResultListener {
    final Audio525879 activity;
    final AudioItem item;
    
    Audio525879TrackLoadCallback(final Audio525879 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override 
    public final void onLoaded(TrackMetadata metadata) {
        activity.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(String result, int statusCode) {
        // Only the response text for these two codes is kept.
        switch (statusCode) {
            case StreamMetadataTask.ERROR_ANSWER:
            case StreamMetadataTask.ERROR_NO_STATUS:
                activity.lastBadHtml = result;
                break;
        }
    }
}
