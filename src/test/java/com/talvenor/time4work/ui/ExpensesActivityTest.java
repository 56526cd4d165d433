/*
 * Exercises the expense list and the expense editor under Robolectric against Program.database.
 * Helpers seed projects and expenses, open either screen, render list rows to read their text, and
 * drive the list's multi-selection menu directly. The list starts the editor for a result and
 * reloads when that result is handed back, so tests finish the editor, pass its result intent to
 * the list, then recount the rows. Idling the main looper after clicks lets toasts, confirmation
 * dialogs and list reloads apply before the assertions run.
 */
package com.talvenor.time4work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvenor.android.ui.NamedEntry;
import com.talvenor.time4work.R;
import com.talvenor.time4work.model.Expense;
import com.talvenor.time4work.model.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

/** The expense list and the expense editor. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesActivityTest {

  /**
   * Package-private so other tests in the package can seed projects; returns the id that
   * insertProject leaves on p.
   */
  static int project(String client, String name) {
    Project p = new Project();
    p.client = client;
    p.name = name;
    Program.database.insertProject(p);
    return p.id;
  }

  /**
   * Seeds an expense dated now, in USD, with category 1; the status is stored as given, and the
   * tests below expect 3 after the paid action and 0 when unsubmitted.
   */
  static int expense(int projectId, float value, String notes, int status) {
    Expense e = new Expense();
    e.projectId = projectId;
    e.category = 1;
    e.date = new Date();
    e.value = value;
    e.currency = "USD";
    e.notes = notes;
    e.status = status;
    Program.database.insertExpense(e);
    return e.id;
  }

  private static ExpensesActivity openList() {
    return Robolectric.buildActivity(ExpensesActivity.class,
        new Intent(Intent.ACTION_MAIN)).setup().get();
  }

  private static EditExpenseActivity editor(Intent intent) {
    return Robolectric.buildActivity(EditExpenseActivity.class, intent).setup().get();
  }

  private static ListView list(Activity a) {
    return a.findViewById(android.R.id.list);
  }

  /**
   * Builds a fresh row view from the adapter instead of reading an attached child, and treats a
   * hidden field as empty text, so a hidden status letter reads as "".
   */
  private static String rowText(ListView list, int position, int viewId) {
    View row = list.getAdapter().getView(position, null, list);
    TextView text = row.findViewById(viewId);
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
  }

  /** Checks the rows and clicks an item of the selection mode, as the action bar does. */
  private static void apply(ExpensesActivity a, int itemId, int... positions) {
    ListView list = list(a);
    for (int p : positions) {
      list.setItemChecked(p, true);
    }
    // Checking a row starts the list's selection action mode. Its private mChoiceActionMode field
    // is read so that the mode and the menu item can be handed to onActionItemClicked, as a tap in
    // the action bar would do.
    ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
    a.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void listShowsExpensesAndAddsOneThroughTheEditor() {
    int site = project("Acme", "Site");
    expense(site, 12.5f, "taxi", 0);
    ExpensesActivity a = openList();
    ListView list = list(a);
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("Acme - Site", rowText(list, 0, R.id.tvProject));
    assertEquals("12.50", rowText(list, 0, R.id.tvValue));

    // The add button starts the editor for a result; the only project is preselected there, so
    // only the value needs filling.
    a.findViewById(R.id.fabAdd).performClick();
    ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(EditExpenseActivity.class.getName(), sent.intent.getComponent().getClassName());
    EditExpenseActivity editor = editor(sent.intent);
    ((EditText) editor.findViewById(R.id.edValue)).setText("40");
    shadowOf(editor).clickMenuItem(R.id.menSave);
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

    // Delivering the editor's result to the list makes it reload, and it now shows two rows.
    shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    assertEquals(2, list(a).getAdapter().getCount());
    Expense stored = Program.database.getExpense(
        shadowOf(editor).getResultIntent().getIntExtra("expenseId", 0));
    assertEquals(site, stored.projectId);
    assertEquals(40f, stored.value, 0f);
  }

  @Test
  public void editorEditsTheExpenseATapOpens() {
    int site = project("Acme", "Site");
    int id = expense(site, 12.5f, "taxi", 2);
    ExpensesActivity a = openList();
    ListView list = list(a);
    // A tap passes the row's id as the expenseId extra.
    list.performItemClick(null, 0, id);
    Intent sent = shadowOf(a).getNextStartedActivity();
    assertEquals(id, sent.getIntExtra("expenseId", 0));

    EditExpenseActivity editor = editor(sent);
    assertEquals(editor.getString(R.string.expense_edit), editor.getTitle().toString());
    EditText value = editor.findViewById(R.id.edValue);
    assertEquals("12.5", value.getText().toString());
    // The status spinner position equals the stored status, 2.
    assertEquals(2, ((Spinner) editor.findViewById(R.id.spStatus)).getSelectedItemPosition());
    value.setText("20");
    ((EditText) editor.findViewById(R.id.edCurrency)).setText("eur");
    shadowOf(editor).clickMenuItem(R.id.menSave);

    Expense stored = Program.database.getExpense(id);
    assertEquals(20f, stored.value, 0f);
    assertEquals("EUR", stored.currency);
    assertEquals(site, stored.projectId);
  }

  @Test
  public void projectFilterAndSearchNarrowTheListAndBackClearsTheSearch() {
    project("Acme", "Site");
    int beta = project("Beta", "App");
    expense(beta, 5f, "lunch", 0);
    expense(project("Acme", "Other"), 7f, "fuel", 0);
    ExpensesActivity a = openList();
    // Acme - Site has no expenses, so there are two rows, though the project spinner still lists
    // it.
    assertEquals(2, list(a).getAdapter().getCount());

    Spinner projects = a.findViewById(R.id.spProject);
    projects.setSelection(3); // Beta - App, after "All projects", "Acme - Other", "Acme - Site"
    ShadowLooper.idleMainLooper();
    ListView list = list(a);
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("Beta - App", rowText(list, 0, R.id.tvProject));
    projects.setSelection(0);
    ShadowLooper.idleMainLooper();

    // Search intents filter by text: Oth matches a project name, lunch matches notes, and zzz
    // matches nothing, which shows the empty view with the no-results text.
    a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Oth"));
    assertEquals(1, list(a).getAdapter().getCount());
    assertEquals("Acme - Other", rowText(list(a), 0, R.id.tvProject));
    a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lunch"));
    assertEquals("Beta - App", rowText(list(a), 0, R.id.tvProject));
    a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz"));
    assertEquals(0, list(a).getAdapter().getCount());
    TextView empty = a.findViewById(android.R.id.empty);
    assertEquals(View.VISIBLE, empty.getVisibility());
    assertEquals(a.getString(R.string.no_results_found), empty.getText().toString());

    // Back during a search is consumed and restores the full list of two.
    assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(2, list(a).getAdapter().getCount());
  }

  @Test
  public void selectionChangesStatusClonesAndRemovesAfterConfirming() {
    int site = project("Acme", "Site");
    int first = expense(site, 5f, "a", 0);
    ExpensesActivity a = openList();

    // Paid stores status 3 and shows P; unsubmitted stores 0 and hides the letter.
    apply(a, R.id.menPaid, 0);
    assertEquals(3, Program.database.getExpense(first).status);
    assertEquals("P", rowText(list(a), 0, R.id.tvStatus));
    apply(a, R.id.menUnsubmitted, 0);
    assertEquals(0, Program.database.getExpense(first).status);
    assertEquals("", rowText(list(a), 0, R.id.tvStatus));

    apply(a, R.id.menPaid, 0);
    // Cloning the paid expense adds a copy with status 0 and opens it in the editor with isClone
    // set.
    apply(a, R.id.menClone, 0);
    assertEquals(2, list(a).getAdapter().getCount());
    Intent cloned = shadowOf(a).getNextStartedActivity();
    assertTrue(cloned.getBooleanExtra("isClone", false));
    Expense copy = Program.database.getExpense(cloned.getIntExtra("expenseId", 0));
    assertEquals(0, copy.status);
    EditExpenseActivity editor = editor(cloned);
    assertEquals(editor.getString(R.string.expense_clone), editor.getTitle().toString());

    // Removing both rows asks first: the negative button keeps both, while the positive one
    // deletes them and shows a toast.
    apply(a, R.id.menRemove, 0, 1);
    AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(2, list(a).getAdapter().getCount());
    apply(a, R.id.menRemove, 0, 1);
    confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertNull(Program.database.getExpense(first));
    assertEquals(0, list(a).getAdapter().getCount());
    assertEquals(a.getString(R.string.expenses_removed_successfully), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void editorRefusesMissingProjectOrValueAndUpLeavesWithoutSaving() {
    // An empty intent with no project in the database, so the project check refuses the save.
    EditExpenseActivity editor = editor(new Intent());
    ((EditText) editor.findViewById(R.id.edValue)).setText("3");
    shadowOf(editor).clickMenuItem(R.id.menSave);
    assertEquals(editor.getString(R.string.please_inform_the_project), ShadowToast.getTextOfLatestToast());
    assertFalse(editor.isFinishing());

    // The default currency preference fills the currency field, and the only project is
    // preselected.
    Program.preferences.edit().putString("defaultCurrency", "CHF").commit();
    int site = project("Acme", "Site");
    editor = editor(new Intent());
    assertEquals(editor.getString(R.string.expense_new), editor.getTitle().toString());
    assertEquals("CHF", ((EditText) editor.findViewById(R.id.edCurrency)).getText().toString());
    assertEquals(site, ((NamedEntry) ((Spinner) editor.findViewById(R.id.spProject)).getSelectedItem()).code);
    // Saving with an empty value is refused with its own message.
    shadowOf(editor).clickMenuItem(R.id.menSave);
    assertEquals(editor.getString(R.string.expense_enter_value), ShadowToast.getTextOfLatestToast());
    ((EditText) editor.findViewById(R.id.edValue)).setText("3");
    // Up, with a value typed, finishes as canceled and stores nothing, so no expense exists
    // afterwards.
    shadowOf(editor).clickMenuItem(android.R.id.home);
    assertTrue(editor.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    assertEquals(0, Program.database.queryExpenses(0, null, null, null).getCount());
  }
}
