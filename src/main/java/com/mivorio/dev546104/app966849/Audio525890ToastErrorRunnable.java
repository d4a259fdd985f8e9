package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525890ToastErrorRunnable
implements Runnable {
    final Audio525890 audio;

    Audio525890ToastErrorRunnable(Audio525890 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
