/*
 * Sends a loaded stream metadata result, with its track, to the activity's showTrackInfo; on an
 * error, only ERROR_ANSWER and ERROR_NO_STATUS store the body text in lastBadHtml, and every other
 * code is ignored.
 */
package com.mivorio.dev546104.app966849;

final class Audio525884TrackLoadCallback implements StreamMetadataTask.ResultListener {

    final Audio525884 activity;
    final AudioItem item;

    Audio525884TrackLoadCallback(Audio525884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onLoaded(TrackMetadata loadedTrack) {
        activity.showTrackInfo(item, loadedTrack);
    }

    @Override
    public void onError(String bodyText, int statusCode) {
        if (statusCode == StreamMetadataTask.ERROR_ANSWER || statusCode == StreamMetadataTask.ERROR_NO_STATUS) {
            activity.lastBadHtml = bodyText;
        }
    }
}
