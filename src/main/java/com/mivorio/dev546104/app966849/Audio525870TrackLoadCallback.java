package com.mivorio.dev546104.app966849;

final class Audio525870TrackLoadCallback implements StreamMetadataTask.ResultListener {
   final Audio525870 activity;
   final AudioItem track;

   Audio525870TrackLoadCallback(Audio525870 activity, AudioItem track) {
      this.activity = activity;
      this.track = track;
   }

   @Override
   public final void onLoaded(TrackMetadata stream) {
      this.activity.showTrackInfo(this.track, stream);
   }

   @Override
   public final void onError(String html, int code) {
      // Only error codes ERROR_ANSWER and ERROR_NO_STATUS keep the returned HTML; other errors leave lastBadHtml
      // unchanged.
      if(code == StreamMetadataTask.ERROR_ANSWER || code == StreamMetadataTask.ERROR_NO_STATUS) {
         this.activity.lastBadHtml = html;
      }

   }
}
