/*
 * Tests the in-app web page screen under Robolectric through its WebView's shadow. It covers which
 * asset page loads, how links with other schemes become intents or toasts, refresh, back, load
 * errors with retry, and the up button. open() starts the activity with an optional
 * navigation-page extra. loadingWebView makes the shadow run the page-started and page-finished
 * callbacks on each load, so the screen sees loads the way a real WebView reports them.
 */
package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website730764Test {

    /**
     * Pages are built by plain concatenation onto this asset folder, so navigation pages start
     * with a slash.
     */
    private static final String PAGES = "file:///android_asset/Website730764";
    private static final String START = PAGES + "/index.html";
    private static final String ABOUT = PAGES + "/about.html";

    private Website730764 open(String navigationPage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website730764.class)
                .putExtra("com.mivorio.dev546104.app966849.NAVIGATION_PAGE", navigationPage);
        return Robolectric.buildActivity(Website730764.class, intent).setup().get();
    }

    private static ShadowWebView shadowWeb(Website730764 web) {
        return shadowOf((WebView) web.findViewById(R.id.webView1));
    }

    /** Has the WebView report each load as started and finished, as a real one does. */
    private static WebView loadingWebView(Website730764 web) {
        // Without this the shadow calls no client callbacks on loadUrl, so the screen would never
        // learn which page started.
        shadowWeb(web).performSuccessfulPageLoadClientCallbacks();
        return web.webView;
    }

    @Test
    public void loadsTheStartPageOrTheNavigationPageInsideTheAssetFolder() {
        assertEquals(START, shadowWeb(open(null)).getLastLoadedUrl());
        assertEquals(ABOUT, shadowWeb(open("/about.html")).getLastLoadedUrl());
        // A path that climbs with ".." or holds a backslash falls back to the start page instead
        // of being joined.
        assertEquals(START, shadowWeb(open("/../secret.html")).getLastLoadedUrl());
        assertEquals(START, shadowWeb(open("/a\\b.html")).getLastLoadedUrl());
    }

    @Test
    public void linksOfOtherAppsGoToThemAsIntents() {
        Website730764 web = open(null);
        WebViewClient client = shadowWeb(web).getWebViewClient();
        // Each row pairs a link with the action the screen must send: dial for tel, sendto for
        // smsto, and view for the rest.
        String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL},
                {"mailto:hello@example.com", Intent.ACTION_VIEW},
                {"geo:48.8584,2.2945", Intent.ACTION_VIEW},
                {"market://details?id=com.mivorio.dev546104.app966849", Intent.ACTION_VIEW},
                {"sms:+15550100", Intent.ACTION_VIEW},
                {"smsto:+15550100", Intent.ACTION_SENDTO},
        };
        for (String[] link : links) {
            // Returning true means the WebView does not load the link itself; the final check
            // confirms the last loaded URL is still the start page.
            assertTrue(client.shouldOverrideUrlLoading(web.webView, link[0]));
            Intent sent = shadowOf(web).getNextStartedActivity();
            assertEquals(link[1], sent.getAction());
            // The link is compared by scheme and scheme-specific part rather than as a whole
            // string.
            assertEquals(Uri.parse(link[0]).getScheme(), sent.getData().getScheme());
            assertEquals(Uri.parse(link[0]).getSchemeSpecificPart(), sent.getData().getSchemeSpecificPart());
        }
        assertEquals(START, shadowWeb(web).getLastLoadedUrl());
    }

    @Test
    public void saysSoWhenNoAppTakesALink() {
        Website730764 web = open(null);
        // With activity checking on, starting an activity that nothing resolves throws, so every
        // link below fails and the screen answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebViewClient client = shadowWeb(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web.webView, "geo:48.8584,2.2945"));
        assertEquals("No app found to open the map location", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "tel:+15550100"));
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
        // A link with the app's own scheme names a screen; for an unknown name the toast reads
        // "Failed to open" followed by that name.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "mivorio://NoSuchScreen"));
        assertEquals("Failed to open NoSuchScreen", ShadowToast.getTextOfLatestToast());
        // The arguments are URL, user agent, content disposition, MIME type and length; a download
        // that no app takes also gives a toast.
        shadowWeb(web).getDownloadListener().onDownloadStart("http://localhost:47801/a.mp3", "", "", "audio/mpeg", 1);
        assertEquals(web.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        // No started activity is recorded, because every start attempt failed.
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void refreshReloadsTheLastPageStartedEvenOverABlankOne() {
        Website730764 web = open(null);
        // Before any page has reported starting, refresh falls back to a plain reload.
        shadowOf(web).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowWeb(web).getReloadInvocations());

        WebView webView = loadingWebView(web);
        webView.loadUrl(ABOUT);
        webView.loadUrl("about:blank");
        // Runs the posted page callbacks, so the screen records the about page and then the blank
        // one.
        ShadowLooper.idleMainLooper();
        shadowOf(web).clickMenuItem(R.id.refresh);
        // Refresh loads the last started page other than the blank one, rather than reloading
        // blank.
        assertEquals(ABOUT, shadowWeb(web).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() {
        Website730764 web = open(null);
        // Two history entries let the first back press go back one page.
        shadowWeb(web).pushEntryToHistory(START);
        shadowWeb(web).pushEntryToHistory(ABOUT);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        web.dispatchKeyEvent(back);
        assertEquals(START, web.webView.getUrl());
        assertEquals(1, shadowWeb(web).getGoBackInvocations());
        assertTrue(!web.isFinishing());

        // With no earlier page left, the down press makes no further goBack call, and the up press
        // finishes the activity.
        web.dispatchKeyEvent(back);
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWeb(web).getGoBackInvocations());
        assertTrue(web.isFinishing());
    }

    @Test
    public void aFailedLoadShowsTheConnectionErrorAndRetryLoadsAgain() {
        Website730764 web = open(null);
        WebView webView = loadingWebView(web);
        webView.loadUrl(ABOUT);
        ShadowLooper.idleMainLooper();
        WebViewClient client = shadowWeb(web).getWebViewClient();

        // A failure of a sub-resource such as the stylesheet shows no dialog; only a failure of
        // the page being loaded does.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGES + "/style.css");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", ABOUT);
        // The failed page is replaced by about:blank and an error dialog is shown; its positive
        // button loads the failed page again.
        assertEquals("about:blank", shadowWeb(web).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ABOUT, shadowWeb(web).getLastLoadedUrl());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        Website730764 web = open(null);
        // The home item is the action bar's up button: it starts the launcher activity and
        // finishes this one.
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }
}
