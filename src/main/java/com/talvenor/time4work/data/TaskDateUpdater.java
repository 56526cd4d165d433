package com.talvenor.time4work.data;

import android.database.Cursor;

import com.talvenor.time4work.model.Dependency;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.ui.Program;

import java.util.Calendar;
import java.util.Date;

/**
 * Static helper rescheduling task dates along their dependencies within working hours.
 */
public final class TaskDateUpdater {

    /**
     * Recomputes the dates of the tasks depending on the given task.
     * @param taskId the task id.
     * @param dayMinutes the number of minutes per work day.
     * @param skipDaysOff whether to skip the non-working days of the calendar.
     * @param skipWeekends whether to skip weekends.
     * @return the number of updated tasks.
     */
    private static int updateDependentDates(int taskId, int dayMinutes, boolean skipDaysOff, boolean skipWeekends) {
        // Get successors
        int updated = 0;
        Date successorStart, successorEnd;
        Cursor childCursor = Program.database.queryDependencies(0, taskId);
        while (childCursor.moveToNext()) {
            successorStart = null;
            successorEnd = null;
            int dependentTaskId = Time4WorkDatabase.getIntColumn(childCursor, "task_id");
            int type = Time4WorkDatabase.getIntColumn(childCursor, "type");
            Task dependentTask = Program.database.getTask(dependentTaskId);
            // The estimate is the task's duration in work-minutes.
            int lag = dependentTask.estimatedTime;
            // Only consider active tasks and subtasks
            if (dependentTask.autoScheduled) {
                switch (type) {
                    // Type 1 starts at the latest predecessor finish, aligned to working hours.
                    // Type 2 starts at the latest predecessor start. Types 4 and 3 end there and
                    // subtract the duration backward.
                    case Dependency.Types.FINISH_TO_START:
                        successorStart = Program.database.getLatestDependencyFinish(dependentTaskId);
                        // Align the start to working hours
                        successorStart = offsetWorkingTime(successorStart, 0, dayMinutes, skipDaysOff, skipWeekends);
                        // Add duration in working time
                        successorEnd = offsetWorkingTime(successorStart, lag, dayMinutes, skipDaysOff, skipWeekends);
                        break;
                    case Dependency.Types.START_TO_START:
                        successorStart = Program.database.getLatestDependencyStart(dependentTaskId);
                        // Add duration in working time
                        successorEnd = offsetWorkingTime(successorStart, lag, dayMinutes, skipDaysOff, skipWeekends);
                        break;
                    case Dependency.Types.START_TO_FINISH:
                        successorEnd = Program.database.getLatestDependencyStart(dependentTaskId);
                        // Subtract duration in working time
                        successorStart = offsetWorkingTime(successorEnd, -lag, dayMinutes, skipDaysOff, skipWeekends);
                        break;
                    case Dependency.Types.FINISH_TO_FINISH:
                        successorEnd = Program.database.getLatestDependencyFinish(dependentTaskId);
                        // Subtract duration in working time
                        successorStart = offsetWorkingTime(successorEnd, -lag, dayMinutes, skipDaysOff, skipWeekends);
                        break;
                }
                // Any other type leaves both dates null: nothing is written, but the cascade below
                // still runs.
                if (successorStart != null) {
                    // Writes only on a real change, so the returned count covers changed tasks
                    // only.
                    if (dependentTask.startDate == null || !dependentTask.startDate.equals(successorStart)
                            || dependentTask.finishDate == null || !dependentTask.finishDate.equals(successorEnd)) {
                        dependentTask.startDate = successorStart;
                        dependentTask.finishDate = successorEnd;
                        Program.database.updateTask(dependentTask);
                        updated++;
                    }
                }
                // Cascade recursively through subsequent dependencies
                updated += updateDependentDates(dependentTaskId, dayMinutes, skipDaysOff, skipWeekends);
            }
        }
        childCursor.close();
        return updated;
    }

    /**
     * Recomputes the dates of the project's tasks and their dependencies.
     * @param projectId the project ID.
     * @param skipWeekends whether the computation should skip weekends.
     * @return the number of updated tasks.
     */
    public static int layoutTasks(final int projectId, boolean skipWeekends) {
        int updated = 0;
        Date selectedDate, dependentDate;
        int dayMinutes = Program.database.getProject(projectId).maxTimeDay;
        // Zero would make the modulo in offsetWorkingTime throw ArithmeticException, so 480 (8
        // hours) is used instead.
        if (dayMinutes == 0) {
            dayMinutes = 480;
        }
        for (int masterId : Program.database.getProjectDependentTaskIds(projectId)) {
            Task masterTask = Program.database.getTask(masterId);
            if (masterTask.startDate != null) {
                // Start at 8:00 on the task's day, unless a link has placed it (auto-scheduled,
                // with a predecessor): then it keeps the start updateDependentDates gave it.
                Calendar timeEnd = Calendar.getInstance();
                timeEnd.setTime(masterTask.startDate);
                timeEnd.set(Calendar.HOUR_OF_DAY, 8);
                timeEnd.set(Calendar.MINUTE, 0);
                timeEnd.set(Calendar.SECOND, 0);
                timeEnd.set(Calendar.MILLISECOND, 0);
                boolean placedByLink = masterTask.autoScheduled && Program.database.getLatestDependencyStart(masterId) != null;
                selectedDate = placedByLink ? masterTask.startDate : timeEnd.getTime();
                dependentDate = masterTask.finishDate;
                // Only selected tasks with a positive level get a recomputed end. Otherwise the
                // stored deadline is kept.
                if (masterTask.autoScheduled && masterTask.estimatedTime > 0) {
                    // Offset the task based upon its recorded level, counting weekends and holidays
                    dependentDate = offsetWorkingTime(selectedDate, masterTask.estimatedTime, dayMinutes, true, skipWeekends);
                }
                // Determine whether a change occurred
                if (masterTask.startDate == null || !masterTask.startDate.equals(selectedDate)
                        || masterTask.finishDate == null || !masterTask.finishDate.equals(dependentDate)) {
                    masterTask.startDate = selectedDate;
                    masterTask.finishDate = dependentDate;
                    Program.database.updateTask(masterTask);
                    updated++;
                }
                if (dependentDate != null) {
                    // Update all dependencies recursively
                    updated += updateDependentDates(masterId, dayMinutes, true, skipWeekends);
                }
            }
        }
        return updated;
    }

    /**
     * Offsets a calendar event with respect to a baseline date taking into account working hours.
     * @param baseline the initial datetime.
     * @param delta the start to finish gap in work-minutes.
     * @param dayMinutes the number of work minutes in a day.
     * @param skipDaysOff a flag indicating whether to skip the non-working days of the calendar.
     * @param skipWeekends a flag indicating whether to skip weekends (only with skipDaysOff).
     * @return the trimmed working time.
     */
    private static Date offsetWorkingTime(Date baseline, int delta, int dayMinutes,
            boolean skipDaysOff, boolean skipWeekends) {
        // Separate initial delta into hours and days
        int deltaSign = delta < 0 ? -1 : 1;
        // Example: delta 600 with 480 per day gives 1 day plus 120 minutes. Delta -600 gives 1 day
        // plus -120 minutes, with sign -1.
        int deltaDays = (int) Math.floor((float) Math.abs(delta) / dayMinutes);
        int deltaTime = (Math.abs(delta) % dayMinutes) * deltaSign;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(baseline);
        calendar.add(Calendar.MINUTE, deltaTime);
        // Spill over exceeding work hours to the next day from 8:00 am
        int endMinuteOfDay = 8 + (dayMinutes / 60);
        // With a 16:00 end, 17:30 becomes 9:30 on the following working day.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= endMinuteOfDay) {
            deltaDays += deltaSign;
            calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - endMinuteOfDay + 8);
        } else
        // Otherwise, at or before 8:00, reduce to the previous day
        if (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) <= 8 * 60) {
            deltaDays -= deltaSign;
            calendar.set(Calendar.HOUR_OF_DAY, endMinuteOfDay - (8 - calendar.get(Calendar.HOUR_OF_DAY)));
        }
        // Shift by the remaining whole working days
        return (deltaDays == 0) ? calendar.getTime() : Program.database.addWorkingDays(calendar.getTime(),
                deltaDays * deltaSign, skipDaysOff, skipWeekends);
    }

}
