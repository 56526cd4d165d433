package com.talvenor.time4work.data;

import com.talvenor.time4work.model.Alarm;
import com.talvenor.time4work.model.Dependency;
import com.talvenor.time4work.model.Job;
import com.talvenor.time4work.model.Link;
import com.talvenor.time4work.model.Record;
import com.talvenor.time4work.model.WorkDay;
import com.talvenor.time4work.ui.Program;

import java.util.Calendar;
import java.util.Date;

/**
 * Sample data generator.
 */
public final class SampleDataFactory {

    /**
     * @param name the category name
     * @param weight the weight
     * @return a new category
     */
    public static Link createCategory(final String name, final int weight) {
        Link category = new Link();
        category.weight = weight;
        category.name = name;
        Program.database.insertCategory(category);
        return category;
    }

    /**
     * @param workDay the workday
     * @param date expense date
     * @param category expense category
     * @param value expense value
     * @param merchant expense merchant
     * @param billable whether expense is billable
     * @return a new expense
     */
    public static Record createExpense(final WorkDay workDay, final Date date, final int category, final float value,
            final String merchant, final int billable) {
        Record record = new Record();
        // Expense values are stored in Record fields: position holds the project, done the billable
        // flag, level the category, hours the amount and color the merchant.
        record.position = workDay.dayId;
        record.startDate = date;
        record.level = category;
        record.hours = value;
        record.color = merchant;
        record.done = billable != 0;
        record.title = "Sample expense";
        Program.database.insertExpense(record);
        return record;
    }

    /**
     * @param kind the job kind
     * @param name the job name
     * @param date job date
     * @param rate job rate
     * @param milestone whether job is a milestone
     * @param category whether job is a category
     * @param progress job progress
     * @param workDay the work day
     * @param predecessor optional predecessor
     * @param history optional history item
     * @return a new job
     */
    public static Job createTask(final int kind, final String name, final Date date, final int rate,
            final boolean milestone, final boolean category, final int progress, final WorkDay workDay,
            final Job predecessor, final Job history) {
        Job task = new Job();
        task.kind = kind;
        task.name = name;
        task.milestone = milestone;
        if (milestone) {
            // Milestones get a cost of 100.
            task.cost = 100.0F;
        }
        // The duration field holds the work day's id.
        task.duration = workDay.dayId;
        // Priority holds the predecessor's order, or 0 when there is none.
        task.priority = (predecessor == null) ? 0 : predecessor.order;
        // Level is read as work-minutes when dates are laid out: a rate of 8 gives 480, one
        // default work day.
        task.level = rate * 60;
        task.actualEnd = date;
        task.progress = progress;
        task.collapsed = category;
        task.selected = true;
        Program.database.insertTask(task);

        // Links the new task as source to the history item as target; it is created only after
        // insertTask.
        if (history != null) {
            Dependency link = new Dependency();
            link.source = task.order;
            link.target = history.order;
            Program.database.saveDependency(link);
        }
        return task;
    }

    /**
     * Adds a sample time entry.
     * @param task the task
     * @param startDate the period start date
     * @param minutes the period length
     * @param status the approval status
     * @return the new time period created
     */
    public static Alarm createTimeEntry(final Job task, final Date startDate, final int minutes, final int status) {
        Alarm alarm = new Alarm();
        alarm.minute = task.order;
        alarm.date = startDate;
        // Repeat holds minutes, as the Log table does.
        alarm.repeat = minutes;
        // Milestones get the #billable tag, and tasks with an even order get #onsite.
        alarm.label = "Sample time entry" + (task.milestone ? " #billable" : "")
                + ((task.order % 2 == 0) ? " #onsite" : "");
        alarm.kind = status;
        Program.database.saveLog(alarm);
        return alarm;
    }

    /**
     * Adds the given number of days to the given date.
     * @param date the base date
     * @param count number of days to shift forward (positive) or backward (negative)
     * @return the shifted date
     */
    public static Date addDays(final Date date, final int count) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add rolls over month and year boundaries: January 31 plus 1 gives February 1.
        cal.add(Calendar.DAY_OF_MONTH, count);
        return cal.getTime();
    }

}
