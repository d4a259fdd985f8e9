package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525884ToastErrorRunnable implements Runnable {

    final Audio525884 owner;

    Audio525884ToastErrorRunnable(Audio525884 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
