/*
 * Home-screen and lock-screen widget that shows one task at a time: its icon, its project and task
 * name, and its time, with buttons to start or stop it and to step to the previous or next task.
 * Every non-null broadcast redraws all instances. onReceive reads the saved task id and turns
 * NEXT_TASK or PREVIOUS_TASK into an offset of 1 or -1. updateWidgets then renders each instance
 * through updateWidgetViews, which writes the id it ended on back to widgetTaskId. onEnabled
 * starts a one-minute repeating alarm so running times keep counting, and onDisabled cancels it
 * with a matching PendingIntent.
 */
package com.talvenor.time4work.ui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.receiver.ServiceReceiver;
import com.talvenor.time4work.ui.MainActivity;
import com.talvenor.time4work.ui.Program;
import com.talvenor.time4work.ui.UiHelper;
import com.talvenor.time4work.util.TimeUtils;
import com.talvenor.time4work.util.WidgetUtils;

import java.util.Date;

public class TaskWidget extends AppWidgetProvider {

    /**
     * Queries the task list, finds the row for taskId (0 means the first row), applies the offset,
     * and fills remoteViews with that task's data and click intents. An empty list shows only the
     * empty-state text and leaves the saved id unchanged.
     */
    private static void updateWidgetViews(Context context, RemoteViews remoteViews,
                                          int appWidgetId, int taskId, int offset) {
        Date currentDate = new Date();
        boolean hideFutureTasks = !Program.preferences.getBoolean("showFutureList", true);
        Cursor tasks = Program.database.queryTaskDetails(currentDate, 0, 0, null, hideFutureTasks, true,
                false, true, true, 0, 1, 0);
        try {
            boolean foundTask;
            boolean running;
            String title;
            int time;
            int icon;
            Date checkIn;
            Date checkOut;

            int totalRecords = tasks.getCount();
            if (totalRecords == 0) {
                remoteViews.setViewVisibility(R.id.imgIcon, View.GONE);
                remoteViews.setViewVisibility(R.id.tvName, View.GONE);
                remoteViews.setViewVisibility(R.id.tvTime, View.GONE);
                remoteViews.setViewVisibility(R.id.imgPrevious, View.GONE);
                remoteViews.setViewVisibility(R.id.imgNext, View.GONE);
                remoteViews.setViewVisibility(R.id.tvEmpty, View.VISIBLE);
                return;
            }

            remoteViews.setViewVisibility(R.id.imgIcon, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.tvName, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.tvTime, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.imgPrevious, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.imgNext, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.tvEmpty, View.GONE);

            foundTask = false;
            // Scans forward until the id matches; with taskId 0 the first row matches at once. If
            // no row matches, the cursor ends past the last row, so the next step rewinds it to
            // the first.
            while (!foundTask && tasks.moveToNext()) {
                if ((taskId == 0) || (Time4WorkDatabase.getIntColumn(tasks, "_id") == taskId)) {
                    foundTask = true;
                }
            }

            if (!foundTask) {  // No previous task
                // Move the cursor to the first record and take that
                tasks.moveToFirst();
                taskId = Time4WorkDatabase.getIntColumn(tasks, "_id");
            }

            // Offsets wrap around. With 3 rows, stepping next from position 2 gives 3, which wraps
            // to 0; stepping previous from 0 gives -1, which wraps to 2.
            if (offset != 0) {
                int newIndex = tasks.getPosition() + offset;
                int maxIndex = tasks.getCount() - 1;
                if (newIndex > maxIndex) {
                    newIndex = 0;
                }
                else if (newIndex  < 0) {
                    newIndex = maxIndex;
                }

                tasks.moveToPosition(newIndex);
                taskId = Time4WorkDatabase.getIntColumn(tasks, "_id");
            }

            checkIn = Time4WorkDatabase.getDateColumn(tasks, "check_in");
            checkOut = Time4WorkDatabase.getDateColumn(tasks, "check_out");

            time = Time4WorkDatabase.getIntColumn(tasks, "time");
            // A task counts as running only if it was checked in today and has no check-out.
            running = (checkOut == null) && (checkIn != null) && DateUtils.isToday(checkIn.getTime());
            running = running && DateUtils.isToday(currentDate.getTime());  // The screen might remain on overnight
            if (running) {
                // Adds the whole minutes elapsed since check-in to the stored time, so a stored 30
                // with a check-in 90 minutes ago shows 120.
                time += (int) ((currentDate.getTime() - checkIn.getTime()) / 1000 / 60);
            }

            if (running) {
                remoteViews.setTextColor(R.id.tvTime, Color.RED);
            }
            else {
                remoteViews.setTextColor(R.id.tvTime, Color.BLACK);
            }

            icon = Time4WorkDatabase.getIntColumn(tasks, "icon");
            // An icon number of 0 or below means no icon, and the image view is hidden instead of
            // loading an asset.
            if (icon > 0) {
                Bitmap bitmap = UiHelper.loadIconBitmap(context, "icons", icon);
                remoteViews.setImageViewBitmap(R.id.imgIcon, bitmap);
            }
            else {
                remoteViews.setViewVisibility(R.id.imgIcon, View.GONE);
            }

            title = Time4WorkDatabase.getStringColumn(tasks, "proj_name");
            title += " - ";
            title += Time4WorkDatabase.getStringColumn(tasks, "name");
            remoteViews.setTextViewText(R.id.tvName, title);

            String timeText = com.talvenor.time4work.util.TimeUtils.formatDuration(time, running);
            // The first h and the first m in the formatted text, if present, are drawn at 70%
            // size, so the unit letters look smaller than the digits.
            Spannable wordToSpan = new SpannableString(timeText);
            int start1 = timeText.indexOf("h");
            int start2 = timeText.indexOf("m");
            if (start1 >= 0) {
                int end = start1 + 1;
                wordToSpan.setSpan(new RelativeSizeSpan(0.7f), start1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (start2 >= 0) {
                int end = start2 + 1;
                wordToSpan.setSpan(new RelativeSizeSpan(0.7f), start2, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            remoteViews.setTextViewText(R.id.tvTime, wordToSpan);

            // The button shows stop while the task runs and start otherwise; the toggle itself
            // goes to ServiceReceiver with the taskId extra.
            int resId = running ? R.drawable.ic_widget_stop : R.drawable.ic_widget_start;
            remoteViews.setImageViewResource(R.id.imgStartStop, resId);

            Intent intent = new Intent(context, MainActivity.class);
            // Each PendingIntent uses appWidgetId as its request code, so every instance keeps
            // separate intents and FLAG_UPDATE_CURRENT refreshes extras only for the same
            // instance.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.pnlWidget, pendingIntent);

            intent = new Intent(context, ServiceReceiver.class);
            intent.setAction("com.talvenor.time4work.action.TOGGLE_TASK");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra("taskId", taskId);
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imgStartStop, pendingIntent);

            intent = new Intent(context, TaskWidget.class);
            intent.setAction("com.talvenor.time4work.action.NEXT_TASK");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imgNext, pendingIntent);

            intent = new Intent(context, TaskWidget.class);
            intent.setAction("com.talvenor.time4work.action.PREVIOUS_TASK");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imgPrevious, pendingIntent);

            // Save the task id
            SharedPreferences.Editor e = Program.preferences.edit();
            // Saving here makes the stepped-to task the starting point for the next tap, alarm
            // tick or system update.
            e.putInt("widgetTaskId", taskId);
            e.commit();
        }
        finally {
            tasks.close();
        }
    }

    /**
     * Every instance is rendered from the same taskId and offset, so all instances land on the
     * same task. On API 17 and later, a lock-screen instance gets the keyguard layout.
     */
    private static void updateWidgets(Context context, int[] appWidgetIds, int taskId, int offset) {
        for (int appWidgetId : appWidgetIds) {
            boolean usesKeyguardWidget = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    WidgetUtils.isKeyguardWidget(context, appWidgetId);
            int layoutId = usesKeyguardWidget ? R.layout.widget_keyguard : R.layout.widget_home;
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);

            updateWidgetViews(context, remoteViews, appWidgetId, taskId, offset);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Cancel the periodic widget update alarm
        Intent intent = new Intent(context, TaskWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Request code 0, the same component and the same action make this match the PendingIntent
        // built in onEnabled, which lets cancel find the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pendingIntent);

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        // Set up an alarm to update the widget every minute
        Intent intent = new Intent(context, TaskWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device. A first trigger at time 1 is already in the past, so the
        // alarm fires at once and then every 60000 ms.
        mgr.setRepeating(AlarmManager.RTC, 1, 60L * 1000, pendingIntent);

        super.onEnabled(context);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            ComponentName thisWidget = new ComponentName(context, TaskWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // A taskId extra, when present, takes priority over the saved id.
            int taskId = Program.preferences.getInt("widgetTaskId", 0);
            taskId = intent.getIntExtra("taskId", taskId);

            int offset = 0;
            // Any other action, including the periodic update alarm, redraws with offset 0.
            if ("com.talvenor.time4work.action.NEXT_TASK".equals(action)) {
                offset = 1;
            }
            else if ("com.talvenor.time4work.action.PREVIOUS_TASK".equals(action)) {
                offset = -1;
            }

            updateWidgets(context, appWidgetIds, taskId, offset);
        }

        // The base class still dispatches its standard actions to callbacks such as onEnabled,
        // onDisabled and onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // System updates keep showing the saved task without stepping.
        int taskId = Program.preferences.getInt("widgetTaskId", 0);
        updateWidgets(context, appWidgetIds, taskId, 0);
    }
}
