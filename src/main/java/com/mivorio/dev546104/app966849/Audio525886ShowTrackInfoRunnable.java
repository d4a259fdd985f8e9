/*
 * Runnable posted to Audio525886 that removes dialog 3 and resets the track-info fields from the
 * item alone, with title and description from the item and artist, album, year and shoutcast
 * empty. It then opens dialog 2 with showingTrackInfo set, calling the activity's helper methods
 * between those steps.
 */
package com.mivorio.dev546104.app966849;

final class Audio525886ShowTrackInfoRunnable
  implements Runnable
{
  final Audio525886 activity;
  final AudioItem item;

  Audio525886ShowTrackInfoRunnable(Audio525886 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.hideGetTrackInfoSpinner();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showTrackInfoSpinner();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
