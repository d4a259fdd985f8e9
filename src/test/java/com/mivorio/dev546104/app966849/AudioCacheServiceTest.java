/*
 * Tests AudioCacheService by sending it intents directly and by binding it through AppServices,
 * which delivers the intents it starts to FileDownloader and any other service. Track URLs are
 * served by a LoopbackServer on this machine. A local receiver turns each cache broadcast into a
 * short name, with its status appended, in the order they arrive, so tests can compare whole
 * sequences. Setup clears the shared index for audio_cache.dat, binds the service and picks that
 * index. It then waits for the AudioCache.ERROR that loading the absent index gives, and empties
 * the list, so each test sees only its own broadcasts.
 */
package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven through its intents and its binder as the screens use them; the
 * services it starts run as Android runs them, one instance a class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix stripped from action and extra names; for example, APP + "AudioCache.broadcast.SAVED"
     * is recorded as "AudioCache.SAVED".
     */
    private static final String APP = "com.mivorio.dev546104.app966849.";
    private static final String SONG = LoopbackServer.BASE + "Audio525868/evening.mp3";
    /**
     * Any bytes serve: the test only checks that the cached copy equals them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but bytes all the same".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AppServices services;
    private LoopbackServer server;
    private AudioCacheService cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Trace: an action ending in "AudioCache.broadcast.STATUS_CHANGE", with STATUS
            // "QUEUED", becomes "AudioCache.STATUS_CHANGE QUEUED"; broadcasts without STATUS are
            // recorded by name alone.
            String name = intent.getAction().replace(APP, "").replace(".broadcast", "");
            broadcasts.add(intent.hasExtra(APP + "extra.STATUS") ? name + " " + intent.getStringExtra(APP + "extra.STATUS") : name);
        }
    };

    @Before
    public void start() throws Exception {
        server = new LoopbackServer();
        // putCache is static, so the index object is shared across service instances; clearing it
        // stops one test's entries reaching the next.
        AudioCacheService.putCache("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(APP + name);
        }
        // With the default category in the filter, broadcasts sent with that category match as
        // well as those sent with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = bind();
        cache.setCurrentFile("audio_cache.dat");
        settle(() -> broadcasts.contains("AudioCache.ERROR"));
        broadcasts.clear();
    }

    @After
    public void stop() {
        // The broadcast manager outlives the test: what this test registered leaves it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Services are destroyed before the server closes, so running downloads end with the test.
        services.destroy();
        server.close();
    }

    /** Binds the service as a screen does, and takes it from the binder. */
    private AudioCacheService bind() {
        services = new AppServices();
        // The binder's service field leads back to the instance; the cast fails if it is not an
        // AudioCacheService.
        return (AudioCacheService) ((ServiceBinder) services.get(AudioCacheService.class).onBind(new Intent())).service.get();
    }

    private void settle(BooleanSupplier done) {
        services.settle(done);
    }

    private void download(String uri) {
        // Calls onStartCommand directly with start id 1, so the request is handled at once instead
        // of waiting for AppServices.run.
        cache.onStartCommand(new Intent(APP + "AudioCache.action.DOWNLOAD").putExtra(APP + "extra.FROM_URI", uri), 0, 1);
    }

    private void serveSong() {
        server.handle("Audio525868/evening.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The exact body length is declared, so the client knows when the download is
            // complete.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
    }

    private void downloadTheSong() {
        serveSong();
        download(SONG);
        // SAVED is the last broadcast of a finished download, as the sequence in the next test
        // shows.
        settle(() -> broadcasts.contains("AudioCache.SAVED"));
    }

    @Test
    public void downloadsATrackIntoTheCacheAndSavesTheIndex() throws Exception {
        downloadTheSong();
        assertEquals("[AudioCache.STATUS_CHANGE QUEUED, AudioCache.STATUS_CHANGE DOWNLOADING, "
                + "AudioCache.STATUS_CHANGE DOWNLOADED, AudioCache.DOWNLOADED, AudioCache.SAVED]", broadcasts.toString());
        File copy = new File(cache.getItemPath(SONG));
        assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
        assertTrue(cache.isCached(SONG));
        // The service must leave the foreground once nothing is downloading.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A fresh map read from disk shows that the index was written to the file, not only kept
        // in memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "audio_cache.dat", new CancelFlag());
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(SONG));
        assertEquals(copy.getPath(), saved.getPath(SONG));
    }

    @Test
    public void anAlreadyCachedTrackIsNotFetchedAgain() {
        downloadTheSong();
        broadcasts.clear();
        download(SONG);
        // Any broadcast ends the wait, since a cached track answers straight away.
        settle(() -> !broadcasts.isEmpty());
        assertEquals("[AudioCache.STATUS_CHANGE READY, AudioCache.ALREADY_IN_CACHE]", broadcasts.toString());
        // No FileDownloader start is queued, so nothing was fetched again.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadOnceAndTheNextOneRuns() throws Exception {
        CountDownLatch halfway = new CountDownLatch(1);
        CountDownLatch goOn = new CountDownLatch(1);
        // Shorter than the 2 MB between two progress reports, so only the end of the read can stop it.
        String slow = LoopbackServer.BASE + "Audio525868/slow.mp3";
        server.handle("Audio525868/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The server declares 500000 bytes but sends only half until goOn opens, which keeps
            // the item in DOWNLOADING.
            exchange.sendResponseHeaders(200, 500000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[250000]);
                out.flush();
                halfway.countDown();
                goOn.await(10, TimeUnit.SECONDS);
                out.write(new byte[250000]);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        download(slow);
        // Both conditions are needed: the bytes must have reached the client and the service must
        // have recorded the download as running.
        settle(() -> halfway.getCount() == 0 && cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(slow);
        // One pass of the app lets the cancel take effect before the server sends the rest and the
        // read ends.
        settle(() -> true);
        goOn.countDown();
        settle(() -> cache.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        settle(() -> broadcasts.contains("AudioCache.SAVED"));
        // The cancel and the end of the read could each stop the download, but exactly one
        // CANCELLED broadcast must arrive.
        assertEquals(1, broadcasts.stream().filter("FileDownloader.CANCELLED"::equals).count());
        // The partial copy must not be left on disk.
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        broadcasts.clear();
        // A cancelled download must not stop the next one, which runs the whole QUEUED to SAVED
        // sequence.
        downloadTheSong();
        assertTrue(broadcasts.contains("AudioCache.DOWNLOADED"));
    }

    @Test
    public void deletesACachedCopy() {
        downloadTheSong();
        String path = cache.getItemPath(SONG);
        broadcasts.clear();
        cache.onStartCommand(new Intent(APP + "AudioCache.action.DELETE").putExtra(APP + "extra.FROM_URI", SONG), 0, 2);
        settle(() -> broadcasts.contains("AudioCache.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(SONG));
        // A deleted copy leaves its item in READY, not removed from the index.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(SONG).state);

        // A copy deleted as the service ends is still recorded as gone.
        serveSong();
        download(SONG);
        settle(() -> cache.isCached(SONG));
        String copy = cache.getItemPath(SONG);
        cache.onStartCommand(new Intent(APP + "AudioCache.action.DELETE").putExtra(APP + "extra.FROM_URI", SONG), 0, 3);
        // Services end right after the DELETE, before it has run; the next settle recreates what
        // the queued intents need.
        services.destroy();
        settle(() -> broadcasts.contains("AudioCache.DELETED"));
        assertFalse(new File(copy).exists());
        // Reads the static index directly, since the service instance the test holds has been
        // destroyed.
        assertFalse(AudioCacheService.getCache("audio_cache.dat").isCached(SONG));
    }

    @Test
    public void aDownloadAskedForBeforeTheIndexIsChosenIsKept() {
        services.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        cache = bind();
        serveSong();
        download(SONG);
        // The download was asked for before setCurrentFile, yet choosing the index must keep it
        // queued, not drop it.
        cache.setCurrentFile("audio_cache.dat");
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(SONG).state);
        settle(() -> cache.isCached(SONG));
    }

    @Test
    public void aNewServiceLoadsTheIndexAndMergesAnOldScreensIndexOnce() throws Exception {
        downloadTheSong();
        AudioCacheMap old = new AudioCacheMap();
        old.setState(LoopbackServer.BASE + "old.mp3", CacheItem.CacheState.QUEUED);
        // An index under the older screen's file name with one queued entry, saved as that screen
        // would have left it.
        old.save(app, "Audio525868_cache.dat", new CancelFlag());
        services.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);

        cache = bind();
        cache.setCurrentFile("audio_cache.dat");
        settle(() -> broadcasts.contains("AudioCache.LOADED"));
        assertTrue(cache.isCached(SONG));
        broadcasts.clear();
        cache.loadIfNotFound("Audio525868_cache.dat");
        // Merging must broadcast LOADED and delete the old file.
        settle(() -> broadcasts.contains("AudioCache.LOADED") && !app.getFileStreamPath("Audio525868_cache.dat").exists());
        assertTrue(cache.hasItem(LoopbackServer.BASE + "old.mp3") && cache.isCached(SONG));
        cache.loadIfNotFound("Audio525868_cache.dat");
        // With the old file gone, a second merge starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theUpdaterRecordsADownloadMadeForAnotherIndex() throws Exception {
        serveSong();
        // FileDownloader is started directly with another index's file name, so its record goes to
        // other_cache.dat and not to the service's current index.
        Intent elsewhere = new Intent(app, FileDownloader.class)
                .putExtra(APP + "extra.FROM_URI", SONG)
                .putExtra(APP + "extra.TO_PATH", new File(app.getCacheDir(), "song.mp3").getPath())
                .putExtra(APP + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        app.startService(elsewhere);
        settle(() -> broadcasts.contains("AudioCache.DOWNLOADED"));

        AudioCacheMap other = new AudioCacheMap();
        other.load(app, "other_cache.dat", new CancelFlag());
        assertTrue(other.isCached(SONG));
        assertEquals(new File(app.getCacheDir(), "song.mp3").getPath(), other.getPath(SONG));
        // The running service's index must not gain the item.
        assertFalse(cache.hasItem(SONG));
    }

    @Test
    public void refusesAnHtmlPageANotFoundFileAndDownloadsWithoutANetwork() {
        // A 200 reply with an HTML content type must be refused, with no file written, even though
        // the URL ends in .mp3.
        server.serve("Audio525868/page.mp3", 200, "text/html; charset=utf-8", "<html>sign in</html>");
        download(LoopbackServer.BASE + "Audio525868/page.mp3");
        settle(() -> broadcasts.contains("AudioCache.STATUS_CHANGE ERROR"));
        assertFalse(new File(cache.getItemPath(LoopbackServer.BASE + "Audio525868/page.mp3")).exists());

        // No handler is set for this path, so the server's not-found reply must put the item in
        // ERROR.
        download(LoopbackServer.BASE + "Audio525868/none.mp3");
        settle(() -> cache.getItem(LoopbackServer.BASE + "Audio525868/none.mp3").state == CacheItem.CacheState.ERROR);
        assertTrue(broadcasts.contains("AudioCache.ERROR"));
        settle(() -> shadowOf(cache).isForegroundStopped());

        // With no active network, download returns false at once: no service is started and no
        // item is added.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(SONG, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.hasItem(SONG));
    }
}
