package com.mivorio.dev546104.app966849;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL into a file over HTTP, on the calling thread. */
public class FileFetcher {

    /** Follows a download; it may stop it. */
    public interface ProgressListener {
        /** How many bytes pass between two onProgress calls. */
        int getBufferSize();

        /** @return true to stop the download. */
        boolean onProgress(long bytesReceived);

        /** The length of the download, or -1 when the server does not tell it. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Fetches the URL with the Accept header into the file. An answer other than 200, or of a
     * MIME type in the unacceptable ones, is refused. A download that the listener stops returns
     * at once and leaves no file.
     */
    public static void download(String fromUri, File out, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                throw new IOException(fromUri + ": refused type " + type);
            }
            listener.setTotalBytes(connection.getContentLength());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream file = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                long received = 0;
                long reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    file.write(buffer, 0, n);
                    received += n;
                    if (received - reported >= listener.getBufferSize()) {
                        reported = received;
                        stopped = listener.onProgress(received);
                    }
                }
                if (!stopped && received > reported) {
                    stopped = listener.onProgress(received);
                }
            }
            if (stopped) {
                out.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
