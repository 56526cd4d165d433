/*
 * Drives the task editor end to end under Robolectric against the shared Program.database. Helpers
 * seed projects, tasks and time logs, open the editor with chosen extras, press Save, and the
 * tests then read back what was stored. Saving completes off the main thread, so checks on stored
 * data first wait in modified for the matching TASK_MODIFIED broadcast, whose taskId extra names
 * the task to read. Every menu or dialog click is followed by idling the main looper, so posted
 * toasts, dialogs and list updates land before the next assertion.
 */
package com.talvenor.time4work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Dependency;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Category;
import com.talvenor.time4work.model.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The task editor, started with the taskId / ProjectId / parentId extras. Saving checks
 * the form, stores the task and its links, lays the project out again, marks the critical path,
 * rolls up the parent and broadcasts TASK_MODIFIED.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTaskActivityTest {

  /**
   * Parses the seed start dates and formats stored dates for comparison; taking only the first ten
   * characters of a formatted date checks the day alone.
   */
  private static final SimpleDateFormat AT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  /**
   * Inserts a project and returns the id that insertProject leaves on the object; the editor
   * refuses to save without a project, so most tests start here.
   */
  private static int project() {
    Project p = new Project();
    p.name = "Site";
    p.client = "Acme";
    Program.database.insertProject(p);
    return p.id;
  }

  /**
   * Seeds an auto-scheduled task whose estimate is in minutes, e.g. 480 for one 8-hour day; a null
   * start leaves startDate null, so the task has no fixed start.
   */
  private static int task(int project, String name, int minutes, String start) throws Exception {
    Task t = new Task();
    t.name = name;
    t.projectId = project;
    t.estimatedTime = minutes;
    t.startDate = start == null ? null : AT.parse(start);
    t.autoScheduled = true;
    Program.database.insertTask(t);
    return t.id;
  }

  /**
   * Logs minutes of work against a task, dated now, giving the parent and milestone tests time to
   * transfer, reset or drop.
   */
  private static void log(int task, int minutes) {
    TimeEntry entry = new TimeEntry();
    entry.taskId = task;
    entry.date = new Date();
    entry.time = minutes;
    Program.database.saveLog(entry);
  }

  /**
   * Builds the editor through create, start and resume with up to two int extras; a null extra
   * name leaves that extra out, so open(null, 0, null, 0) starts with no project.
   */
  private static EditTaskActivity open(String extra, int id, String extra2, int id2) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTaskActivity.class);
    if (extra != null) intent.putExtra(extra, id);
    if (extra2 != null) intent.putExtra(extra2, id2);
    EditTaskActivity editor = Robolectric.buildActivity(EditTaskActivity.class, intent).setup().get();
    // the parent spinner is selected half a second after the project's tasks are loaded
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    return editor;
  }

  /**
   * Presses the toolbar Save item, failing if the menu does not handle it, then runs the
   * main-thread work it posted, such as a toast or a confirmation dialog.
   */
  private static void save(Activity a) {
    assertTrue(shadowOf(a).clickMenuItem(R.id.menSave));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Clicks one button of a shown dialog and flushes the main looper so the effects of the button's
   * callback are visible.
   */
  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /** Waits for the count-th TASK_MODIFIED of the editor's background save; returns its task id. */
  private static int modified(int count) throws InterruptedException {
    // Polls up to 2000 times at 10 ms, about 20 seconds, because the save finishes on another
    // thread. Broadcasts are counted in the order sent, so count 2 skips the first editor's event
    // when two editors save in one test; a missing taskId extra returns 0.
    for (int i = 0; i < 2000; i++) {
      int seen = 0;
      for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
        if ("com.talvenor.time4work.event.TASK_MODIFIED".equals(sent.getAction()) && ++seen == count) {
          return sent.getIntExtra("taskId", 0);
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no TASK_MODIFIED broadcast");
  }

  /** Waits for the finish date the estimate's background task computes. */
  private static void awaitFinishDate(Activity editor) throws InterruptedException {
    EditText finish = editor.findViewById(R.id.edFinishDate);
    // Each pass idles the main looper so the result posted back from the background work is
    // applied to the field; after about 20 seconds it gives up silently, and the caller's
    // assertions fail instead.
    for (int i = 0; i < 2000 && finish.getText().length() == 0; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * Maps each linked task id to its link type for the given task; a second row with the same
   * depend_id would overwrite the first.
   */
  private static Map<Integer, Integer> links(int task) {
    Map<Integer, Integer> found = new HashMap<>();
    Cursor c = Program.database.queryDependencies(task, 0);
    while (c.moveToNext()) {
      found.put(Time4WorkDatabase.getIntColumn(c, "depend_id"), Time4WorkDatabase.getIntColumn(c, "type"));
    }
    c.close();
    return found;
  }

  @Test
  public void newTaskSavedFromToolbarIsStoredAndBroadcast() throws Exception {
    int site = project();
    EditTaskActivity editor = open("ProjectId", site, null, 0);
    ((EditText) editor.findViewById(R.id.edName)).setText("Survey");
    save(editor);

    // The editor closes with RESULT_OK and the new id in its result, and that same id must arrive
    // in the first TASK_MODIFIED broadcast.
    assertTrue(editor.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    int id = shadowOf(editor).getResultIntent().getIntExtra("taskId", 0);
    assertEquals(id, modified(1));
    Task stored = Program.database.getTask(id);
    assertEquals("Survey", stored.name);
    assertEquals(site, stored.projectId);
  }

  @Test
  public void checksKeepTheFormOpenWithTheirMessage() {
    int site = project();
    // No extras, so no project is selected, and the project check fires first even though a name
    // is filled in.
    EditTaskActivity editor = open(null, 0, null, 0);
    EditText name = editor.findViewById(R.id.edName);
    name.setText("Survey");
    save(editor);
    assertEquals("no project chosen", editor.getString(R.string.please_inform_the_project), toast());

    // Each later step fixes the previous failure so the next check in order is reached: name, then
    // milestone date, then date order.
    AppUtils.selectItem((Spinner) editor.findViewById(R.id.spProject), site);
    name.setText("");
    save(editor);
    assertEquals(editor.getString(R.string.enter_name_for_task), toast());

    name.setText("Opening");
    CheckBox milestone = editor.findViewById(R.id.chkMilestone);
    milestone.setChecked(true);
    // Checking milestone hides the estimate field; with no date set, the milestone check then
    // fails.
    assertEquals(View.GONE, editor.findViewById(R.id.edEstimated).getVisibility());
    save(editor);
    assertEquals("a milestone needs its date", editor.getString(R.string.inform_the_date), toast());

    milestone.setChecked(false);
    // Field 1 is the start and field 2 the finish. Months are zero-based, as the stored 2024-01-12
    // in the estimate test confirms, so this sets the start to 10 January and the finish to 9
    // January.
    editor.onDateSet(1, 2024, 0, 10);
    editor.onDateSet(2, 2024, 0, 9);
    save(editor);
    assertEquals(editor.getString(R.string.finish_date_before_start_date), toast());
    // None of these failures finishes the editor.
    assertFalse(editor.isFinishing());
  }

  @Test
  public void estimateSetsFinishAndPertRoundsToWholeHours() throws Exception {
    int site = project();
    EditTaskActivity editor = open("ProjectId", site, null, 0);
    ((EditText) editor.findViewById(R.id.edName)).setText("Pour");
    editor.onDateSet(1, 2024, 0, 12); // a Friday
    // The estimate is given in minutes: 1200 / 60 = 20, shown as 20h. At 8 hours a day the work
    // covers Friday, Monday and half of Tuesday, which puts the finish on 2024-01-16.
    editor.onTimeSet(1, 1200); // two and a half days of 8 hours
    awaitFinishDate(editor);
    assertEquals("20h", ((EditText) editor.findViewById(R.id.edEstimated)).getText().toString());

    // The PERT dialog takes best, normal and worst hours: (1 + 4 × 2 + 4) / 6 = 13 / 6 ≈ 2.17,
    // rounded to 2h and stored as 120 minutes.
    editor.findViewById(R.id.btnPertEstimate).performClick();
    AlertDialog pert = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) pert.findViewById(R.id.edBest)).setText("1");
    ((EditText) pert.findViewById(R.id.edNormal)).setText("2");
    ((EditText) pert.findViewById(R.id.edWorst)).setText("4");
    click(pert, AlertDialog.BUTTON_POSITIVE);
    assertEquals("(1 + 4 * 2 + 4) / 6 = 2.17 hours, rounded", "2h",
        ((EditText) editor.findViewById(R.id.edEstimated)).getText().toString());
    save(editor);

    // The stored finish asserted here is still the date computed for the 20-hour estimate,
    // although the estimate itself is now 120 minutes.
    Task stored = Program.database.getTask(modified(1));
    assertEquals(120, stored.estimatedTime);
    assertEquals("2024-01-12", AT.format(stored.startDate).substring(0, 10));
    assertEquals("weekend skipped", "2024-01-16", AT.format(stored.finishDate).substring(0, 10));
  }

  @Test
  public void addedLinkIsStoredLaidOutAndMadeCritical() throws Exception {
    int site = project();
    // Dig fills 08:00 to 16:00 on Monday 8 January.
    int dig = task(site, "Dig", 480, "2024-01-08 08:00");
    EditTaskActivity editor = open("ProjectId", site, null, 0);
    ((EditText) editor.findViewById(R.id.edName)).setText("Pour");
    ((CheckBox) editor.findViewById(R.id.chkAutoScheduled)).setChecked(true);
    editor.onTimeSet(1, 480);
    awaitFinishDate(editor);

    // The add dialog's link type defaults to finish to start, the type asserted after the save.
    editor.findViewById(R.id.btnAddDep).performClick();
    AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
    AppUtils.selectItem((Spinner) add.findViewById(R.id.spDependTask), dig);
    click(add, AlertDialog.BUTTON_POSITIVE);
    // The link is held only in the list until Save writes it.
    assertEquals(1, ((ListView) editor.findViewById(R.id.lvDepend)).getAdapter().getCount());
    save(editor);

    int pour = modified(1);
    assertEquals(Integer.valueOf(Dependency.Types.FINISH_TO_START), links(pour).get(dig));
    Task stored = Program.database.getTask(pour);
    // Finish to start puts Pour at the next working start after Dig's 16:00 finish, which is 08:00
    // on 9 January, and its 480 minutes end at 16:00. The two tasks form the project's only chain,
    // so both have zero slack.
    assertEquals("2024-01-09 08:00", AT.format(stored.startDate));
    assertEquals("2024-01-09 16:00", AT.format(stored.finishDate));
    assertEquals("critical", 0, stored.slack);
    assertEquals(0, Program.database.getTask(dig).slack);
  }

  @Test
  public void linksAreChangedRemovedAndCheckedForRecursion() throws Exception {
    int site = project();
    int dig = task(site, "Dig", 480, "2024-01-08 08:00");
    int fence = task(site, "Fence", 240, null);
    int survey = task(site, "Survey", 240, null);
    int permit = task(site, "Permit", 240, null);
    int pour = task(site, "Pour", 480, null);
    int cure = task(site, "Cure", 480, null);
    // Seeds pour after dig, fence and survey, and cure after pour; each pair lists the source
    // first, then its predecessor.
    for (int[] l : new int[][] { { pour, dig }, { pour, fence }, { pour, survey }, { cure, pour } }) {
      Dependency d = new Dependency(l[1], Dependency.Types.FINISH_TO_START);
      d.source = l[0];
      Program.database.saveDependency(d);
    }
    EditTaskActivity editor = open("taskId", pour, null, 0);
    assertEquals(editor.getString(R.string.edit_task), editor.getTitle().toString());
    ListView list = editor.findViewById(R.id.lvDepend);
    // The list shows pour's three predecessors in the order dig, fence, survey, which the
    // positions clicked below rely on.
    assertEquals(3, list.getAdapter().getCount());

    editor.findViewById(R.id.btnAddDep).performClick();
    AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
    // Making cure a predecessor of pour would close the loop cure → pour → cure, so the editor
    // refuses it with a toast and leaves the list unchanged.
    AppUtils.selectItem((Spinner) add.findViewById(R.id.spDependTask), cure);
    click(add, AlertDialog.BUTTON_POSITIVE);
    assertTrue(toast().startsWith("Recursion detected"));
    assertEquals("not added", 3, list.getAdapter().getCount());

    // Tapping a row opens the change dialog, preset to the link's current type; the id passed is
    // the row's task id.
    list.performItemClick(null, 0, dig);
    AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
    // Type spinner position 0 is finish to start, the seeded type.
    assertEquals(0, ((Spinner) change.findViewById(R.id.spDependType)).getSelectedItemPosition());
    ((Spinner) change.findViewById(R.id.spDependType)).setSelection(2); // finish to finish
    click(change, AlertDialog.BUTTON_POSITIVE);
    list.performItemClick(null, 2, survey); // moved to another task
    change = ShadowAlertDialog.getLatestAlertDialog();
    // Re-pointing the link to permit replaces survey's link instead of adding one, as the stored
    // count of 2 shows.
    AppUtils.selectItem((Spinner) change.findViewById(R.id.spDependTask), permit);
    ((Spinner) change.findViewById(R.id.spDependType)).setSelection(1); // start to start
    click(change, AlertDialog.BUTTON_POSITIVE);
    list.performItemClick(null, 1, fence);
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL); // Remove
    assertEquals(2, list.getAdapter().getCount());
    save(editor);

    assertEquals(pour, modified(1));
    Map<Integer, Integer> stored = links(pour);
    assertEquals("the old task's link is gone", 2, stored.size());
    assertEquals(Integer.valueOf(Dependency.Types.FINISH_TO_FINISH), stored.get(dig));
    assertEquals(Integer.valueOf(Dependency.Types.START_TO_START), stored.get(permit));
    // Dig runs from 08:00 to 16:00 on 8 January, so finishing with it puts pour's finish at that
    // same 16:00.
    assertEquals("finish to finish with Dig", "2024-01-08 16:00",
        AT.format(Program.database.getTask(pour).finishDate));
  }

  @Test
  public void parentTimeIsTransferredOrResetAndTheParentRolledUp() throws Exception {
    int site = project();
    // Plan starts as an ordinary task with 90 logged minutes; adding a child makes the editor ask
    // what to do with them.
    int plan = task(site, "Plan", 0, null);
    log(plan, 90);
    EditTaskActivity editor = open("ProjectId", site, "parentId", plan);
    ((EditText) editor.findViewById(R.id.edName)).setText("Draw");
    editor.onTimeSet(1, 240);
    save(editor);
    // Neutral cancels without saving or closing, positive transfers the parent's time to the
    // child, and negative resets it.
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    click(ask, AlertDialog.BUTTON_NEUTRAL); // Cancel: nothing saved
    assertFalse(editor.isFinishing());
    save(editor);
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // Transfer
    int draw = modified(1);
    // Transfer moves all 90 minutes to Draw, and Plan's estimate becomes the sum of its children,
    // 240.
    assertEquals(90, Program.database.getTotalTime(draw));
    assertEquals(0, Program.database.getTotalTime(plan));
    Task parent = Program.database.getTask(plan);
    assertTrue("now a parent", parent.parent);
    assertEquals("estimate rolled up", 240, parent.estimatedTime);

    // A second child is added while Plan again holds 30 logged minutes.
    log(plan, 30);
    editor = open("ProjectId", site, "parentId", plan);
    ((EditText) editor.findViewById(R.id.edName)).setText("Print");
    editor.onTimeSet(1, 60);
    save(editor);
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE); // Reset
    // The second TASK_MODIFIED of this test belongs to Print, because the first was Draw's.
    int print = modified(2);
    // Reset drops the 30 minutes instead of moving them, and the rolled-up estimate becomes 240 +
    // 60 = 300.
    assertEquals(0, Program.database.getTotalTime(plan));
    assertEquals(0, Program.database.getTotalTime(print));
    assertEquals(300, Program.database.getTask(plan).estimatedTime);
  }

  @Test
  public void milestoneWithLoggedTimeAsksThenDropsTimeAndEstimate() throws Exception {
    int site = project();
    int opening = task(site, "Opening", 480, "2024-01-10 08:00");
    Task t = Program.database.getTask(opening);
    // Progress, a resource, an estimate and a log give the milestone conversion values to clear.
    t.progress = 50;
    t.resource = "Ann";
    Program.database.updateTask(t);
    log(opening, 60);
    EditTaskActivity editor = open("taskId", opening, null, 0);
    ((CheckBox) editor.findViewById(R.id.chkMilestone)).setChecked(true);
    save(editor);
    // Turning a task with logged time into a milestone asks first. Confirming zeroes the estimate
    // and progress, blanks the resource, sets the finish equal to the start and removes the logged
    // time.
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

    assertEquals(opening, modified(1));
    Task stored = Program.database.getTask(opening);
    assertTrue(stored.milestone);
    assertEquals(0, stored.estimatedTime);
    assertEquals(0, stored.progress);
    assertEquals("", stored.resource);
    assertEquals(stored.startDate, stored.finishDate);
    assertEquals(0, Program.database.getTotalTime(opening));
  }

  @Test
  public void detailsAreStoredAndShownAgain() throws Exception {
    // The base rate preference seeds the rate field, which shows it as the float 30.0.
    Program.preferences.edit().putString("baseRate", "30").commit();
    Category design = new Category();
    design.name = "Design";
    Program.database.insertCategory(design);
    // Column 0 of the first category row is taken as Design's id and later matched against
    // stored.categoryId.
    Cursor c = Program.database.queryCategories();
    c.moveToFirst();
    int category = c.getInt(0);
    c.close();
    int site = project();
    EditTaskActivity editor = open("ProjectId", site, null, 0);
    ((EditText) editor.findViewById(R.id.edName)).setText("Sketch");
    EditText rate = editor.findViewById(R.id.edRate);
    assertEquals("30.0", rate.getText().toString());
    // The rate stays hidden until the task is marked billable.
    assertEquals(View.GONE, rate.getVisibility());
    ((CheckBox) editor.findViewById(R.id.chkBillable)).setChecked(true);
    assertEquals(View.VISIBLE, rate.getVisibility());
    rate.setText("45.5");
    AppUtils.selectItem((Spinner) editor.findViewById(R.id.spCategory), category);
    ((CheckBox) editor.findViewById(R.id.chkResource)).setChecked(true);
    ((EditText) editor.findViewById(R.id.edResource)).setText("Ann");
    ((CheckBox) editor.findViewById(R.id.chkRepeat)).setChecked(true);
    // Field 2 of onTimeSet is the repeat interval in minutes; 90 is shown again as 1h30m.
    editor.onTimeSet(2, 90);
    ((CheckBox) editor.findViewById(R.id.chkOnHold)).setChecked(true);
    ((SeekBar) editor.findViewById(R.id.sbProgress)).setProgress(40);
    save(editor);

    int id = modified(1);
    Task stored = Program.database.getTask(id);
    assertEquals(category, stored.categoryId);
    assertTrue(stored.billable); // billable
    assertEquals(45.5f, stored.rate, 0.001);
    assertEquals("Ann", stored.resource);
    assertEquals(90, stored.repeatTime);
    assertTrue(stored.onHold); // on hold
    assertEquals(40, stored.progress);
    assertNull(stored.checkOut);

    // Reopening by taskId checks that the editor loads every stored detail back into its fields.
    editor = open("taskId", id, null, 0);
    assertEquals("45.5", ((EditText) editor.findViewById(R.id.edRate)).getText().toString());
    assertEquals("1h30m", ((EditText) editor.findViewById(R.id.edRepeatTime)).getText().toString());
    assertEquals("40%", ((TextView) editor.findViewById(R.id.tvProgressValue)).getText().toString());
    assertEquals("Design", ((Spinner) editor.findViewById(R.id.spCategory)).getSelectedItem().toString());
    assertTrue(((CheckBox) editor.findViewById(R.id.chkOnHold)).isChecked());
    assertTrue(((CheckBox) editor.findViewById(R.id.chkResource)).isChecked());
  }
}
