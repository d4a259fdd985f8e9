package com.mivorio.dev546104.app966849;

final class Audio525879TrackInfoCallback implements InfoLoadedListener {
    final Audio525879 receiver;
    final AudioItem current;
    
    Audio525879TrackInfoCallback(final Audio525879 receiver, final AudioItem current) {
        this.receiver = receiver;
        this.current = current;
    }
    
    @Override 
    public final void onInfoLoaded(TrackInfo trackInfo) {
        receiver.removeDialog(3);
        receiver.hideGetTrackInfoSpinner();
        receiver.trackInfoTitle = this.current.title;
        if (trackInfo != null) {
            receiver.trackInfoArtist = trackInfo.artist;
            receiver.trackInfoAlbum = trackInfo.album;
            receiver.trackInfoYear = trackInfo.year;
        } else {
            receiver.trackInfoArtist = "";
            receiver.trackInfoAlbum = "";
            receiver.trackInfoYear = "";
        }
        receiver.trackInfoShoutcast = "";
        receiver.trackInfoDescription = this.current.description;
        receiver.showTrackInfoSpinner();
        receiver.showingTrackInfo = true;
        receiver.prepareTrackInfoDialog();
        receiver.showDialog(2);
    }
}
