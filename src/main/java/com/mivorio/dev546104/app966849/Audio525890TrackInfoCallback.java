package com.mivorio.dev546104.app966849;

final class Audio525890TrackInfoCallback
implements InfoLoadedListener {
    final Audio525890 audio;
    final AudioItem item;

    Audio525890TrackInfoCallback(Audio525890 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.hideGetTrackInfoSpinner();
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoYear = "";
        this.audio.infoPath = this.item.uri;
        this.audio.showTrackInfoSpinner();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
