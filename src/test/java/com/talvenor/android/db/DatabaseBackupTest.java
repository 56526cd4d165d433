/*
 * Checks DatabaseBackup on the program's live database: a backup zips the database file into the
 * external cache folder, and a restore brings back its rows. The second test covers the path rule
 * and inputs that must be refused.
 */
package com.talvenor.android.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The database zipped to the external cache folder and restored from it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseBackupTest {

  private static void addProject(String name) {
    Project p = new Project();
    p.name = name;
    Program.database.insertProject(p);
  }

  private static int projects() {
    Cursor c = Program.database.queryProjects(null, false);
    int n = c.getCount();
    c.close();
    return n;
  }

  @Test
  public void backsUpAndRestoresTheDatabase() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    addProject("Kept");
    String dbPath = Program.database.getDatabasePath();

    String backup = DatabaseBackup.backupDatabase(context, Program.database);
    // The name follows the rule checked in the second test: the external cache folder, then the
    // database file's base name with a .bak extension.
    assertEquals(context.getExternalCacheDir().getAbsolutePath() + "/time4work.bak", backup);
    try (ZipFile zip = new ZipFile(backup)) {
      // The entry is named by the full database path and must hold data, so a real copy was
      // zipped.
      assertTrue(zip.getEntry(dbPath).getSize() > 0);
    }

    addProject("Later");
    assertEquals(2, projects());
    // Restore replaces the file with the zipped copy, so the project added after the backup is
    // gone: two rows back to one.
    assertTrue(DatabaseBackup.restoreDatabase(context, Program.database));
    assertEquals(1, projects());
  }

  @Test
  public void pathRuleMissingBackupAndEntryOutsideTheFolder() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Worked rule: /x/app.db with folder /c gives /c/app.bak; the database's own folder is dropped
    // and .db becomes .bak.
    assertEquals("/c/app.bak", DatabaseBackup.buildBackupPath(context, "/x/app.db", "/c"));

    // No backup yet: nothing restored, and the database is open again.
    addProject("Only");
    assertFalse(DatabaseBackup.restoreDatabase(context, Program.database));
    assertEquals(1, projects());

    // A backup whose entry points outside the database folder is refused.
    File outside = new File(context.getCacheDir(), "evil.db");
    String backup = DatabaseBackup.buildBackupPath(context, Program.database.getDatabasePath(),
        null);
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(backup))) {
      zos.putNextEntry(new ZipEntry(outside.getAbsolutePath()));
      zos.write(1);
    }
    assertFalse(DatabaseBackup.restoreDatabase(context, Program.database));
    assertFalse(outside.exists());
    assertEquals(1, projects());
  }
}
