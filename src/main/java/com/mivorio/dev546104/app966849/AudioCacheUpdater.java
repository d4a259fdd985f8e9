/*
 * Saves one audio cache entry in the background: each ACTION_SET_DOWNLOADED request loads the
 * cache map stored under a file name, marks one key as downloaded at a given path, and writes the
 * map back. Requests run one at a time on the IntentService worker thread. onStartCommand runs on
 * the main thread, puts the service in the foreground on Android O and later, and can cancel the
 * running step through the shared downloadTask. Outcomes go out as local saved, cancelled or error
 * broadcasts that carry the request's own extras.
 */
package com.mivorio.dev546104.app966849;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Set only when onStartCommand calls startForeground on Android O and later; the cleanup in
     * onHandleIntent and onDestroy checks it before calling stopForeground.
     */
    private boolean foreground;
    /**
     * The load or save step now running, written on the worker thread and cancelled from the main
     * thread in onStartCommand and onDestroy, hence volatile; null when no step is running.
     */
    private volatile CacheTask downloadTask;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;


    public static final String ACTION_CANCEL = "com.mivorio.dev546104.app966849.AudioCacheUpdater.action.CANCEL";
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev546104.app966849.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_CANCELLED = "com.mivorio.dev546104.app966849.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev546104.app966849.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app966849.AudioCacheUpdater.broadcast.ERROR";


    public static final String EXTRA_KEY = "com.mivorio.dev546104.app966849.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev546104.app966849.extra.PATH";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev546104.app966849.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Both failure broadcasts copy the request's extras, so listeners get back the key, path and
     * file name that failed.
     */
    private void sendCancelled(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendError(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before onStartCommand posts the foreground notification on it;
        // low importance, secret lock screen visibility and no badge, lights or vibration keep the
        // saving notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the (default) notification channel
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Signals the step still running on the worker thread, if any, when the service is torn
        // down.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each early exit, such as a cancel or a read error, skip the remaining
        // steps yet still reach the foreground cleanup at the end.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // A missing or empty file name, key or path skips all work and falls through to
                // the error broadcast below.
                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0) {
                            AudioCacheMap cacheMap = new AudioCacheMap();

                            // Read the cache
                            downloadTask = new CancelFlag();
                            // Any IOException other than a missing file stops with an error
                            // broadcast before the map is changed.
                            try {
                                cacheMap.load(this, filename, downloadTask);
                                // The null check covers onDestroy clearing the field on the main
                                // thread while the load ran.
                                if (downloadTask != null && downloadTask.isCancelled()) {
                                    sendCancelled(intent);
                                    downloadTask = null;
                                    break handling;
                                }
                                downloadTask = null;
                            } catch (FileNotFoundException x) {
                                // No existing cache file; continue with an empty map
                            } catch (IOException x) {
                                x.printStackTrace();
                                sendError(intent);
                                downloadTask = null;
                                break handling;
                            }

                            // Set the cache item
                            cacheMap.setPath(key, path);
                            cacheMap.setCached(key, true);
                            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                            // Save the result
                            if (filename != null && filename.length() > 0) {

                                // The local reference keeps the cancel check working even if
                                // onDestroy nulls the shared field during the save.
                                CancelFlag saveTask = new CancelFlag();
                                downloadTask = saveTask;
                                try {
                                    cacheMap.save(this, filename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        sendCancelled(intent);
                                        break handling;
                                    }
                                    downloadTask = null;

                                    Intent savedIntent = new Intent();
                                    savedIntent.setAction(BROADCAST_SAVED);
                                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        savedIntent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(savedIntent);

                                    break handling;
                                } catch (IOException x) {
                                    // A failed save leaves this block without breaking and reaches
                                    // the error broadcast below.
                                    x.printStackTrace();

                                }
                            }
                        }
                    }
                }
                // Reached only on invalid extras or a failed save; every other outcome has already
                // left through break.
                sendError(intent);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
        // Runs after every outcome of a request, removing the saving notification once it is done.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // Every non-null intent on Android O and later, cancel requests included, first puts
            // the service in the foreground with the channel made in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }

            String action = intent.getAction();
            // Cancelling flags the current step, drops the notification and stops the service,
            // whose onDestroy cancels and clears the field again.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (downloadTask != null) {
                    downloadTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }

        }
        // The superclass queues the intent for onHandleIntent, which does no work for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
