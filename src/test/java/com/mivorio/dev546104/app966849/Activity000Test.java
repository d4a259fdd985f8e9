package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void theLauncherListsTheScreensAndOpensTheOneTapped() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivorio.dev546104.app966849");
        assertEquals(Activity000.class.getName(), launch.getComponent().getClassName());
        Activity000 home = Robolectric.buildActivity(Activity000.class, launch).setup().get();

        RecyclerView recycler = home.findViewById(R.id.recycler);
        TextView website = (TextView) recycler.getChildAt(0);
        assertEquals("Website", website.getText().toString());
        website.performClick();
        assertEquals(Website730764.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
