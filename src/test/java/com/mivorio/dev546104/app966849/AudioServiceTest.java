/*
 * Drives AudioService with the intents and calls a screen would use, then checks its local
 * broadcasts, player state and playlist position. Setup makes every media source a 5 second track
 * that is ready 100 ms after preparing. It records the five playback broadcasts as short strings,
 * binds the service and hands it the Audio525868 list built from resource arrays. Fake time moves
 * only when idle advances the main looper. So each test sends a command, idles for the prepare
 * delay or the track length, and asserts on what was sent in that window.
 */
package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** AudioService, started and bound as the screens do, playing Audio525868's tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's actions, broadcasts and extras; the receiver strips it so
     * that recorded names stay short.
     */
    private static final String APP = "com.mivorio.dev546104.app966849.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and drained by idle, so each assertion sees only
     * the broadcasts sent since the last idle.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void start() {
        // The host's part: Robolectric's MediaPlayer plays any source as 5 s, ready after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + name);
        }
        // Every category an intent carries must be in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().replace(APP + "broadcast.", "");
                // Appends the value of each extra that is present, in this fixed order, so a state
                // change is recorded as, for example, STATE_CHANGED Playing and a seek as
                // POSITION_CHANGED 3000.
                for (String extra : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(APP + "extra." + extra)) {
                        name += " " + intent.getExtras().get(APP + "extra." + extra);
                    }
                }
                broadcasts.add(name);
            }
        }, filter);

        // Takes the service from the binder returned for the START intent, the way a bound screen
        // reaches it.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent(APP + "audio.action.START"))).service.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio525868/playlist_966849_546104_525868";
        // The owner class becomes the target of the notification's content intent, which the first
        // test checks.
        builder.ownerClass = APP + "Audio525868";
        playlist = builder.fromResources(app, R.array.Audio525868_track_files, R.array.Audio525868_track_titles,
                R.array.Audio525868_track_descriptions, R.array.Audio525868_track_types).build();
        service.setPlaylist(playlist);
    }

    private void command(String action, int trackIndex) {
        // Flags 0 and start id 1; callers pass -1 as the index where the action does not use it.
        service.onStartCommand(new Intent(action).putExtra(APP + "extra.TRACK_INDEX", trackIndex), 0, 1);
    }

    private List<String> idle(long millis) {
        // Runs every main-looper task due within the next millis of fake time, so a 100 ms prepare
        // completes with idle(100) and a 5000 ms track ends with idle(5000).
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        List<String> sent = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return sent;
    }

    @Test
    public void playsAnAssetAndAUrlPausesResumesSeeksMovesAndStops() {
        command(service.getPlayAction(), 0);
        // With no delay only the immediate steps appear; Playing follows once the 100 ms prepare
        // delay has passed.
        assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Chime]", idle(0).toString());
        assertEquals("[STATE_CHANGED Playing]", idle(100).toString());
        assertEquals(5000, service.getDuration());
        assertFalse(service.isStreaming());
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(APP + "Audio525868", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        service.seekTo(3000);
        assertEquals("[POSITION_CHANGED 3000]", idle(0).toString());
        command(service.getPauseAction(), -1);
        assertEquals("[STATE_CHANGED Paused]", idle(1000).toString());
        // Play on a paused track resumes it: only Playing is sent, with no Preparing, and the
        // position is still the 3000 ms seek after a second of pause.
        command(service.getPlayAction(), 0);
        assertEquals("[STATE_CHANGED Playing]", idle(0).toString());
        assertEquals(3000, service.getPosition());

        command(service.getNextAction(), -1);
        idle(100);
        assertEquals("Evening walk", service.getCurrentItem().title);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        command(service.getPreviousAction(), -1);
        idle(100);
        assertEquals("Chime", service.getTrackTitle());

        command(service.getStopAction(), -1);
        assertEquals("[STATE_CHANGED Stopped]", idle(0).toString());
        assertTrue(service.isStopped());
        // Stopping clears the current track, so the position reads -1 and the title reads No
        // track.
        assertEquals(-1, service.getPosition());
        assertEquals("No track", service.getTrackTitle());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatsOneTrackOrAllOrStopsAtTheEnd() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 1);
        idle(100);
        // With ONE_TRACK, the end of the 5 s track prepares the same track again, and the index
        // stays at 1.
        assertTrue(idle(5000).contains("STATE_CHANGED Preparing"));
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 3 is the last of the four tracks, so its end wraps to index 0 under ALL_TRACKS and
        // stops playback under OFF.
        command(service.getPlayAction(), 3);
        idle(100);
        idle(5000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Chime", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 3);
        idle(100);
        assertTrue(idle(5000).contains("STATE_CHANGED Stopped"));
        assertTrue(service.isStopped());

        // A screen still loading its list hands the service none while a track plays.
        command(service.getPlayAction(), 1);
        idle(100);
        // With no playlist, the service finishes the current track and then stops instead of
        // moving on.
        service.setPlaylist(null);
        assertTrue(idle(5000).contains("STATE_CHANGED Stopped"));
        assertTrue(service.isStopped());
    }

    @Test
    public void followsTheShuffledOrderOfThePlaylist() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<String> played = new ArrayList<>();
        command(service.getPlayAction(), 0);
        // Four nexts over four tracks: the fifth current item must be the first one again, and the
        // four recorded titles all differ, so each track plays once per round.
        for (int i = 0; i < 4; i++) {
            idle(100);
            played.add(service.getCurrentItem().title);
            command(service.getNextAction(), -1);
        }
        idle(100);
        assertEquals(played.get(0), service.getCurrentItem().title);
        assertEquals(4, new java.util.HashSet<>(played).size());
    }

    @Test
    public void aDownloadedTrackPlaysOnceItsSavedPlaylistHasLoaded() throws Exception {
        // Saves the list to the file that the load intent names, then empties the service.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio525868_playlist.json");
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction())
                .putExtra(APP + "extra.TRACK_INDEX", 1)
                .putExtra(APP + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(APP + "extra.TITLE", "Evening walk")
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                        Audio525868_PlaylistManager.createLoadIntent(app, "Audio525868_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        // Before the list exists, the service can show only the title passed in the intent, and
        // nothing plays yet.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED Evening walk]", idle(0).toString());

        // The service sent the pending load intent, which Robolectric records as a started
        // service; handling it here loads the file.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio525868_PlaylistManager.class).create().get().onHandleIntent(load);
        idle(0);
        assertEquals(playlist.id, service.getPlaylist().id);
        // The track index from the play intent is applied to the loaded list, and the track plays
        // after the 100 ms prepare.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals("Evening walk", service.getTrackTitle());
    }
}
