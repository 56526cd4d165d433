/*
 * Robolectric tests of three small screens. The settings screen is checked against a table of
 * every key with its default, the HTML viewer against its url and html extras, and the adjust
 * screen as it steps a minute count and hands it back as a result.
 */
package com.talvenor.time4work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvenor.time4work.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Map;

/** The settings, the web page and the watch time adjust screens. */
@RunWith(RobolectricTestRunner.class)
public class MiscScreensTest {

  /** Every setting the code reads, with the default the code reads it with. */
  private static final Object[][] SETTINGS = {
    { "skipWeekends", true }, { "defaultAutoSched", false }, { "defaultBillable", false },
    { "baseRate", "0" }, { "listOrder", "0" }, { "enableAlerts", true },
    { "startNotification", true }, { "showFutureList", true }, { "rounding", "0" },
    { "reportOrder", "1" }, { "defaultCurrency", "USD" },
  };

  @Test
  @SuppressWarnings("deprecation")
  public void settingsScreenOffersEveryKeyTheCodeReadsWithItsDefault() {
    PreferencesActivity a = Robolectric.buildActivity(PreferencesActivity.class,
        new Intent()).setup().get();
    // Opening the screen must leave each default stored, so the stored map is compared value for
    // value, Boolean or String as in the table.
    Map<String, ?> stored = Program.preferences.getAll();
    for (Object[] setting : SETTINGS) {
      String key = (String) setting[0];
      Preference preference = a.findPreference(key);
      assertNotNull(key, preference);
      assertEquals(key, setting[1], stored.get(key));
      // For a list, the default must be one of the entry values, and the current value must parse
      // as an int.
      if (preference instanceof ListPreference) {
        assertTrue(key, Arrays.asList(((ListPreference) preference).getEntryValues())
            .contains(setting[1]));
        Integer.parseInt(((ListPreference) preference).getValue());
      }
    }
    // The base rate is stored as text, yet it must parse as a number.
    Float.parseFloat(Program.preferences.getString("baseRate", null));
    // the licence and the app's own bookkeeping are not settings
    for (String key : new String[] { "lflag", "reviewProcess", "lag", "latency", "widgetTaskId",
        "cloudBackupToken" }) {
      assertNull(key, a.findPreference(key));
    }
  }

  /**
   * Builds ShowHtmlActivity with the given extras and returns its WebView for the shadow checks.
   */
  private static WebView page(Intent intent) {
    return Robolectric.buildActivity(ShowHtmlActivity.class, intent).setup().get()
        .findViewById(R.id.webview);
  }

  @Test
  public void webPageShowsTheUrlOrTheHtmlExtra() {
    ShadowWebView url = shadowOf(page(new Intent().putExtra("url", "http://docs.example/help")));
    assertEquals("http://docs.example/help", url.getLastLoadedUrl());
    ShadowWebView html = shadowOf(page(new Intent().putExtra("html", "<b>Hi</b>")));
    assertEquals("<b>Hi</b>", html.getLastLoadData().data);
    assertEquals("text/html", html.getLastLoadData().mimeType);

    // With both extras the url wins and nothing is loaded as data; with neither, nothing is loaded
    // at all.
    ShadowWebView both = shadowOf(page(new Intent().putExtra("url", "http://a.example/")
        .putExtra("html", "<b>Hi</b>")));
    assertEquals("http://a.example/", both.getLastLoadedUrl());
    assertNull(both.getLastLoadData());
    ShadowWebView none = shadowOf(page(new Intent()));
    assertNull(none.getLastLoadedUrl());
    assertNull(none.getLastLoadData());
  }

  @Test
  public void adjustStepsTheTimeAndSaveHandsItBackWhileCancelDoesNot() {
    Intent start = new Intent().putExtra("taskName", "Design").putExtra("time", 90);
    AdjustActivity a = Robolectric.buildActivity(AdjustActivity.class, start).setup().get();
    TextView time = a.findViewById(R.id.tvTime);
    // 90 minutes shows as 1h30m, and each add or subtract press moves it by one minute, so one add
    // and two subtracts leave 89.
    assertEquals("1h30m", time.getText().toString());
    assertEquals("Design", ((TextView) a.findViewById(R.id.tvName)).getText().toString());
    a.findViewById(R.id.btnAdd).performClick();
    assertEquals("1h31m", time.getText().toString());
    a.findViewById(R.id.btnSub).performClick();
    a.findViewById(R.id.btnSub).performClick();
    assertEquals("1h29m", time.getText().toString());
    // Save finishes with RESULT_OK and hands back both the new time and the task name.
    a.findViewById(R.id.btnSave).performClick();
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals(89, shadowOf(a).getResultIntent().getIntExtra("time", 0));
    assertEquals("Design", shadowOf(a).getResultIntent().getStringExtra("taskName"));

    // A fresh screen from the same intent: a change followed by Cancel finishes with no result
    // data.
    a = Robolectric.buildActivity(AdjustActivity.class, start).setup().get();
    a.findViewById(R.id.btnAdd).performClick();
    a.findViewById(R.id.btnCancel).performClick();
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    assertNull(shadowOf(a).getResultIntent());
  }
}
