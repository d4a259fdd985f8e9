package com.mivorio.dev546104.app966849;

final class Audio525879ShowTrackInfoRunnable implements Runnable {
    final Audio525879 receiver;
    final AudioItem item;
    
    Audio525879ShowTrackInfoRunnable(final Audio525879 receiver, final AudioItem item) {
        this.receiver = receiver;
        this.item = item;
    }

    @Override
    public final void run() {
        receiver.removeDialog(3);
        receiver.hideGetTrackInfoSpinner();
        receiver.prepareTrackInfoDialog();
        receiver.trackInfoTitle = this.item.title;
        receiver.trackInfoArtist = "";
        receiver.trackInfoAlbum = "";
        receiver.trackInfoYear = "";
        receiver.trackInfoShoutcast = "";
        receiver.trackInfoDescription = this.item.description;
        receiver.showTrackInfoSpinner();
        receiver.showingTrackInfo = true;
        receiver.showDialog(2);
    }
}
