/*
 * Drives the quick-tasks screen end to end under Robolectric. The test stores a project and
 * default task preferences, opens the activity for that project, picks a start day in the date
 * dialog, types three lines into the notes field and presses the save menu item. Once the screen
 * finishes with RESULT_OK, it reads the project's tasks back from Program.database and checks each
 * one's estimate, billing, finish-to-start link, scheduled dates and slack. The activity reads
 * Program.database and Program.preferences, so both are filled before the activity is built.
 */
package com.talvenor.time4work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Quick tasks typed one a line into a project. */
@RunWith(RobolectricTestRunner.class)
public class QuickTasksActivityTest {

  /**
   * Formats with milliseconds in the JVM's default time zone, so a date compares as an exact
   * wall-clock string with nothing rounded away.
   */
  private static final SimpleDateFormat HOUR = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

  @Test
  public void linesBecomeChainedTasksLaidOutWithCriticalPath() throws Exception {
    Project project = new Project();
    project.name = "Site";
    project.client = "Acme";
    // insertProject is relied on to fill project.id, which both the intent extra and the task
    // query below use.
    Program.database.insertProject(project);
    // commit writes synchronously, so the activity sees auto-scheduling, billing and the base rate
    // of 40 when it creates tasks; t[2] below checks the last two.
    Program.preferences.edit().putBoolean("defaultAutoSched", true)
        .putBoolean("defaultBillable", true).putString("baseRate", "40").commit();

    Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickTasksActivity.class)
        .putExtra("projectId", project.id);
    // setup() takes the activity through create, start and resume, so its views and menu exist
    // before they are clicked.
    Activity screen = Robolectric.buildActivity(QuickTasksActivity.class, intent).setup().get();

    // Start on Monday 2024-03-04 through the date picker
    screen.findViewById(R.id.edStartDate).performClick();
    // Runs the work posted by the click, so the date dialog exists before getLatestDialog is asked
    // for it.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // The month is zero-based, so 2 is March, which gives 2024-03-04.
    picker.updateDate(2024, 2, 4);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Shadows.shadowOf(Looper.getMainLooper()).idle();

    ((EditText) screen.findViewById(R.id.edNotes)).setText("Design,2\nBuild,1.5\nTest");
    Shadows.shadowOf(screen).clickMenuItem(R.id.menSave);
    // Polls at most 1000 times, 20 ms apart (about 20 s in all), and idles the main looper each
    // time so that work posted back to it runs, until the activity finishes.
    for (int i = 0; i < 1000 && !screen.isFinishing(); i++) {
      Thread.sleep(20);
      Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());

    Task[] t = new Task[3];
    // The row order is not relied on: each task is put into its slot by name below.
    Cursor c = Program.database.queryTaskList(project.id, 0, false, false, false, 0, 1);
    assertEquals(3, c.getCount());
    while (c.moveToNext()) {
      Task task = Program.database.getTask(Time4WorkDatabase.getIntColumn(c, "_id"));
      // Design goes to slot 0, Build to slot 1, and any other name to slot 2.
      t[task.name.equals("Design") ? 0 : task.name.equals("Build") ? 1 : 2] = task;
    }
    c.close();
    // Estimates are in minutes: "Design,2" is 2 hours, which is 120.
    assertEquals(120, t[0].estimatedTime);
    assertEquals("\"Build,1.5\" is 90 minutes", 90, t[1].estimatedTime);
    assertEquals("a bare name has no estimate", 0, t[2].estimatedTime);
    assertTrue(t[2].billable);
    assertEquals(40f, t[2].rate, 0f);
    assertEquals("Test", t[2].name);

    // Chained finish-to-start: each line depends on the one before it
    assertEquals(t[0].id, predecessor(t[1].id));
    assertEquals(t[1].id, predecessor(t[2].id));
    // Design is the first line, so it has no predecessor and the helper gives 0.
    assertEquals(0, predecessor(t[0].id));

    // Dates laid out from the picked day at 8:00, each finish its estimate in working time later
    assertEquals("2024-03-04 08:00:00.000", HOUR.format(t[0].startDate));
    // 08:00 plus Design's 120 minutes is 10:00 on the same day.
    assertEquals("2024-03-04 10:00:00.000", HOUR.format(t[0].finishDate));
    assertEquals("placed by its link", t[0].finishDate, t[1].startDate);
    // 90 minutes in milliseconds is 90 × 60000 = 5,400,000.
    assertEquals(90 * 60000L, t[1].finishDate.getTime() - t[1].startDate.getTime());
    assertEquals(t[1].finishDate, t[2].startDate);

    // Critical path: the estimated chain, not the task without estimate
    assertEquals(0, t[0].slack);
    assertEquals(0, t[1].slack);
    assertEquals(-1, t[2].slack);
  }

  /** The task's finish-to-start predecessor, 0 for none. */
  private static int predecessor(int taskId) {
    // Only the first dependency row is read. A row of any type other than 1 fails the test, and no
    // rows gives 0.
    Cursor d = Program.database.queryDependencies(taskId, 0);
    int found = 0;
    if (d.moveToFirst()) {
      assertEquals(1, Time4WorkDatabase.getIntColumn(d, "type"));
      found = Time4WorkDatabase.getIntColumn(d, "depend_id");
    }
    d.close();
    return found;
  }
}
