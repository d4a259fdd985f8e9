/*
 * Switches the activity from fetching track info to showing it for one item: it removes dialog 3,
 * hides the fetch spinner, loads the item's title and URI into the info fields, then shows dialog
 * 2 with a spinner.
 */
package com.mivorio.dev546104.app966849;

final class Audio525890ShowTrackInfoRunnable
implements Runnable {
    final Audio525890 activity;
    final AudioItem item;

    Audio525890ShowTrackInfoRunnable(Audio525890 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideGetTrackInfoSpinner();
        this.activity.prepareTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        // Blanking these keeps values from a previously shown track out of dialog 2; only the
        // title and path come from the item.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoYear = "";
        this.activity.infoPath = this.item.uri;
        this.activity.showTrackInfoSpinner();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
