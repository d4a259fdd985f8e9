package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525879ToastErrorRunnable implements Runnable {
    final Audio525879 receiver;
    
    Audio525879ToastErrorRunnable(final Audio525879 receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        this.receiver.removeDialog(3);
        Toast.makeText(this.receiver, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
