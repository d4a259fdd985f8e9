package com.mivorio.dev546104.app966849;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its streaming server: the status page /7.html of the
 * stream's server, whose body is "current listeners,online,peak listeners,max listeners,unique
 * listeners,bitrate,song title".
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackMetadata> {

    /** The page was no status line; the text is the page. */
    public static final int ERROR_NO_STATUS = -1;
    /** The server could not be reached; the text is why. */
    public static final int ERROR_UNREACHABLE = -2;
    /** The server answered with an error; the text is its page. */
    public static final int ERROR_ANSWER = -3;

    public interface ResultListener {
        /** The status, or TrackMetadata.empty() when none could be had (after onError). */
        void onLoaded(TrackMetadata metadata);

        /** Told before onLoaded when no status could be had; the screens that don't ask ignore it. */
        default void onError(String text, int code) {
        }
    }

    private final ResultListener listener;
    private String errorText;
    private int errorCode;

    public StreamMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            URL status = new URL(Uri.parse(uris[0]).buildUpon().path("/7.html").query(null).build().toString());
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            try {
                boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                String page = read(ok ? connection.getInputStream() : connection.getErrorStream());
                if (!ok) {
                    return failed(page, ERROR_ANSWER);
                }
                TrackMetadata metadata = parse(page);
                return metadata != null ? metadata : failed(page, ERROR_NO_STATUS);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return failed(e.getMessage(), ERROR_UNREACHABLE);
        }
    }

    /** The status in the page's body, or null when it holds none. */
    private static TrackMetadata parse(String page) {
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    private TrackMetadata failed(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return bytes.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(errorText, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onLoaded(metadata);
    }
}
