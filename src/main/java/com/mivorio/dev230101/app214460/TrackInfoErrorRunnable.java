/*
 * Posted as a Runnable on the failure path; when run it removes dialog 3, the same step
 * TrackInfoDismissRunnable takes.
 */
package com.mivorio.dev230101.app214460;

/**
 * Dismisses the track-info progress dialog when the track cannot be opened.
 */
public class TrackInfoErrorRunnable implements Runnable {

    private final Audio20790 activity;

    TrackInfoErrorRunnable(Audio20790 activity, AudioItem item) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
    }
}
