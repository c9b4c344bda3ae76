package com.mivorio.dev230101.app214460;

import android.os.AsyncTask;

/**
 * First form; issue 7 completes it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
