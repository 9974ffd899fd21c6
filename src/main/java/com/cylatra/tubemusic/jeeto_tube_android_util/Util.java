package com.cylatra.tubemusic.jeeto_tube_android_util;

import java.util.Locale;

public class Util {
    /**
     * 83 shows as 01:23; from an hour on the hours lead, so 3723 shows as 1:02:03.
     */
    public static String secondsToTimeString(long seconds) {
        // Minutes always wrap at 60 because the hours carry the rest. For example, 3723 s gives 1
        // h, 2 min.
        long hours = seconds / 3600, minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
    }
}
