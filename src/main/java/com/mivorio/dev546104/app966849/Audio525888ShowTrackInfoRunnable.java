package com.mivorio.dev546104.app966849;

/*
 * Shows the track info dialog with only the track's own title and description.
 */

final class Audio525888ShowTrackInfoRunnable implements Runnable {
	final Audio525888 audio;
    final AudioItem track;
	
	Audio525888ShowTrackInfoRunnable(final Audio525888 audio,
            final AudioItem track) {
		this.audio = audio;
        this.track = track;
	}

	@Override
    public final void run() {
		audio.removeDialog(3);
        audio.hideGetTrackInfoSpinner();
		audio.prepareTrackInfoDialog();
		
		audio.trackInfoTitle = track.title;
		audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.description;
        
        audio.showTrackInfoSpinner();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
