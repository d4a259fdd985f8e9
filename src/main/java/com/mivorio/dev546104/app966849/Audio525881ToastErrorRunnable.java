/*
 * Removes dialog 3 from the given activity and reports, with a long toast, that the track info
 * could not be obtained.
 */
package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525881ToastErrorRunnable implements Runnable {
	Audio525881ToastErrorRunnable(final Audio525881 activity) {
		this.activity = activity;
	}

	final Audio525881 activity;

	@Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
