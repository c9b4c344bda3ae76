package com.mivorio.dev230101.app214460;

/**
 * First form; issue 7 completes it.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(StreamInfoCallback callback) {
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
