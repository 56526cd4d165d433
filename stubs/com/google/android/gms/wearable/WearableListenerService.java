/* Stand-in for play services' WearableListenerService: a Service that receives messages from a watch. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    /** The link stand-in binds nothing: messages arrive through {@link #deliverMessage(MessageEvent)}. */
    @Override
    public IBinder onBind(Intent intent) {
        // Null here, while the library's service returns the binder through which Play services
        // delivers its events.
        return null;
    }

    /** Called for each message from a watch. */
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /**
     * Hands a message from a watch to this service, on the calling thread. For tests and hosts: the
     * stand-in link has no watch that sends.
     */
    public final void deliverMessage(MessageEvent messageEvent) {
        onMessageReceived(messageEvent);
    }
}
