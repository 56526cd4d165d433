/*
 * Stores and queries the time-tracking data in SQLite: projects, tasks in a parent/child tree, one
 * time log per task per day, expenses, categories, project links, task dependencies and a table of
 * single dates that addWorkingDays can skip. The nested helper builds and upgrades the schema, and
 * the public methods work through the inherited database handle and column readers. Report and
 * list queries are SQL templates whose {n} placeholders are filled from roundedTimeExpression,
 * dateRangeClause and taskSortOrder, and the open Cursor goes back to the caller. Single-row
 * getters map a row into a model object, close their cursor and return null when nothing matches.
 */
package com.talvenor.time4work.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.talvenor.android.db.DatabaseAdapter;
import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Dependency;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Category;
import com.talvenor.time4work.model.Link;
import com.talvenor.time4work.model.Expense;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;
import com.talvenor.time4work.util.StringUtils;
import com.splunk.mint.Mint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Provides persistence mechanism for Time4Work
 */
public final class Time4WorkDatabase extends DatabaseAdapter {

	/**
	 * Column list for getTask and getTaskByExternalId. A new Task column has to be added here, in
	 * taskFromCursor and in taskValues, or it is either not read or not saved.
	 */
	private static final String[] TASK_COLUMNS = { "_id", "name", "billable", "milestone", "parent", "resource", "slack",
			"auto_scheduled", "rate", "estimated_time", "start_date", "finish_date", "on_hold", "check_in", "check_out", "Project_id", "external_id",
			"last_warning", "progress", "notes", "repeat_time", "category_id", "parent_id" };

	/**
	 * Log has no _id column; a row is identified by the pair (task_id, date).
	 */
	private static final String[] LOG_COLUMNS = { "task_id", "date", "time", "notes", "status" };

	/**
	 * Day-only text format used for Log, Expense and Calendar dates and for every date filter, so
	 * a log saved twice for the same task and day lands on the same primary key.
	 */
	private static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Task start, finish and check times keep the time of day, and this zero-padded layout makes
	 * text order match time order, which the MIN and MAX queries on these columns rely on.
	 */
	private static DateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	static Object lock = new Object();

	/**
	 * Opens the time4work database through its helper
	 */
	public Time4WorkDatabase(Context context) {
		super(context, new DatabaseHelper(context, "time4work.db"));
	}

	/**
	 * Builds only the ORDER BY text for queryTaskDetails. Its fragments use that query's aliases
	 * t, p and l and its parent_name column, so they do not fit other queries.
	 */
	private static String taskSortOrder(int order) {

		String orderBy = "";

		// The default label sits before case 2, but Java still matches 2, 3 and 999 exactly, so
		// default covers 1 and any other value.
		switch (order) {

		// Order for 0: a running timer (checked in, not checked out) first, then more time logged,
		// unfinished before 100% progress, not on hold before on hold, dated before undated, then
		// by dates and by client, project and task name.
		case (0): // ordered

			// in progress, today, urgent, by date, by project

			orderBy = "(CASE WHEN t.check_in IS NOT NULL AND t.check_out IS NULL THEN 1 ELSE 2 END),"
					+ " l.time DESC,"
					+ " (CASE WHEN t.progress = 100 THEN 2 ELSE 1 END),"
					+ " IFNULL(t.on_hold, 0),"
					+ " (CASE WHEN t.start_date IS NULL AND t.finish_date IS NULL THEN 2 ELSE 1 END),"
					+ " t.start_date, t.finish_date,"
					+ " p.client, p.name, t.name";
			break;

		default: // project

			orderBy = "p.client, p.name, parent_name, t.name";
			break;

		case (2): // date

			orderBy = "(CASE WHEN t.start_date IS NULL AND t.finish_date IS NULL THEN 2 ELSE 1 END),"
					+ " t.start_date, t.finish_date,"
					+ " p.client, p.name, t.name";
			break;

		case (3): // timer

			orderBy = "(CASE WHEN t.check_in IS NOT NULL AND t.check_out IS NULL THEN 1 ELSE 2 END),"
					+ " t.check_in, p.client, p.name, t.name";
			break;

		case (999): // start date

			// Ties on start_date are broken by the CASE on parent_id.
			orderBy = "t.start_date, (CASE WHEN t.parent_id = 0 THEN 1 ELSE 2 END)";
			break;
		}

		// In an ORDER BY, COLLATE binds only to the term it follows, so only the last term, such
		// as t.name, is compared without case.
		orderBy += " COLLATE NOCASE";

		return orderBy;
	}

	/**
	 * Converts logged minutes to whole hours, rounding up once the minutes past the hour reach the
	 * interval. With interval 15 the threshold is .25, so 75 minutes gives ROUND(1.25 + .25) * 60
	 * = 120. With interval 10 the threshold is .334, so 10 minutes gives ROUND(.5007) * 60 = 60. Any
	 * other nonzero interval rounds to the nearest hour, and 0 leaves the raw minutes.
	 */
	private static String roundedTimeExpression(int interval) {

		float threshold = interval == 10 ? .334f : interval == 15 ? .25f : 0;

		// Locale.US keeps a dot as the decimal separator in the %f output, which SQL needs. The
		// expression names a bare time column, so every query using it must have exactly one
		// joined table with a time column, which here is Log.
		return interval == 0 ? "time" : String.format(Locale.US,
				"(ROUND(%s / 60.0 + %f) * 60)", "time", threshold);
	}

	/**
	 * This mapping must stay paired with taskValues. The cursor must hold every column read here,
	 * as TASK_COLUMNS does.
	 */
	private static Task taskFromCursor(Cursor cursor) {

		Task task = new Task();
		task.id = getIntColumn(cursor, "_id");
		task.name = getStringColumn(cursor, "name");
		task.billable = getBooleanColumn(cursor, "billable");
		task.milestone = getBooleanColumn(cursor, "milestone");
		task.parent = getBooleanColumn(cursor, "parent");
		task.rate = getFloatColumn(cursor, "rate");
		task.checkIn = getDateColumn(cursor, "check_in");
		task.checkOut = getDateColumn(cursor, "check_out");
		task.projectId = getIntColumn(cursor, "Project_id");
		task.progress = getIntColumn(cursor, "progress");
		task.lastWarning = getDateColumn(cursor, "last_warning");
		task.estimatedTime = getIntColumn(cursor, "estimated_time");
		task.startDate = getDateColumn(cursor, "start_date");
		task.finishDate = getDateColumn(cursor, "finish_date");
		task.onHold = getBooleanColumn(cursor, "on_hold");
		task.externalId = getStringColumn(cursor, "external_id");
		task.notes = getStringColumn(cursor, "notes");
		task.repeatTime = getIntColumn(cursor, "repeat_time");
		task.parentId = getIntColumn(cursor, "parent_id");
		task.categoryId = getIntColumn(cursor, "category_id");
		task.resource = getStringColumn(cursor, "resource");
		task.slack = getIntColumn(cursor, "slack");
		task.autoScheduled = getBooleanColumn(cursor, "auto_scheduled");

		return task;
	}

	/**
	 * SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the stored
	 * version is lower than the version passed here.
	 */
	static final class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String databaseName) {

			// Raising this version needs a matching if (oldVersion < N) step in onUpgrade and the
			// same change in onCreate, because new installs never run onUpgrade.
			super(context, databaseName, null, 48);
		}

		/**
		 * Creates the latest schema directly. The ON DELETE clauses act only when the connection
		 * has SQLite foreign keys enabled; deleteTask removes a task's logs itself instead of
		 * relying on them.
		 */
		@Override
		public final void onCreate(SQLiteDatabase db) {

			// create all tables

			db.execSQL("CREATE TABLE Project (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, client TEXT, max_cost REAL, archived BOOLEAN DEFAULT 0, max_time_day INTEGER, color INTEGER, notes TEXT, last_warning TEXT)");
			db.execSQL("CREATE TABLE Category (_id INTEGER PRIMARY KEY, name TEXT, icon INTEGER)");
			// slack defaults to -1, the value setTaskSlack uses for tasks it does not mark.
			// parent_id points back into Task to form the hierarchy.
			db.execSQL("CREATE TABLE Task (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, check_in TEXT, check_out TEXT, Project_id INTEGER REFERENCES Project(_id) ON DELETE CASCADE, last_warning TEXT, billable BOOLEAN, milestone BOOLEAN, parent BOOLEAN, rate REAL, estimated_time INTEGER, start_date TEXT, finish_date TEXT, external_id TEXT, on_hold BOOLEAN, notes TEXT, repeat_time INTEGER, parent_id INTEGER REFERENCES Task(_id) ON DELETE CASCADE, category_id INTEGER REFERENCES Category(_id) ON DELETE SET NULL, resource TEXT, slack INTEGER DEFAULT -1, auto_scheduled BOOLEAN, progress INTEGER)");
			// The composite key allows one log row per task per day. saveLog, reassignLogs and
			// updateLogStatus all depend on this key.
			db.execSQL("CREATE TABLE Log (task_id INTEGER NOT NULL REFERENCES Task(_id) ON DELETE CASCADE, date TEXT NOT NULL, time INTEGER, notes TEXT, status INTEGER, PRIMARY KEY (task_id, date))");
			// The date is the whole key, so a day can appear only once.
			db.execSQL("CREATE TABLE Calendar (date TEXT PRIMARY KEY)");
			db.execSQL("CREATE TABLE Expense (_id INTEGER PRIMARY KEY, project_id INTEGER NOT NULL REFERENCES Project(_id) ON DELETE CASCADE, category INTEGER NOT NULL, date TEXT NOT NULL, value REAL, currency TEXT, rate REAL, billable BOOLEAN, status INTEGER, merchant TEXT, notes TEXT)");
			// One row per pair of tasks; saveDependency updates this pair in place or inserts it.
			db.execSQL("CREATE TABLE Dependency (task_id INTEGER NOT NULL REFERENCES Task(_id) ON DELETE CASCADE, depend_id INTEGER NOT NULL REFERENCES Task(_id) ON DELETE CASCADE, type INTEGER, PRIMARY KEY (task_id, depend_id))");
			// SQLite table names ignore case, so link here and Link in onUpgrade name the same
			// table.
			db.execSQL("CREATE TABLE link (_id INTEGER PRIMARY KEY, project_id INTEGER NOT NULL REFERENCES Project(_id) ON DELETE CASCADE, name TEXT, uri TEXT, type INTEGER)");
		}

		/**
		 * The steps are not else-branches: each if (oldVersion < N) brings the schema up to
		 * version N, and all later steps run after it. A database at version 44 runs the steps for
		 * 45, 46, 47 and 48 in that order.
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {

			Log.w("Time4Work", "Upgrading database from version " + oldVersion
					+ " to " + newVersion);

			// Versions older than 36 are not migrated: every table is dropped and recreated empty,
			// so their data is lost.
			if (oldVersion < 36) {

				try {

					db.execSQL("DROP TABLE Project");
					db.execSQL("DROP TABLE Category");
					db.execSQL("DROP TABLE Task");
					db.execSQL("DROP TABLE Log");
					db.execSQL("DROP TABLE Calendar");
					db.execSQL("DROP TABLE Expense");
					db.execSQL("DROP TABLE link");

					onCreate(db);

					Program.preferences.edit().putLong("install", 0).commit();

					// onCreate built the latest schema, on which the later steps would fail.
					return;

				} catch (Exception ex) {

					// After a failed rebuild the error is only logged, and control falls through
					// to the incremental steps below.
					Log.e("Time4Work", "Error upgrading DB from " + oldVersion + " to " + newVersion + ": " + ex.getMessage());
				}
			}

			// Each DROP has its own try so that a missing Attachment table does not stop the Link
			// drop, and the link table is then created fresh.
			if (oldVersion < 40) {

				try {

					db.execSQL("DROP TABLE Attachment");
				}

				catch (Exception ex) { }

				try {

					db.execSQL("DROP TABLE Link");
				}

				catch (Exception ex) { }

				db.execSQL("CREATE TABLE link (_id INTEGER PRIMARY KEY, project_id INTEGER NOT NULL REFERENCES Project(_id) ON DELETE CASCADE, name TEXT, uri TEXT, type INTEGER)");
			}

			if (oldVersion < 41) {
			
				db.execSQL("ALTER TABLE Task ADD COLUMN milestone BOOLEAN");
			}

			if (oldVersion < 42) {
			
				db.execSQL("ALTER TABLE Task ADD COLUMN resource TEXT");
			}

			if (oldVersion < 43) {
			
				db.execSQL("ALTER TABLE Task ADD COLUMN parent BOOLEAN");
			}

			if (oldVersion < 44) {
			
				try {

					// The try keeps an existing Dependency table from aborting the rest of the
					// upgrade.
					db.execSQL("CREATE TABLE Dependency (task_id INTEGER NOT NULL REFERENCES Task(_id) ON DELETE CASCADE, depend_id INTEGER NOT NULL REFERENCES Task(_id) ON DELETE CASCADE, type INTEGER, PRIMARY KEY (task_id, depend_id))");
				}

				catch (Exception ex) { }
			}

			if (oldVersion < 45) {
			
				// Moves the older single dependency per task, held in the Task columns depend_id
				// and depend_type, into Dependency rows. Rows with a NULL or 0 depend_id are
				// skipped.
				db.execSQL("INSERT INTO Dependency (task_id, depend_id, type) SELECT _id, depend_id, depend_type FROM Task WHERE IFNULL(depend_id, 0) <> 0");
			}

			if (oldVersion < 46) {
			
				// A database coming from 45 runs this step and the next, so it gets the column and
				// then sets every row to -1 again.
				db.execSQL("ALTER TABLE Task ADD COLUMN slack INTEGER DEFAULT -1");
			}

			if (oldVersion < 47) {
			
				db.execSQL("UPDATE Task SET slack = -1");
			}

			if (oldVersion < 48) {
			
				db.execSQL("ALTER TABLE Task ADD COLUMN auto_scheduled BOOLEAN");
			}
		}
	}

	/**
	 * Writes fieldId into status and returns how many rows changed; rows already holding fieldId
	 * are excluded, so they are not counted. A status of -1 picks dates on or before minDate, and
	 * any other value picks dates on or after it.
	 */
	public final int updateExpenseStatus(int id, Date minDate, int status, int counterpartyId, int fieldId) {

		ContentValues values = new ContentValues();
		values.put("status", fieldId);

		String condition = status == -1 ? "<=" : ">=";

		// The target set is chosen in this order: a positive id updates that single expense and
		// ignores minDate. A positive counterpartyId updates that project's expenses in the date
		// range. Otherwise all expenses of unarchived projects in the range are updated. minDate
		// may be null only in the first case.
		String sql = id > 0 ? 
				
				String.format("status <> %d AND _id = %d", fieldId, id) :

				counterpartyId > 0 ?
						
				String.format("status <> %d AND project_id = %d AND date %s '%s'", fieldId, counterpartyId, condition, DATE_FORMAT.format(minDate)) :

				String.format("status <> %d AND project_id IN (SELECT _id FROM Project WHERE archived = 0) AND date %s '%s'", fieldId, condition, DATE_FORMAT.format(minDate));

		return database.update("Expense", values, sql, null);
	}

	/**
	 * Total the logs for the tasks in the given list and the specified date
	 */
	public final int sumLogTime(List<Integer> taskIds, Date logDate) {

		int total = 0;

		// An empty list gives IN (), which SQLite accepts and matches nothing, so the method
		// returns 0.
		String list = TextUtils.join(",", taskIds);

		String sql = "SELECT TOTAL(time) FROM Log l WHERE l.date = '" + DATE_FORMAT.format(logDate) + "' AND l.task_id IN (" + list + ")";

		Cursor rows = database.rawQuery(sql, null);

		// TOTAL returns 0.0 instead of NULL when no rows match, so there is always one row to
		// read.
		if (rows.moveToFirst()) total = rows.getInt(0);

		rows.close();

		return total;
	}

	/**
	 * Returns one row with non_billable_time and billable_time in minutes, each rounded per log.
	 * Tasks without logs join NULL times, which TOTAL skips. A positive projectId limits the
	 * totals to that project, and the date range applies only when both bounds are given.
	 */
	public final Cursor queryBillableTotals(
		  int projectId
		, int round
		, Date minDate
		, Date maxDate) {

		String sql = ("SELECT"
		+ " (SELECT TOTAL({0}) FROM Task t LEFT JOIN Log l ON l.task_id = t._id LEFT JOIN Project p ON p._id = t.Project_id WHERE t.billable = 0 {1} {2} AND p.archived = 0) as non_billable_time,"
		+ " (SELECT TOTAL({0}) FROM Task t LEFT JOIN Log l ON l.task_id = t._id LEFT JOIN Project p ON p._id = t.Project_id WHERE t.billable = 1 {1} {2} AND p.archived = 0) as billable_time ")
		.replace("{0}", roundedTimeExpression(round));

		sql = projectId > 0 ?
			sql.replace("{1}", " AND Project_id = " + projectId) :
			sql.replace("{1}", "");

		sql = sql.replace("{2}", dateRangeClause("l.date", minDate, maxDate));

		return database.rawQuery(sql, null);
	}

	/**
	 * Runs queryTaskDetails with no date, so it uses the shape without log columns, with no
	 * search, no started or active filter and no rounding.
	 */
	public final Cursor queryTaskList(
		  int projectId
		, int parentId
		, boolean excludeMilestones
		, boolean unarchivedOnly
		, boolean unassignedOnly
		, int excludeTaskId
		, int sortOrder) {

		return queryTaskDetails(
			null
			, projectId
			, parentId
			, null
		    , false
		    , false
		    , excludeMilestones
		    , unarchivedOnly
		    , unassignedOnly
		    , excludeTaskId
		    , sortOrder
		    , 0);
	}

	/**
	 * local_value converts with the stored rate when it is positive; for example, a value of 10 at
	 * rate 1.2 gives 12, while a rate of 0 or NULL keeps 10.
	 */
	public final Cursor queryExpenses(int projectId, String search, Date minDate, Date maxDate) {

		StringBuilder sb = new StringBuilder("SELECT e._id, category, project_id, p.name AS proj_name, p.client, p.color, date, value, currency, rate, billable, status, merchant, (CASE WHEN e.rate > 0 THEN e.value * e.rate ELSE e.value END) AS local_value, e.notes FROM Expense e INNER JOIN Project p ON p._id = e.project_id WHERE 1=1 {0} ORDER BY date DESC");

		StringBuilder sbClause = new StringBuilder();

		if (projectId > 0) sbClause.append(" AND project_id = " + projectId);

		sbClause.append(" AND p.archived <> 1");

		if (minDate != null && maxDate != null) {

			sbClause.append(dateRangeClause("date", minDate, maxDate));
		}

		if (search != null) {

			// Expense has no name column, so name here resolves to the project name from the join.
			sbClause.append(" AND (name LIKE '%" + escapeQuotes(search) + "%' OR e.notes LIKE '" + escapeQuotes(search) + "')");
		}

		StringUtils.replaceAll(sb, "{0}", sbClause.toString());

		String sql = sb.toString();

		return database.rawQuery(sql, null);
	}

	/**
	 * Returns the notes and the rounded time of every log whose notes contain a # in unarchived
	 * projects. getHashtags reads tags from the same kind of notes.
	 */
	public final Cursor queryTaggedLogs(int round, Date minDate, Date maxDate) {

		String sql = "SELECT l.notes, {0} AS time FROM Log l INNER JOIN Task t ON t._id = l.task_id INNER JOIN Project p ON p._id = t.Project_id WHERE l.notes LIKE '%#%' AND p.archived = 0 {1}".replace("{0}", roundedTimeExpression(round)).replace("{1}", dateRangeClause("l.date", minDate, maxDate));

		return database.rawQuery(sql, null);
	}

	/**
	 * Totals positive log time per task in minutes, leaving out tasks flagged as parents, so each
	 * minute is counted once on the task that logged it.
	 */
	public final Cursor queryTaskTimeTotals(int projectId, boolean sortByTime, int round, Date minDate, Date maxDate) {

		String sql = "SELECT t._id, t.name, t.estimated_time, t.rate, TOTAL({0}) AS time FROM Task t INNER JOIN Log l ON l.task_id = t._id WHERE l.time > 0 AND IFNULL(t.parent, 0) = 0 {1} {3} GROUP BY t._id ORDER BY {2}".replace("{0}", roundedTimeExpression(round));

		sql = projectId > 0 ?
			sql.replace("{1}", " AND Project_id = " + projectId) :
			sql.replace("{1}", "");

		// Sorts by the summed time alias or by t.name; the Log table has no name column.
		sql = sql.replace("{2}", sortByTime ? "time DESC" : "name");

		sql = sql.replace("{3}", dateRangeClause("l.date", minDate, maxDate));

		return database.rawQuery(sql, null);
	}

	/**
	 * Unarchived projects (archived 0) sort before archived ones, then by client, then by name
	 * without case.
	 */
	public final Cursor queryProjects(String client, boolean unarchived) {

		String sql = "1=1"
		+ (unarchived ? " AND archived = 0" : "")
		+ (AppUtils.isEmpty(client) ? "" : " AND client = '" + escapeQuotes(client) + "'");

		return database.query("Project"
		  , new String[] { "_id", "name", "client", "archived", "color" }
		  , sql
		  , null, null, null, "archived, client, name COLLATE NOCASE");
	}

	/**
	 * With a date, each task row carries that day's log, plus total_time, first_date and last_date
	 * over the task's own logs and those of its direct children, not grandchildren. Without a
	 * date, the row shape has no log columns and no total_time. Callers must read columns by name,
	 * because the two shapes differ.
	 */
	public final Cursor queryTaskDetails(
		  Date date
		, int projectId
		, int parentId
		, String search
		, boolean startedOnly
		, boolean activeOnly
		, boolean excludeMilestones
		, boolean unarchivedOnly
		, boolean unassignedOnly
		, int excludeTaskId
		, int sortOrder
		, int roundInterval) {

		StringBuilder sb;

		if (date != null) {

			sb = new StringBuilder("SELECT t._id, t.name, c.icon, t.check_in, t.check_out, t.progress, t.Project_id, l.date, l.time, l.notes AS log_notes, l.status, t.billable, t.milestone, t.parent, t.rate, t.estimated_time, t.start_date, t.finish_date, t.last_warning, t.external_id, t.on_hold, t.category_id, t.notes, t.resource, t.slack, t.auto_scheduled, t.repeat_time, t.parent_id, p.name AS proj_name, p.client, p.max_time_day, p.color, pt.name AS parent_name, c.name AS cat_name, (SELECT TOTAL({0}) FROM Log l WHERE l.task_id = t._id OR l.task_id IN (SELECT t1._id FROM Task t1 WHERE t1.parent_id = t._id)) AS total_time, (SELECT MIN(l.date) FROM Log l WHERE l.task_id = t._id OR l.task_id IN (SELECT t1._id FROM Task t1 WHERE t1.parent_id = t._id)) AS first_date, (SELECT MAX(l.date) FROM Log l WHERE l.task_id = t._id OR l.task_id IN (SELECT t1._id FROM Task t1 WHERE t1.parent_id = t._id)) AS last_date FROM Task t INNER JOIN Project p ON p._id = t.project_id LEFT JOIN Category c on c._id = t.category_id LEFT JOIN Task pt ON pt._id = t.parent_id LEFT JOIN Log l ON t._id = l.task_id {1} WHERE 1=1 {2} ORDER BY {3}");

			StringUtils.replaceAll(sb, "{0}", roundedTimeExpression(roundInterval));
			// The day test goes into the LEFT JOIN's ON clause and not into WHERE, so tasks with
			// no log on that day still appear with NULL log columns. While searching, it is left
			// out, so each of the task's logs on any day gives its own row.
			StringUtils.replaceAll(sb, "{1}", search == null ? " AND l.date = '" + DATE_FORMAT.format(date) + "'" : "");

		} else {

			sb = new StringBuilder("SELECT t._id, t.name, c.icon, t.check_in, t.check_out, t.progress, t.Project_id, t.billable, t.milestone, t.parent, t.rate, t.estimated_time, t.start_date, t.on_hold, t.category_id, t.notes, t.resource, t.slack, t.auto_scheduled, t.repeat_time, t.finish_date, t.last_warning, t.external_id, t.parent_id, p.name as proj_name, p.client, pt.name as parent_name, c.name AS cat_name, (SELECT MIN(l.date) FROM Log l WHERE l.task_id = t._id OR l.task_id IN (SELECT t1._id FROM Task t1 WHERE t1.parent_id = t._id)) AS first_date, (SELECT MAX(l.date) FROM Log l WHERE l.task_id = t._id OR l.task_id IN (SELECT t1._id FROM Task t1 WHERE t1.parent_id = t._id)) AS last_date FROM Task t INNER JOIN Project p ON p._id = t.project_id LEFT JOIN Category c on c._id = t.category_id LEFT JOIN Task pt ON pt._id = t.parent_id WHERE 1=1 {2} ORDER BY {3}");
		}

		StringBuilder sbClause = new StringBuilder();

		if (projectId > 0) {

			sbClause.append(" AND t.Project_id = " + projectId);
		}

		// While searching, the parent filter is skipped. Here parentId > 0 selects children of
		// that task, -1 selects top-level tasks, and -2 selects tasks not flagged as parents.
		if (search == null) {

			if (parentId > 0) {

				sbClause.append(" AND t.parent_id = " + parentId);

			} else if (parentId == -1) {

				sbClause.append(" AND IFNULL(t.parent_id, 0) = 0");

			} else if (parentId == -2) {

				sbClause.append(" AND IFNULL(t.parent, 0) = 0");
			}
		}

		if (startedOnly) {

			sbClause.append(" AND (t.start_date IS NULL OR t.start_date <= date('now'))");
		}

		if (activeOnly) {

			sbClause.append(" AND (IFNULL(t.progress, 0) < 100 OR l.time > 0)");
		}

		if (excludeMilestones) {

			sbClause.append(" AND IFNULL(t.milestone, 0) = 0");
		}

		if (unarchivedOnly) {

			sbClause.append(" AND p.archived = 0");
		}

		if (unassignedOnly) {

			sbClause.append(" AND IFNULL(t.resource, '') = ''");
		}

		if (excludeTaskId > 0) {

			sbClause.append(" AND t._id <> " + excludeTaskId);
		}

		// Search filtering is added only in the dated shape. SQLite accepts the log_notes alias in
		// WHERE, and the test matches a substring of the task name, the task notes or the log
		// notes.
		if (date != null && search != null) {

			sbClause.append(" AND (t.name LIKE '%" + escapeQuotes(search) + "%' OR t.notes LIKE '%" + escapeQuotes(search) + "%' OR log_notes LIKE '%" + escapeQuotes(search) + "%')");
		}

		StringUtils.replaceAll(sb, "{2}", sbClause.toString());

		// Search results come back with the most logged time first, and sortOrder is ignored.
		String orderBy = search != null ? "l.time DESC" : taskSortOrder(sortOrder);

		StringUtils.replaceAll(sb, "{3}", orderBy);

		return database.rawQuery(sb.toString(), null);
	}

	public final Cursor queryClients(boolean unarchived) {

		// The constant _id column is there because Android's CursorAdapter requires one. DISTINCT
		// then returns each client once.
		String sql = "SELECT DISTINCT 0 AS _id, client FROM Project WHERE client IS NOT NULL {0} ORDER BY client";

		sql = sql.replace("{0}", unarchived ? " AND archived = 0" : "");

		return database.rawQuery(sql, null);
	}

	/**
	 * Sums positive log time per client in unarchived projects. Clients that are NULL and clients
	 * that are empty text form separate groups, but both show as (undefined).
	 */
	public final Cursor queryClientTotals(boolean sortByTime, int round, Date minDate, Date maxDate) {

		String sql = "SELECT "
		+ " case when ifnull(p.client, '') = '' then '(undefined)' else p.client end AS client, "
		+ " MAX(p.color) as color, TOTAL({0}) AS time FROM Task t INNER JOIN Project p ON p._id = t.Project_id INNER JOIN Log l ON t._id = l.task_id"
		+ " WHERE l.time > 0 {2} AND p.archived = 0 GROUP BY p.client ORDER BY {1}";

		sql = sql.replace("{0}", roundedTimeExpression(round));

		sql = sql.replace("{1}", sortByTime ? "time DESC" : "client");

		sql = sql.replace("{2}", dateRangeClause("l.date", minDate, maxDate));

		return database.rawQuery(sql, null);
	}

	/**
	 * Returns an empty string unless both bounds are given. Otherwise it returns a clause starting
	 * with AND, to be appended after an existing condition. BETWEEN includes both ends, and the
	 * yyyy-MM-dd text compares in calendar order.
	 */
	private static String dateRangeClause(String column, Date minDate, Date maxDate) {

		return minDate == null || maxDate == null ? "" : " AND (" + column + " BETWEEN '" + DATE_FORMAT.format(minDate) + "' AND '" + DATE_FORMAT.format(maxDate) + "')";
	}

	/**
	 * Doubles single quotes so the value can be placed inside an SQL string literal
	 */
	private static String escapeQuotes(String value) {

		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns null when no category has this id.
	 */
	public final Category getCategory(int id) {

		Category category = null;

		Cursor rows = database.query(false
			  , "Category"
			  , new String[] { "_id", "name", "icon" }
			  , "_id = " + id, null, null, null, "name", null);

		if (rows.moveToFirst()) {

			category = new Category();
			category.id = getIntColumn(rows, "_id");
			category.name = getStringColumn(rows, "name");
			category.icon = getIntColumn(rows, "icon");
		}

		rows.close();

		return category;
	}

	/**
	 * The id is not part of the values, so an update can use it in its WHERE clause.
	 */
	private static ContentValues categoryValues(Category category) {

		ContentValues values = new ContentValues();
		values.put("name", category.name);
		values.put("icon", category.icon);
		return values;
	}

	/**
	 * Finds a task by its external id within one project and returns the first match, or null.
	 */
	public final Task getTaskByExternalId(String externalId, int counterId) {

		Task task = null;

		Cursor rows = database.query("Task", TASK_COLUMNS, "external_id = '" + escapeQuotes(externalId) + "' AND Project_id = " + counterId, null, null, null, null, null);

		if (rows.moveToFirst()) {

			task = taskFromCursor(rows);
		}

		rows.close();

		return task;
	}

	/**
	 * The (task_id, date) key means at most one row can match; returns null for a day with no log.
	 */
	public final TimeEntry getLog(int taskId, Date forDate) {

		TimeEntry activity = null;

		Cursor rows = database.query("Log", LOG_COLUMNS, "task_id = " + taskId + " AND date = '" + DATE_FORMAT.format(forDate) + "'", null, null, null, null, null);

		if (rows.moveToFirst()) {

			activity = new TimeEntry();
			activity.taskId = getIntColumn(rows, "task_id");
			activity.date = getDateColumn(rows, "date");
			activity.time = getIntColumn(rows, "time");
			activity.notes = getStringColumn(rows, "notes");
			activity.status = getIntColumn(rows, "status");
		}

		rows.close();

		return activity;
	}

	/**
	 * Moves one day at a time in the direction of the sign of days; 0 returns the same instant.
	 * When ignoreNonWork is set, each step keeps moving past Calendar days and, if ignoreWeekend
	 * is also set, past Saturdays and Sundays. From a Friday with days = 1 and both flags on,
	 * Saturday and Sunday are passed and Monday is returned. ignoreWeekend has no effect without
	 * ignoreNonWork.
	 */
	public final Date addWorkingDays(Date from, int days, boolean ignoreNonWork, boolean ignoreWeekend) {

		if (from == null) return null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(from);

		int direction = days < 0 ? -1 : 1;

		for (int i = 0; i < Math.abs(days); i++) {

			calendar.add(Calendar.DATE, direction);

			if (ignoreNonWork) {

				while ((ignoreWeekend && (Calendar.SATURDAY == calendar.get(Calendar.DAY_OF_WEEK) || Calendar.SUNDAY == calendar.get(Calendar.DAY_OF_WEEK))) || hasCalendarDay(calendar.getTime())) {

					calendar.add(Calendar.DATE, direction);
				}
			}
		}

		return calendar.getTime();
	}

	/**
	 * Because of the (task_id, date) key, the UPDATE fails if both tasks have a log on the same
	 * day.
	 */
	public final void reassignLogs(int fromtaskId, int toTaskId) {

		String sql = "UPDATE Log SET task_id = " + toTaskId + " WHERE task_id = " + fromtaskId;
		database.execSQL(sql);
	}

	/**
	 * counterId is stored as the link's project_id; the new row id is not returned.
	 */
	public final void insertLink(int counterId, Link link) {

		ContentValues values = new ContentValues();
		values.put("project_id", counterId);
		values.put("name", link.name);
		values.put("uri", link.uri);
		values.put("type", link.type);

		database.insert("link", null, values);
	}

	/**
	 * Sets slack to 0 for the listed tasks and to -1 for every other task of the project; null
	 * resets the whole project to -1. An empty list gives IN (), so every task of the project gets
	 * -1.
	 */
	public final void setTaskSlack(int manualId, List<Integer> ids) {

		String sql;

		if (ids != null) {

			StringBuilder sb = new StringBuilder();

			for (int taskId : ids) {

				if (sb.length() > 0) sb.append(",");

				sb.append(taskId);
			}

			sql = "UPDATE Task SET slack = (CASE WHEN _id IN (" + sb.toString() + ") THEN 0 ELSE -1 END) WHERE Project_Id = " + manualId;

		} else {

			sql = "UPDATE Task SET slack = -1 WHERE Project_Id = " + manualId;
		}

		database.execSQL(sql);
	}

	/**
	 * Unlike insertExpense and insertTask, the new row id is not copied back into category.id.
	 */
	public final void insertCategory(Category category) {

		ContentValues values = categoryValues(category);

		database.insert("Category", null, values);
	}

	/**
	 * insert returns -1 on failure, so id becomes -1.
	 */
	public final void insertExpense(Expense expense) {

		ContentValues values = expenseValues(expense);

		expense.id = (int) database.insert("Expense", null, values);
	}

	/**
	 * The id is not part of the values; updateExpense uses it in the WHERE clause.
	 */
	private static ContentValues expenseValues(Expense expense) {

		ContentValues values = new ContentValues();
		values.put("project_id", expense.projectId);
		values.put("category", expense.category);
		values.put("date", DATE_FORMAT.format(expense.date));
		values.put("value", expense.value);
		values.put("billable", expense.billable);
		values.put("status", expense.status);
		values.put("merchant", expense.merchant);
		values.put("notes", expense.notes);
		values.put("currency", expense.currency);
		values.put("rate", expense.rate);
		return values;
	}

	/**
	 * The id is not part of the values; updateProject uses it in the WHERE clause.
	 */
	private static ContentValues projectValues(Project project) {

		ContentValues values = new ContentValues();
		values.put("name", project.name);
		values.put("client", project.client);
		values.put("max_cost", project.maxCost);
		values.put("archived", project.archived);
		values.put("max_time_day", project.maxTimeDay);
		values.put("last_warning", project.lastWarning == null ? null : dateFormat.format(project.lastWarning));
		values.put("color", project.color);
		values.put("notes", project.notes);
		values.put("name", project.name);
		return values;
	}

	public final void insertProject(Project project) {

		ContentValues values = projectValues(project);

		// project.id receives the new row id, or -1 on failure.
		project.id = (int) database.insert("Project", null, values);
	}

	/**
	 * Zero parent or category ids are stored as NULL, so the foreign keys and the IFNULL(..., 0)
	 * checks treat them as none. task.id is not written, which lets updateTask use it in the
	 * WHERE clause.
	 */
	private static ContentValues taskValues(Task task) {

		ContentValues values = new ContentValues();
		values.put("name", task.name);
		values.put("billable", task.billable);
		values.put("milestone", task.milestone);
		values.put("parent", task.parent);
		values.put("rate", task.rate);
		values.put("estimated_time", task.estimatedTime);
		// Stored with the time of day, so MIN and MAX over these columns in rollUpParentTask and
		// the project date queries pick the right dates.
		values.put("start_date", task.startDate == null ? null : DATE_TIME_FORMAT.format(task.startDate));
		values.put("finish_date", task.finishDate == null ? null : DATE_TIME_FORMAT.format(task.finishDate));

		values.put("check_in", task.checkIn == null ? null : DATE_TIME_FORMAT.format(task.checkIn));
		values.put("check_out", task.checkOut == null ? null : DATE_TIME_FORMAT.format(task.checkOut));

		values.put("Project_id", task.projectId);
		values.put("progress", task.progress);
		values.put("last_warning", task.lastWarning == null ? null : dateFormat.format(task.lastWarning));
		values.put("external_id", task.externalId);
		values.put("on_hold", task.onHold);
		values.put("notes", task.notes);
		values.put("repeat_time", task.repeatTime);
		values.put("parent_id", task.parentId == 0 ? null : task.parentId);
		values.put("category_id", task.categoryId == 0 ? null : task.categoryId);
		values.put("resource", task.resource);
		values.put("slack", task.slack);
		values.put("auto_scheduled", task.autoScheduled);
		return values;
	}

	/**
	 * task.id receives the new row id, or -1 on failure.
	 */
	public final void insertTask(Task task) {

		ContentValues values = taskValues(task);

		task.id = (int) database.insert("Task", null, values);
	}

	/**
	 * The project id is read before the delete because updateParentFlags needs it once the row is
	 * gone. The task must exist, or getTask returns null and reading projectId throws. The task's
	 * logs are deleted first, and the project's parent flags are recomputed afterwards so that a
	 * former parent with no children left is cleared.
	 */
	public final boolean deleteTask(int id) {

		boolean deleted;

		int manualId = getTask(id).projectId;

		deleteLogs(id);

		deleted = database.delete("Task", "_id = " + id, null) > 0;

		if (deleted) updateParentFlags(manualId);

		return deleted;
	}

	/**
	 * Storing the same day twice is stopped by the primary key, and any exception here is ignored,
	 * so repeated calls leave one row.
	 */
	public final void insertCalendarDay(Date date) {

		ContentValues values = new ContentValues();
		values.put("date", DATE_FORMAT.format(date));

		try {

			database.insert("Calendar", null, values);

		} catch (Exception ex) { }
	}

	/**
	 * Every column is rewritten from the object, so it must be fully loaded, for example through
	 * getTask, or unset fields overwrite stored values.
	 */
	public final void updateTask(Task task) {

		ContentValues values = taskValues(task);
		database.update("Task", values, "_id = " + task.id, null);
	}

	public final boolean deleteDependency(int fromId, int toId) {

		return database.delete("Dependency", "task_id = " + fromId + " AND depend_id = " + toId, null) > 0;
	}

	public final boolean deleteCalendarDay(Date forDate) {

		return database.delete("Calendar", "date = '" + DATE_FORMAT.format(forDate) + "'", null) > 0;
	}

	/**
	 * Update first and insert only when no row matched, so the (task_id, depend_id) key is never
	 * duplicated. The result is always true.
	 */
	public final boolean saveDependency(Dependency link) {

		ContentValues values = new ContentValues();
		values.put("task_id", link.source);
		values.put("depend_id", link.target);
		values.put("type", link.type);

		if (database.update("Dependency", values, "task_id = " + link.source + " AND depend_id = " + link.target, null) == 0) {

			database.insert("Dependency", null, values);
		}

		return true;
	}

	/**
	 * A log with no time, no notes and status 0 deletes that day's row and returns whether one
	 * existed. A time over 1440 minutes (24 hours) is reported through Mint and rejected with
	 * false, so 1440 is stored while 1441 is not. Any other entry is updated in place or inserted,
	 * and rowId is set only on insert.
	 */
	public final boolean saveLog(TimeEntry activity) {

		if (activity.time <= 0 && AppUtils.isEmpty(activity.notes) && activity.status == 0) {

			return database.delete("Log", "task_id = " + activity.taskId + " AND date = '" + DATE_FORMAT.format(activity.date) + "'", null) > 0;

		} else if (activity.time > 24 * 60) {

			// The task must exist, since its name and check times go into the report.
			Task task = getTask(activity.taskId);

			Mint.logException(new Exception("Attempt to record an invalid time: " + activity.time + " - task: " + task.name + ", start: " + task.checkIn + ", stop: " + task.checkOut));

			return false;

		} else {

			ContentValues values = new ContentValues();
			values.put("task_id", activity.taskId);
			values.put("date", DATE_FORMAT.format(activity.date));
			values.put("time", activity.time);
			values.put("notes", activity.notes);
			values.put("status", activity.status);

			if (database.update("Log", values, "task_id = " + activity.taskId + " AND date = '" + DATE_FORMAT.format(activity.date) + "'", null) == 0) {

				activity.rowId = (int) database.insert("Log", null, values);
			}
		}

		return true;
	}

	/**
	 * Writes fieldId into status and returns the number of rows changed. A positive manualId
	 * targets that task's single log on exactly minDate. Otherwise a positive counterId targets
	 * that project's logs and, failing that, all logs of unarchived projects, with dates on or
	 * before minDate when status is -1 and on or after it for any other status.
	 */
	public final int updateLogStatus(int manualId, Date minDate, int status, int counterId, int fieldId) {

		ContentValues values = new ContentValues();
		values.put("status", fieldId);

		String condition = status == -1 ? "<=" : ">=";

		String sql = manualId > 0 ?
				
				String.format("status <> %d AND task_id = %d AND date = '%s'", fieldId, manualId, DATE_FORMAT.format(minDate)) : 

				counterId > 0 ? 
						
				String.format("status <> %d AND task_id IN (SELECT _id FROM Task WHERE project_id = %d) AND date %s '%s'", fieldId, counterId, condition, DATE_FORMAT.format(minDate)) : 
						
				String.format("status <> %d AND task_id IN (SELECT _id FROM Task WHERE project_id IN (SELECT _id FROM Project WHERE archived = 0)) AND date %s '%s'", fieldId, condition, DATE_FORMAT.format(minDate));

		return database.update("Log", values, sql, null);
	}

	/**
	 * Totals rounded minutes per log status. Without a date range, tasks that have no logs join
	 * NULL rows and form a NULL status group with a total of 0.
	 */
	public final Cursor queryStatusTotals(int counterId, int round, Date minDate, Date maxDate) {

		String sql = "SELECT status, TOTAL({0}) as time FROM Task t LEFT JOIN Log l ON l.task_id = t._id LEFT JOIN Project p ON p._id = t.Project_id WHERE p.archived = 0 {1} {2} GROUP BY status";

		sql = sql.replace("{0}", roundedTimeExpression(round));

		sql = counterId > 0 ? 
				sql.replace("{1}", " AND Project_id = " + counterId) : 
				sql.replace("{1}", "");

		sql = sql.replace("{2}", dateRangeClause("l.date", minDate, maxDate));

		return database.rawQuery(sql, null);
	}

	/**
	 * Sums the raw expense value per status, without applying the rate that queryExpenses uses for
	 * local_value.
	 */
	public final Cursor queryExpenseStatusTotals(int counterId, Date minDate, Date maxDate) {

		String sql = counterId > 0 ? 
				
				"SELECT status, TOTAL(value) as value FROM Expense e LEFT JOIN Project p ON p._id = e.project_id WHERE p.archived = 0 {1} {2} GROUP BY status".replace("{1}", " AND project_id = " + counterId) : 
				
				"SELECT status, TOTAL(value) as value FROM Expense e LEFT JOIN Project p ON p._id = e.project_id WHERE p.archived = 0 {1} {2} GROUP BY status".replace("{1}", "");

		sql = sql.replace("{2}", dateRangeClause("date", minDate, maxDate));

		return database.rawQuery(sql, null);
	}

	/**
	 * Sums billable log time with status below 3 per project and task rate, so each row can be
	 * priced as unpaid_time / 60 * rate. A NULL status is not below 3, so such logs are left out.
	 */
	public final Cursor queryUnpaidTaskTotals(
		  int counterId
		, boolean sortByTime
		, int round
		, Date minDate
		, Date maxDate) {

		String sql = "SELECT t.Project_id, color, ifnull(p.name, '(undefined)') AS proj_name, "
		+ "p.client, t.rate, TOTAL({0}) as unpaid_time "
		+ "FROM Task t "
		+ "LEFT JOIN Project p ON p._id = t.Project_id "
		+ "LEFT JOIN Log l ON l.task_id = t._id "
		+ "WHERE t.billable = 1 AND l.status < 3 AND p.archived = 0 {1} "
		+ " {3} "
		+ " GROUP BY t.Project_id, proj_name, t.rate "
		+ "ORDER BY {2}";

		sql = sql.replace("{0}", roundedTimeExpression(round));

		sql = counterId > 0 ? 
				sql.replace("{1}", " AND Project_id = " + counterId) : 
				sql.replace("{1}", "");

		sql = sql.replace("{2}", sortByTime ? "unpaid_time DESC" : "proj_name");

		sql = sql.replace("{3}", dateRangeClause("l.date", minDate, maxDate));

		return database.rawQuery(sql, null);
	}

	/**
	 * Totals positive, rounded log time per unarchived project, sorted by time or project name.
	 */
	public final Cursor queryProjectTotals(boolean sortByTime, int round, Date minDate, Date maxDate) {

		String sql = "SELECT t.Project_id, p.color, p.name, p.client, TOTAL({0}) AS time "
		+ "FROM Task t "
		+ "LEFT JOIN Project p ON p._id = t.Project_id "
		+ "INNER JOIN Log l ON t._id = l.task_id "
		+ "WHERE l.time > 0 AND p.archived = 0 {2} "
		+ "GROUP BY t.Project_id "
		+ "ORDER BY {1}";

		sql = sql.replace("{0}", roundedTimeExpression(round));
		sql = sql.replace("{1}", sortByTime ? "time DESC" : "p.name");

		sql = sql.replace("{2}", dateRangeClause("l.date", minDate, maxDate));

		return database.rawQuery(sql, null);
	}

	/**
	 * Returns null when the id does not exist. deleteTask, saveLog, clearTaskTracking,
	 * rollUpParentTask and propagateCheckTimes read fields of the result without checking for
	 * null.
	 */
	public final Task getTask(int id) {

		Task task = null;

		Cursor rows = database.query("Task", TASK_COLUMNS, "_id = " + id, null, null, null, null, null);

		if (rows.moveToFirst()) {

			task = taskFromCursor(rows);
		}

		rows.close();

		return task;
	}

	/**
	 * Appends the ids of all descendants depth first: each child is followed directly by its own
	 * subtree. One cursor stays open per level, and the parent_id links must not form a loop or
	 * the recursion never ends.
	 */
	public final void collectSubtaskIds(int taskId, List<Integer> ids) {

		String sql = "SELECT _id FROM Task t WHERE t.parent_id = " + taskId;

		Cursor rows = database.rawQuery(sql, null);

		while (rows.moveToNext()) {

			int id = rows.getInt(0);

			ids.add(id);

			collectSubtaskIds(id, ids);
		}

		rows.close();
	}

	public final void updateCategory(Category category) {

		ContentValues values = categoryValues(category);
		database.update("Category", values, "_id = " + category.id, null);
	}

	public final void updateExpense(Expense expense) {

		ContentValues values = expenseValues(expense);
		database.update("Expense", values, "_id = " + expense.id, null);
	}

	public final void updateProject(Project project) {

		ContentValues values = projectValues(project);
		database.update("Project", values, "_id = " + project.id, null);
	}

	/**
	 * The joined task is the one depended on (depend_id), so name and progress describe the
	 * prerequisite. A positive fromId limits rows to one dependent task, and a positive toId to
	 * one prerequisite.
	 */
	public final Cursor queryDependencies(int fromId, int toId) {

		String sql = "SELECT d.task_id, d.depend_id, d.type, t.name, t.progress FROM Dependency d INNER JOIN Task t ON d.depend_id = t._id "
				+ " WHERE 1=1";

		if (fromId > 0) {

			sql = "SELECT d.task_id, d.depend_id, d.type, t.name, t.progress FROM Dependency d INNER JOIN Task t ON d.depend_id = t._id "
					+ " WHERE 1=1 AND d.task_id = " + fromId;
		}

		if (toId > 0) {

			sql += " AND d.depend_id = " + toId;
		}

		return database.rawQuery(sql, null);
	}

	/**
	 * Sums the raw value of billable expenses with status below 3 per unarchived project,
	 * optionally for one project and a date range.
	 */
	public final Cursor queryUnpaidExpenseTotals(int counterId, Date minDate, Date maxDate) {

		String sql = "SELECT e.project_id, ifnull(p.name, '(undefined)') AS proj_name, "
		+ "p.client, TOTAL(value) as unpaid_expenses "
		+ "FROM Expense e "
		+ "LEFT JOIN Project p ON p._id = e.project_id "
		+ "WHERE e.status < 3 AND e.billable = 1 AND p.archived = 0 {1} {2} "
		+ " GROUP BY e.project_id "
		+ "ORDER BY p.name";

		sql = counterId > 0 ? 
				sql.replace("{1}", " AND project_id = " + counterId) : 
				sql.replace("{1}", "");

		sql = sql.replace("{2}", dateRangeClause("date", minDate, maxDate));

		return database.rawQuery(sql, null);
	}

	/**
	 * Tasks without a category are grouped under a NULL category_id and labelled Undefined.
	 */
	public final Cursor queryCategoryTotals(boolean sortByTime, int round, Date minDate, Date maxDate) {

		String sql = "SELECT t.category_id, IFNULL(c.name, 'Undefined') as name, TOTAL({0}) AS time FROM Task t "
			+ " LEFT JOIN Project p ON p._id = t.Project_id "
			+ " LEFT JOIN Category c ON c._id = t.category_id "
			+ " INNER JOIN Log l ON t._id = l.task_id"
			+ " WHERE l.time > 0"
			+ " AND p.archived = 0"
			+ " {2}"
			+ " GROUP BY t.category_id"
			+ " ORDER BY {1}"
			;

		sql = sql.replace("{0}", roundedTimeExpression(round));
		sql = sql.replace("{1}", sortByTime ? "time DESC" : "p.name");

		sql = sql.replace("{2}", dateRangeClause("l.date", minDate, maxDate));

		return database.rawQuery(sql, null);
	}

	public final Cursor queryCategories() {

		return database.query(false, "Category"
			  , new String[] { "_id", "name", "icon" }
			  , null, null, null, null, "name", null);
	}

	/**
	 * Clears the timer, warning and repeat fields, resets progress to 0 and saves all columns. The
	 * task must exist, and the updated object is returned.
	 */
	public final Task clearTaskTracking(int taskId) {

		Task task = getTask(taskId);

		task.checkIn = null;
		task.checkOut = null;
		task.progress = 0;
		task.lastWarning = null;
		task.repeatTime = 0;

		updateTask(task);

		return task;
	}

	/**
	 * A null date returns false without a query. The match is on the day only, so any time of day
	 * on a stored date counts.
	 */
	public final boolean hasCalendarDay(Date forDate) {

		boolean result = false;

		if (forDate == null) return false;

		String sql = "SELECT COUNT(1) FROM Calendar WHERE date = '" + DATE_FORMAT.format(forDate) + "'";

		Cursor rows = database.rawQuery(sql, null);

		if (rows.moveToFirst()) result = rows.getInt(0) > 0;

		rows.close();

		return result;
	}

	public final boolean deleteExpense(int id) {

		return database.delete("Expense", "_id = " + id, null) > 0;
	}

	/**
	 * Returns null when no expense has this id.
	 */
	public final Expense getExpense(int id) {

		Expense expense = null;

		Cursor rows = database.query("Expense", new String[] { "_id", "category", "status", "date", "value", "currency", "rate", "project_id", "notes", "merchant", "billable" }, "_id = " + id, null, null, null, null, null);

		if (rows.moveToFirst()) {

			expense = new Expense();
			expense.id = getIntColumn(rows, "_id");
			expense.projectId = getIntColumn(rows, "project_id");
			expense.category = getIntColumn(rows, "category");
			expense.date = getDateColumn(rows, "date");
			expense.value = getFloatColumn(rows, "value");
			expense.status = getIntColumn(rows, "status");
			expense.billable = getBooleanColumn(rows, "billable");
			expense.currency = getStringColumn(rows, "currency");
			expense.rate = getFloatColumn(rows, "rate");
			expense.merchant = getStringColumn(rows, "merchant");
			expense.notes = getStringColumn(rows, "notes");
		}

		rows.close();

		return expense;
	}

	/**
	 * total_cost turns rounded minutes into hours times the task rate; for example, 90 minutes at
	 * rate 40 gives 90 / 60.0 * 40 = 60. Both totals cover all dates, and only unarchived projects
	 * are listed.
	 */
	public final Cursor queryProjectsWithTotals(int round) {

		String sql = "SELECT p.*," 
		        + " (SELECT TOTAL({0}) FROM Task t" 
		        + " LEFT JOIN Log l ON l.task_id = t._id WHERE t.Project_id = p._id)" 
		        + " as total_time,"
		        + "(SELECT TOTAL({0} / 60.0 * rate) FROM Task t"
		        + " LEFT JOIN Log l ON l.task_id = t._id WHERE t.Project_id = p._id) as total_cost"
		        + " FROM Project p WHERE p.archived = 0 ORDER BY name";

		sql = sql.replace("{0}", roundedTimeExpression(round));

		return database.rawQuery(sql, null);
	}

	/**
	 * Returns whether at least one log was removed.
	 */
	public final boolean deleteLogs(int taskId) {

		return database.delete("Log", "task_id = " + taskId, null) > 0;
	}

	public final boolean deleteCategory(int id) {

		return database.delete("Category", "_id = " + id, null) > 0;
	}

	public final Cursor queryLinks(int counterId) {

		return database.query("link", new String[] { "_id", "project_id", "name", "uri", "type" }, "project_id = " + counterId, null, null, null, null, null);
	}

	public final boolean deleteLink(int id) {

		return database.delete("link", "_id = " + id, null) > 0;
	}

	public final Cursor queryResources() {

		// The constant _id column serves the same CursorAdapter need as in queryClients; each
		// resource name appears once.
		String sql = "SELECT DISTINCT 0 AS _id, resource FROM Task WHERE resource IS NOT NULL ORDER BY resource";

		return database.rawQuery(sql, null);
	}

	public final boolean deleteProject(int counterId) {

		return database.delete("Project", "_id = " + counterId, null) > 0;
	}

	public final Date getProjectFinishDate(int counterId) {

		Date last = null;

		// The task dates are text, so MAX picks the latest one.
		String sql = "SELECT MAX(t.finish_date) as finish_date FROM Task t WHERE t.project_id = {0}".replace("{0}", Integer.toString(counterId));

		Cursor rows = database.rawQuery(sql, null);

		if (rows.moveToFirst()) last = getDateColumn(rows, "finish_date");

		rows.close();

		return last;
	}

	public final Project getProject(int id) {

		Project project = null;

		Cursor rows = database.query("Project", new String[] { "_id", "name", "client", "max_cost", "max_time_day", "archived",  "last_warning", "color", "notes" }, "_id = " + id, null, null, null, null, null);

		if (rows.moveToFirst()) {

			project = new Project();
			project.id = getIntColumn(rows, "_id");
			project.name = getStringColumn(rows, "name");
			project.notes = getStringColumn(rows, "notes");
			project.color = getIntColumn(rows, "color");
			project.client = getStringColumn(rows, "client");
			project.maxCost = getFloatColumn(rows, "max_cost");
			project.archived = getBooleanColumn(rows, "archived");
			project.maxTimeDay = getIntColumn(rows, "max_time_day");
			project.lastWarning = getDateColumn(rows, "last_warning");
		}

		rows.close();

		return project;
	}

	public final String[] getHashtags() {

		Cursor rows = database.rawQuery("SELECT notes FROM Log WHERE notes LIKE '%#%'", null);

		Set<String> tags = new HashSet<String>();

		Pattern MY_PATTERN = Pattern.compile("#(\\w+)");

		Matcher mat;

		while (rows.moveToNext()) {

		    mat = MY_PATTERN.matcher(getStringColumn(rows, "notes"));

		    while (mat.find()) {

		        tags.add(mat.group(1));
		    }
		}

		rows.close();

		return tags.toArray(new String[0]);
	}

	/**
	 * Raw minutes logged on this task alone, with no rounding and no children. TOTAL always yields
	 * one row, so moveToFirst always succeeds here.
	 */
	public final int getTotalTime(int id) {

		String sql = "SELECT TOTAL(l.time) FROM Log l WHERE l.task_id = " + id;

		Cursor rows = database.rawQuery(sql, null);

		rows.moveToFirst();

		int result = rows.getInt(0);

		rows.close();

		return result;
	}

	/**
	 * Uses the latest finish date and falls back to the latest start date when no task of the
	 * project has a finish date.
	 */
	public final Date getProjectLastDate(int counterId) {

		String sql = "SELECT MAX(finish_date) AS last_date FROM Task WHERE Project_id = " + counterId;

		Cursor rows = database.rawQuery(sql, null);

		Date last = rows.moveToFirst() ? getDateColumn(rows, "last_date") : null;

		rows.close();

		if (last == null) {

			sql = "SELECT MAX(start_date) AS last_date FROM Task WHERE Project_id = " + counterId;

			rows = database.rawQuery(sql, null);

			if (rows.moveToFirst()) last = getDateColumn(rows, "last_date");

			rows.close();
		}

		return last;
	}

	/**
	 * Marks every task of the project as 100% done, including parents and milestones.
	 */
	public final void completeProjectTasks(int counterId) {

		String sql = "UPDATE Task SET progress = 100 WHERE Project_id = {1}";
		sql = sql.replace("{1}", Integer.toString(counterId));

		database.execSQL(sql);
	}

	/**
	 * Returns the latest finish among the tasks that taskId depends on, the depend_id side of its
	 * Dependency rows.
	 */
	public final Date getLatestDependencyFinish(int taskId) {

		Date latest = null;

		String sql = "SELECT MAX(t.finish_date) AS latest_finish FROM Task t INNER JOIN Dependency d ON t._id = d.depend_id WHERE d.task_id = " + taskId;

		Cursor rows = database.rawQuery(sql, null);

		if (rows.moveToFirst()) latest = getDateColumn(rows, "latest_finish");

		rows.close();

		return latest;
	}

	/**
	 * Same as getLatestDependencyFinish, but for the latest start date of those prerequisites.
	 */
	public final Date getLatestDependencyStart(int taskId) {

		Date latest = null;

		String sql = "SELECT MAX(t.start_date) AS latest_start FROM Task t INNER JOIN Dependency d ON t._id = d.depend_id WHERE d.task_id = " + taskId;

		Cursor rows = database.rawQuery(sql, null);

		if (rows.moveToFirst()) latest = getDateColumn(rows, "latest_start");

		rows.close();

		return latest;
	}

	/**
	 * Lists the project's tasks that other tasks depend on, earliest start first. There is no
	 * DISTINCT, so a task appears once for each task that depends on it.
	 */
	public final List<Integer> getProjectDependentTaskIds(int counterId) {

		List<Integer> result = new ArrayList<Integer>();

		String sql = "SELECT t._id FROM Task t INNER JOIN Dependency d ON t._id = d.depend_id WHERE t.project_id = " + counterId + " ORDER BY t.start_date";

		Cursor rows = database.rawQuery(sql, null);

		while (rows.moveToNext()) {

			int currentTaskId = getIntColumn(rows, "_id");

			result.add(currentTaskId);
		}

		rows.close();

		return result;
	}

	/**
	 * strftime reads the year from the stored yyyy-MM-dd text, and the year number is compared as
	 * text.
	 */
	public final Cursor queryCalendarYear(int jahr) {

		String sql = "SELECT date FROM Calendar WHERE strftime('%Y', date) = '{0}' ORDER BY date";

		sql = sql.replace("{0}", String.valueOf(jahr));

		return database.rawQuery(sql, null);
	}

	/**
	 * Recomputes the flag for every task of the project: 1 when any task names it as parent_id,
	 * otherwise 0.
	 */
	public final void updateParentFlags(int counterId) {

		String sql = "UPDATE Task SET parent = (CASE WHEN EXISTS (SELECT 1 FROM Task t2 WHERE t2.parent_id = Task._id) THEN 1 ELSE 0 END) WHERE project_id = " + counterId;

		database.execSQL(sql);
	}

	/**
	 * Sets the parent's start to its children's earliest start, its finish to their latest finish,
	 * its estimate to their sum and its progress to their average weighted by estimate, then
	 * repeats one level up until a top-level task. Children of 60 minutes at 100% and 180 minutes
	 * at 0% give 6000 / 240 = 25. If every estimate is 0, SQLite's division by zero leaves
	 * progress NULL.
	 */
	public final void rollUpParentTask(int parentId) {

		String sql;

		while (true) {

			sql = "UPDATE Task SET "
			+ " start_date = (SELECT MIN(st.start_date) FROM Task st WHERE st.parent_id = {0}), "
			+ " finish_date = (SELECT MAX(st.finish_date) FROM Task st WHERE st.parent_id = {0}), "
			+ " estimated_time = (SELECT TOTAL(st.estimated_time) FROM Task st WHERE st.parent_id = {0}), "
			+ " progress = (SELECT TOTAL(st.progress * st.estimated_time) / TOTAL(st.estimated_time) FROM Task st WHERE st.parent_id = {0})"
			+ " WHERE _id = {0}";

			sql = sql.replace("{0}", Integer.toString(parentId));

			database.execSQL(sql);

			Task parent = getTask(parentId);

			if (parent.parentId > 0) {

				parentId = parent.parentId;

			} else {

				break;
			}
		}
	}

	/**
	 * Only direct children are marked complete; grandchildren keep their progress.
	 */
	public final void completeSubtasks(int taskId) {

		String sql = "UPDATE Task SET progress = 100 WHERE parent_id = {0}";
		sql = sql.replace("{0}", Integer.toString(taskId));

		database.execSQL(sql);
	}

	/**
	 * Copies each task's check times to its parent, walking upward. At the top, parentId is 0, so
	 * the update matches no row.
	 */
	public final void propagateCheckTimes(int taskId) {

		while (true) {

			// The task is read again on each pass, so after the first update each ancestor holds
			// the starting task's times and passes them on. With C under B under A, C's times go
			// to B and then to A.
			Task task = getTask(taskId);

			String sql = "UPDATE Task SET check_in = " + (task.checkIn == null ? "NULL" : "'" + dateFormat.format(task.checkIn) + "'") + ", check_out = " + (task.checkOut == null ? "NULL" : "'" + dateFormat.format(task.checkOut) + "'") + " WHERE _id = " + Integer.toString(task.parentId);

			database.execSQL(sql);

			if (task.parentId > 0) {

				taskId = task.parentId;

			} else {

				break;
			}
		}
	}

	/**
	 * One row per positive log, with rounded time and the project name under proj_name. Logs of
	 * top-level tasks that have children are left out, while subtasks and standalone tasks are
	 * kept. Rows are ordered by date, project, parent and task.
	 */
	public final Cursor queryTimesheet(int round) {

		String sql = "SELECT t._id, t.name as task_name, c.name as proj_name,"
			+ " pt.name as parent_name, l.date, {0} AS time, t.billable,"
			+ " t.rate, l.notes, l.status"
			+ " FROM Task t INNER JOIN Log l "
			+ " ON t._id = l.task_id"
			+ " LEFT JOIN Project c "
			+ " ON t.Project_id = c._id"
			+ " LEFT JOIN Task pt "
			+ " ON pt._id = t.parent_id"
			+ " WHERE l.time > 0"
			+ " AND (IFNULL(t.parent_id, 0) <> 0 OR NOT EXISTS(SELECT 1 FROM Task t2 WHERE t2.parent_id = t._id))"
			+ " ORDER BY l.date, proj_name, parent_name, task_name";

		sql = sql.replace("{0}", roundedTimeExpression(round));

		return database.rawQuery(sql, null);
	}
}
