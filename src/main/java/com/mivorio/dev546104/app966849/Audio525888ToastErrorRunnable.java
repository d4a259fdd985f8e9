package com.mivorio.dev546104.app966849;

import android.widget.Toast;

/* 
 * Closes the progress dialog and reports that no track info was found.
 */

final class Audio525888ToastErrorRunnable implements Runnable {
	final Audio525888 activity;
	
	Audio525888ToastErrorRunnable(final Audio525888 activity) {
		this.activity = activity;
	}

	@Override
    public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
