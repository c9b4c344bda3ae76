package com.mivorio.dev230101.app214460;

import android.app.IntentService;
import android.content.Intent;

/**
 * First form; issue 5 completes it.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
