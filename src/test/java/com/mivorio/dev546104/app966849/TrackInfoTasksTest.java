/*
 * Runs the stream-metadata task against a loopback server in three states and checks what its
 * listener receives. Each failure first gives an error line of the form "code text" and then the
 * shared empty metadata. The listener appends metadata objects and error strings to one list.
 * awaitLast idles the main looper in 10 ms steps until the last entry is no longer a string, and
 * fails after ten seconds. Between cases the server is replaced or closed and the list is cleared.
 */
package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The stream-status task as the screens run it, with the error codes it gives its listener. */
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
            // Errors are stored as code, space, text; for example, the 403 answer gives "-3 "
            // followed by the page body.
            results.add(code + " " + text);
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
        // Keeps waiting while only error strings have arrived, because the empty metadata follows
        // the error and ends the wait.
        while (results.isEmpty() || results.get(results.size() - 1) instanceof String) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            // Advances the looper clock by 10 ms and runs what the task has posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        return results.get(results.size() - 1);
    }

    @Test
    public void aStreamThatAnswersAnErrorGivesCodeAndText() throws Exception {
        server.serve("7.html", 403, "text/html", "<html><body>Forbidden</body></html>");
        new StreamMetadataTask(streamListener).execute(STREAM);
        // assertSame holds because the empty metadata is one shared instance.
        assertSame(TrackMetadata.empty(), awaitLast());
        assertEquals("-3 <html><body>Forbidden</body></html>", results.get(0));

        server.close();
        server = new LoopbackServer().serve("7.html", 200, "text/html", "<html><body>Please log in</body></html>");
        results.clear();
        new StreamMetadataTask(streamListener).execute(STREAM);
        assertSame(TrackMetadata.empty(), awaitLast());
        // A 200 answer with an HTML page still counts as an error, with code -1 and the page body.
        assertEquals("-1 <html><body>Please log in</body></html>", results.get(0));

        server.close();
        results.clear();
        // With the server closed the connection fails, and the error text varies, so only the "-2
        // " prefix is checked.
        new StreamMetadataTask(streamListener).execute(STREAM);
        assertSame(TrackMetadata.empty(), awaitLast());
        assertTrue(((String) results.get(0)).startsWith("-2 "));
    }
}
