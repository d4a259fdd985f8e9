/*
 * When run, removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525892ToastErrorRunnable
    implements Runnable
{

    Audio525892ToastErrorRunnable(Audio525892 activity)
    {
        this.activity = activity;
    }

    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio525892 activity;
}
