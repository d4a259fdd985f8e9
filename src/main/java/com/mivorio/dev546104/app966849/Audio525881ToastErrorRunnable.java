package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525881ToastErrorRunnable implements Runnable {
	Audio525881ToastErrorRunnable(final Audio525881 activity) {
		this.outer = activity;
	}

	final Audio525881 outer;

	@Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
