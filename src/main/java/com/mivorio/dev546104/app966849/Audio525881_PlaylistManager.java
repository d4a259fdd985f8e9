/*
 * Loads, expands and saves playlists one request at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. A static current playlist
 * links the actions: a successful load sets it, expand reads and replaces it, and save writes it
 * out, so expand and save need a prior load or a call to setCurrentPlaylist. Each step records a
 * PlaylistStatus both in a field and in shared preferences, which the static query helpers read.
 * Cancel requests are caught in onStartCommand on the main thread and set flags that the worker
 * code checks.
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
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio525881_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app966849.Audio525881.PlaylistManager.";
    
    /**
     * Action strings that onHandleIntent and onStartCommand match against the incoming intent's
     * action.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app966849.PlaylistManager.";
    
    /**
     * Keys for the extras read from request intents and put on result broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SHOULD_SAVE_PLAYLIST = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Preferences file holding the last status under the key "STATUS", so any component with a
     * ContextWrapper can read it through getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev546104.app966849.Audio525881.PlaylistManager";
    private static final String EXTRA_LAST_PLAYLIST_STATUS = "STATUS"; 
    
    private static final String BROADCAST_PREFIX = "com.mivorio.dev546104.app966849.Audio525881.PlaylistManager.broadcast.";
    /**
     * Actions sent through LocalBroadcastManager, so only receivers registered with it in this
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent has no max-age extra;
     * createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_EXPIRY_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;
    /**
     * Mirrors the persisted status and supplies the EXTRA_STATUS value in not-loaded and error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and can be read by other classes through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * The status checks read the persisted value rather than the field, so they work without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    // The last status is persisted so other components can query it
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// UNKNOWN is returned when nothing has been stored yet.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			String name = EXTRA_LAST_PLAYLIST_STATUS;
			if (sp.contains(name)) {
				// The stored string must be the name of a PlaylistStatus constant, as setStatus
				// writes it; valueOf throws IllegalArgumentException otherwise.
				result = PlaylistStatus.valueOf(sp.getString(name, PlaylistStatus.UNKNOWN.name()));
			}
		}
    	return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    public Audio525881_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio525881_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader is cancelled only when no save is in progress, so a save is not told to cancel
    	// when the service is destroyed.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
	    	loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
	    	expander.cancel();
    	}
    	super.onDestroy();
    }

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio525881_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than 24 hours is reported as STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// Cancellation is checked before the result, so a playlist that did load is
	            	// still reported as an error with CANCELLED_LOADING.
	            	if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                } else if (playlist != null) {
			        	if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// The static playlist is set before the broadcast is sent, so
			        		// receivers that call getCurrentPlaylist see the new one.
			        		currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	                } else {
						// The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
	                }
                } else {
                	// A null or empty filename fails without touching the loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Reads the static field once, so later steps use the same playlist even if the
            	// field changes.
            	Playlist expandingPlaylist = currentPlaylist;
            	if (expandingPlaylist != null) {
	            	Playlist expandedPlaylist = null;
	            	final String playlistId = expandingPlaylist.id;
	            	// A missing resource id extra comes back as 0.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saving needs the flag and a filename that is not empty; a null filename
	        		// passes this test, but savePlaylist then ends with ERROR_SAVING.
	        		final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SHOULD_SAVE_PLAYLIST, false);
	            	// Checked before the expander is built, so a cancel sent earlier stops the
	            	// work before any resources are read.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, expandingPlaylist.id);
	                	return;
	                } else if (expandingPlaylist != null) {
			            Resources resources = getResources();
			    		if (resources != null) {
					        expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
			        		if (expander != null) {
			        			// The four arrays are passed together to addTracks, which receives
			        			// one entry per track from each.
			        			String[] files = resources.getStringArray(filesResId);
			        			String[] titles = resources.getStringArray(titlesResId);
			        			String[] descriptions = resources.getStringArray(descriptionsResId);
			        			String[]  trackTypes = resources.getStringArray(trackTypesResId);
							    // The expanded playlist keeps the metadata of the playlist it was
							    // built from.
							    expander.description = expandingPlaylist.description;
							    expander.author = expandingPlaylist.author;
							    expander.imageUrl = expandingPlaylist.imageUrl;
							    expander.copyright = expandingPlaylist.copyright;
		            			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					        }
			        	}
		            }
		        	// Checked after build so a cancel that arrived during addTracks is reported
		        	// instead of the result.
		        	if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
		            } else if (expandedPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService is told about the new playlist before receivers get the
		            	// broadcast.
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
		        		if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
		            	// When saving, the status moves on from EXPANDED to SAVING and then to
		            	// SAVED or ERROR_SAVING.
		            	if (shouldSave) {
		            		savePlaylist(expandedPlaylist, filename);
		            	}
		            } else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
		            }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is current; savePlaylist checks for null and reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : "";
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
        	if (loader != null) {
        		loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        	}
        	if (expander != null) {
	    		expander.cancel();
        	}
    		// Stopping the service leads to onDestroy, which cancels any loader or expander that
    		// is still running.
    		stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends SAVED on success. Otherwise it sets ERROR_SAVING and sends an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// The loader is kept in the field so that onStartCommand and onDestroy can see the
        	// save in progress.
        	loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            	return;
            }
        	try {
        		loader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		Intent intent = new Intent();
        		intent.setAction(BROADCAST_PLAYLIST_SAVED);
        		intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(intent);
        		// Returns early so that the error path below runs only for bad arguments or an
        		// IOException.
        		return;
            } catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers find out why the request failed from the status name.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);  
	}

	// A playlist older than maxAgeMillis is reported as stale; zero or less disables the check
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns the built playlist only when the load succeeded and passed the age check.
    	// Otherwise it returns null, with the reason left in the status.
    	Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before loading, so the time spent loading is not counted in
        		// the playlist's age.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
        			long loadedMillis = loader.timestamp;
        			long age = now - loadedMillis;
        			// With a max age of 86,400,000, a timestamp 1,000 ms old gives an age of 1000,
        			// so it is FRESH. A timestamp in the future gives a negative age, so it is
        			// STALE unless the max age is 0 or less.
        			if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
		        		result = loader.buildPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(result);
        			} else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first, so a broadcast sent right after a status change carries the new
		// value.
		this.status  = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(EXTRA_LAST_PLAYLIST_STATUS, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

}
