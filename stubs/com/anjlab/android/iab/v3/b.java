/* Stand-in for the billing library's cache of owned products (shrunk name b), filled by the billing stand-in c. */
package com.anjlab.android.iab.v3;

import java.util.LinkedHashMap;
import java.util.Map;

public class b {

    /** Owned product ids, each with the time its purchase was recorded (ms). */
    public final Map<String, Long> b = new LinkedHashMap<String, Long>();
}
