package com.mivorio.dev230101.app214460;

import android.app.IntentService;
import android.content.Intent;

/**
 * First form; issue 5 completes it.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
