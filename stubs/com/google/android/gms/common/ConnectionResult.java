/* Stand-in for play services' connection result: the outcome of connecting the watch link client. */
package com.google.android.gms.common;

/**
 * Has no isSuccess or getErrorCode, which the play services class offers.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + (statusCode == SUCCESS ? "SUCCESS" : Integer.toString(statusCode)) + "}";
    }
}
