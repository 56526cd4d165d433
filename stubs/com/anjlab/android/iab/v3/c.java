/* Stand-in for the billing library's processor (shrunk name c): a store that is there, where nothing is paid for. */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The store answers every product as not purchased, and a purchase always ends in the handler's
 * error callback {@link b#a()}. The only way a product becomes owned is a test's own call of
 * {@link #recordPurchaseForTest(String)}; no code of the app calls it.
 * Handler calls are posted to the main looper, as a store answers after the caller has returned.
 */
public class c {

    /** Handler of the store's answers. */
    public interface b {
        /** Billing error: the store is unreachable or a purchase failed. */
        void a();

        /** The processor is ready for checks and purchases. */
        void b();

        /** A product was purchased. */
        void c();

        /** Owned purchases were restored into the cache before the processor became ready. */
        void d();
    }

    /** Products owned in the store (recorded by tests only), with the time each was recorded. */
    private static final Map<String, Long> store = new LinkedHashMap<String, Long>();

    /** The context the processor was made with. */
    public final Context a_4;
    /** The bound billing service; this stand-in binds none, so it stays null. */
    public Object b;
    /** The cache of owned products, filled from the store by {@link #c()}. */
    public final com.anjlab.android.iab.v3.b c_3 = new com.anjlab.android.iab.v3.b();
    /** The connection to the billing service; this stand-in binds none, so it stays null. */
    public ServiceConnection d;

    private final b handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean initialized;

    /**
     * Records that the store holds a purchase of the product. For tests only: no code of the app
     * calls it, and nothing else makes a product owned.
     */
    public static void recordPurchaseForTest(String productId) {
        synchronized (store) {
            store.put(productId, System.currentTimeMillis());
        }
    }

    /** Forgets every purchase recorded with {@link #recordPurchaseForTest(String)}. For tests only. */
    public static void clearPurchasesForTest() {
        synchronized (store) {
            store.clear();
        }
    }

    /** Whether the billing service is there: the stand-in store always is. */
    public static boolean a(Context context) {
        return true;
    }

    public c(Context context, String licenseKey, String merchantId, b handler) {
        this.a_4 = context;
        this.handler = handler;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                c();
                if (c_3.b.size() > 0 && c.this.handler != null)
                    c.this.handler.d();
                if (c.this.handler != null)
                    c.this.handler.b();
            }
        });
    }

    /** Whether the processor is ready. */
    public boolean b() {
        return initialized;
    }

    /** Reloads the cache of owned products from the store. */
    public boolean c() {
        synchronized (store) {
            c_3.b.clear();
            c_3.b.putAll(store);
        }
        return true;
    }

    /** Whether the product is owned, by the cache. */
    public boolean a(String productId) {
        return productId != null && c_3.b.containsKey(productId);
    }

    /** Starts a purchase: the stand-in store sells nothing, so it ends in the handler's error callback. */
    public boolean a(Activity activity, String productId, String purchaseType) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null)
                    handler.a();
            }
        });
        return false;
    }

    /** Handles a purchase flow's activity result: the stand-in starts no purchase flow, so it handles none. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
