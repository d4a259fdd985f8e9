package com.mivorio.dev546104.app966849;

/** The tags of a track's file; any of them may be null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
