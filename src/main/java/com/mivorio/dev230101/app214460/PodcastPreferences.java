/*
 * Reads the chosen player type from the app's private preferences file, where it is kept by
 * constant name.
 */
package com.mivorio.dev230101.app214460;

import android.content.Context;
import android.content.SharedPreferences;

public class PodcastPreferences {

    private static final String PREFERENCES = "com.mivorio.dev230101.app214460.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The stored player type, or STREAM when none is stored or the stored name is unknown.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // STREAM is the default only when the key is absent; a stored name that no constant
        // matches falls through the loop to the same STREAM.
        String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name))
                return type;
        }
        return PlayerType.STREAM;
    }
}
