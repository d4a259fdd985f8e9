package com.mivorio.dev546104.app966849;

/*
 * Passes metadata results on to the activity.
 */
final class Audio525888Closure16 implements StreamMetadataTask.ResultListener {
	final Audio525888 audio;
    final AudioItem track;
	
	Audio525888Closure16(final Audio525888 audio,
            final AudioItem track) {
		this.audio = audio;
        this.track = track;
	}
	
	@Override
    public final void onLoaded(final TrackMetadata loadedTrack) {
		audio.onTrackLoaded(track, loadedTrack);
	}

	/*
	 * Keeps the response of a failed request for result codes -3 and -1.
	 */
	@Override
    public final void onError(final String html, final int resultCode) {
		switch ( resultCode ) {
			case -3 :
			case -1 :
				audio.lastBadHtml = html;
				break;
		}
	}
}
