package com.mivorio.dev546104.app966849;

final class Audio525881ShowTrackInfoRunnable implements Runnable {
	Audio525881ShowTrackInfoRunnable(final Audio525881 activity, final AudioItem audioItem) {
		this.outer = activity;
        this.item = audioItem;
	}

	final Audio525881 	outer;
    final AudioItem 	item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideGetTrackInfoSpinner();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.showTrackInfoSpinner();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
