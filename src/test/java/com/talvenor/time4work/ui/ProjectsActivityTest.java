/*
 * Robolectric tests of the project list, an expandable list with one group per client and one row
 * per project. Each test stores projects straight into Program.database and opens
 * ProjectsActivity. It then reads the rows as text through shown(), or checks rows in selection
 * mode through actOn() to clone or remove them. Results are checked as started editor intents,
 * toasts, dialogs and stored data, and every test starts unlicensed.
 */
package com.talvenor.time4work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talvenor.time4work.R;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The project list, grouped by client. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsActivityTest {

  @Before
  public void unlicensed() {
    // Each test starts with the flag off, the unlicensed state that limits adding; one test turns
    // it on midway.
    Program.configFlag = false;
  }

  private static int project(String client, String name, boolean archived) {
    Project p = new Project();
    p.name = name;
    p.client = client;
    p.archived = archived;
    Program.database.insertProject(p);
    return p.id;
  }

  private static ProjectsActivity open() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectsActivity.class);
    return Robolectric.buildActivity(ProjectsActivity.class, intent).setup().get();
  }

  /**
   * Expands every group and idles the main looper so the rows exist, then joins each row's name
   * with '|', client headers and their projects in the order shown.
   */
  private static String shown(ExpandableListView list) {
    for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
      list.expandGroup(g);
    }
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < list.getChildCount(); i++) {
      text.append(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText()).append('|');
    }
    return text.toString();
  }

  /** Checks the row at a flat position, which starts the selection mode, and picks a menu action. */
  private static void actOn(ProjectsActivity screen, int position, int action) {
    ExpandableListView list = screen.findViewById(android.R.id.list);
    // Checking a row starts the selection mode; its ActionMode is read from the activity's private
    // field so that a menu action can be run on it directly.
    list.setItemChecked(position, true);
    ActionMode mode = ReflectionHelpers.getField(screen, "actionMode");
    mode.getMenu().performIdentifierAction(action, 0);
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void listsProjectsByClientAndOpensTheTappedOne() {
    int site = project("Acme", "Site", false);
    project("Acme", "App", false);
    project("Beta", "Old", true);
    project("Beta", "Shop", false);
    ProjectsActivity screen = open();
    ExpandableListView list = screen.findViewById(android.R.id.list);
    // Clients, and the projects inside each, come out by name, and the archived Old stays hidden
    // until archived projects are shown.
    assertEquals("Acme|App|Site|Beta|Shop|", shown(list));

    // Flat position 2 is Site, since Acme's header is 0 and App is 1; the tap opens the editor for
    // a result, carrying Site's id.
    list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
    ShadowActivity.IntentForResult edit = Shadows.shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(EditProjectActivity.class.getName(), edit.intent.getComponent().getClassName());
    assertEquals(site, edit.intent.getIntExtra("projectId", 0));

    Shadows.shadowOf(screen).clickMenuItem(R.id.menArquived);
    // Old now appears, after Beta's active Shop.
    assertEquals("Acme|App|Site|Beta|Shop|Old|", shown(list));
  }

  @Test
  public void addOpensTheEditorUntilTheTrialLimitThenOffersToBuy() {
    project("Acme", "Site", false);
    project("Beta", "Shop", false);
    ProjectsActivity screen = open();
    screen.findViewById(R.id.fabAdd).performClick();
    ShadowActivity.IntentForResult add = Shadows.shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(EditProjectActivity.class.getName(), add.intent.getComponent().getClassName());
    // The add button starts the editor with no project id, which reads back as 0.
    assertEquals(0, add.intent.getIntExtra("projectId", 0));

    // The editor stores a third client; its RESULT_OK reloads the list
    project("Cord", "Mill", false);
    Shadows.shadowOf(screen).receiveResult(add.intent, Activity.RESULT_OK, add.intent);
    ExpandableListView list = screen.findViewById(android.R.id.list);
    assertEquals(3, list.getExpandableListAdapter().getGroupCount());

    // Past the trial's limit: the buy dialog instead of the editor
    screen.findViewById(R.id.fabAdd).performClick();
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    // With three projects stored, where two were allowed, nothing is started for a result.
    assertNull(Shadows.shadowOf(screen).getNextStartedActivityForResult());
    TextView text = ShadowDialog.getLatestDialog().findViewById(com.talvenor.android.ResourceIds.Views.textView);
    assertEquals(screen.getString(R.string.buy_text), text.getText().toString());

    // Once licensed, the same press opens the editor even with three projects.
    Program.configFlag = true;
    screen.findViewById(R.id.fabAdd).performClick();
    assertEquals(EditProjectActivity.class.getName(),
        Shadows.shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }

  @Test
  public void cloneCopiesTheProjectWithItsTasks() {
    // Site is archived, so archived projects are shown first to reach it; shown() expands Acme,
    // which makes Site flat position 1.
    int site = project("Acme", "Site", true);
    Task task = new Task();
    task.name = "Paint";
    task.projectId = site;
    task.estimatedTime = 45;
    Program.database.insertTask(task);
    ProjectsActivity screen = open();
    Shadows.shadowOf(screen).clickMenuItem(R.id.menArquived);
    shown(screen.findViewById(android.R.id.list));

    actOn(screen, 1, R.id.menClone);
    assertEquals(screen.getString(R.string.project_cloned_successfully), ShadowToast.getTextOfLatestToast());
    // Cloning reports success and opens the editor on the copy, whose id is read from that intent.
    int copy = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent.getIntExtra("projectId", 0);
    Project cloned = Program.database.getProject(copy);
    // The copy's name gets the prefix; it keeps the client, is no longer archived and has its own
    // copy of the task with its estimate, while the source keeps its single task.
    assertEquals("Copy of Site", cloned.name);
    assertEquals("Acme", cloned.client);
    assertFalse(cloned.archived);
    Cursor tasks = Program.database.queryTaskList(copy, 0, false, false, false, 0, 1);
    assertTrue(tasks.moveToFirst());
    Task copied = Program.database.getTask(tasks.getInt(tasks.getColumnIndexOrThrow("_id")));
    tasks.close();
    assertEquals("Paint", copied.name);
    assertEquals(45, copied.estimatedTime);
    assertEquals(1, Program.database.queryTaskList(site, 0, false, false, false, 0, 1).getCount());
  }

  @Test
  public void removeAsksFirstAndKeepsTheLastProject() {
    int site = project("Acme", "Site", false);
    int app = project("Acme", "App", false);
    int shop = project("Beta", "Shop", false);
    ProjectsActivity screen = open();
    ((ExpandableListView) screen.findViewById(android.R.id.list)).expandGroup(1);

    // Only Beta is expanded, so flat position 2 is Shop; nothing is removed until the dialog is
    // confirmed.
    actOn(screen, 2, R.id.menRemove);
    assertTrue(Program.database.getProject(shop) != null);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertNull(Program.database.getProject(shop));
    assertEquals(screen.getString(R.string.projects_removed_successfully), ShadowToast.getTextOfLatestToast());
    // Removing Beta's only project drops the Beta group as well.
    assertEquals("Acme|App|Site|", shown(screen.findViewById(android.R.id.list)));

    // One client left, with two projects: one of them may go
    actOn(screen, 1, R.id.menRemove);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertNull(Program.database.getProject(app));
    assertEquals("Acme|Site|", shown(screen.findViewById(android.R.id.list)));

    // One project left: refused without a dialog
    ShadowDialog.reset();
    // The dialog record is reset first, so a null latest dialog proves that none was shown for the
    // last project.
    actOn(screen, 1, R.id.menRemove);
    assertNull(ShadowDialog.getLatestDialog());
    assertEquals(screen.getString(R.string.at_least_one_project_must_exist), ShadowToast.getTextOfLatestToast());
    assertTrue(Program.database.getProject(site) != null);
  }
}
