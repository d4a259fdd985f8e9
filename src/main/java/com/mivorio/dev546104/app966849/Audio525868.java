/*
 * Shows a fixed set of audio tracks as a list with a player bar, and drives playback, caching,
 * sharing and ringtone setting through services. onCreate builds the playlist from resource
 * arrays, or asks Audio525868_PlaylistManager to load or expand it. onStart binds AudioService and
 * AudioCacheService and registers three local receivers; onStop saves the playlist and then undoes
 * all of that. Once AudioService connects, the activity and the service settle on one Playlist.
 * User actions then go to the service as intents, and state comes back as broadcasts and through a
 * once-a-second progress poll. Track details, permission steps and playlist reloads span several
 * callbacks and keep their state in the pending, trackInfo and refresh fields.
 */
package com.mivorio.dev546104.app966849;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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

public class Audio525868 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Tint for the play, pause, previous and next buttons, the title and time texts, and an active
     * shuffle or repeat indicator. applyThemeColors replaces the starting value with the toolbar
     * theme's text color, or with the swatch color passed in from onToolbarSwatchReady.
     */
    private int primaryTint = 0xDFFFFFFF;
    private static boolean enabledByDefault = true;
    /**
     * Each of these four flags gates one track context-menu entry in two places.
     * onCreateTrackContextMenu adds the entry only when the flag is set, and onContextItemSelected
     * acts on groups 1 to 4 only when it is set. Clearing a flag therefore hides and disables that
     * action together.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu. When true,
     * the item is pinned to the action bar with its share icon.
     */
    private boolean showShareAction = true;
    /**
     * serviceBound turns true in onServiceConnected; bindPending turns true as soon as bindService
     * is issued. onStart binds only when both are false. onStop unbinds when either is true and
     * clears both, so a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private static MivorioActivity.ActivityFeatureHelper parentChecker = new MivorioActivity.ActivityFeatureHelper();
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from AppLabelUtil, and the share paths use it
     * to name the app when a track yields no text.
     */
    int appNameRes = -1;
    /**
     * Null until the matching ServiceConnection reports a connection. audioService is cleared only
     * in onDestroy, so between onStop and the next connection it can still point at the last
     * service.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the refresh action stays in the menu. While it is null,
     * startRefreshAnimation just marks the animation as pending.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;       // used during options menu creation
    /**
     * True when the playlist can be expanded, which keeps the refresh item in the options menu. It
     * is saved and restored with the instance state, so a recreated activity keeps the item.
     */
    private boolean refreshNeeded;
    protected RecyclerView recyclerView;
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is meant to be open. The dialog's OK and cancel
     * handlers clear it, onSaveInstanceState stores it, and onPrepareDialog fills the dialog only
     * while it is set.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    /**
     * One-shot autoplay requests. autoPlayTrack comes from the launching intent's AutoPlayTrack
     * extra and is -1 when none was given. Whichever of onServiceConnected and updateAdapter first
     * has both a playlist and a service serves the request and clears it.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether a newer title may replace it.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The activity's playlist. onServiceConnected can swap it for the service's instance, and
     * PlaylistManagerReceiver for the manager's instance. Any other reference to the old object
     * then goes stale.
     */
    private Playlist playlist;
    /**
     * A ringtone request in flight: the menu group (1 ringtone, 2 notification, 3 alarm) and the
     * track position, or -1 for none. Both survive the settings round trip and the permission
     * dialog, and every end of the flow resets them to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of a toast still on
     * screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Dimmer tint for the shuffle and repeat indicators when the mode is off. applyThemeColors
     * derives it from the toolbar theme's hint color and falls back to primaryTint.
     */
    private int indicatorTint = 0xDFFFFFFF;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its Runnables run on the main thread. The track-info paths
     * post through it to touch dialogs and fields from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Uri of the last live stream whose info lookup gave no metadata. isNewHtml returns false for
     * it, so that stream is not queried again. It is written to the saved state under the
     * LastBad7Html key and read back in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * The track whose details are being fetched, and the task fetching them. Both are set while
     * progress dialog 3 is up. They are cleared when results arrive, when the dialog is cancelled
     * and in onDestroy, and pendingItem is also parcelled into the saved state.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Reconciles playlists when AudioService connects. If the service already holds a
        // non-empty playlist that isSameAs ours, the activity adopts the service's instance so the
        // list shows its current index and state. If the service holds nothing or an empty list,
        // ours is handed over. A different non-empty playlist in the service is left alone. In
        // every case a pending autoplay request is then served.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // The player bar is redrawn before the playlists are reconciled, so the seek bar,
            // times and buttons reflect the service's state as soon as it is reachable.
            refreshPlayerUi();
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        // startIndex is reset and autoplay turned off wherever this class hands a
                        // playlist to the service, so playback starts only from an explicit play
                        // request.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over autoPlayFirst. Both flags
                // are cleared so that a later reconnection, for example after onStart binds again,
                // does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each connection of the cache service starts a fresh CacheSyncTask. The task reads the
        // activity through its activity field, so that field is set before execute. cacheTask is
        // kept so onStop can cancel the run.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio525868_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio525868.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * Polls the player once a second while it plays. Each tick moves the seek bar and the current
     * time, then reposts only while isPlaying is still true; a position of -1 shows 0:00. onStop
     * sets seekBar to null, so the next tick after that ends the loop without reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService s = audioService;
            boolean running;
            if (s != null) {
                if (seekBar != null) {
                    int progress = s.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    running = s.isPlaying();
                    if (running == true) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each Blinker tick flips the current-time text between visible and invisible. startTitleBlink
     * runs it while playback is paused; stopTitleBlink stops it and forces the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int displayRotation = -1;

    /**
     * Texts shown in the track-info dialog. The metadata callbacks fill them, onPrepareDialog
     * reads them, and the saved state carries them through recreation together with the dialog's
     * scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio525868_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the shared static helper reports the
        // material feature for this activity.
        return parentChecker.isFeatureEnabled(this, "material");
    }

    /**
     * Play hands the playlist to the service and sends its play action with the playlist's current
     * index, or 0 when there is no playlist. Previous and next go to the service only when it
     * plays this playlist. Otherwise they just move the local cursor and redraw the list, without
     * playing anything. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    // The intent uses the bound service's own action string and class, so the
                    // command reaches the same service the activity talks to.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }

                    // For instance, after the user moved to the fourth track locally,
                    // getCurrentIndex is 3 and the service is told to play index 3. This path
                    // sends player type 0.
                    intent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlaylistActive is true only when audioService is non-null and plays this
                // playlist, which is why this branch can call audioService directly.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Menu group ids come from onCreateTrackContextMenu and the list adapter: 6 is track info, 1 to 3
     * are ringtone, notification and alarm sounds, 4 is share, 11 to 19 are cache and playback
     * actions.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the track position given to menu.add in onCreateTrackContextMenu, and the
        // group id names the action. An id of -1 is left to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                groups:
                switch (groupId) {
                    // Cases 1 to 3 share one flow. With settings write access (canWriteSettings is
                    // true below API 23) it goes on to the storage permission. Without it, the
                    // user is asked to open the settings screen, and onActivityResult resumes with
                    // request code 50. A disabled flag breaks out, and the method still returns
                    // true.
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    }

                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    }

                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    }

                    case 4: {
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                // describeTrack wraps even an empty description in the
                                // listening_to string. The app name is used when the text is still
                                // empty. The SEND intent goes to whatever app handles plain text.
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String text = this.describeTrack(item);
                                    if (text.length() == 0) {
                                        text = this.getString(R.string.listening_to, AppLabelUtil.getAppName(this, this.appNameRes));
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    // Groups 11 to 19 come from the list adapter. A plain break leaves only the
                    // inner switch and falls into the two analytics calls before returning true.
                    // break groups leaves both switches and returns true at the end without those
                    // calls. Unknown groups go to the superclass.
                    default: {
                        switch (groupId) {
                            case 11: {
                                // Group 11 downloads a track and gives the cache service a
                                // PendingIntent that plays it. The play intent carries the track
                                // index, playlist id, manager prefix and title. It also carries a
                                // second PendingIntent that makes the playlist manager load the
                                // saved playlist file. Only downloadable, non-live items qualify;
                                // other items just return true.
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                                        // A fresh request code per PendingIntent matters because
                                        // extras are not part of Intent equality. With the same
                                        // code and flag 0, getService would return the existing
                                        // PendingIntent with its old extras, and a second track
                                        // would replay the first.
                                        int requestCode = IdGenerator.nextId();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = item.title;
                                        Intent playIntent = new Intent("com.mivorio.dev546104.app966849.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_MANAGER_PREFIX", Audio525868_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev546104.app966849.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio525868_PlaylistManager.createLoadIntent(this, "Audio525868_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service is called directly. Otherwise
                                            // the same request is sent as a DOWNLOAD intent that
                                            // starts the service, with the PendingIntent as an
                                            // extra.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }

                            // Group 12 only queues the download, with autoplay off, through the
                            // bound service or through a DOWNLOAD intent. It uses the same
                            // downloadable, non-live condition as group 11.
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(item.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }

                            // Cancelling needs a bound cache service. Unlike download and delete
                            // there is no intent fallback, so without a connection this choice
                            // does nothing.
                            case 13: {
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }

                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }

                            // Pause and stop (groups 16 and 17) act only when the service plays
                            // this playlist and the chosen row is its current track. For any other
                            // row they do nothing.
                            case 16: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }

                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }

                            // Group 18 rewinds a track to 0. For the current track of the active
                            // playlist, the player seeks to 0 and, when a cache service is bound,
                            // its stored position is reset too. For any other track only the
                            // stored position is reset, which needs the cache service. The list is
                            // redrawn when anything changed.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.audioCacheService != null) {
                                        this.audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }

                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }

                            // Group 19 removes the track from the cache through the bound service.
                            // When not connected, it starts the cache service with a DELETE intent
                            // instead.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteItem(item.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }

                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLive();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid position and stores that position as each item id. Track info
     * needs a real item. The ringtone entry also needs telephony, while the notification and alarm
     * entries do not.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettings uses for the system settings screen. If
        // access was granted and a request is still parked, the flow continues to the storage
        // permission. If access was not granted, the parked request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The list and its layout manager are created before the playlist is built or loaded, because
     * updateAdapter and the manager's broadcasts fill and scroll that list. Saved state is applied
     * next, and it decides how the playlist is fetched.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio525868_activity_title);

        ViewStub controlsStub = this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) makes the inflated controls keep the id of their own layout root instead
            // of taking a new one.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached. Each one is optional, so a layout
        // without it simply lacks that control.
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
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppLabelUtil.getAppNameRes(this);
        }

        // True when a track-info lookup was under way when the state was saved. Together with
        // showingTrackInfo, it decides the playlist max age below.
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            else {
                restoringTrackInfo = false;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");

            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra leaves autoPlayTrack at -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is already loading, no second load is started. Only the expandable and
        // refresh flags are set on a fresh start, and the refresh animation resumes while an
        // expansion runs. The manager's broadcasts then deliver the playlist.
        if (!Audio525868_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio525868_track_types, R.array.Audio525868_track_files);
            if (playlistExpandable == true) {
                refreshNeeded = true;
                // The value is passed as the manager's max age in milliseconds. 86,400,000 is 24 ×
                // 60 × 60 × 1000, one day. 0 is sent instead when track info was shown or being
                // fetched.
                loadPlaylist(restoringTrackInfo || showingTrackInfo ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same id string as in expandPlaylist, so both routes build the playlist under
                // one identity.
                playlistBuilder.id = "Audio525868/playlist_966849_546104_525868";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio525868_track_files, R.array.Audio525868_track_titles,
                        R.array.Audio525868_track_descriptions, R.array.Audio525868_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes are read back from preferences, so a rebuilt playlist keeps the user's
                // last shuffle and repeat choice.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClass = getClass().getName();
                this.playlist = playlistBuilder.build();

                updateAdapter();
            }
        }
        else {
            // After recreation these flags already came from the bundle, so they are computed here
            // only on a fresh start.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio525868_track_types, R.array.Audio525868_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio525868_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume while
        // this screen is shown.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the tint from the toolbar theme, since no swatch is
        // known yet.
        applyThemeColors(-1);
    }

    /**
     * These are managed dialogs: this runs once per id until removeDialog, while onPrepareDialog
     * runs on every showDialog. The info view is kept in trackInfoView so onPrepareDialog can
     * refill it each time. Cancelling dialog 3 stops the running lookup and removes the dialog, so
     * the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            Audio525868.this.pendingTask = null;
                            Audio525868.this.pendingItem = null;
                            Audio525868.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog) progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is shown as an action (2 is SHOW_AS_ACTION_ALWAYS). The refresh item is kept
     * only when refreshNeeded is set. If startRefreshAnimation ran before the menu existed,
     * progressWhenReady is set and the animation starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled so its callback does not post into a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so updateAdapter can scroll back to
                // it when the expanded playlist arrives.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Sources are tried in order. First comes the service's title, unless it is the
                // no_track text, plus the item's web link. Next is describeTrack of the playlist's
                // current track, and last a message naming the app. A title "Song" with a web link
                // gives the listening_to text for "Song", a space, and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getTrackTitle();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppLabelUtil.getAppName(this, this.appNameRes));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and the playback state each time the activity leaves the
        // foreground.
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; the title falls back to track_has_no_title.
     * Artist, album, year, stream status and description each show their heading, divider and text
     * only when the text is non-empty, and all three are hidden otherwise. Dialog 3 starts the
     * lookup that later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                infoText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                infoText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                infoText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out. Scrolling
                            // before the content is measured would leave the view at the top.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            // Without a parked item there is nothing to fetch, which can happen when the dialog is
            // restored without its item. The dialog is then removed in a posted Runnable rather
            // than during its own preparation.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams get stream metadata unless isNewHtml rejects their uri. In that case
            // the dialog opens at once with TrackMetadata.empty().
            if (pendingItem.type.isLive()) {
                if (this.isNewHtml(pendingItem.uri)) {
                    this.pendingItem = pendingItem;
                    final StreamMetadataTask.ResultListener pendingTaskListener = new StreamMetadataTask.ResultListener() {
                        @Override
                        public void onLoaded(final TrackMetadata trackMetadata) {
                            showTrackInfo(pendingItem, trackMetadata);
                        }
                    };
                    final StreamMetadataTask streamTask = new StreamMetadataTask(pendingTaskListener);
                    this.pendingTask = streamTask;
                    streamTask.execute(new String[] { pendingItem.uri });
                    return;
                }
                showTrackInfo(pendingItem, TrackMetadata.empty());
                return;
            }
            this.pendingItem = pendingItem;
            // Runs when a file or asset lookup finishes. It clears the pending fields and switches
            // to dialog 2 on the main thread through the handler. With null metadata the artist,
            // album and year become empty, and the title falls back to the playlist's title.
            final InfoLoadedListener infoListener = new InfoLoadedListener() {
                @Override
                public void onInfoLoaded(final TrackInfo fileMetadata) {
                    Audio525868.this.pendingTask = null;
                    Audio525868.this.pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                String title = fileMetadata != null ? fileMetadata.title : null;
                                trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                trackInfoArtist = fileMetadata != null ? fileMetadata.artist : "";
                                trackInfoAlbum = fileMetadata != null ? fileMetadata.album : "";
                                trackInfoYear = fileMetadata != null ? fileMetadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
            };
            // Asset tracks are opened through the AssetManager, under the playlist folder when one
            // is set: folder "tracks" and uri "a.mp3" give "tracks/a.mp3". If opening fails, the
            // dialog still opens with empty metadata.
            if (pendingItem.isAsset()) {
                final AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                this.pendingTask = assetTask;
                try {
                    String assetPath = pendingItem.uri;
                    final String folder = this.playlist != null ? this.playlist.folder : null;
                    if (folder != null && !"".equals(folder)) {
                        assetPath = folder + "/" + assetPath;
                    }
                    assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.pendingTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(pendingItem, TrackMetadata.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // Any other track is looked up by its uri string.
            final FileMetadataTask fileTask = new FileMetadataTask(infoListener);
            this.pendingTask = fileTask;
            fileTask.execute(new String[] { pendingItem.uri });
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens, since the indicator buttons can change the modes in between.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = shuffleMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups passed to requestPermissions, so group 3 maps to ringtone
     * type 4 here. grantResults[0] == 0 is PERMISSION_GRANTED, and an empty result array counts as
     * denied. The parked request is cleared after every result, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed. The manager's stored status picks between
        // expanding again and reloading the saved file with the one-day max age; other statuses
        // leave the list as it is.
        if (this.playlistExpandable == true) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Audio525868_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate. The scroll offset is read from the live dialog only
     * while it is showing; otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View viewById = trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                trackInfoScrollY = viewById.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding both services and registering the three receivers is guarded by the bound flags and
     * by null receiver fields, so a repeated onStart cannot bind or register twice. The receivers
     * use LocalBroadcastManager and hear only broadcasts sent inside this app process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindPending == false) {
            // bindPending is set before bindService, so onStop releases the connection even if it
            // never reported back.
            bindPending = true;
            final Intent intent = new Intent("com.mivorio.dev546104.app966849.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            this.bindService(new Intent("com.mivorio.dev546104.app966849.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app966849.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev546104.app966849.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the controls from whatever service reference is currently held. The connection
        // callback redraws them again once connected.
        this.refreshPlayerUi();
    }

    /**
     * Releases what onStart set up. An expandable playlist is saved first unless the manager is
     * already saving, and the sync task is cancelled before the cache service is unbound. The
     * cached title and seek-bar views are dropped so they are looked up afresh; dropping seekBar
     * also ends the progress poll.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable == true && !Audio525868_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A primary color of -1 means no swatch color, so the controls keep their background. The
     * secondary color becomes the control tint, and -1 again lets the toolbar theme decide.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlsWrapper = findViewById(R.id.music_controls);
            if (controlsWrapper != null) {
                controlsWrapper.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored while the service plays some other playlist. The STATE extra must be
     * the exact name of a PlaybackState constant, because valueOf throws for any other string and
     * for null. After every state change the list is redrawn so the row markers follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio525868.this.isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev546104.app966849.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio525868.this.audioService != null) {
                            Audio525868.this.setTrackTitle(Audio525868.this.audioService.getTrackTitle());
                        }
                        Audio525868.this.updatePlayPauseButtons(true);
                        Audio525868.this.stopTitleBlink();
                        if (Audio525868.this.seekBar != null) {
                            Audio525868.this.seekBar.setProgress(0);
                        }
                        Audio525868.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped clears a real track title but keeps the no_track text.
                    case Stopped: {
                        Audio525868.this.resetProgress();
                        Audio525868.this.updatePlayPauseButtons(false);
                        Audio525868.this.stopTitleBlink();
                        if (Audio525868.this.statusText != null && !Audio525868.this.statusText.equals(Audio525868.this.getString(R.string.no_track))) {
                            Audio525868.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio525868.this.refreshPlayerUi();
                        Audio525868.this.updatePlayPauseButtons(true);
                        Audio525868.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio525868.this.updatePlayPauseButtons(false);
                        Audio525868.this.startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio525868.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                if ("com.mivorio.dev546104.app966849.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio525868.this.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app966849.extra.SEEK_POSITION", 0);
                        Audio525868.this.seekBar.setProgress(seekPosition);
                        Audio525868.this.setCurrentTime(TimeFormat.format(seekPosition));
                    }
                    return;
                }
                if ("com.mivorio.dev546104.app966849.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText;
                    if ((nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.NOW_PLAYING_TEXT")) != null && nowPlayingText.length() != 0) {
                        // A non-empty now-playing text is blanked while the player is stopped and
                        // a real title is shown. An empty or missing text shows no_track.
                        if (Audio525868.this.audioService != null && Audio525868.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio525868.this.statusText != null && !Audio525868.this.statusText.equals(Audio525868.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = Audio525868.this.getString(R.string.no_track);
                    }
                    Audio525868.this.setTrackTitle(nowPlayingText);
                    return;
                }
                if ("com.mivorio.dev546104.app966849.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.mivorio.dev546104.app966849.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio525868.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the activity's repeat and
     * shuffle modes, pass it through replaceCurrentPlaylist and redraw. LOADED also saves it and
     * refreshes the player bar. NOT_LOADED falls back to expanding from resources. An ERROR with
     * status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean handToService = false;
            if (loaded) {
                // Evaluated before this.playlist is replaced, so the service's playlist is
                // compared with the old one. A service with no playlist also takes the new one.
                if (Audio525868.this.audioService != null && (Audio525868.this.audioService.getPlaylist() == null || Audio525868.this.audioService.getPlaylist().isSameAs(Audio525868.this.playlist))) {
                    handToService = true;
                }
                final Playlist.RepeatMode repeatMode = Audio525868.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio525868.this.getShuffleMode();
                final Playlist currentPlaylist = Audio525868_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio525868.this.playlist = currentPlaylist;
                    Audio525868.this.playlist.repeatMode = repeatMode;
                    Audio525868.this.playlist.shuffleMode = shuffleMode;
                    Audio525868.this.replaceCurrentPlaylist(Audio525868.this.playlist);
                    Audio525868.this.updateAdapter();
                    Audio525868.this.updateModeIndicators();
                    Audio525868.this.savePlaylist();
                    if (handToService) {
                        Audio525868.this.audioService.setPlaylist(Audio525868.this.playlist);
                        Audio525868.this.audioService.startIndex = 0;
                    }
                    Audio525868.this.refreshPlayerUi();
                    // Paused playback of this playlist restarts the blink, since refreshPlayerUi
                    // has just redrawn the bar.
                    if (Audio525868.this.audioService != null && Audio525868.this.isPlaylistActive()
                            && Audio525868.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio525868.this.startTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio525868.this.expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio525868.this.audioService != null && (Audio525868.this.audioService.getPlaylist() == null || Audio525868.this.audioService.getPlaylist().isSameAs(Audio525868.this.playlist))) {
                    handToService = true;
                }
                final Playlist.RepeatMode repeatMode = Audio525868.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio525868.this.getShuffleMode();
                final Playlist currentPlaylist = Audio525868_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio525868.this.playlist = currentPlaylist;
                    Audio525868.this.playlist.repeatMode = repeatMode;
                    Audio525868.this.playlist.shuffleMode = shuffleMode;
                    Audio525868.this.replaceCurrentPlaylist(Audio525868.this.playlist);
                    Audio525868.this.updateAdapter();
                    Audio525868.this.updateModeIndicators();
                    if (handToService) {
                        Audio525868.this.audioService.setPlaylist(Audio525868.this.playlist);
                        Audio525868.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not the manager had a playlist ready.
                Audio525868.this.stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // A missing status ends handling. A status that is not a PlaylistStatus name
                    // would make valueOf throw.
                    final String status = intent.getStringExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS");
                    if (status == null) {
                        return;
                    }
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            Audio525868.this.stopRefreshAnimation();
                            return;
                        }
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app966849.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // With lastBadHtml set to a stream's uri, that uri returns false and any other non-null
        // uri returns true; null is never new.
        boolean isNew = true;
        if (html == null || html.equals(lastBadHtml)) {
            isNew = false;
        }
        return isNew;
    }

    /**
     * Clears the pending fields at once and fills the dialog on the handler. For live metadata,
     * the title gets the stream description after a blank line. The status text lists online
     * state, current and unique listeners, peak, max and bitrate, each on its own line. Metadata
     * is checked against TrackMetadata.empty() by reference.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        final String property = System.getProperty("line.separator");
                        if (metadata.getDescription().length() > 0) {
                            // For example, title "Radio" and description "Jazz" with a "\n"
                            // separator give "Radio", an empty line, then "Jazz".
                            trackInfoTitle = item.title + property + property + metadata.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + property + getString(R.string.metadata_current_listeners, new Object[] { metadata.currentListeners, metadata.uniqueListeners }) + property + getString(R.string.metadata_peak_listeners, new Object[] { metadata.peakListeners }) + property + getString(R.string.metadata_max_listeners, new Object[] { metadata.maxListeners }) + property + getString(R.string.metadata_bitrate, new Object[] { metadata.bitrate });
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio525868.this.isNewHtml(item.uri);
                    // A stream that gave no status is not asked again.
                    if (metadata == null || metadata == TrackMetadata.empty()) lastBadHtml = item.uri;
                }
            });
        }
    }

    private void stopTitleBlink() {
        // Forces the time visible after stopping, so a blink that ended mid-cycle does not leave
        // it hidden. Without a time view, nothing is stopped.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // seekBar may have been dropped in onStop, so it is looked up again.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the reloaded playlist to the service, keeping the current track when it is the same playlist.
    private void replaceCurrentPlaylist(Playlist newPlaylist) {
        // Playlist.resetComparison runs before isEqualTo. When the service's playlist equals the
        // activity's old one, no index search is needed. Otherwise a playlist that is not the same
        // stays in the service unchanged. For the same playlist, the new index comes from the
        // service: its current index if that item is the one playing, else the playing item's
        // position found by item, then by uri. A playing item found at 5 gives setCurrentIndex(5).
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.resetComparison();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private SharedPreferences getPrefs() {
        // Named preferences for the shuffle and repeat modes, separate from the activity-private
        // preferences where savePosition keeps the list and track state.
        return getSharedPreferences("com.mivorio.dev546104.app966849.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePosition() {
        // Save the current position
        if (layoutManager != null) {
            int savePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savePosition == RecyclerView.NO_POSITION) // In case no items are completely on-screen
                savePosition = 0;
            SharedPreferences saveSettings = getPreferences(Context.MODE_PRIVATE);
            if (saveSettings != null) {
                SharedPreferences.Editor editor = saveSettings.edit();
                if (editor != null) {
                    // Stores the first fully visible row under listIndex. With a playlist it also
                    // stores the playback state name and the current index, which can be -1.
                    // commit writes synchronously, so the values are on disk before the pause
                    // completes.
                    editor.putInt("listIndex", savePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // Pushes the mode to the service, the playlist and the indicator, then stores its name
        // under REPEAT_MODE for getRepeatMode. The menu passes a null message, so only the
        // indicator taps show a toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        // The activity's playlist is reshuffled when shuffle turns on. The service's playlist is
        // reshuffled only when there is no activity playlist or hasSameOrder reports a different
        // order, so an order already shuffled is not shuffled again. The mode's name goes to
        // PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean differs = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differs)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isPlaylistActive() {
        // Needs both a service and a playlist. The rest of the class uses this to decide whether
        // the service's state belongs to this screen.
        boolean active = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            active = playlist.isSameAs(servicePlaylist);
        }
        return active;
    }

    private void refreshPlayerUi() {
        // The seek bar is fetched each time because onStop drops it. With an active playlist, max,
        // position, times and buttons come from the service. The title is set only when none is
        // shown, and a poll is scheduled while playing; user drags seek only while still active.
        // Otherwise everything resets to 0:00 and no_track, and the list is redrawn.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int len = audioService.getDuration();
                    if (len != -1) {
                        setTotalTime(TimeFormat.format(len));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause replaces play only when the service is playing and the playlist is active, so
        // exactly one of the two buttons is visible.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(final String statusText) {
        // Kept even without a view, so saved state and title comparisons see the latest text.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and uses the dim indicator tint. SHUFFLE keeps the current
        // icon and uses the brighter primary tint.
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.indicatorTint;
                    break;
                }
                case SHUFFLE: {
                    tint = this.primaryTint;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS show the repeat icon, and ONE_TRACK shows the repeat-one icon. Only
        // OFF uses the dim tint; both repeating modes end with primaryTint.
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.indicatorTint;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.primaryTint;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = this.primaryTint;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 on, writing system settings needs the user's grant, checked here. Below that
        // level the method returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void updateAdapter() {
        // Creates the adapter on first use, with this activity as all three listener arguments,
        // and later only swaps its playlist. The saved listIndex scrolls the list back. A pending
        // autoplay plays only when the service is stopped, or paused on another playlist. With
        // autoPlayTrack 4 while paused on this same playlist, nothing plays, yet the request is
        // still cleared.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525868));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private void playTrack(final int n) {
        // Marks the track current, reads it from the adapter, hands the playlist to the service
        // and sends a play intent with the index. The cached title view is dropped so it is looked
        // up again. When not bound, the same intent binds the service, and the connection callback
        // redraws the player bar.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(n);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", n);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlayerUi();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored string must name a RepeatMode constant, since valueOf throws otherwise; OFF
        // is used when nothing was stored. The playlist, service and OFF fallbacks below apply
        // only when the preferences are null.
        Playlist.RepeatMode repeatMode = null;
        String storedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            storedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored string must name a ShuffleMode constant, since valueOf throws otherwise;
        // SEQUENTIAL is used when nothing was stored. The fallbacks below apply only when the
        // preferences are null.
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            storedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void loadPlaylist(final long n) {
        // Asks the playlist manager service to load the saved playlist file, passing n as its max
        // age in milliseconds. The outcome comes through the PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED broadcasts that PlaylistManagerReceiver handles.
        final Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.action.LOAD", null, this, Audio525868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525868_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Gives the manager an empty playlist with this screen's id, owner and modes as its
        // current one. The intent adds the resource array ids to fill it from and a request to
        // save afterwards. The application context keeps the intent from referencing the activity.
        // The refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        final Context applicationContext = this.getApplicationContext();
        final Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.action.EXPAND", null, applicationContext, Audio525868_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio525868/playlist_966849_546104_525868";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClass = this.getClass().getName();
        Audio525868_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525868_track_files);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525868_track_titles);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525868_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525868_track_types);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525868_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static current playlist before the
        // SAVE request starts, so the service works on this instance.
        final Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525868.PlaylistManager.action.SAVE", null, this, Audio525868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525868_playlist.json");
        Audio525868_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // If the refresh item is not available yet, the animation starts once the menu is created.
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        // Clears the progress view and the pending flag, so a later menu creation does not restart
        // the animation.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressWhenReady = false;
    }

    private static String getEventName() {
        return "audio_event";
    }

    private String describeTrack(final AudioItem audioItem) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty. It appends a
        // space and the uri for a web link, and uses the bare uri when there is no title. Title
        // "Song", artist "A" and year "1999" give "Song (A, 1999)". Both returns wrap the result
        // in listening_to.
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    text = details + ")";
                }
                if (!audioItem.hasWebLink()) {
                    return this.getString(R.string.listening_to, text);
                }
                String withSpace = text;
                if (text.length() > 0) {
                    withSpace = text + " ";
                }
                text = withSpace + audioItem.uri;
            }
            else {
                final String path = audioItem.uri;
                text = "";
                if (path != null) {
                    text = "";
                    if (path.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // ringtoneType is 1, 2 or 4 here, not a menu group. The method checks for mounted external
        // storage, a valid index, a non-live track and, for the ringtone, telephony. It then
        // starts SetRingtoneService with the item, the playlist folder and the type; each failed
        // check shows a toast.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
                intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int type) {
        // Only 1, 2 and 4 have names, and any other value throws, so callers map alarm group 3 to
        // 4 first.
        int resId;
        switch (type) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(resId);
    }

    private boolean hasTelephony() {
        // "phone" is the telephony service. A phone type of 0 (PHONE_TYPE_NONE) means no
        // telephony, while a missing manager counts as having it.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute. doInBackground reads the activity's playlist and
         * services through it, off the main thread.
         */
        Audio525868 activity;

        /**
         * Works only with a playlist and a cache service. For each cached item, a pinned item is
         * unpinned when cacheAvailable is false or its file is missing. A downloaded unpinned item
         * is pinned when available and reset to NONE otherwise. With a player, queued items are
         * re-queued when downloads are allowed. Playing or streaming states that are not the
         * current track's become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheAvailable = NetworkUtils.isWifi();
                final boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean active = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, current is AudioItem.empty().
                    // isCurrent is read only together with active, so its value then has no
                    // effect.
                    final AudioItem current = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // Each iteration checks isCancelled, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String path = audioItem.uri;
                            final boolean isCurrent = audioItem.matches(current);
                            if (this.activity.audioCacheService.hasItem(path)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(path);
                                if (item.pinned) {
                                    if (!(cacheAvailable && this.activity.isCachedFileAvailable(item.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState itemState = item.state;
                                if (canDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (active && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(path, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the pin and downloaded states are reconciled; play
                    // states stay as they are.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String path = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(path)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(path);
                                if (item.pinned) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(path, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the run was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        // Parks the request, then checks storage write permission (0 is PERMISSION_GRANTED). If
        // the system wants a rationale, a dialog explains first and only its OK button requests
        // the permission; otherwise it is requested straight away. The request code is the menu
        // group, read back in onRequestPermissionsResult. With the permission already held, the
        // ringtone is set at once, and group 3 maps to type 4.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showMessageDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE; any answer but OK
                            // drops the parked request.
                            case -2:
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio525868.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio525868.this.pendingRingtoneType);
                                return;
                            default:
                                break;
                        }

                        Audio525868.this.pendingRingtoneType = -1;
                        Audio525868.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio525868.this.pendingRingtoneType = -1;
                        Audio525868.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    this.setRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        // Parks the request and explains the need. OK opens the system screen for granting this
        // package settings write access, with request code 50, which onActivityResult picks up.
        // Cancel or the negative button drops the request.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showMessageDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        break;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app966849"));
                        Audio525868.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        break;
                }

                Audio525868.this.pendingRingtoneType = -1;
                Audio525868.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio525868.this.pendingRingtoneType = -1;
                Audio525868.this.pendingTrackIndex = -1;
            }
        });
    }

    private void applyThemeColors(int toolbarTextColor) {
        // An argument of -1 takes primaryTint from the toolbar theme's text color, keeping the old
        // value when the theme attribute is unset. indicatorTint starts as primaryTint and becomes
        // the theme's hint color when a theme is found. Primary then tints play, pause, previous,
        // next and the texts; the indicator tint goes to shuffle and repeat.
        int theme;
        if (toolbarTextColor == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.primaryTint = toolbarTextColor;
            }
        } else {
            this.primaryTint = toolbarTextColor;
        }

        this.indicatorTint = this.primaryTint;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.indicatorTint = ThemeUtils.getHintColor(ThemeUtils.getThemedContext(this, theme), this.primaryTint);
        }

        ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView title = this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryTint);
        }

        TextView current = this.findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.primaryTint);
        }

        ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
        }

        TextView total = this.findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryTint);
        }
    }

    /**
     * The same click listener serves both buttons, so callers tell them apart by the which value.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        // A null or empty message shows nothing; otherwise the shared toast takes the new text and
        // is shown again.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }
}
