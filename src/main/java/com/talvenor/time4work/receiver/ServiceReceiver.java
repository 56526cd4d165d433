/*
 * Receives broadcasts that start, stop or toggle time tracking on a task, set today's logged
 * minutes, and keep an hourly status check scheduled. A Locale/Tasker plug-in action is first
 * rewritten into one of the app's own action strings, and onReceive then dispatches on it.
 * startTask and stopTask both use findActiveTaskId and Program.database, then run the same
 * follow-up steps: save the task, refresh the widget, update the ongoing notification and
 * broadcast TASK_STARTED or TASK_STOPPED, which WearReceiver forwards to a watch. At most one task
 * is checked in at a time, because starting one first stops whichever task is open today.
 */
package com.talvenor.time4work.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.talvenor.time4work.R;
import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Category;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.service.ReminderService;
import com.talvenor.time4work.ui.MainActivity;
import com.talvenor.time4work.ui.Program;
import com.talvenor.time4work.ui.UiHelper;
import com.talvenor.time4work.ui.widget.TaskWidget;

import java.util.Calendar;
import java.util.Date;

public class ServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		// Locale/Tasker plug-in: map the plug-in's action extra onto our own actions
		if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(action)) {
			// The plug-in carries its verb in the "action" extra and matching ignores case; a
			// missing or unknown verb leaves a value that matches none of the branches below, so
			// nothing happens.
			action = intent.getStringExtra("action");
			if ("start".equalsIgnoreCase(action))
				action = "com.talvenor.time4work.action.START_TASK";
			else if ("stop".equalsIgnoreCase(action))
				action = "com.talvenor.time4work.action.STOP_TASK";
			else if ("toggle".equalsIgnoreCase(action))
				action = "com.talvenor.time4work.action.TOGGLE_TASK";
		}
		
		// A missing extra gives 0; START, STOP, TOGGLE and SET_TASK_DURATION all act on this id.
		int taskId = intent.getIntExtra("taskId", 0);
		
		// Alarms do not survive a reboot, so the hourly check is scheduled again here.
		if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
			scheduleHourlyCheck(context);
		} else if ("com.talvenor.time4work.action.SCHEDULE_SERVICES".equals(action)) {
			scheduleHourlyCheck(context);
		} else if ("com.talvenor.time4work.action.CHECK_TASK_STATUS".equals(action)) {
			// The alarm set by scheduleHourlyCheck arrives here, and the work runs in
			// ReminderService. On Android 8+ a background start must use startForegroundService,
			// and ReminderService.onCreate calls startForeground to meet that requirement.
			Intent serviceIntent = new Intent(context, ReminderService.class);
			serviceIntent.setAction("com.talvenor.time4work.action.CHECK_TASK_STATUS");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				context.startForegroundService(serviceIntent);
			else
				context.startService(serviceIntent);
		} else if ("com.talvenor.time4work.action.START_TASK".equals(action)) {
			startTask(context, taskId);
		} else if ("com.talvenor.time4work.action.STOP_TASK".equals(action)) {
			stopTask(context, taskId);
		} else if ("com.talvenor.time4work.action.TOGGLE_TASK".equals(action)) {
			// Toggle decides from the stored task state; an id with no task does nothing.
			Task task = Program.database.getTask(taskId);
			if (task != null) {
				if (task.isOpen())
					stopTask(context, taskId);
				else
					startTask(context, taskId);
			}
		} else if ("com.talvenor.time4work.action.SET_TASK_DURATION".equals(action)) {
			// Replaces, rather than adds to, today's minutes for the task, and a missing "time"
			// extra sets them to 0. A TimeEntry is created when today has none yet.
			int duration = intent.getIntExtra("time", 0);
			Date today = new Date();
			
			TimeEntry log = Program.database.getLog(taskId, today);
			if (log == null) {
				log = new TimeEntry();
				log.taskId = taskId;
				log.date = today;
			}
			
			log.time = duration;
			Program.database.saveLog(log);
			
			// WearReceiver handles this event by sending "/refresh" with the id to the watch.
			Intent modifiedIntent = new Intent("com.talvenor.time4work.event.TASK_MODIFIED");
			modifiedIntent.putExtra("taskId", taskId);
			context.sendBroadcast(modifiedIntent);
		}
	}
	
	/**
	 * Schedules CHECK_TASK_STATUS back to this receiver every hour, first firing one hour from
	 * now. Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
	 * AlarmManager replaces the existing alarm and repeated calls from boot and SCHEDULE_SERVICES
	 * leave a single alarm. Inexact repeating lets the system batch deliveries, and RTC_WAKEUP
	 * wakes the device for them.
	 */
	private static void scheduleHourlyCheck(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, (int) DateUtils.HOUR_IN_MILLIS);
        Intent statusIntent = new Intent(context, ServiceReceiver.class);
        statusIntent.setAction("com.talvenor.time4work.action.CHECK_TASK_STATUS");
        PendingIntent statusPendingIntent = PendingIntent.getBroadcast(context, 0, statusIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), DateUtils.HOUR_IN_MILLIS, statusPendingIntent);
	}
	
	// Returns the id of the task that was checked in today and not checked out yet, or 0
	private static int findActiveTaskId() {
		// Walks rows in cursor order and stops at the first one whose check_in is today and whose
		// check_out is empty, so a task left open since an earlier day is not returned. It returns
		// 0 when no row qualifies, which startTask treats as nothing running. The cursor is closed
		// before returning.
		Cursor cursor = Program.database.queryTaskList(0, -2, false, false, false, 0, 3);
		int taskId = 0;
		while (cursor.moveToNext()) {
		    Date start = Time4WorkDatabase.getDateColumn(cursor, "check_in");
		    Date end = Time4WorkDatabase.getDateColumn(cursor, "check_out");
		    if (end == null && start != null && DateUtils.isToday(start.getTime())) {
				taskId = Time4WorkDatabase.getIntColumn(cursor, "_id");
				break;
		    }
		}
		cursor.close();
		
		return taskId;
	}

	/**
	 * Removes the alert that ReminderService.showNotification posts under the same task.id +
	 * 575000 id, so starting or stopping a task clears its pending reminder.
	 */
	private static void cancelAlertNotification(Context context, int taskId) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.cancel(taskId + 575000);
	}

	/**
	 * Keeps one ongoing notification per task under task.id + 576000, which is separate from the
	 * alert id. For a task that is not open it only cancels that notification, and stopTask relies
	 * on this to remove it.
	 */
	private static void showTaskNotification(Context context, Task task) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		
		if (!task.isOpen()) {
			notificationManager.cancel(task.id + 576000);
			return;
		}
		
		NotificationCompat.Builder builder = createChannel(context);
		builder.setTicker("Started: " + task.name);
		builder.setContentTitle(task.name);
		builder.setContentText("Tap to open Time4Work");
		builder.setSmallIcon(R.drawable.ic_notif_started);
		Category category = Program.database.getCategory(task.categoryId);
		if (category != null && category.icon > 0)
			builder.mLargeIcon = UiHelper.loadIconBitmap(context, "icons", category.icon);
		Date today = new Date();
		int completed = 0;
		TimeEntry log = Program.database.getLog(task.id, today);
		if (log != null)
			completed = log.time;
		// The chronometer counts up from "when", so moving it back by today's logged minutes makes
		// it show the day's total. For example, 30 logged minutes gives now − 1,800,000 ms, and
		// the clock starts at 30:00.
		builder.setWhen(today.getTime() - completed * 60 * 1000);
		builder.mUseChronometer = true;
		// Because it is ongoing and not auto-cancelled, the user cannot swipe it away; only the
		// Stop action or stopTask removes it.
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		
		Intent mainIntent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.mContentIntent = pendingIntent;

		Intent stopIntent = new Intent(context, ServiceReceiver.class);
		stopIntent.setAction("com.talvenor.time4work.action.STOP_TASK");
		// The task-specific data URI makes each task's intent distinct under Intent.filterEquals.
		// With request code 0, this keeps the Stop PendingIntents of different tasks from
		// overwriting one another, while FLAG_CANCEL_CURRENT replaces an older one for the same
		// task.
		stopIntent.setData(Uri.parse("taskId:" + task.id));
		stopIntent.putExtra("taskId", task.id);
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.addAction(R.drawable.ic_notif_stop, "Stop", stopPendingIntent);
		
		Notification notification = builder.build();
		notificationManager.notify(task.id + 576000, notification);
	}

	/**
	 * Called before every builder so that "channel1" exists on Android 8+; creating a channel
	 * again with the same id does not add another. The channel has no sound, and on 8+ channel
	 * settings take precedence over the builder's. ReminderService builds the identical channel.
	 */
	private static NotificationCompat.Builder createChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel("channel1", "All notifications", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
		}
		
		return new NotificationCompat.Builder(context, "channel1");
	}
	
	private static void startTask(Context context, int taskId) {
		// If the task is already running there is nothing to do, and its check-in time is kept.
		int oldTaskId = findActiveTaskId();
		if (oldTaskId == taskId)
			return;
		
		// Only one task is tracked at once, so the open task is stopped and its minutes logged
		// first.
		if (oldTaskId != 0) {
			stopTask(context, oldTaskId);
		}
		
		Task task = Program.database.getTask(taskId);
		if (task == null)
			return;
		
		cancelAlertNotification(context, task.id);
		
		// Clearing checkOut marks the task open, and the new check-in starts the timed segment
		// from now.
		task.checkIn = new Date();
		task.checkOut = null;
		Program.database.updateTask(task);

		// Only subtasks (parentId > 0) call propagateCheckTimes.
		if (task.parentId > 0)
			Program.database.propagateCheckTimes(taskId);
		
        // An explicit broadcast to TaskWidget, so the widget redraws with the new state.
        Intent widgetIntent = new Intent(context, TaskWidget.class);
        widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetIntent.putExtra("taskId", taskId);
        context.sendBroadcast(widgetIntent);

		// The preference only controls showing the notification on start; stopTask always calls
		// showTaskNotification, so an existing notification is still removed.
		boolean startNotification = Program.preferences.getBoolean("startNotification", true);
		if (startNotification)
			showTaskNotification(context, task);
        
        Intent eventIntent = new Intent("com.talvenor.time4work.event.TASK_STARTED");
        eventIntent.putExtra("taskId", taskId);
        context.sendBroadcast(eventIntent);
	}
	
	private static void stopTask(Context context, int taskId) {
		Task task = Program.database.getTask(taskId);
		// A task that is not running has no time to add.
		if (task == null || !task.isOpen())
			return;
		
		cancelAlertNotification(context, taskId);
		
		Date today = new Date();
		task.checkOut = today;
		Program.database.updateTask(task);
		
		TimeEntry log = Program.database.getLog(taskId, today);
		if (log == null) {
			log = new TimeEntry();
			log.taskId = taskId;
			log.date = today;
		}
		
		// Minutes are truncated to whole numbers. A check-in at 09:00:00 and check-out at 10:30:45
		// is 5,445,000 ms, or 90.75 minutes, so 90 are added and the leftover seconds are dropped.
		// The full span since checkIn goes into today's entry; ReminderService moves earlier days'
		// time to yesterday only when its hourly check has run.
		float diff = task.checkOut.getTime() - task.checkIn.getTime();
		int diffMinutes = (int) (diff / (float) DateUtils.SECOND_IN_MILLIS / 60.0F);

		log.time += diffMinutes;
		Program.database.saveLog(log);
		
		if (task.parentId > 0)
			Program.database.propagateCheckTimes(taskId);
		
        Intent widgetIntent = new Intent(context, TaskWidget.class);
        widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetIntent.putExtra("taskId", taskId);
        context.sendBroadcast(widgetIntent);
		
		// Passes the updated task so that showTaskNotification can take its cancel branch.
		showTaskNotification(context, task);
        
        Intent eventIntent = new Intent("com.talvenor.time4work.event.TASK_STOPPED");
        eventIntent.putExtra("taskId", taskId);
        context.sendBroadcast(eventIntent);
	}
}
