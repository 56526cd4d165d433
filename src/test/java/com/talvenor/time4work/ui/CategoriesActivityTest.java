/*
 * Opens CategoriesActivity the way the app does: a new EditTaskActivity's categories button is
 * tapped and the intent it fires is started. The tests then add, rename and delete categories
 * through the screen's dialogs. shown() reads the names the list displays, and stored() reads each
 * row's name and icon from the database, so every step checks that the screen and the table agree.
 * answer() fills the latest dialog and confirms it, idling the main looper before and after so the
 * dialog exists and the list has refreshed.
 */
package com.talvenor.time4work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The categories, opened from the task editor. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {

  private static void idle() {
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  private static CategoriesActivity openFromTaskEditor() {
    EditTaskActivity editor = Robolectric.buildActivity(EditTaskActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), EditTaskActivity.class)).setup().get();
    editor.findViewById(R.id.btnCategories).performClick();
    // The intent the editor started is reused as it is, so the categories screen gets the same
    // extras a real launch would give it.
    Intent next = Shadows.shadowOf(editor).getNextStartedActivity();
    return Robolectric.buildActivity(CategoriesActivity.class, next).setup().get();
  }

  private static String shown(CategoriesActivity screen) {
    idle();
    ListView list = screen.findViewById(android.R.id.list);
    StringBuilder text = new StringBuilder();
    // Only rows laid out as list children are read, which covers these short lists.
    for (int i = 0; i < list.getChildCount(); i++) {
      text.append(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText()).append('|');
    }
    return text.toString();
  }

  private static String stored() {
    Cursor c = Program.database.queryCategories();
    StringBuilder text = new StringBuilder();
    while (c.moveToNext()) {
      text.append(Time4WorkDatabase.getStringColumn(c, "name")).append('=')
          .append(Time4WorkDatabase.getIntColumn(c, "icon")).append('|');
    }
    c.close();
    return text.toString();
  }

  /** Types a name (and taps an icon when iconPosition >= 0) in the open dialog and confirms. */
  private static void answer(String name, int iconPosition) {
    idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.edName)).setText(name);
    if (iconPosition >= 0) {
      GridView icons = dialog.findViewById(R.id.gvIcons);
      // The grid position is passed as the clicked item; the test shows the stored icon is one
      // above it, since position 2 stores 3.
      icons.performItemClick(null, iconPosition, icons.getItemIdAtPosition(iconPosition));
    }
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  @Test
  public void listsAddsRenamesAndRemovesCategories() {
    Category design = new Category();
    design.name = "Design";
    design.icon = 4;
    Program.database.insertCategory(design);
    CategoriesActivity screen = openFromTaskEditor();
    assertEquals("Design|", shown(screen));

    screen.findViewById(R.id.fabAdd).performClick();
    answer("Build", 2);
    // The list is sorted by name, so Build comes before Design.
    assertEquals("Build|Design|", shown(screen));
    assertEquals("Build=3|Design=4|", stored());

    ListView list = screen.findViewById(android.R.id.list);
    // Tapping row 1 (Design) opens the edit dialog with the name filled in.
    list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
    idle();
    assertEquals("Design", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edName)).getText().toString());
    // Renaming without tapping an icon keeps icon 4.
    answer("Art", -1);
    assertEquals("Art|Build|", shown(screen));
    assertEquals("Art=4|Build=3|", stored());

    // A long press on row 1, Build after the rename, asks for confirmation; confirming deletes the
    // category.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
    idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("Art|", shown(screen));
    assertEquals("Art=4|", stored());
  }

  @Test
  public void aNameIsRequiredAndANewCategoryTakesTheFirstIcon() {
    CategoriesActivity screen = openFromTaskEditor();
    assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());
    screen.findViewById(R.id.fabAdd).performClick();
    // A name of only spaces counts as empty: a toast asks for a name and nothing is stored.
    answer("  ", -1);
    assertEquals(screen.getString(R.string.category_enter_name), ShadowToast.getTextOfLatestToast());
    assertEquals("", stored());

    screen.findViewById(R.id.fabAdd).performClick();
    answer("Misc", -1);
    // A new category for which no icon was tapped is stored with icon 1, and the empty-list view
    // is then hidden.
    assertEquals("Misc=1|", stored());
    assertEquals(View.GONE, screen.findViewById(android.R.id.empty).getVisibility());
  }
}
