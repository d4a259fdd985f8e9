/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers, and each outcome is
 * reported by a local broadcast. onHandleIntent dispatches on the intent action: loading goes
 * through loadPlaylist, and expanding builds a new Playlist from four string-array resources and
 * can chain into savePlaylist. Expand and save both read the static current playlist, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled on the main thread in
 * onStartCommand.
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

public class Audio525892_PlaylistManager extends IntentService
{
    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread and read by the worker thread. Nothing in this
     * class clears it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, created both for loading and for saving, so that onDestroy and
     * a cancel request can signal whichever one is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance in the process. It is replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    public Audio525892_PlaylistManager()
    {
        super("Audio525892_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file loads whatever its
     * timestamp. An intent built without this extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio525892_PlaylistManager.class);
        intent.putExtra(Audio525892_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio525892_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null, after setting a matching status, when the load is cancelled, fails, is too old
     * or throws. Example: with maxAgeMillis 86,400,000 and a file timestamp two days back, fileAge
     * is 172,800,000, which exceeds the limit, so the status becomes STALE and the method returns
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        // Starts from the status the caller set (LOADING). It only changes if one of the catch
        // blocks runs.
        PlaylistStatus  newStatus = status;
        try
        {
            long timeNow;

            // The time is read before load() runs, so the time spent loading is not counted in the
            // file's age.
            timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            // onHandleIntent checks loader.isCancelled() again afterwards and replaces
            // ERROR_LOADING with CANCELLED_LOADING for a cancelled load.
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            long fileAge = timeNow - loader.timestamp;
            if (maxAgeMillis > 0)
            {
                // A negative age, meaning a timestamp later than now, is also treated as stale.
                if (fileAge < 0 || fileAge > maxAgeMillis)
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // This catch comes before the IOException catch because FileNotFoundException is a
            // subclass of it; reversing the order would not compile.
            newStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(newStatus);
        return playlist;
    }



//<editor-fold desc="STATUS">

    private void setStatus(PlaylistStatus status)
    {
        // The field is written first and then persisted with commit(), which writes synchronously.
        // A readStatus call made after this returns therefore sees the new value.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

//</editor-fold>

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // These helpers read the persisted value rather than the field, so any component holding a
        // context can query the state without a reference to the service.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

//region onCommand Callbacks

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast uses this manager. onCreate runs before any onHandleIntent call, so it
        // is set by the time it is needed.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop loading, but wait until we're done if we are currently saving.
        if (status != PlaylistStatus.SAVING)
        {
            // The loader is stopped by setting its cancelMode field. The expander below is
            // cancelled even while a save is in progress.
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so an empty filename briefly
                // shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit is one day; createLoadIntent sends 0 to
                // disable the check.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Runs after loadPlaylist and overrides whatever status it set, so a cancel that
                // arrived mid-load is reported as CANCELLED_LOADING rather than as an error.
                if (this.cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null)
                {
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why there is no playlist.
                    broadCastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadCastIntent);
                    return;
                }
                else
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success; a failed load keeps the
                        // previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId;
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null)
                    playlistId = playlist.id;
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four ids are required. A missing extra gives 0, which is not a resource id,
                // so getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test. If the flag is true, savePlaylist then rejects
                // the null and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist playlistExpanded;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlistExpanded = null;
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources == null)
                    {
                        playlistExpanded = null;
                    }
                    else
                    {
                        // The expanded playlist keeps the current playlist's id and title, and its
                        // tracks come from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander == null)
                            playlistExpanded = null;
                        else
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpanded = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                else
                    playlistExpanded = null;

                // Catches a cancel that arrived while build() was running. That cancel comes from
                // onStartCommand or onDestroy on the main thread.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlistExpanded != null)
                {
                    // The order is status EXPANDED, then the AudioService notification, then the
                    // broadcast, then the optional save, which moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let the service know that the playlist has been expanded.
                    if (playlist != null)
                        AudioService.onPlaylistExpanded(playlistExpanded);

                    if (playlistExpanded != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlistExpanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding)
                        savePlaylist(playlistExpanded, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. With no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Replaces the loader with one that wraps the playlist. While the status is SAVING, onDestroy
     * leaves it running. Invalid arguments and an IOException both fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId)
    {
        // The status extra is taken from the field, so callers must call setStatus before this
        // method.
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it joins the worker queue. This
     * lets a cancel reach a loader or expander that the worker thread is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Every intent is queued here, a cancel included; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

//endregion



//region Statics and Constants


    public static final String PREFS_NAME = "com.mivorio.dev546104.app966849.Audio525892.PlaylistManager";
    /**
     * Stores the enum constant's name, which readStatus turns back into the enum with valueOf.
     */
    public static final String KEY_STATUS = "STATUS";


    /**
     * The ACTION_ and BCAST_ strings begin with this prefix; the EXTRA_ strings use a different
     * one.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.";
    }

    // When loading a playlist, if it is older than the specified maximum age,
    // the action will be cancelled, and no loading performed. This will be handled
    // gracefully. To always (re)load a playlist, set the maximum age to 0.

    /**
     * 24 Hours.
     */
    public static final long ONE_DAY_IN_MILLISECS = 24L * 60 * 60 * 1000;


    // ACTION_LOAD

    public static final String ACTION_LOAD = "com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.action.LOAD";
    /**
     * Sent in load, expand and save intents and echoed in the loaded, not-loaded, saved and error
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME";
    /**
     * Only a value above 0 enables the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_SAVE = "com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.action.SAVE";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Set on the loaded and expanded broadcasts, and on error broadcasts from the expand path.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID";


    public static final String ACTION_EXPAND = "com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.action.EXPAND";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Processed in onStartCommand; onHandleIntent only receives it afterwards.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.action.CANCEL";

    public static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when loadPlaylist returns null without a cancel. It carries EXTRA_STATUS giving the
     * reason.
     */
    public static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR = "com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.ERROR";
    /**
     * Holds a PlaylistStatus name, read from the field when the broadcast is built.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS";

//endregion

}
