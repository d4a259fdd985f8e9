package com.mivorio.dev546104.app966849;

import android.net.Uri;

/** Reads the links that the web screen is asked to open. */
public class UrlSchemeHelper {

    /** The app's own links, mivorio://SCREEN, open one of its screens. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** The name shown for a link that can't be opened: its host, else the whole link. */
    public static String getDisplayName(Uri uri) {
        return uri.getHost() != null ? uri.getHost() : uri.toString();
    }

    /** The number of a tel: link, as the dialer takes it. */
    public static Uri getPhoneUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /** Pages of the app's own assets stay in the web screen. */
    public static boolean isInternalUrl(Uri uri) {
        return "file".equals(uri.getScheme()) && uri.getPath() != null
                && uri.getPath().startsWith("/android_asset/");
    }

    /** A host name without its "www." prefix. */
    public static String formatDisplayName(String name) {
        return name.startsWith("www.") ? name.substring(4) : name;
    }
}
