package com.mivorio.dev546104.app966849;

final class Audio525879TrackLoadCallback implements StreamMetadataTask.ResultListener {
    final Audio525879 receiver;
    final AudioItem item;
    
    Audio525879TrackLoadCallback(final Audio525879 receiver, final AudioItem item) {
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
            case StreamMetadataTask.ERROR_ANSWER:
            case StreamMetadataTask.ERROR_NO_STATUS:
                receiver.lastBadHtml = result;
                break;
        }
    }
}
