package com.mivorio.dev546104.app966849;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track, its play order and its modes. A list is built
 * from a screen's resource arrays, or, when those name a feed, expanded from the feed by the
 * screen's PlaylistManager and saved to a file that later starts load again.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    /** Asset tracks lie in this asset folder; null or empty for the assets' top. */
    public String folder;
    /** The class name of the screen that owns the list. */
    public String ownerClass;
    public String description, author, artist, album, genre, artwork, imageUrl, category, subtitle,
            copyright, settings;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order in SHUFFLE mode: positions of the items. */
    private List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
        if (currentIndex == -1) {
            currentIndex = 0;
        }
    }

    public int size() {
        return items.size();
    }

    /** @return the item at the index, or null when there is none there. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** @return the current position, or -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** @return the position of an item with the same uri, title and kind, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; item != null && i < items.size(); i++) {
            AudioItem other = items.get(i);
            if (other.matches(item) && String.valueOf(other.title).equals(String.valueOf(item.title))
                    && other.type == item.type) {
                return i;
            }
        }
        return -1;
    }

    /** @return the position of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True for the same list: the same id and the same items in the same places. */
    public boolean isEqualTo(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (playlist.indexOf(items.get(i)) != i) {
                return false;
            }
        }
        return true;
    }

    /** True for a list of the same screen, whatever tracks each holds now. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True when the other list plays the same items in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.size() != size() || other.shuffleMode != shuffleMode
                || (shuffleMode == ShuffleMode.SHUFFLE && !order.equals(other.order))) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Nothing is kept between comparisons, so there is nothing to reset. */
    static void resetComparison() {
    }

    /** Draws a new play order for SHUFFLE mode; the items keep their places in the list. */
    public void shuffle() {
        Collections.shuffle(order);
    }

    /** The place of the current track in the play order. */
    private int playPosition() {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int atPlayPosition(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** Goes to the track before the current one in the play order, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int position = playPosition() - 1;
            currentIndex = atPlayPosition(position < 0 ? items.size() - 1 : position);
        }
    }

    /**
     * Goes to the next track in the play order. After the last one, a MANUAL move and ALL_TRACKS
     * go back to the first; a track that came to its end otherwise leaves no current track.
     */
    public void advance(AdvanceReason reason) {
        if (!items.isEmpty()) {
            int position = playPosition() + 1;
            if (position < items.size()) {
                currentIndex = atPlayPosition(position);
            } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
                currentIndex = atPlayPosition(0);
            } else {
                currentIndex = -1;
            }
        }
    }

    /** True when the types name a feed with a URL: its tracks come from expanding it. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static final String[] DETAILS = {"description", "author", "artist", "album", "genre",
            "artwork", "imageUrl", "category", "subtitle", "copyright", "settings"};

    private String[] details() {
        return new String[]{description, author, artist, album, genre, artwork, imageUrl, category,
                subtitle, copyright, settings};
    }

    private void setDetails(String[] details) {
        description = details[0];
        author = details[1];
        artist = details[2];
        album = details[3];
        genre = details[4];
        artwork = details[5];
        imageUrl = details[6];
        category = details[7];
        subtitle = details[8];
        copyright = details[9];
        settings = details[10];
    }

    /** Builds a screen's list from its resource arrays, on the main thread. */
    public static class PlaylistBuilder {
        public String id;
        public String ownerClass;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final Playlist playlist = new Playlist();

        public PlaylistBuilder(Context context) {
        }

        /** Adds one track for each entry of the four parallel arrays. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                playlist.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        public Playlist build() {
            playlist.id = id;
            playlist.ownerClass = ownerClass;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Turns a list's entries into its tracks on a PlaylistManager's worker thread: a feed entry
     * becomes the episodes that its RSS feed, read over HTTP, encloses; any other entry is a track
     * as it stands. cancel() may come from the main thread at any time.
     */
    public static class PlaylistExpander {
        public String description, author, artist, album, genre, artwork, imageUrl, category,
                subtitle, copyright, settings;
        private final String id;
        private final String title;
        private String[] files, titles, descriptions, trackTypes;
        private volatile boolean started, running, cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** @return the expanded list, or null when it was cancelled or a feed could not be read. */
        public Playlist build() {
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.setDetails(new String[]{description, author, artist, album, genre,
                        artwork, imageUrl, category, subtitle, copyright, settings});
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        readFeed(files[i], playlist);
                    } else {
                        playlist.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                return cancelled ? null : playlist;
            } catch (IOException | XmlPullParserException e) {
                return null;
            } finally {
                running = false;
            }
        }

        /** Adds an item of the feed at the URL for each episode with an enclosed file. */
        private void readFeed(String url, Playlist playlist) throws IOException, XmlPullParserException {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (cancelled) {
                    return;
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem episode = null;
                String text = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        episode = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(name)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && episode != null && "title".equals(name)) {
                        episode.title = text;
                    } else if (event == XmlPullParser.END_TAG && episode != null && "description".equals(name)) {
                        episode.description = text;
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (episode != null && episode.uri != null) {
                            playlist.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Stops the expansion; a feed being read is cut off. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** True until build() starts. */
        public boolean isPending() {
            return !started;
        }
    }

    /**
     * Saves one list to a JSON file in the app's files, and loads it back, on a PlaylistManager's
     * worker thread; cancelMode may be set from the main thread.
     */
    public static class PlaylistLoader {

        public enum LoaderCancelMode { NONE, CANCEL }

        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /** When the loaded file was written, in milliseconds. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean started, running;
        private boolean failed;

        /** For loading. */
        public PlaylistLoader() {
            this(null);
        }

        /** For saving the list. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a file that isn't a saved list leaves hasFailed() true.
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        /** The list that load() read. */
        public Playlist buildPlaylist(Context context) {
            Playlist loaded = new Playlist();
            loaded.id = json.optString("id", null);
            loaded.title = json.optString("title", null);
            loaded.folder = json.optString("folder", null);
            loaded.ownerClass = json.optString("ownerClass", null);
            String[] details = new String[DETAILS.length];
            for (int i = 0; i < DETAILS.length; i++) {
                details[i] = json.optString(DETAILS[i], null);
            }
            loaded.setDetails(details);
            JSONArray tracks = json.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                loaded.add(AudioItem.fromJson(tracks.optJSONObject(i)));
            }
            if (loaded.isValidIndex(json.optInt("currentIndex", -1))) {
                loaded.currentIndex = json.optInt("currentIndex");
            }
            return loaded;
        }

        /** Writes the list with the time of writing, through a temporary file. */
        public void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("ownerClass", playlist.ownerClass);
                String[] details = playlist.details();
                for (int i = 0; i < DETAILS.length; i++) {
                    out.put(DETAILS[i], details[i]);
                }
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(item.toJson());
                }
                out.put("items", tracks);
                File target = context.getFileStreamPath(filename);
                File temporary = new File(target.getPath() + ".tmp");
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), "UTF-8")) {
                    writer.write(out.toString());
                }
                if (!temporary.renameTo(target)) {
                    throw new IOException("Cannot write " + target);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCEL;
        }

        /** True when the file read was no saved list. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        /** True until load() or save() starts. */
        public boolean isPending() {
            return !started;
        }
    }
}
