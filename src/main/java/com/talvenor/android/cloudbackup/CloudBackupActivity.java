/*
 * Runs one cloud backup step (sign in, upload a file, or download a file) on Dropbox or Google
 * Drive, as chosen by the launching intent, and then finishes with RESULT_OK or RESULT_CANCELED.
 * onCreate reads the intent extras, builds the CloudStorage instance and restores its saved
 * session string from the default SharedPreferences key "cloudBackupToken". It then starts the one
 * AsyncTask that matches the intent action. Each task calls the service off the UI thread and
 * writes the session string back to the same key. It returns null on success or an error message,
 * and its onPostExecute shows a toast, sets the result and closes the activity. onNewIntent passes
 * the browser redirect back to CloudRail while AuthTask is waiting in login().
 */
package com.talvenor.android.cloudbackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.talvenor.sync.MessageIds.Messages;
import com.cloudrail.si.CloudRail;
import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.services.Dropbox;
import com.cloudrail.si.services.GoogleDrive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CloudBackupActivity extends Activity {
    /**
     * Set in onCreate from the "provider" extra and used by all three tasks, which run after
     * onCreate has assigned it.
     */
    private CloudStorage cloudStorage;

    /**
     * Returns true if there is a stored cloudrail token
     * @param context activity context
     * @return true if token was found
     */
    public static boolean hasToken(Context context) {
        // Only checks that a session string was stored; it does not check that the string still
        // parses or that the service accepts it.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String token = sharedPreferences.getString("cloudBackupToken", null);
        return token != null;
    }

    /**
     * Clears the stored cloudrail token (deauthenticate).
     * @param context activity context
     */
    public static void clearToken(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes at once, so the next onCreate starts with a storage instance that has no
        // saved session and must log in again.
        sharedPreferences.edit().remove("cloudBackupToken").commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get extras
        String cloudRailKey = getIntent().getStringExtra("cloudRailKey");
        String appKey = getIntent().getStringExtra("appKey");
        String appSecret = getIntent().getStringExtra("appSecret");
        // When the extra is missing, the default 1 selects Dropbox.
        int provider = getIntent().getIntExtra("provider", 1);
        String filePath = getIntent().getStringExtra("filePath");

        // init cloudrail
        CloudRail.setAppKey(cloudRailKey);

        // create cloud storage: 1 = Dropbox, 2 = Google Drive
        switch(provider) {
            case 1:
                cloudStorage = new Dropbox(getApplicationContext(), appKey, appSecret, "https://com.cloudrailauth.com/auth", "someState");
                break;
            case 2:
                // The redirect URI is the app's package name followed by ":/oauth2redirect", so
                // the provider's sign-in flow returns to this app and arrives in onNewIntent.
                GoogleDrive googleDrive = new GoogleDrive(this.getApplicationContext(), appKey, "", this.getApplication().getPackageName() + ":/oauth2redirect", "someState");
                googleDrive.useAdvancedAuthentication();
                cloudStorage = googleDrive;
                break;

        }

        // load previous cloudStorage from token
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String token = sharedPreferences.getString("cloudBackupToken", null);
        // Restoring the saved session lets upload and download run without a new login; with no
        // token the instance starts unauthenticated.
        if (token != null) {
            try {
                cloudStorage.loadAsString(token);
            } catch (ParseException e) {
                // ignore parse error and continue with non parsed cloudstorage
            }
        }

        // handle actions
        if ("com.talvenor.action_BACKUP_AUTH".equals(getIntent().getAction())) {
            // authentication
            new AuthTask().execute(new String[0]);
        } else if ("com.talvenor.action.BACKUP_UPLOAD".equals(getIntent().getAction())) {
            // upload
            new UploadTask().execute(new String[]{filePath});
        } else if ("com.talvenor.action_BACKUP_DOWNLOAD".equals(getIntent().getAction())) {
            // download
            new DownloadTask().execute(new String[]{filePath});
        } else {
            // unknown action, close activity
            setResult(RESULT_CANCELED);
            // An action that matches none of the three strings closes the activity straight away
            // with RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only intents with the BROWSABLE category, as sent by the sign-in redirect, are given to
        // CloudRail; other new intents are ignored here.
        if (intent != null && intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
            CloudRail.setAuthenticationResponse(intent);
        }
        super.onNewIntent(intent);
    }

    /**
     * Its result is null on success or the exception message on failure; onPostExecute reads it as
     * a String.
     */
    final class AuthTask extends AsyncTask {

        private AuthTask() {}

        /**
         * login() runs on the background thread and returns once the redirect has reached
         * onNewIntent. Only after that is the session saved, so a failed login keeps the previous
         * token.
         */
        private String authenticate() {
            try {
                cloudStorage.login();

                // save token
                String token = cloudStorage.saveAsString();

                // store token into shared preferences
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                sharedPreferences.edit().putString("cloudBackupToken", token).commit();
                return null;
            } catch (Exception ex) {
                Log.e("CloudRail API", "Error authenticating", ex);
                return ex.getMessage();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return authenticate();
        }

        @Override
        protected final void onPostExecute(Object result) {
            String error = (String)result;
            // Errors from the toast or setResult are swallowed, so finish() below is always
            // reached.
            try {
                if (error == null) {
                    Toast.makeText(CloudBackupActivity.this, Messages.auth_sucessful, Toast.LENGTH_SHORT).show();
                    CloudBackupActivity.this.setResult(RESULT_OK);
                } else {
                    Toast.makeText(CloudBackupActivity.this, CloudBackupActivity.this.getString(Messages.auth_failed) + error, Toast.LENGTH_LONG).show();
                    CloudBackupActivity.this.setResult(RESULT_CANCELED);
                }
            } catch (Exception ex) {
                // ignore
            }
            // The activity closes in both cases, so one launch always does exactly one action.
            CloudBackupActivity.this.finish();
        }
    }

    final class UploadTask extends AsyncTask {

        private UploadTask() {}

        /**
         * Only the first path is used. The remote name is the root plus the local file name, so
         * "/data/x/backup.db" is uploaded as "/backup.db"; the final true argument allows an
         * existing file of that name to be replaced.
         */
        private String uploadFile(String... inputFiles) {
            String inputFile = inputFiles[0];
            InputStream inputStream = null;
            try {
                File file = new File(inputFile);
                inputStream = new FileInputStream(file);
                String remotePath = '/' + file.getName();
                cloudStorage.upload(remotePath, inputStream, file.length(), true);

                // save token
                String token = cloudStorage.saveAsString();

                // store token into shared preferences
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                sharedPreferences.edit().putString("cloudBackupToken", token).commit();
                return null;
            } catch (Exception ex) {
                Log.e("CloudRail API", "Error uploading " + inputFile, ex);
                return ex.getMessage();
            } finally {
                // close input stream
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // execute() was given a String[], so the varargs array handed to doInBackground can be
            // cast back to String[].
            return uploadFile((String[])params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String error = (String)result;
            try {
                if (error == null) {
                    Toast.makeText(CloudBackupActivity.this, Messages.file_uploaded, Toast.LENGTH_SHORT).show();
                    CloudBackupActivity.this.setResult(RESULT_OK);
                } else {
                    Toast.makeText(CloudBackupActivity.this, CloudBackupActivity.this.getString(Messages.upload_failed) + result, Toast.LENGTH_LONG).show();
                    CloudBackupActivity.this.setResult(RESULT_CANCELED);
                }
            } catch (Exception ignored) {
                // ignore
            }
            CloudBackupActivity.this.finish();
        }
    }

    final class DownloadTask extends AsyncTask {

        private DownloadTask() {}

        /**
         * The remote file is chosen by the local file's name, so "/data/x/backup.db" is fetched
         * from "/backup.db" and written to "/data/x/backup.db".
         */
        private String downloadFile(String... outputFiles) {
            String outputFile = outputFiles[0];
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                File file = new File(outputFile);

                // Ensure Directory Exists
                File dir = file.getParentFile();
                // The parent directories are created first so that opening the FileOutputStream
                // does not fail on a missing folder.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The local file is opened only once the download has started, so a failed one
                // leaves it as it was.
                inputStream = cloudStorage.download("/" + file.getName());

                outputStream = new FileOutputStream(file);

                // save token
                String token = cloudStorage.saveAsString();

                // store token into shared preferences
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                sharedPreferences.edit().putString("cloudBackupToken", token).commit();

                // Copies in 8192-byte chunks until read() returns -1. A failure partway through
                // leaves the local file truncated to the bytes written so far.
                byte[] buffer = new byte[8192];
                int readCount;
                while ((readCount = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readCount);
                }
                return null;
            } catch (Exception ex) {
                Log.e("CloudRail API", "Error downloading file " + outputFile, ex);
                return ex.getMessage();
            } finally {
                // close input / output streams
                if (outputStream != null) {
                    // The output stream is closed before the input stream, and each close ignores
                    // its own IOException, so one failure does not stop the other close.
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return downloadFile((String[])params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Same null-means-success contract as the other tasks; the message appended to the
            // toast is the exception text from downloadFile.
            String error = (String)result;
            try {
                if (error == null) {
                    Toast.makeText(CloudBackupActivity.this, Messages.file_downloaded, Toast.LENGTH_SHORT).show();
                    CloudBackupActivity.this.setResult(RESULT_OK);
                } else {
                    Toast.makeText(CloudBackupActivity.this, CloudBackupActivity.this.getString(Messages.download_failed) + result, Toast.LENGTH_LONG).show();
                    CloudBackupActivity.this.setResult(RESULT_CANCELED);
                }
            } catch (Exception ex) {
                // ignore
            }
            CloudBackupActivity.this.finish();
        }
    }
}
