package com.mivorio.dev546104.app966849;

final class Audio525879Closure18 implements Runnable {
    final Audio525879 receiver;
    final AudioItem item;
    
    Audio525879Closure18(final Audio525879 receiver, final AudioItem item) {
        this.receiver = receiver;
        this.item = item;
    }

    @Override
    public final void run() {
        receiver.removeDialog(3);
        Audio525879.access$5300(receiver);
        Audio525879.access$5500(receiver);
        receiver.trackInfoTitle = this.item.title;
        receiver.trackInfoArtist = "";
        receiver.trackInfoAlbum = "";
        receiver.trackInfoYear = "";
        receiver.trackInfoShoutcast = "";
        receiver.trackInfoDescription = this.item.description;
        Audio525879.access$5100(receiver);
        receiver.showingTrackInfo = true;
        receiver.showDialog(2);
    }
}
