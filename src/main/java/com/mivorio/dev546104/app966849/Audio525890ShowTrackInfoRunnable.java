package com.mivorio.dev546104.app966849;

final class Audio525890ShowTrackInfoRunnable
implements Runnable {
    final Audio525890 audio;
    final AudioItem item;

    Audio525890ShowTrackInfoRunnable(Audio525890 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.hideGetTrackInfoSpinner();
        this.audio.prepareTrackInfoDialog();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoYear = "";
        this.audio.infoPath = this.item.uri;
        this.audio.showTrackInfoSpinner();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
