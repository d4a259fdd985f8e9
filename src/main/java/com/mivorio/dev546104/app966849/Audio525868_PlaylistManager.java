/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches ACTION_LOAD,
 * ACTION_EXPAND and ACTION_SAVE. Each job records its progress with setStatus, which updates a
 * field and a SharedPreferences entry; the static helpers readStatus, isLoading, isExpanding and
 * isSaving read that entry. A successful load or expand replaces the static currentPlaylist, and
 * later expand and save jobs read from it. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, where it flags the service, cancels the active loader or expander and stops the service.
 */
package com.mivorio.dev546104.app966849;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio525868_PlaylistManager extends IntentService {	
	public static final String ACTION_LOAD = "com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String ACTION_EXPAND = "com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.action.EXPAND";
	/**
	 * Each of these four extras holds the id of a string array resource, and they are read as
	 * parallel arrays of track data; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving happens only when this flag is true and EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_SAVE = "com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.action.SAVE";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Carries the name of the PlaylistStatus that was current when the broadcast was built.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String ACTION_CANCEL = "com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.action.CANCEL";
	
	private static final String PREFS_NAME = "com.mivorio.dev546104.app966849.Audio525868.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ACTION_CANCEL sets this, and nothing resets it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
	 * it when they build their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives a single service instance and expand and save jobs can use
	 * the result of an earlier load.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio525868_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age turns off the staleness check, so this intent accepts a saved
		// playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns the built playlist or null, and always leaves a status behind: FRESH, STALE,
	 * ERROR_LOADING or NOT_FOUND. For example, with maxAgeMilliSeconds 86,400,000 and a saved
	 * timestamp 90,000,000 ms older than time, age is 90,000,000, so the status becomes STALE and
	 * the method returns null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
		
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			
			try {
				
				// The time is taken before the load, so the age is measured from the moment the
				// request started.
				final long time = System.currentTimeMillis();
				
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				else {

					final long age = time - loader.timestamp;
					
					// A negative age means the saved timestamp is later than the current time; it
					// counts as stale too.
					if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
						
						setStatus(PlaylistStatus.STALE);
						
						return null;
					}
					
					else {
						
						newPlaylist = loader.buildPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the new playlist before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(newPlaylist);
						
						return newPlaylist;
					}
				}
			}
			
			catch (FileNotFoundException e) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(STATUS_PREF)) {
			
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getPrefix() {
		
		// Builds the preferences name followed by a dot.
		return new StringBuilder().append(PREFS_NAME).append(".").toString();
	}

	public Audio525868_PlaylistManager() {
		
		super("Audio525868_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		
		Audio525868_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the save all lead to
	 * ERROR_SAVING and an error broadcast; only a save that succeeds returns early with SAVED and
	 * a saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field, and onDestroy skips the loader while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {

				try {
				
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
			
					intent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(intent);
					
					return;
				}
				
				catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		
		// The field is set before the preference is written, so a broadcast built right after this
		// call carries the new status.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (preferences != null) {
			
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				
				editor.putString(STATUS_PREF, status.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new status as soon as this call returns.
				editor.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so the caller must call setStatus before this method. Null
	 * arguments are left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistName) {
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistName != null) {
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
		}
		
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as saving too, because an expand job may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// The broadcaster is created here so it exists before any job runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While a save is in progress the loader is left alone; otherwise a running or pending
		// loader is set to cancel mode.
		if (status != PlaylistStatus.SAVING && loader != null) {
			
			if (loader.isRunning() || loader.isPending()) {
			
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		
		if (expander != null) {
			
			if (expander.isRunning() || expander.isPending()) {

				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent == null) {
			
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default is one day, whereas createLoadIntent always
			// sets 0.
			final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
			
			if (filename == null || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);

				return;
			}
			
			final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);
			
			// Cancellation is checked after the load and takes priority over the result; an
			// expander left from an earlier job in this instance also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
			
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);
				
				return;
			}
			
			else if (newPlaylist != null) {
				
				if (newPlaylist != null) {
					
					final Intent loadedIntent = new Intent();
					
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// currentPlaylist is replaced before the broadcast, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = newPlaylist;
				
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					
					broadcaster.sendBroadcast(loadedIntent);
				}
			}
			
			else {
				
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcaster.sendBroadcast(notLoadedIntent);

			}
		}
		
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on a snapshot of the static playlist taken at the start of the job.
			final Playlist playlist = currentPlaylist;
			
			if (playlist != null) {
				
				final String playlistId = playlist.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expdandedPlaylist = null;

				// A cancel that arrives before this job starts stops it before any resources are
				// read.
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				
				else if (playlist != null) {

					final Resources resources = getResources();

					if (resources != null) {

						// The new playlist keeps the source playlist's id and title, and the lines
						// below copy its artist, album, genre and artwork.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (expander != null) {

							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.artist = playlist.artist;
							expander.album = playlist.album;
							expander.genre = playlist.genre;
							expander.artwork = playlist.artwork;
							
							expdandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after the build, so a cancel that arrives during addTracks takes
				// priority over the built result.
				if (expander != null && expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);

					return;
				}
				
				else if (expdandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(expdandedPlaylist);

					if (expdandedPlaylist != null) {
						
						final Intent expandedIntent = new Intent();
								
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// currentPlaylist is replaced before the broadcast and before the optional
						// save.
						currentPlaylist = expdandedPlaylist;
						
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expdandedPlaylist.id);
						
						broadcaster.sendBroadcast(expandedIntent);
					}
					
					// The save runs after the expanded broadcast and sends its own saved or error
					// broadcast.
					if (save) {

						savePlaylist(expdandedPlaylist, filename);
					}
					
				}
				
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);

					return;
				}
			}
			
			else {
				
				// There is no current playlist to expand, so the error broadcast carries neither a
				// filename nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);

				return;
			}
		}
		
		else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is current; savePlaylist handles the null case.
			final Playlist playlist = currentPlaylist;			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		}
		
		else if (ACTION_CANCEL.equals(action)) {
		
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			
			// IntentService runs queued intents one at a time, so a cancel must be handled here to
			// reach the job that is running now. The intent is still passed to super, and
			// onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				
				cancelled = true;

				if (loader != null) {
					
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (expander != null) {
					
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
