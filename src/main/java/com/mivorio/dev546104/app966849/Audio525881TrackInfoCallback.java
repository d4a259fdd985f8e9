/*
 * Receives the tags of one track, fixed with its activity at construction, and copies them with
 * the track's title and description into the activity's info fields before showing dialog 2; the
 * Shoutcast field is emptied.
 */
package com.mivorio.dev546104.app966849;

final class Audio525881TrackInfoCallback implements InfoLoadedListener {
	Audio525881TrackInfoCallback(final Audio525881 activity, final AudioItem audioItem) {
		this.activity = activity;
        this.item = audioItem;
	}

	final Audio525881 	activity;
    final AudioItem 	item;

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideGetTrackInfoSpinner();
        this.activity.trackInfoTitle = this.item.title;
        // When no tags came back, artist, album and year are set to empty strings so values from
        // another track do not remain.
        if (trackInfo != null) {
        	this.activity.trackInfoArtist = trackInfo.artist;
        	this.activity.trackInfoAlbum = trackInfo.album;
        	this.activity.trackInfoYear = trackInfo.year;
        } else {
        	this.activity.trackInfoArtist = "";
        	this.activity.trackInfoAlbum = "";
        	this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showTrackInfoSpinner();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
