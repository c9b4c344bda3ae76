/*
 * Base for the track-info background tasks, which return their result as a plain Object, plus two
 * helpers for reading tags with a MediaMetadataRetriever.
 */
package com.mivorio.dev230101.app214460;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads the details of a track off the main thread for the track-info dialog. A cancelled task
 * never reports.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Title, artist, album and year of the retriever's source, each null when the source has none.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        // The fixed order title, artist, album, year is what TrackInfoCallback reads as indexes 0
        // to 3.
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        // Failures on release are swallowed, so cleanup never throws out of a task.
        try {
            retriever.release();
        } catch (IOException e) {
        }
    }
}
