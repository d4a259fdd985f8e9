/*
 * On success, passes the track and its stream metadata to the activity's showTrackInfo; on
 * failure, keeps the response HTML in lastBadHtml only for ERROR_ANSWER or ERROR_NO_STATUS and
 * ignores other codes.
 */
package com.mivorio.dev546104.app966849;

final class Audio525881TrackLoadCallback implements StreamMetadataTask.ResultListener {
	Audio525881TrackLoadCallback(final Audio525881 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final Audio525881 	activity;
	final AudioItem 	item;

	@Override
	public final void onLoaded(final TrackMetadata track) {
		activity.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(final String html, final int code) {
		if ((StreamMetadataTask.ERROR_ANSWER == code) || (StreamMetadataTask.ERROR_NO_STATUS == code)) {
			this.activity.lastBadHtml = html;
		}
	}
}
