/*
 * Exercises CalendarActivity, which shows one year of day cells found by their Date tag. Clicking
 * a cell picks or unpicks a day in the database, task finish dates appear as notes, and the menu
 * and horizontal swipes change the year. A country chosen from the holiday menu loads that
 * country's public holidays over HTTP. Dates use Calendar's zero-based months, so day(YEAR, 4, 4)
 * is 4 May of the current year. The holiday test points the JVM's HTTP proxy at a local
 * HolidayServer and restores the previous proxy settings afterwards.
 */
package com.talvenor.time4work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.timessquare.CalendarCellView;
import com.talvenor.time4work.R;
import com.talvenor.time4work.model.Task;

import holidayservice.HolidayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

/** The calendar of non-working days, task finish dates and public holidays. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

  /**
   * Fixed when the class loads, so every test works in the year that was current then.
   */
  private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

  private static Date day(int year, int month, int day) {
    Calendar c = Calendar.getInstance();
    // clear() zeroes every field, including the time, so the Date is midnight and equals the tag
    // of that day's cell.
    c.clear();
    c.set(year, month, day);
    return c.getTime();
  }

  private static CalendarActivity open() {
    return Robolectric.buildActivity(CalendarActivity.class, new Intent()).setup().get();
  }

  private static CalendarCellView cell(CalendarActivity a, Date date) {
    // findViewWithTag matches by equals, so this finds a cell only for a midnight Date in the year
    // on screen and returns null otherwise.
    return a.findViewById(R.id.calendar_view).findViewWithTag(date);
  }

  private static void task(String name, Date finish, boolean milestone) {
    Task t = new Task();
    t.name = name;
    // Each call makes a new project through ExpensesActivityTest's helper; its client and name
    // appear in the note text.
    t.projectId = ExpensesActivityTest.project("Acme", "Site");
    t.finishDate = finish;
    t.milestone = milestone;
    Program.database.insertTask(t);
  }

  @Test
  public void pickedDaysAreStoredAndUnpickedOnesRemoved() {
    Date may4 = day(YEAR, 4, 4);
    CalendarActivity a = open();
    // The first click picks and stores the day; the second click removes it again.
    assertTrue(cell(a, may4).performClick());
    assertTrue(Program.database.hasCalendarDay(may4));
    assertTrue(cell(a, may4).isSelected());
    cell(a, may4).performClick();
    assertFalse(Program.database.hasCalendarDay(may4));
    assertFalse(cell(a, may4).isSelected());
  }

  @Test
  public void taskFinishDatesShowAsNotesWithMilestonesMarked() {
    task("Launch", day(YEAR, 5, 10), true);
    task("Draft", day(YEAR, 5, 12), false);
    CalendarActivity a = open();

    CalendarCellView launch = cell(a, day(YEAR, 5, 10));
    // A milestone's cell has a second, visible child as its mark, while a plain finish date has
    // only one child.
    assertEquals(2, launch.getChildCount());
    assertEquals(View.VISIBLE, launch.getChildAt(1).getVisibility());
    launch.performClick();
    // A note reads M for a milestone or F for another finish date, followed by the client, the
    // project and the task name.
    assertEquals("M: Acme - Site - Launch", ShadowToast.getTextOfLatestToast());
    assertFalse("a day with a note is not picked", Program.database.hasCalendarDay(day(YEAR, 5, 10)));

    CalendarCellView draft = cell(a, day(YEAR, 5, 12));
    assertEquals(1, draft.getChildCount());
    draft.performClick();
    assertEquals("F: Acme - Site - Draft", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void menuAndSwipeMoveTheYearShowingItsStoredDays() {
    Program.database.insertCalendarDay(day(YEAR + 1, 2, 3));
    CalendarActivity a = open();
    // At first only the current year is on screen.
    assertNull(cell(a, day(YEAR + 1, 0, 1)));

    // Next shows the following year with its stored day already selected; the last day of the
    // current year is no longer there.
    shadowOf(a).clickMenuItem(R.id.menNext);
    assertNull(cell(a, day(YEAR, 11, 31)));
    assertTrue(cell(a, day(YEAR + 1, 2, 3)).isSelected());

    shadowOf(a).clickMenuItem(R.id.menPrevious);
    shadowOf(a).clickMenuItem(R.id.menPrevious);
    assertNotNull(cell(a, day(YEAR - 1, 0, 1)));

    View calendar = a.findViewById(R.id.calendar_view);
    swipe(calendar, 400, 50); // right to left: one year forward
    assertNotNull(cell(a, day(YEAR, 0, 1)));
    swipe(calendar, 50, 400); // left to right: one year back
    assertNotNull(cell(a, day(YEAR - 1, 0, 1)));
  }

  private static void swipe(View view, float fromX, float toX) {
    // Down, move and up events 20 ms apart along y = 300 are handed straight to the view's touch
    // listener, standing in for a horizontal fling.
    long t = SystemClock.uptimeMillis();
    View.OnTouchListener touch = shadowOf(view).getOnTouchListener();
    touch.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
    touch.onTouch(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
    touch.onTouch(view, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
  }

  @Test
  public void holidaysOfTheChosenCountryAreLoadedFromTheServiceAndStored() throws Exception {
    // Port 0 lets the server take any free port, which is read back through port().
    HolidayServer server = HolidayServer.start(0);
    // The current proxy settings are saved so the finally block can restore or clear them.
    String host = System.getProperty("http.proxyHost");
    String port = System.getProperty("http.proxyPort");
    try {
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(server.port()));
      CalendarActivity a = open();
      chooseCountry(a, "Germany");
      assertEquals(a.getString(R.string.holidays_loaded), awaitToast());
      // Months 9 and 11 are October and December; the July date (month 6) must not be stored for
      // this country.
      assertTrue(Program.database.hasCalendarDay(day(YEAR, 9, 3)));
      assertTrue(Program.database.hasCalendarDay(day(YEAR, 11, 26)));
      assertFalse(Program.database.hasCalendarDay(day(YEAR, 6, 4)));
      assertTrue("the view is reloaded", cell(a, day(YEAR, 9, 3)).isSelected());

      // With the server stopped, the second country's request fails: the error toast shows and
      // nothing is stored.
      server.stop();
      chooseCountry(a, "United States");
      assertEquals(a.getString(R.string.load_holidays_error), awaitToast());
      assertFalse(Program.database.hasCalendarDay(day(YEAR, 6, 4)));
    } finally {
      // stop() is also called here so the server ends even when an assertion fails before the
      // earlier stop.
      server.stop();
      restore("http.proxyHost", host);
      restore("http.proxyPort", port);
    }
  }

  private static void chooseCountry(CalendarActivity a, String country) {
    ShadowToast.reset();
    shadowOf(a).clickMenuItem(R.id.menHolidays);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The dialog item is picked by the country's position in the countries array, then confirmed
    // with the positive button.
    shadowOf(dialog).clickOnItem(java.util.Arrays.asList(
        a.getResources().getStringArray(R.array.countries)).indexOf(country));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  private static String awaitToast() throws InterruptedException {
    // The holidays load off the main thread. This polls for up to 800 × 25 ms, 20 seconds, idling
    // the main looper each time so the result toast can be posted.
    for (int i = 0; i < 800 && ShadowToast.getLatestToast() == null; i++) {
      Thread.sleep(25);
      ShadowLooper.idleMainLooper();
    }
    return ShadowToast.getTextOfLatestToast();
  }

  private static void restore(String key, String value) {
    // A property that was unset before is cleared rather than set, because System.setProperty
    // rejects a null value.
    if (value == null) {
      System.clearProperty(key);
    } else {
      System.setProperty(key, value);
    }
  }
}
