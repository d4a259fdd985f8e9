/*
 * Passes the metadata loaded for one item to the activity's showTrackInfo; a failure keeps only
 * the raw text.
 */
package com.mivorio.dev546104.app966849;

final class Audio525892TrackLoadCallback
    implements StreamMetadataTask.ResultListener
{

    Audio525892TrackLoadCallback(Audio525892 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // That text is stored in lastBadHtml just for ERROR_ANSWER and ERROR_NO_STATUS; other
        // codes leave it alone.
        if (code == StreamMetadataTask.ERROR_ANSWER || code == StreamMetadataTask.ERROR_NO_STATUS)
            activity.lastBadHtml = html;
    }

    final AudioItem item;
    final Audio525892 activity;
}
