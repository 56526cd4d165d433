package com.talvenor.time4work.data;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.talvenor.time4work.model.Alarm;
import com.talvenor.time4work.model.Job;
import com.talvenor.time4work.model.Record;
import com.talvenor.time4work.model.WorkDay;
import com.talvenor.time4work.ui.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.GregorianCalendar;

/** Job 25: sample category, expense, task and time entry stored through the program. */
@RunWith(RobolectricTestRunner.class)
public class SampleDataFactoryTest {

  private static final Date DAY = new GregorianCalendar(2024, 0, 31).getTime();

  private static WorkDay project() {
    WorkDay p = new WorkDay();
    p.label = "Sample";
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

    WorkDay p = project();
    Record made = SampleDataFactory.createExpense(p, DAY, 2, 12.5f, "Cafe", 0);
    // issue 6: project, merchant, billable and status each land in their own column.
    Record e = Program.database.getExpense(made.parentId);
    assertEquals(p.dayId, e.position);
    assertEquals("Cafe", e.color);
    assertNull(e.notes); // currency
    assertFalse(e.done);
    assertEquals(0, e.priority); // status
    assertEquals(12.5f, e.hours, 0f);
    assertEquals(2, e.level);
    assertTrue(Program.database.getExpense(
        SampleDataFactory.createExpense(p, DAY, 1, 1f, "Bus", 1).parentId).done);

    Job t = SampleDataFactory.createTask(0, "Draft", DAY, 8, false, false, 40, p, null, null);
    Job stored = Program.database.getTask(t.order);
    assertEquals(p.dayId, stored.duration);
    assertEquals(480, stored.level);
    assertEquals(40, stored.progress);
    assertEquals(DAY, stored.actualEnd);

    // issue 6: 30 minutes is accepted and stored as 30 minutes.
    SampleDataFactory.createTimeEntry(t, DAY, 30, 1);
    Alarm log = Program.database.getLog(t.order, DAY);
    assertEquals(30, log.repeat);
    assertEquals(1, log.kind);
    assertEquals("Sample time entry", log.label.replace(" #onsite", ""));
  }

  @Test
  public void taskLinksTagsAndDayShift() {
    WorkDay p = project();
    Job parent = SampleDataFactory.createTask(0, "Phase", DAY, 1, false, false, 0, p, null, null);
    Job before = SampleDataFactory.createTask(0, "Before", DAY, 1, false, false, 0, p, null, null);
    Job gate = SampleDataFactory.createTask(0, "Gate", DAY, 0, true, true, 0, p, parent, before);

    Job stored = Program.database.getTask(gate.order);
    assertEquals(100f, stored.cost, 0f); // milestones cost 100
    assertEquals(parent.order, stored.priority); // predecessor becomes the parent
    assertTrue(stored.collapsed); // milestone column
    Cursor links = Program.database.queryDependencies(gate.order, 0);
    assertTrue(links.moveToFirst());
    assertEquals(before.order, Time4WorkDatabase.getIntColumn(links, "depend_id"));
    links.close();

    assertTrue(SampleDataFactory.createTimeEntry(gate, DAY, 10, 0).label.contains(" #billable"));

    assertEquals(new GregorianCalendar(2024, 1, 1).getTime(), SampleDataFactory.addDays(DAY, 1));
    assertEquals(new GregorianCalendar(2023, 11, 31).getTime(),
        SampleDataFactory.addDays(DAY, -31));
  }
}
