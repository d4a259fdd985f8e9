/*
 * Shown after a failed track-info request: running it removes the activity's dialog 3 and pops a
 * long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525890ToastErrorRunnable
implements Runnable {
    final Audio525890 activity;

    Audio525890ToastErrorRunnable(Audio525890 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
