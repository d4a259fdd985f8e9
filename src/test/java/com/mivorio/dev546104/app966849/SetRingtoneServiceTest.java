/*
 * Runs the ringtone-setting intent service once under Robolectric for an asset path that has no
 * file, and checks which local broadcast it sends back. A receiver registered before each test
 * records every broadcast action with the shared prefix stripped, so answers hold short names such
 * as ERROR. set() builds the intent, runs the service, drains the main looper so the broadcast
 * arrives, and then takes the first recorded answer.
 */
package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the screens start it, for a file that is not there. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the extra keys and the broadcast actions; it ends with a dot, so stripping
     * it from the full error action leaves just "ERROR".
     */
    private static final String SERVICE = "com.mivorio.dev546104.app966849.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction().replace(SERVICE, ""));
        }
    };

    @Before
    public void start() {
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent matches a filter only when every category it carries is listed there, so
        // adding the default category lets broadcasts with that category through as well as those
        // with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        // Removes the receiver from the shared manager so it collects nothing once this test has
        // ended.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String set(String asset, int type) {
        AudioItem item = new AudioItem(asset, "Chime", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", (String) null).putExtra(SERVICE + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the service has finished
        // before the looper is drained.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are delivered from the main looper; without idling, answers stays empty
        // and remove(0) throws IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();
        return answers.remove(0);
    }

    @Test
    public void aMissingFileAnswersError() {
        assertEquals("ERROR", set("Audio525868/missing.wav", RingtoneManager.TYPE_RINGTONE));
    }
}
