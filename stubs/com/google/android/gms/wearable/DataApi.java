/* Stand-in for play services' wearable DataApi: data items put are kept in memory by path. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataApi {

    private static final Map<String, DataMap> items = new LinkedHashMap<String, DataMap>();

    DataApi() {
    }

    /** The data item last put under the path, or null. For tests and hosts. */
    public static DataMap getDataItem(String path) {
        synchronized (items) {
            return items.get(path);
        }
    }

    /** The data items put so far, by path (a copy). For tests and hosts. */
    public static Map<String, DataMap> getDataItems() {
        synchronized (items) {
            return new LinkedHashMap<String, DataMap>(items);
        }
    }

    /** Forgets every data item. For tests and hosts. */
    public static void clearDataItems() {
        synchronized (items) {
            items.clear();
        }
    }

    /**
     * Puts a data item (putDataItem), replacing the one under the same path. It is kept only when the
     * client is connected; the result says whether it was.
     */
    public PendingResult<Boolean> putDataItem(GoogleApiClient client, PutDataRequest request) {
        boolean stored = false;
        if (client.isConnected()) {
            synchronized (items) {
                // Kept in this process only, while play services also syncs the item to connected
                // nodes.
                items.put(request.path, request.dataMap);
            }
            stored = true;
        }
        // A Boolean, while play services returns a DataItemResult carrying a status.
        return new PendingResult<Boolean>(stored);
    }
}
