package com.talvenor.time4work.data;

import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Dependency;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Category;
import com.talvenor.time4work.model.Expense;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;

import java.util.Calendar;
import java.util.Date;

/**
 * Sample data generator.
 */
public final class SampleDataFactory {

    /**
     * @param name the category name
     * @param icon the icon number
     * @return a new category
     */
    public static Category createCategory(final String name, final int icon) {
        Category category = new Category();
        category.icon = icon;
        category.name = name;
        Program.database.insertCategory(category);
        return category;
    }

    /**
     * @param project the project
     * @param date expense date
     * @param category expense category
     * @param value expense value
     * @param merchant expense merchant
     * @param billable whether expense is billable
     * @return a new expense
     */
    public static Expense createExpense(final Project project, final Date date, final int category, final float value,
            final String merchant, final int billable) {
        Expense record = new Expense();
        record.projectId = project.id;
        record.date = date;
        record.category = category;
        record.value = value;
        record.merchant = merchant;
        record.billable = billable != 0;
        record.notes = "Sample expense";
        Program.database.insertExpense(record);
        return record;
    }

    /**
     * @param categoryId the task category
     * @param name the task name
     * @param startDate task start date
     * @param hours task estimate in hours
     * @param billable whether task is billable
     * @param milestone whether task is a milestone
     * @param progress task progress
     * @param project the project
     * @param parent optional parent task
     * @param predecessor optional predecessor
     * @return a new task
     */
    public static Task createTask(final int categoryId, final String name, final Date startDate, final int hours,
            final boolean billable, final boolean milestone, final int progress, final Project project,
            final Task parent, final Task predecessor) {
        Task task = new Task();
        task.categoryId = categoryId;
        task.name = name;
        task.billable = billable;
        if (billable) {
            // Billable tasks get a rate of 100.
            task.rate = 100.0F;
        }
        task.projectId = project.id;
        // The parent's id, or 0 when there is none.
        task.parentId = (parent == null) ? 0 : parent.id;
        // The estimate is read as work-minutes when dates are laid out: 8 hours give 480, one
        // default work day.
        task.estimatedTime = hours * 60;
        task.startDate = startDate;
        task.progress = progress;
        task.milestone = milestone;
        task.autoScheduled = true;
        Program.database.insertTask(task);

        // Links the new task as source to the predecessor as target; it is created only after
        // insertTask.
        if (predecessor != null) {
            Dependency link = new Dependency();
            link.source = task.id;
            link.target = predecessor.id;
            Program.database.saveDependency(link);
        }
        return task;
    }

    /**
     * Adds a sample time entry.
     * @param task the task
     * @param date the entry's date
     * @param minutes the period length
     * @param status the approval status
     * @return the new time period created
     */
    public static TimeEntry createTimeEntry(final Task task, final Date date, final int minutes, final int status) {
        TimeEntry alarm = new TimeEntry();
        alarm.taskId = task.id;
        alarm.date = date;
        alarm.time = minutes;
        // Billable tasks get the #billable tag, and tasks with an even id get #onsite.
        alarm.notes = "Sample time entry" + (task.billable ? " #billable" : "")
                + ((task.id % 2 == 0) ? " #onsite" : "");
        alarm.status = status;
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
