/*
 * Posted as a Runnable; when run it removes dialog 3 from the activity, dropping the cached
 * instance so a later showDialog rebuilds it.
 */
package com.mivorio.dev230101.app214460;

/**
 * Dismisses the track-info progress dialog when there is nothing left to load.
 */
public class TrackInfoDismissRunnable implements Runnable {

    private final Audio20790 activity;

    TrackInfoDismissRunnable(Audio20790 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
    }
}
