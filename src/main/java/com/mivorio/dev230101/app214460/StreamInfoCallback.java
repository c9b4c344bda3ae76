package com.mivorio.dev230101.app214460;

/**
 * First form; issue 7 completes it.
 */
public class StreamInfoCallback {

    StreamInfoCallback(Audio20790 activity, AudioItem item) {
    }

}
