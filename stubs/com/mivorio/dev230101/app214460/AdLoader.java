package com.mivorio.dev230101.app214460;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it loads no ad and leaves the
 * container as it is.
 */
public class AdLoader {

    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void resume() {
    }
}
