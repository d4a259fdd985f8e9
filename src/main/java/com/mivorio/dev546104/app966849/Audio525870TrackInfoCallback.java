/*
 * Receives loaded TrackInfo and fills the activity's track-info fields with the track's title and
 * description plus the metadata's artist, album and year. It then prepares and shows dialog 2.
 */
package com.mivorio.dev546104.app966849;

final class Audio525870TrackInfoCallback implements InfoLoadedListener {
   final Audio525870 activity;
   final AudioItem track;

   Audio525870TrackInfoCallback(Audio525870 activity, AudioItem track) {
      this.activity = activity;
      this.track = track;
   }

   @Override
   public final void onInfoLoaded(TrackInfo metadata) {
      this.activity.removeDialog(3);
      this.activity.hideGetTrackInfoSpinner();
      this.activity.trackInfoTitle = this.track.title;
      // When metadata is null, artist, album and year become empty strings, so the dialog still
      // opens with the title and description.
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.track.description;
      this.activity.showTrackInfoSpinner();
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
