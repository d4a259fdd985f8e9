/*
 * Exercises Audio525868_PlaylistManager by handing its worker method EXPAND, LOAD, SAVE and CANCEL
 * intents directly. Each test then checks the local broadcasts, the stored status, the saved file
 * and the current playlist. Every test gets a fresh loopback server for the feed that the track
 * arrays name, a receiver for the manager's five broadcasts and an empty seed list with the
 * screen's id. Intents run synchronously on the test thread, except in the cancel test. That test
 * runs the expansion on its own thread so that a cancel can arrive while the feed read is blocked.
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio525868's PlaylistManager, driven with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use this prefix, which has no screen name, while actions and broadcasts carry the
     * Audio525868 prefix.
     */
    private static final String PM = "com.mivorio.dev546104.app966849.PlaylistManager.extra.";
    private static final String FILE = "Audio525868_playlist.json";
    /**
     * One day in milliseconds, parsed into the load's maximum age.
     */
    private static final String DAY = "86400000";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private LoopbackServer server;
    private Audio525868_PlaylistManager manager;

    @Before
    public void start() throws Exception {
        server = new LoopbackServer();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        manager = Robolectric.buildIntentService(Audio525868_PlaylistManager.class).create().get();
        // The current playlist is set through a static method rather than on the manager instance,
        // so each test starts again from the seed.
        Audio525868_PlaylistManager.setCurrentPlaylist(seed());
    }

    @After
    public void stop() {
        // Frees the port so that the next test's server can bind it.
        server.close();
    }

    /** The empty list the screen hands over before it asks for an expansion. */
    private static Playlist seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Audio525868/playlist_966849_546104_525868";
        builder.ownerClass = "com.mivorio.dev546104.app966849.Audio525868";
        return builder.build();
    }

    private static Intent action(String name) {
        return new Intent("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.action." + name);
    }

    private static Intent expand(boolean save) {
        return action("EXPAND").putExtra(PM + "FILES_RES_ID", R.array.Audio525868_track_files)
                .putExtra(PM + "TITLES_RES_ID", R.array.Audio525868_track_titles)
                .putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audio525868_track_descriptions)
                .putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audio525868_track_types)
                .putExtra(PM + "FILENAME", FILE).putExtra(PM + "SAVE_AFTER_EXPANDING", save);
    }

    private static Intent load(long maxAge) {
        return action("LOAD").putExtra(PM + "FILENAME", FILE).putExtra(PM + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs one intent as the manager's worker does and returns the broadcasts it sent. */
    private List<String> run(Intent intent) {
        received.clear();
        // onHandleIntent runs on the calling thread; idling the main looper then delivers the
        // queued broadcasts. Each broadcast is recorded as the last segment of its action plus any
        // STATUS extra, for example ERROR ERROR_EXPANDING.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : received) {
            String name = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
            sent.add(broadcast.hasExtra(PM + "STATUS") ? name + " " + broadcast.getStringExtra(PM + "STATUS") : name);
        }
        return sent;
    }

    private void serveFeed() {
        server.serve("Audio525868/feed.xml", 200, "application/rss+xml",
                LoopbackServer.feed("First episode", "Audio525868/e1.mp3", "Second episode", "Audio525868/e2.mp3"));
    }

    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Writes one line per item as type, title and URI, so whole lists compare as a single
            // string.
            text.append(item.type).append(' ').append(item.title).append(' ').append(item.uri).append('\n');
        }
        return text.toString();
    }

    /**
     * The first three resource tracks are unchanged; then the feed entry is replaced by its two
     * episodes as FILE tracks with their enclosure URLs.
     */
    private static final String EXPANDED_TRACKS = "ASSET Chime Audio525868/chime.wav\n"
            + "FILE Evening walk http://localhost:47801/Audio525868/evening.mp3\n"
            + "STREAM Radio live http://localhost:47801/Audio525868/live\n"
            + "FILE First episode http://localhost:47801/Audio525868/e1.mp3\n"
            + "FILE Second episode http://localhost:47801/Audio525868/e2.mp3\n";

    @Test
    public void expandsTheFeedIntoItsEpisodesSavesAndLoadsTheListBackWhileFresh() {
        serveFeed();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand(true)).toString());
        Playlist expanded = Audio525868_PlaylistManager.getCurrentPlaylist();
        assertEquals(EXPANDED_TRACKS, tracks(expanded));
        // The description comes from the feed item: Episode 2 for the second pair.
        assertEquals("Episode 2", expanded.getItem(4).description);
        assertEquals(PlaylistStatus.SAVED, Audio525868_PlaylistManager.readStatus(app));

        // Clearing the list first makes the load the only source of the list that follows.
        Audio525868_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED]", run(load(Long.parseLong(DAY))).toString());
        Playlist loaded = Audio525868_PlaylistManager.getCurrentPlaylist();
        assertEquals(EXPANDED_TRACKS, tracks(loaded));
        assertEquals(expanded.id, loaded.id);
        // The reloaded list matches the expanded one under both comparisons and starts Stopped,
        // and its status moves from SAVED to FRESH after a load within the maximum age.
        assertTrue(loaded.isEqualTo(expanded) && loaded.isSameAs(expanded));
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
        assertEquals(PlaylistStatus.FRESH, Audio525868_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandsWithoutSavingWhenNotAsked() {
        serveFeed();
        assertEquals("[PLAYLIST_EXPANDED]", run(expand(false)).toString());
        assertEquals(PlaylistStatus.EXPANDED, Audio525868_PlaylistManager.readStatus(app));
        // Without the save flag no file is written, and the status stays EXPANDED.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void anEpisodeThatTheServiceAwaitsPlaysOnceTheListIsExpanded() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service gets only index 3, the seed's id and a load intent that this test never
        // handles. No file is saved, yet after the expansion the service reports the fourth
        // expanded track.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", 3)
                .putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_ID", seed().id)
                .putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                        Audio525868_PlaylistManager.createLoadIntent(app, FILE), 0)), 0, 1);
        serveFeed();
        run(expand(false));
        assertEquals("First episode", service.getTrackTitle());
    }

    @Test
    public void aFeedThatCantBeReadFailsTheExpansion() {
        // The empty body is sent with length -1, so the 404 status alone must fail the expansion.
        server.serve("Audio525868/feed.xml", 404, "text/plain", "");
        assertEquals("[ERROR ERROR_EXPANDING]", run(expand(true)).toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio525868_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadTellsWhyNothingLoaded() throws Exception {
        // With no file, a maximum age of 0 yields NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(load(0)).toString());

        serveFeed();
        run(expand(true));
        // After 20 ms the saved file is older than a 10 ms limit and counts as STALE, while a
        // limit of 0 still loads it.
        Thread.sleep(20);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(load(10)).toString());
        assertEquals("[PLAYLIST_LOADED]", run(load(0)).toString());

        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A file that is not a playlist gives ERROR_LOADING rather than NOT_FOUND.
            out.write("no playlist".getBytes("UTF-8"));
        }
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(load(0)).toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio525868_PlaylistManager.readStatus(app));
    }

    @Test
    public void savesTheCurrentListOrReportsThatThereIsNone() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio525868/playlist_966849_546104_525868";
        // A full resource list, built without an owner class, becomes the current list to save.
        Audio525868_PlaylistManager.setCurrentPlaylist(builder.fromResources(app,
                R.array.Audio525868_track_files, R.array.Audio525868_track_titles,
                R.array.Audio525868_track_descriptions, R.array.Audio525868_track_types).build());
        Intent save = action("SAVE").putExtra(PM + "FILENAME", FILE);
        assertEquals("[PLAYLIST_SAVED]", run(save).toString());
        assertTrue(app.getFileStreamPath(FILE).length() > 0);

        Audio525868_PlaylistManager.setCurrentPlaylist(null);
        // With no current list, the save reports ERROR with the status ERROR_SAVING.
        assertEquals("[ERROR ERROR_SAVING]", run(save).toString());
    }

    @Test
    public void cancelStopsAnExpansionWhileItReadsTheFeed() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // The handler signals that the feed was requested, then holds the connection open for up
        // to 10 s.
        server.handle("Audio525868/feed.xml", exchange -> {
            asked.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        Thread worker = new Thread(() -> manager.onHandleIntent(expand(true)));
        worker.start();
        assertTrue(asked.await(10, TimeUnit.SECONDS));

        // The cancel arrives on the test thread through onStartCommand, with start id 2, while the
        // worker is still blocked in the feed read.
        manager.onStartCommand(action("CANCEL"), 0, 2);
        worker.join(5000);
        // The handler is released only after the join, so a worker that has already ended was
        // stopped by the cancel and not by the response.
        answer.countDown();
        assertFalse("the feed read goes on", worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled run reports ERROR with CANCELLED_EXPANDING and writes no file, even though
        // it was asked to save.
        assertEquals("ERROR", received.get(0).getAction().replaceAll(".*\\.", ""));
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(PM + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio525868_PlaylistManager.readStatus(app));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }
}
