/*
 * Reads the track, its asset folder and the sound type from the intent's extras, then maps the
 * type to a public directory. It calls addSound to copy the file and register it with MediaStore,
 * then sets the resulting URI as the default for that type. IOExceptions and runtime exceptions
 * are caught, so they end in the ERROR answer instead of stopping the broadcast.
 */
package com.mivorio.dev546104.app966849;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or
 * 4): copies its file to the matching external storage folder, adds it to MediaStore as that kind
 * of sound and sets it as the default. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by the extra keys and the answer actions, so a listener waits for PREFIX +
     * "RINGTONE_SET" or PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev546104.app966849.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type gives 0, which matches no directory, so the answer is ERROR.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String answer = "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
            if (item != null && directory != null) {
                Uri uri = addSound(item, folder, type, directory);
                if (uri != null) {
                    // Reached only with a URI from MediaStore, which is the form the settings
                    // default takes.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    answer = "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent on every path through the method, failure included, so a waiting screen always gets
        // an answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + answer).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Adds the track's file to MediaStore as a sound of the type, in the external storage folder:
     * through MediaStore from Android 10 on, as a file before.
     */
    private Uri addSound(AudioItem item, String folder, int type, String directory) throws IOException {
        // Only the last path segment is kept; for example "sounds/bell.mp3" gives "bell.mp3",
        // which serves as both the file name and the fallback title.
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // An unknown extension gives a null type, and the MIME column is then left unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Only the chosen type's flag is true and music is false, so the sound is listed as that
        // kind of sound and not as a song.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 the entry is created first under RELATIVE_PATH, and the bytes are then
        // written through the content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(item, folder, out);
                } catch (IOException e) {
                    // Removes the half-written entry so that no empty sound is left listed, then
                    // rethrows to reach the ERROR answer.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            }
            // Null when the insert failed; onHandleIntent then answers ERROR.
            return uri;
        }
        // Before Android 10 the file is written straight into the public directory, and
        // FileOutputStream replaces any file there with the same name.
        File sound = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        if (!sound.getParentFile().isDirectory() && !sound.getParentFile().mkdirs()) {
            throw new IOException("Cannot make " + sound.getParent());
        }
        try (OutputStream out = new FileOutputStream(sound)) {
            copy(item, folder, out);
        }
        // The DATA column points MediaStore at the copied file.
        values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
        // getContentUriForPath chooses the MediaStore table that matches the file's location.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
    }

    /** Copies the track's file: an asset, a file on the web or a local file. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // An asset is looked up under the folder when one is given; for example folder "audio" and
        // uri "bell.mp3" open "audio/bell.mp3". A web link is downloaded, and anything else is
        // read as a local path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : item.hasWebLink() ? new URL(item.uri).openStream() : new FileInputStream(item.uri)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1. The input is closed here, and the
            // output is closed by the caller.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
