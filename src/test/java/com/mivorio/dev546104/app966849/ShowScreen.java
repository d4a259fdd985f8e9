/*
 * Renders one screen of the app as a picture and a text dump. It serves each screen from the
 * screen-class array whose name contains ".Audio" on the loopback server, then builds the launcher
 * activity. If -Dtap is set, it follows the click to the next activity. It then lets the app run
 * for two seconds. Afterwards it closes the server, runs what is left on the main looper, prints
 * the visible texts and web URLs depth first, and draws the decor view into a PNG named after the
 * activity class.
 */
package com.mivorio.dev546104.app966849;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Not a test: starts the app under Robolectric as the launcher does, with the app's track URLs
 * served on this machine, taps the entry whose text -Dtap names (if given), lets the app run for
 * two seconds, prints the texts the screen then shows and writes it as a PNG to target/screens/.
 * Run with: mvn -B test -Dtest=ShowScreen [-Dtap=Website]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowScreen {

    @Test
    public void show() throws Exception {
        AppServices services = new AppServices();
        LoopbackServer server = new LoopbackServer();
        // Each matching entry is served under its simple name after the last dot, so an entry such
        // as "pkg.Audio1" is served as "Audio1".
        for (String screen : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_screen_classes)) {
            if (screen.contains(".Audio")) {
                server.serveScreen(screen.substring(screen.lastIndexOf('.') + 1));
            }
        }
        Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, tap, View.FIND_VIEWS_WITH_TEXT);
            // The first view showing the text wins; get(0) throws if no view shows it.
            View entry = found.get(0);
            // Walks up through the parents to the first clickable view, since the view holding the
            // text may not take clicks itself.
            while (!entry.isClickable()) {
                entry = (View) entry.getParent();
            }
            entry.performClick();
            // Under Robolectric the click only records the intent. The next activity is built from
            // that intent's class name and gets the same intent, so it sees its extras.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        // The end time is fixed before the lambda, so the stop condition turns true two seconds
        // from now.
        long end = System.currentTimeMillis() + 2000;
        services.settle(() -> System.currentTimeMillis() > end);
        server.close();
        // Runs whatever the main looper still has queued, including work posted while the server
        // was up.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + " shows:");
        print(root);

        // The bitmap takes the decor view's laid-out size; with the configured qualifiers, 360 by
        // 640 dp at 2 pixels per dp gives about 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        // The folder is relative to the working directory; an existing PNG of the same name is
        // overwritten.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown checks the view and every ancestor, so a hidden view is skipped together with
        // all its children.
        if (!view.isShown()) {
            return;
        }
        // Empty texts print nothing; a WebView prints its current URL instead of its content.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("  [web page " + ((WebView) view).getUrl() + "]");
        }
        // Children are visited in index order, so the printed order follows the layout tree depth
        // first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
