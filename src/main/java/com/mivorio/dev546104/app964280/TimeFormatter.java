package com.mivorio.dev546104.app964280;

import java.util.Locale;

/**
 * Text of the current and total time labels.
 */
class TimeFormatter {
    /** millis as m:ss, or as h:mm:ss from one hour on. */
    static String format(int millis) {
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
