package com.mivorio.dev546104.app966849;

final class AudioService$3 implements Runnable {

    final AudioService service;
    final String name;

    AudioService$3(AudioService service, String name) {
        this.service = service;
        this.name = name;
    }

    @Override
    public final void run() {
        service.handlePosted(name);
    }
}
