/*
 * Runs a real HTTP server on localhost port 47801 for tests and maps path prefixes to canned
 * responses or custom handlers. The builder methods return the server, so calls can be chained.
 * serveScreen sets up everything a screen's track arrays point at. close must run after each test
 * so that the next test can bind the port again.
 */
package com.mivorio.dev546104.app966849;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/** Serves the app's track URLs, http://localhost:47801/..., to a test. */
class LoopbackServer implements AutoCloseable {

    static final String BASE = "http://localhost:47801/";

    private final HttpServer server;

    LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 47801), 0);
        // Each request gets its own thread, so a handler that blocks, as in the cancel test, does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    LoopbackServer serve(String path, int status, String type, String body) {
        return handle(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 sends no body, while 0 would mean a chunked body; so an empty body,
            // like the 404 in the tests, goes out as -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    LoopbackServer handle(String path, HttpHandler handler) {
        // A context matches by path prefix, and the longest registered prefix wins; registering
        // the same path twice throws IllegalArgumentException.
        server.createContext("/" + path, handler);
        return this;
    }

    /** An RSS feed of the given episodes, each a title and the path of its enclosed file. */
    static String feed(String... titlesAndPaths) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>");
        // Reads titles and paths in pairs, so an odd count throws; the second pair gets the
        // description Episode 2, since i is 2 and i / 2 + 1 is 2.
        for (int i = 0; i < titlesAndPaths.length; i += 2) {
            rss.append("<item><title>").append(titlesAndPaths[i]).append("</title><description>Episode ")
                    .append(i / 2 + 1).append("</description><enclosure url=\"").append(BASE)
                    .append(titlesAndPaths[i + 1]).append("\" type=\"audio/mpeg\" length=\"1\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /**
     * Serves what the screen's track arrays name: its feed of two episodes, its audio files (the
     * bytes of a short sound) and the streaming server's status page.
     */
    LoopbackServer serveScreen(String screen) throws IOException {
        // The path is read relative to the working directory, which must be the module root.
        byte[] sound = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/Audio525868/chime.wav"));
        serve(screen + "/feed.xml", 200, "application/rss+xml",
                feed("First episode", screen + "/episode1.mp3", "Second episode", screen + "/episode2.mp3"));
        // This prefix serves the sound bytes for every file under the screen's path, while the
        // longer feed.xml context still serves the feed.
        handle(screen + "/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        try {
            serve("7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Night Drive</body></html>");
        } catch (IllegalArgumentException alreadyServed) {
            // another screen serves it
        }
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
