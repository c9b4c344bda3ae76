package com.mivorio.dev230101.app214460;

/**
 * First form; issue 7 completes it.
 */
public class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {

    AssetInfoTask(TrackInfoCallback callback) {
    }

    @Override
    protected Object doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
