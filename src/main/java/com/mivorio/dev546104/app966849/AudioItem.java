package com.mivorio.dev546104.app966849;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kinds of track that a screen's track_types array names, in lower case. */
    public enum TrackType {
        /** A file of the app's assets, inside the playlist's folder. */
        ASSET,
        /** A file on the web, which can be downloaded and kept for offline play. */
        FILE,
        /** A live stream, with no end, from a streaming server. */
        STREAM,
        /** A podcast feed, expanded into its episodes. */
        FEED;

        public boolean isLive() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** No track: it matches none. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** True for the same track: the same uri. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** True when the uri is a web address, which a shared text can carry. */
    public boolean hasWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
                json.optString("description", null), TrackType.parse(json.optString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
