package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track-info tasks as the screens run them, with what each gives its listener. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private static final String STREAM = LoopbackServer.BASE + "Audio525868/live";

    private final List<Object> results = new ArrayList<>();
    private LoopbackServer server;

    private final StreamMetadataTask.ResultListener streamListener = new StreamMetadataTask.ResultListener() {
        @Override
        public void onLoaded(TrackMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(String text, int code) {
            results.add(code + " " + text);
        }
    };

    private final InfoLoadedListener tagListener = new InfoLoadedListener() {
        @Override
        public void onInfoLoaded(TrackInfo info) {
            results.add(info);
        }
    };

    @Before
    public void start() throws Exception {
        server = new LoopbackServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Lets the task's thread and then the main thread run until the listener has its answer. */
    private Object awaitLast() {
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() || results.get(results.size() - 1) instanceof String) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        return results.get(results.size() - 1);
    }

    @Test
    public void aStreamsStatusPageGivesItsListenersAndBitrate() {
        server.serve("7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Night Drive - Blue, Again</body></html>");
        new StreamMetadataTask(streamListener).execute(STREAM);
        TrackMetadata metadata = (TrackMetadata) awaitLast();
        assertEquals(1, metadata.online);
        assertEquals(12, metadata.currentListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Night Drive - Blue, Again", metadata.getDescription());
        assertEquals(1, results.size());
    }

    @Test
    public void aStreamThatAnswersAnErrorGivesCodeAndText() throws Exception {
        server.serve("7.html", 403, "text/html", "<html><body>Forbidden</body></html>");
        new StreamMetadataTask(streamListener).execute(STREAM);
        assertSame(TrackMetadata.empty(), awaitLast());
        assertEquals("-3 <html><body>Forbidden</body></html>", results.get(0));

        server.close();
        server = new LoopbackServer().serve("7.html", 200, "text/html", "<html><body>Please log in</body></html>");
        results.clear();
        new StreamMetadataTask(streamListener).execute(STREAM);
        assertSame(TrackMetadata.empty(), awaitLast());
        assertEquals("-1 <html><body>Please log in</body></html>", results.get(0));

        server.close();
        results.clear();
        new StreamMetadataTask(streamListener).execute(STREAM);
        assertSame(TrackMetadata.empty(), awaitLast());
        assertTrue(((String) results.get(0)).startsWith("-2 "));
    }

    @Test
    public void anAssetAndAFileGiveTheirTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio525868/chime.wav");
        // The host's part: Robolectric's retriever reads no file, so the tags of each source are given.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        new AssetMetadataTask(tagListener).execute(asset);
        TrackInfo tags = (TrackInfo) awaitLast();
        assertEquals("Chime", tags.title);
        assertEquals("2024", tags.year);
        assertNull(tags.artist);

        String file = LoopbackServer.BASE + "Audio525868/evening.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new java.util.HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Walkers");
        results.clear();
        new FileMetadataTask(tagListener).execute(file);
        assertEquals("The Walkers", ((TrackInfo) awaitLast()).artist);

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/gone.mp3"), new IllegalArgumentException());
        results.clear();
        new FileMetadataTask(tagListener).execute("/sdcard/gone.mp3");
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        assertNull(results.get(0));
    }
}
