/* Stand-in for the cloud sign-in library's entry point: keeps the app key; sign-in needs no browser answer. */
package com.cloudrail.si;

import android.content.Intent;

public final class CloudRail {

    private static String appKey;

    private CloudRail() {}

    public static void setAppKey(String key) {
        appKey = key;
    }

    /** The sign-in of the stand-in services ends at once, so a browser's answer has nothing left to finish. */
    public static void setAuthenticationResponse(Intent intent) {
    }
}
