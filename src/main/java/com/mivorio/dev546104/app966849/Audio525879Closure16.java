package com.mivorio.dev546104.app966849;

final class Audio525879Closure16 implements StreamMetadataTask.ResultListener {
    final Audio525879 receiver;
    final AudioItem item;
    
    Audio525879Closure16(final Audio525879 receiver, final AudioItem item) {
        this.receiver = receiver;
        this.item = item;
    }
    
    @Override 
    public final void onLoaded(TrackMetadata metadata) {
        receiver.onTrackLoaded(this.item, metadata);
    }
    
    @Override
    public final void onError(String result, int statusCode) {
        // Only the response text for these two codes is kept.
        switch (statusCode) {
            case -3:
            case -1:
                receiver.lastBadHtml = result;
                break;
        }
    }
}
