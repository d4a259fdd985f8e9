/*
 * Keeps the live map of cached audio items for one named cache file and drives the separate
 * loader, saver, downloader and updater services that work on that data, talking to them through
 * local broadcasts. Clients pick a file with setCurrentFile, then read or change items through the
 * AudioCacheApi methods or start-command actions; each item status change stamps lastChangeMillis
 * and is rebroadcast. Loads and saves run in other services and report back to the inner
 * receivers, which act only on results whose file name matches loadingFile or savingFile.
 * Downloads are counted in activeDownloads and pendingDownloads while the service runs in the
 * foreground, and when the count reaches zero the map is saved if it changed and the notification
 * is removed. Maps are shared by file name through a static table that outlives any one service
 * instance.
 */
package com.mivorio.dev546104.app966849;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the ServiceBinder returned by onBind and call the
 * AudioCacheApi methods directly; started clients use the actions handled in onStartCommand
 * instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static table from cache file name to map, so a map registered here outlives the service
     * instance that made it. It stays null until the first putCache with a non-empty name, and it
     * is a ConcurrentHashMap, which rejects null keys and values; putCache never passes either.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads running under the foreground notification. download() raises it for each
     * downloader it starts, and a DOWNLOADING broadcast for a key not yet pending raises it once
     * more. Every finish path lowers it and clamps at zero; reaching zero saves if changed and
     * calls stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock time of the last change to the live map, set by status changes and finished
     * loads; hasChanged compares it against lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Start time of the last save that finished, copied from saveStartMillis when SAVED arrives
     * rather than taken at arrival, so changes made during the save still count as unsaved.
     */
    private long lastSaveMillis;
    /** When the running save started: a change after it is not in the file. */
    private long saveStartMillis;
    /**
     * Name of the load in flight, or "" when none runs. startLoad skips a second request for the
     * same name, and loader results for any other name are ignored.
     */
    private String loadingFile;
    /**
     * Name of the save in flight, or "" when none runs. A save of a different file replaces it,
     * after which the saver results for the earlier file no longer match and are ignored.
     */
    private String savingFile;
    /**
     * Name of the file the live map belongs to, set only by switchCache; "" means no file has been
     * chosen yet. It tags every download, is the default for the SAVE_CACHE and LOAD_CACHE
     * actions, and is the name saveIfChanged saves under.
     */
    private String loadedFile = "";
    private String queuedFile = "";
    /**
     * Keys of downloads counted in activeDownloads. Every removal sets the field back to null once
     * the set is empty, so isPending and the removal paths must allow for null.
     */
    private Set<String> pendingDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Called by the map after it deletes an item's file: success becomes a DELETED broadcast with
     * key and path, failure an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String downloadUrl, String path, boolean result) {
            if (result) {
                broadcastDeleted(downloadUrl, path);
            } else {
                broadcastErrorMessage(downloadUrl, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The live map every API method works on. It starts as a fresh map, is replaced by switchCache
     * and by merge loads, and is null after onDestroy, so each accessor checks it before use.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    private CacheStatusListener statusListener;
    /**
     * Attached to each map made live; every status change stamps lastChangeMillis, so hasChanged
     * reports true until a save that started later has finished, then relays key and state name as
     * a STATUS_CHANGE broadcast.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChange(String file, CacheItem.CacheState status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev546104.app966849.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev546104.app966849.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChange(file, status);
            }
        }
    };

    /**
     * A null or empty name is ignored; a null map removes the entry for that name, and any other
     * map replaces whatever was registered under it.
     */
    public static void putCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(file, cache);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }

    }

    /**
     * Returns null for a null or empty name, before the table exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String file) {
        if (file != null && file.length() > 0) {
            return (cacheMaps != null ? cacheMaps.get(file) : null);
        }
        return null;
    }

    /**
     * Handles the saver's three outcomes. Each counts only when its file name equals savingFile,
     * and each clears savingFile so a new save of that same file is accepted by startSave.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.mivorio.dev546104.app966849.AudioCacheSaver.broadcast.SAVED").equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Example: a save starts at 1000, an item changes at 1500 and SAVED arrives at
                    // 2000; lastSaveMillis becomes 1000, which is below 1500, so hasChanged stays
                    // true and the next saveIfChanged writes again.
                    lastSaveMillis = saveStartMillis;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev546104.app966849.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (("com.mivorio.dev546104.app966849.AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (("com.mivorio.dev546104.app966849.AudioCacheSaver.broadcast.ERROR").equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }

        }

    }

    /**
     * Handles two kinds of loads: plain loads of the current file started by startLoad, and merge
     * loads started by loadIfNotFound, which bring another file's entries into the live map and
     * then remove that file. The MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.mivorio.dev546104.app966849.AudioCacheLoader.broadcast.LOADED").equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app966849.extra.MERGE_AND_DELETE", false);
                if (file != null && file.length() > 0) {
                    // A merge load acts only on a file other than the current one and only when a
                    // map is registered under that file name; otherwise nothing changes and no
                    // LOADED broadcast goes out.
                    if (mergeAndDelete) {
                        boolean result = false;
                        if (file.length() > 0 && !file.equals(loadedFile)) {
                            AudioCacheMap oldCache = getCache(file);
                            if (oldCache != null) {
                                if (oldCache != null) {
                                    oldCache.deleteListener = deleteListener;
                                    oldCache.statusListener = cacheStatusListener;
                                    // The merge call is skipped when the two are one object or no
                                    // live map exists, since there is then nothing separate to
                                    // combine.
                                    if (oldCache != cache && cache != null) {
                                        oldCache.merge(cache);
                                    }
                                    // The loaded map becomes live and is registered under the
                                    // current file name, so the next save of the current file
                                    // writes the merged entries.
                                    cache = oldCache;
                                    putCache(loadedFile, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged file is deleted in the background,
                                // and a failed delete is reported as ERROR with the path as the
                                // file.
                                File fs = getFileStreamPath(file);
                                final String path = fs.getAbsolutePath();
                                if (fs.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (!result) {
                                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }).execute(path);
                                }
                                // Flagging the file makes loadIfNotFound skip it from now on, and
                                // dropping its table entry leaves the merged map registered only
                                // under the current file.
                                markNotFound(AudioCacheService.this, file);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                result = true;
                            }
                        }
                        // The change stamp makes hasChanged true, so the merged entries reach the
                        // current file on the next saveIfChanged.
                        if (result) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // A plain load counts only for the current file; switchCache with now=true
                        // merges the live map into the loaded one, keeping entries made while the
                        // load ran.
                        if (file.equals(loadedFile)) {
                            switchCache(file, true);
                            if (file.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // Stamped after the switch so the merged result counts as unsaved;
                            // loadingFile is cleared last, which lets a new load of this file
                            // start.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            } else if (("com.mivorio.dev546104.app966849.AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if (("com.mivorio.dev546104.app966849.AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app966849.extra.MERGE_AND_DELETE", false);
                // A missing file on a merge load is flagged so it is not tried again; no error is
                // sent and loadingFile is untouched, because merge loads never set it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if (("com.mivorio.dev546104.app966849.AudioCacheLoader.broadcast.ERROR").equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app966849.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped; only a plain load of the file in loadingFile
                // reports ERROR and clears loadingFile.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater, which records downloads that belonged to another cache file.
     * SAVED fires any autoplay intent and broadcasts DOWNLOADED; the download count is lowered
     * only for keys still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.mivorio.dev546104.app966849.AudioCacheUpdater.broadcast.SAVED").equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", false);
                    // Autoplay fires before the pending check, so playback starts even when this
                    // instance never counted the download.
                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // A pending key is removed and counted down; a key that is not pending still
                    // gets its DOWNLOADED broadcast but leaves the count alone.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads active, the first finish leaves 1; the
                        // second leaves 0, which saves if changed and removes the notification.
                        // The clamp keeps an extra finish from driving the count below zero.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (("com.mivorio.dev546104.app966849.AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (("com.mivorio.dev546104.app966849.AudioCacheUpdater.broadcast.ERROR").equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Saves the live map under loadedFile when it has unsaved changes; with loadedFile ""
     * startSave ignores the request.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(loadedFile, cache);
        }
    }

    /**
     * Writes the preference "notfound_" plus the file name into the private "AudioCacheService"
     * preferences, the flag loadIfNotFound reads; apply commits in memory at once and to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty name and a map, and skips a second request while the same file is already
     * saving.
     */
    private void startSave(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null) {
            if (!file.equals(savingFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, so the map is registered under that name
                // in the static table first, where getCache finds it.
                putCache(file, cache);
                saverIntent.putExtra("com.mivorio.dev546104.app966849.extra.FILENAME", file);
                savingFile = file;
                // Stamped just before the saver starts; a change after this moment is newer than
                // the lastSaveMillis this save will set.
                saveStartMillis = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on API 26 and later and plain
                // startService below.
                android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * With no map registered for the file, a placeholder becomes live at once and the loader
     * fills it in: with now=true the live map, with what it recorded, else an empty one. The
     * LOADED result then merges the two.
     */
    private void switchCache(String file, boolean now) {
        // The registered map wins over the live one: it is made live with this service's listeners
        // attached, so its changes are stamped and relayed.
        AudioCacheMap oldCache = getCache(file);
        if (oldCache == null) {
            cache = now && cache != null ? cache : new AudioCacheMap(deleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(file, cache);
            startLoad(file);
        } else {
            oldCache.deleteListener = deleteListener;
            oldCache.statusListener = cacheStatusListener;
            // Only with now=true are the live entries merged in; with now=false the registered map
            // replaces the live one as it stands.
            if (now && cache != null && oldCache != cache) {
                oldCache.merge(cache);
            }
            cache = oldCache;
        }
        // Set last, after the live map and its registration are in place, so anything tagged with
        // loadedFile refers to the new map.
        loadedFile = file;
    }

    /*package*/ final void startLoad(String file) {
        // Starts the loader service for the name and records it in loadingFile; a repeated request
        // for the file already loading, or an empty name, does nothing.
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev546104.app966849.extra.FILENAME", file);
                loadingFile = file;
                startService(loaderIntent);
                if (file.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }

    }

    /**
     * Strictly greater, so a change stamped in the same millisecond that a save started counts as
     * saved.
     */
    private boolean hasChanged() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Built once and reused, so progress updates only change text and bar on the same builder; the
     * channel ID matches the channel made in onCreate, and the notification is ongoing and alerts
     * only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first because every receiver registration below and every broadcast helper uses
        // it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and later; this one is low importance, hidden on the lock
        // screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Makes sure the live map is not the shared EMPTY instance and carries the status
        // listener, so its changes are stamped and rebroadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app966849.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev546104.app966849.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev546104.app966849.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app966849.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save or load can be in flight for a freshly registered receiver, so the names
                // are reset with it.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app966849.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev546104.app966849.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app966849.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no result arrives while the service is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs while the live map is still set; nulling it first would turn this
        // into a no-op.
        saveIfChanged();
        // The map can stay registered in the static table, so its listeners are detached to stop
        // it calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches the started actions; unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev546104.app966849.AudioCache.action.START")) {
            // nothing to do, the service is running

        } else if (("com.mivorio.dev546104.app966849.AudioCache.action.SAVE_CACHE").equals(action)) {
            String file = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FILENAME");
            // An empty name falls back to the current file; if that is empty too, saveCache or
            // startLoad receives the empty name and ignores it.
            if (file == null || file.length() == 0) {
                if (loadedFile != null && loadedFile.length() > 0) {
                    file = loadedFile;
                }
            }
            // With ONLY_IF_CHANGED the save happens only when hasChanged is true; without it a
            // save is always requested.
            if (intent.getBooleanExtra("com.mivorio.dev546104.app966849.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveCache(file);
                }
            } else {
                saveCache(file);
            }
        } else if (("com.mivorio.dev546104.app966849.AudioCache.action.LOAD_CACHE").equals(action)) {
            String file = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (loadedFile != null && loadedFile.length() > 0) {
                    file = loadedFile;
                }
            }
            startLoad(file);
        } else if (("com.mivorio.dev546104.app966849.AudioCache.action.SET_ITEM").equals(action)) {
            // not handled here
        } else if (("com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD").equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app966849.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, pi);
        } else if (("com.mivorio.dev546104.app966849.AudioCache.action.DELETE").equals(action)) {
            // DELETE takes the item key from the FROM_URI extra, the same key download uses.
            String fileName = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FROM_URI");
            deleteItem(fileName);
        }
        // START_NOT_STICKY: after the system kills the process, the service is not recreated until
        // a new start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public final void loadIfNotFound(String file) {
        // Starts a merge load of another cache file unless it is the current file or a previous
        // merge or missing-file result flagged it; the result is handled by the merge branch of
        // AudioCacheLoaderReceiver.
        boolean notFound = false;
        if (file.length() > 0) {
            if (file.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + file, false);
                }
            }
            if (!notFound) {
                if (!file.equals(loadedFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev546104.app966849.extra.FILENAME", file);
                    intent.putExtra("com.mivorio.dev546104.app966849.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }

        }
    }

    @Override
    public final void setCurrentFile(String file) {
        // An empty name does nothing, and reselecting the current file returns at once.
        if (file.length() > 0) {
            if (cache != null) {
                if (file.equals(loadedFile)) {
                    return;
                }
                // With a file already current, its map is registered and saved under its own name
                // before switching, so switchCache can then start clean.
                if (loadedFile != null && loadedFile.length() > 0) {
                    putCache(loadedFile, cache);
                    saveCache(loadedFile);
                } else {
                    // On the first pick the live map holds entries made before any file was
                    // chosen, so now=true keeps them under the new file.
                    switchCache(file, true);
                    return;
                }
            }
            // Switches to the map registered for the new file, or to an empty placeholder while
            // the loader fills it.
            switchCache(file, false);
        }
    }

    @Override
    public final boolean hasItem(String key) {
        // Each accessor answers from the live map and falls back to false, "" or CacheItem.empty()
        // when there is none.
        return (cache != null ? cache.hasItem(key) : false);
    }

    @Override
    public final boolean isCached(String key) {
        return (cache != null ? cache.isCached(key) : false);
    }

    @Override
    public final String getItemPath(String key) {
        return (cache != null ? cache.getPath(key) : "");
    }

    /** The path of a downloaded file of the cache, from its name. */
    public final String getFilePath(String fileName) {
        return (cache != null ? cache.getFilePath(fileName) : "");
    }

    @Override
    public final CacheItem getItem(String key) {
        return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheState state) {
        // Each setter is a no-op without a live map; state changes reach the status listener
        // through the map.
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setCached(key, flag);
        }
    }

    @Override
    public final void setPlaybackPosition(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    private void saveCache(String file) {
        startSave(file, cache);
    }

    /**
     * Creates the set lazily; adding a key already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /*package*/ final void broadcastLoaded(String file) {
        // All broadcast helpers send only within the app through LocalBroadcastManager and add the
        // DEFAULT category that the receivers filter on.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app966849.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app966849.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastError() {
        // Sends ERROR with an empty file name, for failures not tied to one item.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app966849.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastErrorMessage(String fileName, String errorMessage) {
        // Sends ERROR with a readable message and the key or path it concerns.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app966849.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev546104.app966849.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app966849.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app966849.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final boolean isPending(String key) {
        // False for a null key or when no set exists, so callers need no null checks of their own.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // A plain download: no overwrite, no autoplay, no autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file still exists,
     * or when a downloader has been started; false without a live map, for an empty key, or
     * without network.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        // A key already pending returns true without starting a second downloader or counting it
        // twice.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // With overwrite the cache check is skipped; a key marked cached whose file is
                // gone falls through and downloads again.
                if (!overwrite) {
                    if (cache.isCached(fromUri)) {
                        String path = cache.getPath(fromUri);
                        File f = new File(path);
                        if (f.exists()) {
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.ALREADY_IN_CACHE");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", fromUri);
                            broadcast.putExtra("com.mivorio.dev546104.app966849.extra.TO_PATH", path);
                            localBroadcastManager.sendBroadcast(broadcast);
                            return true;
                        }
                    }
                }
                // Without network the method returns false and leaves the item's state as it was.
                if (NetworkUtils.isAvailable()) {
                    cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                    // The cache directory is created before the target name is generated, so the
                    // downloader can write into it.
                    File t = new File(cache.getDirectory());
                    t.mkdirs();
                    // The generated name is stored on the item first, so getPath then yields the
                    // full target path sent to the downloader.
                    String path = cache.generateFileName(fromUri);
                    cache.setFileName(fromUri, path);
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", fromUri);
                    downloaderIntent.putExtra("com.mivorio.dev546104.app966849.extra.TO_PATH", cache.getPath(fromUri));
                    downloaderIntent.putExtra("com.mivorio.dev546104.app966849.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", autoPlay);
                    // Tagged with the current file so the receiver can tell whether results belong
                    // to the live map or must go to the updater.
                    downloaderIntent.putExtra("com.mivorio.dev546104.app966849.extra.AUDIO_CACHE_FILENAME", loadedFile);
                    downloaderIntent.putExtra("com.mivorio.dev546104.app966849.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        downloaderIntent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY_INTENT", intent);
                    }
                    downloaderIntent.putExtra("com.mivorio.dev546104.app966849.extra.OVERWRITE", false);
                    // The downloader is told not to accept text/html responses.
                    ArrayList<String> list = new ArrayList<String>();
                    list.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.mivorio.dev546104.app966849.extra.UNACCEPTABLE_MIME_TYPES", list);
                    // The service enters the foreground and counts the download as the downloader
                    // starts, so a started downloader always runs under the notification.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloaderIntent);
                    // Marked pending after counting, so a later DOWNLOADING broadcast for this key
                    // is not counted again.
                    addPending(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = cache.getState(fromUri);
                // Only queued or running downloads get a cancel request; the outcome comes back as
                // the downloader's CANCELLED broadcast.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev546104.app966849.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev546104.app966849.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev546104.app966849.extra.AUDIO_CACHE_FILENAME", loadedFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when the delete was started or the item was already without a file, false
     * without a live map, for an empty name, without network, or when the item is not cached.
     */
    @Override
    public final boolean deleteItem(final String fileName) {
        if (cache != null) {
            if (fileName != null && fileName.length() > 0) {
                if (NetworkUtils.isAvailable()) {
                    if (cache.isCached(fileName)) {
                        final String path = cache.getPath(fileName);
                        // A cached item with an empty path returns true with nothing changed.
                        if (path != null && path.length() > 0) {
                            final File file = new File(path);
                            if (file.exists()) {
                                // The map the item is in, which onDestroy leaves registered.
                                final AudioCacheMap map = cache;
                                // The file is removed in the background; on success the item loses
                                // its cached flag and goes back to READY, then DELETED is
                                // broadcast.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            map.setCached(fileName, false);
                                            map.setState(fileName, CacheItem.CacheState.READY);
                                            broadcastDeleted(fileName, path);
                                        } else {
                                            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                                return true;
                            } else {
                                // The file is already gone, so the item is reset at once without a
                                // delete task.
                                cache.setCached(fileName, false);
                                cache.setState(fileName, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Turns downloader broadcasts into item state changes and service broadcasts. A result is
     * applied to the live map when it was tagged with the current file or the live map already has
     * the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the current file was loaded; such results
            // also count toward the foreground total.
            boolean loaded = file != null && file.equals(loadedFile);
            if (("com.mivorio.dev546104.app966849.FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (loaded || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // A download started elsewhere is counted here once; a key already pending
                        // was counted by download().
                        if (!isPending(fromUri)) {
                            activeDownloads++;
                        }
                        addPending(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev546104.app966849.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // A separate if, not else-if, but the actions are distinct so only one branch runs per
            // broadcast.
            if (("com.mivorio.dev546104.app966849.FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (loaded || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.TO_PATH");
                        // The cached flag is set before the state change, so listeners reacting to
                        // DOWNLOADED already see the item as cached.
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // the autoplay target is gone; nothing to start
                                }
                            }
                        }
                        // Decided before the key is removed, since the removal changes what
                        // isPending returns.
                        boolean stopForeground = loaded || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (stopForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Results tagged with another cache file are also sent to the updater, which
                    // records them in that file; its outcome returns to AudioCacheUpdaterReceiver.
                    if (!loaded) {
                        // the download belongs to another cache file, so let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.TO_PATH");
                        if (file != null && !file.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.mivorio.dev546104.app966849.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All downloader extras are copied first, so autoplay flag
                                        // and intent travel on; the explicit extras below then set
                                        // file, key and path.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.mivorio.dev546104.app966849.extra.AUDIO_CACHE_FILENAME", file);
                                    updaterIntent.putExtra("com.mivorio.dev546104.app966849.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.mivorio.dev546104.app966849.extra.PATH", path);
                                    // Started as a foreground service on API 26 and later through
                                    // ContextCompat.
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if (("com.mivorio.dev546104.app966849.FileDownloader.broadcast.PROGRESS").equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (loaded || cache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev546104.app966849.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev546104.app966849.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.TO_PATH");
                        if (path != null) {
                            // Only the last path segment is shown, trying '/' first and '\' as a
                            // fallback; example: "/data/files/audio/a.mp3" becomes "a.mp3", and a
                            // name with no separator stays whole.
                            int slashPos = path.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = path.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                path = path.substring(slashPos + 1);
                            }
                        } else {
                            path = "";
                        }
                        // The byte counts are cast to int for the progress bar; missing extras
                        // give 0 for both.
                        Notification notification = getNotificationBuilder().setContentText(path).setProgress((int)total, (int)progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (("com.mivorio.dev546104.app966849.FileDownloader.broadcast.CANCELLED").equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (loaded || cache.hasItem(fromUri)) {
                        // The item is marked CANCELLED; counting down follows the same rule as a
                        // finished download.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean stopForeground = loaded || isPending(fromUri);
                        if (stopForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (("com.mivorio.dev546104.app966849.FileDownloader.broadcast.ERROR").equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (loaded || cache.hasItem(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.ERROR_MESSAGE");
                        // A message from the downloader travels with the ERROR broadcast; without
                        // one the empty-name broadcastError is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.ERROR");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.mivorio.dev546104.app966849.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        // Counted down like a completed download, so a failed last download still
                        // saves changes and leaves the foreground.
                        boolean stopForeground = loaded || isPending(fromUri);
                        if (stopForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }


        }
    }

}
