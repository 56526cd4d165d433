/*
 * Runs ReminderService's status check once per runService call and asserts the alerts it posts,
 * the foreground notification it shows and the repeat time it logs. The service acts only in
 * working hours on weekdays, so localTime first swaps the default time zone for one where the real
 * clock reads the wanted hour; restoreZone puts the real zone back after every test. Tasks are
 * built with dates relative to that local now. Notifications are read back by id, with task alerts
 * under the task id plus 575000.
 */
package com.talvenor.time4work.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The service alerts only on workdays from 9:00 to 21:59 local time, so each test moves
 * the default time zone ahead until the local time now is the hour it needs; the clock is real.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

  private static final long DAY = 24L * 3600 * 1000;
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Captured when the test object is built, before any test changes the default, so restoreZone
   * can put it back.
   */
  private final TimeZone realZone = TimeZone.getDefault();
  private NotificationManager notifications;
  private int projectId;

  @Before
  public void setUp() {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Project project = new Project();
    project.name = "Site";
    // A budget of 10, which the 120 minutes logged at rate 20 in the first test go over,
    // triggering the project alert.
    project.maxCost = 10;
    Program.database.insertProject(project);
    projectId = project.id;
  }

  @After
  public void restoreZone() {
    TimeZone.setDefault(realZone);
  }

  /** Sets a default zone in which it is now hour:xx on a weekday (or weekend); returns now. */
  private Calendar localTime(int hour, boolean weekday) {
    long now = System.currentTimeMillis();
    // Each pass moves local time one hour later than the real zone. The loop has no bound and
    // returns only when both the hour and the weekday-or-weekend condition match, which walking
    // forward through the hours of the week always reaches.
    for (int shift = 0; ; shift++) {
      // Reusing the real zone's id keeps its name, but a SimpleTimeZone built from a raw offset
      // has no daylight-saving rules.
      TimeZone zone = new SimpleTimeZone(realZone.getOffset(now) + shift * 3600000, realZone.getID());
      Calendar local = Calendar.getInstance(zone);
      local.setTimeInMillis(now);
      int day = local.get(Calendar.DAY_OF_WEEK);
      if (local.get(Calendar.HOUR_OF_DAY) == hour && (day != Calendar.SATURDAY && day != Calendar.SUNDAY) == weekday) {
        TimeZone.setDefault(zone);
        return local;
      }
    }
  }

  /** A task with a start and finish date, an estimate, a check-in and a repeat time. */
  private int task(String name, Date start, Date finish, int estimate, Date checkIn, int repeat) {
    Task task = new Task();
    task.name = name;
    task.projectId = projectId;
    task.startDate = start;
    task.finishDate = finish;
    task.estimatedTime = estimate;
    task.checkIn = checkIn;
    task.repeatTime = repeat;
    task.rate = 20;
    Program.database.insertTask(task);
    return task.id;
  }

  private ReminderService runService() {
    Intent check = new Intent(app, ReminderService.class).setAction("com.talvenor.time4work.action.CHECK_TASK_STATUS");
    // A fresh service gets the check action through handleIntent, which runs synchronously, so all
    // alerts and logs exist when this returns.
    return Robolectric.buildIntentService(ReminderService.class, check).create().handleIntent().get();
  }

  /** The text of notification id (a task's alert when id is a task id), or null. */
  private String shown(int id, String key) {
    // Ids below 575000 are taken as task ids and offset; larger ids, such as the project alert's
    // 2131805906, are used as given.
    Notification n = shadowOf(notifications).getNotification(id < 575000 ? id + 575000 : id);
    return n == null ? null : n.extras.getCharSequence(key).toString();
  }

  private String action(int taskId) {
    // The title of the alert's first action button shows whether it offers to start or to stop the
    // task.
    return shadowOf(notifications).getNotification(taskId + 575000).actions[0].title.toString();
  }

  @Test
  public void workdayCheckAlertsClocksOutAndLogsRepeatTime() {
    // Noon on a weekday lies inside the alert window.
    Calendar local = localTime(12, true);
    Date now = local.getTime();
    int overdue = task("Overdue", null, new Date(now.getTime() - 3 * DAY), 0, null, 0);
    // A finish date of now makes the task due today.
    int due = task("Due", null, now, 0, null, 0);
    // An estimate of 60 minutes against the 120 logged below gives "over by 1h".
    int over = task("Over", null, null, 60, null, 0);
    // A start date two days back with no check-in makes the task delayed.
    int late = task("Late", new Date(now.getTime() - 2 * DAY), null, 0, null, 0);
    TimeEntry log = new TimeEntry();
    log.taskId = over;
    log.date = now;
    log.time = 120; // 2 h at rate 20 = 40, over the budget of 10
    Program.database.saveLog(log);
    Calendar yesterday = (Calendar) local.clone();
    // Yesterday at 1:00:00 local time; Calendar is lenient by default, so day 1 minus one rolls
    // back to the end of the previous month.
    yesterday.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE) - 1, 1, 0, 0);
    yesterday.set(Calendar.MILLISECOND, 0);
    int open = task("Open", null, null, 0, yesterday.getTime(), 0);
    // With a repeat time of 45, one run logs 45 minutes for today.
    int daily = task("Daily", null, null, 0, null, 45);

    ReminderService service = runService();
    // The service runs in the foreground with a notification on the channel channel1.
    assertEquals("channel1", shadowOf(service).getLastForegroundNotification().getChannelId());

    String text = Notification.EXTRA_TEXT;
    assertEquals("Overdue", shown(overdue, Notification.EXTRA_TITLE));
    assertEquals("Task is overdue", shown(overdue, text));
    assertEquals("Start", action(overdue));
    assertEquals("Task is due today", shown(due, text));
    assertEquals("Over the estimated time by 1h", shown(over, text));
    assertEquals("Stop", action(over));
    assertEquals("Task is delayed", shown(late, text));
    assertEquals("Site", shown(2131805906, Notification.EXTRA_TITLE));
    assertEquals("Total budget has been exceeded.", shown(2131805906, text));
    assertNotNull(shadowOf(notifications).getNotification(2131805906).getSmallIcon());

    // Clocked out at 23:59:59 yesterday (22 h 59 min) and checked in again at today's 0:00.
    Date today = new Date(yesterday.getTimeInMillis() + 23 * 3600 * 1000);
    // From 1:00 to 23:59 yesterday is 22 h 59 min = 1379 minutes; the log is found one second
    // before today's midnight so it falls on yesterday.
    assertEquals(1379, Program.database.getLog(open, new Date(today.getTime() - 1000)).time);
    assertEquals(today, Program.database.getTask(open).checkIn);
    assertEquals(45, Program.database.getLog(daily, now).time);

    // Alerted tasks and projects are not alerted again the same day.
    notifications.cancelAll();
    runService();
    assertNull(shown(overdue, text));
    assertNull(shown(over, text));
    assertNull(shown(2131805906, text));
    assertEquals(45, Program.database.getLog(daily, now).time);
  }

  @Test
  public void alertsOffStillLogRepeatTimeAndNothingRunsOutOfHours() {
    Date now = localTime(12, true).getTime();
    int overdue = task("Overdue", null, new Date(now.getTime() - 3 * DAY), 0, null, 0);
    int daily = task("Daily", null, null, 0, null, 30);

    // With alerts off, the check still logs repeat time but posts no task alert.
    Program.preferences.edit().putBoolean("enableAlerts", false).commit();
    runService();
    assertNull(shown(overdue, Notification.EXTRA_TEXT));
    assertEquals(30, Program.database.getLog(daily, now).time);

    Program.preferences.edit().putBoolean("enableAlerts", true).commit();
    // Deleting the repeat log lets the out-of-hours runs prove that they log nothing.
    Program.database.deleteLogs(daily);
    // 23:00 on a weekday and then noon on a weekend both lie outside the alert window.
    localTime(23, true);
    runService();
    localTime(12, false);
    runService();
    assertNull(shown(overdue, Notification.EXTRA_TEXT));
    assertNull(Program.database.getLog(daily, now));
  }
}
