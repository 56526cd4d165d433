/*
 * Wraps an SQLiteOpenHelper: the constructor opens a writable database at once and enables
 * foreign-key checks, and subclasses use the protected database field. closeDatabase and
 * openDatabase release and reacquire it. Static helpers read typed Cursor values by column name
 * and throw when the column is absent.
 */
package com.talvenor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseAdapter {
	protected final Context context;
	protected SQLiteDatabase database;
	protected SQLiteOpenHelper dbHelper;

	protected DatabaseAdapter(Context _context, SQLiteOpenHelper _dbHelper) {
		// This sets the shared static format to strict parsing, so an out-of-range field such as
		// month 13 fails instead of rolling over; reads made before any adapter exists still parse
		// leniently.
		dateFormat.setLenient(false);
		context = _context;
		dbHelper = _dbHelper;
		openDatabase();
	}

	public static int getIntColumn(final Cursor cursor, final String column) {
		return cursor.getInt(cursor.getColumnIndexOrThrow(column));
	}

	public static float getFloatColumn(final Cursor cursor, final String column) {
		return cursor.getFloat(cursor.getColumnIndexOrThrow(column));
	}

	public static boolean getBooleanColumn(final Cursor cursor, final String column) {
		// Only a stored 1 reads as true; 0, 2 or -1 all read as false.
		return (cursor.getInt(cursor.getColumnIndexOrThrow(column)) == 1);
	}

	public static String getStringColumn(final Cursor cursor, final String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	public static Date getDateColumn(final Cursor cursor, final String column) {
		try {
			String dateStr = getStringColumn(cursor, column);
			Date date = null;
			if (dateStr != null) {
				// A value with no colon is treated as date-only, so "yyyy-MM-dd" text gets "
				// 00:00" appended to fit the pattern.
				if (dateStr.indexOf(":") == -1)
					dateStr += " 00:00";
				date = dateFormat.parse(dateStr);
			}

			return date;
		} catch (final Exception e) {
			return null;
		}
	}

	public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/** Open the database. */
	public final void openDatabase() {
		try {
			database = dbHelper.getWritableDatabase();
			database.execSQL("PRAGMA foreign_keys=ON;");
		} catch (final Exception e) {
			// Failure is only logged, and database keeps its previous value, which is null after
			// closeDatabase.
			Log.e("BasicDBAdapter", "Error opening database: " + e.getMessage());
		}
	}

	/** Close the database. */
	public final void closeDatabase() {
		if (database != null) {
			database.close();
			// Clearing the field makes a second closeDatabase skip the database close.
			database = null;
		}
		if (dbHelper != null)
			dbHelper.close();
	}

	/** Returns the path of the open database file. */
	public final String getDatabasePath() {
		// This needs an open database, because the field is null after closeDatabase or after a
		// failed open.
		return database.getPath();
	}
}
