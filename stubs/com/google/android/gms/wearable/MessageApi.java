/* Stand-in for play services' wearable MessageApi: messages sent to a connected watch are kept in memory. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

public final class MessageApi {

    /** A message the app sent to a watch. */
    public static final class SentMessage {
        private final String nodeId;
        private final String path;
        private final byte[] data;

        SentMessage(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getPath() {
            return path;
        }

        public byte[] getData() {
            return data;
        }
    }

    private static final List<SentMessage> sent = new ArrayList<SentMessage>();

    MessageApi() {
    }

    /** The messages sent so far, oldest first (a copy). For tests and hosts. */
    public static List<SentMessage> getSentMessages() {
        synchronized (sent) {
            return new ArrayList<SentMessage>(sent);
        }
    }

    /** Forgets the messages sent so far. For tests and hosts. */
    public static void clearSentMessages() {
        synchronized (sent) {
            sent.clear();
        }
    }

    /**
     * Sends a message to a watch (sendMessage). It is kept only when the client is connected and the
     * watch is connected; the result says whether it was.
     */
    public PendingResult<Boolean> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        // The result here is only whether the message was kept; the library's sendMessage gives a
        // SendMessageResult, which carries a status and a request id.
        boolean sentNow = false;
        if (client.isConnected() && NodeApi.isConnected(nodeId)) {
            synchronized (sent) {
                sent.add(new SentMessage(nodeId, path, data == null ? null : data.clone()));
            }
            sentNow = true;
        }
        return new PendingResult<Boolean>(sentNow);
    }
}
