/*
 * Copies a tag lookup result for one track into the activity's track info fields, always taking
 * title and description from the track and emptying Shoutcast, then shows dialog 2.
 */
package com.mivorio.dev546104.app966849;

final class Audio525884TrackInfoCallback implements InfoLoadedListener {

    final Audio525884 activity;
    final AudioItem item;

    Audio525884TrackInfoCallback(Audio525884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void
            onInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.hideGetTrackInfoSpinner();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, and the dialog still
        // opens.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfoSpinner();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
