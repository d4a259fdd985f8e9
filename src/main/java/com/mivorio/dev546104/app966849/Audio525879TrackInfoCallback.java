/*
 * Turns a tag lookup result for one track into the activity's track info fields and opens dialog
 * 2; title and description always come from the track, and Shoutcast is always emptied.
 */
package com.mivorio.dev546104.app966849;

final class Audio525879TrackInfoCallback implements InfoLoadedListener {
    final Audio525879 activity;
    final AudioItem current;
    
    Audio525879TrackInfoCallback(final Audio525879 activity, final AudioItem current) {
        this.activity = activity;
        this.current = current;
    }
    
    @Override 
    public final void onInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.hideGetTrackInfoSpinner();
        activity.trackInfoTitle = this.current.title;
        // A null result still opens the dialog: artist, album and year become empty strings,
        // leaving only title and description.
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
        activity.trackInfoDescription = this.current.description;
        activity.showTrackInfoSpinner();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
