package com.talvenor.time4work.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talvenor.android.ui.ActivityLauncher;
import com.talvenor.time4work.R;

/**
 * Shows a URL or an HTML text in a web view.
 */
public class ShowHtmlActivity extends android.support.v7.app.AppCompatActivity {
  private WebView webView;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.web_view);
    Toolbar tb = (Toolbar) this.findViewById(R.id.toolbar);

    setSupportActionBar(tb);
    getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Obtain widgets references
    this.webView = (WebView) findViewById(R.id.webview);

    // Check the extra fields
    try {
      Intent intent = getIntent();
      // "url" takes precedence over "html". With neither extra, or if anything throws, the page
      // stays blank.
      if (intent.hasExtra("url")) {
        // Get the URL to show in the activity
        String url = intent.getStringExtra("url");
        webView.loadUrl(url);
      } else if (intent.hasExtra("html")) {
        // Get the HTML content
        String html = intent.getStringExtra("html");
        if (html != null) {
          // A null html extra is skipped. The content is loaded with no explicit encoding.
          webView.loadData(html, "text/html", null);
        }
      }
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onDestroy() {
    // The web view is destroyed before the activity finishes its own teardown, and the reference
    // is dropped.
    this.webView.destroy();
    this.webView = null;
    super.onDestroy();
  }

  /**
   * Called when user selects a menu option.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        ActivityLauncher.launchAndFinish(this, MainActivity.class);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
