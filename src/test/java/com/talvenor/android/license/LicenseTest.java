/*
 * Drives the licence logic from MainActivity: a purchase-update broadcast or the drawer's buy item
 * starts BillingActivity for result 18, whose result code decides the lflag preference,
 * Program.configFlag and the buy item's visibility. The last test walks
 * LicenseHelper.isLicenseCheckDue through the latency and lag preferences.
 */
package com.talvenor.android.license;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;

import com.anjlab.android.iab.v3.c;
import com.talvenor.time4work.R;
import com.talvenor.time4work.ui.MainActivity;
import com.talvenor.time4work.ui.Program;
import com.talvenor.time4work.ui.ProjectsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence check and the purchase, through the billing stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

  private static final String PRODUCT = "time4work.license";

  @After
  public void forgetPurchases() {
    c.clearPurchasesForTest();
  }

  private static MenuItem buy(Activity main) {
    // The buy item sits in the drawer's NavigationView menu; it shows while no licence is held.
    return ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().findItem(R.id.menBuy);
  }

  /** Runs the BillingActivity the screen started for result 18, hands its result back, returns it. */
  private static int runBilling(MainActivity main, int expectedMode) {
    // The billing screen must be the next activity the main screen started for a result.
    Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(BillingActivity.class.getName(), started.getComponent().getClassName());
    // The mode extra is 0 on the check paths and 1 on the buy paths.
    assertEquals(expectedMode, started.getIntExtra("mode", -1));
    BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, started).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(billing.isFinishing());
    int result = shadowOf(billing).getResultCode();
    // Hands the code to the main screen as its activity result, which is where the licence state
    // gets stored.
    shadowOf(main).receiveResult(started, result, null);
    return result;
  }

  private static boolean lflag(MainActivity main) {
    return Program.preferences.getBoolean("lflag", false);
  }

  @Test
  public void purchaseUpdateChecksLicenceUnpaidUntilAPurchaseIsRecorded() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED");

    main.sendBroadcast(update);
    // The receiver runs on the main looper, so it is idled before the started activity is looked
    // up.
    shadowOf(Looper.getMainLooper()).idle();
    // Result 4 means not owned: no licence is stored and the buy item stays.
    assertEquals("not owned", 4, runBilling(main, 0));
    assertFalse(lflag(main));
    assertFalse(Program.configFlag);
    assertTrue(buy(main).isVisible());

    c.recordPurchaseForTest(PRODUCT);
    main.sendBroadcast(update);
    shadowOf(Looper.getMainLooper()).idle();
    // Once owned the check returns 3, and the screen stores lflag, sets configFlag and hides the
    // buy item.
    assertEquals("owned", 3, runBilling(main, 0));
    assertTrue(lflag(main));
    assertTrue(Program.configFlag);
    assertFalse(buy(main).isVisible());

    // A screen opened next reads the stored licence too.
    ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
    // configFlag is static, so it is already true; the hidden buy item is the new screen's own
    // reading of lflag.
    assertTrue(Program.configFlag);
    assertFalse(buy(projects).isVisible());
  }

  @Test
  public void buyDialogPurchaseFailsUnpaidAndResultCodesOfTheScreen() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The buy item opens a confirm dialog whose positive button starts billing in mode 1.
    main.findViewById(R.id.menBuy).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("the store sells nothing", 5, runBilling(main, 1));
    assertFalse(lflag(main));
    assertTrue(buy(main).isVisible());

    // A purchase the store already holds is restored during the buy flow.
    c.recordPurchaseForTest(PRODUCT);
    LicenseHelper.startBilling(main, 1, "YOUR_LICENSE_KEY", PRODUCT);
    runBilling(main, 1);
    assertTrue(lflag(main));
    assertFalse(buy(main).isVisible());

    // Result 1 clears the licence; result 0 (cancelled) remembers when, under "lag".
    Intent request = new Intent(main, BillingActivity.class);
    // Request code 18, with results handed straight back, skipping the billing screen.
    main.startActivityForResult(request, 18);
    shadowOf(main).receiveResult(request, 1, null);
    assertFalse(lflag(main));
    assertTrue(buy(main).isVisible());
    main.startActivityForResult(request, 18);
    shadowOf(main).receiveResult(request, 0, null);
    assertNotEquals(0L, Program.preferences.getLong("lag", 0));
    assertFalse(Program.configFlag);
  }

  @Test
  public void checkIsDueADayAfterTheFirstAndThreeDaysAfterACancel() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
    assertFalse("first call only starts the clock", LicenseHelper.isLicenseCheckDue(main));
    assertFalse("same day", LicenseHelper.isLicenseCheckDue(main));
    // With latency two days back, more than a day has passed, so a check is due.
    Program.preferences.edit().putLong("latency", now - 2 * day).commit();
    assertTrue(LicenseHelper.isLicenseCheckDue(main));
    // A cancel one day ago holds the check off though latency is two days old; moved to four days
    // ago, it no longer does.
    Program.preferences.edit().putLong("lag", now - day).commit();
    assertFalse("cancelled a day ago", LicenseHelper.isLicenseCheckDue(main));
    Program.preferences.edit().putLong("lag", now - 4 * day).commit();
    assertTrue(LicenseHelper.isLicenseCheckDue(main));
  }
}
