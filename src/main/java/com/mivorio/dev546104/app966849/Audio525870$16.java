package com.mivorio.dev546104.app966849;

final class Audio525870$16 implements StreamMetadataTask.ResultListener {
   final Audio525870 activity;
   final AudioItem track;

   Audio525870$16(Audio525870 activity, AudioItem track) {
      this.activity = activity;
      this.track = track;
   }

   @Override
   public final void onLoaded(TrackMetadata stream) {
      this.activity.onTrackLoaded(this.track, stream);
   }

   @Override
   public final void onError(String html, int code) {
      // Only error codes -3 and -1 keep the returned HTML; other errors leave lastBadHtml
      // unchanged.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
