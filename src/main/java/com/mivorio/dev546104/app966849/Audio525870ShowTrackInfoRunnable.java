/*
 * Fills the activity's track-info fields using only the AudioItem's title and description, leaving
 * artist, album, year and shoutcast empty, then shows dialog 2.
 */
package com.mivorio.dev546104.app966849;

final class Audio525870ShowTrackInfoRunnable implements Runnable {
   final Audio525870 activity;
   final AudioItem track;

   Audio525870ShowTrackInfoRunnable(Audio525870 activity, AudioItem track) {
      this.activity = activity;
      this.track = track;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
      this.activity.removeDialog(3);
      this.activity.hideGetTrackInfoSpinner();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.track.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.track.description;
      this.activity.showTrackInfoSpinner();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
