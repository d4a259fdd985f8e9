/*
 * Stand-in for the ad network's client, which can't be had here: it shows no ad. Its calls
 * are the ones the screens make, and each one does nothing.
 */
package com.mivorio.dev546104.app966849;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /** Would show a banner in the layout, which may be null; the layout stays empty. */
    public static void showBanner(Activity activity, LinearLayout layout) {
    }

    /** Would reload the ads after the screen comes back. */
    public static void refresh() {
    }

    /** Would load an ad into the layout; the layout stays empty. */
    public static void loadAd(Activity activity, LinearLayout layout, AdAlign.Placement placement) {
    }
}
