/*
 * Runnable that removes dialog 3 and fills the activity's track-info fields from the track alone,
 * blanking artist, album, year and shoutcast. It then shows dialog 2. Nothing happens until run is
 * called.
 */
package com.mivorio.dev546104.app966849;

/*
 * Shows the track info dialog with only the track's own title and description.
 */

final class Audio525888ShowTrackInfoRunnable implements Runnable {
	final Audio525888 activity;
    final AudioItem track;
	
	Audio525888ShowTrackInfoRunnable(final Audio525888 activity,
            final AudioItem track) {
		this.activity = activity;
        this.track = track;
	}

	@Override
    public final void run() {
		activity.removeDialog(3);
        activity.hideGetTrackInfoSpinner();
		activity.prepareTrackInfoDialog();
		
		activity.trackInfoTitle = track.title;
		// Empty strings rather than null, so a value left by an earlier track's info never shows
		// here.
		activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        
        activity.showTrackInfoSpinner();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
