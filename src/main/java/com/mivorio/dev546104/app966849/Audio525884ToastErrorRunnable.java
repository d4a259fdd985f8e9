/*
 * Closes dialog 3 of the given activity and then shows a long toast with the
 * unable_to_get_track_info string resource.
 */
package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525884ToastErrorRunnable implements Runnable {

    final Audio525884 activity;

    Audio525884ToastErrorRunnable(Audio525884 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
