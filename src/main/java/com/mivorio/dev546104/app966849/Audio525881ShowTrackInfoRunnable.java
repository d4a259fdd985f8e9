/*
 * Fallback that opens dialog 2 for one track whose tags are unavailable: after dialog 3 is
 * removed, the info fields get only the track's title and description, artist, album, year and
 * Shoutcast are emptied, and showDialog(2) comes last.
 */
package com.mivorio.dev546104.app966849;

final class Audio525881ShowTrackInfoRunnable implements Runnable {
	Audio525881ShowTrackInfoRunnable(final Audio525881 activity, final AudioItem audioItem) {
		this.activity = activity;
        this.item = audioItem;
	}

	final Audio525881 	activity;
    final AudioItem 	item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideGetTrackInfoSpinner();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.showTrackInfoSpinner();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
