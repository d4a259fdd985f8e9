package com.mivorio.dev546104.app966849;

final class Audio525879Closure17 implements InfoLoadedListener {
    final Audio525879 receiver;
    final AudioItem current;
    
    Audio525879Closure17(final Audio525879 receiver, final AudioItem current) {
        this.receiver = receiver;
        this.current = current;
    }
    
    @Override 
    public final void onInfoLoaded(TrackInfo trackInfo) {
        receiver.removeDialog(3);
        Audio525879.access$5300(receiver);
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
        Audio525879.access$5100(receiver);
        receiver.showingTrackInfo = true;
        Audio525879.access$5500(receiver);
        receiver.showDialog(2);
    }
}
