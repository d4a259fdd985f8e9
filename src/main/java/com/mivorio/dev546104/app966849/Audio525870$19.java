package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525870$19 implements Runnable {
   final Audio525870 activity;

   Audio525870$19(Audio525870 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
