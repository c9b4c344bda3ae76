/*
 * Opens the path given to execute with a MediaMetadataRetriever on a worker thread, then passes
 * the metadata array, or null, to the callback on the main thread.
 */
package com.mivorio.dev230101.app214460;

import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of a file track from its path. An unreadable file gives no metadata.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0]);
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfoLoaded((String[]) result);
    }
}
