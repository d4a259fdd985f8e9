/*
 * Runs the same user-level tests once for each of nine audio screens, given as screen class name,
 * home-screen title and whether its list grows from a served feed. Each test starts the home
 * screen, taps the entry with that title, builds the screen from the intent it started, and waits
 * until more than three track rows show. Tests then drive the screen through clicks, context menu
 * entries and options menu items, calling AppServices.run or settle after each so intents reach
 * the services and the main looper's clock advances. Robolectric's media player, metadata
 * retriever, storage, network, permissions and app ops are set up to the states each test needs.
 */
package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each audio screen, opened from the home screen and driven as a user drives it, with the app's
 * services running and the track URLs served on this machine.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class AudioScreenTest {

    /**
     * The name pattern puts the screen class name in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The title must match the home entry's text exactly, or open() finds no entry to tap.
        return Arrays.asList(new Object[][]{
                {"Audio525868", "Evening Radio", true},
                {"Audio525870", "Morning Jazz", false},
                {"Audio525879", "City Talks", true},
                {"Audio525881", "Study Beats", false},
                {"Audio525884", "Nature Sounds", true},
                {"Audio525892", "Book Club", true},
                {"Audio525886", "Night Stories", false},
                {"Audio525888", "Science Hour", true},
                {"Audio525890", "Workout Mix", false},
        });
    }

    /**
     * Prefix of the screen class names, broadcast actions and preference file names.
     */
    private static final String APP = "com.mivorio.dev546104.app966849.";
    // Rows as the track arrays order them: an asset, a file, a live stream, then the feed's or
    // the fixed list's others.
    private static final int ASSET = 0;
    private static final int FILE = 1;
    /**
     * Track rows are resolved by these indices in both the list and the resource arrays, so the
     * two must keep the same order.
     */
    private static final int STREAM = 2;

    private final String screen;
    private final String title;
    private final boolean expandable;
    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private AppServices services;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreenTest(String screen, String title, boolean expandable) {
        this.screen = screen;
        this.title = title;
        this.expandable = expandable;
    }

    @Before
    public void start() throws Exception {
        // The host's part: Robolectric's MediaPlayer plays any source as 5 s, ready after 100 ms,
        // and its retriever reads an asset's tags from what the test gives for its offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        // Trace: an asset that starts at offset 4096 in the package is read as "asset@4096", the
        // key the tests give its tags under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Storage mounted and an active, connected Wi-Fi network give the screens the online case
        // unless a test changes them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // serveScreen is given the screen's name, so each screen gets the URLs it plays from.
        server = new LoopbackServer().serveScreen(screen);
        // Services are set up before the screen opens, since AppServices registers the binds the
        // screen asks for when it is created.
        services = new AppServices();
        open();
    }

    @After
    public void stop() {
        // The controller is null if start failed before open built a screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        services.destroy();
        server.close();
    }

    private void open() {
        open(new Intent());
    }

    /** Starts the home screen, taps the screen's entry and starts what the tap asked for. */
    private void open(Intent extras) {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        RecyclerView entries = home.findViewById(R.id.recycler);
        // Only the entry whose title matches is clicked; if none matches, nothing is started and
        // the next line fails.
        for (int i = 0; i < entries.getChildCount(); i++) {
            View entry = entries.getChildAt(i);
            if (title.equals(((TextView) entry.findViewById(R.id.title)).getText().toString())) {
                entry.performClick();
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(APP + screen, started.getComponent().getClassName());
        // Extras such as AutoPlayTrack are added to the intent the home screen made, as if the tap
        // had carried them.
        started.putExtras(extras);
        try {
            // The screen class is named by a string parameter, so it is loaded by name; a wrong
            // name fails the test with AssertionError.
            controller = Robolectric.buildActivity(Class.forName(APP + screen).asSubclass(Activity.class), started).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.get();
        // More than three rows means the fixed asset, file and stream rows plus at least one
        // further row have been laid out.
        services.settle(() -> rows().size() > 3);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        // Only rows laid out as children are read, so rows that are off screen are not listed.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    private String rowDetail(int row) {
        // The detail line under a row shows its cache state in the download test.
        return ((TextView) list().getChildAt(row).findViewById(R.id.row_detail)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The run passes any intent the click sent on to its service and lets the screen react.
        services.run();
    }

    /** Long-presses the row and picks the entry with this title from its context menu. */
    private void contextMenu(int row, int entry) {
        // The chosen item is handed straight to the activity, as the system passes it once the
        // menu closes.
        activity.onContextItemSelected(contextEntry(row, entry));
        services.run();
    }

    private MenuItem contextEntry(int row, int entry) {
        // The row builds its own context menu, so the menu holds exactly the entries the screen
        // offers for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(row).createContextMenu(menu);
        String wanted = activity.getString(entry);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their shown title, since the test names them by string
            // resource.
            if (wanted.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no \"" + wanted + "\" in the menu of row " + row);
    }

    private void menu(int id) {
        // Robolectric runs the item through the activity's options menu handler.
        shadowOf(activity).clickMenuItem(id);
        services.run();
    }

    private void play(int row) {
        list().getChildAt(row).performClick();
        // The total reads 0:05 because the media info provider makes every source 5000 ms long.
        services.settle(() -> shown(R.id.pause) && text(R.id.time_total).equals("0:05"));
    }

    /** Lets the time pass for the app. */
    private void wait(int millis) {
        // Moving the main looper's clock forward drives the screen's playback timers.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        services.run();
    }

    private String track(int row) {
        // The arrays are looked up by name at run time because each screen has its own; an unknown
        // name makes the lookup fail.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen + "_track_titles", "array", app.getPackageName()))[row];
    }

    private String uri(int row) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen + "_track_files", "array", app.getPackageName()))[row];
    }

    @Test
    public void opensFromTheHomeWithItsTitleTracksAndControls() {
        assertEquals(title, ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
        assertEquals(Arrays.asList(track(ASSET), track(FILE), track(STREAM)), rows().subList(0, 3));
        // No track has been chosen yet, so the title shows the no_track text.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play) && shown(R.id.prev) && shown(R.id.next) && shown(R.id.seekbar));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void aTappedTrackPlaysPausesResumesMovesAndStops() {
        play(ASSET);
        assertEquals(track(ASSET), text(R.id.track_title));
        wait(2000);
        assertEquals("0:02", text(R.id.time_current));
        // Trace: 2000 ms of playback gives progress 2000, and 2000 / 1000 = 2, matching the shown
        // 0:02.
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);

        click(R.id.pause);
        services.settle(() -> shown(R.id.play));
        wait(500);
        // Two samples 500 ms apart must differ, so the time view is shown and hidden in turn while
        // paused.
        int before = activity.findViewById(R.id.time_current).getVisibility();
        wait(500);
        assertFalse("the time blinks while paused", before == activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        services.settle(() -> shown(R.id.pause) && shown(R.id.time_current));
        // Play resumes from where playback paused, not from the start.
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        // Next moves from the asset row to the file row; prev then moves back.
        services.settle(() -> text(R.id.track_title).equals(track(FILE)) && shown(R.id.pause));
        click(R.id.prev);
        services.settle(() -> text(R.id.track_title).equals(track(ASSET)) && shown(R.id.pause));

        menu(R.id.stop);
        // Stop resets the shown time to 0:00 and brings back the play button.
        services.settle(() -> shown(R.id.play) && text(R.id.time_current).equals("0:00"));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // The first tap on the repeat indicator repeats the current song, and the second repeats
        // all songs.
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Drawables are compared by the resource they were made from, since the objects themselves
        // differ.
        assertEquals(shadowOf(activity.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)).getCreatedFromResId(),
                shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_off);
        // The menu choice must reach the running AudioService, not only the screen.
        assertEquals(Playlist.RepeatMode.OFF, services.get(AudioService.class).getRepeatMode());
        menu(R.id.repeat_mode_single);

        SharedPreferences prefs = app.getSharedPreferences(APP + "AudioActivity", Context.MODE_PRIVATE);
        // The modes are written to the AudioActivity preferences as SHUFFLE and ONE_TRACK.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        controller.pause().stop().destroy();
        // The screen is built anew while the services keep running, and its menu must show the
        // modes as checked.
        open();
        android.view.Menu options = shadowOf(activity).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    /** Opens the track info of the row, and waits until the dialog shows the text of the view. */
    private AlertDialog trackInfo(int row, int view, String text) {
        // Android prepares a managed dialog at each showDialog, Robolectric only when it makes
        // one: the dialog of an earlier track info goes, so that the next one is prepared.
        activity.removeDialog(2);
        // The test's contextMenu helper passes the chosen item to the screen and runs the
        // services.
        contextMenu(row, R.string.audio_context_menu_track_info);
        // The text is awaited because the dialog can show before the tags or the stream status
        // arrive.
        services.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && dialogText(ShadowDialog.getLatestDialog(), view).contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view reads as "", so a section the dialog leaves out compares as empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void aTrackAskedForAtTheStartPlays() {
        controller.pause().stop().destroy();
        open(new Intent().putExtra("AutoPlayTrack", FILE));
        services.settle(() -> text(R.id.track_title).equals(track(FILE)) && shown(R.id.pause));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndTheTagsOfAnAssetAndAFile() throws IOException {
        AlertDialog stream = trackInfo(STREAM, R.id.shoutcast_text, activity.getString(R.string.metadata_status_online));
        String status = dialogText(stream, R.id.shoutcast_text);
        // Listener counts and bitrate must be those the served stream status gives, formatted by
        // the screen's own strings.
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(dialogText(stream, R.id.title_text).endsWith("Night Drive"));
        stream.dismiss();

        try (AssetFileDescriptor asset = app.getAssets().openFd(uri(ASSET))) {
            // The asset is opened only to learn its start offset, which builds the same "asset@"
            // key the transform makes when the screen reads the asset.
            ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        }
        trackInfo(ASSET, R.id.artist_text, "Bells").dismiss();
        // A file row's tags are keyed by its URI string.
        ShadowMediaMetadataRetriever.addMetadata(uri(FILE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dusk");
        trackInfo(FILE, R.id.album_text, "Dusk").dismiss();

        // Asked again, and the screen made anew before the answer, while an expandable list
        // loads: Android shows the progress dialog (3) again, which Robolectric leaves to the test.
        activity.onContextItemSelected(contextEntry(ASSET, R.string.audio_context_menu_track_info));
        controller.recreate();
        // recreate replaces the activity instance, so the field must point at the new one.
        activity = controller.get();
        activity.showDialog(3);
        services.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && dialogText(ShadowDialog.getLatestDialog(), R.id.artist_text).contains("Bells"));
        ShadowDialog.getLatestDialog().dismiss();
        // Waits for the rows again, since the recreated screen reloads its list.
        services.settle(() -> rows().size() > 3);

        // With the server closed, the stream status cannot be fetched: the dialog must fall back
        // to the track title and hide the status section.
        server.close();
        AlertDialog none = trackInfo(STREAM, R.id.title_text, track(STREAM));
        assertEquals(track(STREAM), dialogText(none, R.id.title_text));
        assertEquals("", dialogText(none, R.id.shoutcast_text));
    }

    private AudioCacheService cache() {
        return services.get(AudioCacheService.class);
    }

    @Test
    public void downloadsCancelsDeletesAndRewindsATrackAndTheRowShowsIt() throws Exception {
        contextMenu(FILE, R.string.audio_context_menu_cache);
        services.settle(() -> rowDetail(FILE).equals(activity.getString(R.string.audio_cache_downloaded)));
        // The cached copy must exist at the path the cache service reports.
        assertTrue(new java.io.File(cache().getItemPath(uri(FILE))).exists());

        contextMenu(FILE, R.string.audio_context_menu_uncache);
        services.settle(() -> !cache().isCached(uri(FILE)));
        // Both waits are needed: the service drops the copy first, and the row's detail line
        // changes after.
        services.settle(() -> !rowDetail(FILE).equals(activity.getString(R.string.audio_cache_downloaded)));

        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.handle(uri(FILE).replace(LoopbackServer.BASE, ""), exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Trace: 6 << 20 is 6291456 bytes declared, and 3 << 20 is 3145728 sent before the
            // server waits on release.
            exchange.sendResponseHeaders(200, 6 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                asked.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (InterruptedException | IOException e) {
                // the download was cut off
            }
        });
        contextMenu(FILE, R.string.audio_context_menu_cache);
        // The row must show the download as running while the server holds back the second half.
        services.settle(() -> asked.getCount() == 0 && rowDetail(FILE).equals(activity.getString(R.string.audio_cache_downloading)));
        contextMenu(FILE, R.string.audio_context_menu_cancel_cache);
        // The server is released only after the cancel has been picked, so the cancel, not the end
        // of the read, stops the download.
        release.countDown();
        services.settle(() -> rowDetail(FILE).equals(activity.getString(R.string.audio_cache_cancelled)));
        assertFalse(new java.io.File(cache().getItemPath(uri(FILE))).exists());

        play(FILE);
        wait(2000);
        contextMenu(FILE, R.string.audio_context_menu_rewind);
        services.settle(() -> text(R.id.time_current).equals("0:00"));
        // Rewinding clears both the shown time and the progress the cache keeps for the track.
        assertEquals(0, cache().getItem(uri(FILE)).progress);
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED is the denied case and MODE_ALLOWED the granted one.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Grants what the screen asks for, as the user does in the system's screens. */
    private void setSound(int row, int entry) {
        // Storage permission and write settings are both withheld, so the screen asks for each in
        // turn: a dialog, the settings screen, then the permission request.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(false);
        contextMenu(row, entry);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        // Access is granted before the settings screen returns, as when the user turns it on
        // there.
        allowWriteSettings(true);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = permission.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // The result is built as the system's permission dialog returns it, with the asked names
        // and one granted result for each.
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        services.run();
    }

    @Test
    public void setsATrackAsEachSoundAndRefusesALiveStream() throws Exception {
        setSound(ASSET, R.string.audio_context_menu_ringtone);
        // Each sound waits until the system default for its type has been set.
        services.settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        setSound(ASSET, R.string.audio_context_menu_notification_sound);
        services.settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        setSound(ASSET, R.string.audio_context_menu_alarm_sound);
        services.settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

        setSound(STREAM, R.string.audio_context_menu_alarm_sound);
        // A live stream is refused with a toast that names the sound type.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        // Fails if the last started activity was not a share.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesATrackFromTheMenuAndTheContextMenu() {
        contextMenu(FILE, R.string.audio_context_menu_share);
        // The context menu shares the track's title and its URI, while the options menu, for the
        // asset playing, shares the title alone.
        assertEquals(activity.getString(R.string.listening_to, track(FILE) + " " + uri(FILE)), sharedText());
        play(ASSET);
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, track(ASSET)), sharedText());
    }

    @Test
    public void anExpandableListIsExpandedRefreshedSavedAndLoadedWhileFresh() {
        if (!expandable) {
            // A fixed list has exactly four rows, no refresh item and no saved playlist status.
            assertEquals(4, rows().size());
            assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
            assertFalse(app.getSharedPreferences(APP + screen + ".PlaylistManager", Context.MODE_PRIVATE).contains("STATUS"));
            return;
        }
        assertEquals(Arrays.asList("First episode", "Second episode"), rows().subList(3, 5));
        // The expanded feed is written to the screen's playlist file.
        services.settle(() -> app.getFileStreamPath(screen + "_playlist.json").exists());

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While refreshing, the refresh item shows an action view, and it is cleared once the
        // refresh ends.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        services.settle(() -> MenuItemCompat.getActionView(refresh) == null);
        assertEquals(5, rows().size());

        controller.pause().stop();
        // Stopping the screen must save the playlist and set STATUS to SAVED.
        services.settle(() -> "SAVED".equals(app.getSharedPreferences(APP + screen + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null)));
        controller.destroy();
        // With the server closed, the reopened screen can only show the feed rows from what it
        // saved.
        server.close();
        open();
        assertEquals(Arrays.asList("First episode", "Second episode"), rows().subList(3, 5));
    }

    @Test
    public void aTrackThatCantBePlayedShowsTheError() {
        // Any attempt to play the file's source fails with this exception.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(FILE)), new IOException("refused"));
        list().getChildAt(FILE).performClick();
        // The failure is shown in the track title, and the play button stays.
        services.settle(() -> text(R.id.track_title).equals(activity.getString(R.string.unable_to_play_track, track(FILE))));
        assertTrue(shown(R.id.play));
    }
}
