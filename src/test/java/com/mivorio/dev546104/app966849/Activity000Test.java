/*
 * Robolectric tests of the home screen, Activity000. They check that the package's launch intent
 * resolves to it, that a tapped grid entry starts its screen, that the column count follows the
 * screen width, that an entry's icon filter follows its pressed state, and that the list drops its
 * adapter on destroy. Each test builds its own activity, so no state passes between tests.
 */
package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void theLauncherListsTheScreensAndOpensTheOneTapped() {
        // The package manager resolves this from the app's manifest, so the assertion below fails
        // if Activity000 stops being the launcher activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivorio.dev546104.app966849");
        assertEquals(Activity000.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and lays it out, so the
        // RecyclerView has child rows to read.
        Activity000 home = Robolectric.buildActivity(Activity000.class, launch).setup().get();

        RecyclerView recycler = home.findViewById(R.id.recycler);
        View website = recycler.getChildAt(0);
        assertEquals("Website", ((TextView) website.findViewById(R.id.title)).getText().toString());
        // Robolectric records the started intent instead of launching it, and
        // getNextStartedActivity hands that intent back.
        website.performClick();
        assertEquals(Website730764.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static int columns(RecyclerView recycler) {
        // The cast fails if the list ever uses a layout manager other than GridLayoutManager.
        return ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theGridHasTwoColumnsWhenNarrowAndSixWhenWide() {
        RecyclerView recycler = Robolectric.setupActivity(Activity000.class).findViewById(R.id.recycler);
        assertEquals(2, columns(recycler));
        ViewGroup parent = (ViewGroup) recycler.getParent();
        // Detaching and re-adding the list checks that attaching it again does not change the span
        // count.
        parent.removeView(recycler);
        parent.addView(recycler);
        assertEquals("the same after the list is attached again", 2, columns(recycler));
        // New qualifiers only reach activities built after this call, so a fresh activity is set
        // up to see the 960dp width.
        RuntimeEnvironment.setQualifiers("w960dp-h640dp");
        assertEquals(6, columns(Robolectric.setupActivity(Activity000.class).findViewById(R.id.recycler)));
    }

    @Test
    public void theEntryIconIsTintedForItsState() {
        RecyclerView recycler = Robolectric.setupActivity(Activity000.class).findViewById(R.id.recycler);
        View entry = recycler.getChildAt(0);
        ImageView icon = entry.findViewById(R.id.icon);
        // Both filters use SRC_IN, so the color replaces the icon's own colors: the first is
        // expected at rest, the second once pressed.
        assertEquals(new PorterDuffColorFilter(0xFF3F51B5, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        // The pressed state is set on the row, not the icon, yet the icon's filter must change.
        entry.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xFFFF4081, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
    }

    @Test
    public void theListDropsItsAdapterWhenTheScreenGoes() {
        ActivityController<Activity000> home = Robolectric.buildActivity(Activity000.class).setup();
        RecyclerView recycler = home.get().findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());
        // The recycler reference outlives the activity, so the next line reads the view after
        // destroy.
        home.pause().stop().destroy();
        assertNull(recycler.getAdapter());
    }
}
