/*
 * Receives a loaded TrackInfo and copies it into the activity's track-info fields. The title and
 * description come from the track, and artist, album and year from the result. Dialog 2 is then
 * shown.
 */
package com.mivorio.dev546104.app966849;

final class Audio525888TrackInfoCallback implements InfoLoadedListener {
	final Audio525888 activity;
    final AudioItem track;
	
	Audio525888TrackInfoCallback(final Audio525888 activity,
            final AudioItem track) {
		this.activity = activity;
        this.track = track;
	}
	
	/*
	 * Shows the loaded track info in the track info dialog.
	 */
	@Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideGetTrackInfoSpinner();
		
		activity.trackInfoTitle = track.title;
        // A null result is accepted: the three fields become empty, so nothing from an earlier
        // lookup remains.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        
        activity.showTrackInfoSpinner();
        activity.showingTrackInfo = true;
        
        // The old info dialog is removed only after the fields are set, just before showDialog(2).
        activity.prepareTrackInfoDialog();
        
        activity.showDialog(2);
	}
}
