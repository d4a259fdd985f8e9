package com.mivorio.dev546104.app966849;

final class Audio525884TrackInfoCallback implements InfoLoadedListener {

    final Audio525884 owner;
    final AudioItem item;

    Audio525884TrackInfoCallback(Audio525884 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void
            onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideGetTrackInfoSpinner();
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
        owner.showTrackInfoSpinner();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
