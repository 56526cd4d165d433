/*
 * Checks the util helpers and UiHelper under Robolectric: rounding and formatting of minutes and
 * numbers, in-place placeholder replacement in a StringBuilder, and keyguard detection from widget
 * options. It also covers UiHelper's time dialog, project spinner, permission requests and icon
 * loading. Most checks call a static helper and compare its result with a worked value. The UI
 * checks drive a real activity, open a dialog or fill a spinner through the helper, and read back
 * its state via Robolectric shadows. The spinner lists projects stored in Program.database.
 */
package com.talvenor.time4work.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.talvenor.android.ui.NamedEntry;
import com.talvenor.time4work.R;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;
import com.talvenor.time4work.ui.UiHelper;
import com.talvenor.time4work.ui.widget.TaskWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The time4work helpers (numbers, time rounding, strings, widgets, UiHelper). */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

  @Test
  public void roundingClockAndDurationRules() {
    // 15: a quarter past the hour rounds up; 10: from 10 past; other intervals: nearest hour.
    assertEquals(120, TimeUtils.roundUpToMinutes(75, 15));
    // 75 minutes is 1:15, at the quarter, so it rounds up to 120; 74 is 1:14, so it drops to 60.
    assertEquals(60, TimeUtils.roundUpToMinutes(74, 15));
    // 71 is 1:11, past the 10 minutes, so it rounds up to 120; 69 is 1:09, so it drops to 60.
    assertEquals(120, TimeUtils.roundUpToMinutes(71, 10));
    assertEquals(60, TimeUtils.roundUpToMinutes(69, 10));
    // Any other interval goes to the nearest hour: 89 (1:29) gives 60, while 90 (1:30) sits
    // halfway and goes up to 120.
    assertEquals(60, TimeUtils.roundUpToMinutes(89, 60));
    assertEquals(120, TimeUtils.roundUpToMinutes(90, 60));
    // An interval of 0 returns the minutes unchanged.
    assertEquals(89, TimeUtils.roundUpToMinutes(89, 0));
    // 26 × 60 + 5 = 1565 minutes; hours are not wrapped at 24, so the result is "26:05".
    assertEquals("26:05", TimeUtils.formatClock(26 * 60 + 5));
    // 125 minutes is 2 h 5 m, and the minutes are not zero-padded.
    assertEquals("2h5m", TimeUtils.formatDuration(125, false));
    assertEquals("0m", TimeUtils.formatDuration(0, true));

    // Below 1000 a value keeps two decimals; 1500 becomes 1.5 with K, and 3e9 becomes 3 with B,
    // with no trailing decimals.
    assertEquals("999.50", NumberUtils.formatCompact(999.5f));
    assertEquals("1.5 K", NumberUtils.formatCompact(1500f));
    assertEquals("3 B", NumberUtils.formatCompact(3e9f));

    StringBuilder sql = new StringBuilder("{0} AND {0} OR {1}");
    // The builder is changed in place: every {0} is replaced, and {1} is left as it was.
    StringUtils.replaceAll(sql, "{0}", "a");
    assertEquals("a AND a OR {1}", sql.toString());
  }

  @Test
  public void replacementHoldingTheSearchedTextOrAnEmptySearchEnds() throws Exception {
    final StringBuilder text = new StringBuilder("{0} and {0}");
    // On a thread of its own, so that a replacement that never ends fails the test.
    Thread replace = new Thread(() -> {
      // The replacement contains the searched text, so it must not be searched again, or the loop
      // would never end.
      StringUtils.replaceAll(text, "{0}", "({0})");
      // An empty search must return, and the assertion below shows it leaves the text as it was.
      StringUtils.replaceAll(text, "", "x");
    });
    // As a daemon, a thread stuck in a loop cannot keep the JVM alive; join waits at most 10 s,
    // and a thread still alive after that fails the test.
    replace.setDaemon(true);
    replace.start();
    replace.join(10000);
    assertFalse(replace.isAlive());
    assertEquals("({0}) and ({0})", text.toString());
  }

  @Test
  public void widgetOnTheLockScreen() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    AppWidgetManager manager = AppWidgetManager.getInstance(a);
    Bundle opts = new Bundle();
    opts.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
        AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
    // Ids 3 and 4 are bound to TaskWidget, so options can be set on them.
    shadowOf(manager).bindAppWidgetId(3, new ComponentName(a, TaskWidget.class));
    shadowOf(manager).bindAppWidgetId(4, new ComponentName(a, TaskWidget.class));
    manager.updateAppWidgetOptions(3, opts);
    assertTrue(WidgetUtils.isKeyguardWidget(a, 3));
    opts.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
        AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
    manager.updateAppWidgetOptions(4, opts);
    assertFalse(WidgetUtils.isKeyguardWidget(a, 4));
  }

  @Test
  public void uiHelperPickersSpinnersPermissionsAndIcons() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    final int[] got = new int[2];
    // Tag 7 and 135 minutes are passed in; the dialog opens at 2 hours and 15 minutes.
    UiHelper.showTimePicker(a, (tag, time) -> { got[0] = tag; got[1] = time; }, 7, "Limit", 12,
        135);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // The helper adds " (H:M)" to the title it is given.
    assertEquals("Limit (H:M)", shadowOf(d).getTitle().toString());
    NumberPicker hours = shadowOf(d).getView().findViewById(R.id.picker1);
    NumberPicker minutes = shadowOf(d).getView().findViewById(R.id.picker2);
    assertEquals(2, hours.getValue());
    assertEquals(15, minutes.getValue());
    minutes.setValue(30);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(7, got[0]);
    // The callback receives the tag back, with 2 h 30 m as 150 minutes.
    assertEquals(150, got[1]);

    Project site = new Project();
    site.name = "Site";
    site.client = "Acme";
    Program.database.insertProject(site);
    Project old = new Project();
    old.name = "Old";
    old.archived = true; // archived: left out
    Program.database.insertProject(old);
    Spinner spinner = new Spinner(a);
    // The list holds the "All" entry first, then each project that is not archived, shown as
    // "client - name"; the item whose code equals site.id is the one selected.
    UiHelper.populateProjectSpinner(a, spinner, "All", site.id, false);
    assertEquals(2, spinner.getCount());
    assertEquals("Acme - Site", spinner.getItemAtPosition(1).toString());
    assertEquals(site.id, ((NamedEntry) spinner.getSelectedItem()).code);

    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    // A permission already granted returns true; one not granted returns false and is requested
    // with the given code, 21.
    assertTrue(UiHelper.requestPermission(a, 5, Manifest.permission.READ_CONTACTS));
    assertFalse(UiHelper.requestPermission(a, 21, Manifest.permission.CAMERA));
    assertEquals(21, shadowOf(a).getLastRequestedPermission().requestCode);

    assertNotNull(UiHelper.loadIconBitmap(a, "icons", 1));
    // An index with no icon gives null rather than throwing.
    assertNull(UiHelper.loadIconBitmap(a, "icons", 9999));

  }
}
