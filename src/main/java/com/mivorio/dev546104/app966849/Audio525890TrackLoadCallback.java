package com.mivorio.dev546104.app966849;

final class Audio525890TrackLoadCallback
implements StreamMetadataTask.ResultListener {
    final Audio525890 audio;
    final AudioItem item;

    Audio525890TrackLoadCallback(Audio525890 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        this.audio.onTrackLoaded(this.item, trackMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == StreamMetadataTask.ERROR_ANSWER || code == StreamMetadataTask.ERROR_NO_STATUS) {
            this.audio.lastBadHtml = message;
        }
    }
}
