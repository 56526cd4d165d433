/*
 * Drives EditProjectActivity for new and stored projects and checks what the save menu writes:
 * name, client, budget, daily time limit, colour, links and the archived flag. Dialogs are
 * answered through ShadowDialog's latest dialog, so the helpers idle the main looper before
 * reading it. Document and contact picks are fed back with receiveResult, and PickedRows,
 * registered as the provider for the returned URIs, answers the screen's queries about them. A
 * failed check stops the save with a toast. Archiving asks for confirmation through a dialog and,
 * once confirmed, completes the project's tasks.
 */
package com.talvenor.time4work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;
import com.cunoraz.tagview.TagView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The project editor. */
@RunWith(RobolectricTestRunner.class)
public class EditProjectActivityTest {

  /** Answers the document picker's and the contact picker's URIs with one row. */
  public static class PickedRows extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Ignores the URI and all arguments and returns the same single row. The row holds both a
     * document display-name column and the contact name, id and lookup columns, so one class
     * serves both authorities.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(new String[] { "_display_name", "display_name", "_id", "lookup" });
      c.addRow(new Object[] { "plan.pdf", "Ann Lee", 7, "ann7" });
      return c;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private static EditProjectActivity open(int projectId) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProjectActivity.class);
    // A projectId of 0 means a new project: no extra is put, and the screen opens empty.
    if (projectId != 0) {
      intent.putExtra("projectId", projectId);
    }
    return Robolectric.buildActivity(EditProjectActivity.class, intent).setup().get();
  }

  private static void idle() {
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  private static void text(Activity screen, int id, String value) {
    ((EditText) screen.findViewById(id)).setText(value);
  }

  private static void ok() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  /**
   * Depth-first search for the first view that has both an Integer tag and a click listener; it is
   * used to find a colour swatch in the picker dialog and returns null when there is none.
   */
  private static View firstTagged(View v) {
    if (v.getTag() instanceof Integer && v.hasOnClickListeners()) {
      return v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = firstTagged(((ViewGroup) v).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static void addUrl(Activity screen, String title, String url) {
    screen.findViewById(R.id.btnAddLink).performClick();
    idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.edTitle)).setText(title);
    ((EditText) dialog.findViewById(R.id.edUrl)).setText(url);
    ok();
  }

  @Test
  public void newProjectIsStoredWithBudgetLimitColourAndLink() {
    EditProjectActivity screen = open(0);
    text(screen, R.id.edName, "Site");
    text(screen, R.id.edClient, "Acme");
    text(screen, R.id.edMaxCost, "250.5");

    View limit = screen.findViewById(R.id.edMaxTimeDay);
    // The limit field reacts to a touch release, so an ACTION_UP event opens the hours-and-minutes
    // picker.
    limit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    idle();
    Dialog picker = ShadowDialog.getLatestDialog();
    ((NumberPicker) picker.findViewById(R.id.picker1)).setValue(2);
    ((NumberPicker) picker.findViewById(R.id.picker2)).setValue(30);
    ok();
    // 2 hours and 30 minutes are shown as 2h30m.
    assertEquals("2h30m", ((EditText) limit).getText().toString());

    screen.findViewById(R.id.btnColor).performClick();
    idle();
    // The first clickable Integer-tagged view in the dialog is the swatch; its tag is the colour
    // the button must show afterwards.
    View swatch = firstTagged(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    swatch.performClick();
    ok();
    int colour = (Integer) swatch.getTag();
    assertEquals(colour, ((ColorDrawable) screen.findViewById(R.id.btnColor).getBackground()).getColor());

    addUrl(screen, "Specs", "https://example.org/specs");
    // Saving finishes the screen with RESULT_OK and puts the new project's id in a projectId
    // extra.
    Shadows.shadowOf(screen).clickMenuItem(R.id.menSave);

    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
    int id = Shadows.shadowOf(screen).getResultIntent().getIntExtra("projectId", 0);
    Project stored = Program.database.getProject(id);
    assertEquals("Site", stored.name);
    assertEquals("Acme", stored.client);
    // The budget text 250.5 is stored as a float.
    assertEquals(250.5f, stored.maxCost, 0.001f);
    // 2h30m is stored as 2 × 60 + 30 = 150 minutes.
    assertEquals(150, stored.maxTimeDay);
    assertEquals(colour, stored.color);
    Cursor links = Program.database.queryLinks(id);
    assertTrue(links.moveToFirst());
    assertEquals("https://example.org/specs", Time4WorkDatabase.getStringColumn(links, "uri"));
    // A URL typed in the link dialog is stored with type 1.
    assertEquals(1, Time4WorkDatabase.getIntColumn(links, "type"));
    links.close();

    // A colour picked for a stored project outlives a recreation (a turn of the screen).
    stored.color = 0xFF123456;
    // The stored colour is overwritten, so after the recreate below the button can show the swatch
    // colour only if the pick made on screen was kept, not reloaded from the row.
    Program.database.updateProject(stored);
    ActivityController<EditProjectActivity> again = Robolectric.buildActivity(EditProjectActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), EditProjectActivity.class).putExtra("projectId", id)).setup();
    again.get().findViewById(R.id.btnColor).performClick();
    idle();
    firstTagged(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
    ok();
    // recreate runs the same instance-state save and restore that turning the screen triggers.
    again.recreate();
    assertEquals(colour, ((ColorDrawable) again.get().findViewById(R.id.btnColor).getBackground()).getColor());
  }

  @Test
  public void nameThenClientAreRequired() {
    EditProjectActivity screen = open(0);
    // Each save checks the name first and then the client, showing one toast and leaving the
    // screen open, so no project is inserted.
    Shadows.shadowOf(screen).clickMenuItem(R.id.menSave);
    assertEquals(screen.getString(R.string.enter_a_name_for_this_project), ShadowToast.getTextOfLatestToast());
    text(screen, R.id.edName, "Site");
    Shadows.shadowOf(screen).clickMenuItem(R.id.menSave);
    assertEquals(screen.getString(R.string.inform_the_client_name), ShadowToast.getTextOfLatestToast());
    assertFalse(screen.isFinishing());
    Cursor c = Program.database.queryProjects(null, false);
    assertEquals(0, c.getCount());
    c.close();
  }

  @Test
  public void pickedLinksAreAddedAndADeletedTagRemovesOnlyItsLink() {
    // PickedRows answers both the test document authority and the contacts authority, so the
    // screen's name lookups for the picked URIs return the single fixed row.
    Robolectric.setupContentProvider(PickedRows.class, "docs.test");
    Robolectric.setupContentProvider(PickedRows.class, "com.android.contacts");
    Project project = new Project();
    project.name = "Site";
    project.client = "Acme";
    Program.database.insertProject(project);
    com.talvenor.time4work.model.Link old = new com.talvenor.time4work.model.Link();
    old.name = "Old";
    old.uri = "https://example.org/old";
    old.type = 1;
    // A link already stored for the project; it is the first tag on screen.
    Program.database.insertLink(project.id, old);

    EditProjectActivity screen = open(project.id);
    ShadowActivity shadow = Shadows.shadowOf(screen);
    screen.findViewById(R.id.btnAddAttach).performClick();
    ShadowActivity.IntentForResult doc = shadow.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, doc.intent.getAction());
    // The document result's display name, plan.pdf, becomes the second tag.
    shadow.receiveResult(doc.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://docs.test/doc/1")));
    screen.findViewById(R.id.btnAddContact).performClick();
    ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    // The contact result's display name becomes the third tag.
    shadow.receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));

    // Tags: Old, plan.pdf, Ann Lee. Delete the stored one.
    TagView tags = screen.findViewById(R.id.links);
    assertEquals(3, tags.getChildCount());
    ((ViewGroup) tags.getChildAt(0)).getChildAt(1).performClick();
    assertEquals("one tag per deleted link", 2, tags.getChildCount());
    // Tapping the contact tag opens the contact through a lookup URI built from the row's lookup
    // key and id.
    tags.getChildAt(1).performClick();
    Intent opened = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("content://com.android.contacts/contacts/lookup/ann7/7", opened.getDataString());

    shadow.clickMenuItem(R.id.menSave);
    Cursor links = Program.database.queryLinks(project.id);
    StringBuilder stored = new StringBuilder();
    while (links.moveToNext()) {
      stored.append(Time4WorkDatabase.getStringColumn(links, "name")).append('=')
          .append(Time4WorkDatabase.getIntColumn(links, "type")).append('|');
    }
    links.close();
    // After the save, the deleted link is gone from the table; the document is stored as type 0
    // and the contact as type 2, next to type 1 for URLs.
    assertEquals("plan.pdf=0|Ann Lee=2|", stored.toString());
  }

  @Test
  public void archivingOffersToCompleteTheTasks() {
    Project project = new Project();
    project.name = "Site";
    project.client = "Acme";
    // A limit of 90 minutes must show as 1h30m when the stored project is opened.
    project.maxTimeDay = 90;
    Program.database.insertProject(project);
    Task task = new Task();
    task.name = "Paint";
    task.projectId = project.id;
    Program.database.insertTask(task);

    EditProjectActivity screen = open(project.id);
    // Opening with a projectId extra switches the title to the edit-project string.
    assertEquals(screen.getString(R.string.edit_project), screen.getTitle().toString());
    assertEquals("1h30m", ((EditText) screen.findViewById(R.id.edMaxTimeDay)).getText().toString());
    // Ticking archived opens a dialog; confirming it and saving marks the project archived and
    // sets its task's progress to 100.
    screen.findViewById(R.id.chkArchived).performClick();
    idle();
    ok();
    Shadows.shadowOf(screen).clickMenuItem(R.id.menSave);

    assertTrue(Program.database.getProject(project.id).archived);
    assertEquals(100, Program.database.getTask(task.id).progress);
  }
}
