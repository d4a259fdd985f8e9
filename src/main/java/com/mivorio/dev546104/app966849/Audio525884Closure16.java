package com.mivorio.dev546104.app966849;

final class Audio525884Closure16 implements StreamMetadataTask.ResultListener {

    final Audio525884 owner;
    final AudioItem item;

    Audio525884Closure16(Audio525884 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoaded(TrackMetadata loadedTrack) {
        owner.onTrackLoaded(item, loadedTrack);
    }

    @Override
    public void onError(String bodyText, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = bodyText;
        }
    }
}
