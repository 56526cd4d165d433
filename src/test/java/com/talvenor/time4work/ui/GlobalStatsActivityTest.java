/*
 * Robolectric tests of the statistics screen, built on one project with one billable task and 90
 * minutes logged today, all stored again before each test. Each test opens GlobalStatsActivity and
 * waits through page() for the report to write its HTML file and load it into the WebView. It then
 * checks the page text, or drives the menus, the project link, the date pickers, the permission
 * result or the print call. page() is shared with the Gantt tests, and the two shadow classes
 * replace WebView drawing and the print service only in the tests that name them.
 */
package com.talvenor.time4work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import com.talvenor.time4work.R;
import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

/** The statistics reports, their periods, the project link, send and print. */
@RunWith(RobolectricTestRunner.class)
public class GlobalStatsActivityTest {

  /**
   * Id of the project that data() stores, used to build and check the project link.
   */
  private int projectId;

  @Before
  public void data() {
    projectId = ExpensesActivityTest.project("Acme", "Site");
    Task t = new Task();
    t.name = "Design";
    t.projectId = projectId;
    t.billable = true; // billable at 40 an hour, estimated at 30 minutes
    t.rate = 40;
    t.estimatedTime = 30;
    Program.database.insertTask(t);
    TimeEntry log = new TimeEntry();
    log.taskId = t.id;
    // The entry is dated now, which the period test relies on: it falls in this month, but not in
    // last month or last year.
    log.date = new Date();
    log.time = 90;
    Program.database.saveLog(log);
  }

  private static GlobalStatsActivity open(Intent intent) {
    return Robolectric.buildActivity(GlobalStatsActivity.class, intent).setup().get();
  }

  /** Waits for the report task to load the page it wrote; returns the page. */
  static String page(ReportActivity a, String name) throws Exception {
    // The loop gives up after 2000 rounds of 10 ms and leaves the failure to the assertion below;
    // String.valueOf turns a URL that is not loaded yet into "null", so startsWith never meets a
    // null.
    WebView web = a.findViewById(R.id.webview);
    // Waits for the last report task started (its progress dialog is the latest one) too, so that
    // no later task rewrites the page while it is read.
    for (int i = 0; i < 2000 && (!String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("file:")
        || ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    File file = a.getFileStreamPath(name);
    assertEquals("file:///" + file.getPath(), shadowOf(web).getLastLoadedUrl());
    // Blanking the WebView makes the next call wait for a new load instead of seeing this URL
    // again, since every report is written to the same file.
    web.loadUrl("about:blank");
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  private static String page(GlobalStatsActivity a) throws Exception {
    return page(a, "stats.html");
  }

  @Test
  public void overviewReportIsBuiltFromTheDatabaseIntoTheTemplate() throws Exception {
    GlobalStatsActivity a = open(new Intent());
    String html = page(a);
    // No <% marker may be left from the template; 90 minutes at 40 an hour gives the 60.00
    // receivable beside the project's linked name.
    assertFalse(html, html.contains("<%"));
    assertTrue(html, html.contains("<a href='http://showproject/" + projectId + "'>Acme - Site</a>"));
    assertTrue(html.contains("<td>Acme</td>"));
    assertTrue(html.contains("label: \"Acme - Site\""));
    assertTrue("90 minutes at 40 receivable", html.contains("Acme - Site</a></td><td class=\"value\">60.00<"));
  }

  @Test
  public void projectLinkOpensThatProjectsReport() throws Exception {
    GlobalStatsActivity a = open(new Intent());
    page(a);
    // A true return means the client handled the showproject link itself, starting another
    // GlobalStatsActivity with the id as its projectId extra.
    WebView web = a.findViewById(R.id.webview);
    assertTrue(shadowOf(web).getWebViewClient()
        .shouldOverrideUrlLoading(web, "http://showproject/" + projectId));
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(GlobalStatsActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(projectId, next.getIntExtra("projectId", 0));

    GlobalStatsActivity project = open(next);
    String html = page(project);
    assertFalse(html, html.contains("<%"));
    assertTrue(html.contains("<td>Design</td>"));
    // Cost is 1.5 hours at 40 = 60.00 and the estimate is 0.5 hours at 40 = 20.00, so 300% of the
    // estimate; the project report has no client allocation section.
    assertTrue("cost 60 of 30 minutes at 40 estimated", html.contains(">60.00</td><td class=\"value\">20.00 (300%)<"));
    assertFalse(html.contains(project.getString(R.string.client_allocation)));
  }

  @Test
  public void periodPresetsAndCustomPeriodFilterTheReport() throws Exception {
    GlobalStatsActivity a = open(new Intent());
    page(a);
    String link = "showproject/" + projectId;

    // Every preset except All adds a Period line, and last month leaves out today's entry, so the
    // project link disappears.
    shadowOf(a).clickMenuItem(R.id.menPeriodThisMonth);
    String html = page(a);
    assertTrue(html.contains("Period: "));
    assertTrue(html.contains(link));
    shadowOf(a).clickMenuItem(R.id.menPeriodLastMonth);
    html = page(a);
    assertTrue(html.contains("Period: "));
    assertFalse("today's time is outside last month", html.contains(link));
    shadowOf(a).clickMenuItem(R.id.menPeriodAll);
    html = page(a);
    assertFalse(html.contains("Period: "));
    assertTrue(html.contains(link));

    Calendar today = Calendar.getInstance();
    pick(a, today.get(Calendar.YEAR) - 1, 0, 1);  // start, then the end picker opens
    pick(a, today.get(Calendar.YEAR) - 2, 0, 1);  // an end before the start
    // The refused end date shows a toast and leaves the report unfiltered.
    assertEquals(a.getString(R.string.end_date_greater_start_date), ShadowToast.getTextOfLatestToast());
    assertFalse(page(a).contains("Period: "));
    // Last year, from January 1 to December 31, leaves out the entry dated today.
    pick(a, today.get(Calendar.YEAR) - 1, 0, 1);
    pick(a, today.get(Calendar.YEAR) - 1, 11, 31);
    html = page(a);
    assertTrue(html.contains("Period: "));
    assertFalse(html.contains(link));
  }

  private static void pick(GlobalStatsActivity a, int year, int month, int day) {
    // The custom menu is clicked only when no date picker is showing, so the second call of each
    // pair confirms the end picker that the start picker opened.
    if (!(ShadowDialog.getLatestDialog() instanceof DatePickerDialog)
        || !ShadowDialog.getLatestDialog().isShowing()) {
      shadowOf(a).clickMenuItem(R.id.menPeriodCustom);
    }
    // Idling lets the dialog appear, and after the click it lets the chosen date take effect
    // before the next step.
    ShadowLooper.idleMainLooper();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(year, month, day);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Stands in for the web engine, which draws the page the screenshot takes. */
  @Implements(WebView.class)
  public static class DrawingWebView extends ShadowWebView {
    @Implementation
    protected Picture capturePicture() {
      Picture picture = new Picture();
      // A 200 by 300 white picture gives the screenshot real pixels, so the PNG file it writes is
      // not empty.
      picture.beginRecording(200, 300).drawColor(Color.WHITE);
      picture.endRecording();
      return picture;
    }
  }

  @Test
  @Config(shadows = DrawingWebView.class)
  public void sendAsksForStoragePermissionAndSharesTheScreenshotOnceGranted() throws Exception {
    GlobalStatsActivity a = open(new Intent());
    page(a);
    shadowOf(a).clickMenuItem(R.id.menSend);
    ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    shadowOf(a).clearNextStartedActivities(); // the system's permission dialog

    // A denial only shows the storage toast and starts no activity.
    a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] { PackageManager.PERMISSION_DENIED });
    assertEquals(a.getString(R.string.storage_permission), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(a).getNextStartedActivity());

    // The permission is also granted in the shadow application, so any later check of it passes as
    // well.
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] { PackageManager.PERMISSION_GRANTED });
    // The report goes out through a chooser that wraps an ACTION_SEND of a PNG screenshot, whose
    // file must hold bytes.
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertNotNull("granting the permission sends the report", chooser);
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/png", send.getType());
    Uri shot = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue(new File(shot.getPath()).length() > 0);
  }

  /** Stands in for the system print service: records what it is handed. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Name of the last print job, kept static so that the test can read it after the activity's
     * call.
     */
    static String job;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter document, PrintAttributes attributes) {
      job = name;
      return null;
    }
  }

  @Test
  @Config(shadows = RecordingPrintManager.class)
  public void printHandsThePageToThePrintService() throws Exception {
    GlobalStatsActivity a = open(new Intent());
    page(a);
    shadowOf(a).clickMenuItem(R.id.menPrint);
    // The job name is the app's name followed by " Report".
    assertEquals(a.getString(R.string.app_name) + " Report", RecordingPrintManager.job);
  }
}
