/*
 * Runs playlist work (loading a saved playlist, expanding the loaded one with tracks from
 * string-array resources, and saving it) one request at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through the static status helpers. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status name. The latest loaded or expanded
 * playlist is kept in a static field, so an expand or save request only works after a successful
 * load has filled it. Cancel requests are handled on the main thread in onStartCommand, which lets
 * them flag the loader and expander while the worker is still busy.
 */
package com.mivorio.dev546104.app966849;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app966849.Playlist.PlaylistExpander;
import com.mivorio.dev546104.app966849.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists for the app.
 */
public class Audio525884_PlaylistManager extends IntentService {
    /**
     * Prefix for the request actions. Each action is this prefix plus a short verb such as LOAD.
     */
    private static final String ACTION_BASE = "com.mivorio.dev546104.app966849.Audio525884.PlaylistManager.action.";

    private static final String BROADCAST_BASE = "com.mivorio.dev546104.app966849.Audio525884.PlaylistManager.broadcast.";

    /**
     * Name of the private preferences file where setStatus stores the status and getStatus reads
     * it back.
     */
    private static final String SETTINGS_NAME = "com.mivorio.dev546104.app966849.Audio525884.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    /**
     * Public broadcast actions that receivers register for. Each is sent through
     * LocalBroadcastManager with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts. For example, EXTRA_FILENAME_BASE
     * is read from a load request and echoed back in the loaded broadcast.
     */
    public static final String EXTRA_FILENAME_BASE = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLIS_BASE = "com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RESID_BASE = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID_BASE = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCS_RESID_BASE = "com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TYPES_RESID_BASE = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING_BASE = "com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS_BASE = "com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID_BASE = "com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so the playlist outlives the service instance, which stops once its queue is empty.
     * It is set by a successful load or expand and read by expand and save.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, for either a load or a save, so cancel and onDestroy can
     * reach it.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Shared start of both ACTION_BASE and BROADCAST_BASE.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app966849.Audio525884.PlaylistManager.";
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting a file of any age. A load intent
     * without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, context, Audio525884_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME_BASE, fileName);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLIS_BASE, 0L);
        return msgIntent;
    }

    /**
     * Returns UNKNOWN when the preferences file or key is missing. A stored string that is not a
     * constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public Audio525884_PlaylistManager() {
        super("Audio525884_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast sent from onHandleIntent depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand sees the intent before IntentService queues it, so a cancel takes effect
        // during the current job. The cancel intent is still passed to super, gets queued, and
        // does nothing when it reaches onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.cancelMode = PlaylistLoader.LoaderCancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME_BASE);
            // The default when the extra is absent is one day: 1000 × 60 × 60 × 24 = 86,400,000
            // ms.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS_BASE, 1000L * 60L * 60L * 24L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the blocking load returns, so a cancel that arrived mid-load turns the
            // result into CANCELLED_LOADING even if a playlist was built.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoaded = new Intent();
                    playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver that calls getLoadedPlaylist on this
                    // broadcast sees the new playlist.
                    loadedPlaylist = playlist;
                    playlistLoaded.putExtra(EXTRA_FILENAME_BASE, filename);
                    playlistLoaded.putExtra(EXTRA_PLAYLIST_ID_BASE, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoaded);
                }
            } else {
                Intent playlistNotLoaded = new Intent();
                playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist last set, such as NOT_FOUND, STALE or
                // ERROR_LOADING, which tells receivers why nothing was loaded.
                playlistNotLoaded.putExtra(EXTRA_STATUS_BASE, status.name());
                playlistNotLoaded.putExtra(EXTRA_FILENAME_BASE, filename);
                broadcastManager.sendBroadcast(playlistNotLoaded);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist existingPlaylist = loadedPlaylist;
            if (existingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = existingPlaylist.id;
            // All four ids default to 0 when missing, and getStringArray throws
            // Resources.NotFoundException for an id it cannot find. Callers therefore need to
            // supply every array.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID_BASE, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID_BASE, 0);
            final int descsResId = intent.getIntExtra(EXTRA_DESCS_RESID_BASE, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TYPES_RESID_BASE, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME_BASE);
            // A null filename passes this check. In that case savePlaylist then rejects it,
            // setting ERROR_SAVING and sending an error broadcast after the expanded broadcast.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_BASE, false);
            final Playlist playlist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylist.id);
                playlist = null;
                return;
            } else if (existingPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The new playlist keeps the loaded playlist's id, title and metadata and adds
                    // the tracks from the four parallel arrays on top.
                    expander = new PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descsResId);
                        final String[] types = res.getStringArray(typesResId);
                        expander.description = existingPlaylist.description;
                        expander.album = existingPlaylist.album;
                        expander.artist = existingPlaylist.artist;
                        expander.genre = existingPlaylist.genre;
                        playlist = expander.addTracks(files, titles, descriptions, types).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            // Catches a cancel that arrived while addTracks or build was running, before the
            // incomplete result is published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist before the broadcast goes out
                // and before the optional save.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent playlistExpanded = new Intent();
                    playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    playlistExpanded.putExtra(EXTRA_PLAYLIST_ID_BASE, playlist.id);
                    broadcastManager.sendBroadcast(playlistExpanded);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME_BASE);
            // Saves whatever playlist is currently in the static field. If nothing has been
            // loaded, savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress is not cut
        // short when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.cancelMode = PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Any failure returns null with the reason left in status, and the caller turns that into a
     * not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the age measures the file timestamp
                // against the moment the request began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with the one-day default and a file saved two hours earlier, age is
                // 7,200,000, which is within 86,400,000, so the playlist is FRESH. A timestamp
                // later than now gives a negative age and counts as STALE unless the max age is 0
                // or less.
                long age = now - playlistFile.timestamp;
                // A max age of zero or less accepts a playlist of any age.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = playlistFile.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Callers get a SAVED broadcast on success, or ERROR_SAVING and an error broadcast for a
     * missing playlist, missing filename or I/O failure.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces playlistFile with a loader that wraps the playlist to save. onDestroy skips
        // cancelling it because the status is SAVING.
        playlistFile = new PlaylistLoader(playlistToSave);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent playlistSaved = new Intent();
            playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSaved.putExtra(EXTRA_FILENAME_BASE, filename);
            broadcastManager.sendBroadcast(playlistSaved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Always includes the current status name, so receivers can tell which stage failed. The
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS_BASE, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME_BASE, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID_BASE, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * The field and the stored copy are updated together. commit writes synchronously on the
     * worker thread, so getStatus from another component sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
