package com.talvenor.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

/**
 * Dismisses first, then calls the listener, then saves the checkbox state.
 */
public final class DialogHelper$4 implements DialogInterface.OnClickListener {

    final String prefKey = null;
    final Activity activity;
    final CheckBox checkBox;
    final View.OnClickListener listener = null;

    public DialogHelper$4(Activity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    public final void onClick(DialogInterface dialog, int paramInt) {
        dialog.dismiss();
        if (listener != null)
            listener.onClick(null);
        // The boolean is stored only under a non-null prefKey.
        if (prefKey != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(prefKey, checkBox.isChecked());
            editor.commit();
        }
    }
}
