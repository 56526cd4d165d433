/*
 * Round-trips projects through ProjectXml. Rows are built through Program.database, exportProject
 * writes a file and returns its path, and importProject reads a parsed root element into a new
 * project or into an existing one. The first test checks the exported dates and costs, then the
 * rebuilt hierarchy, resources and finish-to-start link. The second test feeds a hand-written plan
 * to exercise the four import flags, the resource filter, the starting ID and update in place.
 */
package com.talvenor.time4work.data;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.database.Cursor;

import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Dependency;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

/** A project written as project XML and read back, with summaries, links, resources. */
@RunWith(RobolectricTestRunner.class)
public class ProjectXmlTest {

  /**
   * GregorianCalendar counts months from 0, so 2 is March, and minutes are zero. For example,
   * day(4, 10) exports as 2024-03-04T10:00:00.
   */
  private static Date day(int d, int h) {
    return new GregorianCalendar(2024, 2, d, h, 0).getTime();
  }

  private static Task task(int project, String name, int parent, Date start, Date finish,
      String resource) {
    Task t = new Task();
    t.name = name;
    t.projectId = project;
    t.parentId = parent;
    t.startDate = start;
    t.finishDate = finish;
    t.resource = resource;
    // Every task gets 125 minutes, which the import must bring back unchanged, as checked on Dig.
    t.estimatedTime = 125;
    Program.database.insertTask(t);
    return t;
  }

  /**
   * Returns the document's root element, which is the form importProject takes.
   */
  private static Element parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(UTF_8))).getDocumentElement();
  }

  @Test
  public void exportsProjectAndImportsItBack() throws Exception {
    Project p = new Project();
    p.name = "House";
    Program.database.insertProject(p);
    Task phase = task(p.id, "Phase", 0, day(4, 9), day(8, 17), null);
    Task dig = task(p.id, "Dig", phase.id, day(4, 10), day(5, 17), "Ann");
    Task pour = task(p.id, "Pour", phase.id, day(6, 9), day(8, 17), "Bob");
    Task tidy = task(p.id, "Tidy", 0, day(11, 9), day(11, 17), "Ann");
    tidy.estimatedTime = 90; // billable at 20 an hour, 30 minutes logged
    tidy.billable = true;
    tidy.rate = 20;
    Program.database.updateTask(tidy);
    TimeEntry log = new TimeEntry();
    log.taskId = tidy.id;
    log.date = day(11, 9);
    log.time = 30;
    Program.database.saveLog(log);
    // Runs after all tasks exist, so Phase already has its two children when its flag is set
    // before export.
    Program.database.updateParentFlags(p.id);
    Dependency fs = new Dependency();
    // Source is the dependent task and target its predecessor. After import, Pour's dependencies
    // list Dig with the finish-to-start type.
    fs.source = pour.id;
    fs.target = dig.id;
    Program.database.saveDependency(fs);
    Dependency toUndated = new Dependency(); // to a task with no start date, not exported
    toUndated.source = tidy.id;
    toUndated.target = task(p.id, "Someday", 0, null, null, null).id;
    Program.database.saveDependency(toUndated);

    // The export writes to a file whose path it returns, and the whole file is read back as UTF-8
    // text for the string checks.
    String xml = new String(Files.readAllBytes(Paths.get(ProjectXml.exportProject(p.id, 0))),
        UTF_8);
    assertTrue("Finish carries the finish date",
        xml.contains("<Start>2024-03-04T10:00:00</Start>")
            && xml.contains("<Finish>2024-03-05T17:00:00</Finish>"));
    // Tidy's 90 estimated minutes at 20 an hour give 1.5 × 20 = 30.0, and its 30 logged minutes
    // give 0.5 × 20 = 10.0.
    assertTrue(xml.contains("<Cost>30.0</Cost>") && xml.contains("<ActualCost>10.0</ActualCost>"));
    // The missing dates and resources of Phase and Someday must not surface as the text null.
    assertFalse(xml.contains("null"));

    // With project id 0 the import creates a new project, which the test then takes as the last
    // row of queryProjects.
    assertEquals(4, ProjectXml.importProject(parse(xml), 0, null, false, false, false, false, 0));
    Cursor c = Program.database.queryProjects(null, false);
    assertTrue(c.moveToLast());
    int copy = Time4WorkDatabase.getIntColumn(c, "_id");
    assertEquals("House", Time4WorkDatabase.getStringColumn(c, "name"));
    c.close();

    // External ids are the file UIDs, numbered by start.
    Task phase2 = Program.database.getTaskByExternalId("1", copy);
    Task dig2 = Program.database.getTaskByExternalId("2", copy);
    Task pour2 = Program.database.getTaskByExternalId("3", copy);
    Task tidy2 = Program.database.getTaskByExternalId("4", copy);
    assertTrue("summary flagged as parent", phase2.parent);
    assertEquals(phase2.id, dig2.parentId);
    assertEquals(phase2.id, pour2.parentId);
    assertEquals(0, tidy2.parentId);
    // Dig's finish of 5 March at 17:00 comes back from the exported Finish element.
    assertEquals(day(5, 17), dig2.finishDate);
    assertEquals(125, dig2.estimatedTime);
    assertEquals("Ann", dig2.resource);
    assertEquals("Bob", pour2.resource);
    assertEquals("each assignment names its own resource", "Ann", tidy2.resource);
    c = Program.database.queryDependencies(pour2.id, 0);
    assertTrue(c.moveToFirst());
    // Dig was Pour's predecessor in the source, and the copy keeps that link between the new ids.
    assertEquals(dig2.id, Time4WorkDatabase.getIntColumn(c, "depend_id"));
    assertEquals(Dependency.Types.FINISH_TO_START, Time4WorkDatabase.getIntColumn(c, "type"));
    c.close();
  }

  /**
   * Holds three tasks. Top is a summary with Leaf under it by outline number 1.1. Next links to
   * Leaf without a Type and to Top with Type 1. Ann is assigned only to Next.
   */
  private static final String PLAN = "<Project><Title></Title><Name>Plan</Name><Tasks>"
      + "<Task><UID>1</UID><ID>1</ID><Name>Top</Name><OutlineNumber>1</OutlineNumber>"
      + "<Summary>1</Summary></Task>"
      + "<Task><UID>2</UID><ID>2</ID><Name>Leaf</Name><OutlineNumber>1.1</OutlineNumber>"
      + "<Duration>PT2H0M0S</Duration><Work>PT1H0M0S</Work></Task>"
      + "<Task><UID>3</UID><ID>3</ID><Name>Next</Name><OutlineNumber>2</OutlineNumber>"
      + "<PredecessorLink><PredecessorUID>2</PredecessorUID></PredecessorLink>"
      + "<PredecessorLink><PredecessorUID>1</PredecessorUID><Type>1</Type></PredecessorLink>"
      + "</Task></Tasks><Resources><Resource><UID>1</UID><Name>Ann</Name></Resource></Resources>"
      + "<Assignments><Assignment><TaskUID>3</TaskUID><ResourceUID>1</ResourceUID></Assignment>"
      + "</Assignments></Project>";

  @Test
  public void importOptionsSkipSummariesFilterAndUpdateInPlace() throws Exception {
    Element root = parse(PLAN);
    // selectJobs leaves summaries out (no parent for the leaf); tasksAsJobs reads Duration; the
    // project takes Name when Title is empty; a link to a task not imported is dropped.
    assertEquals(2, ProjectXml.importProject(root, 0, null, true, true, true, true, 0));
    Cursor c = Program.database.queryProjects(null, false);
    assertTrue(c.moveToFirst());
    int pid = Time4WorkDatabase.getIntColumn(c, "_id");
    assertEquals("Plan", Time4WorkDatabase.getStringColumn(c, "name"));
    c.close();
    Task leaf = Program.database.getTaskByExternalId("2", pid);
    Task next = Program.database.getTaskByExternalId("3", pid);
    assertNull(Program.database.getTaskByExternalId("1", pid));
    assertEquals(0, leaf.parentId);
    // 120 comes from Duration PT2H, not from Work PT1H, which would have given 60.
    assertEquals(120, leaf.estimatedTime);
    // Set by the first import, whose flags are all true, and cleared again by the second import,
    // whose flags are all false.
    assertTrue(next.autoScheduled);
    c = Program.database.queryDependencies(next.id, 0);
    // The link to Top is gone because Top was not imported. The untyped link to Leaf remains and
    // reads as finish-to-start.
    assertEquals(1, c.getCount());
    assertTrue(c.moveToFirst());
    assertEquals(leaf.id, Time4WorkDatabase.getIntColumn(c, "depend_id"));
    assertEquals(Dependency.Types.FINISH_TO_START, Time4WorkDatabase.getIntColumn(c, "type"));
    c.close();

    // Into the same project: only Ann's tasks from ID 3 on, updated in place.
    assertEquals(1, ProjectXml.importProject(root, pid, "Ann", false, false, false, false, 3));
    c = Program.database.queryTaskList(pid, 0, false, false, false, 0, 1);
    // Still two tasks, so Next was matched by its external id and rewritten, not added a second
    // time.
    assertEquals(2, c.getCount());
    c.close();
    next = Program.database.getTask(next.id);
    assertNull("the filter's own resource is not stored", next.resource);
    assertFalse(next.autoScheduled);
  }
}
