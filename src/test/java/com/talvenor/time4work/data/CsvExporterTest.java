/*
 * Stores projects, tasks, time entries and expenses through Program.database, runs the CsvExporter
 * exports and reads the files back line by line. Dates print in the default locale's short format,
 * minutes as hours and minutes, status numbers as words.
 */
package com.talvenor.time4work.data;

import static org.junit.Assert.*;

import android.os.Environment;

import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Expense;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** The three CSV exports, written to external storage from rows the program stores. */
@RunWith(RobolectricTestRunner.class)
public class CsvExporterTest {

  /**
   * Months count from 0, so 2 is March; the work runs from 9:00 to 17:00 four days later.
   */
  private static final Date START = new GregorianCalendar(2024, 2, 4, 9, 0).getTime();
  private static final Date FINISH = new GregorianCalendar(2024, 2, 8, 17, 0).getTime();
  private static final DateFormat DAY = DateFormat.getDateInstance(DateFormat.SHORT);

  private static int project(String name) {
    Project p = new Project();
    p.name = name;
    p.client = "Acme";
    Program.database.insertProject(p);
    // insertProject sets the new row's id on the object, which tasks and expenses then point at.
    return p.id;
  }

  private static Task task(int projectId, String name, boolean billable, float rate) {
    Task t = new Task();
    t.name = name;
    t.projectId = projectId;
    t.billable = billable; // the billable column
    t.rate = rate;
    t.estimatedTime = 90;
    t.startDate = START; // start_date
    t.finishDate = FINISH; // finish_date
    Program.database.insertTask(t);
    return t;
  }

  private static void log(Task t, Date day, int minutes, int status, String notes) {
    TimeEntry a = new TimeEntry();
    a.taskId = t.id;
    a.date = day;
    a.time = minutes;
    a.status = status;
    a.notes = notes;
    Program.database.saveLog(a);
  }

  private static void expense(int projectId, int category, float value, float rate, int status,
      String notes) {
    Expense e = new Expense();
    e.projectId = projectId;
    e.category = category;
    e.date = START;
    e.value = value;
    e.rate = rate;
    e.status = status;
    e.billable = true;
    e.merchant = "Cafe";
    e.currency = "EUR";
    e.notes = notes;
    Program.database.insertExpense(e);
  }

  private static List<String> read(String path) throws Exception {
    return Files.readAllLines(Paths.get(path));
  }

  @Test
  public void exportsExpensesTasksAndTimeEntries() throws Exception {
    int p = project("Site");
    // Category 2 is Travel through the two arrays passed below, labels paired with category ids as
    // strings; status 1 prints Submitted.
    expense(p, 2, 10f, 1.5f, 1, "Lunch");
    Task t = task(p, "Wiring", true, 20f);
    log(t, START, 45, 2, "done");
    String file = CsvExporter.exportExpenses(new String[] { "Meals", "Travel" },
        new String[] { "1", "2" });
    assertEquals(Environment.getExternalStorageDirectory() + "/t4w_expenses.csv", file);
    List<String> lines = read(file);
    assertEquals("Date,Project,Type,Value,Currency,Rate,Merchant,Billable,Status,Notes",
        lines.get(0));
    assertEquals(DAY.format(START) + ",Site,Travel,10.0,EUR,1.5,Cafe,Y,Submitted,Lunch",
        lines.get(1));

    // Start, Finish (the finish date), work, rate, estimated cost (1.5 h x 20), actual
    // start and finish, time, cost, progress, milestone, notes.
    String start = DAY.format(START);
    // Actual cost: the 45 logged minutes at rate 20 are 15.0; actual start and finish are both the
    // one entry's day.
    assertEquals("Site,,Wiring,," + start + "," + DAY.format(FINISH) + ",01:30,Y,20.0,30.0,"
        + start + "," + start + ",00:45,15.0,0%,N,", read(CsvExporter.exportTasks(0)).get(1));

    lines = read(CsvExporter.exportTimeEntries(0));
    assertEquals(DAY.format(START) + ",Site,,Wiring,00:45,Y,15.0,Approved,done", lines.get(1));
  }

  @Test
  public void cellRulesAndUnwritableStorage() throws Exception {
    int p = project("Site");
    // Unknown status reads Unsubmitted, a zero rate leaves the cell empty, newlines become spaces,
    // and a text with a comma or a quote is quoted.
    expense(p, 1, 5f, 0f, 7, "a,\n\"b\"");
    // Trace: category 1 is Meals, rate 0 leaves its cell empty, status 7 prints Unsubmitted, and
    // the note's inner quotes are doubled inside one outer pair.
    assertEquals(DAY.format(START) + ",Site,Meals,5.0,EUR,,Cafe,Y,Unsubmitted,\"a, \"\"b\"\"\"",
        read(CsvExporter.exportExpenses(new String[] { "Meals" }, new String[] { "1" })).get(1));

    // Non-billable: no rate or cost cells.
    Task free = task(p, "Free", false, 20f);
    log(free, START, 50, 0, null);
    // A limit of -1 keeps trailing empty cells, so indexes follow the header.
    String[] cells = read(CsvExporter.exportTasks(0)).get(1).split(",", -1);
    // Cells 7, 8 and 13 are Billable, the rate and the actual cost, as in the first test's task
    // line.
    assertEquals("N", cells[7]);
    assertEquals("", cells[8]);
    assertEquals("", cells[13]);

    // Time entries: a zero rate takes the base rate, rounding to 15 lifts 50 minutes to an hour,
    // and an entry rounding to nothing is left out.
    Task billed = task(p, "Billed, paid", true, 0f);
    // Status 3 prints Paid.
    log(billed, START, 45, 3, null);
    // At a rounding of 15 these 5 minutes come to nothing, so this entry is the one left out.
    log(billed, FINISH, 5, 0, "short");
    Program.preferences.edit().putString("baseRate", "40").commit();
    List<String> times = read(CsvExporter.exportTimeEntries(15));
    assertEquals(3, times.size());
    // The 45 minutes also print 01:00, and the cost 40.0 is that hour at the base rate of 40; the
    // name has a comma, so it is quoted.
    assertEquals(DAY.format(START) + ",Site,,\"Billed, paid\",01:00,Y,40.0,Paid,", times.get(1));
    assertEquals(DAY.format(START) + ",Site,,Free,01:00,N,,Unsubmitted,", times.get(2));

    ShadowEnvironment.setExternalStorageDirectory(Paths.get(
        new File(Environment.getExternalStorageDirectory(), "missing").getPath()));
    // With the storage root moved to a folder that does not exist, the export returns null.
    assertNull(CsvExporter.exportTasks(0));
  }
}
