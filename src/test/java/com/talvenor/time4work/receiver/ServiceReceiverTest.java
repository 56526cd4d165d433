/*
 * Drives ServiceReceiver through real broadcasts on the Robolectric main looper, then checks the
 * database, notifications, follow-up broadcasts and alarms it leaves behind. Each test inserts
 * tasks under the one project created in setUp and sends an action with a taskId extra through
 * send(). send() idles the looper, so the receiver has finished before the asserts run. Task state
 * and today's logged minutes are then read back through Program.database. checkedInMinutesAgo
 * rewrites a running task's check-in so that a stop logs a known span without waiting. Broadcasts
 * the receiver emits are counted from the shadow application's recorded intents, so the counts
 * accumulate across a test.
 */
package com.talvenor.time4work.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.service.ReminderService;
import com.talvenor.time4work.ui.Program;
import com.talvenor.time4work.ui.widget.TaskWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/** The timers and the scheduling of ServiceReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ServiceReceiverTest {

  /**
   * Every action the receiver handles is this prefix plus a name, for example ACTION +
   * "START_TASK".
   */
  private static final String ACTION = "com.talvenor.time4work.action.";
  private final Application app = RuntimeEnvironment.getApplication();
  private NotificationManager notifications;
  private int projectId;

  @Before
  public void setUp() {
    // DateUtils.isToday reads the host's clock: start it at the real time.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Project project = new Project();
    project.name = "Site";
    Program.database.insertProject(project);
    // The id is read after insertProject, so it is the stored row's id that every task() below is
    // filed under.
    projectId = project.id;
  }

  /**
   * Inserts a task under the setUp project and returns the id insertTask gave it; the tests pass a
   * parentId of 0 for a top-level task.
   */
  private int task(String name, int parentId) {
    Task task = new Task();
    task.name = name;
    task.projectId = projectId;
    task.parentId = parentId;
    Program.database.insertTask(task);
    return task.id;
  }

  private void send(Intent intent, int taskId) {
    app.sendBroadcast(intent.putExtra("taskId", taskId));
    // Idling the main looper runs the queued broadcast, so the receiver's work is done when send
    // returns; without it the asserts would see the state from before the broadcast.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void send(String action, int taskId) {
    send(new Intent(action), taskId);
  }

  private boolean open(int taskId) {
    return Program.database.getTask(taskId).isOpen();
  }

  private int minutesToday(int taskId) {
    TimeEntry log = Program.database.getLog(taskId, new Date());
    // A task with no log for today reads as 0 minutes instead of failing on null.
    return log == null ? 0 : log.time;
  }

  private void checkedInMinutesAgo(int taskId, int minutes) {
    Task task = Program.database.getTask(taskId);
    // Moves the check-in back by the given minutes, so a stop logs exactly that span; for example,
    // 30 gives now minus 1,800,000 ms.
    task.checkIn = new Date(System.currentTimeMillis() - minutes * 60000L);
    Program.database.updateTask(task);
  }

  /**
   * Counts recorded broadcasts with both this action and this taskId extra. The shadow keeps every
   * broadcast of the test, including the ones the test sent itself, so filtering by action is what
   * separates the receiver's output from the input.
   */
  private int broadcasts(String action, int taskId) {
    int count = 0;
    for (Intent sent : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(sent.getAction()) && sent.getIntExtra("taskId", -1) == taskId) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void startThenStopClocksTheTaskAndItsParent() {
    int parent = task("Build", 0);
    int child = task("Walls", parent);
    // Logging 15 minutes first means the stop below must add to an existing log: 15 + 30 = 45.
    send(new Intent(ACTION + "SET_TASK_DURATION").putExtra("time", 15), child);

    send(ACTION + "START_TASK", child);
    assertTrue(open(child));
    assertTrue("parent follows", open(parent));
    // The running task's notification is looked up under the task id plus 576000.
    Notification shown = shadowOf(notifications).getNotification(child + 576000);
    assertEquals("Walls", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(1, broadcasts("com.talvenor.time4work.event.TASK_STARTED", child));
    // Each start or stop sends one widget update, so the count is 1 here and 2 after the stop.
    assertEquals(1, broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE, child));

    // With the check-in backdated 30 minutes, the stop adds exactly 30.
    checkedInMinutesAgo(child, 30);
    send(ACTION + "STOP_TASK", child);
    assertFalse(open(child));
    assertFalse(open(parent));
    assertEquals("15 + 30 minutes", 45, minutesToday(child));
    assertNull(shadowOf(notifications).getNotification(child + 576000));
    assertEquals(1, broadcasts("com.talvenor.time4work.event.TASK_STOPPED", child));
    assertEquals(2, broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE, child));

    // A stop for a stopped task, or for one never started, adds nothing.
    send(ACTION + "STOP_TASK", child);
    assertEquals(45, minutesToday(child));
    int idle = task("Idle", 0);
    send(ACTION + "STOP_TASK", idle);
    assertFalse(open(idle));
    assertEquals(0, minutesToday(idle));
  }

  @Test
  public void bootAndScheduleSetTheHourlyCheckWhichStartsTheReminders() {
    // The boot broadcast and the explicit schedule action must both arm the same hourly RTC_WAKEUP
    // alarm. cancelAll between the rounds makes sure the second round checks an alarm set by its
    // own action.
    for (String action : new String[] { "android.intent.action.BOOT_COMPLETED", ACTION + "SCHEDULE_SERVICES" }) {
      AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
      alarms.cancelAll();
      new ServiceReceiver().onReceive(app, new Intent(action));
      ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
      assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
      assertEquals(DateUtils.HOUR_IN_MILLIS, alarm.getIntervalMs());
      // The alarm's PendingIntent targets ServiceReceiver itself with CHECK_TASK_STATUS; the last
      // step shows the receiver hands that action on to ReminderService as a started service.
      Intent check = shadowOf(alarm.operation).getSavedIntent();
      assertEquals(ACTION + "CHECK_TASK_STATUS", check.getAction());
      assertEquals(ServiceReceiver.class.getName(), check.getComponent().getClassName());
    }
    new ServiceReceiver().onReceive(app, new Intent(ACTION + "CHECK_TASK_STATUS"));
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(ReminderService.class.getName(), service.getComponent().getClassName());
    assertEquals(ACTION + "CHECK_TASK_STATUS", service.getAction());
  }

  @Test
  public void toggleAndPluginActionsAndOneTimerAtATime() {
    int first = task("Design", 0);
    int second = task("Review", 0);
    // A plugin action whose "action" extra picks toggle, start or stop; the three casings used
    // below all work.
    String plugin = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";

    send(new Intent(plugin).putExtra("action", "Toggle"), first);
    assertTrue(open(first));
    send(ACTION + "TOGGLE_TASK", first);
    assertFalse(open(first));
    send(new Intent(plugin).putExtra("action", "start"), first);
    assertTrue(open(first));

    send(ACTION + "START_TASK", first);
    // START_TASK on a task that is already running sends no new TASK_STARTED, so the count stays
    // at the 2 from the earlier toggle and start.
    assertEquals("already running: not restarted", 2, broadcasts("com.talvenor.time4work.event.TASK_STARTED", first));
    // Only one timer runs at a time: starting the second task stops the first.
    send(ACTION + "START_TASK", second);
    assertFalse("starting another stops the running one", open(first));
    assertTrue(open(second));
    send(new Intent(plugin).putExtra("action", "STOP"), second);
    assertFalse(open(second));

    // commit writes the preference synchronously. With startNotification off, the timer still
    // starts but nothing is posted under the task's notification id.
    Program.preferences.edit().putBoolean("startNotification", false).commit();
    send(ACTION + "START_TASK", first);
    assertTrue(open(first));
    assertNull(shadowOf(notifications).getNotification(first + 576000));
  }

  @Test
  public void timerOverADayIsNotLoggedAndSetDurationReplacesTheMinutes() {
    int id = task("Plan", 0);
    send(new Intent(ACTION + "SET_TASK_DURATION").putExtra("time", 95), id);
    send(ACTION + "START_TASK", id);
    // A check-in two days back is 2880 minutes, above a day's 1440, so the stop adds nothing and
    // today's log keeps its 95.
    checkedInMinutesAgo(id, 2 * 24 * 60);
    send(ACTION + "STOP_TASK", id);
    assertFalse(open(id));
    assertEquals("a day holds at most 1440 minutes", 95, minutesToday(id));

    // SET_TASK_DURATION overwrites today's minutes (95 becomes 20) instead of adding to them, and
    // each call sends one TASK_MODIFIED, hence the count of 2.
    send(new Intent(ACTION + "SET_TASK_DURATION").putExtra("time", 20), id);
    assertEquals(20, minutesToday(id));
    assertEquals(2, broadcasts("com.talvenor.time4work.event.TASK_MODIFIED", id));
  }
}
