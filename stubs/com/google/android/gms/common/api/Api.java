/* Stand-in for play services' API token that a client is built with (e.g. Wearable.API). */
package com.google.android.gms.common.api;

/**
 * Not generic, unlike play services' Api<O>.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
