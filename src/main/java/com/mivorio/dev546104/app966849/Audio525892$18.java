package com.mivorio.dev546104.app966849;

final class Audio525892$18
    implements Runnable
{

    Audio525892$18(Audio525892 audio525892, AudioItem audioitem)
    {
        this$0 = audio525892;
        item = audioitem;
    }

    public final void run()
    {
        this$0.removeDialog(3);
        Audio525892.access$5300(this$0);
        Audio525892.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoYear = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        Audio525892.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio525892 this$0;
}
