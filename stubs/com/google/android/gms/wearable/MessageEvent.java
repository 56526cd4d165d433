/* Stand-in for play services' wearable MessageEvent: a message from a watch. */
package com.google.android.gms.wearable;

public class MessageEvent {

    private final String path;
    private final byte[] data;

    /** A message from a watch, for tests and hosts to hand to WearableListenerService.deliverMessage. */
    public MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
