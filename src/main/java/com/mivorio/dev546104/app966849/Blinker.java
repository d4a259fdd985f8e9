package com.mivorio.dev546104.app966849;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread twice a second, from start() until stop(). */
public class Blinker implements Runnable {

    private static final long HALF_SECOND = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; a running blinker goes on as it was. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this, HALF_SECOND);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            tick.run();
            handler.postDelayed(this, HALF_SECOND);
        }
    }
}
