/*
 * Robolectric tests of the Gantt screen: the helpers store projects and tasks in Program.database,
 * open GanttActivity, read the HTML page it writes through GlobalStatsActivityTest.page, and cut
 * out one task's table row to check its bar's offset, width and colour. Every task date is a day
 * of one fixed month, so each expected percentage is a whole number of days divided by the days on
 * the chart's scale.
 */
package com.talvenor.time4work.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.Spinner;

import com.talvenor.time4work.R;
import com.talvenor.time4work.model.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

/** The Gantt chart of the selected project. */
@RunWith(RobolectricTestRunner.class)
public class GanttActivityTest {

  private static int project(String client) {
    return ExpensesActivityTest.project(client, "Site");
  }

  /**
   * The calendar is cleared first so that no part of the current time reaches the date; every task
   * day starts at the same hour, so spans differ only by whole days.
   */
  private static Date day(int d) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(2030, 0, d, 9, 0);
    return c.getTime();
  }

  /**
   * A start or finish of zero or less stores a null date, which is how the tests make undated and
   * finish-only tasks.
   */
  private static void task(int project, String name, int start, int finish, int slack,
      boolean milestone, boolean summary) {
    Task t = new Task();
    t.name = name;
    t.projectId = project;
    t.startDate = start > 0 ? day(start) : null;
    t.finishDate = finish > 0 ? day(finish) : null;
    t.slack = slack;
    t.milestone = milestone;
    t.parent = summary;
    Program.database.insertTask(t);
  }

  private static String page(GanttActivity a) throws Exception {
    return GlobalStatsActivityTest.page(a, "gantt.html");
  }

  /** The chart row of a task. */
  private static String row(String page, String name) {
    // The name is matched as a whole cell's text, right after the closing quote of an attribute,
    // and the row runs from the nearest <tr> before it to the next </tr>; a name not on the page
    // fails the assertion.
    int at = page.indexOf("'>" + name + "</td>");
    assertTrue(name + " is on the chart", at > 0);
    return page.substring(page.lastIndexOf("<tr>", at), page.indexOf("</tr>", at));
  }

  @Test
  public void selectedProjectsTasksAreShownOnTheirDatesCriticalOnesApart() throws Exception {
    int acme = project("Acme");
    task(acme, "Build", 4, 8, 0, false, false);
    task(acme, "Plan", 1, 3, -1, false, false);
    task(acme, "Ship", 0, 9, 0, true, false);
    task(acme, "Idea", 0, 0, -1, false, false);
    task(project("Beta"), "Other", 1, 2, -1, false, false);

    GanttActivity a = Robolectric.buildActivity(GanttActivity.class, new Intent()).setup().get();
    String html = page(a);
    // Rows follow their dates, and both the undated task and the other project's task are left
    // out.
    assertTrue(html.indexOf(">Plan<") < html.indexOf(">Build<"));
    assertTrue(html.indexOf(">Build<") < html.indexOf(">Ship<"));
    assertFalse(html.contains("Idea"));
    assertFalse(html.contains("Other"));
    // nine days on the scale: Plan takes days 1-3, Build days 4-8, Ship is a mark on day 9
    assertTrue(row(html, "Plan").contains("left:0.000%;width:33.333%;background:#4A90D9"));
    // Build has zero slack and gets a different colour from Plan, whose slack is -1; Ship's mark
    // sits at 8.5 of the 9 days, the middle of its day.
    assertTrue(row(html, "Build").contains("left:33.333%;width:55.556%;background:#D9534F"));
    assertTrue(row(html, "Ship").contains("class='milestone' style='left:94.444%;color:#D9534F'"));

    ((Spinner) a.findViewById(R.id.spProject)).setSelection(2);
    // Idling the main looper lets the new selection be handled and the page be rewritten before it
    // is read; Beta's single task, days 1-2, then fills the whole scale.
    ShadowLooper.idleMainLooper();
    html = page(a);
    assertTrue(row(html, "Other").contains("width:100.000%;background:#4A90D9"));
    assertFalse(html.contains("Plan"));
  }

  @Test
  public void summaryTasksNoProjectOrNoDatedTasksAndOnlySendAndPrintOffered() throws Exception {
    GanttActivity a = Robolectric.buildActivity(GanttActivity.class, new Intent()).setup().get();
    // With no project stored, the page shows the no-project text, and the menu offers send and
    // print but not the period choice.
    assertTrue(page(a).contains(a.getString(R.string.gantt_no_project)));
    Menu menu = shadowOf(a).getOptionsMenu();
    assertTrue(menu.findItem(R.id.menSend).isVisible());
    assertTrue(menu.findItem(R.id.menPrint).isVisible());
    assertFalse(menu.findItem(R.id.menPeriod).isVisible());

    int acme = project("Acme");
    task(acme, "Idea", 0, 0, -1, false, false);
    a = Robolectric.buildActivity(GanttActivity.class, new Intent()).setup().get();
    assertTrue(page(a).contains(a.getString(R.string.gantt_no_tasks)));

    // Phase spans days 1-4, giving a four-day scale that its summary bar fills; Late, with only a
    // finish on day 2, starts a quarter of the way in and is a quarter wide.
    task(acme, "Phase", 1, 4, -1, false, true);
    task(acme, "Late", 0, 2, -1, false, false);
    a = Robolectric.buildActivity(GanttActivity.class, new Intent()).setup().get();
    String html = page(a);
    assertTrue(row(html, "Phase").contains("class='summarybar' style='left:0.000%;width:100.000%;background:#555555"));
    assertTrue("a finish date alone is a one-day task",
        row(html, "Late").contains("left:25.000%;width:25.000%"));
  }
}
