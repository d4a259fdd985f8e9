/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every stage is also written to shared
 * preferences, so other components can poll progress with the static helpers without binding to
 * the service. A load reads a saved file through a PlaylistLoader and may reject it by age. An
 * expand builds a new playlist from the current playlist plus four string-array resources and can
 * save it afterwards. The static currentPlaylist carries the result of one request into later
 * ones, and a cancel request, handled on the main thread, flags the loader and expander that the
 * worker thread checks after it finishes its work.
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

public class Audio525879_PlaylistManager extends IntentService {

    /**
     * Preferences file whose single key, "STATUS", holds the name of the latest PlaylistStatus,
     * written by setStatus and read by getStatus.
     */
    private static final String PREF_NAME = "com.mivorio.dev546104.app966849.Audio525879.PlaylistManager";

    /*
     * Actions
     */
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.action.CANCEL";

    /*
     * Extras
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME";
    /**
     * Ids of string-array resources that an expand request reads; getIntExtra falls back to 0 when
     * an id is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS";
    /**
     * Ignored when the filename extra is the empty string; see the check in the expand branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When absent, a load accepts data up to one day old; a value of zero or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
     * Broadcast actions
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast calls never see
     * it unset.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, so once a cancel arrives, later load and expand
     * requests on the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created most recently, by either a load or a save, so cancel and
     * onDestroy act on that one.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Sets the maximum age to 0L, which disables the age check, so a saved playlist is accepted
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio525879_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Static, so it outlives individual requests and is shared with callers. A successful load, a
     * successful expand or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio525879_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audio525879_PlaylistManager() {
        super("Audio525879_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work starts, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;
                // A null or empty filename skips the loader; the error broadcast leaves out the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. A cancelled
                    // expander left over from an earlier expand also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // With no cancellation, a null result means loadPlaylist has already set
                        // NOT_FOUND, STALE or ERROR_LOADING, and the status extra lets receivers
                        // tell these cases apart.
                        if (playlist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                // currentPlaylist is replaced before the broadcast goes out, so a receiver that
                // calls getCurrentPlaylist sees the new playlist.
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a concurrent setCurrentPlaylist cannot swap
                // the template partway through the expansion.
                final Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = templatePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still tries
                    // to save, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist;
                    // A cancel that arrived before the build returns early without touching
                    // resources or the expander.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else if (templatePlaylist == null) {
                        playlist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // Stored in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it while addTracks is running.
                            expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The id and title go through the constructor; the remaining
                                // metadata is copied here from the template.
                                expander.subtitle = templatePlaylist.subtitle;
                                expander.imageUrl = templatePlaylist.imageUrl;
                                expander.author = templatePlaylist.author;
                                expander.category = templatePlaylist.category;
                                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Checked after build returns. On this path and the error path, playlistId is
                    // still the template's id.
                    if (expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            // AudioService is told about the new playlist before the broadcast,
                            // and the broadcast then carries the built playlist's id.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            playlistId = playlist.id;
                        }
                    }
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING, so only the last of these stays persisted.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            // By the time this runs on the worker thread, the job it was meant to stop has already
            // finished, so there is nothing left to do.
            if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save in progress can finish even
        // though the service is being destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on cancellation, failure, stale data, a missing file or an I/O error, each with
     * its own status; only a fresh load notifies AudioService. Error broadcasts are left to the
     * caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                } else {
                    // Age of the saved data at the moment loading started, with loader.timestamp
                    // compared as milliseconds. For example, a timestamp of 1000 and a startTime
                    // of 4000 give 3000, which is accepted under the one-day default. A timestamp
                    // later than startTime gives a negative value, which is STALE unless the age
                    // check is off.
                    final long elapsedMillisecs = startTime - loader.timestamp;
                    if (maxAgeMillisecs <= 0|| (elapsedMillisecs >= 0 && elapsedMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // no playlist saved previously
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader, replacing the loader field, and broadcasts SAVED
     * with the filename, or an error with ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call from another component made right after
     * this returns already sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field as it is now, which is why every caller sets the failure status
     * before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted value instead of the instance field, so it works without a running
     * service. It returns UNKNOWN if nothing is stored, and valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action and broadcast names start with this string; the extra keys use a different
     * prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this compares the persisted status, which stays as the last
     * stage written until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
