/*
 * Runs playlist loading, expanding and saving on IntentService's worker thread, one queued intent
 * at a time, and records each stage as a PlaylistStatus both in a field and in shared preferences
 * so the static helpers can poll it from elsewhere. onHandleIntent dispatches LOAD, EXPAND and
 * SAVE; the outcome goes out as a local broadcast whose action starts with getActionPrefix(). The
 * static currentPlaylist links the steps: a successful load or expansion replaces it, and EXPAND
 * and SAVE read it. A CANCEL request is acted on at once from the main thread, and the worker
 * checks for it after each long step.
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

public class Audio525888_PlaylistManager
extends IntentService {
    /**
     * The volatile fields are written on the worker thread and read or changed from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared with any component that calls
     * setCurrentPlaylist or getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio525888_PlaylistManager() {
	    super("Audio525888_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist; an intent without this extra gets
     * the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.action.LOAD", null, context, Audio525888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null whenever the load fails, is cancelled or is too old, and every such path sets a
     * matching status that onHandleIntent puts into its broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before load() runs, so time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Example: max age 86400000 and a timestamp 90000000 ms before now gives age
                    // 90000000, which exceeds the limit, so the result is STALE and null.
                    long age = now - this.playlistLoader.timestamp;
                    // a positive max age rejects saved playlists that are older (or dated in the future)
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        playlist = null;
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.buildPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent runs
                        // its cancellation check and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so callers without a service instance can
     * query it; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager", 0);

	    // check if we have previously saved playlist status
	    if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }

	    return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.";
    }

    /**
     * Supplies the playlist that later EXPAND and SAVE actions act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING; otherwise
     * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio525888_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is already updated
     * when the following broadcast is sent.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers set the failure status first, as every
     * call here does.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio525888_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio525888_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus playlistStatus = Audio525888_PlaylistManager.getStatus(contextWrapper);
	    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the two helpers above, this depends on the stored value, which changes only after this
     * service has called setStatus.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus playlistStatus = Audio525888_PlaylistManager.getStatus(contextWrapper);
	    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
	    super.onCreate();
	    // onCreate runs before any onHandleIntent call, so the broadcast manager is ready for
	    // every handler.
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	    // A save in progress is left to finish so the file is not cut off midway; a load is
	    // cancelled through its cancel mode.
	    if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
		    this.playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
	    }
	    if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
		    this.playlistExpander.cancel();
	    }
	    super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
		    String action = intent.getAction();
		    if ("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.action.LOAD".equals(action)) {
			    this.setStatus(PlaylistStatus.LOADING);
			    String fileName = intent.getStringExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME");
			    // Without the extra, a saved playlist older than one day (86400000 ms) is rejected
			    // as STALE.
			    long maxAgeMillis = intent.getLongExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			    if (fileName == null || "".equals(fileName)) {
				    this.setStatus(PlaylistStatus.ERROR_LOADING);
				    this.broadcastError(fileName, null);
				    return;
			    }
			    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
			    // Checked even after a successful load, so a cancelled request never replaces
			    // currentPlaylist or sends PLAYLIST_LOADED.
			    if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				    this.broadcastError(fileName, null);
				    return;
			    }
			    if (playlist != null) {
				    if (playlist != null) {
					    Intent loadedIntent = new Intent();
					    loadedIntent.setAction(Audio525888_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					    loadedIntent.addCategory("android.intent.category.DEFAULT");
					    // currentPlaylist changes only on success, so a failed load keeps the
					    // previous playlist.
					    currentPlaylist = playlist;
					    loadedIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", fileName);
					    loadedIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    this.broadcastManager.sendBroadcast(loadedIntent);
				    }
				    return;
			    }
			    // Reached with status STALE, NOT_FOUND or ERROR_LOADING, which receivers tell
			    // apart through the STATUS extra.
			    Intent notLoadedIntent = new Intent();
			    notLoadedIntent.setAction(Audio525888_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
			    notLoadedIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS", this.status.name());
			    notLoadedIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", fileName);
			    this.broadcastManager.sendBroadcast(notLoadedIntent);
			    return;
		    }
		    if ("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.action.EXPAND".equals(action)) {
			    boolean saveAfterExpanding = false;
			    Playlist playlist = null;
			    this.setStatus(PlaylistStatus.EXPANDING);
			    // Copied into a local so a concurrent setCurrentPlaylist cannot change the source
			    // partway through expansion.
			    Playlist sourcePlaylist = currentPlaylist;
			    if (sourcePlaylist == null) {
				    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				    this.broadcastError(null, null);
				    return;
			    }
			    String playlistId = sourcePlaylist.id;
			    // The resource ids default to 0, which is not a valid resource id, so
			    // getStringArray would throw Resources.NotFoundException, which nothing here
			    // catches; callers must pass all four.
			    int filesResId = intent.getIntExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID", 0);
			    int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID", 0);
			    int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    String fileName = intent.getStringExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME");
			    // A null file name still passes this test, and savePlaylist then reports
			    // ERROR_SAVING.
			    if (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
				    saveAfterExpanding = true;
			    }
			    if (this.cancelled) {
				    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    this.broadcastError(null, sourcePlaylist.id);
				    return;
			    } else if (sourcePlaylist != null) {
				    Resources resources = this.getResources();
				    if (resources != null) {
					    this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					    if (this.playlistExpander != null) {
						    String[] files = resources.getStringArray(filesResId);
						    String[] titles = resources.getStringArray(titlesResId);
						    String[] descriptions = resources.getStringArray(descriptionsResId);
						    String[] trackTypes = resources.getStringArray(trackTypesResId);
						    Playlist.PlaylistExpander expander = this.playlistExpander;
						    // Id and title go through the constructor; the other descriptive
						    // fields are copied so the expanded playlist keeps the source's
						    // metadata.
						    expander.description = sourcePlaylist.description;
						    expander.album = sourcePlaylist.album;
						    expander.artist = sourcePlaylist.artist;
						    expander.imageUrl = sourcePlaylist.imageUrl;
						    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					    }
				    }
			    }
			    // A cancel that arrives during expansion discards the built playlist before it can
			    // replace currentPlaylist.
			    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    this.broadcastError(null, playlistId);
				    return;
			    }
			    if (playlist != null) {
				    this.setStatus(PlaylistStatus.EXPANDED);
				    // Order after success: AudioService is notified, then the EXPANDED broadcast
				    // is sent, then the optional save moves status through SAVING to SAVED or
				    // ERROR_SAVING.
				    AudioService.onPlaylistExpanded(playlist);
				    if (playlist != null) {
					    Intent expandedIntent = new Intent();
					    expandedIntent.setAction(Audio525888_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					    expandedIntent.addCategory("android.intent.category.DEFAULT");
					    currentPlaylist = playlist;
					    expandedIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    this.broadcastManager.sendBroadcast(expandedIntent);
				    }
				    if (saveAfterExpanding) {
					    this.savePlaylist(playlist, fileName);
				    }
				    return;
			    }
			    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			    this.broadcastError(null, playlistId);
			    return;
		    }
		    if ("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.action.SAVE".equals(action)) {
			    this.setStatus(PlaylistStatus.SAVING);
			    // A null currentPlaylist here ends in ERROR_SAVING and an error broadcast.
			    this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME"));
		    }
		    // the CANCEL action is handled in onStartCommand
	    }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread while onHandleIntent may be busy, so cancellation
	    // can reach the running loader or expander instead of waiting in the queue.
	    if (intent != null && "com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		    this.cancelled = true;
		    if (this.playlistLoader != null) {
			    this.playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		    }
		    if (this.playlistExpander != null) {
			    this.playlistExpander.cancel();
		    }
		    // stopSelf triggers onDestroy, which checks the loader and expander again;
		    // IntentService also stops its worker looper then, so intents still queued are
		    // dropped.
		    this.stopSelf();
	    }
	    // The CANCEL intent is still passed to super and queued, but onHandleIntent matches no
	    // branch for it and ignores it.
	    return super.onStartCommand(intent, flags, startId);
    }

}
