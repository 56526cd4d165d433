/*
 * Drives CloudBackupActivity through its sign-in, upload and download actions, checking the result
 * code, the latest toast and the preference or file each run leaves. run starts the screen with
 * fixed key extras and waits on the main looper for it to finish. The first test chains the three
 * actions; the second covers the cancel and failure paths.
 */
package com.talvenor.android.cloudbackup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cloudrail.si.services.Dropbox;
import com.talvenor.sync.MessageIds.Messages;
import com.talvenor.time4work.ui.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Sign in, upload and download a backup through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupActivityTest {

  private final Context app = RuntimeEnvironment.getApplication();

  /** Starts the screen with the action and waits for its background task to finish it. */
  private Activity run(String action, int provider, File file) throws InterruptedException {
    // The provider extra picks the service: the tests pair 1 with the Dropbox token and 2 with the
    // GoogleDrive one.
    Intent intent = new Intent(action).putExtra("cloudRailKey", "key").putExtra("appKey", "app")
        .putExtra("appSecret", "secret").putExtra("provider", provider);
    // filePath is the local source for an upload and the target for a download; sign-in passes
    // none.
    if (file != null) {
      intent.putExtra("filePath", file.getPath());
    }
    Activity screen = Robolectric.buildActivity(CloudBackupActivity.class, intent).setup().get();
    // Polls up to 2000 times at 10 ms, about 20 seconds, idling the main looper each time, since
    // Robolectric runs posted work only when the looper is idled.
    for (int i = 0; i < 2000 && !screen.isFinishing(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(screen.isFinishing());
    return screen;
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void signInUploadAndDownloadBackKeepTheToken() throws Exception {
    // The action strings mix an underscore (sign-in, download) and a dot (upload); each must match
    // the screen's exactly, since an unmatched action ends cancelled.
    Activity screen = run("com.talvenor.action_BACKUP_AUTH", 1, null);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals(app.getString(Messages.auth_sucessful), ShadowToast.getTextOfLatestToast());
    assertEquals("stand-in-session:Dropbox", Program.preferences.getString("cloudBackupToken", null));

    // The nanoTime suffix gives each run a new name, so a remote copy left by an earlier run
    // cannot satisfy the reads.
    File local = new File(app.getFilesDir(), "backup-" + System.nanoTime() + ".db");
    Files.write(local.toPath(), "rows".getBytes(StandardCharsets.UTF_8));
    // Upload puts the file under the same name in the folder Dropbox.standInFolder() returns,
    // which the test reads directly.
    File remote = new File(Dropbox.standInFolder(), local.getName());
    try {
      screen = run("com.talvenor.action.BACKUP_UPLOAD", 1, local);
      assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
      assertEquals(app.getString(Messages.file_uploaded), ShadowToast.getTextOfLatestToast());
      assertEquals("rows", read(remote));

      // The restore subfolder is not created here, so the download must write the given path
      // together with its parent folder.
      File restored = new File(app.getFilesDir() + "/restore", local.getName());
      screen = run("com.talvenor.action_BACKUP_DOWNLOAD", 1, restored);
      assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
      assertEquals(app.getString(Messages.file_downloaded), ShadowToast.getTextOfLatestToast());
      assertEquals("rows", read(restored));
    } finally {
      // Deleted in finally, so a failed assertion does not leave the copy behind for later runs.
      remote.delete();
    }
  }

  @Test
  public void unknownActionCancelsAndFailuresReportAndCancel() throws Exception {
    Activity screen = run("com.talvenor.action.OTHER", 1, null);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

    // A backup missing in the cloud leaves the local file as it was.
    File missing = new File(app.getFilesDir(), "absent-" + System.nanoTime() + ".db");
    Files.write(missing.toPath(), "local".getBytes(StandardCharsets.UTF_8));
    screen = run("com.talvenor.action_BACKUP_DOWNLOAD", 2, missing);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(Messages.download_failed)));
    assertEquals("local", read(missing));

    screen = run("com.talvenor.action.BACKUP_UPLOAD", 2, new File(missing.getPath() + ".none"));
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(Messages.upload_failed)));

    // A kept token of another service does not load; signing in replaces it.
    Program.preferences.edit().putString("cloudBackupToken", "stand-in-session:Dropbox").commit();
    screen = run("com.talvenor.action_BACKUP_AUTH", 2, null);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals("stand-in-session:GoogleDrive", Program.preferences.getString("cloudBackupToken", null));
  }
}
