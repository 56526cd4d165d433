/*
 * Formats a float with a B, M or K suffix above the thresholds, otherwise with grouping and two
 * decimals.
 */
package com.talvenor.time4work.util;

import java.text.DecimalFormat;

/**
 * Number utility methods
 */
public final class NumberUtils {

    public static String formatCompact(float value) {
        String pattern = "#,##0.00";
        float divider = 1;
        // Thresholds are tested from largest down. For example, 2500000 becomes 2.5 under "0.##
        // M", giving "2.5 M", while 999 gives "999.00". Negative values are never scaled.
        if (value >= 1E9f) {
            pattern = "0.## B";
            divider = 1E9f;
        } else if (value >= 1E6f) {
            pattern = "0.## M";
            divider = 1E6f;
        } else if (value >= 1E3f) {
            pattern = "0.## K";
            divider = 1E3f;
        }
        DecimalFormat formatter = new DecimalFormat(pattern);
        return formatter.format(value / divider);
    }

}
