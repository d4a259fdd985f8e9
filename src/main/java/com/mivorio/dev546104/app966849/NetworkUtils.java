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

    /** True while the device is connected through Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo network = context == null ? null
                : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Downloads go ahead while the device is online. */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }

    /** True while a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo network = context == null ? null
                : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
