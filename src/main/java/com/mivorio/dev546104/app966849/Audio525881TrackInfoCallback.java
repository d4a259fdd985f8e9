package com.mivorio.dev546104.app966849;

final class Audio525881TrackInfoCallback implements InfoLoadedListener {
	Audio525881TrackInfoCallback(final Audio525881 activity, final AudioItem audioItem) {
		this.outer = activity;
        this.item = audioItem;
	}

	final Audio525881 	outer;
    final AudioItem 	item;

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.hideGetTrackInfoSpinner();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
        	this.outer.trackInfoArtist = trackInfo.artist;
        	this.outer.trackInfoAlbum = trackInfo.album;
        	this.outer.trackInfoYear = trackInfo.year;
        } else {
        	this.outer.trackInfoArtist = "";
        	this.outer.trackInfoAlbum = "";
        	this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showTrackInfoSpinner();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
