/*
 * Runs one save per intent on the IntentService worker thread. It looks up the map registered
 * under the FILENAME extra, writes it with AudioCacheMap.save and broadcasts the outcome locally.
 * onStartCommand puts the service in the foreground before each intent is queued. onDestroy
 * cancels the shared task, so a save that sees the cancel discards its temporary file instead of
 * replacing the index.
 */
package com.mivorio.dev546104.app966849;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that cache index file,
 * in the foreground, and says SAVED, CANCELLED or ERROR with the FILENAME extra.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev546104.app966849.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app966849.extra.FILENAME";

    private final CacheTask task = new CancelFlag();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** It is started as a foreground service; AudioCacheService made the "audio_cache" channel. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so the notification is up while the work waits
        // and runs.
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        task.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(file);
        // ERROR stays when no map is registered under the name or when save throws; in that case
        // the stack trace is only printed.
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, file, task);
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name travels back, not the other extras of the request.
        broadcast.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
