/*
 * Calls SampleDataFactory's helpers and reads each result back through Program.database, checking
 * which argument lands in which stored field. One test covers a category, two expenses, a task and
 * a time entry. The other covers a milestone task's parent, dependency and rate, the tag on its
 * time entry, and shifting dates by days across month and year ends.
 */
package com.talvenor.time4work.data;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Expense;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.GregorianCalendar;

/** Sample category, expense, task and time entry stored through the program. */
@RunWith(RobolectricTestRunner.class)
public class SampleDataFactoryTest {

  /**
   * Month 0 is January, so DAY is 31 January 2024 at midnight, and one day forward crosses into
   * February.
   */
  private static final Date DAY = new GregorianCalendar(2024, 0, 31).getTime();

  private static Project project() {
    Project p = new Project();
    p.name = "Sample";
    Program.database.insertProject(p);
    return p;
  }

  @Test
  public void createsCategoryExpenseTaskAndTimeEntry() {
    SampleDataFactory.createCategory("Design", 3);
    Cursor cats = Program.database.queryCategories();
    assertTrue(cats.moveToFirst());
    assertEquals("Design", Time4WorkDatabase.getStringColumn(cats, "name"));
    assertEquals(3, Time4WorkDatabase.getIntColumn(cats, "icon"));
    cats.close();

    Project p = project();
    // The arguments are stored as date, category 2, value 12.5 and merchant Cafe. The last 0
    // leaves the expense not billable, and the 1 passed for Bus below makes it billable.
    Expense made = SampleDataFactory.createExpense(p, DAY, 2, 12.5f, "Cafe", 0);
    // Project, merchant, billable and status each land in their own column.
    Expense e = Program.database.getExpense(made.id);
    assertEquals(p.id, e.projectId);
    assertEquals("Cafe", e.merchant);
    assertNull(e.currency); // currency
    assertFalse(e.billable);
    assertEquals(0, e.status); // status
    assertEquals(12.5f, e.value, 0f);
    assertEquals(2, e.category);
    assertTrue(Program.database.getExpense(
        SampleDataFactory.createExpense(p, DAY, 1, 1f, "Bus", 1).id).billable);

    // The estimate of 8 is taken in hours and stored as 8 × 60 = 480 minutes, while 40 becomes the
    // progress.
    Task t = SampleDataFactory.createTask(0, "Draft", DAY, 8, false, false, 40, p, null, null);
    Task stored = Program.database.getTask(t.id);
    assertEquals(p.id, stored.projectId);
    assertEquals(480, stored.estimatedTime);
    assertEquals(40, stored.progress);
    assertEquals(DAY, stored.startDate);

    // 30 minutes is accepted and stored as 30 minutes.
    SampleDataFactory.createTimeEntry(t, DAY, 30, 1);
    // The entry is found by task and day, the same pair it was created with.
    TimeEntry log = Program.database.getLog(t.id, DAY);
    assertEquals(30, log.time);
    assertEquals(1, log.status);
    // The notes may carry an extra #onsite tag, so it is stripped before comparing.
    assertEquals("Sample time entry", log.notes.replace(" #onsite", ""));
  }

  @Test
  public void taskLinksTagsAndDayShift() {
    Project p = project();
    Task parent = SampleDataFactory.createTask(0, "Phase", DAY, 1, false, false, 0, p, null, null);
    Task before = SampleDataFactory.createTask(0, "Before", DAY, 1, false, false, 0, p, null, null);
    // Phase and Before go in as the last two arguments, and the checks below show that the first
    // becomes the parent and the second a dependency.
    Task gate = SampleDataFactory.createTask(0, "Gate", DAY, 0, true, true, 0, p, parent, before);

    Task stored = Program.database.getTask(gate.id);
    assertEquals(100f, stored.rate, 0f); // milestones cost 100
    assertEquals(parent.id, stored.parentId); // predecessor becomes the parent
    assertTrue(stored.milestone); // milestone column
    Cursor links = Program.database.queryDependencies(gate.id, 0);
    assertTrue(links.moveToFirst());
    assertEquals(before.id, Time4WorkDatabase.getIntColumn(links, "depend_id"));
    links.close();

    // createTimeEntry returns the entry it stored, and for this task its notes carry the #billable
    // tag.
    assertTrue(SampleDataFactory.createTimeEntry(gate, DAY, 10, 0).notes.contains(" #billable"));

    // One day forward from 31 January gives 1 February, and 31 days back gives 31 December 2023,
    // across the year end.
    assertEquals(new GregorianCalendar(2024, 1, 1).getTime(), SampleDataFactory.addDays(DAY, 1));
    assertEquals(new GregorianCalendar(2023, 11, 31).getTime(),
        SampleDataFactory.addDays(DAY, -31));
  }
}
