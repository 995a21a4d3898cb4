package com.TalriVan.LaguKatholikMadahBakti;

import java.util.Locale;

/**
 * Formats a time in ms as m:ss, or h:mm:ss from one hour on. A negative time gives 0:00.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // E.g. 3725000 ms is 3725 s, giving "1:02:05"; 59999 ms gives "0:59", as parts of a second
        // are dropped.
        int seconds = (ms < 0) ? 0 : ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
