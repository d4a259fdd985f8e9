/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * through in-process local broadcasts. onHandleIntent reads the source URL, target path and
 * options from the request extras, then downloadFile resolves the output file, holds a Wi-Fi lock
 * and passes the transfer to FileFetcher with a DownloadProgress listener. Cancel requests are
 * caught in onStartCommand on the main thread, which sets both the service flag and the active
 * listener's flag. Each broadcast carries the request intent's extras plus the source URL. The
 * broadcast manager is set in onCreate, so every send depends on it.
 */
package com.mivorio.dev546104.app966849;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * onStartCommand intercepts this action. The broadcast actions below go through
     * LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev546104.app966849.FileDownloader.action.CANCEL";

    public static final String ACTION_DOWNLOADING = "com.mivorio.dev546104.app966849.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev546104.app966849.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev546104.app966849.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev546104.app966849.FileDownloader.broadcast.ERROR";
    public static final String ACTION_PROGRESS = "com.mivorio.dev546104.app966849.FileDownloader.broadcast.PROGRESS";

    //Parameter extras:
    private static final String EXTRA_FROM_URI = "com.mivorio.dev546104.app966849.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev546104.app966849.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev546104.app966849.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev546104.app966849.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev546104.app966849.extra.OVERWRITE";
    /**
     * Public so a cancel intent can carry it; 0 means no timestamp and turns off the age check in
     * onStartCommand.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev546104.app966849.extra.TIMESTAMP";

    /**
     * Result extras added to ERROR and PROGRESS broadcasts.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app966849.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev546104.app966849.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev546104.app966849.extra.TOTAL_BYTES";

    /**
     * Listener of the current or last transfer; replaced for each download and never reset to
     * null.
     */
    DownloadProgress activeDownload;
    /**
     * These three are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or write them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the output file on success or when an existing file is kept, and null for a null
     * argument or after an IOException, which is reported as ERROR. An IllegalArgumentException
     * from the file name step propagates.
     */
    private File downloadFile(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toUri == null)
            return null;

        File outFile = new File(toUri);
        // A directory target gets a name guessed from the URL, e.g. a URL ending in
        // /files/report.pdf saves to report.pdf inside that directory.
        if (outFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            outFile = new File(outFile, fileName);
        }
        // With overwrite false an existing file is returned untouched, with no DOWNLOADING
        // broadcast; onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && outFile.exists()) {
            return outFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps Wi-Fi on during the transfer; with reference counting off, one
            // release undoes any number of acquires. A failed acquire is only logged and the
            // download goes on without the lock.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String outPath = outFile.getAbsolutePath();
            // DOWNLOADING goes out before the transfer starts and carries the resolved absolute
            // path, which may differ from the requested one when a directory was given.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcast.putExtras(originalIntent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, outPath);
            this.broadcastManager.sendBroadcast(broadcast);

            // A new listener is stored in activeDownload so a cancel arriving on the main thread
            // can reach it; new Intent(originalIntent) copies the request for the progress
            // broadcasts.
            FileFetcher.download(fromUri, outFile, acceptHeader, unacceptableMimeTypes, activeDownload = new DownloadProgress(fromUri, new Intent(originalIntent)));
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            sendErrorBroadcast(fromUri, ioe.getMessage(), originalIntent);
            return null;
        }
        finally {
            // Runs on success, on IOException and on any runtime exception; isHeld skips release
            // when the acquire failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return outFile;
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running transfer so its next progress call returns true to FileFetcher.
        cancelled = true;
        if (activeDownload != null)
            activeDownload.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Reset per request so a cancel aimed at an earlier request does not carry over; fromUri
        // and timestamp record the current request for the cancel match in onStartCommand.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toUri = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toUri == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result so a cancelled request reports CANCELLED even when
        // downloadFile returned a file.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }
        // A null file here means an IOException, already reported as ERROR, so no DOWNLOADED is
        // sent.
        if (file != null) {
            String outPath = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, outPath);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean validTimestamp = true;
                // A cancel older than the current request is ignored, e.g. a cancel stamped 100
                // against a request stamped 200; a 0 on either side skips the check.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp)
                    validTimestamp = false;

                // A null URL cancels whatever is running; an empty URL cancels nothing; otherwise
                // it must equal the request last taken by onHandleIntent.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && validTimestamp)) {
                    cancelled = true;
                    if (activeDownload != null)
                        activeDownload.cancelled = true;
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgress implements FileFetcher.ProgressListener {
        boolean cancelled;
        private Intent originalIntent;
        private String fromUri;

        DownloadProgress(String _fromUri, Intent originalIntent) {
            fromUri = _fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total with a 2 MiB floor, e.g. 100 MiB total gives 5 MiB, while
            // 10 MiB gives 512 KiB so 2 MiB is used; before setTotalBytes the total is 0, giving 2
            // MiB.
            double fivePercent = 0.05 * totalBytes;
            return Math.max((int)fivePercent, 2*1024*1024);
        }

        long totalBytes;

        @Override
        public final boolean onProgress(long bytesReceived) {
            if (!cancelled) {
                sendProgressBroadcast(fromUri, bytesReceived, totalBytes, originalIntent);
            }
            return cancelled;
        }

        /**
         * The total is 0 in these broadcasts if setTotalBytes was never called.
         */
        private void sendProgressBroadcast(String fromUri, long bytesReceived, long totalBytes, Intent originalIntent) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PROGRESS);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                broadcast.putExtras(originalIntent.getExtras());
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytesReceived);
            broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(broadcast);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
