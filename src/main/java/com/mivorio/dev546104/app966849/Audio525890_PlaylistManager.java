/*
 * Runs playlist work on a background IntentService queue: loading a saved playlist file, expanding
 * the current playlist with tracks taken from resource string arrays, and saving a playlist to a
 * file. Each request arrives as an Intent whose action picks a branch in onHandleIntent, which
 * records progress in a status field mirrored into shared preferences so other components can read
 * it through the static status helpers. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The playlist last loaded or expanded is kept in a static field that
 * expand and save read, so those requests need a playlist already loaded, expanded or set through
 * setCurrentPlaylist. A cancel request is caught in onStartCommand before it queues, flagging the
 * running loader or expander and stopping the service.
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

public class Audio525890_PlaylistManager extends IntentService 
{
	//Intent action constants
    public static String getActionPrefix()
    {
        // Every action and broadcast constant below appends to this prefix, so receivers must
        // match the full joined string.
        return "com.mivorio.dev546104.app966849.Audio525890.PlaylistManager.";
    }
    /**
     * getActionPrefix reads no static field, so calling it from these initializers is independent
     * of field order.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    //Intent extra constants
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When this extra is absent the load branch uses one day (86400000 ms); zero or a negative
	 * value disables the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app966849.PlaylistManager.extra.PLAYLIST_ID";
	
	//Shared prefs constants
	private static final String PREFS_NAME = "com.mivorio.dev546104.app966849.Audio525890.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name and read back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	//Broadcasting constants
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
    /**
     * Static so the playlist outlives a single service instance, since the service stops itself
     * once its queue is empty.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status, used for the EXTRA_STATUS value in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager  localBroadcastManager;
    
    public Audio525890_PlaylistManager()
    {
        // The name given here is used for the worker thread.
        super("Audio525890_PlaylistManager");
    }

	//Stores status to shared prefs
	private void setStatus(PlaylistStatus state)
	{
		this.status = state;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
	      	SharedPreferences.Editor editor = prefs.edit();
	      	if (editor != null)
	      	{
	      		editor.putString(PREF_STATUS, state.name());
	      		// commit writes synchronously, so a getStatus call from another component sees the
	      		// new value as soon as setStatus returns.
	      		editor.commit();
	      	}
		}
	}
	
	//Static, so it can be called by other components without instantiation
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN until the service has stored a status.
		PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			curStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return curStatus;
	}
	
    public void onCreate()
    {
		super.onCreate();
        // Every broadcast uses this manager; onCreate runs before any intent is handled, so it is
        // set in time.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public void onDestroy()
	{
		// A loader that is saving is left alone so a write in progress is not interrupted; a
		// pending or running load is switched to cancel mode.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

    //Create an intent for loading a saved playlist regardless of its age
    static Intent createLoadIntent(Context context, String playlistUrl)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio525890_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistUrl);
        // Zero makes loadPlaylist accept the file at any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the loader finished without cancel or failure and the
     * file is young enough; otherwise returns null and the status tells why (STALE, NOT_FOUND or
     * ERROR_LOADING). The loader is kept in a field so a cancel on the main thread can reach it.
     */
    private Playlist loadPlaylist(String playlistUrl, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null)
    	{
    		try 
    		{
    			//Open the saved playlist file
    			long start = System.currentTimeMillis();
    			playlistLoader.load(this, playlistUrl);
    			
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) 
	    		{
	    			// Age of the saved file: start 1,000,000 and timestamp 400,000 give 600,000
	    			// ms, accepted under a one-day limit but STALE under a 500,000 ms limit. A
	    			// negative age is rejected unless the limit is zero or less.
	    			long fresh = start - playlistLoader.timestamp;
					if (maxAgeMillis <= 0L || (fresh >= 0L && fresh <= maxAgeMillis))
					{
		        		//If the saved file is not too old, load it
						playlist = playlistLoader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						//Saved file is too old, return null
						setStatus(PlaylistStatus.STALE);
					}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} 
	    	catch (FileNotFoundException e) 
	    	{
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} 
	    	catch (IOException e) 
	    	{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	// These read the shared preferences rather than the field, so they work without a service
    	// instance and report the last committed status even after the service is gone.
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus s = getStatus(context);
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus s = getStatus(context);
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    } 

    //Broadcast that there was an error while doing a loading, expanding or saving a playlist
    private void broadcastError(String filename, String playlistId)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which stage failed; filename and id are added only
        // when non-null.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    private void savePlaylist(Playlist p, String filename)
    {
		// A null playlist or a null or empty filename ends in ERROR_SAVING without touching the
		// loader field.
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field while status is SAVING, which is what lets onDestroy skip
			// cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null)
				return;
			try 
	    	{
				playlistLoader.save(this, filename);
				// SAVED is set before the broadcast so receivers reading getStatus see the final
				// state.
				setStatus(PlaylistStatus.SAVED);
                //Broadcast that the playlist has been saved
                Intent statusIntent = new Intent();
                statusIntent.setAction(ACTION_PLAYLIST_SAVED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(statusIntent);
			} 
	    	catch (IOException e) 
	    	{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
			}
		}	
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return lastPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p)
    {
    	// Lets other components supply the playlist that later expand and save requests use.
    	lastPlaylist = p;
    }
    
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			//Load a saved playlist
            setStatus(PlaylistStatus.LOADING);
			final String f = intent.getStringExtra(EXTRA_FILENAME);
			// Intents from createLoadIntent carry 0 here, so only other senders get the one-day
			// default.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (f == null || "".equals(f))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(f, null);
			}
			else
			{
				//Load playlist from file. This may return null if the file doesn't exist or is 
				//too old.
				Playlist p = loadPlaylist(f, maxAge);
				// Checked after the load returns because onStartCommand may set these flags during
				// it; a cancel wins over a loaded playlist, so no loaded broadcast is sent.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled()))
				{
					//Loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(f, null);
				}
				else
				{
					if (p != null)
					{
						if (p != null)
						{
			                //Broadcast that the playlist has been loaded
							Intent statusIntent = new Intent();
							statusIntent.setAction(ACTION_PLAYLIST_LOADED);
			                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces the current playlist that expand and
							// save read.
							lastPlaylist = p;
			                statusIntent.putExtra(EXTRA_FILENAME, f);
							statusIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							localBroadcastManager.sendBroadcast(statusIntent);
						}
					}
					else //All other statuses than 'FRESH' result in playlist being null at this point
					{
						//Broadcast that the playlist has not been loaded
						Intent statusIntent = new Intent();
						statusIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						statusIntent.putExtra(EXTRA_STATUS, status.name());
						statusIntent.putExtra(EXTRA_FILENAME, f); 
						localBroadcastManager.sendBroadcast(statusIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			//Expand the current playlist
            setStatus(PlaylistStatus.EXPANDING);
            
            // Local copy so the branch works on one playlist even if setCurrentPlaylist runs
            // meanwhile.
            Playlist current = lastPlaylist;
			if (current == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
				return;
			}
            String playlistId = current.id;
            
			//Resource ids of the track arrays are given as extras
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			//Filename to save to is given as intent extra
			final String f = intent.getStringExtra(EXTRA_FILENAME);
			// False when the filename is empty or the flag is absent; a null filename passes this
			// check and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(f) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist p = null;
			// A cancel received before this point skips the build and reports CANCELLED_EXPANDING
			// with the current id.
			if (cancelled)
			{
                //Expanding was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
			}
			else
			{
				//Expand the playlist
				Resources r = getResources();
				if (r != null)
				{
					//Build the expanded playlist from the resource arrays
					playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
					if (playlistExpander != null)
					{
						String[] files = r.getStringArray(filesResourceId);
						String[] titles = r.getStringArray(titlesResourceId);
						String[] descriptions = r.getStringArray(descriptionsResourceId);
						String[] trackTypes = r.getStringArray(trackTypesResourceId);
						Playlist.PlaylistExpander expander = playlistExpander;
						expander.description = current.description;
						expander.artwork = current.artwork;
						expander.author = current.author;
                        expander.settings = current.settings;
						p = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after the build because a cancel can arrive from the main thread while
			// addTracks runs.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
                //Expanding was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
			}
			else if (p != null)
			{ 
				setStatus(PlaylistStatus.EXPANDED);

                //Notify the audio service about the expanded playlist
                AudioService.onPlaylistExpanded(p);
                
                //Broadcast that the playlist has been expanded
				if (p != null)
				{
					Intent statusIntent = new Intent();
					statusIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one, so a later save writes it.
					lastPlaylist = p;
					statusIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					localBroadcastManager.sendBroadcast(statusIntent);
				}
				// Runs after the expanded broadcast, moving status through SAVING to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(p, f);
			}
			else
			{
				//Playlist has not been expanded. Broadcast the error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String f = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if none, savePlaylist reports ERROR_SAVING.
			final Playlist p = lastPlaylist;
			savePlaylist(p, f);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			//Handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		//Handle cancel right away instead of queueing it behind the work running in onHandleIntent()
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Runs on the main thread, so the worker sees this flag at its next check.
			cancelled = true;
			if (playlistLoader != null) //Cancel loader 
				playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			if (playlistExpander != null) //Cancel expander
				playlistExpander.cancel();
			// Stopping the service leads to onDestroy, which cancels pending or running loader and
			// expander work.
			stopSelf();
		}
        // The cancel intent still goes to the superclass, which queues it for the empty cancel
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
	
}
