package com.mivorio.dev230101.app214460;

import android.app.IntentService;
import android.content.Intent;

/**
 * First form; issue 6 completes it.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
