/*
 * Each run calls the tick, then reposts itself 500 ms later on a main-looper handler, so the ticks
 * keep repeating.
 */
package com.mivorio.dev230101.app214460;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread, then again every half second.
 */
public class Blinker implements Runnable {

    private static final long INTERVAL_MILLISECS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    @Override
    public void run() {
        tick.run();
        // Posting after the tick makes the delay count from the end of the tick.
        handler.postDelayed(this, INTERVAL_MILLISECS);
    }
}
