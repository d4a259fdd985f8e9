/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService, with
 * play, pause, stop, previous and next buttons, a seek bar, and shuffle and repeat indicators.
 * onStart binds AudioService and AudioCacheService and registers local-broadcast receivers, and
 * onStop undoes both. The service's state, position and now-playing broadcasts flow back into the
 * controls through AudioServiceReceiver. The playlist is either built at once from resource arrays
 * or loaded and expanded by the Audio525879_PlaylistManager service, whose result broadcasts
 * replace the playlist field and hand it on to AudioService. Shuffle and repeat modes live in a
 * named preferences file, and the track-info dialogs run background metadata tasks whose callbacks
 * end in showTrackInfo.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio525879 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" feature is on for
     * this activity.
     */
    private static MivorioActivity.ActivityFeatureHelper featureHelper = new MivorioActivity.ActivityFeatureHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code, so
        // changing navigation parents needs only a resource edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only while the "material" feature is enabled for this activity.
        return featureHelper.isFeatureEnabled(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set first thing in onCreate; onStart and onStop use it to register and unregister all three
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the swatch title colour once onToolbarSwatchReady receives one that is not -1; it
     * becomes the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, and several places
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Nearly every control path checks it for
     * null, so buttons do nothing until the service binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's onServiceConnected and onServiceDisconnected or onStop;
     * onStart binds only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * When this is null, download, queue and delete requests fall back to startService intents, so
     * they still reach AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started once the cache service connects and cancelled in onStop, so no reconciliation pass
     * outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads its scroll view to keep the reading position.
     */
    private View trackInfoView;
    int appNameRes = -1;
    /**
     * Vertical scroll of the track-info dialog. It is saved while the dialog is showing, and
     * onPrepareDialog scrolls back to it. showTrackInfo resets it to 0 so new info opens at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are filled by applyTrackInfo and saved across recreation. In dialog 2 a
     * null or empty value hides that section's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so that onCreate knows a
     * lookup was running, and it is cleared once the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * The URI of the last live stream whose lookup gave no metadata. isNewHtml compares against it
     * so that the same stream shows empty info at once instead of being queried again.
     */
    volatile String lastBadHtml;
    /**
     * pendingRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm, matching the
     * switch in setSoundWithPermission), and pendingPermissionCode holds the track index. Both are
     * -1 when no request is waiting on a permission or settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the playlist must be loaded or expanded by the playlist manager rather than built
     * directly. It decides whether onStop saves the list and whether onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the service and the playlist are available; autoPlayTrack
     * takes precedence when it is 0 or more.
     */
    private boolean autoPlayPending;
    private int displayRotation = -1;
    /**
     * Set when a configuration change retains the instance, and reset in onPause.
     */
    private boolean retainingInstance;
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors replaces both from the theme or from the toolbar
     * swatch.
     */
    private int normalIconColor = -536870913;
    private int selectedIconColor = -536870913;
    /**
     * Present only after onCreateOptionsMenu keeps the refresh item. Until then,
     * startRefreshAnimation just records the request in refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
     * can start it. It is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Controls whether the refresh menu item is kept in onCreateOptionsMenu. It is true for
     * expandable playlists.
     */
    private boolean refreshAvailable;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and cancel listener clear it, and
     * onSaveInstanceState captures the scroll only while it is set.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * audioServiceBinding marks a bind call that has not yet connected, so onStart does not bind
     * twice and onStop still unbinds a connection still in progress.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These flags gate the context-menu entries and the share action; each handler checks its flag
     * again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled by the blinker runnable on each tick to alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed by onServiceConnected or refreshAdapter, whichever finds both the service and the
     * playlist ready.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onToolbarSwatchReady(int titleColor, int iconColor)
    {
        // -1 means the swatch gave no title colour, so the bar keeps its colour. The icon colour
        // is still forwarded, and there -1 makes applyThemeColors read the colour from the theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(iconColor);
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on the clicked view's id. Playback actions become intents started on the
        // service's own class, so the service handles them through its start commands, not through
        // direct calls.
        if (v == null)
            return;
        int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service before the play intent, so the TRACK_INDEX
                // extra, the current index or 0 with no playlist, refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this activity's playlist, the service moves the track.
            // Otherwise only the local playlist cursor moves and the list redraws to mark the new
            // row, with no sound change.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; setShuffleMode stores the choice and shows
            // the toast text.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two taps
            // from OFF reach ALL_TRACKS.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a detached row, are
        // ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id carries the track position,
        // which onContextItemSelected reads back. An index the playlist rejects produces no menu
        // at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that report telephony; notification, alarm
        // and share depend only on their flags.
        if (ringtoneMenuEnabled && hasCellularPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index placed there by onCreateTrackContextMenu; -1 belongs to
        // some other menu, so the base class handles it.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // The group id picks the action: 6 track info, 1 to 3 set a system sound, 4 share, 11
        // download then play, 12 queue a download, 13 cancel it, 14 and 15 play, 16 pause, 17
        // stop, 18 rewind, 19 delete the cached copy. Any other group goes to the base class.
        int group = item.getGroupId();
        Intent intent;
        switch (group) {
            case 6:
                if (playlist == null)
                    break;
                AudioItem trackInfoItem = playlist.getItem(index);
                if (trackInfoItem == null)
                    break;
                trackInfoItem.type.isLive();
                // pendingItem must be set before showDialog(3), because onPrepareDialog reads it
                // to choose and start the right metadata task.
                pendingItem = trackInfoItem;
                showDialog(3);
                break;
            case 1:
                if (!ringtoneMenuEnabled)
                    break;
                // From Android M on, writing a system sound needs the WRITE_SETTINGS grant first.
                // Without it, the sound kind and index are stored and the user is sent to the
                // settings screen, and onActivityResult resumes the request.
                if (canWriteSettings())
                    setSoundWithPermission(1, index);
                else
                    requestWriteSettingsWithPermission(1, index);
                break;
            case 2:
                if (!notificationMenuEnabled)
                    break;
                if (canWriteSettings())
                    setSoundWithPermission(2, index);
                else
                    requestWriteSettingsWithPermission(2, index);
                break;
            case 3:
                if (!alarmMenuEnabled)
                    break;
                if (canWriteSettings())
                    setSoundWithPermission(3, index);
                else
                    requestWriteSettingsWithPermission(3, index);
                break;
            case 4:
                if (!shareMenuEnabled)
                    break;
                intent = null;
                String text;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(index);
                    if (shareItem != null) {
                        // If the built description is empty, the share text falls back to a
                        // message naming the app.
                        text = describeNowPlaying(shareItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppLabelUtil.getAppName(this, appNameRes));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
                break;
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(index);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLive()) {
                        // Two distinct ids keep the play and reload PendingIntents from matching
                        // each other or older ones with the same action.
                        int playIntentId = IdGenerator.nextId();
                        Playlist audioItems = playlist;
                        String title = playItem.title;
                        intent = new Intent("com.mivorio.dev546104.app966849.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                        if (audioItems != null) {
                            intent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_ID", audioItems.id);
                        }
                        intent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_MANAGER_PREFIX", Audio525879_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev546104.app966849.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads the saved playlist
                        // file and the manager prefix. The play intent is itself wrapped as a
                        // PendingIntent and handed to the cache download as the autoplay intent,
                        // so playback can start from the downloaded file.
                        Intent loadIntent = Audio525879_PlaylistManager.createLoadIntent(this, "Audio525879_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pi = PendingIntent.getService(this, playIntentId, intent, 0);
                        if (pi != null) {
                            // A bound cache service gets a direct call. Otherwise the same URI,
                            // autoplay flag and intent travel in a DOWNLOAD start intent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.uri, false, true, pi);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    // Only downloadable, non-live items are queued; a live stream has no file to
                    // cache.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(downloadItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app966849.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind act only when the service holds this same playlist
                    // and the chosen row is its current track. Autoplay is switched off first so
                    // the service does not restart a track by itself.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Rewinding seeks the playing track to 0 and stores 0 as its cached playback
                    // position; for a track that is not playing, only the stored position resets.
                    // The list redraws only when something changed.
                    boolean refreshItem = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        }
                        refreshItem = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        refreshItem = true;
                    }
                    if (refreshItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE start intent
                        // carries the URI.
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(deleteItem.uri);
                        else {
                            intent = new Intent("com.mivorio.dev546104.app966849.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app966849.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and a back-press cancel clear showingTrackInfo, so a
                                // later recreation does not reopen the dialog.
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
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the task and removes dialog 3. The next
                        // showDialog(3) then builds a fresh dialog and onPrepareDialog starts a
                        // new lookup. Nothing happens if no task is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2) {
            // Fills the five sections from the trackInfo fields. Each section's heading, rule and
            // text are shown together when its value is non-empty and hidden together otherwise,
            // so an item with only a description shows the title plus that one section.
            if (showingTrackInfo && trackInfoView != null) {
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                View textHeader = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeader = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeader = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeader = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the newly set text has been laid
                        // out; scrolling earlier would be limited to the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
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
        else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried for stream metadata unless their URI is the one whose
                // last lookup came back empty; such a stream gets empty metadata at once and skips
                // the network task.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio525879TrackLoadCallback listener = new Audio525879TrackLoadCallback(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    Audio525879TrackInfoCallback listener = new Audio525879TrackInfoCallback(this, item);
                    // Assets are opened as file descriptors under the playlist folder when it is
                    // non-empty. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3",
                    // and an empty folder opens "a.mp3". If opening fails, the lookup state is
                    // cleared and the info dialog is posted for the item without metadata.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio525879ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Anything neither live nor an asset is read by FileMetadataTask from its
                        // URI.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // Without a pending item there is nothing to describe, so an error toast is
                // posted.
                if (handler != null) {
                    handler.post(new Audio525879ToastErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound kind that setSoundWithPermission used. It maps to
        // RingtoneManager types 1, 2 and 4 (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM), and
        // pendingPermissionCode supplies the track index.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionCode, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionCode, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionCode, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending codes are cleared in every branch, so a denied or unrelated result leaves
        // nothing waiting.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the system write-settings screen. If the grant
        // now exists, the stored sound request runs again through the storage permission check;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1)
                    setSoundWithPermission(pendingRequestCode, pendingPermissionCode);
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another screen's playback never drives these controls.
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            int seekPosition;
            if ("com.mivorio.dev546104.app966849.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws for a missing or unknown state name, so the service
                // must always send the STATE extra with this action.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateValue);
                switch (audioState) {
                    // Preparing shows the new title and play state with the time at 0:00. Stopped
                    // resets the seek bar and blanks the title unless it already reads no_track.
                    // Playing reloads everything from the service. Paused starts the blinker. Each
                    // state then redraws the list so row markers follow.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev546104.app966849.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra drives both the seek bar and the formatted current time;
                    // the seek bar's maximum was set from the service duration in
                    // refreshPlaybackUi.
                    seekPosition = intent.getIntExtra("com.mivorio.dev546104.app966849.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormat.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            }
            else if ("com.mivorio.dev546104.app966849.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. While the service is stopped, any
                // other text is replaced with an empty title, unless the title already reads
                // no_track, matching the Stopped branch above.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev546104.app966849.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev546104.app966849.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's results. A loaded or expanded list replaces the field
            // but keeps the user's stored repeat and shuffle modes. A list that could not be
            // loaded triggers an expansion, and an expansion error ends the refresh spinner.
            String action = intent.getAction();
            Playlist loadedPlaylist;
            boolean playing;
            if ("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the field is replaced, so it asks whether the service
                // has no playlist or the old one, and therefore whether the service should switch
                // to the new list.
                playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio525879_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A freshly loaded list is saved back through the manager; after expanding, no
                    // save is sent here because expandPlaylist already asked the manager to save.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from its file is rebuilt by expanding the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio525879_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING changes the
                    // screen, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    // Brings the given playlist in line with the playlist the audio service is using, then hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                // Compares the service's list with the playlist field, which callers have already
                // set to newPlaylist. When they differ, the service's current track is copied over
                // only if the service holds the same playlist; otherwise the method returns and
                // the service keeps its list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item there is the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. If it is not found (-1) or there is no current
                    // item, the new list keeps its own index.
                    if (selectedIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selectedIndex = newPlaylist.indexOf(item);
                            if (selectedIndex == -1)
                                selectedIndex = newPlaylist.indexOf(item.uri);
                        }
                        else
                            selectedIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(selectedIndex))
                        newPlaylist.setCurrentIndex(selectedIndex);
                }
                // The new list takes the service's playback state whenever the service has a
                // playlist, even one that equals it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        // The first fully visible row, or 0 when none is fully visible, is stored as listIndex so
        // refreshAdapter can scroll back to it.
        int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION)
            firstCompletelyVisibleItem = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstCompletelyVisibleItem);
                if (playlist != null) {
                    // The playlist's state and current index are stored with the scroll position;
                    // commit writes synchronously before onPause returns.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service instance from the binder. If the service already holds a non-empty
            // copy of this playlist, the activity adopts that object, keeping its current index
            // and state; otherwise the activity's list is handed to the service. Pending autoplay
            // then runs, with an explicit track taking precedence over track 0.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay runs here only when the playlist already exists. If the list arrives
                // later, refreshAdapter handles the request instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file names are set before the sync task starts, so the task runs against
            // the cache the service has just been told to use.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio525879_cache.dat");
            cacheSyncTask = new CacheSyncTask(Audio525879.this);
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time view between visible and invisible, so repeated runs
            // make it blink.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is retained across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the lookup and dialog state that onCreate reads back under the same keys. A
        // pending item tells onCreate that a lookup was running, and the scroll is captured only
        // while the info dialog is showing.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags and playlistExpandable are saved too, so a recreated screen restores
        // the spinner and the refresh item without asking the manager again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on each start, so a preference change is picked up after
        // leaving and returning.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding; the binding flag is set before the call so a
        // second onStart cannot bind twice.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app966849.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app966849.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev546104.app966849.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so registrations always come in matched pairs.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are brought in line with whatever the service is doing now, or reset if it
        // is not playing this list.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it, which avoids two writers to the same file.
        if (playlistExpandable) {
            if (!Audio525879_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even while a bind is still in progress, so a connection never outlives the
        // visible activity.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Cached view references are dropped here. The next setter looks them up again, and a null
        // seekBar also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525879_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        return "audio_event";
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A previously expanded list is
        // expanded again, and a saved one is reloaded if its file is at most 86400000 ms (24
        // hours) old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio525879_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525879_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With an inflated id of -1 (View.NO_ID), the inflated controls keep the id from their
            // own layout; if inflation yields nothing, the stub is hidden.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need this activity as their listener.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppLabelUtil.getAppNameRes(this);

        boolean trackInfoRunning;

        // Restores dialog and lookup state. trackInfoRunning becomes true when the info dialog was
        // showing or a lookup was pending, and that later forces a cache age of 0 for the playlist
        // load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRunning = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoRunning = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRunning = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launch did not ask for a particular track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already busy, an expandable list is loaded with a maximum cache
        // age of 86400000 ms (24 hours), or 0 while track info is showing or loading. A fixed list
        // is built at once from the four resource arrays.
        if (!Audio525879_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio525879_track_types,
                    R.array.Audio525879_track_files);
            if (playlistExpandable) {
                refreshAvailable = true; // Always show refresh for expanding playlists
                long maximumCachedAge = !showingTrackInfo && !trackInfoRunning ? 86400000L : 0L;
                loadPlaylist(maximumCachedAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio525879/playlist_966849_546104_525879";
                builder = builder.fromResources(this,
                        R.array.Audio525879_track_files,
                        R.array.Audio525879_track_titles,
                        R.array.Audio525879_track_descriptions,
                        R.array.Audio525879_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // When the manager is already loading or expanding, for example after a recreation, no
            // new request is sent; only a fresh launch recomputes expandability, and the spinner
            // resumes if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio525879_track_types,
                        R.array.Audio525879_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio525879_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    private void playTrack(int index) {
        // The cursor moves before the adapter check, so an index without an item still changes the
        // current index but plays nothing.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null)
            return;
        if (audioService != null) {
            // Hands over the playlist with autoplay off, then starts the play intent for this
            // index. If the service is not bound, the same intent is used to bind it; otherwise
            // the controls refresh at once.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev546104.app966849.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525879));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, or to 0 if none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another playlist,
                // because && binds tighter than ||. For example, a service paused on this same
                // list keeps its place. autoPlayTrack is consumed either way, while
                // autoPlayPending is cleared only after a check.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by every activity instance for shuffle and repeat,
        // separate from getPreferences, which holds the per-activity scroll and state.
        return getSharedPreferences("com.mivorio.dev546104.app966849.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // The stored name defaults to OFF, and valueOf throws if the stored value is not a
            // RepeatMode name. The fallback chain (playlist, then service, then OFF) applies only
            // when no preferences object is returned.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Same scheme as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the
            // default.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Choosing SHUFFLE reshuffles the local list at once. The service's list is shuffled only
        // when hasSameOrder says its order differs from the local one; when both fields hold the
        // same object, the one shuffle above already applies.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        // The indicator updates and the mode is stored before the toast, so getShuffleMode reads
        // the new value straight away.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local playlist and the indicator all get the mode, and it is stored so
        // that later playlists pick it up through getRepeatMode.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private boolean isNewHtml(String html) {
        // True for a non-null URI that differs from the last stream whose lookup came back empty;
        // a null URI never counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // separate cancel listener covers a back-press.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this activity's list; otherwise play is shown, so
        // exactly one of the two is visible whenever both views exist.
        boolean currentlyPlaying = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (currentlyPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (currentlyPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the text survives into
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void startBlinking() {
        // Halts the blinker and forces the current-time view visible, so it does not stay hidden
        // from a blink. This needs the view already found.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        // Starts the blinker, so the current-time view begins alternating.
        if (blinker != null)
            blinker.start();
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean isPlayingPlaylist() {
        // This is the guard used throughout: the service must exist and hold a playlist that
        // isSameAs the local one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call, since onStop clears it; a layout without
        // one ends the refresh here.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // While this list plays, the seek bar range is the track's duration and shows the current
        // position, and -1 from the service is shown as 0:00. The title is replaced only when none
        // is shown yet or it reads no_track. A one-second progress poll is scheduled while
        // playing.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getTrackTitle();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormat.format(position);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                position = audioService.getDuration();
                setTotalTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this list is still the one playing; the
                    // time label follows the drag in every case where the service is bound.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            String time = TimeFormat.format(progress);
                            setCurrentTimeText(time);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            boolean currentlyPlaying = audioService.isPlaying();
            updatePlayPauseButtons(currentlyPlaying);
        }
        else {
            // When another list or nothing is playing, the controls reset to a disabled bar, 0:00
            // times, the no_track title and a steady time label.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 1000 ms while the service reports playing, so the loop ends by
            // itself on pause or stop, or once onStop clears the seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormat.format(position);
                        setCurrentTimeText(time);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Adds the non-empty album, artist and year in brackets after the title. For
                // example, title "Song" with artist "Band" and year "1999" gives "Song (Band,
                // 1999)", and a year alone gives "Song (1999)". An item with a web link then has
                // its URI appended after a space.
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (!hasArtist) {
                        if (hasYear)
                            text += year;
                    }
                    else {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    title = text + ")";
                }
                description = item.hasWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // Without a title, the URI alone describes the item, and with neither the
                // description is empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        // The result is always passed through the listening_to format string, so callers get the
        // wrapped text.
        return getString(R.string.listening_to, description);
    }

    private void loadPlaylist(long maximumCachedAge) {
        // Asks the manager service to read the playlist file if it is younger than the given age;
        // the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.action.LOAD", null, this, Audio525879_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525879_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumCachedAge);
        startService(intent);
    }

    private void setSoundWithPermission(int dialogId, int trackIndex) {
        // The request is stored first, so a permission result or a settings return can replay it.
        // If storage permission is missing, either a rationale dialog or a direct request follows,
        // with the sound kind as the request code. If it is present, the kind maps to a
        // RingtoneManager type and the pending values clear.
        pendingRequestCode = dialogId;
        pendingPermissionCode = trackIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored sound kind becomes the request code, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio525879.this, new String[] {permission}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {permission}, dialogId);
            }
        }
        else {
            switch (dialogId) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    private void setAsSound(int itemIndex, int ringtoneType) {

        final String externalStorageState = Environment.getExternalStorageState();
        // The checks run in order: external storage mounted, a playlist, a valid index, a non-live
        // item, and telephony for ringtones. Each failure shows a toast and stops before
        // SetRingtoneService is started.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item, the playlist folder and the type travel as extras. The service replies through
        // the RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver listens for.
        intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev546104.app966849.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.action.SAVE", null, this, Audio525879_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525879_playlist.json");
        // The intent carries only the file name, so the playlist is handed to the manager by
        // setCurrentPlaylist, which must happen before the service starts.
        Audio525879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before Android M the WRITE_SETTINGS permission is granted at install, so no check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private void requestWriteSettingsWithPermission(final int dialogId, int index) {
        // Stores the request so onActivityResult can resume it. The positive button opens this
        // package's write-settings screen with request code 50, and a refusal or cancel clears the
        // pending values.
        pendingRequestCode = dialogId;
        pendingPermissionCode = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system settings screen is where this permission is granted.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app966849"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                // Only alarm, notification and ringtone types have a name; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String name = getString(nameId);
        return name;
    }

    // Reuses a single Toast so a new message replaces the previous one.
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having telephony; otherwise the phone
        // type must not be PHONE_TYPE_NONE.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
        removeDialog(2);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Lookup state is cleared at once, and the dialog swap is posted so it runs on the main
        // thread even when called from a task callback. The spinner is removed before info dialog
        // 2 opens at the top.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                    // A stream that gave no status is not asked again.
                    if (metadata == null || metadata == TrackMetadata.empty()) lastBadHtml = item.uri;
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // With stream metadata, the description follows the title after a blank line. The stream
        // section lists online status, current and unique listeners, peak, maximum and bitrate on
        // separate lines. Artist, album and year are always emptied, so those sections are always
        // hidden.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + sep + sep + metadata.getDescription() : item.title;
            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean cacheFileExists(String path) {
        // A cache entry counts as present only when the service is bound, the name is non-empty,
        // and the file at the service's resolved path exists.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles cache entries for the playlist's URIs with the files on disk and with current
     * playback. It runs off the main thread and reports whether anything changed, so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio525879 audio;

        CacheSyncTask(Audio525879 audio) {
            this.audio = audio;
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Audio525879 activity = audio;
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Caching counts as allowed only on Wi-Fi. Separately, downloadAllowed decides
                // whether queued entries are sent for download again.
                final boolean cacheAllowed = NetworkUtils.isWifi();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, each item is matched against
                    // AudioItem.empty(), and playback states are written only when the lists
                    // match.
                    AudioItem playingItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean tracksAreSame = item.matches(playingItem);
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                // A pinned entry loses its flag unless caching is allowed and its
                                // file exists. An unpinned DOWNLOADED entry is flagged when both
                                // hold, and is reset to NONE otherwise. For example, on mobile
                                // data every downloaded entry is reset.
                                if (cacheItem.pinned) {
                                    if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(cacheKey, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(cacheKey, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are queued again when downloads are allowed, and
                                // a PLAYING or STREAMING entry for a track no longer current
                                // becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Clear a playing or streaming state left over from a track that is no longer playing.
                                    if (!isSameList || !tracksAreSame) {
                                        activity.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track in this list is marked STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (isSameList && tracksAreSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the pin and download reconciliation runs;
                    // rows that need no change are skipped with continue, so they do not set
                    // changed.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                if (cacheItem.pinned) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(cacheKey, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(cacheKey, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The list redraws only if the task was not cancelled, something changed, and the list
            // view still exists.
            if (!isCancelled() && updated && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void applyThemeColors(int toolbarElementColor) {
        // -1 means no swatch colour, so the toolbar theme's text colour is used. The selected
        // colour is the theme's hint colour derived from it, and stays equal to the normal colour
        // when the theme has no toolbar style.
        if (toolbarElementColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarElementColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                normalIconColor = toolbarElementColor;
            }
        }
        else {
            normalIconColor = toolbarElementColor;
        }
        selectedIconColor = normalIconColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            selectedIconColor = ThemeUtils.getHintColor(ThemeUtils.getThemedContext(this, resId), normalIconColor);
        }

        ImageView imageView;

        imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(normalIconColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(normalIconColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the selected colour; updateShuffleIndicator and
        // updateRepeatIndicator recolour them to match each mode.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(normalIconColor);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // SEQUENTIAL tints the icon with selectedIconColor and SHUFFLE with normalIconColor,
            // so only the colour shows whether shuffle is on.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = selectedIconColor;
                    break;
                case SHUFFLE:
                    color = normalIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // OFF shows the repeat icon in the selected colour. ONE_TRACK shows the repeat-one
            // icon and ALL_TRACKS the repeat icon, both ending in the normal colour.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = selectedIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item always shows in the action bar with the share
        // icon; otherwise it is removed.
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
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshAvailable is set; a spinner requested before
        // the menu existed starts now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text comes from the service's track title, skipping no_track, plus the
                // current item's web URI. Without a service track it comes from the local current
                // item, and as a last resort from the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasWebLink()) {
                            if (text.length() > 0)
                                text += " ";
                            text += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppLabelUtil.getAppName(this, appNameRes));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            // The shuffle choices leave success false after setting the mode, so the base class
            // also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.repeat_mode_single:
                // Repeat choices take effect only when a playlist exists; otherwise the base class
                // gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list reopens at
                // the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            default:
                success = false;
        }
        if (!success) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entries matching the stored shuffle and repeat modes; any
                // repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int shuffleModeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                shuffleItem = subMenu.findItem(shuffleModeItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatItem = subMenu.findItem(repeatModeItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev546104.app966849.Audio525879.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525879_PlaylistManager.class);

        // An empty playlist carrying this activity's id, modes and owner is handed to the manager
        // as the target to fill. The intent carries the four resource array ids and the file name,
        // and asks the manager to save the result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525879/playlist_966849_546104_525879";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio525879_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525879_track_files);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525879_track_titles);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525879_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525879_track_types);
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.FILENAME", "Audio525879_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app966849.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with the
        // ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    // Without a refresh menu item yet, the animation is remembered and started once the menu is created.
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears any spinner still waiting for the menu, so it does not start later.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshAnimating = false;
    }
}
