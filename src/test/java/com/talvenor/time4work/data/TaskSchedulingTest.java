/*
 * Builds projects of tasks and typed dependencies through Program.database, runs
 * TaskDateUpdater.layoutTasks and TaskScheduler.computeCriticalPath, and reads the dates and slack
 * back as yyyy-MM-dd HH:mm strings. The helpers share the current project id in a field, so
 * project() or a direct assignment must run before task(). The tests cover a finish-to-start
 * chain, skipped weekends and calendar days, the other link types alongside manual tasks and a
 * zero day length, and the choice of the longest branch.
 */
package com.talvenor.time4work.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talvenor.time4work.model.Dependency;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * TaskDateUpdater.layoutTasks lays task dates out along their links in working time
 * (8:00 onward, the project's minutes a day), and TaskScheduler.computeCriticalPath gives the
 * longest finish-to-start chain slack 0 and every other task -1.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSchedulingTest {

  /**
   * Parsing and formatting both use the default time zone, so the times compare as wall-clock
   * values.
   */
  private static final SimpleDateFormat AT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  /**
   * Set by project() and read by task(), which files every new task under it.
   */
  private int project;

  private int project() {
    Project p = new Project();
    p.name = "Plant";
    p.client = "Acme";
    Program.database.insertProject(p);
    return project = p.id;
  }

  private int task(String name, int minutes, String start, boolean auto) throws Exception {
    Task t = new Task();
    t.name = name;
    t.projectId = project;
    t.estimatedTime = minutes;
    t.startDate = start == null ? null : AT.parse(start);
    t.autoScheduled = auto;
    // Every task starts at slack 0, so any -1 seen later can only come from computeCriticalPath.
    t.slack = 0;
    Program.database.insertTask(t);
    return t.id;
  }

  private static void link(int task, int predecessor, int type) {
    // The constructor takes the predecessor and the link type, and source is the dependent task,
    // so link(b, a, ...) makes b follow a.
    Dependency d = new Dependency(predecessor, type);
    d.source = task;
    Program.database.saveDependency(d);
  }

  private static String start(int id) {
    Date d = Program.database.getTask(id).startDate;
    return d == null ? null : AT.format(d);
  }

  private static String finish(int id) {
    Date d = Program.database.getTask(id).finishDate;
    return d == null ? null : AT.format(d);
  }

  private static int slack(int id) {
    return Program.database.getTask(id).slack;
  }

  @Test
  public void finishToStartChainIsLaidOutAndMarkedCritical() throws Exception {
    project();
    int a = task("Dig", 480, "2024-01-08 08:00", true); // a Monday
    int b = task("Pour", 600, null, true);
    int c = task("Order signs", 120, "2024-01-08 08:00", true);
    link(b, a, Dependency.Types.FINISH_TO_START);

    // Returns the number of tasks whose dates it rewrote, which is 2 on this first run.
    assertEquals(2, TaskDateUpdater.layoutTasks(project, true));
    TaskScheduler.computeCriticalPath(project);

    // 480 minutes from 08:00 end at 16:00, one full working day.
    assertEquals("2024-01-08 16:00", finish(a));
    // Pour begins at the first working start after Dig's 16:00 finish, which is Tuesday at 08:00.
    assertEquals("2024-01-09 08:00", start(b));
    // 600 minutes are 480 on the 9th plus 120 from 08:00 on the 10th.
    assertEquals("2024-01-10 10:00", finish(b)); // a full day and two hours
    assertEquals(0, slack(a));
    assertEquals(0, slack(b));
    // Order signs lies on no finish-to-start chain, so its preset 0 becomes -1.
    assertEquals(-1, slack(c));
    assertEquals("nothing changed, nothing written", 0, TaskDateUpdater.layoutTasks(project, true));
  }

  @Test
  public void weekendsAndCalendarDaysAreSkippedPerPreferenceFlag() throws Exception {
    project();
    int a = task("Dig", 480, "2024-01-12 08:00", true); // a Friday
    int b = task("Pour", 480, null, true);
    link(b, a, Dependency.Types.FINISH_TO_START);

    TaskDateUpdater.layoutTasks(project, true);
    // Dig ends on Friday at 16:00, so Pour passes over Saturday and Sunday and starts on Monday
    // the 15th.
    assertEquals("2024-01-15 08:00", start(b));
    assertEquals("2024-01-15 16:00", finish(b));

    // Midnight of the 15th is stored as a calendar day, which the next layout treats as a day off.
    Program.database.insertCalendarDay(AT.parse("2024-01-15 00:00"));
    TaskDateUpdater.layoutTasks(project, true);
    assertEquals("a day off in the calendar is skipped", "2024-01-16 08:00", start(b));

    TaskDateUpdater.layoutTasks(project, false);
    // With false, the day after Friday is Saturday the 13th.
    assertEquals("weekends count when not skipped", "2024-01-13 08:00", start(b));
  }

  @Test
  public void otherLinkTypesManualTasksAndProjectDayLength() throws Exception {
    Project p = new Project();
    p.name = "Short days";
    p.maxTimeDay = 0; // no day length: 8 hours are used
    Program.database.insertProject(p);
    project = p.id;
    // Dig asks for 11:00, yet the first check expects it laid out from 08:00.
    int a = task("Dig", 480, "2024-01-08 11:00", true);
    int ss = task("Survey", 240, null, true);
    int ff = task("Clean", 480, null, true);
    int sf = task("Guard", 240, null, true);
    int brief = task("Mark", 30, null, true);
    int manual = task("Inspect", 240, null, false);
    int fixed = task("Permit", 480, "2024-01-08 09:00", false);
    Task permit = Program.database.getTask(fixed);
    // Permit is not auto-scheduled, so this hand-set finish must survive the layout.
    permit.finishDate = AT.parse("2024-01-20 12:00");
    Program.database.updateTask(permit);
    link(ss, a, Dependency.Types.START_TO_START);
    link(ff, a, Dependency.Types.FINISH_TO_FINISH);
    link(sf, a, Dependency.Types.START_TO_FINISH);
    link(brief, a, Dependency.Types.START_TO_START);
    link(manual, a, Dependency.Types.FINISH_TO_START);
    link(manual, fixed, Dependency.Types.FINISH_TO_START);

    TaskDateUpdater.layoutTasks(project, true);

    assertEquals("a start moves to 8:00", "2024-01-08 08:00", start(a));
    assertEquals("2024-01-08 16:00", finish(a));
    assertEquals("2024-01-08 08:00", start(ss));
    // Start-to-start: Survey starts with Dig, and its 240 minutes end at 12:00.
    assertEquals("2024-01-08 12:00", finish(ss));
    assertEquals("2024-01-08 16:00", finish(ff));
    // Finish-to-finish: Clean ends with Dig at 16:00, and its 480 minutes counted back reach 08:00
    // the same day.
    assertEquals("backward by a day", "2024-01-08 08:00", start(ff));
    assertEquals("2024-01-08 08:00", finish(sf));
    // Start-to-finish: Guard ends when Dig starts, Monday at 08:00, and its 240 minutes counted
    // back land at 12:00 on the previous Friday.
    assertEquals("backward over the weekend", "2024-01-05 12:00", start(sf));
    // Mark starts with Dig at 08:00, so its 30 minutes end at 08:30.
    assertEquals("08:30 is within the day", "2024-01-08 08:30", finish(brief));
    // Inspect keeps its null start although it links to both Dig and Permit.
    assertNull("a task not auto-scheduled keeps its dates", start(manual));
    assertEquals("2024-01-08 08:00", start(fixed));
    assertEquals("its own finish is kept", "2024-01-20 12:00", finish(fixed));
  }

  @Test
  public void criticalPathTakesLongestBranchAndSkipsOthers() throws Exception {
    project();
    int a = task("Dig", 480, null, true);
    int shortBranch = task("Fence", 240, null, true);
    int longBranch = task("Pour", 960, null, true);
    int startLinked = task("Survey", 1000, null, true);
    int noEstimate = task("Call", 0, null, true);
    link(shortBranch, a, Dependency.Types.FINISH_TO_START);
    link(longBranch, a, Dependency.Types.FINISH_TO_START);
    link(startLinked, longBranch, Dependency.Types.START_TO_START);
    link(noEstimate, longBranch, Dependency.Types.FINISH_TO_START);

    TaskScheduler.computeCriticalPath(project);

    // Dig then Pour, 480 + 960 = 1440 minutes, outweighs Dig then Fence, 480 + 240 = 720, so only
    // the first chain gets slack 0.
    assertEquals(0, slack(a));
    assertEquals(0, slack(longBranch));
    assertEquals(-1, slack(shortBranch));
    // Call follows Pour but has a zero estimate, and it is left off the path.
    assertEquals(-1, slack(noEstimate));
    assertEquals("a start-to-start link is no part of a path", -1, slack(startLinked));

    // A second project whose only task, a milestone, has no links at all.
    int other = project();
    Task m = new Task();
    m.name = "Opening";
    m.projectId = other;
    m.milestone = true; // milestone
    m.estimatedTime = 480;
    m.slack = 0;
    Program.database.insertTask(m);
    TaskScheduler.computeCriticalPath(other);
    assertEquals("no path: every slack reset", -1, slack(m.id));
  }
}
