/*
 * Runs the hourly checks triggered by ServiceReceiver's alarm, handling each intent in turn on the
 * IntentService worker thread. It does nothing at hours 22–8, on Saturdays and Sundays, or on days
 * for which hasCalendarDay is true. Otherwise, when alerts are enabled, it splits task segments
 * left open overnight, raises at most one alert per task per day (overdue, due today, over
 * estimate or delayed), and then raises a daily alert per project whose budget is exceeded.
 * Whether or not alerts are on, it logs repeat_time for repeating tasks with no time. Alert
 * notifications carry Start or Stop actions that go back to ServiceReceiver.
 */
package com.talvenor.time4work.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.talvenor.android.util.DateUtils2;
import com.talvenor.time4work.R;
import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Category;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.util.TimeUtils;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.receiver.ServiceReceiver;
import com.talvenor.time4work.ui.MainActivity;
import com.talvenor.time4work.ui.Program;
import com.talvenor.time4work.ui.UiHelper;
import com.splunk.mint.Mint;

import java.util.Calendar;
import java.util.Date;

public class ReminderService extends IntentService {
	public ReminderService() {
		super(null);
	}
    /**
     * Creates an IntentService.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public ReminderService(String name) {
        super(name);
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// ServiceReceiver starts this service with startForegroundService on Android 8+, which
		// requires startForeground to be called soon after; id 1 and a bare notification on
		// channel1 meet that requirement for the life of the service.
		startForeground(1, createChannel(this).build());
		Log.d("Time4Work", "ReminderService started");
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
		Log.d("Time4Work", "ReminderService stopped");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// We don't care which intent this is, we'll always run the periodic checks
		if (intent == null)
			return;
		
		// Check options
		boolean enableAlerts = Program.preferences.getBoolean("enableAlerts", true);
		
		// Check the time of day and if this is a workday
		Calendar calendar = Calendar.getInstance();
		// HOUR_OF_DAY runs from 0 to 23, so hours 22–23 and 0–8 count as early. At 21:45 the
		// checks run; at 08:59 they do not.
		boolean isEarly = (calendar.get(Calendar.HOUR_OF_DAY) > 21 || calendar.get(Calendar.HOUR_OF_DAY) < 9);
		boolean isNonWorkday = Program.database.hasCalendarDay(calendar.getTime()) ||
			calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ||
			calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
		
		// Don't alert them before 9:00 AM, from 10:00 PM on or on non-workdays
		if (!isEarly && !isNonWorkday) {
			// Run periodic checks on a task basis
		    if (enableAlerts) {
		    	Log.d("Time4Work", "Checking task statuses");
		    	// The rounding preference is stored as text, and the parsed precision is applied
		    	// to every total_time below through TimeUtils.roundUpToMinutes.
		    	int precision = Integer.parseInt(Program.preferences.getString("rounding", "0"));
			    
			    Cursor cursor = null;
			    try {
			    	// today is captured before day is moved back. For a run on Tuesday at 10:15,
			    	// yesterday becomes Monday 23:59:59 (keeping the current milliseconds) and
			    	// newStart, one second later, is Tuesday 00:00:00; together they bound an
			    	// overnight segment.
			    	Calendar day = Calendar.getInstance();
			    	Date today = day.getTime();
			    	
			    	day.add(Calendar.DAY_OF_MONTH, -1);
			    	day.set(Calendar.HOUR_OF_DAY, 23);
			    	day.set(Calendar.MINUTE, 59);
			    	day.set(Calendar.SECOND, 59);
			    	Date yesterday = day.getTime();
			    	day.add(Calendar.SECOND, 1);
			    	Date newStart = day.getTime();
			    	
					cursor = Program.database.queryTaskDetails(today, 0, -1, null, false, true, false, true, true, 0, 1, 0);
					while (cursor.moveToNext()) {
						int taskId = Time4WorkDatabase.getIntColumn(cursor, "_id");
						Date checkIn = Time4WorkDatabase.getDateColumn(cursor, "check_in");
						Date checkOut = Time4WorkDatabase.getDateColumn(cursor, "check_out");
						int minutesSpent = Time4WorkDatabase.getIntColumn(cursor, "time");
						int estimatedTime = Time4WorkDatabase.getIntColumn(cursor, "estimated_time");
						Date finishDate = Time4WorkDatabase.getDateColumn(cursor, "finish_date");
						Date startDate = Time4WorkDatabase.getDateColumn(cursor, "start_date");
						int totalTime = Time4WorkDatabase.getIntColumn(cursor, "total_time");
						int totalRoundedTime = TimeUtils.roundUpToMinutes(totalTime, precision);
						Date lastAlert = Time4WorkDatabase.getDateColumn(cursor, "last_warning");
						int progress = Time4WorkDatabase.getIntColumn(cursor, "progress");
						boolean onHold = Time4WorkDatabase.getBooleanColumn(cursor, "on_hold");
						
						if (onHold)
							continue;
						// Because lastWarning is set below only when a notice goes out, this check
						// limits each task to one alert per day. Tasks on hold are never alerted.
						if (lastAlert != null && DateUtils.isToday(lastAlert.getTime()))
							continue;
						
						Task job = Program.database.getTask(taskId);
						// Check for unclosed tasks
						if (checkOut == null && checkIn != null) {
						    // A segment opened before today is closed at the end of yesterday: the
						    // minutes from checkIn to 23:59:59 are added to yesterday's entry, and
						    // the check-in moves to midnight. For example, a check-in on Monday at
						    // 17:00:00 gives 25,199,000 ms, or 419.98, so 419 minutes are added. A
						    // segment begun two or more days earlier is credited entirely to
						    // yesterday. The task stays open, so a later stopTask counts only
						    // today's part.
						    if (!DateUtils.isToday(checkIn.getTime())) {
						    	// Clock out at end of day
						    	TimeEntry log = Program.database.getLog(taskId, yesterday);
						    	if (log == null) {
						    		log = new TimeEntry();
						    		log.taskId = taskId;
						    		log.date = yesterday;
						    	}
								float diff = yesterday.getTime() - checkIn.getTime();
								int diffMinutes = (int) (diff / (float) DateUtils.SECOND_IN_MILLIS / 60.0F);
								
								log.time += diffMinutes;
						    	Program.database.saveLog(log);

						    	// Start a new segment for today
						    	job.checkIn = newStart;
						    	Program.database.updateTask(job);
						    	checkIn = newStart;
						    }
						    
							float diff = today.getTime() - checkIn.getTime();
							int newMinutes = minutesSpent + (int) (diff / (float) DateUtils.SECOND_IN_MILLIS / 60.0F);
							newMinutes = TimeUtils.roundUpToMinutes(newMinutes, precision);
						}
						
						boolean wasNotify = false;
						
						// Only the first matching condition fires, in this order: overdue, due
						// today, over estimate, then delayed. The last argument picks the button,
						// where 1 offers Start and 2 offers Stop.
						if (Task.isLate(finishDate, today)) {
							String message = getString(R.string.task_is_overdue);
								
							wasNotify = true;
							notifyAlert(job, job.name, message, 1);
						} else if (finishDate != null && DateUtils2.compareDays(finishDate, today) == 0) {
							String message = getString(R.string.task_is_due_today);
							
							wasNotify = true;
							notifyAlert(job, job.name, message, 1);
						} else if (estimatedTime > 0 && totalRoundedTime > estimatedTime) {
							int diffMinutes = totalRoundedTime - estimatedTime;
							String message = getString(R.string.over_estimated_time_by_) + TimeUtils.formatDuration(diffMinutes, false);

							wasNotify = true;
							notifyAlert(job, job.name, message, 2);
						} else if (Task.isLate(totalRoundedTime, progress, startDate, today)) {
							String message = getString(R.string.task_is_delayed);
								
							wasNotify = true;
							notifyAlert(job, job.name, message, 1);
						}
						
						// The isToday check on last_warning reads this stamp on later hourly runs
						// the same day.
						if (wasNotify) {
							job.lastWarning = today;
							Program.database.updateTask(job);
						}
					}
			    } catch (Exception ex) {
					Log.e("Time4Work", "Error in ReminderService", ex);
					Mint.logException(ex);
			    }  finally {
			    	if (cursor != null)
			    		cursor.close();
			    }
			    
			    // Budget checks run only when alerts are enabled.
			    checkBudgets();
		    }

		    // Log tasks with no time
		    Date today = new Date();
		    // This step is outside enableAlerts but still limited to working hours and workdays. A
		    // task with repeat_time > 0, a time column of 0 and not on hold gets a new TimeEntry
		    // of repeat_time minutes dated today.
		    Cursor cursor = Program.database.queryTaskDetails(today, 0, 0, null, true, true, true, true, true, 0, 1, 0);
			while (cursor.moveToNext()) {
				int repeatTime = Time4WorkDatabase.getIntColumn(cursor, "repeat_time");
				int minutesSpent = Time4WorkDatabase.getIntColumn(cursor, "time");
				boolean onHold = Time4WorkDatabase.getBooleanColumn(cursor, "on_hold");
				
				if (repeatTime > 0 && minutesSpent == 0 && !onHold) {
					int taskId = Time4WorkDatabase.getIntColumn(cursor, "_id");
			    	TimeEntry log = new TimeEntry();
			    	log.taskId = taskId;
			    	log.date = today;
			    	log.time = repeatTime;
			    	Program.database.saveLog(log);
			    }
			}
			
			cursor.close();
		}
	}
	
	/**
	 * Reads project totals at the same rounding precision, skipping archived projects and those
	 * already warned today. It alerts only when max_cost is positive and total_cost exceeds it, so
	 * a max_cost of 0 turns the check off. All budget alerts share one fixed notification id, so
	 * each new one replaces the previous one and only the last project alerted in a run stays
	 * visible. The project's lastWarning is then set to today.
	 */
	private void checkBudgets() {
	    Log.d("Time4Work", "Checking project statuses");
		Date today = new Date();
		int precision = Integer.parseInt(Program.preferences.getString("rounding", "0"));
		Cursor cursor = null;
		try {
			cursor = Program.database.queryProjectsWithTotals(precision);
			while (cursor.moveToNext()) {
				int projectId = Time4WorkDatabase.getIntColumn(cursor, "_id");
				String projectName = Time4WorkDatabase.getStringColumn(cursor, "name");
				float maxCost = Time4WorkDatabase.getFloatColumn(cursor, "max_cost");
				Date lastAlert = Time4WorkDatabase.getDateColumn(cursor, "last_warning");
				boolean archived = Time4WorkDatabase.getBooleanColumn(cursor, "archived");
				float totalCost = Time4WorkDatabase.getFloatColumn(cursor, "total_cost");
				if (archived)
					continue;
				if (lastAlert != null && DateUtils.isToday(lastAlert.getTime()))
					continue;
				
				Project project = Program.database.getProject(projectId);
				
				String message = null;
				if (maxCost > 0 && totalCost > maxCost)
				    message = "Total budget has been exceeded.";
				
				if (message != null) {
					NotificationCompat.Builder builder = createChannel(this);
					builder.setTicker("Time4Work");
					builder.setContentTitle(projectName);
					builder.setContentText(message);
					builder.setSmallIcon(R.drawable.ic_notif_limit);
					// DEFAULT_ALL requests sound, vibration and lights, but on Android 8+ the
					// silent channel1 decides instead.
					builder.setDefaults(Notification.DEFAULT_ALL);
					builder.setAutoCancel(true);
					
					Intent mainIntent = new Intent(this, MainActivity.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.mContentIntent = pendingIntent;
					
					Notification notification = builder.build();
				    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
				    notificationManager.notify(2131805906, notification);
				    
				    project.lastWarning = today;
				    Program.database.updateProject(project);
				}
			}
		} catch (Exception ex) {
			Log.e("Time4Work", "Error in ReminderService", ex);
			Mint.logException(ex);
	    }  finally {
	    	if (cursor != null)
	    		cursor.close();
	    }
	}

	/**
	 * Uses the same channel id and settings as ServiceReceiver.createChannel, so both classes post
	 * to one channel.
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

	/**
	 * Besides the notification, this broadcasts ALERT with the title and message to any receiver
	 * registered for that action.
	 */
	private void notifyAlert(Task job, String title, String message, int action) {
		showNotification(job, title, message, action);
		
		Intent alertIntent = new Intent("com.talvenor.time4work.event.ALERT");
		alertIntent.putExtra("title", title);
		alertIntent.putExtra("message", message);
		sendBroadcast(alertIntent);
	}
	
	// action: 1 adds a "Start" button, 2 adds a "Stop" button
	private void showNotification(Task task, String title, String message, int action) {
		NotificationCompat.Builder builder = createChannel(this);
		builder.setTicker("Time4Work");
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setSmallIcon(R.drawable.ic_notif_limit);
		Category category = Program.database.getCategory(task.categoryId);
		// A large icon is loaded only when the category has a positive icon index.
		if (category != null && category.icon > 0)
			builder.mLargeIcon = UiHelper.loadIconBitmap(this, "icons", category.icon);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);
		
		// Each action is added to the WearableExtender as well, so the watch shows the same
		// button.
		NotificationCompat.WearableExtender style = new NotificationCompat.WearableExtender();
		
		Intent mainIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.mContentIntent = pendingIntent;
		
		if (action == 1) {
			Intent startIntent = new Intent(this, ServiceReceiver.class);
			startIntent.setAction("com.talvenor.time4work.action.START_TASK");
			// The per-task data URI keeps the PendingIntents of different tasks apart even though
			// they share request code 0, and FLAG_CANCEL_CURRENT replaces an older one for the
			// same task.
			startIntent.setData(Uri.parse("taskId:" + task.id));
			startIntent.putExtra("taskId", task.id);
			PendingIntent startPendingIntent = PendingIntent.getBroadcast(this, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationCompat.Action startAction = new NotificationCompat.Action.Builder(R.drawable.ic_notif_start, "Start", startPendingIntent).build();
			builder.addAction(startAction);
			style.addAction(startAction);
		} else if (action == 2) {
			Intent stopIntent = new Intent(this, ServiceReceiver.class);
			stopIntent.setAction("com.talvenor.time4work.action.STOP_TASK");
			stopIntent.setData(Uri.parse("taskId:" + task.id));
			stopIntent.putExtra("taskId", task.id);
			PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(R.drawable.ic_notif_stop, "Stop", stopPendingIntent).build();
			builder.addAction(stopAction);
			style.addAction(stopAction);
		}
		
		builder.extend(style);
		
		Notification notification = builder.build();
	    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
	    // Posted under task.id + 575000, the id that ServiceReceiver.cancelAlertNotification
	    // clears when the task starts or stops; a newer alert for the same task replaces the older
	    // one.
	    notificationManager.notify(task.id + 575000, notification);
	}
}
