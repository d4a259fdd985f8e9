/*
 * Opens dialog 2 of the given activity with nothing but the track's title and description,
 * emptying artist, album, year and Shoutcast after removing dialog 3; the fields are all set
 * before showDialog(2) is called.
 */
package com.mivorio.dev546104.app966849;

final class Audio525884ShowTrackInfoRunnable implements Runnable {

    final Audio525884 activity;
    final AudioItem item;

    Audio525884ShowTrackInfoRunnable(Audio525884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.hideGetTrackInfoSpinner();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfoSpinner();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
