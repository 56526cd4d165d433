/* Stand-in for play services' GoogleApiClient, the client of the watch link stand-in. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The link service is always there: connecting succeeds and calls onConnected on the callbacks.
 * Whether a watch is on the other end is up to the wearable stand-in's nodes.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        /** Adds an API. */
        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /** Adds connection callbacks. */
        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Adds a connection failure listener. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** Builds the client; at least one API must have been added. */
        public GoogleApiClient build() {
            if (apis.isEmpty())
                throw new IllegalStateException("Must add at least one API");
            return new GoogleApiClient(callbacks, failedListeners);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    /** The stand-in link never fails to connect, so these are kept but never called. */
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    /**
     * Connects and waits until connected; the unit is not used. The stand-in link is there at once:
     * the first connect calls onConnected on every callback; an already connected client stays so.
     */
    public ConnectionResult blockingConnect(TimeUnit unit) {
        // There is no main-thread check, while play services rejects blockingConnect on the UI
        // thread with IllegalStateException.
        boolean wasConnected;
        synchronized (this) {
            wasConnected = connected;
            connected = true;
        }
        if (!wasConnected) {
            // Called on the caller's thread, while play services delivers onConnected on the
            // client's looper.
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    /** Disconnects. */
    public void disconnect() {
        connected = false;
    }

    /** Whether the client is connected. */
    public boolean isConnected() {
        return connected;
    }
}
