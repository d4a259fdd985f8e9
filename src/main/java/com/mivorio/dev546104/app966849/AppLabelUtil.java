package com.mivorio.dev546104.app966849;

import android.content.Context;

/** Resource ids and names of the app that the screens look up once. */
public class AppLabelUtil {

    /** The style of the ads shown beside a page: the stand-in ads have none, so 0. */
    public static int resolveAdStyle(Context context) {
        return 0;
    }
}
