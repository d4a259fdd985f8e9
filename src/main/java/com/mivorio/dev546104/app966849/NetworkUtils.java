package com.mivorio.dev546104.app966849;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The state of the device's network; init() gives it the app's context. */
public class NetworkUtils {

    private static Context context;

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** True while a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo network = context == null ? null
                : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
