/*
 * Helpers that round minute counts to hours and render them as clock text or short durations.
 */
package com.talvenor.time4work.util;

public final class TimeUtils {

    public static int roundUpToMinutes(int minutes, int interval) {
        int result = minutes;
        if (interval > 0) {
            float delta = 0.0f;
            if (interval == 10)
                delta = 0.334f;
            else if (interval == 15)
                delta = 0.25f;
            // Always yields whole hours. With interval 15, 100 minutes gives 1.667 + 0.25 = 1.917,
            // which rounds to 2, so 120. With interval 10, 70 minutes gives 1.167 + 0.334 ≈ 1.5,
            // which rounds to 2. Other positive intervals round to the nearest hour, and an
            // interval of 0 or less returns the input.
            result = 60 * (int)(Math.round(minutes / 60.0 + delta));
        }
        return result;
    }

    public static String formatClock(int minutes) {
        // For example, 75 gives "01:15".
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    public static String formatDuration(int minutes, boolean nullDuration) {
	    if (minutes < 0)
            minutes = 0;
	    // Negatives are already clamped to 0 here; zero prints "0m" only when nullDuration is
	    // true. For example, 125 gives "2h5m".
	    if ((!nullDuration) && (minutes == 0))
	        return "";
	    int h = minutes / 60;
        int m = minutes % 60;
	    if (h == 0)
		    return m + "m";
	    if (m == 0)
		    return h + "h";
	    return h + "h" + m + "m";
    }

}
