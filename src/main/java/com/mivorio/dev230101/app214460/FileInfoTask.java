package com.mivorio.dev230101.app214460;

/**
 * First form; issue 7 completes it.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(TrackInfoCallback callback) {
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
