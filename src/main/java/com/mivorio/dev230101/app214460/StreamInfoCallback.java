/*
 * Receives a StreamInfoTask's result on the main thread and passes it to the activity's track-info
 * display.
 */
package com.mivorio.dev230101.app214460;

/**
 * Shows the statistics of a live stream's server in the track-info dialog. When they cannot be
 * had the dialog shows none, and the stream's URI is kept so they are not fetched again. A load
 * that was given up (no pending item) shows nothing.
 */
public class StreamInfoCallback {

    private final Audio20790 activity;
    private final AudioItem item;

    StreamInfoCallback(Audio20790 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A null info means the statistics could not be had.
     */
    void onStreamInfoLoaded(ShoutcastInfo info) {
        if (activity.pendingItem == null)
            return;
        if (info == null) {
            activity.lastHtml = item.uri;
            // The shared empty statistics stand in, so showTrackInfo always gets a non-null info
            // with zero counts and an empty title.
            info = ShoutcastInfo.empty();
        }
        activity.showTrackInfo(item, info);
    }
}
