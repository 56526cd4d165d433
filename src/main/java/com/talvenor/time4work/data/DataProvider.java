/*
 * Serves a single read-only URI, the task list, to other apps through Android's content provider
 * mechanism. query and getType accept only the registered tasks path, matched to code 1, and throw
 * IllegalArgumentException for any other URI; insert, update and delete always throw
 * UnsupportedOperationException. A query returns the task details for the current date and
 * registers the cursor for change notifications on the requested URI.
 */
package com.talvenor.time4work.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.talvenor.time4work.ui.Program;

import java.util.Date;

/**
 * Content provider exposing the task list.
 * All items retrieved from this provider are read-only.
 */
public class DataProvider extends ContentProvider {

    /** Content URI of the task list. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.talvenor.time4work.data.provider/tasks");

    /**
     * The matcher is built with NO_MATCH, so any URI that was not added falls to the default
     * branches below; the tasks path is the only one registered.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    // Matching data patterns
    static {
        URI_MATCHER.addURI("com.talvenor.time4work.data.provider", "tasks", 1);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Each write method throws, which keeps the provider read-only.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(final Uri uri) {
        String dataType;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                dataType = "vnd.android.cursor.dir/vnd.time4work.tasks";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return dataType;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database is reached through Program.database when a query
        // arrives.
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        Cursor itemCursor;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                // Projection, selection, arguments and sort order are not passed on, so every
                // caller gets the same columns and rows from queryTaskDetails for the current
                // moment.
                itemCursor = Program.database.queryTaskDetails(new Date(), 0, 0, null, false, false, false, false,
                        false, 0, 1, 0);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // With the notification URI set, a notifyChange on that URI tells clients holding this
        // cursor that the data has changed.
        itemCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return itemCursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionargs) {
        throw new UnsupportedOperationException();
    }

}
