/*
 * Tests Time4WorkDatabase, reached as Program.database, on a SQLite file under Robolectric. It
 * covers task and time-entry storage, parent roll-ups and the totals queries, the rules for saving
 * an entry, working-day arithmetic, expenses, project deletion and the upgrade of older schemas.
 * Helpers build projects, tasks and entries on fixed March 2024 dates. reopenAs swaps in a
 * hand-made older database file and restarts Program so that its upgrade runs.
 */
package com.talvenor.time4work.data;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Expense;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** The database: its tables, queries and the upgrade of an older database. */
@RunWith(RobolectricTestRunner.class)
public class Time4WorkDatabaseTest {

  /**
   * 4 March 2024, a Monday, since month 2 is March.
   */
  private static final Date MON = march(4);
  private static Time4WorkDatabase db() { return Program.database; }

  private static Date march(int day) {
    return new GregorianCalendar(2024, 2, day).getTime();
  }

  private static int project(String name) {
    Project p = new Project();
    p.name = name;
    db().insertProject(p);
    return p.id;
  }

  private static Task task(int project, String name, int parent, int estimate, int progress) {
    Task t = new Task();
    t.name = name;
    t.projectId = project;
    t.parentId = parent;
    t.estimatedTime = estimate;
    t.progress = progress;
    t.startDate = MON;
    // One day is added per whole 60 minutes of estimate. For example, a 360-minute task finishes
    // on 4 + 6 = 10 March.
    t.finishDate = march(4 + estimate / 60);
    db().insertTask(t);
    return t;
  }

  private static boolean log(int task, Date day, int minutes) {
    TimeEntry a = new TimeEntry();
    a.taskId = task;
    a.date = day;
    a.time = minutes;
    return db().saveLog(a);
  }

  /**
   * Reads one float from the first row and closes the cursor, so every call needs a fresh query.
   */
  private static float first(Cursor c, String column) {
    assertTrue(c.moveToFirst());
    float v = c.getFloat(c.getColumnIndexOrThrow(column));
    c.close();
    return v;
  }

  @Test
  public void storesTasksLogsAndRollsUpParents() {
    int p = project("Build");
    Task parent = task(p, "Phase", 0, 0, 0);
    Task done = task(p, "Done", parent.id, 120, 100);
    Task open = task(p, "Open", parent.id, 360, 0);
    log(done.id, MON, 75);
    log(open.id, MON, 30);
    log(parent.id, MON, 10);

    db().updateParentFlags(p);
    db().rollUpParentTask(parent.id);
    Task rolled = db().getTask(parent.id);
    assertTrue(rolled.parent); // parent flag
    // 480 is the children's 120 + 360.
    assertEquals(480, rolled.estimatedTime);
    // The weighted progress is (120 × 100 + 360 × 0) / 480 = 25.
    assertEquals(25, rolled.progress); // weighted by estimate
    // This is the latest child finish, Open's on the 10th.
    assertEquals(march(10), rolled.finishDate);

    // Phase is the first row here, and its total is its own 10 minutes plus 75 and 30 logged on
    // its children.
    Cursor c = db().queryTaskDetails(MON, p, -1, null, false, false, false, false, false, 0, 2, 0);
    assertEquals(115f, first(c, "total_time"), 0f); // own and children's logs
    c = db().queryTaskDetails(null, p, parent.id, null, false, false, false, false, false, 0, 2, 0);
    assertTrue(c.moveToFirst());
    assertEquals("Phase", Time4WorkDatabase.getStringColumn(c, "parent_name")); // with no date too
    c.close();
    // Rounding to 15 lifts 75 minutes to two hours.
    assertEquals(120f, first(db().queryTaskTimeTotals(p, true, 15, null, null), "time"), 0f);

    // The timesheet leaves out the top-level task that has children.
    c = db().queryTimesheet(0);
    List<String> names = new ArrayList<>();
    while (c.moveToNext()) names.add(Time4WorkDatabase.getStringColumn(c, "task_name"));
    c.close();
    assertEquals(Arrays.asList("Done", "Open"), names);

    // Each project totals its own tasks' time only.
    log(task(project("Other"), "Elsewhere", 0, 0, 0).id, MON, 40);
    // Build comes first with 115 minutes, and Other, the last row, has only its own 40.
    c = db().queryProjectsWithTotals(0);
    assertEquals(115f, first(c, "total_time"), 0f);
    c = db().queryProjectsWithTotals(0);
    assertTrue(c.moveToLast());
    assertEquals(40f, c.getFloat(c.getColumnIndexOrThrow("total_time")), 0f);
    c.close();
  }

  @Test
  public void logCalendarAndExpenseRules() {
    int p = project("Live");
    Task t = task(p, "Work", 0, 60, 0);
    assertTrue(log(t.id, MON, 30));
    assertTrue(log(t.id, MON, 40)); // same day: replaced
    assertEquals(40, db().getTotalTime(t.id));
    // 24 × 60 + 1 = 1441 minutes, one minute past a full day.
    assertFalse("over a day is refused", log(t.id, MON, 24 * 60 + 1));
    assertTrue(log(t.id, MON, 0)); // empty: deleted
    assertNull(db().getLog(t.id, MON));

    // Clearing the tracking changes the task itself.
    t.checkIn = MON;
    t.progress = 40;
    db().updateTask(t);
    // clearTaskTracking returns the task it changed. Afterwards check-in and progress are cleared,
    // and the task is still listed.
    assertEquals(t.id, db().clearTaskTracking(t.id).id);
    assertNull(db().getTask(t.id).checkIn);
    assertEquals(0, db().getTask(t.id).progress);
    assertEquals(1, db().queryTaskList(p, 0, false, false, false, 0, 1).getCount());

    // Working days skip weekends and listed days only when asked to.
    db().insertCalendarDay(march(11));
    // From Friday the 8th, one working day passes the weekend and the listed Monday the 11th,
    // landing on Tuesday the 12th. With the third argument false, it is Saturday the 9th.
    assertEquals(march(12), db().addWorkingDays(march(8), 1, true, true));
    assertEquals(march(9), db().addWorkingDays(march(8), 1, false, true));

    // Expenses: found by their notes, refused for a missing project.
    Expense e = new Expense();
    e.projectId = p;
    e.date = MON;
    e.value = 10f;
    e.rate = 1.2f;
    e.notes = "taxi";
    db().insertExpense(e);
    // The same object is inserted again with an unknown project, and the refused insert leaves its
    // id at -1.
    e.projectId = 999;
    db().insertExpense(e);
    assertEquals(-1, e.id);
    Cursor c = db().queryExpenses(0, "taxi", null, null);
    assertEquals(1, c.getCount());
    // 12 is the value times the rate, 10 × 1.2.
    assertEquals(12f, first(c, "local_value"), 0.001f);

    assertTrue(db().deleteProject(p)); // cascades to its tasks
    assertNull(db().getTask(t.id));
  }

  /**
   * Closes the live database and deletes its file, then writes the given statements into a new
   * file stamped with the given version. Finally it reruns Program.onCreate, so the app opens that
   * file as it would on a fresh start.
   */
  private static void reopenAs(int version, String... sql) {
    Context context = RuntimeEnvironment.getApplication();
    db().closeDatabase();
    context.deleteDatabase("time4work.db");
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
        context.getDatabasePath("time4work.db"), null);
    for (String s : sql) old.execSQL(s);
    old.setVersion(version);
    old.close();
    Program.preferences = null; // a fresh start of the app on the old file
    ((Program) context).onCreate();
  }

  @Test
  public void upgradesOlderDatabases() {
    // Older than 36: every table is dropped and built anew, the install date cleared.
    Program.preferences.edit().putLong("install", 5).commit();
    List<String> sql = new ArrayList<>();
    for (String t : new String[] { "Project", "Category", "Task", "Log", "Calendar", "Expense",
        "link" }) {
      sql.add("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, name TEXT)");
    }
    sql.add("INSERT INTO Project (_id, name) VALUES (1, 'Lost')");
    // Every table holds only _id and name, and Project holds row 1, which must not survive the
    // rebuild.
    reopenAs(35, sql.toArray(new String[0]));
    assertNull(db().getProject(1));
    assertEquals(0, Program.preferences.getLong("install", -1));
    int p = project("New");
    // A task insert succeeds, so the rebuilt Task table accepts a full row again.
    assertTrue(task(p, "Fresh", 0, 60, 0).id > 0);

    // Version 39: columns added, the per-task links moved to Dependency, link rebuilt.
    reopenAs(39,
        "CREATE TABLE Project (_id INTEGER PRIMARY KEY, name TEXT NOT NULL)",
        "CREATE TABLE Task (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, check_in TEXT,"
        + " check_out TEXT, Project_id INTEGER, last_warning TEXT, billable BOOLEAN, rate REAL,"
        + " estimated_time INTEGER, start_date TEXT, finish_date TEXT, external_id TEXT,"
        + " on_hold BOOLEAN, notes TEXT, repeat_time INTEGER, parent_id INTEGER,"
        + " category_id INTEGER, progress INTEGER, depend_id INTEGER, depend_type INTEGER)",
        "CREATE TABLE Link (_id INTEGER PRIMARY KEY, url TEXT)",
        "CREATE TABLE Attachment (_id INTEGER PRIMARY KEY, path TEXT)",
        "INSERT INTO Project (_id, name) VALUES (1, 'Old')",
        "INSERT INTO Task (_id, name, Project_id, depend_id) VALUES (1, 'Design', 1, 0)",
        "INSERT INTO Task (_id, name, Project_id, depend_id, depend_type) VALUES (2, 'Build', 1, 1, 2)");
    // Build's own row carried depend_id 1 and depend_type 2, and the upgrade turns that into one
    // Dependency row, while Design's 0 adds none.
    Task build = db().getTask(2);
    assertEquals(-1, build.slack); // slack reset
    assertFalse(build.parent || build.milestone || build.autoScheduled);
    Cursor c = db().queryDependencies(2, 0);
    assertTrue(c.moveToFirst());
    assertEquals(1, c.getCount()); // the 0 link is not moved
    assertEquals(1, Time4WorkDatabase.getIntColumn(c, "depend_id"));
    assertEquals(2, Time4WorkDatabase.getIntColumn(c, "type"));
    c.close();
    c = db().queryLinks(1);
    // No rows remain in the rebuilt link table for id 1.
    assertEquals(0, c.getCount());
    c.close();
  }
}
