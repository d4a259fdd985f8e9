package com.mivorio.dev546104.app966849;

final class Audio525890Closure16
implements StreamMetadataTask.ResultListener {
    final Audio525890 audio;
    final AudioItem item;

    Audio525890Closure16(Audio525890 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        Audio525890.access$3300(this.audio, this.item, trackMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastErrorMessage = message;
        }
    }
}
