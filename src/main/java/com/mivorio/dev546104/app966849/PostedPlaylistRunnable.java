/*
 * Carries a playlist id to AudioService.handlePosted, so that call can be posted to run later on a
 * handler or executor.
 */
package com.mivorio.dev546104.app966849;

final class PostedPlaylistRunnable implements Runnable {

    final AudioService service;
    final String playlistId;

    PostedPlaylistRunnable(AudioService service, String playlistId) {
        this.service = service;
        this.playlistId = playlistId;
    }

    @Override
    public final void run() {
        service.handlePosted(playlistId);
    }
}
