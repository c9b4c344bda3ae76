/*
 * A broadcast receiver whose onReceive body is empty, so every broadcast it receives does nothing.
 */
package com.mivorio.dev230101.app214460;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    public SoundboardIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
