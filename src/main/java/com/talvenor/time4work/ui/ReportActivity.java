/*
 * Base screen for reports that are built off the main thread, shown in a WebView, and then shared
 * as a PNG screenshot or printed. A subclass supplies buildReport and runs ReportTask.
 * onPreExecute records how far down the page is scrolled, buildReport runs in the background, and
 * onPostExecute loads the returned file, after which onPageFinished restores the same relative
 * scroll position. Sharing goes through a storage-permission check whose request code must match
 * the one tested in onRequestPermissionsResult, so that a later grant resumes the send. onDestroy
 * nulls webView, and both the delayed scroll and onPreExecute test for that.
 */
package com.talvenor.time4work.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talvenor.android.ui.ActivityLauncher;
import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.R;

import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ReportActivity extends NavigationDrawerActivity {
    /**
     * Set in onCreate and set to null in onDestroy, so code that may run after the activity is
     * gone must test it.
     */
    protected WebView webView;
    /**
     * Scroll position as a fraction of the content height, written just before a rebuild and
     * applied after the next page load.
     */
    protected float scrollFraction;

    /**
     * Builds the target path under the app's external files directory, writes the screenshot
     * there, and hands it to the share flow as image/png. A null directory is turned into an
     * IOException, so sendReport reports it like any other send failure.
     */
    private void shareReport(String fileName, String subject) throws IOException {
        String path = AppUtils.getExternalFilesPath(this);
        if (path == null) {
            throw new IOException();
        }
        path += "/" + fileName;
        saveScreenshot(path);

        final String mime = "image/png";
        AppUtils.share(this, path, mime, subject, getString(R.string.share_text));
    }

    private void saveScreenshot(String path) throws IOException {
        // Captures the whole rendered document, not just the visible area; on Lollipop and later
        // this relies on enableSlowWholeDocumentDraw having been called in onCreate.
        Picture picture = webView.capturePicture();
        // The bitmap covers the full content at 4 bytes per pixel, so a 1080 by 10000 pixel report
        // needs about 43 MB; this is why sendReport catches OutOfMemoryError.
        Bitmap b = Bitmap.createBitmap(picture.getWidth(),
                picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        picture.draw(c);
        FileOutputStream fos = new FileOutputStream(path);
        // PNG is lossless, so the quality value of 90 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 90, fos);
        fos.close();
    }

    /**
     * Errors never leave this method. A memory shortage gets its own message, and every other
     * failure, including a missing storage path, shows the generic send error.
     */
    private void sendReport() {
        Toast message = null;
        try {
            shareReport("tw_report.png", "Time4Work Report");
        }
        catch (OutOfMemoryError ex) {
            message = Toast.makeText(this, R.string.not_enough_memory, Toast.LENGTH_LONG);
        }
        catch (Throwable ex) {
            message = Toast.makeText(this, getString(R.string.send_error), Toast.LENGTH_LONG);
        }
        if (message != null) {
            message.show();
        }
    }

    /**
     * The default ignores links; subclasses override it to react to taps, since the WebView itself
     * never navigates.
     */
    protected void onLinkClicked(String link) {}

    /**
     * Called on a background thread by ReportTask, so it must not touch views; a null result is
     * treated as failure.
     */
    protected abstract String buildReport();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Must run before setContentLayout creates the WebView, otherwise capturePicture draws
            // only the visible part of the page.
            android.webkit.WebView.enableSlowWholeDocumentDraw();
        }
        setContentLayout(R.layout.report, true);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true keeps the WebView on the current page and passes the URL to
                // onLinkClicked instead.
                onLinkClicked(url);
                return true;
            }

            @Override
            public void onPageFinished(final WebView webView, String s) {
                // Scroll to the previous position
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 100 ms after the load finishes; the null test covers the activity
                        // being destroyed in the meantime.
                        if (ReportActivity.this.webView != null) {
                            int y = (int) (ReportActivity.this.webView.getContentHeight() * scrollFraction);
                            ReportActivity.this.webView.scrollTo(0, y);
                        }
                    }
                }, 100);
                super.onPageFinished(webView, s);
            }

            @Override
            public void onLoadResource(WebView webView, String s) {
            }
        };
        webView.setWebViewClient(client);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.report_menu, menu);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {  // Printing began in KitKat
            menu.findItem(R.id.menPrint).setVisible(false);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed first to release its resources; callbacks that arrive later see
        // null and skip their work.
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                ActivityLauncher.launchAndFinish(this, MainActivity.class);
                return true;
            case R.id.menSend:
                // Must equal STORAGE_REQUEST_RESULT in onRequestPermissionsResult. If the
                // permission is already held, the report is sent at once; otherwise sending waits
                // for the grant callback.
                final int SEND_REQUEST_RESULT = 17;
                final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (UiHelper.requestPermission(this, SEND_REQUEST_RESULT, permission)) {
                    sendReport();
                }
                return true;
            case R.id.menPrint:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView webView = this.webView;

                    String jobName = getString(R.string.app_name) + " Report";
                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    // Prints the page that is currently loaded, using default print attributes and
                    // a job name built from the app name.
                    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
                    PrintAttributes.Builder builder = new PrintAttributes.Builder();
                    printManager.print(jobName, printAdapter, builder.build());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int id, String[] permissions, int[] grantResults) {
        final int STORAGE_REQUEST_RESULT = 17;
        if (id == STORAGE_REQUEST_RESULT) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, R.string.storage_permission, Toast.LENGTH_LONG).show();
                return;
            }
            sendReport();
        }
    }

    /**
     * Builds the report off the main thread. The String returned by buildReport is
     * loaded as a file path. A null result shows an error and closes the activity, and any
     * exception while showing the result is swallowed.
     */
    protected final class ReportTask extends AsyncTask {
        /**
         * Shown in onPreExecute, then dismissed and cleared in onPostExecute.
         */
        private ProgressDialog progressDialog;

        @Override
        protected final Object doInBackground(Object[] params) {
            return buildReport();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread once buildReport returns, and the dialog is closed before
            // either outcome.
            String url = (String) result;
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (url == null) {
                    Toast.makeText(ReportActivity.this, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                    finish();
                }
                else {
                    webView.loadUrl("file:///" + result);
                }
            }
            catch (Exception ignored) {}
        }

        @Override
        protected final void onPreExecute() {
            progressDialog = ProgressDialog.show(ReportActivity.this, null,
                    getString(R.string.building_report), true);

            if (webView != null) {  // Keep the scroll position
                // Runs on the main thread before the background work, so the fraction comes from
                // the page about to be replaced; scrollY 500 over a height of 2000 gives 0.25, and
                // onPageFinished later scrolls to 0.25 of the new height.
                int contentHeight = webView.getContentHeight();
                scrollFraction = webView.getScrollY() / (float) contentHeight;
            }
        }
    }
}
