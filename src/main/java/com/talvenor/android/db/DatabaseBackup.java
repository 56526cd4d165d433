package com.talvenor.android.db;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Class used to back up and restore a database.
 */
public final class DatabaseBackup {
	public static String buildBackupPath(final Context context, String dbPath, String cachePath) {
		if (cachePath == null)
			cachePath = context.getExternalCacheDir().getAbsolutePath();
		// A path "/x/app.db" with cache "/c" gives "/c/app.bak". dbPath must contain a '/' before
		// its last '.'.
		return cachePath + dbPath.substring(dbPath.lastIndexOf("/"), dbPath.lastIndexOf(".")) + ".bak";
	}

	private static void unzip(String zipFile, String destDir) throws IOException {
		int BUFFER = 2048;
		// The trailing separator stops the prefix check from accepting a sibling folder whose name
		// merely starts with destDir's name.
		final String destPath = new File(destDir).getCanonicalPath() + File.separator;
		FileInputStream fis = new FileInputStream(zipFile);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry ze;
		while ((ze = zis.getNextEntry()) != null) {
			byte data[] = new byte[BUFFER];

			File target = new File(ze.getName());
			// An entry that does not resolve inside the destination aborts the restore, after the
			// streams are closed.
			if (!target.getCanonicalPath().startsWith(destPath)) {
				zis.close();
				fis.close();
				throw new IOException("Entry is outside of the database folder: " + ze.getName());
			}

			FileOutputStream fos = new FileOutputStream(target);
			BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

			int count;
			while ((count = zis.read(data, 0, BUFFER)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
		}
		zis.close();
		fis.close();

	}

	private static void zipFile(String zipFile, String fileToZip) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		FileInputStream fis = new FileInputStream(fileToZip);

		// The entry is named by the full source path, and unzip writes each entry back to its own
		// name.
		ZipEntry ze = new ZipEntry(fileToZip);
		zos.putNextEntry(ze);

		byte[] buffer = new byte[1024];
		int len;
		while ((len = fis.read(buffer, 0, buffer.length)) > 0) {
			zos.write(buffer, 0, len);
		}

		zos.closeEntry();
		fis.close();
		zos.close();
	}

	/**
	 * Backup the database to the external cache folder.
	 * 
	 * @param context
	 *            The application context.
	 * @param db
	 *            The adapter of the database to back up.
	 * @return The path of the backup file, or null if nothing was backed up.
	 */
	public static String backupDatabase(final Context context, final DatabaseAdapter db) {
		String result = null;
		try {
			String cachePath = context.getExternalCacheDir().getAbsolutePath();
			File dir = new File(cachePath);

			// The folder is created when absent, and an unwritable folder aborts before any file
			// is written.
			if (!dir.exists() && !dir.mkdirs())
				throw new IOException("Cannot create folder");
			if (!dir.canWrite())
				throw new IOException("Cannot write to folder");

			String dbPath = db.getDatabasePath();

			// When the database file is absent, nothing is written and null is returned.
			if (new File(dbPath).exists()) {
				cachePath = buildBackupPath(context, dbPath, cachePath);
				zipFile(cachePath, dbPath);
				result = cachePath;
			}
			return result;
		} catch (final Exception e) {
			Log.e("DBBackup", "Error backing up database: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Restore the database from its backup in the external cache folder.
	 * 
	 * @param context
	 *            The application context.
	 * @param db
	 *            The adapter of the database to restore; it is reopened
	 *            afterwards.
	 * @return True if a backup was found and restored.
	 */
	public static boolean restoreDatabase(final Context context, final DatabaseAdapter db) {
		boolean result = false;
		try {
			String cacheDir = context.getExternalCacheDir().getAbsolutePath();
			File dir = new File(cacheDir);
			if (!dir.canRead())
				throw new IOException("Cannot read folder");

			String dbPath = db.getDatabasePath();
			String cachePath = buildBackupPath(context, dbPath, cacheDir);

			if (new File(cachePath).exists()) {
				String dbDir = new File(dbPath).getAbsoluteFile().getParent();
				// The database is closed before its file is overwritten.
				db.closeDatabase();
				unzip(cachePath, dbDir);
				result = true;
			}
		} catch (final Exception e) {
			Log.e("DBBackup", "Error restoring database: " + e.getMessage());
		} finally {
			// The database is reopened even if the restore failed or found no backup.
			db.openDatabase();
		}
		return result;
	}
}
