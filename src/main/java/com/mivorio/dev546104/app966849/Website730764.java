/*
 * Hosts a WebView that shows a configured page or a bundled asset page and sends special links out
 * to other apps. onCreate configures the WebView, attaches LinkWebViewClient for link routing, the
 * loading indicator and the connection-error dialog, and ChromeWebClient for storage quota and
 * geolocation prompts, then picks the start page and loads an ad. A geolocation prompt that needs
 * a runtime permission parks the WebView callback and origin in fields, and
 * onRequestPermissionsResult answers and clears them. lastUrl, the last non-blank page started,
 * drives refresh and retry, while the client's lastRequestedUrl lets an about:blank navigation
 * replay the last handled link.
 */
package com.mivorio.dev546104.app966849;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("SetJavaScriptEnabled")
public class Website730764 extends MivorioActivity {

    WebView webView;

    MenuItem refreshItem;

    int adStyle = -1;
    private int pendingState = -1;
    /**
     * When true, any link not matched by an earlier scheme branch in handleUrl is converted
     * through IntentFactory and opened outside the WebView, and sms and smsto links take that path
     * as well.
     */
    private boolean useExternalHandler = false;
    private boolean loading = false;
    /**
     * When false, every page geolocation request is denied and WebView geolocation is never
     * switched on.
     */
    private boolean geolocationEnabled = false;
    /**
     * Controls built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    // store geolocation callback parameters
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * Set together with geoCallback while a location permission request is outstanding;
     * onRequestPermissionsResult uses both and then clears them.
     */
    private String geoOrigin = null;
    private static String [] locationPermissions = new String []{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * Looks up a public no-argument WebView method by name and calls it; a null webView, a missing
     * method or a failing call is silently ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Replaces the refresh icon with a progress layout; onPageFinished removes it again. Called
     * from onCreateOptionsMenu too, because the menu may be built after loading has already begun.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website730764_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private final class LinkWebViewClient extends WebViewClient {
        /**
         * Last link this client handled or let through; the about:blank branch of handleUrl
         * replays it.
         */
        String lastRequestedUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // showConnectionError loads about:blank, so skipping it keeps lastUrl on the page that
            // failed, which Retry and refresh then reload.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank error page leaves it as the only entry, so canGoBack
            // is false and Back in onKeyDown leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is recorded and cancelled by returning true, so the WebView
            // never tries to load it.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastRequestedUrl = url;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            return handleUrl(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String url) {
            showConnectionError(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error) {
            error.getErrorCode();

            // Both error callbacks end here; showConnectionError acts only when the failing URL is
            // the page in lastUrl.
            showConnectionError(view, request.getUrl().toString());
        }

        /**
         * Returns true when the WebView must not load the link itself. Branch order matters: app
         * links first, then tel regardless of useExternalHandler, sms and smsto only without the
         * external handler, then mailto, geo, market and vnd.youtube, each sent to another app
         * with a scheme-specific toast on failure. For example, "mailto:x@y" is prepared and
         * opened with ACTION_VIEW, and if no app accepts it the no-email-client toast appears.
         * Only after these does the external handler, the asset webkit root or about:blank apply.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlSchemeHelper.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website730764.this, uri)) {
                    String displayName = UrlSchemeHelper.getDisplayName(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayName), Toast.LENGTH_SHORT).show();
                }
                lastRequestedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone URI is extracted and prepared, then opened with ACTION_DIAL, which
                // shows the dialer rather than placing a call.
                Uri dialUri = IntentFactory.prepareUri(UrlSchemeHelper.getPhoneUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler &&
                    ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri targetUri = IntentFactory.prepareUri(uri, 5432);
                openExternalUri(targetUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailToUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mailToUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                Uri intentUri = null;
                try {
                    // Internal URLs stay inside the WebView even when the external handler is on.
                    if (UrlSchemeHelper.isInternalUrl(uri)) {
                        lastRequestedUrl = url;
                        return false;
                    }
                    // The conversion may throw; the catch below still returns true so the WebView
                    // does not load the link.
                    intentUri = IntentFactory.toExternalUri(uri);
                    url = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastRequestedUrl = url;
                    return true;
                } catch (Exception e) {
                    if (UrlSchemeHelper.isInternalUrl(uri)) {
                        String appName = UrlSchemeHelper.formatDisplayName(UrlSchemeHelper.getDisplayName(uri));
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, appName),
                                Toast.LENGTH_SHORT
                        ).show();
                    } else if (intentUri != null) {
                        String displayName = UrlSchemeHelper.getDisplayName(intentUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayName), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = url;
                        return true;
                    } else {
                        String displayName = UrlSchemeHelper.getDisplayName(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayName), Toast.LENGTH_SHORT).show();
                    }
                    lastRequestedUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastRequestedUrl);
                boolean handled = false;
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastUriScheme) ||
                            "tel".equals(lastUriScheme) ||
                            "mailto".equals(lastUriScheme) ||
                            "geo".equals(lastUriScheme) ||
                            "market".equals(lastUriScheme) ||
                            "vnd.youtube".equals(lastUriScheme) ||
                            "sms".equals(lastUriScheme) ||
                            "smsto".equals(lastUriScheme)) {
                        handled = true;
                    }
                }
                if (handled) {
                    handleUrl(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(lastRequestedUrl);
                    return true;
                }
            }

            // Ordinary links are recorded and left for the WebView to load by returning false.
            lastRequestedUrl = url;
            return false;
        }

        /**
         * Any failure to build or start the intent shows a generic toast rather than propagating.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(
                        getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT
                ).show();
            }
            return false;
        }

        /**
         * Records the URI before starting so an about:blank replay can find it; a
         * descriptionResource of 0 suppresses the failure toast.
         */
        private boolean launchIntent(String action, Uri uri, int descriptionResource) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (descriptionResource != 0) {
                    Toast.makeText(
                            getApplicationContext(), descriptionResource, Toast.LENGTH_SHORT
                    ).show();
                }
            }
            return false;
        }

        /**
         * Errors whose URL differs from lastUrl, such as failing subresources, are ignored.
         * Loading about:blank hides the WebView's own error page behind the dialog, and Retry
         * reloads lastUrl, which onPageStarted kept because it skips about:blank.
         */
        private void showConnectionError(final WebView view, String url) {
            if (lastUrl == null || !lastUrl.equals(url)) {
                return;
            }
            view.loadUrl("about:blank");

            AlertDialog.Builder builder = new AlertDialog.Builder(Website730764.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (lastUrl != null) {
                                view.loadUrl(lastUrl);
                            }
                        }
                    }
            );
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }
            );
            builder.create().show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(
                String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {

            // Increase the quota to twice the estimated size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * With both location permissions already granted the origin is allowed at once without
         * being remembered. Otherwise the callback is parked, a rationale dialog is shown when the
         * system asks for one, OK requests the permissions and Cancel or dismissal denies, and
         * without a rationale the permissions are requested directly; the answer arrives in
         * onRequestPermissionsResult.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website730764.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website730764.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website730764.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website730764.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Website730764.this,
                                                locationPermissions,
                                                REQUEST_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website730764.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(
                                Website730764.this,
                                locationPermissions,
                                REQUEST_LOCATION);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only while the "material" feature is enabled for this activity.
        return helper.isFeatureEnabled(this, "material");
    }

    /**
     * One helper instance is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityFeatureHelper helper = new MivorioActivity.ActivityFeatureHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu existed, show the progress indicator now.
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed handling, the content ad is requested again for the same
        // layout slot.
        super.onDelayedAdLoad();

        AdManager.loadAd(
                this, findViewById(R.id.contentAdLayout), AdAlign.Placement.CONTENT);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi", "CutPasteId"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the ad style as unresolved, so it is looked up only once.
        if (adStyle == -1) {
            adStyle = AppLabelUtil.resolveAdStyle(this);
        }

        setToolbarTitle(R.string.Website730764_activity_title);

        // Creates the CookieSyncManager that onPageFinished, onResume and onPause later reach
        // through getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath(
                "/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // API 21 and up: allow mixed content in compatibility mode and accept third-party cookies
        // in this WebView.
        if (Build.VERSION.SDK_INT >= 21 /*Build.VERSION_CODES.LOLLIPOP*/) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(
                    webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to an app that views its MIME type, then opened as a plain
        // URL, and only if both fail is a toast shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(
                    String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    // No viewer for this type; open the URL instead.
                }

                try {
                    IntentHelper.openUrl(webView.getContext(), url);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
            }
        });

        String url = "";
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            url = activityIntent.getStringExtra("com.mivorio.dev546104.app966849.NAVIGATION_PAGE");
        }
        if (url == null || url.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website730764_webview_content));
            }
        } else {
            url = "file:///android_asset/Website730764" + url;
            if (isWithinAssetFolder(url)) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl(getString(R.string.Website730764_webview_content));
            }
        }

        AdManager.loadAd(
                this, findViewById(R.id.contentAdLayout), AdAlign.Placement.CONTENT);
    }

    @SuppressLint("NewApi")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back/forward state, which onCreate restores when no page extra is
        // given.
        webView.saveState(outState);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView pause and resume are reached by name through reflection, and cookie syncing runs
        // only while the activity is in the foreground.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private String lastUrl;

    /**
     * Rejects any path segment that is "." or "..", or that contains a backslash; every other
     * path, including one with no segments, is accepted.
     */
    private static boolean isWithinAssetFolder(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            if (".".equals(segment) || "..".equals(segment) || segment.indexOf('\\') >= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and reaches the activity only when there is nothing
        // to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // refresh
            if (webView != null) {
                // Loading lastUrl instead of reloading matters after a connection error, when the
                // current page is about:blank; reload is used only before any page has started.
                if (lastUrl != null) {
                    webView.loadUrl(lastUrl);
                } else {
                webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a location request with a parked callback is answered here; anything else goes to
        // the base class.
        if (requestCode == REQUEST_LOCATION &&
                geoCallback != null && geoOrigin != null) {
            boolean allGranted = true;
            // An empty result array, as from a cancelled request, counts as denied; otherwise a
            // single non-granted entry denies, so [granted, denied] gives false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }
            // The answer is not retained, and clearing the fields afterwards keeps a later
            // unrelated result from reusing this callback.
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
