/*
 * Launches the app the way a home screen would, by resolving the single launcher activity from the
 * manifest. It then prints the toolbar title and the visible drawer items, and follows each drawer
 * entry to the screen it starts. Each started intent is built into its activity, so a screen that
 * cannot set up with that intent fails the test.
 */
package com.talvenor.time4work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.talvenor.time4work.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/**
 * The start, and the README's start command: launches the manifest's launcher activity through
 * Program, prints what the home screen shows, and follows each drawer item.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launcherShowsHomeWithDrawerThatOpensEachScreen() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(launch, 0);
    // Exactly one launcher entry must resolve; its class is loaded by name, so the test follows
    // the manifest instead of naming the home activity.
    assertEquals(1, found.size());
    Activity home = Robolectric.buildActivity(
        Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch)
        .setup().get();
    assertTrue(home instanceof MainActivity);
    // After launch, the shared database the other screens read is open.
    assertNotNull(Program.database);

    Toolbar toolbar = home.findViewById(R.id.toolbar);
    NavigationView drawer = home.findViewById(R.id.navigationView);
    Menu menu = drawer.getMenu();
    StringBuilder shown = new StringBuilder("Toolbar: " + toolbar.getTitle() + "\nDrawer:");
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).isVisible()) {
        shown.append("\n  ").append(menu.getItem(i).getTitle());
      }
    }
    System.out.println(shown);
    assertTrue(menu.findItem(R.id.menHome).isChecked());
    assertTrue("unlicensed: Buy is offered", menu.findItem(R.id.menBuy).isVisible());

    // Drawer item ids and the screens they should start are paired by index, so both arrays must
    // keep the same order and length.
    int[] items = { R.id.menCalendar, R.id.menProjects, R.id.menExpenses, R.id.menGantt,
        R.id.menReport, R.id.menSettings };
    Class<?>[] screens = { CalendarActivity.class, ProjectsActivity.class, ExpensesActivity.class,
        GanttActivity.class, GlobalStatsActivity.class, PreferencesActivity.class };
    for (int i = 0; i < items.length; i++) {
      assertTrue(drawer.findViewById(items[i]).performClick());
      // Each next started intent is taken off the queue, so every check sees only the screen its
      // own click started.
      Intent next = Shadows.shadowOf(home).getNextStartedActivity();
      assertEquals(screens[i].getName(), next.getComponent().getClassName());
      Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next)
          .setup().get();
      System.out.println("  " + menu.findItem(items[i]).getTitle() + " opens "
          + screen.getClass().getSimpleName());
    }

    // Help opens a viewer on a data URI rather than an app screen, and Buy, shown while
    // unlicensed, opens a dialog.
    drawer.findViewById(R.id.menHelp).performClick();
    Intent help = Shadows.shadowOf(home).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, help.getAction());
    assertNotNull(help.getData());

    drawer.findViewById(R.id.menBuy).performClick();
    assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
  }
}
