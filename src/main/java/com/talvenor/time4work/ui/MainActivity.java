/*
 * Builds the start screen: the drawer base class sets itself up first, then setContentLayout
 * places the main layout inside it.
 */
package com.talvenor.time4work.ui;

import android.os.Bundle;

import com.talvenor.time4work.R;

/**
 * The start screen, with the drawer that leads to every other screen.
 */
public class MainActivity extends NavigationDrawerActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentLayout(R.layout.main, false);
  }
}
