/*
 * Shows one audio playlist and drives its playback by sending action intents to AudioService, and
 * by calling the bound service directly once playbackConnection has connected. The playlist is
 * built straight from resource arrays. When those arrays make it expandable, it is instead loaded
 * or expanded by Audio525881_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver adopts and passes on through syncServicePlaylist. onStart binds the
 * service and registers three local receivers, and onStop undoes all of it. Playback broadcasts
 * then keep the seek bar, the times, the title and the play/pause buttons current. Per-track
 * context actions cover setting a ringtone, notification or alarm sound through a chain of
 * permission steps, sharing, track-info dialogs filled by metadata tasks, and cache downloads.
 * Shuffle and repeat modes are kept in SharedPreferences and read back every time they are needed.
 */
package com.mivorio.dev546104.app966849;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and indicators. It also takes
 * the playlist adapter's track-click and context-menu callbacks, because refreshPlaylistAdapter
 * passes this for all three listener arguments of PlaylistAdapter.
 */
public class Audio525881 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Lowercases the literal and appends the suffix, so the result is always "audio_event". The
     * analytics call sites run it alongside getActivityTitleForAnalytics.
     */
    private static String audioEventName() {
        return "audio_event";
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityFeatureHelper parentChecker = new MivorioActivity.ActivityFeatureHelper();

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked against the fixed key "material" through the shared
        // parentChecker.
        return parentChecker.isFeatureEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so changing the activity
        // hierarchy means editing that array and not this code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Non-null exactly while registered with broadcastManager. onStart creates and registers it
     * only when it is null, and onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 until onCreate resolves it with AppLabelUtil.getAppNameRes. The share actions use it to
     * look up the app name for the fallback share text.
     */
    int appNameRes = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means no permission flow is in progress. Otherwise it holds 1, 2 or 3, the code that
     * setSoundWithPermission maps to ringtone, notification or alarm, and it is reused as the
     * permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, this holds the playlist position of the track being set, because
     * setSoundWithPermission forwards it as the position argument of setAsSound. -1 means nothing
     * is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * This action and RINGTONE_ERROR are the two actions SetRingtoneReceiver is registered for in
     * onStart.
     */
    private static final String RINGTONE_SET =
            "com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR =
            "com.mivorio.dev546104.app966849.SetRingtoneService.ERROR";

    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop, so it only
     * hears results from SetRingtoneService while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action))
            {
            }
            else if (RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    /**
     * Used as the SharedPreferences file name in getPrefs, where the repeat and shuffle modes are
     * stored. Scroll position and track state go to getPreferences(0) instead.
     */
    private static final String SETTINGS_ACTIVITY =
            "com.mivorio.dev546104.app966849.AudioActivity";
    /**
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE are written by savePlaylistState to the
     * activity's own preferences. refreshPlaylistAdapter reads LIST_INDEX back to restore the
     * scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * REPEAT_MODE and PLAYLIST_MODE hold enum constant names, and getRepeatMode and getShuffleMode
     * turn them back into enums with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Assigned as the id of every playlist this screen builds, both the direct one in onCreate and
     * the seed one in startPlaylistExpand.
     */
    private static final String PLAYLIST_ID_VALUE = "Audio525881/playlist_966849_546104_525881";
    /**
     * The file name the playlist manager uses for LOAD, EXPAND and SAVE, and also for the load
     * intent embedded in download-and-play requests.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio525881_playlist.json";

    /**
     * Extra keys for intents sent to AudioService. TRACK_INDEX selects the list position to play,
     * and PLAYER_TYPE is always sent as 0 from this screen.
     */
    private static final String TRACK_INDEX = "com.mivorio.dev546104.app966849.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE = "com.mivorio.dev546104.app966849.extra.PLAYER_TYPE";
    private static final String PLAYLIST_ID = "com.mivorio.dev546104.app966849.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_PREFIX =
            "com.mivorio.dev546104.app966849.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String TITLE = "com.mivorio.dev546104.app966849.extra.TITLE";
    /**
     * Carries a PendingIntent that can reload the playlist file, so the service can restore the
     * list when it is started from a download without this activity.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.mivorio.dev546104.app966849.extra.PLAYLIST_LOAD_INTENT";
    /**
     * FROM_URI, AUTOPLAY and AUTOPLAY_INTENT are read by AudioCacheService when the download or
     * delete actions are sent as intents, which happens when cacheService is not bound.
     */
    private static final String FROM_URI = "com.mivorio.dev546104.app966849.extra.FROM_URI";
    private static final String AUTOPLAY = "com.mivorio.dev546104.app966849.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.mivorio.dev546104.app966849.extra.AUTOPLAY_INTENT";

    /**
     * These two cache actions are only used on the intent path, when there is no bound
     * cacheService to call directly.
     */
    private static final String CACHE_ACTION_DOWNLOAD =
            "com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE =
            "com.mivorio.dev546104.app966849.AudioCache.action.DELETE";

    private static final String PLAYLIST_EXTRA_FILENAME =
            "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME";

    /**
     * The five playlist manager results that PlaylistManagerReceiver handles. All of them are
     * added to one filter in onStart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev546104.app966849.Audio525881.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev546104.app966849.Audio525881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev546104.app966849.Audio525881.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev546104.app966849.Audio525881.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev546104.app966849.Audio525881.PlaylistManager.broadcast.ERROR";

    /**
     * The AudioService broadcasts handled by AudioServiceReceiver. They are acted on only while
     * the service is playing this screen's playlist.
     */
    private static final String ACTION_STATE_CHANGED =
            "com.mivorio.dev546104.app966849.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev546104.app966849.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED =
            "com.mivorio.dev546104.app966849.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED =
            "com.mivorio.dev546104.app966849.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev546104.app966849.broadcast.ERROR";

	/**
	 * Null until it is built in onCreate or delivered by the playlist manager. It can be swapped
	 * for the service's own instance in onServiceConnected, so code must not hold on to an old
	 * reference.
	 */
	private Playlist playlist;

	/**
	 * The keys from LAST_BAD_HTML_KEY through STATUS_TEXT are written in onSaveInstanceState and
	 * read back in onCreate. Both sides must use the same key for each value.
	 */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Created in onCreate without a null check, and then used unguarded by several handlers. The
     * layout therefore has to contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created lazily and then reused, so a new message replaces the text of the toast already on
     * screen instead of stacking up another toast.
     */
    private android.widget.Toast toast = null;

    private AudioServiceReceiver audioReceiver;
	/**
	 * Set by onServiceConnected and cleared in onStop or on disconnect. serviceBinding marks a
	 * bind that has been requested, and together the two flags keep onStart from binding twice.
	 */
	private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

	/**
	 * cacheBound, cacheApi and cacheService are only ever set by cacheConnection. While
	 * cacheService is null, the cache actions fall back to sending intents to AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheApi cacheApi;
	private AudioCacheService cacheService;


    /**
     * Both start at the same value and are overwritten by applyThemeColors. accentColor tints
     * active controls and defaultColor tints inactive indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int defaultColor = 0xDFFFFFFF;

    /**
     * These flags decide which context-menu entries are added and which ones onContextItemSelected
     * will act on. shareActionEnabled controls the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Set true when a configuration-change instance is retained, and reset in the next onPause.
     */
    private boolean retained;

    /**
     * The track whose info was requested. It is saved across recreation so the progress dialog can
     * start the lookup again, and it is cleared when info is shown, the lookup fails or the dialog
     * is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Filled by showTrackInfo, rendered by onPrepareDialog, and saved and restored with the
     * instance state so an open info dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;

    /**
     * The metadata task now running, if any. Cancelling the progress dialog and onDestroy both
     * cancel it and set it to null.
     */
    TrackInfoTask infoLoader;
    /**
     * Compared against a stream uri in hasNewHtml. Declared volatile, so a value written on one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    private View trackInfoView;
    /**
     * True from the moment showTrackInfo opens the detail dialog until it is dismissed or
     * cancelled. It is saved so the dialog is restored after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Mirrors the text last sent to the title view by setTrackTitle, even when the view is
     * missing, so it can be saved and compared with the "no track" string.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * needsAutoPlay asks for track 0 to start once both the playlist and the service exist.
     * autoPlayTrack, taken from the AUTOPLAY_TRACK extra, asks for a specific position and takes
     * priority. Both are consumed once acted on.
     */
    private boolean needsAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Records that a refresh spinner was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps its refresh item. It is only true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe a playlist that the manager must expand instead of
     * one built directly.
     */
    private boolean playlistExpandable;

    private MenuItem refreshItem;


    /**
     * Reconciles the cache service's per-uri records with the storage actually present and with
     * live playback, and reports whether anything changed so the list can redraw. Its activity
     * field must be set before execute, since doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio525881 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Used only for the null test. The loops below read activity.playlist again on each
            // access.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Both checks are taken once per pass, so a storage or network change during the
                // loop only takes effect on the next run.
                boolean storageAvailable = NetworkUtils.isWifi();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service is playing some other playlist, a placeholder from
                    // AudioItem.empty() is compared against each item instead of the service's
                    // current item.
                    boolean playingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // count is fixed before the loop starts, and the loop exits as soon as the
                    // task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentAudioItem);

                        // First handle unknown values left behind when app stopped
                        if (activity.cacheService.hasItem(uri))
                        {
                            // A permanent entry whose file is gone, or whose storage is
                            // unavailable, loses its permanent flag.
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Downloaded to external storage
                            if (cacheItem.pinned)
                            {
                                if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A plain DOWNLOADED entry becomes permanent when its file is
                                // found, and falls back to NONE otherwise. Either way the list
                                // must be redrawn.
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Read from the same cacheItem object that was fetched before the
                            // updates above.
                            CacheItem.CacheState newState = cacheItem.state;

                            // Queued entries resume downloading only when downloads are allowed.
                            // Items that are not downloadable, and live streams, are skipped.
                            if (downloadAllowed && newState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLive())
                                {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((newState == CacheItem.CacheState.PLAYING ||
                                    newState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !isCurrentItem))
                            {
                                // A PLAYING or STREAMING mark on any track that is not the
                                // service's current one is left over from earlier playback, so it
                                // is reset to STOPPED.
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's mark is rewritten from the live service state:
                        // STREAMING or PLAYING while playing, PAUSED while paused. When it is
                        // neither, continue skips the write and leaves the entry as it is.
                        if (playingThisPlaylist && isCurrentItem)
                        {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    playState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemState(uri, playState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a bound playback service only the storage checks run. Entries not
                    // tracked by the cache are skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;

                        if (!activity.cacheService.hasItem(uri))
                        {
                            continue;
                        }

                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // Try to handle unknown values left behind when app stopped
                        if (cacheItem.pinned)
                        {
                            // A permanent file that is still present needs no change, so the loop
                            // moves on without setting changed.
                            if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                            {
                                continue;
                            }
                            activity.cacheService.setItemFlag(uri, false);
                        }
                        else
                        {
                            // Only DOWNLOADED entries are promoted or demoted on this path. Every
                            // other state is left alone.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }
                            if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                            {
                                activity.cacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }

                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed because AsyncTask passes its result around as an Object.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean b = (Boolean) result;

            // Redraws only when the pass changed something and was not cancelled, which avoids
            // needless full list rebinds.
            if (!isCancelled() && b && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the result
     * comes from whether the path given by cacheService.getFilePath exists.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The text always passes through R.string.listening_to. An item with no title falls back to
     * its uri, and a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present fields are joined inside parentheses in the order album, artist, year.
                // For example, title "Song" with no album, artist "Band" and year "1999" becomes
                // "Song (Band, 1999)", and with only a year it becomes "Song (1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.hasWebLink())
                {
                    // The title is non-empty in this branch, so a remote item yields the title, a
                    // space and the uri, for example "Song (Band) http…".
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    nowPlaying = title;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlaying = item.uri;
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request first, then makes sure storage write permission is held. If it is
     * missing, it either asks through a confirm dialog or requests it directly. When the
     * permission is already held, it maps code 1, 2 or 3 to a RingtoneManager type and passes
     * soundType on as the playlist position.
     */
    private void setSoundWithPermission(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = soundType;
        // checkSelfPermission is given the activity and the WRITE_EXTERNAL_STORAGE permission, and
        // only a PERMISSION_GRANTED result takes the direct path.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Ask whether to request the permission now.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive choice goes on to the system permission
                                // request, using the stored code. Every other outcome clears both
                                // pending fields so a later result cannot act on them.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio525881.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener () {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                // Returns with the request still pending. The dialog callbacks or
                // onRequestPermissionsResult decide what happens next.
                return;
            }
            else
            {
                // The request code is reused as the permission request code, so
                // onRequestPermissionsResult can tell ringtone, notification and alarm apart by
                // case 1, 2 or 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case 1:
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
                default: break;
            }

            // Cleared after the immediate path, so a later permission or settings result cannot
            // start a second set.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Sends LOAD with the file name and a maximum age to the playlist manager. The answer arrives
     * as PLAYLIST_LOADED, which adopts the list, or as PLAYLIST_NOT_LOADED, which starts an
     * expand.
     */
    private void loadPlaylistIfStale(long maxAgeInMilliSecs)
    {
        Intent intent = new Intent(
                "com.mivorio.dev546104.app966849.Audio525881.PlaylistManager.action.LOAD",
                null,
                this,
                Audio525881_PlaylistManager.class);
        intent.putExtra(
                PLAYLIST_EXTRA_FILENAME,
                PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliSecs);
        startService(intent);
    }

    /** The track info opens at its top. */
    void showTrackInfoSpinner()
    {
        trackInfoScrollY = 0;
    }

    /** The lookup is over, so no pending one is saved. */
    void hideGetTrackInfoSpinner()
    {
        infoLoader = null;
        pendingItem = null;
    }

    /** The dialog is made anew for the track's info. */
    void prepareTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO_DETAIL);
    }

    /**
     * Clears the loader and pending item at once, then posts the dialog work to handler. The
     * handler was created in a field initializer while the activity was constructed, so the dialog
     * calls run on that thread's looper.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoLoader = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String title;
                    String shoutcast;

                    String newline = System.getProperty("line.separator");

                    // The comparison with TrackMetadata.empty() is by reference, so only that
                    // exact instance takes the plain-title path.
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        // A non-empty stream title is appended after a blank line, for example
                        // "Radio" + newline + newline + "Now playing X".
                        if (metadata.getDescription().length() > 0) {
                            title = item.title + newline +
                                    newline + metadata.getDescription();
                        } else {
                            title = item.title;
                        }

                        // Any non-zero online value is shown as online.
                        if (metadata.online != 0) {
                            shoutcast = getString(R.string.metadata_status_online);
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline);
                        }

                        // The lines of listener counts and bitrate are joined with the platform
                        // line separator so they render as separate rows in the dialog.
                        shoutcast += newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows. Only
                    // the title, shoutcast and description rows can appear here.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoTitle = title;
                    trackInfoDescription = item.description;

                    // A new lookup always opens the description scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Setting showingTrackInfo first matters, because onPrepareDialog returns
                    // without filling anything while the flag is false.
                    showDialog(DIALOG_TRACK_INFO_DETAIL);

                    hasNewHtml(item.uri);
                    // A stream that gave no status is not asked again.
                    if (metadata == null || metadata == TrackMetadata.empty()) lastBadHtml = item.uri;
                }
            });
        }
    }


    /**
     * Applies the mode to the screen's playlist, to the service's playlist, to the indicator and
     * to preferences, in that order, then shows the optional toast. A null or empty message shows
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            // The screen's list is reshuffled every time SHUFFLE is chosen, even if it was already
            // shuffled.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Reshuffle only if the UI playlist differs from the service playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE by enum name. Renaming a ShuffleMode constant would make
        // valueOf in getShuffleMode throw for stored values.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the mode is on disk before anything reads it
                // back.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * SHUFFLE keeps whatever drawable is current and tints it with the accent color. SEQUENTIAL
     * and any other mode restore the plain shuffle icon with the default tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat icon but tints
     * it with the accent color, which is what tells it apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, so playback honours the new mode even before the screen's
     * playlist exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Both callers pass a listener that switches on the button argument, plus a cancel listener.
     * Anything but the positive choice clears the pending ringtone request.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when playback is running and the service holds this screen's playlist.
     * For example, playing=true while the service plays another list still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean same = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (same) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (same) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * True for any non-null uri different from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }


    /**
     * Records the request, then offers to open the system write-settings screen for this package
     * with request code 50. onActivityResult resumes the request from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = soundType;

        // Ask whether to open the settings screen to grant the permission.
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app966849"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. Every other message reuses the single cached toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * These views are looked up lazily and cached. onStop and playTrack set titleView and seekBar
	 * back to null so the next use finds them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * Finds the view on first use. If the layout has no such view, the call does nothing.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

    /**
     * An argument of -1 means the accent comes from the toolbar theme's text color. If no toolbar
     * theme is set, the previous accent is kept. Active controls and times get the accent, and the
     * shuffle and repeat indicators get defaultColor.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // Either the text color if the toolbar is light, or the hint text
        // color if the toolbar is dark.
        int defaultColor = this.accentColor;
        // Without a toolbar theme, defaultColor simply equals the accent. With one, it becomes
        // that theme's hint color, with the accent as the fallback.
        this.defaultColor = defaultColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            defaultColor = ThemeUtils.getHintColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.accentColor);
            this.defaultColor = defaultColor;
        }


        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position holds an item, that the item is not a live stream and, for ringtones, that the
     * device has telephony. The first check that fails shows a long toast and stops. Otherwise the
     * item, folder and type go to SetRingtoneService, whose outcome comes back as RINGTONE_SET or
     * RINGTONE_ERROR.
     */
    private void setAsSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null)
        {
            // An out-of-range position leaves item null, which produces the could-not-get-item
            // toast below.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null)
        {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive())
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only ringtones need telephony. Notification and alarm sounds pass this check on devices
        // without it.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager types.
     * Every caller here passes one of those three constants.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Finds the view on first use, like setTotalTime.
     */
    private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

    /**
     * Negative positions, which the adapter may report for rows it cannot resolve, are ignored.
     */
    @Override
    public final void onTrackClicked(final int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        audioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id and the action as its group id, and
     * onContextItemSelected decodes both. A null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item == null)
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            else
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_GET_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            }

            // The ringtone entry also needs telephony, so it matches the check setAsSound makes
            // later.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio525881_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Code 50 is the write-settings screen started by requestWriteSettingsPermission. If the
	 * permission was granted, the stored request goes back through setSoundWithPermission, which
	 * may still ask for storage permission. Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingRingtoneType != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}

    /**
     * Group ids shared by menu creation and onContextItemSelected, so they must stay distinct.
     * Groups 1 to 3 happen to equal the request codes passed to setSoundWithPermission.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_GET_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_AUTO = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESTART = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

	/**
	 * Dispatches on the view id. Play, pause and stop need a bound service. Prev and next fall
	 * back to moving the local selection when the service is playing something else.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();

		if (id == R.id.play)
		{
            if (audioService == null) {
                return;
            }

            // The screen's playlist is handed to the service first, so the PLAY intent below
            // refers to this list. The start index is reset so the new attempt starts at the top.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // With no playlist, track index 0 is requested.
            int trackIndex = playlist != null ?
                    playlist.getCurrentIndex() : 0;
            intent.putExtra(TRACK_INDEX, trackIndex);
            intent.putExtra(PLAYER_TYPE, 0);
            startService(intent);
            audioEventName();
            getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
            if (audioService == null) {
                return;
            }

			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
		}
		else if (id == R.id.stop)
		{
			if (audioService == null)
			{
				return;
			}

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
		}
		else if (id == R.id.prev)
		{
            // When the service is playing this list, the service moves to the previous track.
            // Otherwise only the highlighted row moves, and nothing starts playing.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (id == R.id.next)
		{
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a tap always turns shuffle off in
            // that case.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // Turn shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                // Turn shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
	}

	/**
	 * Ids for the legacy showDialog mechanism. onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills it on each show.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO_DETAIL = 2;

    /**
     * The item id carries the track position set in onCreateTrackContextMenu, and -1 marks entries
     * that do not belong to a track. Every case that breaks falls through to return true, so any
     * recognised group reports the item as handled even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Only stores the item and opens the progress dialog. onPrepareDialog for that dialog
        // starts the right metadata task.
        if (group == CONTEXT_GROUP_GET_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem clicked = playlist.getItem(position);
                if (clicked != null)
                {
                    clicked.type.isLive();
                    pendingItem = clicked;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (group)
        {
            case CONTEXT_GROUP_SET_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    // The system write-settings permission is checked before the storage
                    // permission. Without it, the user is first sent to the settings screen.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                        return true;
                    }
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            case CONTEXT_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            case CONTEXT_GROUP_SET_ALARM_SOUND:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem clicked = playlist.getItem(position);
                        if (clicked != null)
                        {
                            // The text comes from the tapped track, not from what is playing. The
                            // length check falls back to the app name.
                            String nowPlaying = buildNowPlayingText(clicked);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to,
                                        AppLabelUtil.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Builds a PendingIntent that plays this position with playlist id, manager prefix,
            // title and an embedded load intent. The cache service fires it once the download
            // finishes. Each PendingIntent gets a fresh IdGenerator code so requests for different
            // tracks are not merged into one.
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem clicked = playlist.getItem(position);
                    if (clicked != null && clicked.isDownloadable() && !clicked.type.isLive())
                    {
                        final int requestCode = IdGenerator.nextId();
                        Playlist playlistToCache = playlist;
                        String name = clicked.title;

                        Intent intent = new Intent(
                                "com.mivorio.dev546104.app966849.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra(TRACK_INDEX, position);
                        intent.putExtra(PLAYER_TYPE, 0);
                        if (playlistToCache != null)
                        {
                            intent.putExtra(PLAYLIST_ID, playlistToCache.id);
                        }
                        intent.putExtra(PLAYLIST_MANAGER_PREFIX, Audio525881_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty())
                        {
                            intent.putExtra(TITLE, name);
                        }

                        Intent loadIntent = Audio525881_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILE_NAME);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        final PendingIntent pending = PendingIntent.getService(
                                this,
                                requestCode,
                                intent,
                                0);

                        // Without a PendingIntent there is nothing to fire after the download, so
                        // nothing is queued.
                        if (pending == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache is called directly. Otherwise the same request goes as an
                        // intent, with AUTOPLAY true and the PendingIntent attached.
                        if (cacheService != null) {
                            cacheService.download(
                                    clicked.uri,
                                    false,
                                    true,
                                    pending);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                    CACHE_ACTION_DOWNLOAD,
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(FROM_URI, clicked.uri);
                            downloadIntent.putExtra(AUTOPLAY, true);
                            downloadIntent.putExtra(AUTOPLAY_INTENT, pending);
                            startService(downloadIntent);
                        }

                        audioEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // A plain download with AUTOPLAY false. The same downloadable and non-live-stream
            // checks apply as for download and play.
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem clicked = playlist.getItem(position);
                    if (clicked != null && clicked.isDownloadable() && !clicked.type.isLive())
                    {
                        if (cacheService != null) {
                            cacheService.queueDownload(clicked.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                CACHE_ACTION_DOWNLOAD,
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(FROM_URI, clicked.uri);
                        intent.putExtra(AUTOPLAY, false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache. There is no intent fallback for this action.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem clicked = playlist.getItem(position);
                    if (clicked != null)
                    {
                        cacheService.cancelDownload(clicked.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the chosen position through playTrack.
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_AUTO:
                playTrack(position);
                audioEventName();
                getActivityTitleForAnalytics();
                return true;
            // Acts only when the position is the current track of the playlist the service is
            // playing. Resume is disabled so the pause sticks.
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // On the playing track, the service seeks to zero and the stored cache position is
            // reset too. For any other track, only the stored position is reset, and that needs
            // the bound cache.
            case CONTEXT_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean notifyChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        notifyChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        notifyChanged = true;
                    }

                    if (notifyChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem clicked = playlist.getItem(position);
                    if (clicked != null)
                    {
                        if (cacheService != null) {
                            cacheService.deleteItem(clicked.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                CACHE_ACTION_DELETE,
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(FROM_URI, clicked.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: views are inflated and wired before saved state is read, the saved state
     * decides the playlist load age, and colors are applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio525881_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the findViewById calls below rely on.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View replacement = stub.inflate();
            if (replacement == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton indicator = findViewById(R.id.prev);

        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.next);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = findViewById(R.id.recycler);
        {
            // Row height does not depend on contents, so the RecyclerView can skip relayout when
            // items change.
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
        }

		// Resolved once per instance.
		if (appNameRes == -1)
		{
			appNameRes = AppLabelUtil.getAppNameRes(this);
		}

        boolean hasSavedInformation = false;
        // hasSavedInformation becomes true when the info dialog was open or an info request was
        // pending. It forces a fresh playlist load below.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(
                    SHOWING_TRACK_INFO_KEY);
            hasSavedInformation = showingTrackInfo;

            lastBadHtml =
                    savedInstanceState.getString(
                            LAST_BAD_HTML_KEY);

            pendingItem = (AudioItem) savedInstanceState.
                    getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                hasSavedInformation = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                // The restored status text is shown at once, before the service reconnects.
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no specific track was requested.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;


        // When the manager is idle, the resource arrays decide the path: a fixed list is built
        // right away, and an expandable list is requested from the manager. When the manager is
        // busy, its result is awaited.
        if (!Audio525881_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio525881_track_types,
                    R.array.Audio525881_track_files);

            if (!playlistExpandable)
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID_VALUE;
                // Titles, descriptions and types are matched to files by array position, so the
                // four resource arrays must stay parallel.
                Playlist.PlaylistBuilder filled = builder.fromResources(
                        this,
                        R.array.Audio525881_track_files,
                        R.array.Audio525881_track_titles,
                        R.array.Audio525881_track_descriptions,
                        R.array.Audio525881_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClass = getClass().getName();
                playlist = filled.build();

                refreshPlaylistAdapter();
            }
            else
            {
                needRefreshAction = true;

                // 0 forces a load whenever restored track-info state exists. Otherwise a saved
                // list younger than DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms, is accepted.
                long staleLimit = showingTrackInfo ||
                        hasSavedInformation ?
                        0 :
                        DateUtils.DAY_IN_MILLIS;

                loadPlaylistIfStale(staleLimit);
            }
        }
        else {

            // Only a fresh start recomputes expandability. A recreated activity keeps the flag
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio525881_track_types,
                        R.array.Audio525881_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio525881_PlaylistManager.isExpanding(this))
            {
                // Before the menu exists, this only records progressStarted. onCreateOptionsMenu
                // then starts the spinner.
                showRefreshProgress();
            }
        }

		// Track the volume control stream so that the up/down hard-wired
		// volume buttons only adjust the media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout v = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, v);

        // Stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The detail dialog inflates a new trackInfoView each time it is created, and dismissing it by
     * button or cancel clears showingTrackInfo. The progress dialog is indeterminate, and
     * cancelling it stops the running loader.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO_DETAIL:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running loader is cancelled. Without one, cancelling just closes
                        // the dialog.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;

                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is always pinned to the toolbar when enabled, and removed from the menu otherwise.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested earlier
        // through progressStarted is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout v = this.findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, v);
    }

    @Override
	protected void onDestroy()
	{
		if (infoLoader != null)
		{
			// Cancel any async task so the activity can be released
			infoLoader.cancel(true);
			infoLoader = null;
		}
		pendingItem = null;
        audioService = null;

		super.onDestroy();
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // handled controls whether the superclass also gets the item. The shuffle cases leave it
        // false, so they are passed on as well.
        int id = item.getItemId();
        boolean handled = false;

		switch (id)
		{
			case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
				break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll state is saved before the list is rebuilt, so the position can be
            // restored afterwards.
            case R.id.refresh:
				savePlaylistState();
                startPlaylistExpand();

                audioEventName();
                getActivityTitleForAnalytics();
				handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text when the service is prepared. The "no track"
            // text is replaced by nothing, and a remote item's uri is appended. Without a prepared
            // service it uses the playlist's current item, and the app name is the last fallback.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        nowPlaying = title;
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, nowPlaying);

                        } else {
                            nowPlaying = "";
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasWebLink()) {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying += " ";

                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppLabelUtil.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
				break;
            default:
            {
            }
		}

        // Returns false only when neither this method nor the superclass handled the item.
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }

		return true;
	}

    /**
     * Saves the scroll position and playback state on every pause, so a list rebuild or a restart
     * can restore them.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

		retained = false;
    }


    /**
     * For the detail dialog, each optional section is a heading, a divider line and a text view,
     * all shown or all hidden together depending on whether its value is empty. For the progress
     * dialog, the metadata task that fits pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO_DETAIL:
            {
				// If the dialog was dismissed, or its view is gone, nothing is filled.
				if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so the scroll runs after the dialog has been laid
                                    // out. Earlier, the text would have no height and the position
                                    // would be lost.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // Live streams use StreamMetadataTask unless hasNewHtml rejects the uri, in which
                // case empty metadata is shown at once. Asset tracks use AssetMetadataTask, and
                // every other track uses FileMetadataTask. All of them report through
                // showTrackInfo.
                final AudioItem requested = pendingItem;
                if (requested != null)
                {
                    if (requested.type.isLive())
                    {
                        if (hasNewHtml(requested.uri))
                        {
                            pendingItem = requested;
                            Audio525881TrackLoadCallback l = new Audio525881TrackLoadCallback(this, requested);
                            StreamMetadataTask task = new StreamMetadataTask(l);
                            infoLoader = task;
                            task.execute(new String[]{requested.uri});
                        }
                        else
                        {
                            showTrackInfo(requested, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = requested;
                        Audio525881TrackInfoCallback l = new Audio525881TrackInfoCallback(this, requested);

                        if (requested.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(l);
                            infoLoader = task;

                            try
                            {
                                String filename = requested.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when it is set. For example,
                                // folder "music" and file "a.mp3" open "music/a.mp3", while a null
                                // or empty folder opens "a.mp3".
                                String assetUri = folderPath != null &&
                                        !"".equals(folderPath) ?
                                        folderPath + "/" + filename : filename;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                            }
                            catch (IOException e)
                            {
                                // On a failed open, the request is cleared and the progress dialog
                                // is replaced by a toast naming the track.
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio525881ShowTrackInfoRunnable(this, requested));
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            Toast.makeText(
                                                    Audio525881.this,
                                                    requested.title +
                                                            Audio525881.this.
                                                            getString(R.string.cant_get_track_info),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(l);
                            infoLoader = task;
                            task.execute(new String[]{requested.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to look up, so the dialog is removed
                    // and a toast tells that no info can be had.
                    if (handler != null)
                    {
                        handler.post(new Audio525881ToastErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // The checked entries are derived from preferences each time the menu is shown. Any
        // shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {

                int menuResId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuResId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = subMenu.findItem(menuResId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int menuResId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        menuResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(menuResId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The display rotation taken in onCreate, or -1 before then.
     */
    private int lastRotation = -1;

    /**
     * Codes 1 to 3 were set by setSoundWithPermission, and the stored position is used when the
     * permission was granted. A denial does nothing. The pending fields are cleared for every
     * code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }


    /**
     * Only expandable playlists are refreshed here. An EXPANDED status triggers a new expand, and
     * a SAVED status reloads the saved file when it is more than a day old.
     */
    @Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio525881_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
	{
        super.onResume();
    }

    /**
     * Marks that this instance is being carried across a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * The scroll offset is only captured while the detail dialog shows. Otherwise
     * TRACK_INFO_SCROLL_Y is absent and onCreate restores 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);

        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);

        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStarted);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
	}

    /**
     * Binds the playback service only when no bind is active or pending. Then the three local
     * receivers are registered if not already present. The UI refresh at the end shows the idle
     * state until onServiceConnected refreshes it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        boolean create = !serviceBound && !serviceBinding;
        if (create) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app966849.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE starts the service if it is not running. The START action and
            // PLAYER_TYPE 0 are carried on the bind intent.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev546104.app966849.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter(RINGTONE_SET);
            ringtoneFilter.addAction(RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(
                    BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(
                    BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(
                    BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(
                    BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache task, unbinds, unregisters every receiver and drops the cached views, so
     * onStart can rebuild all of it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio525881_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }


    /**
     * A color of -1 means no toolbar color, and the controls background is left alone. newColor is
     * handed to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int newColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout v = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(newColor);
    }

    private int toolbarColor;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_ACTIVITY, 0);
    }

    /**
     * With preferences available the default "OFF" guarantees a value, so the fallback chain to
     * the playlist and the service only applies when getPrefs returns null. An unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String savedMode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works like getRepeatMode, with "SEQUENTIAL" as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String savedMode = prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the first fully visible row, using 0 when no row is fully visible, for example on an
     * empty list. When a playlist exists, its playback state name and current index are recorded
     * too.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only while the service's playlist matches this screen's. Many handlers use it to decide
     * between commanding the service and changing only local state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no separate write-settings permission, so the result is always
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item exists, the spinner is started on it. Otherwise progressStarted
     * records the request so onCreateOptionsMenu can start it later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressStarted = false;
    }

    /**
     * Re-finds the seek bar on each call. Without a seek bar nothing is updated. When the service
     * is not playing this list, the controls are reset to idle. Otherwise they are loaded from the
     * service, and while it plays the progress updater is scheduled to run again in 1000 ms.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        boolean seekBarEnabled = seekBar != null;
        if (seekBarEnabled) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Seek bar and current time
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // status text exists, or the status shows "no track". A more specific message
                    // such as an error stays visible.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String text;
                    // A position of -1 shows 0:00. The duration is treated the same way below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    int total = audioService.getDuration();
                    text = total != -1 ? TimeFormat.format(total) : "0:00";
                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set by code also triggers this
                        // callback and must not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist, so another screen's
     * playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev546104.app966849.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE, 0);
                // valueOf throws if the STATE extra is missing or unknown, so the service must
                // always send a PlaybackState name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets position and buttons. The title is blanked only when it is
                    // not already the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinker, which makes the current-time text flash until
                    // stopBlinking runs.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row for the current track shows its
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int newPosition =
                            intent.getIntExtra("com.mivorio.dev546104.app966849.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String value =
                        intent.getStringExtra(
                                "com.mivorio.dev546104.app966849.extra.NOW_PLAYING_TEXT");

                // An empty text becomes "no track". A text that arrives after playback has stopped
                // blanks the title instead of showing stale information.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    // Clear the title if playback has already stopped.
                    if (audioService != null) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                value = "";
                            }
                        }
                    }
                }

                setTrackTitle(value);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                String msg =
                        intent.getStringExtra("com.mivorio.dev546104.app966849.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Stops the blinker and leaves the time visible. It only acts when the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * On connect it stores the service, refreshes the controls and resumes blinking if the service
     * is paused on this list. Then it reconciles playlists: a service with no tracks gets this
     * screen's list, and a matching service list replaces this screen's instance. Any pending
     * autoplay runs last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // The autoplay handling below sits inside this block, so it waits until the playlist
            // is built.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopt the playlist instance held by the service.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track wins over the generic first-track autoplay, and both are
                // consumed so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service, selects "audio_cache.dat" as the current file, and
     * passes this screen's cache file name to loadIfNotFound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio525881_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio525881.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Hands the given playlist to the audio service, keeping the service's current
     * track selected when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before every isEqualTo comparison below.
                Playlist.resetComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's current index no longer points at the item the service is
                    // playing, the item is located in the new list, first by item and then by uri.
                    // For example, an index of 3 over a reordered list is replaced by wherever
                    // that track now sits.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSameTrack(
                                    servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails this check, so the new list
                    // keeps its own selection.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The state is copied whenever the service already had a playlist, whatever the
                // comparison decided.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, with modes read from
     * preferences. LOADED also saves it and refreshes playback, and EXPANDED stops the spinner.
     * NOT_LOADED starts an expand. An ERROR_EXPANDING status also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service held
                // nothing or held the old version of this screen's list.
                boolean needsSet = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode currentMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio525881_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (needsSet) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                startPlaylistExpand();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean needsSet = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode currentMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist cachedPlaylist = Audio525881_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needsSet) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String value = intent.getStringExtra(
                        "com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws for an unknown STATUS string. A null status is skipped.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the saved
     * first row. Any pending autoplay runs only when the service is stopped, or paused on a
     * different list, so music the user left running is not interrupted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio525881));
        } else {
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstVisible = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist =
                        playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else {
                // With no autoplay request, the method returns here and needsAutoPlay is left as
                // it is.
                if (!needsAutoPlay) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist =
                        playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and "no track"
     * comparisons stay correct.
     */
    private void setTrackTitle(String value)
	{
        statusText = value;
		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(value);
		}
	}

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, modes and owner, then
     * passes the resource array ids so the manager can fill it. The manager is asked to save the
     * result, and the spinner starts until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525881.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio525881_PlaylistManager.class);

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.id = PLAYLIST_ID_VALUE;
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.ownerClass = this.getClass().getName();
        Audio525881_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra(
                "com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio525881_track_files);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio525881_track_titles);
        intent.putExtra(
                "com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525881_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525881_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME,
                PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before SAVE
     * is sent, so the service saves this exact instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525881.PlaylistManager.action.SAVE",
                null,
                this,
                Audio525881_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        Audio525881_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects the position, checks through the adapter that an item exists there, and with a
     * service available hands over the playlist and sends PLAY. If the service is not bound, the
     * same intent is used to bind, and otherwise the controls are refreshed now.
     */
    private void playTrack(int position)
	{
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        boolean canPlay = audioItem != null;
        if (canPlay) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(TRACK_INDEX, position);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
	}

	/**
	 * Updates the seek bar and time once, then schedules itself again after 1000 ms only while the
	 * service is still playing, so the loop ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int time = audioService.getPosition();
				if (time != -1)
				{
					seekBar.setProgress(time);
					setCurrentTime(TimeFormat.format(time));
				}
				else
				{
					seekBar.setProgress(time);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


    /**
     * Created during construction, so its looper is the one of the thread that built the activity,
     * and posted work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current-time view between visible and invisible. blinkVisible holds which
     * state the next run applies.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
            } else {
                currentTimeView.setVisibility(
                        blinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

}
