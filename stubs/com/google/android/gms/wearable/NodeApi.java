/* Stand-in for play services' wearable NodeApi: no watch is connected unless a test or host adds one. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NodeApi {

    public static final class GetConnectedNodesResult {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    private static final List<Node> nodes = new ArrayList<Node>();

    NodeApi() {
    }

    /**
     * Connects a watch with the given id to the link, listed after those added before. For tests
     * and hosts: no code of the app calls it, and without it no watch is connected.
     */
    public static Node addConnectedNode(String id, boolean nearby) {
        Node node = new Node(id, nearby);
        synchronized (nodes) {
            nodes.add(node);
        }
        return node;
    }

    /** Disconnects every watch added with {@link #addConnectedNode(String, boolean)}. For tests and hosts. */
    public static void clearConnectedNodes() {
        synchronized (nodes) {
            nodes.clear();
        }
    }

    /** Whether a watch with the id is connected. */
    static boolean isConnected(String nodeId) {
        synchronized (nodes) {
            for (Node node : nodes) {
                if (node.getId().equals(nodeId))
                    return true;
            }
        }
        return false;
    }

    /** The connected watches, in the order added; none while the client is not connected. */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        List<Node> result = new ArrayList<Node>();
        if (client.isConnected()) {
            synchronized (nodes) {
                result.addAll(nodes);
            }
        }
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult(Collections.unmodifiableList(result)));
    }
}
