/*
 * Initializes NetworkChecker once when the process starts, with the application context, which
 * lives as long as the process.
 */
package com.mivorio.dev230101.app214460;

import android.app.Application;

/**
 * Hands the application context to NetworkChecker, whose checks take no arguments.
 */
public class SoundboardApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(getApplicationContext());
    }
}
