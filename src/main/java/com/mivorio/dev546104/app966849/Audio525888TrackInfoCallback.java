package com.mivorio.dev546104.app966849;

final class Audio525888TrackInfoCallback implements InfoLoadedListener {
	final Audio525888 audio;
    final AudioItem track;
	
	Audio525888TrackInfoCallback(final Audio525888 audio,
            final AudioItem track) {
		this.audio = audio;
        this.track = track;
	}
	
	/*
	 * Shows the loaded track info in the track info dialog.
	 */
	@Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideGetTrackInfoSpinner();
		
		audio.trackInfoTitle = track.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.description;
        
        audio.showTrackInfoSpinner();
        audio.showingTrackInfo = true;
        
        audio.prepareTrackInfoDialog();
        
        audio.showDialog(2);
	}
}
