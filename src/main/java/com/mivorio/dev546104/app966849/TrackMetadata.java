package com.mivorio.dev546104.app966849;

/** A live stream's status as its server tells it; empty() stands for "none known". */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Non-zero while the stream is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song on the air, or "". */
    public String getDescription() {
        return songTitle;
    }
}
