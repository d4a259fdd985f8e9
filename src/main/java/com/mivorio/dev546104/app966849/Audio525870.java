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
 * Acts as click listener for the control buttons and as both PlaylistAdapter callbacks, which is
 * why refreshList passes this three times to the adapter: row taps arrive in onTrackClicked and
 * long presses in onCreateTrackContextMenu, whose chosen items are then handled by
 * onContextItemSelected.
 */
public class Audio525870 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper instance serves every instance of this activity; isParentReachable
     * asks it whether the "material" feature is enabled.
     */
    private static MivorioActivity.ActivityFeatureHelper parentChecker = new MivorioActivity.ActivityFeatureHelper();

    // Request code for the system "modify system settings" screen.
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Dialog IDs.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown by onContextItemSelected for a track-info request; onPrepareDialog starts the lookup
     * for this id and showTrackInfo replaces it with DIALOG_TRACK_INFO, so the two ids must stay
     * distinct.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Holds -1 until onCreate resolves it through AppLabelUtil; both share actions use it to name
     * the app when there is no track text.
     */
    int appNameRes = -1;
    /**
     * Holds the pending sound kind, 1 ringtone, 2 notification, 3 alarm, between a permission
     * prompt and its answer, and doubles as the request code passed to requestPermissions; -1
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that waits together with permissionRequestCode; the two are reset to -1 together
     * when a request ends.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showMessage and reused, so a new message replaces the text of the one
     * toast rather than queueing another.
     */
    private Toast toast = null;

    /**
     * Background colour last received by onToolbarSwatchReady and applied to the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Colour for the play, pause, previous and next icons and for the title and time texts;
     * applyThemeColors replaces this initial value when the toolbar theme attribute resolves or a
     * swatch arrives.
     */
    private int accentColor = -536870913;
    /**
     * Colour for the shuffle and repeat icons in their inactive state; applyThemeColors sets it
     * from accentColor, or from the theme's hint colour when the toolbar theme resolves.
     */
    private int iconColor = -536870913;

    /**
     * True between onServiceConnected and onStop or a disconnect; bindPending covers the time
     * between bindService and the connection.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued and not cleared on connect, so onStart does not issue a
     * second bind while one is in flight and onStop unbinds even if the connection never arrived.
     */
    private boolean bindPending = false;

    /**
     * These flags gate which long-press menu items are added and which actions
     * onContextItemSelected carries out; shareMenuEnabled decides whether the toolbar share item
     * is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by the blinker's runnable on each tick; the current-time view is shown when it was
     * true and hidden when it was false.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables that
     * showTrackInfo posts from metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra, or -1; onServiceConnected or
     * refreshList plays it once both a playlist and the service exist, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The list the adapter draws; it may be replaced by the service's instance on connect or by
     * the list the playlist manager broadcasts as loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle; it is kept in saved state and compared against the
     * no-track string to decide whether a title may be overwritten.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * On connect the UI is refreshed first, then the activity's list is reconciled with the
     * service's, then any pending auto-play starts, and the mode icons are updated last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder that holds the service in its service field; the
            // result can be null, which is why every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            // bindPending is left as it is; onStop unbinds when either flag is set.
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it reflects whether the service's
            // list already matches ours.
            refreshPlaybackUi();

            // Reopening onto a list the service holds paused starts the same current-time blink
            // that a Paused broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If we have a playlist, see if the service has an updated one.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service list counts as no list, so ours replaces it.
                if (serviceList == null || serviceList.size() == 0) {
                    // If not, push ours to the service without playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's object makes our list and the service's one instance,
                    // so current index and mode changes made through either reference are seen by
                    // both.
                    playlist = serviceList;
                    // Resetting startIndex to 0 and auto-play to false matches the other places in
                    // this class that hand a list to the service without starting it.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter still holds the old object, so it is pointed at the adopted list
                    // to draw from the same data.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending AutoPlayTrack index takes priority over refreshPending; both are
                // consumed here so refreshList does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // Without an explicit index, a pending refresh starts from the first track.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons follow the modes saved in preferences, not the service's modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its reference, so code guarded only by audioService != null can
            // still reach a disconnected service.
            serviceBound = false;
        }
    };

    private AudioCacheApi cacheApi;
    /**
     * Null until the cache service connects; the download, cache and delete actions fall back to
     * starting AudioCacheService with an Intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            // The cache service is given its file names before the sync task starts, so the task
            // works on the entries these calls set up.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio525870_cache.dat");
            // A new task is built for each connection because an AsyncTask can run only once;
            // owner is set before execute since doInBackground reads the playlist and both
            // services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio525870.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheApi are cleared here; audioCacheService keeps its
            // last reference.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick toggles the current-time text between visible and hidden; startBlinking and
     * stopBlinking start and end the ticks, and stopBlinking leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until setCurrentTimeText has looked the view up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Cleared in onStop and looked up again by refreshPlaybackUi or resetProgress, so
     * progressUpdater stops touching it while the activity is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog from the
     * trackInfo fields below.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text; captured while the dialog shows, reset to 0 for a new
     * report, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These texts are written by fillTrackInfo and kept in saved state, so a recreated activity
     * can refill the dialog without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose information is being fetched; it is saved as a Parcelable so a lookup running at
     * teardown is noticed on restore, and it is cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; set in onPrepareDialog and cancelled by the progress dialog's
     * cancel listener or by onDestroy.
     */
    TrackInfoTask infoTask;
    // Last stream address that returned no info.
    volatile String lastBadHtml;

    /**
     * Looked up lazily and reused; updatePlayPauseVisibility shows exactly one of this pair.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the track arrays name a source that must be expanded; such a list is loaded from
     * or saved to Audio525870_playlist.json by the playlist manager instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point that has both a playlist and a service starts track 0; onCreate
     * clears it.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and null again when the refresh action is removed from
     * the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was wanted before the menu existed; onCreateOptionsMenu then
     * calls updateRefreshProgress.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; it follows playlistExpandable and
     * survives recreation through saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; its OK and cancel handlers clear it, and
     * onSaveInstanceState reads the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Obtained in onCreate; the three receivers are registered with it in onStart and unregistered
     * in onStop, so broadcasts are handled only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The running cache sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names held in the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reported reachable only when the shared helper finds the "material" feature enabled for
        // this activity.
        return parentChecker.isFeatureEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525870_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * @return True if the activity should set the custom themed color for the title bar.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Left empty without a super call, so the superclass version does not run when the user
     * leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525870_activity_title);

        // The controls layout is inflated into the music_controls stub; -1 equals View.NO_ID, so
        // the inflated root keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if missing and each one is optional, so a layout without
        // one of them just loses that control.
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

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set when saved state holds a track-info lookup in progress; together with
        // showingTrackInfo it makes the list load below ignore the file's age.
        boolean returningStateFromBackground = false;

        recyclerView = findViewById(R.id.recycler);
        // Adapter changes cannot alter the RecyclerView's own size, which lets it skip a full
        // layout on data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppLabelUtil.getAppNameRes(this);
        }

        // Each key read here must match the key written in onSaveInstanceState; a missing key
        // yields null, false or the given default.
        if (savedInstanceState != null) {
            boolean showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Only the item is restored here; no lookup task is started in onCreate.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                returningStateFromBackground = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags come back as saved; the branch below may recompute the expandable
            // flags.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check other intents for additional data.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; the index is played once the service connects or the
            // list is shown.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        if (intent != null) {
            intent.getBooleanExtra("fromNotification", false);
        }

        // A restart request is not carried over from an earlier instance.
        refreshPending = false;
        // If the manager is already loading or expanding, no new load is started; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the list to
        // PlaylistManagerReceiver.
        if (!Audio525870_PlaylistManager.isLoadingOrExpanding(this)) {
            // A feed in the track arrays means the list is expandable: it is loaded from file and
            // the refresh action is shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525870_track_types, R.array.Audio525870_track_files);
            if (playlistExpandable) {
                // The load below uses 86400000 ms, which is 24 hours, as the maximum age on a
                // normal start; if the manager answers PLAYLIST_NOT_LOADED, the receiver expands
                // the list instead.
                needRefreshAction = true;

                // When restoring with track info pending, load without an age limit.
                loadPlaylistFromFile(showingTrackInfo || returningStateFromBackground ? 0L : 86400000L);
            } else {
                // A plain list is built at once from the four parallel resource arrays with the
                // saved shuffle and repeat modes, using the same id that expandPlaylist gives an
                // expanded list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio525870/playlist_966849_546104_525870";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio525870_track_files,
                        R.array.Audio525870_track_titles,
                        R.array.Audio525870_track_descriptions,
                        R.array.Audio525870_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches or updates the adapter, restores the scroll row and may start a pending
                // auto-play track.
                refreshList();
            }
        } else {
            // On a restore the saved expandable flags are kept; on a fresh start they are computed
            // here because the branch above was skipped.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio525870_track_types, R.array.Audio525870_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check to see if the playlist manager has a refresh pending,
            // if so update the progress actionbar.
            if (Audio525870_PlaylistManager.isExpanding(this)) {
                // Shows the spinner on the refresh item now, or marks it for onCreateOptionsMenu
                // if the menu does not exist yet.
                updateRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this call later.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        // Rotation is read only when the window manager returns a display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Update our color accents to default values.
        applyThemeColors(-1);
    }

    /**
     * Update our accent colors in light of a theme change.
     * @param swatch The new swatch to use for text colors, or -1 for the default.
     */
    private void applyThemeColors(int swatch) {

        // With -1 the text colour of the toolbar theme becomes the accent; if that theme attribute
        // does not resolve, accentColor keeps its previous value. A real swatch, as passed by
        // onToolbarSwatchReady, is used as it is.
        if (swatch == -1) {
            int themeColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeColorId != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeColorId));

                accentColor = swatch;
            }
        } else {
            accentColor = swatch;
        }

        // iconColor starts equal to the accent and becomes a hint colour derived from it when the
        // toolbar theme resolves; updateShuffleIcon and updateRepeatIcon switch an active mode to
        // accentColor.
        iconColor = accentColor;
        int toolbarThemeColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeColorId != 0) {
            iconColor = ThemeUtils.getHintColor(ThemeUtils.getThemedContext(this, toolbarThemeColorId), accentColor);
        }

        // Each view is optional; a missing one is skipped.
        final ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        final TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        final ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // These two get iconColor here; updateShuffleIcon and updateRepeatIcon later recolour them
        // by mode.
        final ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Expects RingtoneManager constants: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and TYPE_ALARM
     * is 4, so an alarm arrives here as 4 even though the menu and permission codes number it 3.
     * Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A missing TelephonyManager counts as phone service; only a manager reporting
     * PHONE_TYPE_NONE, as on a device without a cellular radio, gives false, which hides the
     * ringtone item and makes setTrackAsSound refuse a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the request first so every later path, the rationale dialog, the system permission
     * answer or the settings round-trip, can tell which sound and track it was for. With storage
     * permission already granted, the sound is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user is asked first; only OK
            // continues to the system prompt, and any other choice or a cancel clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio525870.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The sound kind doubles as the request code, so onRequestPermissionsResult can
                // tell from code 1, 2 or 3 which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the internal codes to RingtoneManager types, e.g. code 3 becomes TYPE_ALARM,
            // which is 4; any other code sets nothing.
            switch (type) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this activity's storage requests, and the track index comes from
        // pendingTrackIndex, stored before the prompt; other codes go to the superclass.
        switch (requestCode) {
            case 1:
                // If the request is aborted, we will receive an empty permission list.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If the request is aborted, we will receive an empty permission list.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If the request is aborted, we will receive an empty permission list.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including ones passed to the superclass, so onActivityResult
        // cannot resume a request that has already been answered.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * From API 23 the system reports whether this app may modify system settings; on earlier
     * versions true is returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then asks the user; OK opens the system write-settings screen with
     * REQUEST_CODE_WRITE_SETTINGS, and onActivityResult resumes the request when that screen
     * returns.
     */
    private void requestWriteSettingsAccess(final int type, int index) {

        permissionRequestCode = type;
        pendingTrackIndex = index;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The Uri names the package whose write-settings switch the system
                                // screen opens.
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app966849"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that a ringtone is only set with phone service; the
     * first failing check shows a toast and stops. The work itself is done by SetRingtoneService,
     * which receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range index gives null here and ends in the could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the write-settings round-trip is handled here; if access is now granted and a request
     * is pending, it re-enters setRingtoneWithPermission, which goes on to the storage permission
     * step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission was granted.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission was not granted.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Records the first fully visible row, which refreshList scrolls back to.
        savePlaybackState();
        retainingInstance = false;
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
        // Keys written here must match those read in onCreate; the track-info texts are saved
        // whether or not the dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists;
        // otherwise no offset is written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is going through a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout to the base class.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        // The lookup task is asked to stop, with interruption allowed, and the pending item is
        // dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Releases what onStart acquired: the cache sync task, both service bindings and the three
        // receivers; the cached title and seek views are dropped so they are looked up again after
        // a restart.
        super.onStop();

        // An expandable list is saved on stop unless the playlist manager reports it is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audio525870_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Includes a bind that was issued but has not connected yet, since bindService registered
        // the connection either way.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing titleView makes the next refreshPlaybackUi rewrite the title; clearing seekBar
        // stops progressUpdater from rescheduling.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so no deferred spinner remains after the stop.
        stopRefreshProgress();
    }

    @Override
    protected void onStart() {
        // Mirrors onStop: reads the player type, binds both services, registers the receivers and
        // redraws the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The guard keeps a second bind from being issued while one is pending or held.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent bindIntent = new Intent("com.mivorio.dev546104.app966849.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Once bound, the cache connection starts a CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev546104.app966849.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver acts on these actions only while our list is the one in the service.
        if (audioServiceReceiver == null) {
            // Register the intents we are interested in receiving.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev546104.app966849.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app966849.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app966849.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app966849.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app966849.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver to receive the specified broadcasts.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app966849.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, save, expand and error results from the playlist manager; the receiver takes
            // no action on PLAYLIST_SAVED.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case this shows the no-track state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onDelayedAdLoad() {
        // Shows the banner again once the base class reports that ads may load.
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * Called when the toolbar color has changed.
     * @param primaryColor The toolbar background color, or -1 if none.
     * @param color The swatch for the text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int color) {

        // A -1 background leaves the bar colour unchanged; the text swatch goes on to
        // applyThemeColors, where -1 again means the theme default.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * Swaps the refresh item's icon for the refresh_progress layout. The flag ends true only when
     * there is no item yet, so onCreateOptionsMenu repeats the call once the item exists.
     */
    private void updateRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }

        // If we don't have the option at this time, we will display it later.
        startProgressWhenReady = (refreshMenuItem == null);
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner.
     */
    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Draws one of two states. When the service holds our list, the seek bar is enabled and filled
     * from the service's duration and position, and progressUpdater is scheduled while it plays;
     * otherwise the bar, times and title are reset to 0:00 and the no-track text, blinking stops
     * and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // status is set or the status is the no-track text; playTrackAt clears
                    // titleView to force this for a new track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // -1 means the service has no position; it shows as 0 and 0:00.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If we are playing, keep updating the playback position.
                    if (audioService.isPlaying()) {
                        // One update is scheduled 1000 ms ahead; progressUpdater then reschedules
                        // itself for as long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Assign the listener
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                // Only drags by the user seek, since the setProgress calls made in
                                // this class report fromUser false; a drag while another list is
                                // in the service moves only the time text.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }
                );

                // Passes the service's playing flag; updatePlayPauseVisibility also requires our
                // list to be the service's.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                // The rows are redrawn to match the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the current-time toggling used while the service is paused on our list.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Without a current-time view nothing is stopped; otherwise the view is forced visible,
        // since the last tick may have hidden it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also looks the seek bar up again after onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        // The icons follow the saved preferences, which applyShuffleMode and applyRepeatMode
        // write.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    private SharedPreferences getAudioPreferences() {
        // A private preferences file for the modes, separate from getPreferences, which holds the
        // scroll row and playback state.
        return getSharedPreferences("com.mivorio.dev546104.app966849.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, and Enum.valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode constant; it never returns null, so the fallback chain of playlist,
     * service and OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode newMode = null;
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            newMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.repeatMode;
            } else if (audioService != null) {
                newMode = audioService.getRepeatMode();
            } else {
                newMode = Playlist.RepeatMode.OFF;
            }
        }

        return newMode;
    }

    /**
     * Same scheme as getSavedRepeatMode: SEQUENTIAL is the stored default, and the playlist, the
     * service and SEQUENTIAL are fallbacks only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode newMode = null;
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            newMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newMode = audioService.getShuffleMode();
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newMode;
    }

    /**
     * Creates the adapter on the first call and otherwise points it at the current playlist,
     * scrolls to the saved row, and then acts on a pending auto-play request when both a playlist
     * and a service exist.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_audio525870));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // If we have a saved position, move to that.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 when no position has been saved yet.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on a different list.
                if (audioService.isStopped()
                        || (audioService.isPaused()) && !playlistInService) {
                    // E.g. AutoPlayTrack 3 with the service stopped plays track 3; with the
                    // service playing any list, nothing starts.
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started, so a launch request is acted on at most
                // once.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()) && !playlistInService) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so the clearing of refreshPending below is skipped.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Marks the position as current in our list, then, when the service exists and the adapter has
     * an item there, hands the whole list to the service and starts that index through a play
     * Intent. Without a service only the current index changes.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist; a missing adapter or item stops here.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (item != null) {
            if (audioService != null) {

                // Set the playlist on the service.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Start the playback.
                final Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Forces the next refreshPlaybackUi to take the new track's title from the
                // service.
                titleView = null;

                // When not bound, the play Intent doubles as the bind Intent, and the connection
                // refreshes the UI on connect.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True when the service's list isSameAs ours, whatever the playback state; a paused or stopped
     * service holding our list counts too.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setTrackTitle(String title) {

        // statusText is updated even when no title view exists, so the text is still saved and
        // restored.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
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
     * False for a null service or a null or empty name; otherwise the file at the service's path
     * for that name must exist. CacheSyncTask calls this on its background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Pushes a newly loaded list to the service while keeping playback in step. If the service's
     * list differs from our current one and is not the same list as newList, the service keeps its
     * own list and nothing is pushed. Otherwise the service's current track is located in newList,
     * its playback state is copied across, and newList is handed to the service.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // The service list's current index is reused when its item is the service's
                    // current item; otherwise that item is searched in newList, first as an item
                    // and then by uri.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // See if the new playlist has our current item.
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // E.g. the service is at index 2 but its item now sits at 5 in newList:
                    // indexOf returns 5 and newList becomes current at 5; -1 leaves newList's
                    // index as it was.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // Copied even when the lists are equal, so newList reports the service's playback
                // state.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon in iconColor; SHUFFLE keeps the current
     * drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on our list and on the service's, stores it and shows the message. Switching
     * to SEQUENTIAL only sets the mode; no reordering call is made here.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when hasSameOrder says its order differs from
            // ours, or when we have no list.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, and getSavedShuffleMode reads the new value from
                // here on.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {

        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;

            switch (newMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set after the switch replaces this one, so ALL_TRACKS ends
                    // tinted with accentColor.
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, our list, the icon and the preference in that order, then shows the
     * message if one is given.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries follow the saved
     * modes even after the buttons changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update the shuffle state.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the on entry.
                Playlist.ShuffleMode sharedShuffleMode = getSavedShuffleMode();
                MenuItem item = subMenu.findItem(
                        sharedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                              ? R.id.shuffle_mode_off
                              : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Update the repeat state.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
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

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share becomes a toolbar action or is removed; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is applied now.
     * The base class finishes with its own three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true; items left unconsumed go to the superclass, including both
     * shuffle entries, which set the mode here and still report unconsumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        boolean consume = true;

        switch (itemId) {

            // Sends the service's stop action; without a service the item is still consumed.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.repeat_mode_off:
                // The repeat entries need a playlist; without one they go to the superclass.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consume = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consume = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consume = false;
                }
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consume = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consume = false;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, and expandPlaylist starts the refresh
                // spinner.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consume = true;
                break;

            // Text comes from the service's current track when it has one, otherwise from our
            // list's current item, and a web-link item adds its uri; with no text at all it falls
            // back to naming the app.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabelUtil.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
            }
                break;

            case R.id.goto_current_track:
                // Only a toast is shown for this item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;

            default:
                consume = false;
                break;
        }

        if (!consume) {
            boolean retVal = super.onOptionsItemSelected(item);
            return retVal;
        }

        return true;
    }

    /**
     * For an expandable list the manager's saved status decides the refresh: EXPANDED expands
     * again and SAVED reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the list if we need to.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio525870_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    /**
     * Routes each control: play, pause and stop send service actions; previous and next send
     * service actions when our list is in the service and otherwise only move our list's current
     * index and redraw the rows; shuffle toggles and repeat cycles modes.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {

            // Play hands our list to the service and starts at our current index, or at 0 without
            // a list.
            if (audioService != null) {

                // Set the playlist on the service.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // isCurrentPlaylistPlaying has already checked that audioService is not null.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                // Preview the previous track in the UI.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                // Preview the next track in the UI list.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Advance the shuffle state.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            // A two-state toggle based on the saved mode, so it works before the service connects.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Advance the repeat state.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (repeatMode) {
                case OFF: {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK: {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS: {
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * The pause button shows only when the service is playing and holds our list; in every other
     * case play shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {

        boolean isThisList = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isThisList ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isThisList ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs on the seek bar's message queue every 1000 ms while the service plays; the chain ends
     * when playback stops, when the service is gone or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        // A -1 position goes to setProgress, which ProgressBar clamps to its
                        // minimum, while the text shows 0:00.
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onTrackClicked(final int trackIndex) {

        boolean skip = (trackIndex < 0);
        if (skip) {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action in the group id and the track index in the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added without a playlist or for an invalid index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info is offered only when the item exists.
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs phone service as well as its flag.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index stored by onCreateTrackContextMenu; -1 goes straight to
        // the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // The group id selects the action; unknown groups go to the superclass and handled
            // ones return true.
            int mode = item.getGroupId();

            switch (mode) {
                case 1: // Ringtone.
                    if (ringtoneEnabled) {
                        // Write-settings access comes first, and once it is granted the storage
                        // permission step follows in setRingtoneWithPermission; the ringtone,
                        // notification and alarm cases differ only in the code 1, 2 or 3.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsAccess(1, trackIndex);
                        }
                    }
                    break;

                case 2: // Notification Sound.
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsAccess(2, trackIndex);
                        }
                    }
                    break;

                case 3: // Alarm.
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsAccess(3, trackIndex);
                        }
                    }
                    break;

                case 4: // Share.
                {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Share builds the text from the chosen row, with the app name as
                            // fallback when that text is empty.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {

                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppLabelUtil.getAppName(this, appNameRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                case 11: // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams are fetched.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one with an equal Intent, which Android would return
                            // unchanged with flags 0.
                            int requestCode = IdGenerator.nextId();

                            Playlist newList = playlist;
                            String trackTitle = audioItem.title;

                            final Intent playIntent =
                                    new Intent("com.mivorio.dev546104.app966849.audio.action.PLAY",
                                            null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);

                            if (newList != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_ID", newList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_MANAGER_PREFIX", Audio525870_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app966849.extra.TITLE", trackTitle);
                            }

                            // The load request for the saved playlist file travels inside the play
                            // Intent as a PendingIntent with its own fresh request code.
                            final Intent loadIntent = Audio525870_PlaylistManager.createLoadIntent(this, "Audio525870_playlist.json");
                            PendingIntent pIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_LOAD_INTENT", pIntent);

                            // Now the latest intent to play the selected track.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {

                                // The bound cache service downloads directly, holding the play
                                // PendingIntent for afterwards; unbound, the same request goes out
                                // as a DOWNLOAD Intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // getService returned null, so nothing is downloaded.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // Cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Queues the download without playing; unbound, a DOWNLOAD Intent with
                            // AUTOPLAY false is sent instead.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download.
                    // Needs the bound cache service; there is no Intent fallback for cancelling.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:     // Set play action.
                // Both groups play the chosen row.
                case 15: {
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16:  // Set pause action.
                    // Pause acts only when our list is in the service and this row is its current
                    // track; the stop case below uses the same test.
                    if (audioService != null && playlist != null) {
                        boolean isThisList = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex);

                        if (isThisList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent
                                    = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:    // Set stop action.
                    if (audioService != null && playlist != null) {
                        boolean isThisList = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex);

                        if (isThisList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                {
                    // Set position to start.
                    boolean update = false;
                    // For the current track of our list in the service, playback seeks to 0 and
                    // the cached position is reset; for any other row only the cached position is
                    // reset, and only with the cache service bound. The rows are redrawn when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean isThisList = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex);

                        if (isThisList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                            }
                            update = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                                update = true;
                            }
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: // Delete.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Bound, the item is deleted directly; otherwise the request goes out
                            // as a DELETE Intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case 6: // Track info.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Stored so onPrepareDialog knows which item to look up when the
                            // progress dialog appears.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Forms the text placed inside the listening_to string: the title plus a bracket of whichever
     * of artist, album and year are set, then the uri for a web link. E.g. title "Blue", artist
     * "Ann", no album and year "1999" give "Blue (Ann, 1999)". Without a title the uri alone is
     * used, and a null item leaves the inner text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(item.title).append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                } else {
                    sb.append(item.title);
                }
                if (item.hasWebLink()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }

        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces ours with the saved
     * modes and is synced to the service; a list that could not be loaded is expanded anew; among
     * the error statuses only an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isThisList;
            Playlist newList;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            String action = intent.getAction();
            if ("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one: true when the service exists and holds no list or the same list as
                // ours.
                isThisList = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                newList = Audio525870_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The saved modes override those stored in the file, so the buttons and the
                    // list agree.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIcons();

                    // The reloaded list is handed back to the manager to save at once.
                    savePlaylist();

                    // The service's list matched our old one, so it receives the new list too.
                    if (isThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the UI to reflect the actual state of the service.
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable file, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case, except that no save is started here: expandPlaylist
                // already asked the manager to save after expanding.
                isThisList = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                newList = Audio525870_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIcons();

                    if (isThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the spinner whether or not a list came back.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant, or valueOf below throws
                // IllegalArgumentException.
                String status = intent.getStringExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while our list is the service's
     * list, so playback of another list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            String stateString;
            String text;
            int position;
            if ("com.mivorio.dev546104.app966849.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant for valueOf.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // Preparing already shows the pause button, so the controls change before
                        // playback starts.
                        updatePlayPauseVisibility(true);
                        stopBlinking();

                        // Reset the UI elements.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped: {
                        resetProgress();

                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        // Clear the status text unless it is the no-track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;

                    case Playing:
                        // Redraws everything from the service, which also restarts
                        // progressUpdater.
                        refreshPlaybackUi();

                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);

                        // When "Paused" we start blinking.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after each state change; the other actions return without
                // it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.mivorio.dev546104.app966849.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    position = intent.getIntExtra("com.mivorio.dev546104.app966849.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            } else if ("com.mivorio.dev546104.app966849.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; while the service is stopped, a new text
                // is blanked when the current title is something other than the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
                return;
            } else if ("com.mivorio.dev546104.app966849.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev546104.app966849.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it.
                text = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
                return;
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries for our rows in line with local
     * files, network and playback: pinned entries lacking Wi-Fi or their file lose the pin,
     * unpinned downloaded ones gain it when both hold or drop back to NONE, queued ones are queued
     * again while downloads are allowed, and stale playing entries become STOPPED. With a service,
     * the current track of our list is marked PLAYING, STREAMING or PAUSED. It returns whether any
     * entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio525870 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean updated = false;
            // Reads the activity's fields from the worker thread; owner must be set before
            // execute.
            final Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                boolean wifi = NetworkUtils.isWifi();
                boolean online = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    final boolean isThisList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list is in the service, each row is matched against
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentItem = (isThisList ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = owner.playlist.size();
                    // isCancelled is checked per row, so the cancel in onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean isSameTrack = item.matches(currentItem);

                            if (owner.audioCacheService.hasItem(key)) {

                                final CacheItem cItem = owner.audioCacheService.getItem(key);

                                // A pinned item without a local file loses its flag.
                                if (cItem.pinned) {
                                    if (!(wifi && owner.cacheFileExists(cItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && owner.cacheFileExists(cItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                final CacheItem.CacheState state = cItem.state;
                                // E.g. a QUEUED entry is queued again only while downloads are
                                // allowed and the item is downloadable and not live.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisList || !isSameTrack)) {
                                    // An entry marked playing or streaming that is not the current
                                    // track of our list in the service is set to STOPPED.
                                    owner.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Runs whether or not the row has a cache entry; a service that is
                            // neither playing nor paused changes nothing here.
                            if (isThisList && isSameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin rules are applied; playback states are left
                    // as they are.
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;

                            if (owner.audioCacheService.hasItem(key)) {

                                final CacheItem cItem = owner.audioCacheService.getItem(key);

                                // A pinned item without a local file loses its flag.
                                if (cItem.pinned) {
                                    if (wifi && owner.cacheFileExists(cItem.fileName)) {
                                        // continue skips rows that need no change, so updated is
                                        // not set for them.
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && owner.cacheFileExists(cItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The Boolean from doInBackground; a cancelled task or a pass with no change redraws
            // nothing.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing ageLimit as the maximum age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(final long ageLimit) {
        final Intent loadIntent = new Intent("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.action.LOAD", null, this, Audio525870_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525870_playlist.json");
        loadIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(loadIntent);
    }

    /**
     * Hands the manager a list built with the activity's id and saved modes but no resource
     * arrays, then asks it to fill that list from the four arrays and save it to the JSON file;
     * the result arrives as PLAYLIST_EXPANDED or ERROR. The spinner starts right away.
     */
    private void expandPlaylist() {

        final Intent expandIntent = new Intent("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525870_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525870/playlist_966849_546104_525870";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio525870_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525870_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525870_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525870_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525870_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525870_playlist.json");
        expandIntent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        updateRefreshProgress();
    }

    /**
     * The manager saves its current list, so ours is set as current before the SAVE Intent is
     * sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525870.PlaylistManager.action.SAVE", null, this, Audio525870_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525870_playlist.json");
        Audio525870_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row for refreshList, plus the list's playback state name and
     * current index.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. with an empty list, so row 0 is stored
            // instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * For DIALOG_TRACK_INFO the dialog is filled from the trackInfo fields, hiding each section
     * whose text is empty; for DIALOG_GETTING_TRACK_INFO a lookup suited to pendingItem's kind is
     * started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        // An empty title shows track_has_no_title.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each section, its heading, line and text, is shown only when its text is
                    // non-empty.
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
                                // Posted so the saved offset is applied after the text has been
                                // laid out, when the scroll view has content to move within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Live streams go to StreamMetadataTask unless this address already returned
                // nothing; assets open a file descriptor first; anything else goes to
                // FileMetadataTask. Each task reports back through the callback built with this
                // activity and the item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;

                            final Audio525870TrackLoadCallback callback = new Audio525870TrackLoadCallback(this, item);
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            infoTask = streamTask;

                            streamTask.execute(new String[] { item.uri });
                        } else {
                            // The last address that gave no data is not asked again; an empty
                            // report shows at once.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        final Audio525870TrackInfoCallback callback = new Audio525870TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;

                            AssetFileDescriptor assetFile;
                            try {
                                String assetName = item.uri;
                                String subFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset name, e.g. folder
                                // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if (subFolder != null && !"".equals(subFolder)) {
                                    assetName = subFolder + "/" + assetName;
                                }
                                assetFile = getAssets().openFd(assetName);
                            } catch (IOException assetsEx) {
                                assetsEx.printStackTrace();

                                // A missing asset clears the lookup, then two posted runnables
                                // show the track info without metadata and a message naming the
                                // asset.
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio525870ShowTrackInfoRunnable(this, item));
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String format = getString(R.string.metadata_unable_to_find_asset);
                                            String message = String.format(format, item.uri);
                                            showMessage(message);
                                        }
                                    });
                                }

                                // Leaves the switch without executing the task.
                                break;
                            }

                            assetTask.execute(new AssetFileDescriptor[] { assetFile });
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            infoTask = fileTask;

                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Nothing to look up: the progress dialog is removed on the next loop, with a message.
                    if (handler != null) {
                        handler.post(new Audio525870ToastErrorRunnable(this));
                    }
                }
            }

            default:
                break;
        }
    }

    /**
     * Called once per id until removeDialog; prepareTrackInfoDialog removes the info dialog so the
     * next show inflates a fresh view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from reading the
                                // dialog's scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {

                // Starting task to get track info. Create progress dialog.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling by back or an outside touch stops the task and removes the dialog so
                // the next request creates a fresh one; with no task running nothing is done.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * False for a null address; otherwise true unless it is the last address that returned no
     * data. While lastBadHtml is null, any non-null address counts as different.
     */
    private boolean isDifferentFromLastHtml(String file) {

        return (file != null && !file.equals(lastBadHtml));
    }

    private void showMessage(String message) {

        // Null or empty text shows nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** The track info opens at its top. */
    void showTrackInfoSpinner() {
        trackInfoScrollY = 0;
    }

    /** The lookup is over, so no pending one is saved. */
    void hideGetTrackInfoSpinner() {
        infoTask = null;
        pendingItem = null;
    }

    /** The dialog is made anew for the track's info. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Builds the dialog texts. With metadata, the title gains the stream description after a blank
     * line and the status block lists online state, current and unique listeners, peak listeners,
     * maximum listeners and bitrate on five lines; without metadata only the item title is used
     * and the block is empty. Artist, album and year are cleared and the description comes from
     * the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // TrackMetadata.empty() is compared by reference.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = metadata.getDescription().length() > 0
                    ? item.title + nl + nl + metadata.getDescription()
                    : item.title;

            StringBuilder sb = new StringBuilder();
            sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(nl);
            sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            shoutcastText = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once on the calling thread, then swaps the progress dialog for
     * the info dialog on the UI thread through handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        infoTask = null;
        pendingItem = null;

        // Show the report on the UI thread.
        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Dismiss the progress dialog, show the report.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, metadata);
                    // A new report opens at the top, not at an earlier saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                    // A stream that gave no status is not asked again.
                    if (metadata == null || metadata == TrackMetadata.empty()) lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showChoiceDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
}
