/*
 * Removes dialog 3 of the given activity, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525879ToastErrorRunnable implements Runnable {
    final Audio525879 activity;
    
    Audio525879ToastErrorRunnable(final Audio525879 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
