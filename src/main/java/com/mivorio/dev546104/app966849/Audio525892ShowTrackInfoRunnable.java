/*
 * Fills the activity's info fields from the item alone, with no looked-up details, and opens
 * dialog 2. Title and description come from the item, while year, artist, album and Shoutcast are
 * blanked. Dialog 3 is removed first.
 */
package com.mivorio.dev546104.app966849;

final class Audio525892ShowTrackInfoRunnable
    implements Runnable
{

    Audio525892ShowTrackInfoRunnable(Audio525892 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    public final void run()
    {
        activity.removeDialog(3);
        activity.hideGetTrackInfoSpinner();
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoYear = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.showTrackInfoSpinner();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio525892 activity;
}
