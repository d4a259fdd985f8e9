/*
 * Receives broadcasts and takes no action; onReceive reads neither the context nor the intent.
 */
package com.mivorio.dev546104.app966849;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing.
    }

}
