/* Stand-in for the crash reporting library's Mint: exceptions are logged with android.util.Log, not sent. */
package com.splunk.mint;

import android.util.Log;

public final class Mint {

    private static final String TAG = "Mint";

    private Mint() {
    }

    public static void logException(Exception exception) {
        Log.e(TAG, "Logged exception", exception);
    }
}
