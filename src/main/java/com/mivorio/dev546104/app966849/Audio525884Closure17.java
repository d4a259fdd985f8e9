package com.mivorio.dev546104.app966849;

final class Audio525884Closure17 implements InfoLoadedListener {

    final Audio525884 owner;
    final AudioItem item;

    Audio525884Closure17(Audio525884 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void
            onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio525884.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio525884.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio525884.access$5500(owner);
        owner.showDialog(2);
    }
}
