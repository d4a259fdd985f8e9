/*
 * Plays the tracks of a playlist through one MediaPlayer at a time and reports its state as local
 * broadcasts. onStartCommand dispatches the five actions. A PLAY that carries a load intent for a
 * list the service does not hold fires that intent and remembers the id, index and title. A
 * PlaylistManager worker thread later hands the list to onPlaylistLoaded or onPlaylistExpanded,
 * which park it in postedPlaylist and post handlePosted to the main thread to start the track.
 * play builds and prepares a new player for each track, and onPrepared, onCompletion and onError
 * carry on from there.
 */
package com.mivorio.dev546104.app966849;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset files, files and web URLs. The screens
 * bind to it and start it with the actions below; playback goes on after they unbind, under a
 * notification that reopens the playlist's screen. It tells its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared; Stopped is the start state and follows stop
     * or a failure.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev546104.app966849.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, which the PlaylistManagers' worker threads hand their playlists to. */
    private static volatile AudioService instance;
    /**
     * Written by worker threads in post and read on the main thread in handlePosted; it holds just
     * the newest list posted.
     */
    private static volatile Playlist postedPlaylist;

    /**
     * Bound to the main looper, so lists posted from worker threads are handled on the thread that
     * runs onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    /**
     * Null when no track is loaded; play replaces it with a new instance for each track, and
     * release frees it.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean streaming;
    /** The title that PLAY gave for a track whose playlist is still loading. */
    private String awaitedTitle;
    private String awaitedPlaylistId;
    /** The track to play once the awaited playlist has loaded, if autoPlay is still set. */
    int startIndex;
    /**
     * Set by awaitPlaylist and cleared by handlePosted once it starts the track.
     */
    private boolean autoPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Lets the static post reach the running service; onDestroy clears it first, so no list is
        // posted to a service being torn down.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is missing, which play reads as the list's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The list is loaded only when PLAY came with a load intent and an id, and the held
            // list is missing or has another id. Otherwise the index plays in the held list.
            if (loadIntent != null && playlistId != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // If previous leaves the index at -1, play turns it into 0, so the first track
                // plays.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
        // command comes.
        return START_NOT_STICKY;
    }

    /** Has the playlist's manager load the saved list, and plays the track once it is here. */
    private void awaitPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        // handlePosted later checks these three values against the list that arrives.
        awaitedPlaylistId = playlistId;
        startIndex = index;
        setAutoPlay(true);
        // getTrackTitle falls back to this title while no track is current, so the screens show it
        // while the list loads.
        if (title != null) {
            awaitedTitle = title;
            sendNowPlayingText();
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sendError(getString(R.string.error_no_playlist));
        }
    }

    /** Called on a PlaylistManager's worker thread with a list it loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        post(playlist);
    }

    /** Called on a PlaylistManager's worker thread with a list it expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        post(playlist);
    }

    /**
     * Does nothing when no service runs or the list is null; otherwise it parks the list and
     * queues handlePosted on the main thread with the list's id.
     */
    private static void post(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null) {
            postedPlaylist = playlist;
            service.handler.post(new PostedPlaylistRunnable(service, playlist.id));
        }
    }

    /** On the main thread: plays the awaited track when the list it belongs to has arrived. */
    void handlePosted(String playlistId) {
        // Read once, since a worker thread can replace the field at any time.
        Playlist posted = postedPlaylist;
        // All of these must hold, or the post is ignored and the held list stays. When
        // isValidIndex rejects startIndex, nothing starts and autoPlay stays set for a later post.
        if (autoPlay && posted != null && awaitedPlaylistId != null
                && awaitedPlaylistId.equals(playlistId) && posted.isValidIndex(startIndex)) {
            // Cleared before playing, so a later post of the same list, such as an expanded one,
            // does not restart the track.
            setAutoPlay(false);
            setPlaylist(posted);
            play(startIndex);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Dropping the awaited title lets getTrackTitle fall back to the no-track text.
        if (!autoPlay) {
            awaitedTitle = null;
        }
    }

    /** The track being played, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The current track's title, or the "no track" text. */
    public String getTrackTitle() {
        if (currentItem != null) {
            return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
        }
        return awaitedTitle != null ? awaitedTitle : getString(R.string.no_track);
    }

    /** True when a track is ready: its position and duration are known. */
    public boolean hasTrack() {
        // Preparing is left out because MediaPlayer gives no valid position or duration before
        // preparation ends.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track plays from the network. */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    /** @return the position in milliseconds, or -1. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in milliseconds, or -1. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** The playlist's mode: the screens shuffle the list, and playback follows its order. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action names are private; clients read them here to build the start intents that
     * onStartCommand dispatches.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Plays the track at the index (-1: the current one); the paused current track resumes. */
    private void play(int index) {
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: current index 2 plays track 2; current index -1 plays track 0.
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Set before the resume check, so the list points at the chosen track in both cases.
        playlist.setCurrentIndex(index);
        // Resumes only when paused on the very same item object, and the kept player carries on.
        // Every other case rebuilds the player and starts the track from the beginning.
        if (state == PlaybackState.Paused && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is freed before the new one exists, and currentItem is set first so
        // onError can name the track.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder, if it has one.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                // With folder "songs" and uri "intro.mp3", the asset opened is "songs/intro.mp3".
                // The descriptor may be closed once setDataSource returns.
                AssetFileDescriptor asset = getAssets().openFd(path);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    asset.close();
                }
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                // Any other uri goes to MediaPlayer as a path or URL; only http and https count as
                // streaming.
                streaming = item.hasWebLink();
            }
            // Returns at once; onPrepared starts playback, and later failures arrive through
            // onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure stops everything and broadcasts the error; the Preparing state and
            // the notification are never reached.
            failed(item);
            return;
        }
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        // Built last, after currentItem is set, so it carries the new title; the same id makes it
        // replace the previous track's notification.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The playlist is kept; clearing currentItem makes getTrackTitle fall back to the awaited
        // or no-track text.
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** ONE_TRACK plays the track again; otherwise the next one plays, after the last only on ALL_TRACKS. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Replays by rebuilding the player, since the state is Playing, not Paused.
            play(playlist.getCurrentIndex());
            return;
        }
        // The service's repeat mode rules playback, whatever the list was given.
        playlist.repeatMode = repeatMode;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        // -1 after advance means there is no next track, so playback stops.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void failed(AudioItem item) {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        sendError(getString(R.string.unable_to_play_track, item.title));
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // The text is the title, else the uri, the awaited title or the no-track text, in that
        // order of preference.
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * The notification opens the playlist's screen. Lists that a manager expanded or loaded carry
     * no owner class; their id begins with the screen's name, "Audio525868/playlist_…".
     */
    private android.app.Notification buildNotification() {
        String owner = playlist.ownerClass;
        // indexOf > 0 wants a slash after at least one character. For example, the id
        // "Audio525868/playlist_x" gives the package name plus ".Audio525868".
        if (owner == null && playlist.id != null && playlist.id.indexOf('/') > 0) {
            owner = getPackageName() + "." + playlist.id.substring(0, playlist.id.indexOf('/'));
        }
        // With no owner found, the notification opens the app's launch intent.
        Intent open = owner != null ? new Intent().setClassName(this, owner)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build();
    }
}
