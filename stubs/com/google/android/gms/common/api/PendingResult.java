/* Stand-in for play services' pending result; the stand-in's calls finish at once, so await() hands the result over. */
package com.google.android.gms.common.api;

/**
 * Concrete and unbounded, unlike play services' abstract PendingResult<R extends Result>.
 */
public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Waits for the result: it is already there. */
    public R await() {
        return result;
    }
}
