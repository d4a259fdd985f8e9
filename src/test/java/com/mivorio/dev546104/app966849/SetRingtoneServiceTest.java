package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the screens start it, for each kind of sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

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
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String set(String asset, int type) {
        AudioItem item = new AudioItem(asset, "Chime", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", (String) null).putExtra(SERVICE + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return answers.remove(0);
    }

    @Test
    public void setsEachKindOfSoundAndAnswersErrorForAMissingFile() throws Exception {
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertEquals("RINGTONE_SET", set("Audio525868/chime.wav", types[i]));
            ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(i).getContentValues();
            for (int f = 0; f < 3; f++) {
                assertEquals(flags[f], f == i, row.getAsBoolean(flags[f]));
            }
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertEquals(16044, in.read(new byte[1 << 16]));
            }
        }
        assertEquals("ERROR", set("Audio525868/missing.wav", RingtoneManager.TYPE_RINGTONE));
    }
}
