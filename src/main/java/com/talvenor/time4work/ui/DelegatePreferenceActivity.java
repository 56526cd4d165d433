package com.talvenor.time4work.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.g;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link PreferenceActivity} which implements and proxies the necessary calls to be used with
 * AppCompat.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {
  /**
   * Created lazily. Content, menu and lifecycle calls are routed through it instead of the
   * framework implementation.
   */
  private g delegate;

  /**
   * Returns the AppCompat delegate, creating it on first use.
   */
  final g getDelegate() {
    if (this.delegate == null) {
      this.delegate = g.a(this, null);
    }
    return this.delegate;
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().b(view, params);
  }

  @Override
  public MenuInflater getMenuInflater() {
    return getDelegate().b();
  }

  @Override
  public void invalidateOptionsMenu() {
    getDelegate().g();
  }

  /**
   * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getDelegate().a(newConfig);
  }

  /**
   * @see android.app.Activity#onCreate(Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Both delegate calls come before the framework onCreate. Keep that order when adding setup
    // code here.
    getDelegate().j();
    getDelegate().a(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  /**
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
    // On stop and destroy, the framework runs first and the delegate follows.
    super.onDestroy();
    getDelegate().h();
  }

  /**
   * @see android.app.Activity#onPostCreate(Bundle)
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    // After post-create and post-resume, the delegate is called once the framework step has
    // finished.
    super.onPostCreate(savedInstanceState);
    getDelegate().c();
  }

  /**
   * @see android.app.Activity#onPostResume()
   */
  @Override
  protected void onPostResume() {
    super.onPostResume();
    getDelegate().f();
  }

  /**
   * @see android.app.Activity#onStop()
   */
  @Override
  protected void onStop() {
    super.onStop();
    getDelegate().e();
  }

  /**
   * @see android.app.Activity#onTitleChanged(CharSequence, int)
   */
  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    getDelegate().a(title);
  }

  @Override
  public void setContentView(int layoutResId) {
    // All three setContentView forms hand content to the delegate, never directly to the
    // framework.
    getDelegate().b(layoutResId);
  }

  @Override
  public void setContentView(View view) {
    getDelegate().a(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().a(view, params);
  }
}
