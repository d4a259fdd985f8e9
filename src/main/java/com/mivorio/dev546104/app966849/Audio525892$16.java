package com.mivorio.dev546104.app966849;

final class Audio525892$16
    implements StreamMetadataTask.ResultListener
{

    Audio525892$16(Audio525892 audio525892, AudioItem audioitem)
    {
        this$0 = audio525892;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata loadedtrack)
    {
        this$0.onTrackLoaded(item, loadedtrack);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    final AudioItem item;
    final Audio525892 this$0;
}
