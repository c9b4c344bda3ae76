/*
 * Takes the metadata a TrackInfoTask read for one track, copies it into the activity's track-info
 * fields and switches the activity from the progress dialog to the info dialog.
 */
package com.mivorio.dev230101.app214460;

/**
 * Shows the metadata of a file or asset track in the track-info dialog, in place of the progress
 * dialog. A load that was given up (no pending item) shows nothing.
 */
public class TrackInfoCallback {

    private final Audio20790 activity;
    private final AudioItem item;

    TrackInfoCallback(Audio20790 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The metadata is title, artist, album and year, or null when the track could not be read.
     * Without a title in the metadata the track's own title is shown.
     */
    void onTrackInfoLoaded(String[] metadata) {
        if (activity.pendingItem == null)
            return;
        // Clearing the pending state first makes any later result for this request return at the
        // check above.
        activity.pendingLoader = null;
        activity.pendingItem = null;
        String title = metadata != null ? metadata[0] : null;
        activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
        activity.trackInfoArtist = metadata != null ? metadata[1] : null;
        activity.trackInfoAlbum = metadata != null ? metadata[2] : null;
        activity.trackInfoYear = metadata != null ? metadata[3] : null;
        // File and asset tracks have no server statistics, so that field is blank.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // removeDialog drops the cached dialog, so the next showDialog of that id builds it anew.
        activity.removeDialog(3);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
