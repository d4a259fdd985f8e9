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
        this$0.hideGetTrackInfoSpinner();
        this$0.prepareTrackInfoDialog();
        this$0.infoTitle = item.title;
        this$0.infoYear = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        this$0.showTrackInfoSpinner();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio525892 this$0;
}
