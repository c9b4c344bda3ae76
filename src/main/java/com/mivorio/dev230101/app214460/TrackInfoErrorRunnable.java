package com.mivorio.dev230101.app214460;

/**
 * First form; issue 7 completes it.
 */
public class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audio20790 activity, AudioItem item) {
    }

    @Override
    public void run() {
    }
}
