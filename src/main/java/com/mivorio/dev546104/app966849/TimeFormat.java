package com.mivorio.dev546104.app966849;

import java.util.Locale;

/** Shows a playback position or duration. */
public class TimeFormat {

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; a negative time is "0:00". */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
