/*
 * Exercises TaskWidget through Robolectric's shadow widget manager. The tests store tasks and a
 * time entry in Program.database, create a widget, and read the text it shows from the inflated
 * views. Broadcasts of the widget's own actions step the shown task forward and back, with the
 * choice kept in Program.preferences. Clicks on the start-stop image open and close time on the
 * shown task. A second test covers the empty state and the per-minute update alarm that the enable
 * and disable broadcasts set up and remove. Each step idles the main looper so that posted work
 * has run before the checks.
 */
package com.talvenor.time4work.ui.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.talvenor.time4work.R;
import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Date;

/** The home screen widget. */
@RunWith(RobolectricTestRunner.class)
public class TaskWidgetTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private ShadowAppWidgetManager widgets;

  @Before
  public void setUp() {
    // Sets Robolectric's clock to the current wall-clock time before any widget work reads it.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    // The shadow creates widgets and hands back the views inflated from their latest RemoteViews.
    widgets = shadowOf(AppWidgetManager.getInstance(app));
  }

  /**
   * Stores a task in the project and returns the id that insertTask fills in.
   */
  private int task(int projectId, String name) {
    Task task = new Task();
    task.name = name;
    task.projectId = projectId;
    Program.database.insertTask(task);
    return task.id;
  }

  /**
   * Reads the text currently shown in one view of the widget; it is rebuilt from the widget's
   * latest RemoteViews on every call.
   */
  private String shown(int widgetId, int viewId) {
    return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
  }

  private void send(String action) {
    // The intent names TaskWidget explicitly, so only that provider gets the action; idling then
    // delivers it and runs anything it posts before the caller checks.
    app.sendBroadcast(new Intent(app, TaskWidget.class).setAction(action));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void showsTaskAndTimeMovesAndStartsStops() {
    Project project = new Project();
    project.name = "Site";
    Program.database.insertProject(project);
    int alpha = task(project.id, "Alpha");
    int beta = task(project.id, "Beta");
    TimeEntry log = new TimeEntry();
    log.taskId = alpha;
    log.date = new Date();
    // The time is in minutes: 90 is shown below as "1h30m".
    log.time = 90;
    Program.database.saveLog(log);

    // createWidget calls the provider's update, so the project's first task, Alpha, and its logged
    // time are shown at once.
    int id = widgets.createWidget(TaskWidget.class, R.layout.widget_home);
    assertEquals("Site - Alpha", shown(id, R.id.tvName));
    assertEquals("1h30m", shown(id, R.id.tvTime));

    send("com.talvenor.time4work.action.NEXT_TASK");
    assertEquals("Site - Beta", shown(id, R.id.tvName));
    assertEquals(beta, Program.preferences.getInt("widgetTaskId", 0));
    send("com.talvenor.time4work.action.NEXT_TASK");
    assertEquals("wraps to the first", "Site - Alpha", shown(id, R.id.tvName));
    send("com.talvenor.time4work.action.PREVIOUS_TASK");
    assertEquals("wraps to the last", "Site - Beta", shown(id, R.id.tvName));
    // Beta stepped back once more gives Alpha, the task that the start-stop clicks below act on.
    send("com.talvenor.time4work.action.PREVIOUS_TASK");

    // The first click starts Alpha, so the task is open and its time turns red; the second click
    // stops it and the time goes back to black.
    for (int color : new int[] { Color.RED, Color.BLACK }) {
      widgets.getViewFor(id).findViewById(R.id.imgStartStop).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(color == Color.RED, Program.database.getTask(alpha).isOpen());
      assertEquals("red while running", color, ((TextView) widgets.getViewFor(id).findViewById(R.id.tvTime)).getCurrentTextColor());
    }
  }

  @Test
  public void emptyListAndTheMinutelyUpdate() {
    int id = widgets.createWidget(TaskWidget.class, R.layout.widget_home);
    // With no tasks stored, the empty text is shown and the task name is hidden.
    assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.tvEmpty).getVisibility());
    assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.tvName).getVisibility());

    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    send(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
    // The enable broadcast must schedule a repeating alarm every 60000 ms whose intent is a widget
    // update aimed at TaskWidget.
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(60000L, alarm.getIntervalMs());
    // getSavedIntent reads back the intent that is wrapped in the alarm's PendingIntent.
    Intent update = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
    assertEquals(TaskWidget.class.getName(), update.getComponent().getClassName());
    send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
    // The disable broadcast must cancel that alarm, leaving none scheduled.
    assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
  }
}
