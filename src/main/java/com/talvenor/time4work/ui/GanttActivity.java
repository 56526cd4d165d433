/*
 * Builds an HTML Gantt page for one project, writes it to a private file and returns that file's
 * path. buildReport reads the project's tasks from the database and turns each dated task into a
 * Row of local day numbers. It sorts the rows by first day and hands them, with the overall first
 * and last day, to appendChart. appendChart places every bar, milestone and scale tick as a
 * percentage of that span. projectId is the shared state: the toolbar spinner sets it, and a new
 * ReportTask starts only when it changes.
 */
package com.talvenor.time4work.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.talvenor.android.ui.NamedEntry;
import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The Gantt chart of the project chosen in the toolbar spinner: one row per task with dates, in
 * order of start date, each a bar from its start to its finish day on a scale shared by the rows.
 * Critical tasks (slack 0, as TaskScheduler marks them) have their own colour, summary tasks
 * another, and milestones are a mark on their day. The page is a report page, so send and print
 * work on it.
 */
public class GanttActivity extends ReportActivity {
    /**
     * Fixed CSS colours for the legend, the bars and the milestone marks.
     */
    private static final String CRITICAL_COLOR = "#D9534F";
    private static final String TASK_COLOR = "#4A90D9";
    private static final String SUMMARY_COLOR = "#555555";
    private static final String MILESTONE_COLOR = "#222222";

    /**
     * The report menu's items this page does not handle (the statistics' periods).
     */
    private static final int[] UNHANDLED_ITEMS = { R.id.menPeriodThisMonth, R.id.menPeriodThisYear,
            R.id.menPeriodLastMonth, R.id.menPeriodCustom, R.id.menPeriodAll };

    /**
     * 0 while no project is chosen.
     */
    private int projectId;

    /**
     * Escapes text for the page; null becomes an empty string, so a task without a name still
     * gives a valid row.
     */
    private static String html(final String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * The local calendar day of a date, counted from the epoch, so that days compare and subtract
     * whatever the time of day and the daylight saving offset.
     */
    private static long dayNumber(Date date) {
        long time = date.getTime();
        return TimeUnit.MILLISECONDS.toDays(time + TimeZone.getDefault().getOffset(time));
    }

    /**
     * Percentage of the scale, with a dot whatever the locale.
     */
    private static String percent(double value) {
        // Three decimals and a percent sign: 12.5 gives "12.500%".
        return String.format(Locale.US, "%.3f%%", value);
    }

    /**
     * Builds the page into the private file gantt.html and returns its path, or null on failure.
     */
    @Override
    protected final String buildReport() {
        // The whole page is built in memory first; the file is written only once the HTML is
        // complete.
        final StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html><html><head><meta charset='utf-8'/>");
        page.append("<meta name='viewport' content='width=device-width, initial-scale=1'/>");
        page.append("<style>");
        page.append("body{font-family:sans-serif;font-size:13px;margin:8px;color:#222}");
        page.append("table.gantt{width:100%;border-collapse:collapse;table-layout:fixed}");
        page.append("td{padding:2px 4px;border-bottom:1px solid #eee;vertical-align:middle}");
        page.append("td.name{width:30%;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}");
        page.append("td.summary{font-weight:bold}");
        page.append(".track{position:relative;height:16px}");
        page.append(".bar{position:absolute;top:3px;height:10px;border-radius:2px}");
        page.append(".summarybar{position:absolute;top:5px;height:6px}");
        page.append(".milestone{position:absolute;top:0;width:16px;height:16px;margin-left:-8px;text-align:center;line-height:16px;font-size:14px}");
        page.append(".tick{position:absolute;top:0;font-size:10px;color:#777;white-space:nowrap;border-left:1px solid #ccc;padding-left:2px}");
        page.append(".legend span{display:inline-block;width:12px;height:10px;margin:0 4px 0 12px}");
        page.append("</style></head><body>");

        Cursor cursor = null;
        FileOutputStream out = null;
        try {
            // Without a chosen project a message page is still written, so the view shows
            // something.
            if (projectId <= 0) {
                page.append("<p>").append(html(getString(R.string.gantt_no_project))).append("</p>");
            } else {
                // Every task of the project, summary tasks included, in order of start date.
                cursor = Program.database.queryTaskList(projectId, 0, false, false, false, 0, 999);
                final List<Row> rows = new ArrayList<Row>();
                // These extreme starting values are replaced by the first row; they reach
                // appendChart only when rows is not empty.
                long first = Long.MAX_VALUE;
                long last = Long.MIN_VALUE;
                while (cursor.moveToNext()) {
                    Date start = Time4WorkDatabase.getDateColumn(cursor, "start_date");
                    Date finish = Time4WorkDatabase.getDateColumn(cursor, "finish_date");
                    // A task without dates has no place on the scale; one date alone is a one-day
                    // task.
                    if (start == null && finish == null) {
                        continue;
                    }
                    Row row = new Row();
                    row.name = Time4WorkDatabase.getStringColumn(cursor, "name");
                    // Example: a start date alone gives a one-day bar on that day; a finish date
                    // before the start is moved onto the start, so lastDay is never before
                    // firstDay.
                    row.start = start != null ? start : finish;
                    row.finish = finish != null ? finish : start;
                    if (row.finish.before(row.start)) {
                        row.finish = row.start;
                    }
                    row.firstDay = dayNumber(row.start);
                    row.lastDay = dayNumber(row.finish);
                    // Only a slack of exactly 0 counts as critical.
                    row.critical = Time4WorkDatabase.getIntColumn(cursor, "slack") == 0;
                    row.milestone = Time4WorkDatabase.getBooleanColumn(cursor, "milestone");
                    row.summary = Time4WorkDatabase.getBooleanColumn(cursor, "parent");
                    rows.add(row);
                    first = Math.min(first, row.firstDay);
                    last = Math.max(last, row.lastDay);
                }

                // The project may have tasks and still none with a date, and then this message
                // replaces the chart.
                if (rows.isEmpty()) {
                    page.append("<p>").append(html(getString(R.string.gantt_no_tasks))).append("</p>");
                } else {
                    // A task with a finish date only sorts by that date; the sort is stable.
                    Collections.sort(rows, new Comparator<Row>() {
                        @Override
                        public int compare(Row a, Row b) {
                            // Compares rather than subtracts, since the difference of two longs
                            // cast to int could overflow and give the wrong sign.
                            return a.firstDay < b.firstDay ? -1 : a.firstDay > b.firstDay ? 1 : 0;
                        }
                    });
                    appendChart(page, rows, first, last);
                }
            }
            page.append("</body></html>");

            // MODE_PRIVATE replaces any earlier gantt.html, so each build overwrites the last
            // chart.
            out = getApplication().openFileOutput("gantt.html", Context.MODE_PRIVATE);
            out.write(page.toString().getBytes("UTF-8"));
            return getApplication().getFileStreamPath("gantt.html").getPath();
        } catch (Exception e) {
            // Any failure, from the query to the write, is logged and gives null instead of a
            // path.
            Log.e("GanttActivity", "Error creating the chart", e);
            return null;
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
            AppUtils.closeQuietly(out);
        }
    }

    /**
     * Writes the legend, the tick scale and one row per task. first and last are the overall first
     * and last day numbers of the rows.
     */
    private void appendChart(StringBuilder page, List<Row> rows, long first, long last) {
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        // The span in whole days, counting both ends, and a double so that the divisions keep
        // their fractions: first 100 and last 119 give 20 days.
        final double days = last - first + 1;

        page.append("<p class='legend'>");
        page.append("<span style='background:").append(TASK_COLOR).append("'></span>").append(html(getString(R.string.task)));
        page.append("<span style='background:").append(CRITICAL_COLOR).append("'></span>").append(html(getString(R.string.gantt_critical)));
        page.append("<span style='background:").append(SUMMARY_COLOR).append("'></span>").append(html(getString(R.string.gantt_summary)));
        page.append(" &#9670; ").append(html(getString(R.string.milestone)));
        page.append("</p>");

        page.append("<table class='gantt'>");

        // The scale: about ten date ticks over the whole span.
        page.append("<tr><td class='name'></td><td><div class='track'>");
        // Example: 20 days give a step of 2 and ten ticks; 5 days give a step of 1 and five ticks;
        // 95 days give a step of 10 and ticks at offsets 0 to 90.
        final long step = Math.max(1, (long) Math.ceil(days / 10));
        for (long day = first; day <= last; day += step) {
            // The reverse of dayNumber: the day's UTC start minus the local offset gives local
            // midnight of that day, which is then formatted.
            Date date = new Date(TimeUnit.DAYS.toMillis(day) - TimeZone.getDefault().getOffset(TimeUnit.DAYS.toMillis(day)));
            // Example: day 110 with first 100 over 20 days sits at 50.000%.
            page.append("<div class='tick' style='left:").append(percent((day - first) * 100 / days)).append("'>");
            page.append(html(dateFormat.format(date))).append("</div>");
        }
        page.append("</div></td></tr>");

        for (Row row : rows) {
            // Name and dates are escaped before use, so the title can sit inside a quoted
            // attribute.
            String title = html(row.name) + ": " + html(dateFormat.format(row.start)) + " - " + html(dateFormat.format(row.finish));
            page.append("<tr><td class='name").append(row.summary ? " summary" : "").append("' title='").append(title).append("'>");
            page.append(html(row.name)).append("</td><td><div class='track' title='").append(title).append("'>");
            // Example: firstDay 105 with first 100 over 20 days starts at 25.000%.
            double left = (row.firstDay - first) * 100 / days;
            if (row.milestone) {
                // The mark sits in the middle of its day.
                double middle = (row.lastDay - first + 0.5) * 100 / days;
                page.append("<div class='milestone' style='left:").append(percent(middle)).append(";color:")
                        .append(row.critical ? CRITICAL_COLOR : MILESTONE_COLOR).append("'>&#9670;</div>");
            } else {
                // Both ends count, so days 105 to 107 give 3 * 100 / 20 = 15.000% of a 20-day
                // span.
                double width = (row.lastDay - row.firstDay + 1) * 100 / days;
                // Critical wins over summary, so a critical summary task is drawn in the critical
                // colour.
                String color = row.critical ? CRITICAL_COLOR : row.summary ? SUMMARY_COLOR : TASK_COLOR;
                page.append("<div class='").append(row.summary ? "summarybar" : "bar").append("' style='left:")
                        .append(percent(left)).append(";width:").append(percent(width))
                        .append(";background:").append(color).append("'></div>");
            }
            page.append("</div></td></tr>");
        }
        page.append("</table>");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Spinner spinner = (Spinner) findViewById(R.id.spProject);
        // Set before the spinner is filled. Its callbacks rebuild only when the chosen project
        // differs from projectId.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "select a project" entry.
                int selected = position > 0 ? ((NamedEntry) spinner.getSelectedItem()).code : 0;
                if (selected != projectId) {
                    projectId = selected;
                    new ReportTask().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The first project is shown until another is chosen.
        UiHelper.populateProjectSpinner(this, spinner, getString(R.string.gantt_select_project), -1, true);
        // projectId is set together with the selection, so the spinner's later callback for
        // position 1 sees no change and does not start a second build.
        if (spinner.getCount() > 1) {
            spinner.setSelection(1);
            projectId = ((NamedEntry) spinner.getItemAtPosition(1)).code;
        }

        // The first build runs here, for the first project or, with no project, for the message
        // page.
        new ReportTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Only send and print apply here.
        for (int id : UNHANDLED_ITEMS) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(false);
            }
        }
        // A sub-menu left with nothing to show is hidden too.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.hasSubMenu() && !hasVisibleItem(item.getSubMenu())) {
                item.setVisible(false);
            }
        }
        return true;
    }

    /**
     * True as soon as one item is visible; an empty menu gives false.
     */
    private static boolean hasVisibleItem(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One task on the chart.
     */
    private static final class Row {
        String name;
        Date start;
        Date finish;
        long firstDay;
        long lastDay;
        boolean critical;
        boolean milestone;
        boolean summary;
    }
}
