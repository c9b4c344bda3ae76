/*
 * Reads an asset track's metadata in the task's background step through MediaMetadataRetriever,
 * then hands the result, a String array or null, to the callback once the task completes.
 */
package com.mivorio.dev230101.app214460;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track from its open descriptor, which it closes. An unreadable
 * asset gives no metadata.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor's start offset and length restrict the retriever to this asset's
            // bytes within the file the descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast needs doInBackground to return a String array or null.
        callback.onTrackInfoLoaded((String[]) result);
    }
}
