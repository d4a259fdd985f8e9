/*
 * Turns the result of a track-info request for one item into the activity's info fields, then
 * prepares and opens dialog 2. Title and description come from the item, and year, artist and
 * album come from the result. The Shoutcast field is always blanked.
 */
package com.mivorio.dev546104.app966849;

final class Audio525892TrackInfoCallback
    implements InfoLoadedListener
{

    Audio525892TrackInfoCallback(Audio525892 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.hideGetTrackInfoSpinner();
        activity.infoTitle = item.title;
        // A null result blanks those three fields rather than leaving an earlier track's values in
        // place.
        if (trackInfo != null)
        {
            activity.infoYear = trackInfo.year;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else
        {
            activity.infoYear = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.showTrackInfoSpinner();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio525892 activity;
}
