/*
 * Checks, under Robolectric, the content provider at DataProvider.CONTENT_URI through the
 * application's ContentResolver. The first test stores a project, a task and a time entry through
 * Program.database, then requires the query to return exactly that task's row with its name,
 * project name and logged minutes. The second test requires the list MIME type for the known URI,
 * and a refusal for any other path and for every write.
 */
package com.talvenor.time4work.data;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.talvenor.time4work.model.TimeEntry;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The read-only task list provider, reached through the manifest's authority. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

  /**
   * Taken from the Robolectric application, so every call goes through the resolver and the
   * provider's authority rather than to the provider object itself.
   */
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  @Test
  public void queryListsTodaysTasksWithTheirMinutes() {
    Project project = new Project();
    project.name = "Site";
    Program.database.insertProject(project);
    Task task = new Task();
    task.name = "Walls";
    task.projectId = project.id;
    Program.database.insertTask(task);
    TimeEntry log = new TimeEntry();
    log.taskId = task.id;
    log.date = new Date();
    log.time = 30;
    // The entry is dated now, which is what puts the task in today's list that the query returns.
    Program.database.saveLog(log);

    Cursor rows = resolver.query(DataProvider.CONTENT_URI, null, null, null, null);
    assertTrue(rows.moveToFirst());
    assertEquals("Walls", rows.getString(rows.getColumnIndexOrThrow("name")));
    assertEquals("Site", rows.getString(rows.getColumnIndexOrThrow("proj_name")));
    assertEquals(30, rows.getInt(rows.getColumnIndexOrThrow("time")));
    // Exactly one row is expected, so a duplicate or an extra task would fail here.
    assertFalse(rows.moveToNext());
    rows.close();
  }

  @Test
  public void typeUnknownUrisAndWritesRefused() {
    assertEquals("vnd.android.cursor.dir/vnd.time4work.tasks", resolver.getType(DataProvider.CONTENT_URI));
    Uri other = Uri.parse("content://com.talvenor.time4work.data.provider/projects");
    Runnable[] refused = {
        () -> resolver.query(other, null, null, null, null),
        () -> resolver.getType(other),
        () -> resolver.insert(DataProvider.CONTENT_URI, new ContentValues()),
        () -> resolver.update(DataProvider.CONTENT_URI, new ContentValues(), null, null),
        () -> resolver.delete(DataProvider.CONTENT_URI, null, null) };
    // The first two calls use an unknown path and must throw IllegalArgumentException. The last
    // three are writes on the valid URI and must throw UnsupportedOperationException, which the i
    // < 2 check below tells apart.
    for (int i = 0; i < refused.length; i++) {
      try {
        refused[i].run();
        // Reached only when a call returns normally, and the index in the message names which call
        // that was.
        fail("call " + i + " was not refused");
      } catch (IllegalArgumentException | UnsupportedOperationException expected) {
        assertTrue(i < 2 ? expected instanceof IllegalArgumentException
            : expected instanceof UnsupportedOperationException);
      }
    }
  }
}
