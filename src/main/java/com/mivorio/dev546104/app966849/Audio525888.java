/*
 * Shows a track list built from resource arrays, with playback controls and context-menu actions
 * for track info, sharing, downloads and setting a track as a ringtone, notification or alarm
 * sound. Playback runs in AudioService and cache state in AudioCacheService. Both are bound in
 * onStart and unbound in onStop, which also pair the local receivers for the audio service,
 * ringtone and playlist manager broadcasts. On connection, the activity's list and the service's
 * list are reconciled. Track info runs context menu, dialog 3, metadata task, dialog 2; setting a
 * sound runs settings check, storage permission, SetRingtoneService.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener of the control buttons found in onCreate. refreshList also passes it
 * to PlaylistAdapter as both the row-tap listener and the row-context-menu listener.
 */
public class Audio525888 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static and shared by every instance; isParentReachable asks it whether the material feature
     * is on.
     */
    private static MivorioActivity.ActivityFeatureHelper featureHelper = new MivorioActivity.ActivityFeatureHelper();
    /**
     * Stays -1 until onCreate looks it up through AppLabelUtil. The share paths use it for the
     * fallback text when no track text is available.
     */
    int appNameRes = -1;

    /**
     * Set by cacheServiceConnection. onStart binds the cache service only while this is false, and
     * onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects. Until then, the download, queue and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Started in the cache connection callback and canceled in onStop, so a pass does not outlive
     * the bindings it reads.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the screen shows. It is built from resources, replaced by the list the playlist
     * manager loads or expands, or swapped for the service's own instance when onServiceConnected
     * finds that both hold the same list.
     */
    private Playlist playlist;
    /**
     * True when a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu shows the spinner at that point, and the flag is saved across
     * recreation.
     */
    private boolean progressRunning;
    /**
     * Null when the menu has not been built or the refresh action was removed; showRefreshIcon and
     * hideRefreshIcon check for that.
     */
    private MenuItem refreshMenuItem;

    /**
     * Managed dialog ids. Preparing dialog 3 starts the metadata lookup behind a progress dialog,
     * and dialog 2 shows the collected fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Request codes for the storage permission request. onRequestPermissionsResult and
     * handleStoragePermission map each one to a single RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;

    /**
     * Context-menu groups. Every item added in onCreateTrackContextMenu uses the track position as
     * its item id, so onContextItemSelected takes the action from the group and the track from the
     * id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * SharedPreferences file and keys that hold the shuffle and repeat modes as enum names, read
     * back with valueOf.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev546104.app966849.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private boolean configChanging;
    /**
     * These carry a sound request across the settings screen, the rationale dialog and the
     * permission request, all asynchronous; -1 in either means nothing is pending.
     * pendingRequestType holds the track position, and setAsSound receives it as its position
     * argument.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Passed to startActivityForResult for the system write-settings screen; onActivityResult
     * resumes the sound request only for this code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * A single Toast is kept and reused by showToast, so a new mode message replaces the text of
     * the toast already shown instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Both start as 0xdfffffff until applyToolbarTheme sets them. themeColor tints the playback
     * controls and the active mode indicators; accentColor tints the indicators when their mode is
     * off.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBinding is true from a bindService call until onStop, and serviceBound is true from
     * onServiceConnected. Together they stop onStart from binding twice and tell onStop whether to
     * unbind.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * These flags gate the matching context-menu entries, both in onCreateTrackContextMenu and
     * when an entry is chosen. shareMenuVisible decides whether the options-menu share action
     * stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the resource track list needs the playlist manager to expand it. It decides the
     * load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Track-info state written by showTrackInfo and the lookup listeners, and read by
     * onPrepareDialog to fill dialog 2. Each value is saved in onSaveInstanceState and restored in
     * onCreate, so an open dialog comes back with the same text and scroll position after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The running lookup and its item, null when there is none. A non-null pendingItem is saved,
     * so onCreate treats a restored lookup as track info in progress. onDestroy and a canceled
     * progress dialog both cancel the task.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * URI of the last stream whose status lookup returned no metadata. hasNewHtml is false for it,
     * so dialog 3 shows that stream's info at once without asking again. Saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * When true, track 0 plays once the service connects or the list refreshes, and the flag is
     * cleared after use.
     */
    private boolean autoPlayPending;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. onServiceConnected or
     * refreshList plays it once and resets it to -1, and it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int rotation = -1;
    /**
     * Flipped on each blink tick: the next tick shows currentTimeView when this is true and hides
     * it when false.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     * showTrackInfo and onPrepareDialog post to it to leave the current callback before changing
     * dialogs.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;
    /**
     * Whether the options menu keeps the refresh action; true for expandable lists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Last text put in the title view, saved and restored. Several paths compare it with the
     * no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    private AudioService audioService;

    /**
     * Name passed to loadIfNotFound when the cache service connects; setCurrentFile receives a
     * different name.
     */
    private static final String cacheFileName = "Audio525888_cache.dat";

    private AudioCacheApi cacheApi;

    /**
     * Handles the audio service binding; onServiceConnected brings the controls and the playlist
     * into line with the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // The controls are drawn from whatever the service holds before the two playlists are
            // reconciled below.
            refreshPlayerUi();

            // When the service is paused on this list, the current time blinks, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list gets this one without autoplay. A service already holding
                // the same list keeps its instance, which the activity and the adapter then adopt
                // so that both share the current index and state. A service holding a different
                // list is left alone.
                boolean servicePlaylistEmpty = servicePlaylist == null || servicePlaylist.size() == 0;
                if (servicePlaylistEmpty) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending autoplay runs here once the service exists. autoPlayTrack takes
                // precedence over autoPlayPending, and both are cleared so a later reconnect does
                // not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved preferences, not the service's modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service's file is set and the saved cache loaded before CacheSyncTask
            // starts, because the task reads the cache entry of each playlist item.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound(cacheFileName);
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask.owner = Audio525888.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each run toggles currentTimeView between visible and invisible, so the elapsed time blinks
     * while playback is paused. stopBlinking stops the timer and leaves the view visible.
     */
    private Blinker blinkTimer = new Blinker(
        new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });

    /**
     * Updates the seek bar and elapsed time from the service position, and reposts itself after
     * 1000 ms only while the service is playing. The loop therefore ends on pause or stop, and
     * refreshPlayerUi starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int dur = audioService.getPosition();
                    if (dur != -1) {
                        seekBar.setProgress(dur);
                        setCurrentTimeText(TimeFormat.format(dur));
                    } else {
                        seekBar.setProgress(dur);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Called by the track info listeners, which live in their own classes.
    /** The track info opens at its top. */
    void showTrackInfoSpinner() {
        trackInfoScrollY = 0;
    }

    /** The lookup is over, so no pending one is saved. */
    void hideGetTrackInfoSpinner() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The dialog is made anew for the track's info. */
    void prepareTrackInfoDialog() {
        // removeDialog discards the managed dialog, so the next showDialog(2) runs onCreateDialog
        // again and inflates a fresh trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and sends its play action with the
                // list's current index, or 0 when there is no playlist, so playback starts from
                // the row last chosen.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null)?playlist.getCurrentIndex():0;
                    intent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send the service's action; without a connected service the
                // tap does nothing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, the service moves the track. Otherwise only
                // the list's selection moves, and the rows redraw to show it; with no list a toast
                // appears.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The next mode is chosen from the saved preference, which exists even before a
                // playlist is loaded.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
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
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries appear only for a valid position. Track info needs a non-null item, and the
        // ringtone entry also needs a phone radio according to hasCellular. Each entry's item id
        // is the position, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellular()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio525888_activity_title);

        // The controls layout is inflated into the stub; NO_ID keeps the id set on the layout's
        // root instead of assigning another.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility; the other buttons only need the click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not change the size of the view
        // itself, so it can skip re-measuring on each change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppLabelUtil.getAppNameRes(this);
        }

        boolean restoringTrackInfo;
        // Restores the track-info dialog state, the lookup item and the refresh flags.
        // restoringTrackInfo is true when the dialog was open or a lookup was pending, and it
        // changes the max age used to load the list below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack requests one track to play once the service is connected; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is requested from it and arrives through
        // the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A plain list is built here from
        // the resource arrays and shown at once.
        if (!Audio525888_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525888_track_types, R.array.Audio525888_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age passed is 86400000 ms (24 hours), or 0 when track info is being
                // shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same id as the list expandPlaylist builds; the saved shuffle and repeat
                // modes are applied before build.
                builder.id = "Audio525888/playlist_966849_546104_525888";
                builder = builder.fromResources(
                    this,
                    R.array.Audio525888_track_files,
                    R.array.Audio525888_track_titles,
                    R.array.Audio525888_track_descriptions,
                    R.array.Audio525888_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClass = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // The manager is busy, so no request is sent and its broadcast will deliver the list.
            // The flags are computed only on a fresh start, since after recreation they were
            // restored above; the spinner shows while it expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio525888_track_types, R.array.Audio525888_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio525888_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme; onToolbarSwatchReady
        // may apply others later.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onDestroy() {
        // Stops the running lookup and drops its item, so nothing is left pending once the
        // activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position, playback state and current index are written each time the screen
        // leaves the foreground.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either pinned to the action bar or removed. Refresh stays only when
        // needRefreshAction is set, and a spinner requested before the menu existed is applied
        // now.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before each display, the shuffle and repeat submenus check the entry matching the saved
        // mode. Repeat falls back to repeat_mode_off for OFF or any other value.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        int itemId = item.getItemId();
        // handled decides the return value: unhandled items go to super, and false is returned
        // only when super also declines. The shuffle items leave it false, so they reach super
        // after setting the mode. The repeat items count as handled only when a playlist exists.
        boolean handled = false;
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            buildAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            // The text is built from the service's title, skipping the no_track placeholder, plus
            // the current item's web link. Without a service track it comes from the list's
            // current item, and when it is still empty it becomes a listening_to line with the app
            // name.
            String share = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getTrackTitle();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {
                    share = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasWebLink()) {
                    if (share.length() > 0) {
                        share = share + " ";
                    }
                    share = share + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                share = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (share.length() == 0) {
                share = getString(R.string.listening_to, AppLabelUtil.getAppName(this, appNameRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, share);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (!handled) {
            if(!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled each time it is shown. Each of the five sections (artist, album,
        // year, shoutcast, description) shows its heading, line and text only when its string is
        // non-empty. Otherwise all three are set to GONE, so empty fields leave no blank rows.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // trackInfoScrollY is the saved position, or 0 for freshly fetched
                                // info.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            // Showing dialog 3 starts the lookup for pendingItem. A live stream uses
            // StreamMetadataTask unless its URI equals lastBadHtml, in which case the info is
            // shown at once with empty metadata. Other items read their tags from an asset or a
            // file through a track-info callback.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio525888TrackLoadCallback listener = new Audio525888TrackLoadCallback(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    Audio525888TrackInfoCallback listener = new Audio525888TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            // Assets live under the playlist's folder when it has one: folder
                            // music and uri a.mp3 open music/a.mp3, while a null or empty folder
                            // opens a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio525888ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, an error toast is posted instead.
                if (handler != null) {
                    handler.post(new Audio525888ToastErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio525888_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent depends on the material feature flag.
        return featureHelper.isFeatureEnabled(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from stopped, only expandable lists are refreshed. An EXPANDED status expands
        // again, SAVED reloads the saved file with a 24-hour (86400000 ms) max age, and other
        // statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio525888_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys here must match those read in onCreate. pendingItem is written only when set,
        // and a missing key restores as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog so that a restored dialog reopens where
        // it was left.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 means the item
        // carries no position, so it goes to super.
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case MENU_GROUP_RINGTONE:
                    // The sound entries first make sure the app can write system settings, sending
                    // the user to the settings screen if not, and then check storage permission.
                    // Both paths end in setAsSound with this position.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_RINGTONE, index);
                        } else {
                            handleSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, index);
                        }
                    }
                    return true;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            handleSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    return true;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_ALARM_SOUND, index);
                        } else {
                            handleSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, index);
                        }
                    }
                    return true;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // The shared text comes from buildNowPlayingText for the chosen row, with
                        // the app-name line as the fallback when it is empty.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppLabelUtil.getAppName(this, appNameRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                case MENU_GROUP_TRACK_INFO:
                    // Both branches store the item and show dialog 3, whose preparation picks a
                    // stream lookup or a tag lookup by the item's type.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (!audioItem.type.isLive()) {
                                pendingItem = audioItem;
                                showDialog(DIALOG_TRACK_INFO_WAIT);
                            } else {
                                pendingItem = audioItem;
                                showDialog(DIALOG_TRACK_INFO_WAIT);
                            }
                        }
                    }
                    return true;

                // Group 11 downloads a non-live, downloadable track and plays it when the download
                // is done. It builds a play PendingIntent carrying the index, playlist id, manager
                // prefix, title and a PendingIntent that reloads the saved playlist file. That
                // intent then goes to the bound cache service or, when unbound, into a DOWNLOAD
                // intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets a fresh IdGenerator request code, so one
                            // created for another track does not match it and replace it.
                            int requestCode = IdGenerator.nextId();
                            Playlist current = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app966849.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio525888_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app966849.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio525888_PlaylistManager.createLoadIntent(this,
                                    "Audio525888_playlist.json");
                            playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(download);
                                }
                                buildAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;

                // Group 12 queues a download without autoplay, through the bound service or a
                // DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            }
                            Intent download = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", false);
                            startService(download);
                            return true;
                        }
                    }
                    return true;

                case 13:
                    // Canceling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrackAt(index);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the service holds this list and the chosen row is
                // its current track; autoplay is turned off first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    return true;

                // Group 18 restarts a track from 0. The service's current track on this list is
                // also sought to 0, while any other track only has its cached playback position
                // reset. The rows redraw when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;

                // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            Intent delete = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                            return true;
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant applies the sound for the saved position, and a denial or an empty result drops
        // it. The pending request is cleared either way, and unknown codes go to super.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary colour, in which case the controls background keeps its current
        // colour.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2's view is kept in trackInfoView for onPrepareDialog. OK and cancel both
            // clear showingTrackInfo, so a closed dialog is not restored after recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            // Canceling the progress dialog cancels the lookup and removes the dialog, so the next
            // request builds it afresh. With no task running, cancel only dismisses it.
            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                            }
                        }
                    });
                return dlg;
        }

        return super.onCreateDialog(id);
    }

    /**
     * themeColor is the argument or, with -1, the toolbar theme's text colour; if the theme
     * attribute is missing it keeps its previous value. accentColor is then the theme's hint
     * colour given themeColor, or themeColor itself without the attribute. Controls and time texts
     * take themeColor, and the shuffle and repeat indicators take accentColor.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = accentColor;
            }
        } else {
            themeColor = accentColor;
        }
        this.accentColor = themeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getHintColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * The list reaches the manager through setCurrentPlaylist before the SAVE service starts, not
     * through the intent; the intent only names Audio525888_playlist.json.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.action.SAVE", null, this, Audio525888_PlaylistManager.class);
        service.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525888_playlist.json");
        Audio525888_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * When the menu item exists, the spinner replaces its icon at once. Otherwise progressRunning
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If already granted, the sound is set
     * at once and the request cleared. Otherwise the permission is requested, after a rationale
     * dialog when the system advises one, and onRequestPermissionsResult finishes the job.
     * Declining or canceling the rationale clears the request.
     */
    private void handleStoragePermission(final int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // -1 is DialogInterface.BUTTON_POSITIVE; the same listener serves
                                // both buttons and tells them apart by which.
                                case -1: // Positive
                                    ActivityCompat.requestPermissions(Audio525888.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default: // Negative or cancel
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Confirming opens the system screen for this package's write-settings access, and
     * onActivityResult resumes the request. Declining or canceling clears it.
     */
    private void handleSettingsPermission(final int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case -1: // Positive
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev546104.app966849"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        default: // Negative or cancel
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from that screen the access is checked again. If allowed and a request is
        // pending, the storage step runs; if still denied, the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE and gets false; a missing
     * TelephonyManager counts as having a radio.
     */
    private boolean hasCellular() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (M), write-settings access is granted at install, so no runtime check is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * that savePlaylistState stored under listIndex.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525888));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0 );

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        // Pending autoplay runs only when the service is stopped, or paused on another list, so a
        // track already playing or paused on this list is not restarted. With no playlist or
        // service nothing is consumed, and onServiceConnected handles it later. autoPlayTrack is
        // cleared even when it did not play.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrent)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds an empty list carrying the id and the saved modes and hands it to the manager. It
     * then starts EXPAND with the four resource array ids, the file name and a save-after flag.
     * The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and either one hides the
     * spinner shown here.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525888_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525888/playlist_966849_546104_525888";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Playlist p = builder.build();
        Audio525888_PlaylistManager.setCurrentPlaylist(p);
        service.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525888_track_files);
        service.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525888_track_titles);
        service.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525888_track_descriptions);
        service.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525888_track_types);
        service.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525888_playlist.json");
        service.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        showRefreshIcon();
    }

    /**
     * The max age passes through unchanged, and callers use 86400000 ms (24 hours) or 0. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent service = new Intent("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.action.LOAD", null, this, Audio525888_PlaylistManager.class);
        service.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525888_playlist.json");
        service.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * The item is taken from the adapter at the same index; without it or without a service, only
     * the list's current index moves. The title view is dropped so setTitleText finds it again. An
     * unbound service is bound with the play intent, while a bound one just has its controls
     * redrawn.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(index)) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds this list, whatever its playback state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when there is none. Playback state and
            // current index are stored only when a list exists, and commit writes synchronously.
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == RecyclerView.NO_POSITION) {
                scrollPos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Called with stream metadata, or with TrackMetadata.empty() when the URI had already failed.
     * The lookup state is cleared at once, and the dialog work is posted to handler so it runs on
     * the activity's thread after the caller returns.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 opens.
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    String description;
                    // With metadata, the title gains the stream's description after a blank line,
                    // so title Radio and description Jazz give Radio, two line separators, then
                    // Jazz. The status text lists online or offline, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = (metadata.getDescription().length() > 0) ?
                            (item.title + newLine + newLine + metadata.getDescription()) :
                            item.title;

                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(newLine)
                            .append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)).append(newLine)
                            .append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)).append(newLine)
                            .append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)).append(newLine)
                            .append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                        description = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    trackInfoShoutcast = description;
                    // A stream lookup provides no artist, album or year, so those sections are
                    // blanked and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                    // A stream that gave no status is not asked again.
                    if (metadata == null || metadata == TrackMetadata.empty()) lastBadHtml = item.uri;
                }
            });
        }
    }

    private boolean hasNewHtml(String url) {
        // False for null and for the URI that last returned no metadata: with lastBadHtml set to
        // x, hasNewHtml(x) is false and hasNewHtml(y) is true.
        return url != null && !url.equals(lastBadHtml);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing and while the service holds this list; exactly one of
        // play and pause is visible.
        boolean showPaused = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPaused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPaused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the title first, then any of artist, album and year in brackets joined by commas,
     * then the web link. For example, Song by A from 1999 with a link gives Song (A, 1999)
     * followed by the uri. Without a title only the URI is used, and a null item gives empty text.
     * The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String text = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.hasWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                trackText = text;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Needs mounted external storage and a non-live track. A ringtone also needs a phone radio,
     * while notification and alarm sounds do not. The item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    if (hasCellular() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static String buildAnalyticsEvent() {
        return "audio_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; each caller here passes one of them, and
     * any other value throws.
     */
    private String getSoundTypeName(int type) {
        String s;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    private void setTitleText(String text) {
        // statusText is updated even when the view is missing, so the value that is saved and
        // compared against no_track stays current.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The controls are live only when the service holds this list. With a track, the seek bar
     * maximum is the duration and the title is set only when none or the placeholder is shown. The
     * times are filled, with 0:00 for -1, and progress updates start while playing. Otherwise
     * everything resets to 0:00 and no_track, blinking stops and the rows redraw.
     */
    private void refreshPlayerUi() {
        final SeekBar seekBar = findViewById(R.id.seekbar);
        this.seekBar = seekBar;
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getTrackTitle());
                    }
                    int dur = audioService.getPosition();
                    String text = "0:00";
                    if (dur != -1) {
                        seekBar.setProgress(dur);
                        text = TimeFormat.format(dur);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);
                    dur = audioService.getDuration();
                    setTotalTimeText((dur != -1) ? TimeFormat.format(dur) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it holds this list, but the elapsed text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, or SEQUENTIAL when none is stored; valueOf throws on a stored
     * name that is not in the enum. Only when there are no preferences does it fall back to the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ?
            Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Works like getSavedShuffleMode but for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ?
            Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) :
            null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * SHUFFLE tints the icon with themeColor; any other mode restores the plain shuffle icon in
     * accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void saveShuffleMode(Playlist.ShuffleMode shuffleMode) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
    }

    /**
     * The activity's list is set and shuffled. The service's list gets the mode too, and is
     * shuffled only when hasSameOrder reports an order different from this list's, or when this
     * activity has no list. Menu choices pass a null message and show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        saveShuffleMode(shuffleMode);

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // Active modes are tinted themeColor and OFF is tinted accentColor. ONE_TRACK uses the
            // repeat-one icon; the other modes use the plain repeat icon.
            switch (repeatMode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text, and its text is replaced on each call.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private void saveRepeatMode(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The mode goes to the service, the list, the indicator and the preferences in that order,
        // with the toast last.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        saveRepeatMode(repeatMode);

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void stopBlinking() {
        // Needs the view, since the timer flips its visibility; the view is left visible so a stop
        // between ticks cannot leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds AudioService with the START action and player type 0 unless already bound or binding,
     * and binds the cache service unless bound. Each local receiver is registered once, guarded by
     * its null field, and onStop undoes each step. The controls are drawn from the current state
     * without waiting for the connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app966849.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev546104.app966849.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app966849.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app966849.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app966849.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app966849.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app966849.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app966849.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio525888_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding that is still pending is unbound too, since bindService registered the
        // connection when it was called.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached during this start are dropped and found again on the next one.
        titleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

            } else if ("com.mivorio.dev546104.app966849.SetRingtoneService.ERROR".equals(intentAction)) {

            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded list replaces the
     * activity's list with the saved modes, keeps the service's current track through
     * relistenToCurrentTrack, and refreshes the rows and indicators. NOT_LOADED falls back to
     * expanding, and an ERROR status hides the spinner only for an expanding error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service gets the new list when it has
                // none or still holds the old one.
                boolean updatePlayer = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio525888_PlaylistManager.getCurrentPlaylist();
                if (loaded  != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    relistenToCurrentTrack(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Unlike the expanded path, this one also saves the list, redraws the controls
                    // and restarts blinking when the service is paused on it.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio525888_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    relistenToCurrentTrack(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner shown by expandPlaylist is hidden even when no list came back.
                hideRefreshIcon();
            } else if ("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app966849.Audio525888.PlaylistManager.broadcast.ERROR".equals(action)) {
                String response = intent.getStringExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS");
                if (response != null) {
                    // valueOf throws on a status name that is not in PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(response);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Hands the new playlist to the service, keeping the service's current track when it plays the same list.
        private void relistenToCurrentTrack(Playlist newList) {
            // If the service's list equals the old list, the new list's index is left as it is.
            // Otherwise the new list must be the same as the service's or it is not handed over.
            // In that case its index is set to the service's current track, found by item and then
            // by URI, whenever the service's own index does not point at that track. A service
            // without a list gets the new one directly.
            if (audioService != null && newList != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.resetComparison();
                    if (!serviceList.isEqualTo(playlist)) {
                        if (!serviceList.isSameAs(newList)) {
                            return;
                        }
                        int index = serviceList.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = newList.indexOf(item);
                                if (index == -1) {
                                    index = newList.indexOf(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (newList.isValidIndex(index)) {
                            newList.setCurrentIndex(index);
                        }
                    }
                    // The new list takes the service's playback state before it replaces the list
                    // in the service.
                    newList.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(newList);
                audioService.startIndex = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, but ignores every broadcast unless
     * the service holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app966849.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Stopped resets the seek bar and time and clears a real title, keeping the
                    // no_track placeholder. Paused makes the time blink. Playing and Preparing
                    // stop blinking: Playing redraws all the controls, and Preparing shows the new
                    // title at 0:00.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The rows redraw on each state change so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app966849.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app966849.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev546104.app966849.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track, and while stopped a real title is replaced by empty
                // text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev546104.app966849.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app966849.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * A background pass that reconciles cache entries with the files on disk and with the service.
     * For each playlist item with an entry, a pinned item is unpinned unless NetworkUtils.isWifi()
     * is true and its file exists. A DOWNLOADED item is pinned under those conditions and
     * otherwise reset to NONE. QUEUED items are queued again when downloads are allowed, and
     * PLAYING or STREAMING items become STOPPED unless they are the service's current track on
     * this list. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio525888 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;

            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                boolean useLocal = NetworkUtils.isWifi();
                boolean canDownload = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean playlistSame = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentItem = (playlistSame) ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each item, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0, playListSize = owner.playlist.size(); i < playListSize && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            boolean current = audioItem.matches(currentItem);
                            CacheItem.CacheState state;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    // check path and file
                                    if (!(useLocal &&
                                        owner.audioCacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(item.fileName)).exists())) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useLocal &&
                                        owner.audioCacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        // path and file ok
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // path and/or file bad
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                state = item.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistSame || !current) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current track on this list is marked STREAMING,
                            // PLAYING or PAUSED according to the service's state.
                            if (playlistSame && current) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the service, only the pinned and downloaded file checks run.
                    for (int i = 0, playListSize = owner.playlist.size(); i < playListSize && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    // check path and file
                                    if (!(useLocal &&
                                        owner.audioCacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(item.fileName)).exists())) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useLocal &&
                                        owner.audioCacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        // path and file ok
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // path and/or file bad
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return dirty;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The rows redraw only when the pass changed something and was not canceled.
            Boolean changed = (Boolean)obj;
            if (!isCancelled() && changed && owner.recyclerView != null) {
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

}
