/*
 * Builds an HTML statistics report, either across all clients and projects (projectId 0) or for
 * one project, and writes it to an app-private file whose path buildReport returns. buildReport
 * loads an HTML template from assets and calls a series of append…Section methods. Each one
 * appends a table to a shared StringBuilder and refills three shared label, color and value lists,
 * which buildChartData then turns into chart data for one template placeholder. The projectId,
 * startDate and endDate fields are changed by the project spinner, the period menu and the date
 * pickers, and each change starts a new ReportTask. colorFor keeps random colors stable per id
 * while the activity lives, so refreshed reports keep their legend colors.
 */
package com.talvenor.time4work.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.talvenor.android.ui.NamedEntry;
import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.util.NumberUtils;
import com.talvenor.time4work.util.TimeUtils;
import com.splunk.mint.Mint;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements UiHelper.DateSelectedListener so the custom-period pickers call back into onDateSet;
 * the report itself comes from overriding buildReport and onLinkClicked.
 */
public class GlobalStatsActivity extends ReportActivity implements
        UiHelper.DateSelectedListener {

    /**
     * Report period bounds, passed as they stand to every dated query; both are null after the
     * all-time menu choice or an invalid custom range, and then the period line is left out of the
     * report.
     */
    private Date startDate;
    private Date endDate;
    /**
     * 0 selects the overview template and sections; a positive value selects the single-project
     * template and sections. Set from the launching intent and from the spinner.
     */
    private int projectId;
    /**
     * Filled lazily by colorFor. Every section shares this one map keyed only by int, so equal
     * numbers from different sections (task, project or category ids, or a row position) get the
     * same color.
     */
    private final Map<Integer, String> colorCache = new HashMap<>();

    /**
     * Escapes text for HTML element content with TextUtils.htmlEncode and keeps null as null;
     * StringBuilder.append then writes a null as the text null.
     */
    private static String html(final String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    private static String jsString(final String text) {
        final String source = String.valueOf(text);
        final StringBuilder sb = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': case '>': case '&': case '\u2028': case '\u2029':
                    sb.append(String.format("\\u%04X", (int) c));
                    break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns the three parallel lists into a run of JavaScript object literals {value, color,
     * highlight, label}, each followed by a comma. The loop runs over values, so labels and colors
     * must be at least as long. Every color must be a string Color.parseColor accepts, such as
     * #RRGGBB. Empty lists give the empty string.
     */
    private static String buildChartData(final List<String> labels,
            final List<String> colors, final List<Float> values) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            builder.append("{");
            builder.append("value: ");
            // Float.toString output, so a count of 3 is written as 3.0.
            builder.append(values.get(i));
            builder.append(",");
            builder.append("color: \"");
            builder.append(colors.get(i));
            builder.append("\",");
            builder.append("highlight: \"");

            // hightlight: lighten 40% the color
            int color = Color.parseColor(colors.get(i));
            // Each channel c becomes 0.6*c + 102 (0.4 of 255), truncated. Pure red #FF0000 gives
            // 255, 102, 102, which is #FF6666, and white stays white.
            int alpha = Color.alpha(color);
            int red = (int) ((Color.red(color) * .6f / 255f + .4f) * 255f);
            int green = (int) ((Color.green(color) * .6f / 255f + .4f) * 255f);
            int blue = (int) ((Color.blue(color) * .6f / 255f + .4f) * 255f);
            color = Color.argb(alpha, red, green, blue);
            // The mask drops the alpha byte, so the highlight is always six hex digits even though
            // alpha was carried through argb.
            String brighterColor = String.format("#%06X",
                    (0xFFFFFF & color));
            builder.append(brighterColor);
            builder.append("\",");
            builder.append("label: \"");
            // Only the label is escaped, because the value is a number and each color comes from a
            // constant, a masked database int or AppUtils.randomColor.
            builder.append(jsString(labels.get(i)));
            builder.append("\"");
            builder.append("},");
        }

        return builder.toString();
    }

    /**
     * Lists each task returned for the project with a colored schedule swatch, then leaves four
     * chart slices (on time, delayed, overdue, over estimate) in the shared lists. The schedule
     * checks form one if/else chain, so each task lands in exactly one count and the four slice
     * values sum to the number of task rows.
     */
    private void appendTaskStatusSection(final StringBuilder report,
            final List<String> labels, final List<Float> values,
            final List<String> colors, final int projectId,
            final int rounding) {
        // The lists are shared by all sections, so clearing them first keeps the previous
        // section's slices out of this chart.
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.task_status));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        // The first header spans two columns, so the header has four cells, matching the swatch,
        // name, status and schedule cells of each data row.
        report.append("<th colspan='2' class=\"header\">");
        report.append(getString(R.string.task));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.progress));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.status));
        report.append("</th>");

        report.append("</tr>");

        // get all data
        int onTime = 0;
        int delayed = 0;
        int overdue = 0;
        int overEstimate = 0;
        // One timestamp for the whole loop, so every task is judged against the same instant that
        // was also passed to the query.
        Date now = new Date();
        Cursor cursor = Program.database.queryTaskDetails(now,
                projectId, -2, null, false, false, false, false, true, 0,
                2, rounding);
        while (cursor.moveToNext()) {
            String taskName = Time4WorkDatabase.getStringColumn(cursor, "name");
            int taskTime = Time4WorkDatabase.getIntColumn(cursor, "total_time");
            Date startDate = Time4WorkDatabase.getDateColumn(cursor, "start_date");
            Date finishDate = Time4WorkDatabase.getDateColumn(cursor, "finish_date");
            int estTime = Time4WorkDatabase.getIntColumn(cursor, "estimated_time");
            int progress = Time4WorkDatabase.getIntColumn(cursor, "progress");
            boolean onHold = Time4WorkDatabase.getBooleanColumn(cursor, "on_hold");

            // Rounded before the status, lateness and over-estimate checks, so they all see the
            // same figure as the rest of the report.
            taskTime = TimeUtils.roundUpToMinutes(taskTime, rounding);

            // First match wins. 100% progress shows finished even when the task is on hold, and a
            // held task shows on hold whatever its time. Otherwise zero time means pending,
            // partial progress shows text like 40% with a trailing space, and anything else is
            // ongoing.
            String statusStr;
            if (progress == 100) {
                statusStr = getString(R.string.finished);
            } else if (onHold) {
                statusStr = getString(R.string.on_hold);
            } else if (taskTime == 0) {
                statusStr = getString(R.string.pending);
            } else if (progress > 0) {
                statusStr = progress + "% ";
            } else {
                statusStr = getString(R.string.ongoing);
            }

            // Checks run in the order overdue, delayed, over estimate, on time, so a task for
            // which Task.isLate(finishDate, now) holds is overdue even if it is also over its
            // estimate. Over estimate needs a positive estimate; for example, est 120 and time
            // 150, with neither lateness check true, gives orange.
            String scheduleStr;
            String colorCode;
            if (Task.isLate(finishDate, now)) {
                overdue++;
                scheduleStr = getString(R.string.overdue);
                colorCode = "#FF0000"; // red
            } else if (Task.isLate(taskTime, progress, startDate, now)) {
                delayed++;
                scheduleStr = getString(R.string.delayed);
                colorCode = "#FF8000"; // dark orange
            } else if (estTime > 0 && taskTime > estTime) {
                overEstimate++;
                scheduleStr = getString(R.string.over_est);
                colorCode = "#FFA500"; // orange
            } else {
                onTime++;
                scheduleStr = getString(R.string.on_time);
                colorCode = "#00CC00"; // green
            }

            report.append("<tr>");

            report.append("<td bgcolor=\"");
            report.append(colorCode);
            report.append("\">&nbsp;&nbsp;</td>");

            report.append("<td>");
            report.append(html(taskName));
            report.append("</td>");

            report.append("<td class=\"value\">");
            // The Progress column carries the status text and the Status column the schedule text,
            // in the header's order.
            report.append(statusStr);
            report.append("</td>");

            report.append("<td class=\"value\">");
            report.append(scheduleStr);
            report.append("</td>");

            report.append("</tr>");
        }
        cursor.close();

        // Slices are added in a fixed order with the same colors as the row swatches, including
        // zero counts, so this chart always has four entries.
        labels.add(getString(R.string.on_time));
        colors.add("#00CC00");
        values.add((float) onTime);

        labels.add(getString(R.string.delayed));
        colors.add("#FF8000");
        values.add((float) delayed);

        labels.add(getString(R.string.overdue));
        colors.add("#FF0000");
        values.add((float) overdue);

        labels.add(getString(R.string.over_estimate));
        colors.add("#FFA500");
        values.add((float) overEstimate);

        // The canvas is chart6; buildReport fills <%CHART_DATA_6%> from these lists, and the
        // expense approval section uses the same id only in the overview, where this section does
        // not run.
        report.append("<tr><td colspan='5' align='center'>");
        report.append("<canvas id=\"chart6\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");
    }

    /**
     * Shows logged time per approval status (unsubmitted, submitted, approved, paid) with its
     * share of the total, and adds one slice per status that has time. The three local arrays are
     * parallel and indexed by the status value of each row.
     */
    private void appendTimeApprovalSection(final StringBuilder report,
            final List<String> labels, final List<Float> values,
            final List<String> colors, final int projectId,
            final int rounding, final Date startDate, final Date endDate) {
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.time_approval));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        report.append("<th colspan='2' class=\"header\">");
        report.append(getString(R.string.status));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.time));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append("%");
        report.append("</th>");

        report.append("</tr>");

        // get all data
        final int[] labelIds = {R.string.unsubmitted, R.string.submitted,
                R.string.approved, R.string.paid };
        // Slots start at 0, so a status missing from the query result gets no row and no slice.
        final int[] values2 = { 0, 0, 0, 0 };
        final String[] colors2 = { "#AAAAAA", "#FF8000", "#0000FF", "#006600" };
        int statusTotalMinutes = 0;
        Cursor cursor = Program.database.queryStatusTotals(
                projectId, rounding, startDate, endDate);
        while (cursor.moveToNext()) {
            // Status indexes the arrays directly, so it must be 0 to 3; any other value throws
            // ArrayIndexOutOfBoundsException, which buildReport catches and turns into a null
            // report.
            int status = Time4WorkDatabase.getIntColumn(cursor, "status");
            values2[status] = Time4WorkDatabase.getIntColumn(cursor, "time");
            values2[status] = TimeUtils.roundUpToMinutes(values2[status], rounding);
            // The total is built from rounded times, so each percentage is measured against the
            // same figures the table shows.
            statusTotalMinutes += values2[status];
        }
        for (int i = 0; i < values2.length; i++) {
            int value = values2[i];
            // Zero statuses are skipped; with non-negative times, this also means
            // statusTotalMinutes is positive whenever a row is drawn.
            if (value > 0) {
                report.append("<tr>");

                report.append("<td bgcolor=\"");
                report.append(colors2[i]);
                report.append("\">&nbsp;&nbsp;</td>");

                report.append("<td>");
                report.append(getString(labelIds[i]));
                report.append("</td>");

                report.append("<td class=\"value\">");
                report.append(TimeUtils.formatDuration(value, true));
                report.append("</td>");

                report.append("<td class=\"value\">");
                // For example, 90 unsubmitted and 30 paid minutes give 75 and 25. Whole-percent
                // rounding means the column may not sum to exactly 100.
                report.append(Math.round(((float) value / (float) statusTotalMinutes) * 100f));
                report.append("</td>");

                report.append("</tr>");

                labels.add(getString(labelIds[i]));
                colors.add(colors2[i]);
                values.add((float) value);
            }
        }

        report.append("<tr><td colspan='5' align='center'>");
        report.append("<canvas id=\"chart2\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");

        cursor.close();
    }

    /**
     * Sums logged time per hashtag found in entry notes for the period, across all projects
     * because no project id is passed, and charts each tag in hours.
     */
    private void appendHashtagSection(final StringBuilder report,
            final List<String> labels, final List<Float> values,
            final List<String> colors, final int rounding, final Date startDate,
            final Date endDate) {
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.hashtag_allocation));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        report.append("<th colspan='2' class=\"header\">");
        report.append(getString(R.string.tag));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.time));
        report.append("</th>");

        report.append("</tr>");

        // sum the time of each entry for every hashtag found in its notes
        final Map<String, Integer> tagTimes = new HashMap<>();
        // Without flags \w matches only ASCII letters, digits and underscore, so #bug_fix yields
        // bug_fix and #café yields caf.
        final Pattern pattern = Pattern.compile("#(\\w+)");
        Cursor cursor = Program.database.queryTaggedLogs(rounding, startDate, endDate);
        while (cursor.moveToNext()) {
            String notes = Time4WorkDatabase.getStringColumn(cursor, "notes");
            int time = Time4WorkDatabase.getIntColumn(cursor, "time");
            // When rounding is on, entry times are cut down to whole hours here (150 becomes
            // 120) rather than passed through roundUpToMinutes.
            if (rounding > 0) {
                time = (time / 60) * 60; // round down to whole hours
            }
            // Notes go straight into the matcher, so a null notes value would throw here. Every
            // match adds the entry's full time: an entry with #a #b counts toward both tags, and
            // one with #a twice counts double.
            Matcher matcher = pattern.matcher(notes);
            while (matcher.find()) {
                String tag = matcher.group(1);
                Integer tagTime = tagTimes.get(tag);
                // For example, entries of 60 and 30 minutes both tagged #x leave x at 90.
                tagTimes.put(tag, (tagTime == null ? 0 : tagTime) + time);
            }
        }
        cursor.close();

        // HashMap iteration order is unspecified, so row order can differ between runs, and so can
        // which cached color each tag gets through its position index.
        int index = 0;
        for (String tag : tagTimes.keySet()) {
            int tagTime = tagTimes.get(tag);
            // Keyed by position, not by tag, so these keys overlap the task, project and category
            // ids that other sections pass to colorFor.
            String tagColor = colorFor(index++);

            report.append("<tr>");

            report.append("<td bgcolor=\"");
            report.append(tagColor);
            report.append("\">&nbsp;&nbsp;</td>");

            report.append("<td>");
            report.append(html(tag));
            report.append("</td>");

            report.append("<td class=\"value\">");
            // The table shows the minute total (150 minutes, for example), while the chart value
            // below is the same total in hours (2.5).
            report.append(TimeUtils.formatDuration(tagTime, false));
            report.append("</td>");

            report.append("</tr>");

            labels.add(tag);
            colors.add(tagColor);
            // Chart values here are in hours (time / 60), while the table formats the raw total.
            values.add(tagTime / 60f);
        }

        report.append("<tr><td colspan='5' align='center'>");
        report.append("<canvas id=\"chart8\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");
    }

    /**
     * Splits the period's rounded logged time into billable and non-billable, each with its share.
     * Both rows and both slices are always emitted, even when zero.
     */
    private void appendBillableSection(final StringBuilder report,
            final List<String> labels, final List<Float> values,
            final List<String> colors, final int projectId, final int rounding,
            final Date startDate, final Date endDate) {
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.billable_state));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        report.append("<th colspan='2' class=\"header\">");
        report.append(getString(R.string.state));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.time));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append("%");
        report.append("</th>");

        report.append("</tr>");

        // get all data
        Cursor cursor = Program.database.queryBillableTotals(projectId,
                rounding, startDate, endDate);
        // The query must return one aggregate row, because the result of moveToFirst is not
        // checked before reading.
        cursor.moveToFirst();
        int billableTime = TimeUtils.roundUpToMinutes(
                Time4WorkDatabase.getIntColumn(cursor, "billable_time"), rounding);
        int nonBillableTime = TimeUtils.roundUpToMinutes(
                Time4WorkDatabase.getIntColumn(cursor, "non_billable_time"), rounding);
        int totalTime = billableTime + nonBillableTime;

        String billableLabel = getString(R.string.billable);
        report.append("<tr>");

        report.append("<td bgcolor=\"");
        report.append("#ff0000");
        report.append("\">&nbsp;&nbsp;</td>");

        report.append("<td>");
        report.append(billableLabel);
        report.append("</td>");

        report.append("<td class=\"value\">");
        report.append(TimeUtils.formatDuration(billableTime, true));
        report.append("</td>");

        report.append("<td class=\"value\">");
        // For example, 120 billable and 40 non-billable minutes give 75 and 25. If both are 0 the
        // division is 0/0, which is NaN, and Math.round(NaN) returns 0.
        report.append(Math.round(((float) billableTime / (float) totalTime) * 100f));
        report.append("</td>");

        report.append("</tr>");

        labels.add(billableLabel);
        colors.add("#ff0000");
        values.add((float) billableTime);

        String nonBillableLabel = getString(R.string.non_billable);
        report.append("<tr>");

        report.append("<td bgcolor=\"");
        report.append("#0000ff");
        report.append("\">&nbsp;&nbsp;</td>");

        report.append("<td>");
        report.append(nonBillableLabel);
        report.append("</td>");

        report.append("<td class=\"value\">");
        report.append(TimeUtils.formatDuration(nonBillableTime, true));
        report.append("</td>");

        report.append("<td class=\"value\">");
        report.append(Math.round(((float) nonBillableTime / (float) totalTime) * 100f));
        report.append("</td>");

        report.append("</tr>");

        labels.add(nonBillableLabel);
        colors.add("#0000ff");
        values.add((float) nonBillableTime);

        report.append("<tr><td colspan='5' align='center'>");
        report.append("<canvas id=\"chart3\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");

        cursor.close();
    }

    /**
     * Lists unpaid work value and unpaid expense value per project, with a project link, and
     * charts each project's total amount. Unlike the other dated sections it takes no date
     * parameters and reads the startDate and endDate fields directly.
     */
    private void appendReceivablesSection(final StringBuilder report, final List<String> labels,
            final List<Float> values, final List<String> colors, final int projectId,
            final boolean reportOrder, final float baseRate, final int rounding) {
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.receivables));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        report.append("<th colspan='2' class=\"header\">");
        report.append(getString(R.string.project));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.work));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.expenses));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.total));
        report.append("</th>");

        report.append("</tr>");

        // get all data
        Cursor cursor = Program.database.queryUnpaidTaskTotals(
                projectId, reportOrder, rounding, startDate, endDate);
        while (cursor.moveToNext()) {
            // This row's project id feeds the link, the fallback color and the per-project expense
            // query below.
            int projectId2 = Time4WorkDatabase.getIntColumn(cursor, "Project_id");
            String projectName = Time4WorkDatabase.getStringColumn(cursor, "client") + " - " +
                    Time4WorkDatabase.getStringColumn(cursor, "proj_name");
            int timeSpent = Time4WorkDatabase.getIntColumn(cursor, "unpaid_time");
            timeSpent = TimeUtils.roundUpToMinutes(timeSpent, rounding);
            float rate = Time4WorkDatabase.getFloatColumn(cursor, "rate");

            // randomize some colors, but keep them constant in case the
            // user
            // revisit the report
            int color = Time4WorkDatabase.getIntColumn(cursor, "color");
            // A non-zero stored color is an ARGB int, and masking to the low 24 bits gives
            // #RRGGBB, so 0xFF336699 becomes #336699. Zero falls back to a cached random color.
            String clientColor;
            if (color != 0) {
                clientColor = String.format("#%06X", (0xFFFFFF & color));
            } else {
                clientColor = colorFor(projectId2);
            }

            // calculate task value
            float durationHours = timeSpent / (float) 60;
            // A task rate of 0 falls back to the baseRate preference; if that is also 0, the work
            // value is 0.
            if (rate == 0) {
                rate = baseRate;
            }

            // The time is priced as it stands: 90 minutes at 40 is 60.
            float workValue = durationHours * rate;
            float expensesValue = 0;

            // add unpaid expenses
            Cursor cur = Program.database.queryUnpaidExpenseTotals(projectId2,
                    startDate, endDate);
            if (cur.moveToFirst()) {
                expensesValue = Time4WorkDatabase.getFloatColumn(cur, "unpaid_expenses");
            }
            cur.close();

            float totalValue = workValue + expensesValue;
            report.append("<tr>");

            report.append("<td bgcolor=\"");
            report.append(clientColor);
            report.append("\">&nbsp;&nbsp;</td>");

            report.append("<td>");
            report.append("<a href='http://showproject/");
            report.append(projectId2);
            report.append("'>");
            report.append(html(projectName));
            report.append("</a>");
            report.append("</td>");

            report.append("<td class=\"value\">");
            report.append(NumberUtils.formatCompact(workValue));
            report.append("</td>");

            report.append("<td class=\"value\">");
            report.append(NumberUtils.formatCompact(expensesValue));
            report.append("</td>");

            report.append("<td class=\"value\">");
            report.append(NumberUtils.formatCompact(totalValue));
            report.append("</td>");

            report.append("</tr>");

            labels.add(projectName);
            colors.add(clientColor);
            // This slice is money (work plus expenses), not time.
            values.add(totalValue);
        }
        cursor.close();

        report.append("<tr><td colspan='5' align='center'>");
        report.append("<canvas id=\"chart5\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");
    }

    /**
     * Compares money spent on one project with its estimated cost and its budget, and charts the
     * amount spent against what remains.
     */
    private void appendProjectCostSection(final StringBuilder report,
            final List<String> labels, final List<Float> values,
            final List<String> colors, final int projectId, final boolean reportOrder,
            final float baseRate, final int rounding, final Date startDate,
            final Date endDate) {
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.project_cost));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.current));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.estimated));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.budget));
        report.append("</th>");

        report.append("</tr>");

        // Estimated cost prices each task's estimated minutes at its rate, or at baseRate when the
        // rate is 0. For example, 120 minutes at 30 plus 60 minutes at rate 0 with baseRate 20
        // gives 60 + 20 = 80.
        Cursor cursor = Program.database.queryTaskList(projectId,
                -2, true, false, false, 0, 2);
        // get data
        float estimatedCost = 0f;
        while (cursor.moveToNext()) {
            float rate = Time4WorkDatabase.getFloatColumn(cursor, "rate");
            int estimatedTime = Time4WorkDatabase.getIntColumn(cursor, "estimated_time");
            float durationHours = (float) estimatedTime / 60;
            if (rate == 0) {
                rate = baseRate;
            }
            estimatedCost += durationHours * rate;
        }
        cursor.close();

        // get data
        cursor = Program.database.queryTaskTimeTotals(
                projectId, reportOrder, rounding, startDate, endDate);
        float currentCost = 0;
        while (cursor.moveToNext()) {
            float rate = Time4WorkDatabase.getFloatColumn(cursor, "rate");
            int timeSpent = Time4WorkDatabase.getIntColumn(cursor, "time");
            timeSpent = TimeUtils.roundUpToMinutes(timeSpent, rounding);
            float durationHours = (float) timeSpent / 60;
            if (rate == 0) {
                rate = baseRate;
            }
            currentCost += durationHours * rate;
        }
        cursor.close();

        // add expenses
        cursor = Program.database.queryExpenses(projectId, null, startDate,
                endDate);
        while (cursor.moveToNext()) {
            currentCost += Time4WorkDatabase.getFloatColumn(cursor, "local_value");
        }
        cursor.close();

        // A maxCost of 0 or less counts as no budget and is shown as -.
        float budget = Program.database.getProject(projectId).maxCost;

        // Both percentages are of current cost. For example, 50 spent against an estimate of 200
        // shows the estimate followed by (25%), with the number text coming from formatCompact.
        String estCostStr = estimatedCost > 0 ?
                NumberUtils.formatCompact(estimatedCost) + " (" + Math.round((currentCost / estimatedCost) * 100) + "%)" : "-";
        String budgetStr = budget > 0 ?
                NumberUtils.formatCompact(budget) + " (" + Math.round((currentCost / budget) * 100) + "%)" : "-";

        report.append("<tr>");

        report.append("<td class=\"value\">");
        report.append(NumberUtils.formatCompact(currentCost));
        report.append("</td>");

        report.append("<td class=\"value\">");
        report.append(estCostStr);
        report.append("</td>");

        report.append("<td class=\"value\">");
        report.append(budgetStr);
        report.append("</td>");

        report.append("</tr>");

        labels.add(getString(R.string.current));
        colors.add("#ff0000");
        values.add(currentCost);

        // The second slice is what remains of the budget when one is set, otherwise of the
        // estimate, clamped at 0. With a budget of 500 and 600 spent it is 0, so the chart is all
        // current cost.
        labels.add(budget > 0 ? getString(R.string.maximum) : getString(R.string.estimated));
        colors.add("#0000ff");
        values.add(Math.max(budget > 0 ? budget - currentCost
                        : estimatedCost - currentCost, 0));

        report.append("<tr><td colspan='5' align='center'>");
        report.append("<canvas id=\"chart4\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");
    }

    /**
     * For each task of the project, shows the rounded logged time in the period and that time as a
     * share of the task's estimate, with one slice per task.
     */
    private void appendTaskAllocationSection(final StringBuilder report,
            final List<String> labels, final List<Float> values,
            final List<String> colors, final int projectId, final boolean reportOrder,
            final int rounding, final Date startDate, final Date endDate) {
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.task_allocation));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        report.append("<th colspan='2' class=\"header\">");
        report.append(getString(R.string.task));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.time));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append("Estim.");
        report.append("</th>");

        report.append("</tr>");

        // get all data
        Cursor cursor = Program.database.queryTaskTimeTotals(
                projectId, reportOrder, rounding, startDate, endDate);
        while (cursor.moveToNext()) {
            int taskId = Time4WorkDatabase.getIntColumn(cursor, "_id");
            String taskName = Time4WorkDatabase.getStringColumn(cursor, "name");
            int timeSpent = Time4WorkDatabase.getIntColumn(cursor, "time");
            int estTime = Time4WorkDatabase.getIntColumn(cursor, "estimated_time");
            timeSpent = TimeUtils.roundUpToMinutes(timeSpent, rounding);

            // randomize some colors, but keep them constant in case the
            // user
            // revisit the report
            String taskColor = colorFor(taskId);

            report.append("<tr>");

            report.append("<td bgcolor=\"");
            report.append(taskColor);
            report.append("\">&nbsp;&nbsp;</td>");

            report.append("<td>");
            report.append(html(taskName));
            report.append("</td>");

            report.append("<td class=\"value\">");
            report.append(TimeUtils.formatDuration(timeSpent, false));
            report.append("</td>");

            report.append("<td class=\"value\">");
            // For example, 90 minutes spent against a 60-minute estimate shows 150%; a zero on
            // either side shows -.
            report.append(timeSpent > 0 && estTime > 0 ? Math
                    .round(((float) timeSpent / (float) estTime) * 100f) + "%" : "-");
            report.append("</td>");

            report.append("</tr>");

            labels.add(taskName);
            colors.add(taskColor);
            values.add((float) timeSpent);
        }
        cursor.close();

        report.append("<tr><td colspan='5' align='center'>");
        // The time approval section uses chart2 and <%CHART_DATA_2%> too, but only in the
        // overview, where this section does not run.
        report.append("<canvas id=\"chart2\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");
    }

    /**
     * Shows each client's rounded time in the period and its share of the total. The cursor is
     * read twice: once to sum, then again to draw the rows.
     */
    private void appendClientAllocationSection(final StringBuilder report,
            final List<String> labels, final List<Float> values,
            final List<String> colors, final boolean reportOrder,
            final int rounding, final Date startDate, final Date endDate) {
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.client_allocation));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        report.append("<th colspan='2' class=\"header\">");
        report.append(getString(R.string.client));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.time));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append("%");
        report.append("</th>");

        report.append("</tr>");

        // get all data
        Cursor cursor = Program.database.queryClientTotals(reportOrder,
                rounding, startDate, endDate);
        // The first pass sums the rounded times, so each share is measured against the same
        // rounded figures the rows show.
        int clientTimeSum = 0;
        while (cursor.moveToNext()) {
            int clientTime = Time4WorkDatabase.getIntColumn(cursor, "time");
            clientTime = TimeUtils.roundUpToMinutes(clientTime, rounding);
            clientTimeSum += clientTime;
        }
        // i counts rows from 1 and is the fallback color key. A client without a stored color
        // therefore takes its color from its position in the result.
        int i = 0;
        // moveToFirst rewinds after the summing pass; on an empty result it returns false and no
        // rows are drawn.
        if (cursor.moveToFirst()) {
            do {
                i++;
                String clientName = Time4WorkDatabase.getStringColumn(cursor, "client");
                int color = Time4WorkDatabase.getIntColumn(cursor, "color");
                String clientColor;
                if (color != 0) {
                    clientColor = String.format("#%06X", (0xFFFFFF & color));
                } else {
                    clientColor = colorFor(i);
                }
                int timeSpent = Time4WorkDatabase.getIntColumn(cursor, "time");
                timeSpent = TimeUtils.roundUpToMinutes(timeSpent, rounding);

                report.append("<tr>");

                report.append("<td bgcolor=\"");
                report.append(clientColor);
                report.append("\">&nbsp;&nbsp;</td>");

                report.append("<td>");
                report.append(html(clientName));
                report.append("</td>");

                report.append("<td class=\"value\">");
                report.append(TimeUtils.formatDuration(timeSpent, false));
                report.append("</td>");

                report.append("<td class=\"value\">");
                // For example, 45 of 180 minutes shows 25, with no % sign because the header
                // carries it.
                report.append(timeSpent > 0 && clientTimeSum > 0 ? Math
                        .round(((float) timeSpent / (float) clientTimeSum) * 100f)
                        : "-");
                report.append("</td>");

                report.append("</tr>");

                labels.add(clientName);
                colors.add(clientColor);
                values.add((float) timeSpent);
            } while (cursor.moveToNext());
        }

        cursor.close();

        report.append("<tr><td colspan='5' align='center'>");
        report.append("<canvas id=\"chart0\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");
    }

    /**
     * Same layout as time approval, but it sums expense amounts per status, unrounded, and formats
     * them as numbers.
     */
    private void appendExpenseApprovalSection(final StringBuilder report,
            final List<String> labels, final List<Float> values,
            final List<String> colors, final int projectId, final Date startDate,
            final Date endDate) {
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.expense_approval));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        report.append("<th colspan='2' class=\"header\">");
        report.append(getString(R.string.status));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.value));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append("%");
        report.append("</th>");

        report.append("</tr>");

        // get all data
        final int[] labelIds = {R.string.unsubmitted, R.string.submitted,
                R.string.approved, R.string.paid};
        final float[] values2 = {0f, 0f, 0f, 0f};
        final String[] colors2 = {"#AAAAAA", "#FF8000", "#0000FF", "#006600"};
        float statusTotalValue = 0;
        Cursor cursor = Program.database.queryExpenseStatusTotals(
                projectId, startDate, endDate);
        while (cursor.moveToNext()) {
            // Status indexes the four arrays, so it must be 0 to 3 or the array access throws.
            int status = Time4WorkDatabase.getIntColumn(cursor, "status");
            values2[status] = Time4WorkDatabase.getFloatColumn(cursor, "value");
            statusTotalValue += values2[status];
        }
        for (int i = 0; i < values2.length; i++) {
            float value = values2[i];
            if (value > 0) {
                report.append("<tr>");

                report.append("<td bgcolor=\"");
                report.append(colors2[i]);
                report.append("\">&nbsp;&nbsp;</td>");

                report.append("<td>");
                report.append(getString(labelIds[i]));
                report.append("</td>");

                report.append("<td class=\"value\">");
                report.append(NumberUtils.formatCompact(value));
                report.append("</td>");

                report.append("<td class=\"value\">");
                // For example, 30 submitted and 90 approved give 25 and 75.
                report.append(Math.round((value / statusTotalValue) * 100f));
                report.append("</td>");

                report.append("</tr>");

                labels.add(getString(labelIds[i]));
                colors.add(colors2[i]);
                values.add(value);
            }
        }

        report.append("<tr><td colspan='5' align='center'>");
        report.append("<canvas id=\"chart6\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");

        cursor.close();
    }

    /**
     * Shows the project's total rounded logged time, its total estimate with percent complete, and
     * the estimated finish date, then charts time logged against estimate remaining.
     */
    private void appendProjectTimeSection(final StringBuilder report,
            final List<String> labels, final List<Float> values,
            final List<String> colors, final int projectId, final boolean reportOrder,
            final int rounding, final Date startDate, final Date endDate) {
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.project_time));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.current));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.estimated));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.est_finish));
        report.append("</th>");

        report.append("</tr>");

        Cursor cursor = Program.database.queryTaskTimeTotals(
                projectId, reportOrder, rounding, startDate, endDate);
        int totalEstTime = 0;
        int totalTime = 0;
        while (cursor.moveToNext()) {
            int timeSpent = Time4WorkDatabase.getIntColumn(cursor, "time");
            int estimatedTime = Time4WorkDatabase.getIntColumn(cursor, "estimated_time");
            timeSpent = TimeUtils.roundUpToMinutes(timeSpent, rounding);
            totalTime += timeSpent;
            // Estimates are summed as stored; only logged time is rounded.
            totalEstTime += estimatedTime;
        }
        cursor.close();

        // For example, 90 minutes logged against 120 estimated shows the estimate followed by
        // (75%). A zero total estimate shows - in the estimate cell.
        String percentComplete = totalEstTime > 0 ? Math.round(
                (totalTime / (float) totalEstTime) * 100) + "%" : "-";
        String totalEstTimeStr = totalEstTime > 0 ? TimeUtils.formatDuration(totalEstTime,
                false) + " (" + percentComplete + ")" : "-";
        // A null finish date is shown as -; the SHORT format follows the default locale.
        Date estFinishDate = Program.database.getProjectFinishDate(projectId);
        DateFormat dateFormat = DateFormat
                .getDateInstance(DateFormat.SHORT);

        report.append("<tr>");

        report.append("<td class=\"value\">");
        report.append(TimeUtils.formatDuration(totalTime, false));
        report.append("</td>");

        report.append("<td class=\"value\">");
        report.append(totalEstTimeStr);
        report.append("</td>");

        report.append("<td class=\"value\">");
        report.append(estFinishDate != null ? dateFormat.format(estFinishDate)
                : "-");
        report.append("</td>");

        report.append("</tr>");

        labels.add(getString(R.string.current));
        colors.add("#ff0000");
        values.add((float) totalTime);

        labels.add(getString(R.string.estimated));
        colors.add("#0000ff");
        // Remaining estimate for the chart, clamped at 0 when logged time exceeds the estimate, so
        // 150 logged of 120 estimated gives 0.
        int estRemaining = totalEstTime - totalTime;
        values.add((float) (estRemaining >= 0 ? estRemaining : 0));

        report.append("<tr><td colspan='5' align='center'>");
        report.append("<canvas id=\"chart3\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");
    }

    /**
     * Shows each project's rounded time in the period as client - project with a link, and its
     * share of the total, reading the cursor once to sum and once to draw.
     */
    private void appendProjectAllocationSection(final StringBuilder report,
            final List<String> labels, final List<Float> values,
            final List<String> colors, final boolean reportOrder,
            final int rounding, final Date startDate, final Date endDate) {
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.project_allocation));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        report.append("<th colspan='2' class=\"header\">");
        report.append(getString(R.string.project));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.time));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append("%");
        report.append("</th>");

        report.append("</tr>");

        // get all data
        Cursor cursor = Program.database.queryProjectTotals(
                reportOrder, rounding, startDate, endDate);
        int projectTimeSum = 0;
        while (cursor.moveToNext()) {
            int projectTime = Time4WorkDatabase.getIntColumn(cursor, "time");
            if (rounding > 0) {
                projectTime = TimeUtils.roundUpToMinutes(projectTime, rounding); // rounded as each row is
            }
            projectTimeSum += projectTime;
        }
        if (cursor.moveToFirst()) {
            do {
                // This local projectId hides the field; it is the row's project, used for the link
                // and the fallback color.
                int projectId = Time4WorkDatabase.getIntColumn(cursor, "Project_id");
                String projectName = Time4WorkDatabase.getStringColumn(cursor, "client") +
                        " - " + Time4WorkDatabase.getStringColumn(cursor, "name");
                int timeSpent = Time4WorkDatabase.getIntColumn(cursor, "time");
                timeSpent = TimeUtils.roundUpToMinutes(timeSpent, rounding);

                // randomize some colors, but keep them constant in case the
                // user
                // revisit the report
                int color = Time4WorkDatabase.getIntColumn(cursor, "color");
                String projectColor;
                if (color != 0) {
                    projectColor = String.format("#%06X", (0xFFFFFF & color));
                } else {
                    // Same key as the receivables section, so a project without a stored color
                    // gets the same random color in both tables.
                    projectColor = colorFor(projectId);
                }

                report.append("<tr>");

                report.append("<td bgcolor=\"");
                report.append(projectColor);
                report.append("\">&nbsp;&nbsp;</td>");

                report.append("<td>");
                report.append("<a href='http://showproject/");
                report.append(projectId);
                report.append("'>");
                report.append(html(projectName));
                report.append("</a>");
                report.append("</td>");

                report.append("<td class=\"value\">");
                report.append(TimeUtils.formatDuration(timeSpent, false));
                report.append("</td>");

                report.append("<td class=\"value\">");
                report.append(timeSpent > 0 && projectTimeSum > 0 ? Math
                        .round(((float) timeSpent / (float) projectTimeSum) * 100f)
                        : "-");
                report.append("</td>");

                report.append("</tr>");

                labels.add(projectName);
                colors.add(projectColor);
                values.add((float) timeSpent);
            } while (cursor.moveToNext());
        }

        cursor.close();

        report.append("<tr><td colspan='5' align='center'>");
        report.append("<canvas id=\"chart1\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");
    }

    /**
     * Shows each category's rounded time in the period and its share of the total, reading the
     * cursor once to sum and once to draw, with colors keyed by category id.
     */
    private void appendCategoryAllocationSection(final StringBuilder report,
            final List<String> labels, final List<Float> values,
            final List<String> colors, final boolean reportOrder,
            final int rounding, final Date startDate, final Date endDate) {
        labels.clear();
        colors.clear();
        values.clear();

        report.append("<span class='section'>");
        report.append(getString(R.string.category_allocation));
        report.append("</span><br/>");
        report.append("<table class=\"table\">");

        // headers
        report.append("<tr>");

        report.append("<th colspan='2' class=\"header\">");
        report.append(getString(R.string.category));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append(getString(R.string.time));
        report.append("</th>");

        report.append("<th class=\"header\">");
        report.append("%");
        report.append("</th>");

        report.append("</tr>");

        // get all data
        Cursor cursor = Program.database.queryCategoryTotals(reportOrder,
                rounding, startDate, endDate);
        int categoryTimeSum = 0;
        while (cursor.moveToNext()) {
            int projectTime = Time4WorkDatabase.getIntColumn(cursor, "time");
            if (rounding > 0) {
                projectTime = TimeUtils.roundUpToMinutes(projectTime, rounding); // rounded as each row is
            }
            categoryTimeSum += projectTime;
        }
        if (cursor.moveToFirst()) {
            do {
                int categoryId = Time4WorkDatabase.getIntColumn(cursor, "category_id");
                String categoryName = Time4WorkDatabase.getStringColumn(cursor, "name");
                int timeSpent = Time4WorkDatabase.getIntColumn(cursor, "time");
                timeSpent = TimeUtils.roundUpToMinutes(timeSpent, rounding);

                // randomize some colors, but keep them constant in case the
                // user
                // revisit the report
                String categoryColor = colorFor(categoryId);

                report.append("<tr>");

                report.append("<td bgcolor=\"");
                report.append(categoryColor);
                report.append("\">&nbsp;&nbsp;</td>");

                report.append("<td>");
                report.append(html(categoryName));
                report.append("</td>");

                report.append("<td class=\"value\">");
                report.append(TimeUtils.formatDuration(timeSpent, false));
                report.append("</td>");

                report.append("<td class=\"value\">");
                report.append(timeSpent > 0 && categoryTimeSum > 0 ? Math
                        .round(((float) timeSpent / (float) categoryTimeSum) * 100f) :
                        "-");
                report.append("</td>");

                report.append("</tr>");

                labels.add(categoryName);
                colors.add(categoryColor);
                values.add((float) timeSpent);
            } while (cursor.moveToNext());
        }

        cursor.close();

        report.append("<tr><td colspan='5' align='center'>");
        report.append("<canvas id=\"chart7\" width=\"280\" height=\"280\"></canvas>");
        report.append("</td></tr>");
        report.append("</table><br/>");
    }

    // used to store colors for projects and tasks, in order
    // to avoid changing the colors every time
    private String colorFor(int id) {
        // Returns the cached color for id, or draws one from AppUtils.randomColor and stores it.
        // The cache belongs to this activity instance and is not saved, so a new instance, such as
        // one opened from a project link, starts with new colors.
        String color;
        if (colorCache.containsKey(id)) {
            color = colorCache.get(id);
        } else {
            color = AppUtils.randomColor();
            colorCache.put(id, color);
        }
        return color;
    }

    @Override
    public final void onDateSet(final int dateId, final int year, final int month, final int day) {
        // Calendar.set keeps the current time of day, and month is zero-based (0 is January), as
        // Calendar expects.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        if (dateId == 1) {
            startDate = c.getTime();
            UiHelper.showDatePicker(this, this, 2, endDate);
        } else {
            endDate = c.getTime();
            if (endDate.before(startDate)) {
                Toast.makeText(this, R.string.end_date_greater_start_date,
                        Toast.LENGTH_LONG).show();
                startDate = null;
                endDate = null;
            }
            ReportTask task = new ReportTask();
            task.execute();
        }
    }

    @Override
    protected final void onLinkClicked(final String url) {
        if (url.contains("showproject")) {
            int projectId = Integer.parseInt(url.substring(url.lastIndexOf("/") + 1));
            Intent i = new Intent(this, GlobalStatsActivity.class);
            i.putExtra("projectId", projectId);
            startActivity(i);
        }
    }

    @Override
    protected final String buildReport() {

        final List<String> labels = new ArrayList<String>();
        final List<Float> values = new ArrayList<Float>();
        final List<String> colors = new ArrayList<String>();
        final StringBuilder report = new StringBuilder();

        InputStream in = null;
        FileOutputStream out = null;
        try {
            // read empty template
            in = getAssets().open(projectId == 0 ? "all_report.html" : "project_report.html");
            String text = AppUtils.readStream(in);

            // prepare data
            boolean reportOrder = Integer.parseInt(Program.preferences.getString("reportOrder", "1")) == 1;
            float baseRate = AppUtils.parseFloat(Program.preferences.getString("baseRate", "0"));
            int rounding = Integer.parseInt(Program.preferences.getString("rounding", "0"));

            // report title
            if (startDate != null & endDate != null) {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                report.append("Period: ").append(dateFormat.format(startDate))
                        .append(" to ").append(dateFormat.format(endDate));
                report.append("<br/><br/>");
            }

            // Overview sections run in the order client, project, category, hashtag, billable,
            // receivables, time approval, expense approval. Project sections run as task
            // allocation, task status, project time, project cost. This order is the order of the
            // tables on the page.
            if (projectId == 0) {
                appendClientAllocationSection(report, labels, values, colors, reportOrder, rounding, startDate, endDate);
                // Each replace works on the running copy of the template text and is literal, not
                // a regex.
                text = text.replace("<%CHART_DATA_0%>", buildChartData(labels, colors, values));
            }

            if (projectId == 0) {
                appendProjectAllocationSection(report, labels, values, colors, reportOrder, rounding, startDate, endDate);
                text = text.replace("<%CHART_DATA_1%>", buildChartData(labels, colors, values));
            }

            if (projectId == 0) {
                appendCategoryAllocationSection(report, labels, values, colors, reportOrder, rounding, startDate, endDate);
                text = text.replace("<%CHART_DATA_7%>", buildChartData(labels, colors, values));
            }

            if (projectId == 0) {
                appendHashtagSection(report, labels, values, colors, rounding, startDate, endDate);
                text = text.replace("<%CHART_DATA_8%>", buildChartData(labels, colors, values));
            }

            if (projectId > 0) {
                appendTaskAllocationSection(report, labels, values, colors, projectId, reportOrder, rounding, startDate, endDate);
                text = text.replace("<%CHART_DATA_2%>", buildChartData(labels, colors, values));
            }

            // The placeholders for charts 2, 3 and 6 each belong to one overview section and one
            // project section, and only one of each pair runs for a given projectId.
            if (projectId == 0) {
                appendBillableSection(report, labels, values, colors, projectId, rounding, startDate, endDate);
                text = text.replace("<%CHART_DATA_3%>", buildChartData(labels, colors, values));
            }

            if (projectId == 0) {
                appendReceivablesSection(report, labels, values, colors, projectId, reportOrder, baseRate, rounding);
                text = text.replace("<%CHART_DATA_5%>", buildChartData(labels, colors, values));
            }

            if (projectId > 0) {
                appendTaskStatusSection(report, labels, values, colors, projectId, rounding);
                text = text.replace("<%CHART_DATA_6%>", buildChartData(labels, colors, values));
            }

            if (projectId > 0) {
                appendProjectTimeSection(report, labels, values, colors, projectId, reportOrder, rounding, startDate, endDate);
                text = text.replace("<%CHART_DATA_3%>", buildChartData(labels, colors, values));
            }

            if (projectId > 0) {
                appendProjectCostSection(report, labels, values, colors, projectId, reportOrder, baseRate, rounding, startDate, endDate);
                text = text.replace("<%CHART_DATA_4%>", buildChartData(labels, colors, values));
            }

            if (projectId == 0) {
                appendTimeApprovalSection(report, labels, values, colors, projectId, rounding, startDate, endDate);
                text = text.replace("<%CHART_DATA_2%>", buildChartData(labels, colors, values));
            }

            if (projectId == 0) {
                appendExpenseApprovalSection(report, labels, values, colors, projectId, startDate, endDate);
                text = text.replace("<%CHART_DATA_6%>", buildChartData(labels, colors, values));
            }

            // output file
            text = text.replace("<%CONTENT%>", report.toString());
            // MODE_PRIVATE replaces the previous stats.html on each run, and getBytes uses the
            // platform default charset, which is UTF-8 on Android.
            out = getApplication().openFileOutput("stats.html", Context.MODE_PRIVATE);
            out.write(text.getBytes());
            return getApplication().getFileStreamPath("stats.html").getPath();
        } catch (Exception e) {
            Log.e("Time4Work", "Error creating report", e);
            Mint.logException(e);
            return null;
        } finally {
            // Closing in finally covers both the returned path and the null result; either stream
            // may still be null if an earlier step threw.
            AppUtils.closeQuietly(in);
            AppUtils.closeQuietly(out);
        }
    }

    @Override
    public void onBackPressed() {
        // Ends this activity with finish().
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Spinner spinner = (Spinner) findViewById(R.id.spProject);

        // set listener so we can handle project selection
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the overview entry given to populateProjectSpinner and maps to
                // projectId 0; other positions take the selected NamedEntry's code. Each selection
                // reruns the report and invalidates the options menu.
                projectId = position > 0 ? ((NamedEntry) spinner.getSelectedItem()).code : 0;
                new ReportTask().execute();
                invalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The launching intent's projectId, 0 when absent, is read before the spinner is
        // populated, so it can be passed as the spinner's selection.
        projectId = getIntent().getIntExtra("projectId", 0);

        // populate projects spinner
        UiHelper.populateProjectSpinner(this, spinner,
                getString(R.string.overview), projectId, true);

        // initial report
        new ReportTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Today at local midnight; each range below starts from this value.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        switch (item.getItemId()) {
            // This month runs from the 1st to today, both at midnight: on the 17th the range is
            // the 1st to the 17th at 00:00.
            case R.id.menPeriodThisMonth:
                endDate = now.getTime();
                now.set(Calendar.DAY_OF_MONTH, 1);
                startDate = now.getTime();
                new ReportTask().execute();
                return true;
            case R.id.menPeriodThisYear:
                endDate = now.getTime();
                now.set(Calendar.MONTH, Calendar.JANUARY);
                now.set(Calendar.DAY_OF_MONTH, 1);
                startDate = now.getTime();
                new ReportTask().execute();
                return true;
            // add(MONTH, -1) clamps the day, so on 31 March it lands in February. The day is then
            // set to 1 for the start and to getActualMaximum for the end, giving 1 to 29 February
            // in a leap year.
            case R.id.menPeriodLastMonth:
                now.add(Calendar.MONTH, -1);
                now.set(Calendar.DAY_OF_MONTH, 1);
                startDate = now.getTime();
                now.set(Calendar.DAY_OF_MONTH, now.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = now.getTime();
                new ReportTask().execute();
                return true;
            // Opens the start picker; onDateSet chains to the end picker and then runs the report.
            case R.id.menPeriodCustom:
                UiHelper.showDatePicker(this, this, 1, startDate);
                return true;
            // All time clears both bounds, so the queries get null dates and the period line is
            // left out.
            case R.id.menPeriodAll:
                startDate = null;
                endDate = null;
                new ReportTask().execute();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
