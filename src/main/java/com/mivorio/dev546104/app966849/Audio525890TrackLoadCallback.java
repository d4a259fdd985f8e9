/*
 * Hands the metadata loaded for one item to the activity's showTrackInfo; a failure only keeps the
 * error text.
 */
package com.mivorio.dev546104.app966849;

final class Audio525890TrackLoadCallback
implements StreamMetadataTask.ResultListener {
    final Audio525890 activity;
    final AudioItem item;

    Audio525890TrackLoadCallback(Audio525890 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only ERROR_ANSWER and ERROR_NO_STATUS store the message in lastBadHtml; any other code
        // is dropped without a trace.
        if (code == StreamMetadataTask.ERROR_ANSWER || code == StreamMetadataTask.ERROR_NO_STATUS) {
            this.activity.lastBadHtml = message;
        }
    }
}
