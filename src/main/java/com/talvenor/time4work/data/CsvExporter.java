/*
 * Writes expenses, tasks or time entries from the app database to a CSV file with a fixed name in
 * the external storage root, one line per cursor row under a header line. Each export method
 * follows the same steps: check that the storage folder is writable, open a buffered writer, write
 * the header, walk a cursor from Program.database, format each column, then close the cursor and
 * the writer. An IOException is logged and makes the method return null. Text fields pass through
 * quote so commas and quotes stay inside their column, and integer status codes pass through
 * statusName.
 */
package com.talvenor.time4work.data;

import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.ui.Program;
import com.talvenor.time4work.util.TimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Data exporter to CSV files.
 */
public final class CsvExporter {

    /**
     * Exports expense details to a CSV file.
     * @param categoryNames the category names.
     * @param categoryNums the category IDs
     * @return the exported file path.
     */
    public static String exportExpenses(String[] categoryNames, String[] categoryNums) {
        // The path is null when storage is not writable or writing the file failed.
        String filePath = null;
        // The short date style follows the device locale, so the layout of every date column
        // varies from one device to another rather than being a fixed machine format.
        try {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

            // Open a CSV file for writing
            File folder = Environment.getExternalStorageDirectory();
            if (folder.canWrite()) {
                filePath = folder + "/t4w_expenses.csv";
                // FileWriter without an append flag truncates an existing file, so each export
                // replaces the previous t4w_expenses.csv.
                FileWriter writer = new FileWriter(filePath);
                BufferedWriter out = new BufferedWriter(writer);

                // Write the column headers
                out.append("Date,Project,Type,Value,Currency,Rate,Merchant,Billable,Status,Notes");
                // newLine writes the platform line separator, and every data row below ends the
                // same way.
                out.newLine();

                // Add expense lines
                Cursor expenseCursor = Program.database.queryExpenses(0, null, null, null);
                // queryExpenses is called with 0 and three nulls; the loop writes exactly one CSV
                // line per cursor row, with ten fields in header order.
                while (expenseCursor.moveToNext()) {
                    Date expenseDate = Time4WorkDatabase.getDateColumn(expenseCursor, "date");
                    String projectName = Time4WorkDatabase.getStringColumn(expenseCursor, "proj_name");
                    String notes = Time4WorkDatabase.getStringColumn(expenseCursor, "notes");
                    int status = Time4WorkDatabase.getIntColumn(expenseCursor, "status");
                    float value = Time4WorkDatabase.getFloatColumn(expenseCursor, "value");
                    String currency = Time4WorkDatabase.getStringColumn(expenseCursor, "currency");
                    String merchant = Time4WorkDatabase.getStringColumn(expenseCursor, "merchant");
                    boolean billable = Time4WorkDatabase.getBooleanColumn(expenseCursor, "billable");
                    float rate = Time4WorkDatabase.getFloatColumn(expenseCursor, "rate");
                    int category = Time4WorkDatabase.getIntColumn(expenseCursor, "category");
                    // The category column holds an id. Its name is found by parsing each
                    // categoryNums entry as an int and taking the categoryNames entry at the same
                    // index, so the two arrays must be parallel. With categoryNums {"1","4"} and
                    // category 4, the loop stops at c = 1 and takes categoryNames[1]; with no
                    // match catName stays null.
                    String catName = null;
                    for (int c = 0; c < categoryNums.length; c++) {
                        if (Integer.parseInt(categoryNums[c]) == category) {
                            catName = categoryNames[c];
                            break;
                        }
                    }
                    // Add columns
                    out.append(dateFormat.format(expenseDate)).append(",");
                    out.append(quote(projectName)).append(",");
                    out.append(quote(catName)).append(",");
                    out.append(String.valueOf(value)).append(",");
                    // A null currency becomes an empty field; currency is written without passing
                    // through quote.
                    out.append((currency == null) ? "" : currency).append(",");
                    // A rate of 0 or below leaves the field empty, so only positive rates appear.
                    out.append((rate > 0) ? String.valueOf(rate) : "").append(",");
                    out.append((merchant == null) ? "" : quote(merchant)).append(",");
                    out.append((billable) ? "Y" : "N").append(",");
                    out.append(statusName(status)).append(",");
                    // Newlines in notes become spaces before quoting, because quote handles commas
                    // and quotes but not line breaks, and a line break would split the record over
                    // two CSV lines.
                    out.append((notes == null) ? "" : quote(notes.replaceAll("\n", " ")));
                    out.newLine();
                }
                // out.close flushes the buffer and closes the FileWriter it wraps, so the rows
                // reach the file here.
                expenseCursor.close();

                // Close the file
                out.close();
                writer.close();
            }
        } catch (IOException e) {
            // Only IOException is caught; the message is logged and filePath is reset so a partly
            // written file is not reported as exported.
            Log.e("Time4Work", "Could not write file " + e.getMessage());
            filePath = null;
        }
        return filePath;
    }

    /**
     * Exports task details to a CSV file.
     * @return the exported file path.
     */
    public static String exportTasks(int minutesToRound) {
        // Follows the same steps as exportExpenses with its own file name, header and cursor;
        // minutesToRound goes both to the query and to the rounding of total_time below.
        String filePath = null;
        try {
            // The current moment is passed to queryTaskDetails as its date argument.
            Date today = new Date();
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

            // Open a CSV file for writing
            File folder = Environment.getExternalStorageDirectory();
            if (folder.canWrite()) {
                filePath = folder + "/t4w_tasks.csv";
                FileWriter writer = new FileWriter(filePath);
                BufferedWriter out = new BufferedWriter(writer);

                // Write the column headers
                out.append("Project,Parent Task,Task Name,Category,Start,Finish,Estimated Work,Billable,Rate,Estimated Cost,Actual Start,Actual Finish,Total Time,Actual Cost,Progress,Milestone,Notes");
                out.newLine();

                // Add task lines
                Cursor taskCursor = Program.database.queryTaskDetails(today, 0, 0, null, false, false, false, false, false, 0, 2,
                        minutesToRound);
                // Each cursor row becomes one line of 17 fields, matching the header.
                while (taskCursor.moveToNext()) {
                    String projectName = Time4WorkDatabase.getStringColumn(taskCursor, "proj_name");
                    String taskName = Time4WorkDatabase.getStringColumn(taskCursor, "name");
                    Date estmStartTime = Time4WorkDatabase.getDateColumn(taskCursor, "start_date");
                    Date estmEndTime = Time4WorkDatabase.getDateColumn(taskCursor, "finish_date");
                    Date actualStartTime = Time4WorkDatabase.getDateColumn(taskCursor, "first_date");
                    Date actualEndTime = Time4WorkDatabase.getDateColumn(taskCursor, "last_date");
                    int estimatedTime = Time4WorkDatabase.getIntColumn(taskCursor, "estimated_time");
                    boolean billable = Time4WorkDatabase.getBooleanColumn(taskCursor, "billable");
                    // Recorded minutes are rounded up to the given step before use, so the Total
                    // Time and Actual Cost columns come from the same rounded figure.
                    int totalTime = TimeUtils.roundUpToMinutes(Time4WorkDatabase.getIntColumn(taskCursor, "total_time"), minutesToRound);
                    int progress = Time4WorkDatabase.getIntColumn(taskCursor, "progress");
                    float rate = Time4WorkDatabase.getFloatColumn(taskCursor, "rate");
                    String notes = Time4WorkDatabase.getStringColumn(taskCursor, "notes");
                    boolean milestone = Time4WorkDatabase.getBooleanColumn(taskCursor, "milestone");
                    String parentName = Time4WorkDatabase.getStringColumn(taskCursor, "parent_name");
                    String catName = Time4WorkDatabase.getStringColumn(taskCursor, "cat_name");
                    // Times are in minutes and rate is per hour: an estimate of 90 minutes at rate
                    // 40 gives 1.5 * 40 = 60.0. The value on the next line is computed the same
                    // way from the rounded total.
                    float estmValue = (estimatedTime / 60f) * rate;
                    float value = (totalTime / 60f) * rate;
                    // Add columns
                    out.append(quote(projectName)).append(",");
                    out.append((parentName == null) ? "" : quote(parentName)).append(",");
                    out.append(quote(taskName)).append(",");
                    out.append((catName == null) ? "" : quote(catName)).append(",");
                    out.append((estmStartTime != null) ? dateFormat.format(estmStartTime) : "").append(",");
                    out.append((estmEndTime != null) ? dateFormat.format(estmEndTime) : "").append(",");
                    // A zero estimate leaves the field empty, while Total Time further down is
                    // always formatted, even when it is 0.
                    out.append((estimatedTime > 0) ? (TimeUtils.formatClock(estimatedTime)) : "").append(",");
                    out.append((billable) ? "Y" : "N").append(",");
                    // Rate and both cost columns are filled only for billable tasks; other rows
                    // leave them empty but still write the commas, so every line keeps its 17
                    // fields.
                    out.append((billable) ? String.valueOf(rate) : "").append(",");
                    out.append((billable) ? String.valueOf(estmValue) : "").append(",");
                    out.append((actualStartTime != null) ? dateFormat.format(actualStartTime) : "").append(",");
                    out.append((actualEndTime != null) ? dateFormat.format(actualEndTime) : "").append(",");
                    out.append(TimeUtils.formatClock(totalTime)).append(",");
                    out.append((billable) ? String.valueOf(value) : "").append(",");
                    // Progress is written as an integer followed by a percent sign, so 75 becomes
                    // 75%.
                    out.append((String.valueOf(progress) + "%")).append(",");
                    out.append((milestone) ? "Y" : "N").append(",");
                    out.append((notes == null) ? "" : quote(notes.replaceAll("\n", " ")));
                    out.newLine();
                }
                taskCursor.close();

                // Close the file
                out.close();
                writer.close();
            }
        } catch (IOException e) {
            Log.e("Time4Work", "Could not write file " + e.getMessage());
            filePath = null;
        }
        return filePath;
    }

    /**
     * Exports time entry details to a CSV file.
     * @return the exported file path.
     */
    public static String exportTimeEntries(int minutesToRound) {
        String filePath = null;
        try {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

            // Open a CSV file for writing
            File folder = Environment.getExternalStorageDirectory();
            if (folder.canWrite()) {
                filePath = folder + "/t4w_time.csv";
                FileWriter writer = new FileWriter(filePath);
                BufferedWriter out = new BufferedWriter(writer);

                // The base rate preference is read once per export, parsed from its stored string
                // with a default of "0"; it replaces the rate of any entry whose own rate is 0.
                float baseRate = AppUtils.parseFloat(Program.preferences.getString("baseRate", "0"));

                // Write the column headers
                out.append("Date,Project,Parent Task,Task Name,Time,Billable,Value,Status,Notes");
                out.newLine();

                // Add time entry lines
                Cursor alarmCursor = Program.database.queryTimesheet(minutesToRound);
                while (alarmCursor.moveToNext()) {
                    Date alarmDate = Time4WorkDatabase.getDateColumn(alarmCursor, "date");
                    // Rounding happens before the skip test, so an entry is left out when it has
                    // no date or its rounded time is 0.
                    int timeMinutes = TimeUtils.roundUpToMinutes(Time4WorkDatabase.getIntColumn(alarmCursor, "time"), minutesToRound);
                    if (alarmDate == null || timeMinutes == 0) {
                        continue;
                    }
                    String projectName = Time4WorkDatabase.getStringColumn(alarmCursor, "proj_name");
                    String taskName = Time4WorkDatabase.getStringColumn(alarmCursor, "task_name");
                    String notes = Time4WorkDatabase.getStringColumn(alarmCursor, "notes");
                    String parentName = Time4WorkDatabase.getStringColumn(alarmCursor, "parent_name");
                    boolean billable = Time4WorkDatabase.getBooleanColumn(alarmCursor, "billable");
                    int status = Time4WorkDatabase.getIntColumn(alarmCursor, "status");
                    float rate = Time4WorkDatabase.getFloatColumn(alarmCursor, "rate");
                    // An entry with rate 0 is costed at the base rate; if the base rate is also 0,
                    // the value comes out as 0.
                    if (rate == 0) {
                        rate = baseRate;
                    }
                    // For 45 rounded minutes at rate 80 the value is 0.75 * 80 = 60.0; it is
                    // written only for billable entries.
                    float value = (timeMinutes / 60f) * rate;
                    // Add columns
                    out.append(dateFormat.format(alarmDate)).append(",");
                    out.append(quote(projectName)).append(",");
                    out.append((parentName == null) ? "" : quote(parentName)).append(",");
                    out.append(quote(taskName)).append(",");
                    out.append(TimeUtils.formatClock(timeMinutes)).append(",");
                    out.append((billable) ? "Y" : "N").append(",");
                    out.append((billable) ? Float.toString(value) : "").append(",");
                    out.append(statusName(status)).append(",");
                    out.append((notes == null) ? "" : quote(notes.replaceAll("\n", " ")));
                    out.newLine();
                }
                alarmCursor.close();

                // Close the file
                out.close();
                writer.close();
            }
        } catch (IOException e) {
            Log.e("Time4Work", "Could not write file " + e.getMessage());
            filePath = null;
        }
        return filePath;
    }

    /**
     * Returns the text as one CSV field: in double quotes, with its own quotes doubled, when it
     * holds a comma or a quote; a null stays null.
     */
    private static String quote(String text) {
        // Text with neither a comma nor a double quote is returned unchanged, so most fields carry
        // no quotes at all.
        if (text == null || (text.indexOf(',') < 0 && text.indexOf('"') < 0))
            return text;
        // Embedded quotes are doubled and the whole field is wrapped: Books, paper becomes "Books,
        // paper", and 5" pipe becomes "5"" pipe".
        return '"' + text.replace("\"", "\"\"") + '"';
    }

    /**
     * Returns the name of the approval status.
     * @param status the status.
     * @return the status name.
     */
    private static String statusName(int status) {
        String statusName;
        // Codes 1 to 3 map to Submitted, Approved and Paid; 0 and any other value, including
        // negatives, give Unsubmitted, so no status code makes the export fail.
        switch (status) {
            case 1:
                statusName = "Submitted";
                break;
            case 2:
                statusName = "Approved";
                break;
            case 3:
                statusName = "Paid";
                break;
            case 0:
                statusName = "Unsubmitted";
                break;
            default:
                statusName = "Unsubmitted";
                break;
        }
        return statusName;
    }

}
