/*
 * Replaces every occurrence of a string inside a StringBuilder in place.
 */
package com.talvenor.time4work.util;

/**
 * Strings utility functions
 */
public final class StringUtils {

    public static void replaceAll(StringBuilder buflst, String findWhat, String replaceWith) {
        int pos = 0;
        // An empty search string skips the loop, since it would match at every position forever.
        while (findWhat.length() > 0) {
            pos = buflst.indexOf(findWhat, pos);
            if (pos < 0)
                break;
            buflst.replace(pos, pos + findWhat.length(), replaceWith);
            // Skipping past the inserted text stops a replacement that contains findWhat from
            // being matched again: "a" to "aa" in "aa" gives "aaaa".
            pos += replaceWith.length();
        }
    }

}
