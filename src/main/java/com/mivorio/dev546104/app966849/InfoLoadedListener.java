package com.mivorio.dev546104.app966849;

/** Takes the tags that FileMetadataTask or AssetMetadataTask read; null when none could be read. */
public interface InfoLoadedListener {
    void onInfoLoaded(TrackInfo info);
}
