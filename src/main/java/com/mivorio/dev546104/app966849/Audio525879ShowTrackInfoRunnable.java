/*
 * Shows dialog 2 of the given activity for one track without tags: dialog 3 goes first, then only
 * the track's title and description fill the info fields, while artist, album, year and Shoutcast
 * are emptied rather than left from an earlier track.
 */
package com.mivorio.dev546104.app966849;

final class Audio525879ShowTrackInfoRunnable implements Runnable {
    final Audio525879 activity;
    final AudioItem item;
    
    Audio525879ShowTrackInfoRunnable(final Audio525879 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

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
