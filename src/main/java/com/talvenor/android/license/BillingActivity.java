/*
 * Runs a billing step with no screen of its own for the licensing flow, reporting back to the
 * launching activity only through result codes before finishing. onCreate reads a key, a product
 * id and a mode from the intent and builds the billing object. Callbacks from that object then
 * drive the rest: b() either checks ownership (mode 0) or starts a purchase (mode 1), c() confirms
 * a purchase, d() scans product ids and a() aborts. Result 3 means licensed, 4 not licensed and 5
 * that billing could not run. The stored flag is updated through LicenseHelper.setLicensed.
 */
package com.talvenor.android.license;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.c;

import java.util.ArrayList;

public class BillingActivity extends Activity implements c.b {

    private c billing;
    private String licenseKey;
    private String productId;
    private int mode;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing object gets the first look at every activity result, and only results it
        // reports as unhandled reach the base class.
        if (!billing.a(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        licenseKey = getIntent().getStringExtra("licenseKey");
        productId = getIntent().getStringExtra("productId");
        // A missing extra gives mode 0, so a launch without a mode performs a license check.
        mode = getIntent().getIntExtra("mode", 0);   // 0 - license check, 1 - purchase

        // When c.a(this) is false the activity returns result 5 and finishes before billing is
        // assigned, which is why onDestroy tests billing for null.
        if (!c.a(this)) {
            Toast.makeText(BillingActivity.this, ResourceIds.Strings.iab_unavailable, Toast.LENGTH_LONG).show();
            setResult(5);
            finish();
            return;
        }

        billing = new c(this, licenseKey, "YOUR_MERCHANT_ID", this);
    }

    @Override
    public void onDestroy() {
        if (billing != null) {
            c processor = billing;
            // unbind the billing service if it is still connected
            if (processor.b() && processor.d != null) {
                try {
                    processor.a_4.unbindService(processor.d);
                }
                catch (Exception e) {
                    // An unbind failure is only logged, so super.onDestroy below still runs.
                    Log.e("iabv3", "Error in release", e);
                }
                processor.b = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void a() {
        setResult(5);
        finish();
    }

    @Override
    public void b() {
        // In mode 0 the stored flag is written both ways, so a previously licensed install is
        // revoked when billing.a(productId) returns false.
        if (mode == 0) {
            billing.c();
            boolean allowed = billing.a(productId);
            int result = 4;
            if (allowed) {
                LicenseHelper.setLicensed(this, true);
                result = 3;
            }
            else {
                LicenseHelper.setLicensed(this, false);
                result = 4;
            }
            setResult(result);
            finish();
        }
        else if (mode == 1)
            billing.a(this, productId, "inapp");
    }

    @Override
    public void c() {
        Toast.makeText(this, ResourceIds.Strings.purchase_completed, Toast.LENGTH_LONG).show();
        LicenseHelper.setLicensed(this, true);
        setResult(3);
        finish();
    }

    @Override
    public void d() {
        // Copies the key set of c_3.b and sets the flag only when productId is among the keys; it
        // never clears the flag, sets no result and does not finish.
        com.anjlab.android.iab.v3.b c = billing.c_3;
        ArrayList<String> prods = new ArrayList<String>(c.b.keySet());
        for (String id : prods) {
            if (productId.equals(id)) {
                LicenseHelper.setLicensed(this, true);
                break;
            }
        }
    }

}
