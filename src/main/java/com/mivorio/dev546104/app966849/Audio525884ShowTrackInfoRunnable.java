package com.mivorio.dev546104.app966849;

final class Audio525884ShowTrackInfoRunnable implements Runnable {

    final Audio525884 owner;
    final AudioItem item;

    Audio525884ShowTrackInfoRunnable(Audio525884 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.hideGetTrackInfoSpinner();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showTrackInfoSpinner();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
