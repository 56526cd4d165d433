/* Stand-in for play services' Wearable: the watch link's API token and its node, message and data parts. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

    public static final Api API = new Api("Wearable.API");
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final DataApi DataApi = new DataApi();

    private Wearable() {
    }

    /** Disconnects every watch and forgets every message sent and data item put. For tests and hosts. */
    public static void reset() {
        com.google.android.gms.wearable.NodeApi.clearConnectedNodes();
        com.google.android.gms.wearable.MessageApi.clearSentMessages();
        com.google.android.gms.wearable.DataApi.clearDataItems();
    }
}
