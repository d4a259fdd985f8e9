/*
 * Takes the result of a track-info request for one item and turns it into the activity's info
 * fields before opening dialog 2. Title and path always come from the item, and artist, album and
 * genre come from the result. Dialog 3 is removed first, and every field is set before
 * prepareTrackInfoDialog and showDialog run.
 */
package com.mivorio.dev546104.app966849;

final class Audio525890TrackInfoCallback
implements InfoLoadedListener {
    final Audio525890 activity;
    final AudioItem item;

    Audio525890TrackInfoCallback(Audio525890 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideGetTrackInfoSpinner();
        this.activity.infoTitle = this.item.title;
        // A null result still opens the dialog, with those three fields blanked so no values of an
        // earlier track remain.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoYear = "";
        this.activity.infoPath = this.item.uri;
        this.activity.showTrackInfoSpinner();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
