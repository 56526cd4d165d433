/*
 * Exercises the shared UI helpers on a bare Activity: FileChooser browsing a small folder tree set
 * up as external storage, DialogHelper's message and choice dialogs, the RatingPrompt listeners,
 * SwipeDetector and ActivityLauncher. Small helpers read a dialog's rows and custom title, press a
 * button and idle the looper, and note records each listener call in clicks, so every check reads
 * what a dialog showed and which listener ran.
 */
package com.talvenor.android.ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvenor.android.ResourceIds;
import com.talvenor.time4work.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The folder chooser, the message and choice dialogs, the rating handlers. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

  private Activity activity;
  private File root;
  /**
   * What the chooser hands back, in order; stays empty when a pick is refused.
   */
  private final List<String> picked = new ArrayList<>();
  private final List<String> clicks = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // ext holds a reports folder, a.csv and b.txt; its canonical form is the one the title checks
    // compare with.
    root = new File(activity.getFilesDir(), "ext").getCanonicalFile();
    new File(root, "reports").mkdirs();
    new File(root, "a.csv").createNewFile();
    new File(root, "b.txt").createNewFile();
    ShadowEnvironment.setExternalStorageDirectory(root.toPath());
  }

  private View.OnClickListener note(final String what) {
    return v -> clicks.add(what);
  }

  private static List<String> items(AlertDialog d) {
    ListAdapter a = d.getListView().getAdapter();
    List<String> out = new ArrayList<>();
    for (int i = 0; i < a.getCount(); i++) out.add((String) a.getItem(i));
    return out;
  }

  private static String title(AlertDialog d) {
    // The chooser's custom title is a group whose first child shows the current folder and whose
    // second child is the new-folder button.
    ViewGroup custom = (ViewGroup) shadowOf(d).getCustomTitleView();
    return ((TextView) custom.getChildAt(0)).getText().toString();
  }

  private static void press(AlertDialog d, int button) {
    d.getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void chooserOpensAFolderAndHandsItBack() {
    new FileChooser(activity, picked::add).show();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // The parent entry ../ comes first; a.csv and b.txt are hidden because a new chooser shows
    // folders only.
    assertEquals(Arrays.asList("../", "reports"), items(d)); // folders only
    // Row 1 is reports: a folder click opens it and the title shows its full path.
    shadowOf(d).clickOnItem(1);
    assertEquals(root + "/reports", title(d));
    press(d, BUTTON_POSITIVE);
    assertEquals(Arrays.asList(root + "/reports"), picked);
  }

  private static boolean back(AlertDialog d) {
    // Returns whether the dialog handled Back; the chooser takes it as going up a level.
    return d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  private static void newFolder(AlertDialog d, String name) {
    ((ViewGroup) shadowOf(d).getCustomTitleView()).getChildAt(1).performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(ask).getView()).setText(name);
    press(ask, BUTTON_POSITIVE);
  }

  @Test
  public void chooserNewFolderBackKeyUnreadableFolderAndFiles() {
    FileChooser chooser = new FileChooser(activity, picked::add);
    // With directoryOnly off and extension .csv, files show too but only those ending in .csv, so
    // a.csv is listed and b.txt is not.
    chooser.directoryOnly = false;
    chooser.extension = ".csv";
    chooser.show();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(Arrays.asList("../", "a.csv", "reports"), items(d));
    newFolder(d, "new"); // made and opened
    assertTrue(new File(root, "new").isDirectory());
    assertEquals(root + "/new", title(d));
    assertTrue(back(d));
    assertEquals(root.getPath(), title(d));
    // new exists now, so the second try fails and the toast names the folder.
    newFolder(d, "new");
    assertEquals("Failed to create 'new' folder", ShadowToast.getTextOfLatestToast());
    shadowOf(d).clickOnItem(0); // go up
    assertEquals(root.getParent(), title(d));
    shadowOf(d).clickOnItem(items(d).indexOf("ext"));

    // A folder gone from under the chooser cannot be selected; a file is handed back at once.
    shadowOf(d).clickOnItem(items(d).indexOf("new"));
    // The folder is opened first and removed after, so OK meets a folder that cannot be read: a
    // toast, and nothing handed back.
    new File(root, "new").delete();
    press(d, BUTTON_POSITIVE);
    assertEquals("Cannot read from selected folder.", ShadowToast.getTextOfLatestToast());
    assertTrue(picked.isEmpty());
    // Back returns to root, where row 1 is a.csv; a file click hands it back at once, with no OK.
    back(d);
    shadowOf(d).clickOnItem(1);
    assertEquals(Arrays.asList(root + "/a.csv"), picked);
  }

  @Test
  public void messageAndChoiceDialogsCallTheirListeners() {
    // Title, message and button labels are string resource ids; the one listener belongs to the
    // positive button.
    DialogHelper.showDialogRes(activity, R.string.category_remove,
        R.string.category_remove_confirm, R.string.yes, R.string.no, note("yes"));
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    TextView text = shadowOf(d).getView().findViewById(ResourceIds.Views.textView);
    assertEquals(activity.getString(R.string.category_remove_confirm), text.getText().toString());
    press(d, BUTTON_POSITIVE);
    assertEquals(Arrays.asList("yes"), clicks);

    // With cancel: "no" calls the second listener, Cancel (neutral) calls none.
    DialogHelper.showDialogResWithCancel(activity, 0, R.string.buy_text, R.string.continu,
        R.string.not_now, note("yes"), note("no"));
    d = ShadowAlertDialog.getLatestAlertDialog();
    // The neutral label is the fixed text Cancel rather than a resource passed in.
    assertEquals("Cancel", d.getButton(BUTTON_NEUTRAL).getText().toString());
    press(d, BUTTON_NEGATIVE);
    DialogHelper.showDialogResWithCancel(activity, 0, R.string.buy_text, R.string.continu,
        R.string.not_now, note("yes"), note("no"));
    press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEUTRAL);
    // Trace: yes from the first dialog, no from the negative press, and nothing from the neutral
    // one.
    assertEquals(Arrays.asList("yes", "no"), clicks);

    // A null label reads Yes; the message is HTML.
    DialogHelper.showMessage(activity, "<b>bold</b> &amp; plain", null, null, null);
    d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Yes", d.getButton(BUTTON_POSITIVE).getText().toString());
    text = shadowOf(d).getView().findViewById(ResourceIds.Views.textView);
    // Parsed as HTML, the tags drop out and &amp; turns into &.
    assertEquals("bold & plain", text.getText().toString());

    // A finishing activity gets no message dialog.
    activity.finish();
    DialogHelper.showMessage(activity, "late", null, null, note("late"));
    assertSame(d, ShadowDialog.getLatestDialog());

    // Choices: a tap marks one item, OK calls the listener, Cancel clears every mark.
    List<DialogHelper.ChoiceItem> choices = Arrays.asList(new DialogHelper.ChoiceItem(1, "FR"),
        new DialogHelper.ChoiceItem(2, "PT"));
    DialogHelper.showChoiceRes(activity, R.string.category_remove, choices, note("ok"));
    d = ShadowAlertDialog.getLatestAlertDialog();
    // Row 1 is PT: tapping it marks PT only.
    shadowOf(d).clickOnItem(1);
    assertTrue(choices.get(1).selected && !choices.get(0).selected);
    press(d, BUTTON_POSITIVE);
    DialogHelper.showChoice(activity, "Country", choices, note("ok"));
    press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
    assertFalse(choices.get(0).selected || choices.get(1).selected);
    // With nothing chosen no row shows checked, and OK hands on no choice.
    DialogHelper.showChoice(activity, "Country", choices, note("ok"));
    d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(ListView.INVALID_POSITION, d.getListView().getCheckedItemPosition());
    press(d, BUTTON_POSITIVE);
    assertFalse(choices.get(0).selected || choices.get(1).selected);
    // Trace: yes and no from the message dialogs, then ok from each OK press; the Cancel presses
    // and the finishing activity added nothing.
    assertEquals(Arrays.asList("yes", "no", "ok", "ok"), clicks);
  }

  @Test
  public void ratingHandlersOpenTheStoreAndRememberTheAnswer() {
    SharedPreferences prefs = activity.getSharedPreferences("rating", 0);
    // Opens the store's details page for the package and stores -1, the same value
    // StopRemindingListener writes.
    new RatingPrompt.OpenStoreListener(activity, "com.example.app", prefs).onClick(null);
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Uri.parse("market://details?id=com.example.app"), store.getData());
    assertEquals(-1L, prefs.getLong("ratingReminder", 0));
    // The given Date is stored in milliseconds, 1234 here, as the next reminder time.
    new RatingPrompt.RemindLaterListener(prefs, new Date(1234L)).onClick(null);
    assertEquals(1234L, prefs.getLong("ratingReminder", 0));
    new RatingPrompt.StopRemindingListener(prefs).onClick(null);
    assertEquals(-1L, prefs.getLong("ratingReminder", 0));

    // Without a store app the web page opens instead.
    shadowOf(activity.getApplication()).checkActivities(true);
    Intent web = new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://play.google.com/store/apps/details?id=com.example.app"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "Browser";
    // Only the web details page gets a handler, so the listener falls back to it.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
    new RatingPrompt.OpenStoreListener(activity, "com.example.app", prefs).onClick(null);
    assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void swipesAndLauncher() {
    final List<Integer> codes = new ArrayList<>();
    SwipeDetector swipe = new SwipeDetector(activity);
    View view = new View(activity);
    swipe.attachTo(view, codes::add);
    MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0);
    // Rows are end x, end y, x velocity, y velocity, from a down at 200,200: 200 down at 900 gives
    // 3, 180 left at -900 gives 0, a 20 by 10 move is too short, and 200 by 200 is diagonal.
    int[][] to = { { 210, 400, 0, 900 }, { 20, 190, -900, 0 }, { 220, 210, 900, 900 },
        { 400, 400, 900, 900 } };
    for (int[] e : to) {
      swipe.onFling(down, MotionEvent.obtain(0, 9, 1, e[0], e[1], 0), e[2], e[3]);
    }
    swipe.onFling(null, down, 900, 900);
    assertEquals(Arrays.asList(3, 0), codes); // short, diagonal and unseen-down: none

    // Starts the class with FLAG_ACTIVITY_CLEAR_TOP, so an existing copy in the task comes forward
    // with those above it closed, then finishes the current screen.
    ActivityLauncher.launchAndFinish(activity, Activity.class);
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(Activity.class.getName(), next.getComponent().getClassName());
    assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(activity.isFinishing());
  }
}
