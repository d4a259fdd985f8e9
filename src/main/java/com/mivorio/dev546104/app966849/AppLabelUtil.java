package com.mivorio.dev546104.app966849;

import android.content.Context;

/** Resource ids and names of the app that the screens look up once. */
public class AppLabelUtil {

    /** The resource of the app's name. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from its resource. */
    public static String getAppName(Context context, int appNameRes) {
        return context.getString(appNameRes);
    }

    /** The style of the ads shown beside a page: the stand-in ads have none, so 0. */
    public static int resolveAdStyle(Context context) {
        return 0;
    }
}
