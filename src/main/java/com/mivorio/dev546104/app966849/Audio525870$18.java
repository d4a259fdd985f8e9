package com.mivorio.dev546104.app966849;

final class Audio525870$18 implements Runnable {
   final Audio525870 activity;
   final AudioItem track;

   Audio525870$18(Audio525870 activity, AudioItem track) {
      this.activity = activity;
      this.track = track;
   }

   @Override
   public final void run() {
      // This is the fallback when no metadata is available: the same dialog is shown with only the
      // title and description filled in.
      this.activity.removeDialog(3);
      Audio525870.access$5300(this.activity);
      Audio525870.access$5500(this.activity);
      this.activity.trackInfoTitle = this.track.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.track.description;
      Audio525870.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
