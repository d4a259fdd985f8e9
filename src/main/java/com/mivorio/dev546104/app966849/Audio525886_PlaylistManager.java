/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in the instance field and in private SharedPreferences, so the static helpers can answer
 * from any context without a service instance. A loaded or expanded playlist is kept in a static
 * field that later expand and save requests read, so a load must succeed before those actions have
 * anything to work on. Cancellation arrives through onStartCommand on the main thread, and the
 * worker sees it through volatile fields and the loader's and expander's own cancel state.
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

public class Audio525886_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The latest loader and expander are kept so onStartCommand and onDestroy can cancel work in
	 * progress; each load, save or expand replaces them, and nothing clears them afterwards.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives every later queued intent on this instance
	 * also sees it.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The EXTRA keys below use a shorter prefix than this one, so they do not start with PREFIX.
	 */
	private final static String PREFIX = "com.mivorio.dev546104.app966849.Audio525886.PlaylistManager.";
	
	private final static String ACTION_LOAD_PLAYLIST = "com.mivorio.dev546104.app966849.Audio525886.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev546104.app966849.Audio525886.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE_PLAYLIST = "com.mivorio.dev546104.app966849.Audio525886.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev546104.app966849.Audio525886.PlaylistManager.action.CANCEL";
	
	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app966849.Audio525886.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app966849.Audio525886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app966849.Audio525886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app966849.Audio525886.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev546104.app966849.Audio525886.PlaylistManager.broadcast.ERROR";
	
	private final static String EXTRA_FILENAME = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Default maximum age of a loaded playlist: one day
	private final static long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * Static, so it outlives the service instance; the worker thread writes it after a load or
	 * expansion, and callers read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values come from setStatus as
	 * enum names, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev546104.app966849.Audio525886.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Each of these helpers reads the persisted status on every call rather than the instance
	 * field.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio525886_PlaylistManager() {
        super("Audio525886_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, the loader is left alone so the save can finish; otherwise a pending or
    	// running loader is told to cancel.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isPending() || loader.isRunning()) {
        			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        		}
    		}
    	}
    	// The expander is cancelled whatever the status is.
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
    		String action = intent.getAction();
    		// onStartCommand runs before the intent is queued, so a cancel acts at once instead of
    		// waiting behind queued work; the intent still reaches onHandleIntent, where it does
    		// nothing.
    		if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            	cancelRequested = true;
            	if (loader != null) {
        			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        		}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which repeats the cancel checks.
            	stopSelf();
            }
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_LOAD_PLAYLIST.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// With no extra the limit is one day; createLoadIntent passes 0, which
    			// loadPlaylist treats as no age limit.
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
    			// A null or empty filename is rejected before any loader is created.
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);        		
            		broadcastError(filename, null);
    			} else {
    				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and wins over a successful load:
					// status becomes CANCELLED_LOADING even if loadPlaylist had set FRESH, and
					// currentPlaylist keeps its old value.
					if (cancelRequested || ( (loader != null) && loader.isCancelled() ) ||
							( (expander != null) && expander.isCancelled() )) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
                    		Intent loadedPlaylistIntent = new Intent();
                    		loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    		loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The playlist is stored before the broadcast so receivers calling
                    		// getCurrentPlaylist see the new one.
                    		setCurrentPlaylist(loadedPlaylist);
                    		loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                    		loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    		broadcastManager.sendBroadcast(loadedPlaylistIntent);
                    	}
					} else {
						// Here loadPlaylist left the status as STALE, NOT_FOUND or ERROR_LOADING,
						// and that name is sent so receivers can tell the cases apart.
						Intent statusIntent = new Intent();
                		statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		statusIntent.putExtra(EXTRA_STATUS, status.name());
                		statusIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(statusIntent);
					}
    			}
    		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			Playlist playlist = getCurrentPlaylist();
    			if (playlist != null) {
    				String playlistId = playlist.id;
    				
            		// All four ids default to 0 and must name string-array resources, since each
            		// one is read with getStringArray below.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving needs the flag and a non-empty filename; a null filename still passes
            		// this test, and savePlaylist then reports ERROR_SAVING.
            		boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
            		Playlist expandedPlaylist = null;
            		
            		// A cancel that arrived earlier stops expansion before any resources are read.
            		if (cancelRequested) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
    				} else if (playlist != null) {
            			Resources res = getResources();
    	        		if (res != null) {
    	        			// The new playlist keeps the current playlist's id, title and metadata
    	        			// and adds the tracks built from the four resource arrays.
    	        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    	        			if (expander != null) {
    	        				String[] files = res.getStringArray(filesResId);
    	                		String[] titles = res.getStringArray(titlesResId);
    	                		String[] descriptions = res.getStringArray(descriptionsResId);
    	                		String[] trackTypes = res.getStringArray(trackTypesResId);
    	                		
    	                		expander.description = playlist.description;
    	                		expander.artwork = playlist.artwork;
    	                		expander.author = playlist.author;
    	                		expander.category = playlist.category;
    	    					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    	    				}
    	        		}
    				}
            		
            		// A cancel that arrives during addTracks or build wins over a built playlist.
            		if ( (expander != null) && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		// AudioService is told about the playlist before it replaces
                		// currentPlaylist and before the broadcast.
                		AudioService.onPlaylistExpanded(expandedPlaylist);	                		
                		
                		if (expandedPlaylist != null) {
                			Intent expandedPlaylistIntent = new Intent();
                			expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			setCurrentPlaylist(expandedPlaylist);
                    		expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    		broadcastManager.sendBroadcast(expandedPlaylistIntent);
            			}
                    
                		// Saving runs after the broadcast, so status moves on from EXPANDED to
                		// SAVING and then SAVED or ERROR_SAVING.
                		if (saveAfterExpanding) {
                			savePlaylist(expandedPlaylist, filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
    			} else {
    				// No current playlist means no successful load or expansion has happened yet.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
    			}	
    		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			
    			Playlist playlist = getCurrentPlaylist();
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			
    			// A null current playlist or missing filename makes savePlaylist report
    			// ERROR_SAVING.
    			savePlaylist(playlist, filename);    			
    		} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
    			// Cancelling is handled in onStartCommand.
    		}
    	}
    }
    
    /**
     * Max age 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio525886_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns a playlist only when status ends as FRESH. Example: with a limit of 86400000 ms, a
     * playlist saved 3600000 ms before the request gives delta 3600000 and is FRESH; one saved
     * 90000000 ms before is STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The time is taken before loading, so delta measures the playlist's age at the
    			// start of the request; a timestamp in the future gives a negative delta, which is
    			// STALE unless the limit is 0 or less.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!( loader.isCancelled() || loader.hasFailed() ) ) {
    				long delta = now - loader.timestamp;
    				if (maxAgeMilliSecs <= 0 || (delta >= 0 && delta <= maxAgeMilliSecs)) {
    					playlist = loader.buildPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				
        				AudioService.onPlaylistLoaded(playlist);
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
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	Intent intent;
    	
    	setStatus(PlaylistStatus.SAVING);
    	
    	// Replacing the loader field means a cancel during saving targets this loader, though
    	// onDestroy skips it while status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }
    
    /**
     * The field is set first, then the preference is written with commit, which blocks until
     * stored, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app966849.Audio525886.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The broadcast carries whatever status is current, so callers set the status before calling
     * this; filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent;
    	intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
}
