/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, choosing the work from the intent action (LOAD, EXPAND, SAVE or CANCEL). Each step
 * records a PlaylistStatus both in the volatile status field and in SharedPreferences, so the
 * static helpers can report progress without an instance of the service. Results go out as local
 * broadcasts, and a loaded or expanded playlist is stored in the static currentPlaylist and handed
 * to AudioService. EXPAND and SAVE work on the current playlist, so a LOAD or setCurrentPlaylist
 * must come first or they end in an error status. CANCEL is handled in onStartCommand on the main
 * thread, which flags the loader and expander that the worker thread is using.
 */
package com.mivorio.dev546104.app966849;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service is used for loading, expanding and saving a playlist in the background.
 */
public class Audio525870_PlaylistManager extends IntentService {

    /** Static member to keep track of current playlist in the app. */
    private static Playlist currentPlaylist;

    /** The current status of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Object which will actually load or save the playlist file. */
    private volatile Playlist.PlaylistLoader loader;

    /** Used during expansion to keep track of expansion progress. */
    private volatile Playlist.PlaylistExpander expander;

    /** Set to true if this service is cancelled. */
    private volatile boolean cancelled;

    /** Broadcaster used to notify receivers of playlist loadings, cancellations, expansions, etc. */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to the superclass becomes the name of the IntentService worker thread.
     */
    public Audio525870_PlaylistManager() {
        super("Audio525870_PlaylistManager");
    }

    /**
     * The explicit max age of 0 turns off the staleness check, which loadPlaylistFile applies only
     * when the max age is above 0. Without this extra, onHandleIntent would default to one day
     * (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.action.LOAD",
                null,
                context,
                Audio525870_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra(
                "com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
    
    /** Loads and builds a playlist from a file; a file older than the given maximum age is reported as stale. */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliseconds) {
        // The time is taken before loading starts, so the age of the file is measured from the
        // start of this call.
        long startTime = System.currentTimeMillis();
        Playlist result = null;
        // The loader is kept in the field so that onStartCommand and onDestroy can set its cancel
        // mode while load runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: startTime 5,000 and loader.timestamp 1,000 give timeAgo 4,000. With
                    // a max age of 3,000 the file is stale. A negative value means the timestamp
                    // lies after startTime, and that is also treated as stale.
                    long timeAgo = startTime - loader.timestamp;
                    if (maxAgeMilliseconds > 0 && (timeAgo < 0 || timeAgo > maxAgeMilliseconds)) {
                        // A stale file returns null without building a playlist. onHandleIntent
                        // then broadcasts PLAYLIST_NOT_LOADED with STATUS set to STALE, unless the
                        // load was cancelled.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent checks for
                    // cancellation and before it sends its own broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	// The result is non-null only on the fresh-load path. Every other path returns null and
    	// leaves the reason in status.
    	return result;
    }

    /** Get the current PlaylistStatus which is saved as a preference. */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// The status lives in a private preferences file of its own. It reads UNKNOWN until
    	// setStatus has first written the STATUS key. valueOf would throw if the stored string
    	// were not the name of a constant.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(
    	        "com.mivorio.dev546104.app966849.Audio525870.PlaylistManager", MODE_PRIVATE);
        if (null != preferences && preferences.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /** Returns the action prefix to use this component. */
    public static String getActionPrefix() {
        // Broadcast actions are this prefix plus a suffix, for example the prefix followed by
        // "broadcast.PLAYLIST_SAVED", so receivers must build their filters the same way.
        return "com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.";
    }

    /** Sets the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        // The static field is shared by every instance in the process. It is written from the
        // worker thread in onHandleIntent.
        currentPlaylist = playlist;
    }

    /** Saves a playlist to the given file and broadcasts the result. */
    private void savePlaylistFile(Playlist playlist, String filename) {
        // A SAVE that runs before any playlist has been loaded arrives here with a null playlist
        // and fails without creating a loader.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Setting SAVING tells onDestroy not to cancel the loader, so a save in progress is
            // allowed to finish.
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from an earlier load with one that wraps the playlist
            // to be written.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(doneIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /** Saves the new status to shared preferences. */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is assigned first because broadcastError and the not-loaded broadcast read it.
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev546104.app966849.Audio525870.PlaylistManager", MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /** Broadcasts that an error occurred, sending the last known status. */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra is always present. Load and save errors add the filename, while
        // expansion errors add only the playlist id, or nothing when there was no current
        // playlist.
        Intent doneIntent = new Intent();
        doneIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            doneIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            doneIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(doneIntent);
    }

    /** Get the current playlist. */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /** Check the status of this service to see if an expansion is running. */
    static boolean isExpanding(ContextWrapper context) {
    	// The check reads the persisted status, not the field. A status written by an earlier run
    	// stays in place until the next setStatus call.
    	boolean result = false;
    	PlaylistStatus status = readStatus(context);
    	if (status == PlaylistStatus.EXPANDING) {
    		result = true;
    	}
    	return result;
    }

    /** Check the status of this service to see if a load or an expansion is running. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	// A true result means the last recorded status is LOADING or EXPANDING.
    	boolean result = false;
    	PlaylistStatus status = readStatus(context);
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
    		result = true;
    	}
    	return result;
    }

    /** Check the status of this service to see if a save or an expansion is running. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	// This returns true for SAVING as well, including the save that an EXPAND request can
    	// start after expanding.
    	boolean result = false;
    	PlaylistStatus status = readStatus(context);
    	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
    		result = true;
    	}
    	return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcastManager is set before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is under way, while a running or pending
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist loaded = null;
                String filename = intent.getStringExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is absent. createLoadIntent
                // always supplies 0.
                long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                // An empty or missing filename fails before any file access and is reported as
                // ERROR_LOADING.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loaded = loadPlaylistFile(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result. A playlist loaded just before a
                    // cancel is not stored in currentPlaylist, although loadPlaylistFile has
                    // already passed it to AudioService.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (null != loaded) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(loaded);
                            doneIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", filename);
                            doneIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            broadcastManager.sendBroadcast(doneIntent);
                        }
                    } else {
                    	// Status explains the failure here, for example STALE, NOT_FOUND or
                    	// ERROR_LOADING.
                    	Intent doneIntent = new Intent();
                        doneIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        doneIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS", status.name());
                        doneIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                }
            } else if ("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expanded = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (null != currentPlaylist) {
                    String expandedId = currentPlaylist.id;
                    // An absent extra yields 0, which is not a valid resource ID. Callers need to
                    // supply all four array IDs.
                    int fileNamesResId = intent.getIntExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveFile = false;
                    String filename = intent.getStringExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME");
                    // The save flag is read for any filename other than an empty string, including
                    // null. A null filename later makes savePlaylistFile report ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveFile = intent.getBooleanExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before expansion started ends the request here and
                    // reports the current playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                        return;
                    } else {
                        playlist = currentPlaylist;
                        if (null != playlist) {
                            Resources resources = getResources();
                            if (null != resources) {
                                // The expander is kept in the field so that a CANCEL handled on
                                // the main thread can reach it during addTracks and build.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (null != expander) {
                                    String[] fileNames = resources.getStringArray(fileNamesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The four arrays are passed in the order file names, titles,
                                    // descriptions, track types, and build yields a new playlist
                                    // from them.
                                    expanded = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // An expander that was cancelled during build discards the result, even if
                    // build returned a playlist.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                    } else {
                        if (null != expanded) {
                            // The order here is: status EXPANDED, then AudioService is notified,
                            // then the current playlist is replaced and the broadcast is sent.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (null != expanded) {
	                            Intent doneIntent = new Intent();
	                            doneIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            setCurrentPlaylist(expanded);
	                            doneIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	                            broadcastManager.sendBroadcast(doneIntent);
                            }
                            // The save runs on the same worker thread after the expanded
                            // broadcast. Status then moves through SAVING to SAVED or
                            // ERROR_SAVING.
                            if (saveFile) {
                                savePlaylistFile(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedId);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is recorded before the checks, and savePlaylistFile overwrites it with
                // ERROR_SAVING if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME");
                savePlaylistFile(playlist, filename);
            } else if ("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives. CANCEL therefore takes
        // effect at once instead of waiting behind queued requests on the worker thread.
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is only ever set, never cleared, so later requests handled by this same
                // instance see it as well.
                cancelled = true;
                if (null != loader) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on to be queued for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
