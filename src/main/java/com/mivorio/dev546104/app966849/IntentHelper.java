package com.mivorio.dev546104.app966849;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hands links to the app's own screens or to other apps. */
public class IntentHelper {

    /**
     * Opens the screen that an app link names by its class, mivorio://Audio525868 for example.
     * @return false when the app has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String className = activity.getPackageName() + "." + uri.getHost();
        if (activity.getPackageManager().resolveActivity(
                new Intent().setClassName(activity, className), 0) == null) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setClassName(activity, className));
        return true;
    }

    /** Opens a URL in another app; throws ActivityNotFoundException when none takes it. */
    public static void openUrl(Context context, String url) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** An sms: link shows the conversation; an smsto: link writes a message to the number. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
