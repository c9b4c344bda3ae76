/*
 * Formats playback times as minutes and seconds; minutes never wrap into hours, so 3600000 ms
 * gives "60:00".
 */
package com.mivorio.dev230101.app214460;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", for example 75000 gives "1:15". A negative time gives "0:00".
     */
    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
