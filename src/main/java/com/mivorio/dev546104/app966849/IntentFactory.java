package com.mivorio.dev546104.app966849;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Makes the URIs that the web screen hands to other apps. */
public class IntentFactory {

    /** The URI as another app gets it; the request code is the kind of link and changes nothing. */
    public static Uri prepareUri(Uri uri, int requestCode) {
        return uri;
    }

    /** An intent: link becomes the data URI it carries; any other link stays as it is. */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
