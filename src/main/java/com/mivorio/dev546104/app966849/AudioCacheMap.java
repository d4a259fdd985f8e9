package com.mivorio.dev546104.app966849;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline copies of tracks, keyed by download URI, as one index file of the app's files keeps
 * them. The copies lie in the app's external music folder.
 */
public class AudioCacheMap {

    /** Told of each downloaded file that the map deleted. */
    public interface DeleteListener {
        void onDelete(String downloadUrl, String path, boolean result);
    }

    /** A map of no items; it is not written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public DeleteListener deleteListener;
    public CacheStatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChange(key, state);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public void setCached(String key, boolean cached) {
        item(key).pinned = cached;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setFileName(String key, String name) {
        item(key).fileName = name;
    }

    /** Records the copy of the item at an absolute path. */
    public void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /** The absolute path of the item's copy, or "" when it has none. */
    public String getPath(String key) {
        String name = getItem(key).fileName;
        return name == null ? "" : getFilePath(name);
    }

    /** The absolute path of a copy from its file name, which may be relative to the folder. */
    public String getFilePath(String name) {
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /** The app's external music folder, which Context.getExternalFilesDir(DIRECTORY_MUSIC) gives. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev546104.app966849/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /** A file name of the URI's own, kept apart from other URIs' by the URI's hash. */
    public String generateFileName(String uri) {
        String last = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + "_" + (last != null ? last.replaceAll("[^\\w.-]", "_") : "audio");
    }

    /**
     * Takes the other map's items in, over its own; a copy of this map that the other's item no
     * longer names is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String old = hasItem(entry.getKey()) ? getPath(entry.getKey()) : "";
            items.put(entry.getKey(), entry.getValue());
            if (!old.isEmpty() && !old.equals(getPath(entry.getKey())) && new File(old).exists()) {
                boolean deleted = new File(old).delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(entry.getKey(), old, deleted);
                }
            }
        }
    }

    /**
     * Reads the index file into this map.
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    public void load(Context context, String file, CacheTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(file)) {
            byte[] buffer = new byte[8192];
            for (int n; !task.isCancelled() && (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext() && !task.isCancelled(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = item(key);
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.pinned = entry.getBoolean("pinned");
                item.fileName = entry.optString("fileName", null);
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(file + " is no cache index", e);
        }
    }

    /** Writes the map to the index file through a temporary file, unless the task is cancelled. */
    public void save(Context context, String file, CacheTask task) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("pinned", item.pinned).put("fileName", item.fileName).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File target = context.getFileStreamPath(file);
        File temporary = new File(target.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), "UTF-8")) {
            writer.write(json.toString());
        }
        if (task.isCancelled()) {
            temporary.delete();
        } else if (!temporary.renameTo(target)) {
            throw new IOException("Cannot write " + target);
        }
    }
}
