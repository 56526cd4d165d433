/*
 * Base screen with a navigation drawer. onCreate inflates the shared drawer layout, sets the
 * toolbar as action bar, maps drawer items to activities and installs the drawer toggle. A
 * subclass then calls setContentLayout to put its own layout into the content stub. The static
 * selectedMenuId is shared by every instance: it is written when an item is picked and checked
 * again in the next onResume. A purchase receiver is registered in onResume and removed in
 * onPause. The license flag in Program.configFlag is re-read in onCreate and after a purchase
 * result, and it controls whether the buy item is shown.
 */
package com.talvenor.time4work.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import com.talvenor.android.license.LicenseHelper;
import com.talvenor.android.ui.ActivityLauncher;
import com.talvenor.time4work.R;
import com.talvenor.time4work.util.LicenseChecker;

import java.util.Date;

public abstract class NavigationDrawerActivity extends android.support.v7.app.AppCompatActivity {
  /**
   * Static, so the item picked in one screen is the one marked in the screen it opens.
   * MainActivity overrides it with the home item in onResume.
   */
  private static int selectedMenuId;
  private DrawerLayout drawerLayout;
  /**
   * Replaced with a new receiver on each onResume and unregistered in onPause, so each pause
   * unregisters the receiver from the resume just before it.
   */
  private BroadcastReceiver billingReceiver;
  private NavigationView navigationView;

  private void updateBuyMenuVisibility() {
    // The buy item is hidden whenever Program.configFlag is true.
    navigationView.getMenu().findItem(R.id.menBuy).setVisible(!Program.configFlag);
  }

  /**
   * Call once, after onCreate: it needs the R.id.content stub from navigation_drawer and the
   * support action bar. A ViewStub is replaced by its inflated layout, so a second call would find
   * no stub.
   */
  protected final void setContentLayout(int layoutId, boolean showSpinner) {
    // Inflate the layout content
    ViewStub content = (ViewStub) this.findViewById(R.id.content);
    content.setLayoutResource(layoutId);
    content.inflate();

    // Show or hide project spinner
    if (showSpinner) {
      // With the spinner shown, the toolbar title is turned off. Without it, the spinner view is
      // removed from the layout.
      getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(false);
    } else {
      this.findViewById(R.id.spProject).setVisibility(View.GONE);
    }
  }

  /**
   * Handles the result of the license purchase request
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 18 is handled here. Any other request code is ignored.
    if (requestCode == 18) {
      SharedPreferences defPrefs;
      SharedPreferences.Editor editor;
      // Result code 1 calls setLicensed with false. Result code 0 stores the current time in
      // milliseconds under "lag". Any other code stores nothing, but the flag is still re-read
      // below.
      if (resultCode == 1) {
        LicenseHelper.setLicensed(this, false);
      } else if (resultCode == 0) {
        // Remember when the purchase was cancelled
        defPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = defPrefs.edit();
        editor.putLong("lag", new Date().getTime());
        editor.apply();
      }

      // Update flag and hide buy option if already licensed
      Program.configFlag = Program.preferences.getBoolean("lflag", false);
      // The buy item's visibility is refreshed after the flag is re-read just above.
      updateBuyMenuVisibility();
    }
  }

  /**
   * Override default method to include start and finish to MainActivity properly
   */
  @Override
  public void onBackPressed() {
    // Back always starts MainActivity through launchAndFinish and never just pops the back stack.
    ActivityLauncher.launchAndFinish(this, MainActivity.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.navigation_drawer);
    Toolbar tb = (Toolbar) this.findViewById(R.id.toolbar);

    setSupportActionBar(tb);
    // Enables the up indicator. The toggle setup below checks that the navigation icon is visible
    // and logs a warning if it is not.
    getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawerLayout);
    this.navigationView = (NavigationView) findViewById(R.id.navigationView);
    // The listener closes the drawer first, then turns the item into an intent. It is started only
    // if the intent is still non-null after the switch.
    this.navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
      @Override
      public boolean onNavigationItemSelected(final MenuItem item) {
        // First take care of closing the drawer
        drawerLayout.closeDrawers();

        // Now the selected option
        Intent intent;
        switch (item.getItemId()) {
          // The default branch is listed first, but switch matching does not depend on order.
          // Unknown ids open MainActivity with CLEAR_TOP, which finishes any activities above an
          // existing MainActivity.
          default:
            intent = new Intent(NavigationDrawerActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            break;
          case R.id.menCalendar:
            intent = new Intent(NavigationDrawerActivity.this, CalendarActivity.class);
            break;
          case R.id.menProjects:
            intent = new Intent(NavigationDrawerActivity.this, ProjectsActivity.class);
            break;
          case R.id.menExpenses:
            intent = new Intent(NavigationDrawerActivity.this, ExpensesActivity.class);
            break;
          case R.id.menGantt:
            intent = new Intent(NavigationDrawerActivity.this, GanttActivity.class);
            break;
          case R.id.menReport:
            intent = new Intent(NavigationDrawerActivity.this, GlobalStatsActivity.class);
            break;
          case R.id.menSettings:
            intent = new Intent(NavigationDrawerActivity.this, PreferencesActivity.class);
            break;
          case R.id.menHelp:
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://docs.example/instructions"));
            startActivity(intent);
            // Help has already started its browser intent, so the intent is set to null to keep it
            // from being started a second time below.
            intent = null;
            break;
          case R.id.menBuy:
            LicenseChecker.showBuyDialog(NavigationDrawerActivity.this);
            // Buy only shows a dialog, so no activity is started.
            intent = null;
            break;
        }

        // Only items in group grp1 are remembered. For any other group, home becomes the checked
        // item; for example, picking menCalendar inside grp1 stores menCalendar, which the next
        // screen's onResume then checks.
        selectedMenuId = item.getGroupId() == R.id.grp1 ? item.getItemId() : R.id.menHome;
        if (intent != null) {
          startActivity(intent);
        }
        // Returning true marks the item as handled and shows it as selected.
        return true;
      }
    });

    // Toggle that opens and closes the drawer from the toolbar
    android.support.v7.app.ActionBarDrawerToggle mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
        this, drawerLayout, tb) {
      @Override
      public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
      }

      @Override
      public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
      }
    };

    // Set the drawer toggle as the DrawerListener
    drawerLayout.setDrawerListener(mDrawerToggle);
    // Sets the arrow slider to 1 when the drawer is open and 0 when closed. When the indicator is
    // enabled, it then installs the slider as the up indicator with the matching open or close
    // description.
    mDrawerToggle.setPosition(mDrawerToggle.mDrawerLayout.isDrawerOpen() ? 1.0f : 0);
    if (mDrawerToggle.mDrawerIndicatorEnabled) {
      android.support.v7.graphics.drawable.DrawerArrowDrawable drawerImage =
          mDrawerToggle.mSlider;
      int contentDescRes = mDrawerToggle.mDrawerLayout.isDrawerOpen() ? mDrawerToggle.mCloseDrawerContentDescRes : mDrawerToggle.mOpenDrawerContentDescRes;
      if (!mDrawerToggle.mWarnedForDisplayHomeAsUp && !mDrawerToggle.mActivityImpl.isNavigationVisible()) {
        Log.w(
            "ActionBarDrawerToggle",
            "DrawerToggle may not show up because NavigationIcon"
                + " is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
        // The flag means the warning is logged at most once per toggle.
        mDrawerToggle.mWarnedForDisplayHomeAsUp = true;
      }
      mDrawerToggle.mActivityImpl.setActionBarUpIndicator(drawerImage, contentDescRes);
    }

    // Configure the buy option visibility
    Program.configFlag = Program.preferences.getBoolean("lflag", false);
    // The flag is read from preferences on every create, so the buy item matches the stored
    // license state.
    updateBuyMenuVisibility();
  }

  @Override
  public void onPause() {
    // After super, the receiver registered by the matching onResume is unregistered.
    super.onPause();

    // Cancel billing receiver
    this.unregisterReceiver(billingReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();

    // MainActivity always marks home, whatever item was picked before.
    if (this instanceof MainActivity) {
      // The main screen always selects the home option
      selectedMenuId = R.id.menHome;
    }

    // Look for the corresponding option and mark it as active
    MenuItem menuItem = navigationView.getMenu().findItem(selectedMenuId);
    // findItem returns null when the stored id is not in this menu, so no item is checked then.
    if (menuItem != null) {
      menuItem.setChecked(true);
    }

    // Listen for purchase updates
    this.billingReceiver = new PurchaseReceiver();
    // Only broadcasts with this billing action reach the receiver.
    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
    registerReceiver(this.billingReceiver, filter);
  }

  /**
   * Every matching broadcast runs checkLicense again. The broadcast intent itself is never read.
   */
  final class PurchaseReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // Check the license again after a purchase update
      LicenseChecker.checkLicense(NavigationDrawerActivity.this);
    }
  }
}
