/*
 * Turns a millisecond count into a clock string for player positions and lengths.
 */
package com.aldaria.lapoenya;

import java.util.Locale;

/**
 * Formats a player time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int milliseconds) {
        // Negative values become 0 and the part below a second is dropped: 65999 gives 65 seconds,
        // shown as 1:05.
        int seconds = Math.max(0, milliseconds) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // 3725000 ms is 3725 seconds: 1 hour, 62 % 60 = 2 minutes and 5 seconds, giving
            // 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
