package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525892$19
    implements Runnable
{

    Audio525892$19(Audio525892 audio525892)
    {
        this$0 = audio525892;
    }

    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio525892 this$0;
}
