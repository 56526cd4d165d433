/*
 * Shows the settings screen by loading the preference list from the XML resource after the
 * delegating preference base class has set up the activity.
 */
package com.talvenor.time4work.ui;

import android.os.Bundle;

import com.talvenor.time4work.R;

/**
 * The settings screen, opened from the drawer. It shows res/xml/preferences.xml, whose keys and
 * defaults are those the code reads from the default SharedPreferences (Program.preferences).
 */
public class PreferencesActivity extends DelegatePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
