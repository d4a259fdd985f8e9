/*
 * Runs an audio playlist screen: it lists the tracks, drives a separately running AudioService
 * through binding and start intents, and mirrors the service's state in a transport bar. The
 * playlist is built from resource arrays or, when expandable, loaded and expanded by
 * Audio525892_PlaylistManager, whose results come back as local broadcasts. Shuffle and repeat
 * modes are kept in preferences and copied onto both the activity's playlist and the service's.
 * Row context menus set system sounds after write-settings and storage permission steps, share a
 * track, manage its cache entry or fetch its metadata. onStart binds and registers the receivers
 * that deliver updates, and onStop undoes both.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Handles the transport-bar clicks itself, and PlaylistAdapter calls back into it for row taps
 * and for building each row's context menu.
 */
public class Audio525892 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed showDialog mechanism: DIALOG_OPERATION is the "getting track
     * info" progress dialog, whose preparation starts the metadata fetch, and DIALOG_TRACK_INFO
     * shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_OPERATION = 3;
    /**
     * Request codes for the storage permission request. Their values 1, 2 and 3 are the literal
     * cases onRequestPermissionsResult maps back to ringtone, notification and alarm, so the two
     * places must stay in step.
     */
    private static final int REQUEST_SAVE_FILE_RINGTONE = 1;
    private static final int REQUEST_SAVE_FILE_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_FILE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the waiting
     * sound request when this code returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu items carry the action in their group id and the playlist row in their item id,
     * so onContextItemSelected needs no other state to know what was picked. The group ids must
     * therefore stay distinct.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_PLAY_AND_CACHE = 11;
    private static final int MENU_GROUP_QUEUE = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_UNCACHE = 19;
    private static boolean sEnabled = true;
    /**
     * Shared checker that isParentReachable asks whether the "material" feature is on for this
     * activity.
     */
    private static MivorioActivity.ActivityFeatureHelper sParentChecker = new MivorioActivity.ActivityFeatureHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View infoView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose metadata is being fetched. It is saved in the instance state, so a recreated
     * activity restarts the fetch when the system restores the progress dialog.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * A live item whose URL equals this value skips the stream metadata request and gets empty
     * metadata. The value survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the playlist and the service are ready. Whichever
     * of onServiceConnected or updateList sees both first consumes it.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up. onCreate fills it from AppLabelUtil.getAppNameRes, and it is
     * later passed to AppLabelUtil.getAppName for share texts.
     */
    int appNameRes = -1;
    /**
     * -1 in both means no sound request is waiting. pendingTrackType holds the playlist row, not a
     * sound type; the request code decides the sound type.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only between onServiceConnected and unbinding or disconnection.
     * bindRequested blocks a second bindService while one is still in flight, and onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-state blink of the current-time label; it flips on every Blinker tick.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created during construction on the main thread, so work posted to it, such as showing
     * dialogs, runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to play once the service is bound, taken from the launching intent's "AutoPlayTrack"
     * extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the two playlists and replays any play
     * request made before the service was available.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // The service is read from the binder's service field, and the result is
            // null-checked before every use below.
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            // The bar is refreshed first so it reflects whatever the service is already doing, and
            // the blink resumes when the service is paused on this playlist.
            updateControls();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTextBlink();
            }

            // When the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's instance, so both share one current index and state.
            // When the service holds nothing, it gets the activity's list. A different non-empty
            // service list is left alone, so the service keeps it and this screen shows no track.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Auto start off and start index 0, so handing over the list doesn't by itself
                    // begin playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // The launching intent's row takes priority over the generic start request. Both
                // are cleared so neither replays on a later reconnection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The indicators are always refreshed from preferences, even when no playlist exists
            // yet.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; audioService keeps its reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio525892_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio525892.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * Blinks the current-time label while playback is paused: each tick shows or hides the label
     * and flips textBlinkVisible. startTextBlink and stopTextBlink drive it.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position once a second. It reschedules itself on the seek
     * bar only while the service reports playing, so the loop ends by itself on pause or stop, and
     * updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the label then falls back to 0:00.
                    // Otherwise TimeFormat.format turns the position into the label text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525892_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The music controls replace the stub. The inflated id is set to NO_ID before inflate,
            // so the inflated root keeps the id declared in its own layout.
            stub.setLayoutResource(R.layout.music_controls);

            // Must set the id BEFORE inflating!
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields. Other methods repeat the same lazy lookup, so they
        // work even if called before this point.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // A fixed size lets the RecyclerView skip resizing itself when adapter contents change;
        // updateList attaches the adapter later.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppLabelUtil.getAppNameRes(this);
        }

        boolean showInfo = false;

        // A restored showingTrackInfo or a restored pendingItem both mark that track info was on
        // screen. The managed dialog the system restores then reads the restored info fields, or,
        // for pendingItem, restarts the fetch in onPrepareDialog.
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showInfo = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is applied at once, so the bar doesn't show the default until the
            // service connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // refreshInProgress carries an animation that was running, or that was requested
            // before the menu existed, so onCreateOptionsMenu can start it again.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to auto-play, or -1. It plays in onServiceConnected or updateList once both the
            // service and the playlist are present.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaybackPending = false;

        // A load or expand that is already running, for example one started before a configuration
        // change, is not restarted; its broadcast delivers the playlist to this new instance.
        if (!Audio525892_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded asynchronously through Audio525892_PlaylistManager
            // and arrives in PlaylistManagerReceiver; only this kind of playlist shows the refresh
            // menu item.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio525892_track_types, R.array.Audio525892_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // One day, 24*60*60*1000 = 86,400,000 ms, is the normal max age handed to the
                // loader. It becomes 0 when track info was showing or being fetched.
                long maxAge = 24 * 60 * 60 * 1000;
                if (this.showingTrackInfo || showInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with its
                // modes restored from preferences, and displayed at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio525892/playlist_966849_546104_525892";
                builder = builder.fromResources(this, R.array.Audio525892_track_files, R.array.Audio525892_track_titles,
                        R.array.Audio525892_track_descriptions, R.array.Audio525892_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClass = getClass().getName();
                this.playlist = builder.build();
                updateList();
            }
        } else {
            // Without saved state the expandable flag is not known yet, so it is computed here;
            // with saved state it was restored above. The refresh animation resumes only while the
            // manager is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio525892_track_types, R.array.Audio525892_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio525892_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        int desiredStreamType = AudioManager.STREAM_MUSIC;
        setVolumeControlStream(desiredStreamType);
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Background pass that brings each playlist item's cache record in line with reality. Download
     * flags need Wi-Fi and the file on disk, queued downloads are queued again when online, and
     * the playing or paused state moves to the service's current track. It reads and writes the
     * owner's playlist and cacheService from a worker thread, and checks isCancelled on every row
     * so that cancel(true) in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio525892 owner;

        /**
         * Returns whether any record changed; with no audio service, only the flag and
         * downloaded-state rules run. Example: a flagged item while Wi-Fi is off is unflagged, the
         * result becomes true, and onPostExecute refreshes the list.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if ((ownerPlaylist != null) && (owner.cacheService != null)) {
                boolean wifiConnected = NetworkUtils.isWifi();
                boolean connected = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // target, and the samePlaylist test alone sends any PLAYING or STREAMING
                    // record to STOPPED.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = owner.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.matches(currentItem);

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A flag survives only on Wi-Fi with the cached file present;
                                // otherwise it is cleared.
                                if (cacheItem.pinned) {
                                    if (!(wifiConnected && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // The state tested here was read before the updates above. A
                                // queued item is queued again when online, unless it is not
                                // cacheable or comes from a live source.
                                if (connected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!samePlaylist || !currentTrack)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track in this playlist is out of date, so it becomes
                                    // STOPPED.
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // record stays unchanged and the loop moves on.
                            if (samePlaylist && currentTrack) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only flags and downloaded states are reconciled, by the
                    // same rules as above. Records in other states are skipped and don't count as
                    // changes.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (wifiConnected && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        /**
         * The list is redrawn only for a run that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if ((!isCancelled()) && result && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        return "audio_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525892_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, shuffling when the
     * mode is SHUFFLE. It then updates the icon, stores the mode name under "PLAYLIST_MODE" and
     * shows the prompt if one was given. Menu callers pass null and stay silent; the button passes
     * a message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when it is not the same as the
                // activity's list, which was already shuffled above. After onServiceConnected
                // adopts the service instance, both fields can refer to one list.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);

        // Save here
        String value = newMode.name();
        // commit writes synchronously, so getSavedShuffleMode, which reads these preferences, sees
        // the new mode at once.
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", value);
                prefsEd.commit();
            }
        }

        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {

        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {

            switch (newMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle on keeps the current drawable and only applies the active tint; every
                // other mode resets the icon and applies the inactive tint.
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setPlaylistMode, for repeat: the service and the playlist get the mode, the
     * icon follows, and the name is stored under "REPEAT_MODE", with an optional prompt toast.
     * Repeat needs no reordering, so nothing is shuffled.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        // Save here
        String value = newMode.name();
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", value);
                prefsEd.commit();
            }
        }

        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {

        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (newMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Single-track repeat switches to the repeat-one icon. All-tracks shows the plain
                // repeat icon, and of its two filters the final SRC_IN one with activeColor is the
                // one that remains.
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the modes back from preferences rather than from a playlist, so the icons are right
     * even before any playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * statusText mirrors the shown title and is saved with the instance state. updateControls
     * compares it with the "no track" string to decide whether the service's title should replace
     * it.
     */
    private void setTrackTitle(String displayed) {
        this.statusText = displayed;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(displayed);
        }
    }

    private void setCurrentTime(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Callers pass only
     * ringtone, notification or alarm; any other value throws.
     */
    private String getSoundName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Plays a row: it moves the playlist's current index, hands the whole list to the service and
     * sends the service's play action with the row in the TRACK_INDEX extra. Nothing is sent when
     * the adapter has no item at that row or no service reference exists yet, although the index
     * still moves.
     */
    private void playTrack(int rowIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(rowIndex);
        }

        AudioItem newCurrent = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            newCurrent = (AudioItem)adapter.getItem(rowIndex);
        }
        if ((newCurrent != null) && (audioService != null)) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", rowIndex);

            // startService keeps the service running independently of this binding, so playback
            // continues after onStop unbinds.
            startService(intent);

            // Dropping the cached title view makes updateControls treat the title as unset, so it
            // takes the service's title for the new track.
            this.titleView = null;

            // When unbound, a bind starts and onServiceConnected later runs updateControls; when
            // already bound, the controls refresh at once.
            if (!serviceBound) {
                this.bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * True only when the service exists and holds the same playlist as the activity. Most controls
     * and broadcasts are ignored otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (this.playlist != null)) {
            return this.playlist.isSameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while this playlist is playing,
     * so play shows whenever the service plays another list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playPlaylist = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks Audio525892_PlaylistManager to load the saved playlist file, passing the max age it may
     * accept. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.action.LOAD", null, this,
                Audio525892_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525892_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.action.SAVE", null, this,
                Audio525892_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525892_playlist.json");
        // The playlist object travels through the manager's static setCurrentPlaylist, not the
        // intent, so it must be set before the service starts. The same static slot is read back
        // when a load or expand finishes.
        Audio525892_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Has the manager service rebuild the playlist from resource arrays and save it afterwards.
     * The manager is seeded with an empty playlist carrying the file name and the current modes,
     * plus the resource ids of files, titles, descriptions and track types. The result returns as
     * PLAYLIST_EXPANDED, which stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio525892_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525892/playlist_966849_546104_525892";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio525892_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525892_track_files);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525892_track_titles);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525892_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525892_track_types);

        // For Save:
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525892_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * When the refresh menu item already exists, it is passed to g.b and the pending flag is
     * cleared. Otherwise refreshInProgress stays true, so onCreateOptionsMenu starts the animation
     * once it finds the item.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Always clears the pending flag, so a stop that comes before the menu exists also cancels the
     * queued start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshInProgress = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the transport bar from the service. When the service plays this playlist and a
     * track is loaded, the bar's range comes from the duration, position, total time and possibly
     * the title are filled in, and the progress loop restarts while playing. Otherwise everything
     * is zeroed, disabled and titled "no track".
     */
    private void updateControls() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is
                    // cached, no title was ever set, or the shown title is "no track". A title
                    // already set by a broadcast stays otherwise.
                    if ((this.titleView == null) || (this.statusText == null) ||
                            this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Dragging seeks the service only when it plays this playlist, but the label
                // follows the finger whenever a service exists. fromUser filters out the progress
                // changes the code makes itself.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTextBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startTextBlink() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * The label is forced visible after stopping, so a stop during the hidden phase of a blink
     * doesn't leave the time blank.
     */
    private void stopTextBlink() {
        if ((this.blinkTask != null) && (this.currentTimeView != null)) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share sentence for an item: the title, then artist, album and shoutcast joined by
     * commas in parentheses, then the URL, all wrapped in the listening_to string. Example: title
     * "Song", artist "Ann", no album, shoutcast "S" and URL "u" give "Song (Ann, S) u". An item
     * without a title contributes only its URL, and a null item contributes empty text.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {

                String artist = item.artist;
                String album = item.album;
                String shoutcast = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);

                // The parenthesis opens only when at least one part exists, and the chain puts
                // commas only between parts that are present.
                if (hasArtist || hasAlbum || hasShoutcast) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        title += shoutcast;
                    }
                    title += ")";
                }
                if (item.hasWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                String trackUrl = item.uri;
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Builds a row's context menu, using the row as every item's id so onContextItemSelected can
     * find the track. An invalid row gets no items; a null item gets a generic header and no info
     * entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int rowNo) {

        if ((this.playlist != null) && (this.playlist.isValidIndex(rowNo))) {
            AudioItem item = this.playlist.getItem(rowNo);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_INFO, rowNo, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs telephony, so this entry is offered only when the device reports a
            // phone type.
            if (this.ringtoneEnabled && hasPhone()) {
                menu.add(MENU_GROUP_RINGTONE, rowNo, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, rowNo, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, rowNo, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(MENU_GROUP_SHARE, rowNo, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the chosen item: the item id is the row and the group id the action. A known group
     * whose conditions fail still breaks to the final return true, so only unknown groups or id -1
     * reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowNo = item.getItemId();
        if (rowNo == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog for
        // DIALOG_OPERATION starts the actual metadata fetch.
        if (groupId == MENU_GROUP_INFO) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(rowNo);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    this.pendingItem = audioItem;
                    showDialog(DIALOG_OPERATION);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENU_GROUP_RINGTONE: {
                if (this.ringtoneEnabled) {
                    // Setting a system sound needs two grants on newer Android: write-settings
                    // first, through a settings screen, then storage. The row travels in the
                    // pending fields across both round trips. Example: an alarm request for row 4
                    // becomes requestSoundPermission(3, 4) and ends in setItemSound(4,
                    // TYPE_ALARM).
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_SAVE_FILE_RINGTONE, rowNo);
                    } else {
                        requestSettingsPermission(REQUEST_SAVE_FILE_RINGTONE, rowNo);
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_SAVE_FILE_NOTIFICATION, rowNo);
                    } else {
                        requestSettingsPermission(REQUEST_SAVE_FILE_NOTIFICATION, rowNo);
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_SAVE_FILE_ALARM, rowNo);
                    } else {
                        requestSettingsPermission(REQUEST_SAVE_FILE_ALARM, rowNo);
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(rowNo);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                // The app-name fallback is used when describeItem returns empty
                                // text.
                                text = getString(R.string.listening_to, AppLabelUtil.getAppName(this, this.appNameRes));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            int messageId = R.string.error_could_not_get_selected_item;
                            // The literal 1 is the value of Toast.LENGTH_LONG.
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY_AND_CACHE: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(rowNo);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                        // Downloads a track and then plays it. A play intent carrying the row,
                        // player type 0, the playlist id, the manager's action prefix, the title
                        // and a pending intent that loads this playlist's file is wrapped in a
                        // PendingIntent and handed over with the download. Each PendingIntent gets
                        // a fresh IdGenerator request code, because PendingIntents that differ
                        // only in extras would otherwise be reused for another row.
                        int autoplayId = IdGenerator.nextId();
                        Playlist localPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent autoplayIntent = new Intent("com.mivorio.dev546104.app966849.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", rowNo);
                        autoplayIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            autoplayIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525892_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev546104.app966849.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio525892_PlaylistManager.createLoadIntent(this, "Audio525892_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        autoplayIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayId,
                                autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the cache service with the
                            // same pending intent.
                            if (this.cacheService != null) {
                                cacheService.download(audioItem.uri,
                                        false, true, autoplayPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_QUEUE: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(rowNo);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLive()) {
                        // Queues a download without playing, and the intent fallback marks
                        // AUTOPLAY false. Live or uncacheable items fall through and are still
                        // reported as handled.
                        if (this.cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        Intent cacheQueueDownload = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheQueueDownload.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", audioItem.uri);
                        cacheQueueDownload.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", false);

                        startService(cacheQueueDownload);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL: {
                // Cancel works only through a bound cache service; there is no intent fallback.
                if ((this.playlist != null) && (this.cacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(rowNo);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Play and resume both go through playTrack, which sends the row's index to the
            // service.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME: {
                playTrack(rowNo);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case MENU_GROUP_PAUSE: {
                // Pause and stop act only when the service plays this playlist and the row is
                // current. They send the service's own pause or stop action instead of calling it
                // directly.
                if ((audioService != null) && (this.playlist != null) &&
                        this.playlist.isSameAs(audioService.getPlaylist()) &&
                        this.playlist.isCurrent(rowNo)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                    return true;
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if ((audioService != null) && (this.playlist != null) &&
                        this.playlist.isSameAs(audioService.getPlaylist()) &&
                        this.playlist.isCurrent(rowNo)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                    return true;
                }
                break;
            }
            case MENU_GROUP_REWIND: {
                // Rewind seeks the playing track to 0 when the service plays this playlist, and
                // also resets the stored progress for the row's track id. For another playlist
                // only the stored progress is reset, which needs the cache service. The list is
                // redrawn after either reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean seek = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(rowNo)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(rowNo), 0);
                        }
                        seek = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(rowNo), 0);
                        seek = true;
                    }
                    if (seek) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_UNCACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowNo);
                    if (audioItem != null) {
                        // Uncache deletes through the bound cache service or, without one, through
                        // a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent uncacheIntent = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        uncacheIntent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", audioItem.uri);
                        startService(uncacheIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by known groups whose conditions failed, so the selection still counts as
        // consumed.
        return true;
    }

    /**
     * Activity-wide preferences holding the shuffle and repeat mode names. These are separate from
     * getPreferences, which holds the scroll position and the playback snapshot.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app966849.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, with OFF when none is stored; valueOf throws IllegalArgumentException
     * for a name that matches no constant. The fallbacks below apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Restore from preferences here
        SharedPreferences preferences = getActivityPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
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
     * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default and the "PLAYLIST_MODE"
     * key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Restore from preferences here
        SharedPreferences preferences = getActivityPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Saves the first fully visible row, the player state and the current index. -1, meaning no
     * row is fully visible, is stored as 0, and updateList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        prefsEd.putString("playerState",
                                this.playlist.playbackState.name());
                        prefsEd.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * Binds to the service once per start, with the START action and player type 0, and registers
     * the three local broadcast receivers. Each receiver is created only when its field is null,
     * so a repeated call doesn't register twice; onStop nulls them after unregistering. The final
     * updateControls shows the current state before the connection completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            this.bindRequested = true;
            Intent prepare = new Intent("com.mivorio.dev546104.app966849.audio.action.START", null, this, AudioService.class);
            prepare.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
            bindService(prepare, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev546104.app966849.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app966849.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev546104.app966849.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist, a restart after a stop checks the manager's status: EXPANDED
     * triggers another expand, and SAVED a load with a one-day max age (86,400,000 ms). Other
     * statuses load nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio525892_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The scroll position is saved on every pause so updateList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * The pending metadata task is cancelled, and the pending item and the service reference are
     * dropped before the superclass finishes destruction.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
     * action exists only when refreshNeeded, and its item is kept so a refresh requested earlier
     * can start its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem modeMenuItem = null;
                switch (getSavedShuffleMode()) {
                    case SEQUENTIAL:
                        modeMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        modeMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }

                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem modeMenuItem = null;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        modeMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        modeMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * hit marks the items handled here. Anything left unhandled goes to the superclass, and its
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hit = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                hit = true;
                break;
            // The scroll position is saved before the list is rebuilt, so updateList can restore
            // it afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                hit = true;
                break;
            // The shuffle cases leave hit false, so after the mode switches the superclass is also
            // asked about the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // A repeat change needs a playlist; without one it isn't handled here.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    hit = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    hit = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    hit = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // With a loaded track, the share text is the listening_to text for the service's
                // title plus the current item's URL; the "no track" placeholder title is skipped.
                // Example: title "Song" and URL "u" give the listening_to text for "Song" followed
                // by " u".
                if ((audioService != null) && (audioService.hasTrack())) {

                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if ((this.playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a loaded track, the playlist's current item is described instead.
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabelUtil.getAppName(this, this.appNameRes));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);

                startActivity(intent);

                hit = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                hit = true;
                break;
            default:
                break;
        }
        if (!hit) {
            if (super.onOptionsItemSelected(item)) {
                hit = true;
            }
        }

        return hit;
    }

    /**
     * Dispatches the transport-bar buttons by view id.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole playlist to the service and starts at the playlist's
                    // current index, or at 0 without a playlist. Player type 0 matches the value
                    // used in onStart.
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                    startService(play);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // the playlist's cursor moves and the list redraws; nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged by the saved mode rather
                // than by the playlist's.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The cache
     * task is cancelled, the service unbound and the receivers unregistered, mirroring onStart.
     * The cached title and seek bar views are cleared so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && (!Audio525892_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both flags reset together, so the next onStart binds again. Playback started through
        // startService continues after unbinding.
        if (this.serviceBound || this.bindRequested) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A row tap plays that row. Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClicked(int rowIndex) {

        if (rowIndex < 0) {
            return;
        }
        playTrack(rowIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A primaryColor of -1 means no swatch colour, so the controls' background stays unchanged;
     * the accent is passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentLinkTextColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(accentLinkTextColor);
    }

    /**
     * Takes the active tint from the given colour or, for -1, from the toolbar theme. The inactive
     * tint is the theme's accent, with activeColor passed along, and equals the active tint when
     * no toolbar theme exists. Play, pause, previous, next and the texts get the active tint,
     * while shuffle and repeat get the inactive one until the indicator updates repaint them for
     * an active mode.
     */
    private void applyToolbarColors(int accentLinkTextColor) {

        if (accentLinkTextColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentLinkTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.activeColor = accentLinkTextColor;
            }
        } else {
            this.activeColor = accentLinkTextColor;
        }

        this.inactiveColor = this.activeColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor =
                    ThemeUtils.getHintColor(ThemeUtils.getThemedContext(this, themeRes),
                            this.activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isFeatureEnabled(this, "material");
    }

    /**
     * A single Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String label) {
        if ((label != null) && (label.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(label);
                this.toast.show();
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Adopts a freshly loaded playlist into the service, keeping the service's current track if it is in the new list.
    private void syncServicePlaylist(Playlist newList) {
        // Callers assign the new list to playlist before calling, so the first test compares the
        // service's list with the new list itself. When they are equal, only the player state is
        // copied.
        if ((audioService != null) && (newList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service holding a different playlist keeps its list, and the method
                    // returns without handing the new one over.
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by URL. Example: index -1, with the track's URL found at row
                    // 5, makes row 5 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newList.indexOf(track);
                            if (index == -1) {
                                // Try matching by track path
                                index = newList.indexOf(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, including -1, leaves the new
                    // list's current index as it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the list
                // replaces the service's.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returning from the write-settings screen resumes the waiting request only if the grant is
     * now present; otherwise the pending fields are cleared and nothing more happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Resume operation.
                    if ((this.pendingRequestCode != -1) && (this.pendingTrackType != -1)) {
                        // The resumed call runs the storage permission step next, so both grants
                        // are checked in order.
                        requestSoundPermission(this.pendingRequestCode, this.pendingTrackType);
                    }
                } else {
                    // Stop operation.
                    this.pendingRequestCode = -1;
                    this.pendingTrackType = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves what onCreate reads back: the pending item, the info fields, the title and the refresh
     * flags. The info scroll offset is measured and stored only while the info dialog is showing;
     * otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.infoView != null)) {
            View shoutcastContent = this.infoView.findViewById(R.id.scrollview);
            if (shoutcastContent != null) {
                this.infoScrollY = shoutcastContent.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * showDialog builds each dialog once per id, and removeDialog forces a rebuild. The info
     * dialog's listeners clear showingTrackInfo, so onSaveInstanceState stops recording the dialog
     * as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                this.infoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(this.infoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

            case DIALOG_OPERATION: {
                // Cancelling the progress dialog stops the running fetch, forgets the item and
                // removes the dialog, so the next request builds a new one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_OPERATION);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every show. The info dialog is filled from the info fields. The progress dialog
     * starts the fetch for pendingItem, so when the system restores this managed dialog after
     * recreation, an interrupted fetch restarts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text appear only for a non-empty value and
                // are hidden otherwise; the title instead falls back to the "no title" string.
                if (this.showingTrackInfo) {
                    if (this.infoView != null) {

                        TextView infoTitleField = (TextView)this.infoView.findViewById(R.id.title_text);
                        if (infoTitleField != null) {
                            infoTitleField.setText(((this.infoTitle != null) && (this.infoTitle.length() > 0)) ? this.infoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        View artistHeadingField = this.infoView.findViewById(R.id.artist_heading);
                        View artistLine = this.infoView.findViewById(R.id.artist_line);
                        TextView infoArtistField = (TextView)this.infoView.findViewById(R.id.artist_text);
                        if ((this.infoArtist != null) && (this.infoArtist.length() > 0)) {
                            if (artistHeadingField != null) {
                                artistHeadingField.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (infoArtistField != null) {
                                infoArtistField.setText(this.infoArtist);
                                infoArtistField.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingField != null) {
                                artistHeadingField.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (infoArtistField != null) {
                                infoArtistField.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingField = this.infoView.findViewById(R.id.album_heading);
                        View albumLine = this.infoView.findViewById(R.id.album_line);
                        TextView infoAlbumField = (TextView)this.infoView.findViewById(R.id.album_text);
                        if ((this.infoAlbum != null) && (this.infoAlbum.length() > 0)) {
                            if (albumHeadingField != null) {
                                albumHeadingField.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (infoAlbumField != null) {
                                infoAlbumField.setText(this.infoAlbum);
                                infoAlbumField.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingField != null) {
                                albumHeadingField.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (infoAlbumField != null) {
                                infoAlbumField.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingField = this.infoView.findViewById(R.id.year_heading);
                        View yearLine = this.infoView.findViewById(R.id.year_line);
                        TextView infoYearField = (TextView)this.infoView.findViewById(R.id.year_text);
                        if ((this.infoYear != null) && (this.infoYear.length() > 0)) {
                            if (yearHeadingField != null) {
                                yearHeadingField.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (infoYearField != null) {
                                infoYearField.setText(this.infoYear);
                                infoYearField.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingField != null) {
                                yearHeadingField.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (infoYearField != null) {
                                infoYearField.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingField = this.infoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastField = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                        if ((this.infoShoutcast != null) && (this.infoShoutcast.length() > 0)) {
                            if (shoutcastHeadingField != null) {
                                shoutcastHeadingField.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastField != null) {
                                shoutcastField.setText(this.infoShoutcast);
                                shoutcastField.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingField != null) {
                                shoutcastHeadingField.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastField != null) {
                                shoutcastField.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingField = this.infoView.findViewById(R.id.description_heading);
                        View descriptionLine = this.infoView.findViewById(R.id.description_line);
                        TextView infoDescriptionField = (TextView)this.infoView.findViewById(R.id.description_text);
                        if ((this.infoDescription != null) && (this.infoDescription.length() > 0)) {
                            if (descriptionHeadingField != null) {
                                descriptionHeadingField.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (infoDescriptionField != null) {
                                infoDescriptionField.setText(this.infoDescription);
                                infoDescriptionField.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog is laid out; an
                                // unmeasured ScrollView has no content to scroll yet.
                                final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, Audio525892.this.infoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingField != null) {
                                descriptionHeadingField.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (infoDescriptionField != null) {
                                infoDescriptionField.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_OPERATION: {
                // Chooses a metadata source. Live streams query stream metadata unless their URL
                // equals lastBadHtml, packaged assets are opened by file descriptor, and
                // everything else is read by path. Only the stream route ends in showTrackInfo.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (hasChangedHtml(item.uri)) {
                            this.pendingItem = item;
                            Audio525892TrackLoadCallback listener = new Audio525892TrackLoadCallback(this, item);

                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            pendingTask = streamTask;
                            // The task's result reaches showTrackInfo through the listener.
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        Audio525892TrackInfoCallback listener = new Audio525892TrackInfoCallback(this, item);

                        // An asset's path gets the playlist folder as a prefix when the folder is
                        // non-empty. Example: folder "sounds" and URL "a.mp3" open "sounds/a.mp3";
                        // an empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingTask = assetTask;

                            try {
                                String localPath = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + localPath : localPath;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // The pending state is cleared before falling back to empty
                                // metadata, so the progress dialog's cancel listener has nothing
                                // left to cancel.
                                pendingTask = null;
                                this.pendingItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Audio525892ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch. The dialog is removed on a
                    // later turn of the main loop rather than from inside its own preparation,
                    // with a message.
                    if (handler != null) {
                        handler.post(new Audio525892ToastErrorRunnable(this));
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Fills the info fields. Real metadata gives a title followed by a blank line and the
     * metadata's description, plus a multi-line status block: online when status isn't 0, current
     * and total listeners, peak, max and bitrate. Null or empty metadata gives the plain title and
     * no status. Artist, album and year are always blanked, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Compared by reference with TrackMetadata.empty(), the value callers pass when no
        // metadata is available.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            this.infoTitle = (metadata.getDescription().length() > 0) ?
                    item.title + lineSeparator + lineSeparator + metadata.getDescription() : item.title;
            this.infoShoutcast = getString((metadata.online != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate));
        } else {
            this.infoTitle = item.title;
            this.infoShoutcast = "";
        }
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    /**
     * Clears the pending state at once, then on the main thread swaps the progress dialog for the
     * info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_OPERATION);
                    fillTrackInfo(item, metadata);
                    Audio525892.this.infoScrollY = 0;
                    Audio525892.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                    // A stream that gave no status is not asked again.
                    if (metadata == null || metadata == TrackMetadata.empty()) lastBadHtml = item.uri;
                }
            });
        }
    }

    /** The track info opens at its top. */
    void showTrackInfoSpinner() {
        infoScrollY = 0;
    }

    /** The lookup is over, so no pending one is saved. */
    void hideGetTrackInfoSpinner() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The dialog is made anew for the track's info. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * True for a non-null URL that differs from lastBadHtml.
     */
    private boolean hasChangedHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * True only for a non-empty file name whose path under the cache service exists on disk; false
     * while no cache service is set.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of setting a sound: stores the request code and the row. With storage write
     * permission already granted, it calls setItemSound at once and clears them. Otherwise it asks
     * for the permission, and onRequestPermissionsResult finishes the job from the stored row.
     */
    private void requestSoundPermission(final int requestCode, final int trackType) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackType;

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {

            // Android advises a rationale after an earlier denial; the explaining dialog's Yes
            // asks again with the stored code, and No or cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio525892.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio525892.this.pendingRequestCode = -1;
                                Audio525892.this.pendingTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio525892.this.pendingRequestCode = -1;
                        Audio525892.this.pendingTrackType = -1;
                    }
                });
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code selects the sound type: 1 ringtone, 2 notification, 3 alarm.
            // trackType here is the row.
            switch (requestCode) {
                case REQUEST_SAVE_FILE_RINGTONE:
                    setItemSound(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SAVE_FILE_NOTIFICATION:
                    setItemSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SAVE_FILE_ALARM:
                    setItemSound(trackType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackType = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * First step: asks whether to open the system screen for this package's write-settings access.
     * Yes starts it for REQUEST_WRITE_SETTINGS; No or cancel drops the pending request.
     */
    private void requestSettingsPermission(final int requestCode, final int trackType) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app966849"));
                        Audio525892.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio525892.this.pendingRequestCode = -1;
                        Audio525892.this.pendingTrackType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio525892.this.pendingRequestCode = -1;
                Audio525892.this.pendingTrackType = -1;
            }
        });
    }

    /**
     * Finishes a storage permission request: codes 1 to 3 set the stored row as ringtone,
     * notification or alarm sound when granted. The pending fields are cleared afterwards in every
     * case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Perform operation using granted permission
                    setItemSound(this.pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Perform operation using granted permission
                    setItemSound(this.pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Perform operation using granted permission
                    setItemSound(this.pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
    }

    /**
     * Hands a row to SetRingtoneService with the item, the playlist folder and the sound type. The
     * checks run in order: external storage mounted, playlist present, row valid, item not live,
     * and a phone, for ringtones only. Each failed check shows its own long toast.
     */
    private void setItemSound(int rowIndex, int nameType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;

                if (this.playlist.isValidIndex(rowIndex)) {
                    audioItem = this.playlist.getItem(rowIndex);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLive()) {
                        if (hasPhone() || (nameType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_TYPE", nameType);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(nameType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(nameType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE denies
     * it.
     */
    private boolean hasPhone() {
        TelephonyManager telMngr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telMngr == null) || (telMngr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the current playlist, creating the adapter once and swapping its playlist later,
     * scrolls back to the saved row, then consumes a pending auto-play when the service is known.
     */
    private void updateList() {

        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio525892));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

        boolean playing;
        if ((playlist != null) && (audioService != null)) {
            // The requested row plays if the service is stopped, or if it is paused on another
            // playlist; a service paused on this playlist stays paused. Example: AutoPlayTrack 2
            // with the service paused on another list plays row 2. The request is cleared either
            // way.
            if (this.autoPlayTrack >= 0) {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.startPlaybackPending) {
                // Without a pending row or start request, nothing more happens.
                return;
            } else {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            }
            this.startPlaybackPending = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the transport bar, but only while the service plays this
     * playlist; otherwise every broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app966849.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; valueOf throws
                // IllegalArgumentException for any other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Paused keeps the bar as it is but blinks the time. Playing refreshes
                    // everything through updateControls, which also restarts the progress loop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTextBlink();
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        break;
                    // On stop the bar resets; a real track title is blanked, while the "no track"
                    // text stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTextBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title, switches to the pause button and zeroes the
                    // position before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTextBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change also redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app966849.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev546104.app966849.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.mivorio.dev546104.app966849.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track". Non-empty text arriving while the service is
                // stopped and a real title is shown becomes empty instead.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app966849.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev546104.app966849.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app966849.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles Audio525892_PlaylistManager results; the new playlist is read from the manager's
     * static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is decided before the playlist is replaced: it is true when the service
                // has no list or holds the old one, and only then does the service follow the new
                // list.
                boolean playing = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // The saved modes override whatever the loaded file holds.
                Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
                Playlist newList = Audio525892_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    // The loaded list, now carrying the saved modes, is saved straight back.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTextBlink();
                    }
                }
            } else if ("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the load fails, the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
                Playlist newList = Audio525892_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when the manager provided no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app966849.Audio525892.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // Only an expansion error changes the screen, by stopping the animation; load
                    // and save errors are ignored. valueOf requires a valid PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
