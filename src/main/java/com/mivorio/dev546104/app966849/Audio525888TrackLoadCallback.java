package com.mivorio.dev546104.app966849;

/*
 * Passes metadata results on to the activity.
 */
final class Audio525888TrackLoadCallback implements StreamMetadataTask.ResultListener {
	final Audio525888 activity;
    final AudioItem track;
	
	Audio525888TrackLoadCallback(final Audio525888 activity,
            final AudioItem track) {
		this.activity = activity;
        this.track = track;
	}
	
	@Override
    public final void onLoaded(final TrackMetadata loadedTrack) {
		activity.showTrackInfo(track, loadedTrack);
	}

	/*
	 * Keeps the response of a failed request for result codes ERROR_ANSWER and ERROR_NO_STATUS.
	 */
	@Override
    public final void onError(final String html, final int resultCode) {
		switch ( resultCode ) {
			case StreamMetadataTask.ERROR_ANSWER:
			case StreamMetadataTask.ERROR_NO_STATUS:
				activity.lastBadHtml = html;
				break;
		}
	}
}
