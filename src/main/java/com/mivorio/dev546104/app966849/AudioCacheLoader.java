package com.mivorio.dev546104.app966849;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file on its worker thread and hands the map to AudioCacheService through
 * putCache under the file's name, then says LOADED; or FILE_NOT_FOUND, CANCELLED or ERROR.
 * The FILENAME and MERGE_AND_DELETE extras go back with the result.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev546104.app966849.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app966849.extra.FILENAME";

    private final CacheTask task = new CancelFlag();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap();
            map.load(this, file, task);
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(file, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
