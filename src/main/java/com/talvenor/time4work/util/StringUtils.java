package com.talvenor.time4work.util;

/**
 * Strings utility functions
 */
public final class StringUtils {

    public static void replaceAll(StringBuilder buflst, String findWhat, String replaceWith) {
        int pos = 0;
        while (true) {
            pos = buflst.indexOf(findWhat);
            if (pos < 0)
                break;
            buflst.replace(pos, pos + findWhat.length(), replaceWith);
        }
    }

}
