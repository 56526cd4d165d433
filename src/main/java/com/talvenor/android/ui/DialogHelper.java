/*
 * Builds and shows AlertDialogs for an Activity: yes/no message dialogs, an optional third neutral
 * button, and a single-choice list. The resource variants resolve string ids and pass through
 * showDialog into buildDialog, which inflates the text layout, renders the message as HTML and
 * wires each button to dismiss the dialog before calling its View.OnClickListener with a null
 * view. showChoice uses the framework list instead and reports the pick by rewriting the selected
 * flags of the caller's ChoiceItem objects. These methods create views and show dialogs, so they
 * must be called on the UI thread.
 */
package com.talvenor.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talvenor.android.ResourceIds;
import com.talvenor.time4work.R;

import java.util.List;

public final class DialogHelper {

    private static String prefKey = null;

    // Resource version
    public static void showDialogRes(Activity activity, int titleRes,
                                     int messageRes, int yesRes, int noRes, View.OnClickListener listener) {
        // A titleRes of 0 means no title, because getString(0) would throw
        // Resources.NotFoundException; an empty string is used instead.
        String title = titleRes == 0 ? "" : activity.getString(titleRes);
        String message = activity.getString(messageRes);
        String yesButton = activity.getString(yesRes);
        String noButton = activity.getString(noRes);
        // No neutral label is passed, so the dialog has only the yes and no buttons, and the no
        // button calls no listener.
        showDialog(activity, title, message, yesButton, noButton, null, listener, null, null);
    }

    // Resource version
    public static void showDialogResWithCancel(Activity activity, int titleRes,
                                               int messageRes, int yesRes, int noRes, View.OnClickListener listener, View.OnClickListener listenerCancel) {
        String title = titleRes == 0 ? "" : activity.getString(titleRes);
        String message = activity.getString(messageRes);
        String yesButton = activity.getString(yesRes);
        String noButton = activity.getString(noRes);
        // The Cancel label comes from the app's string resources, unlike showChoice, whose button
        // labels are fixed English text.
        String cancelButton = activity.getString(R.string.cancel);
        // The "no" button calls listenerCancel through buildDialog's negative handler, and Cancel,
        // on the neutral button, calls no listener.
        buildDialog(activity, title, message, yesButton, noButton, cancelButton, listener, listenerCancel, null);
    }

    // Resource version
    public static void showChoiceRes(Activity activity, int titleRes, List<ChoiceItem> choices, View.OnClickListener listener) {
        String title = activity.getString(titleRes);
        // Here the title resource is required; unlike showDialogRes, a titleRes of 0 is not turned
        // into an empty title.
        showChoice(activity, title, choices, listener);
    }

    /**
     * Shows a two-button dialog with no title; null button labels fall back to Yes and No in
     * buildDialog.
     */
    public static void showMessage(Activity activity, String message,
                                   String yesButton, String noButton, View.OnClickListener listener) {
        showDialog(activity, null, message, yesButton, noButton, null, listener, null, null);
    }

    /**
     * Passing a non-null neutralButton adds a third button, and any of the three listeners may be
     * null, in which case that button only closes the dialog.
     */
    public static void showDialog(Activity activity, String title,
                                  String message, String yesButton, String noButton, String neutralButton,
                                  View.OnClickListener listener, View.OnClickListener listenerCancel, View.OnClickListener listenerNeutral) {
        buildDialog(activity, title, message, yesButton, noButton, neutralButton, listener, listenerCancel, listenerNeutral);
    }

    /**
     * One row of showChoice: label is the row text, value is carried unchanged for the caller, and
     * selected is both the initial check mark and, after OK, the result.
     */
    public static final class ChoiceItem {
        public int value;
        public String label;
        public boolean selected;

        /**
         * Leaves label null and value 0, so label must be set before the item is shown, since it
         * becomes the row text.
         */
        public ChoiceItem(){}

        public ChoiceItem(int value, String label) {
            this.value = value;
            this.label = label;
            this.selected = false;
        }
    }

    /**
     * The result lives in the items themselves: after OK the caller finds the chosen row by
     * reading the selected flags. Example: with items A, B (selected) and C, tapping C sets the
     * flags to false, false, true, and OK then calls listener with a null view.
     */
    public static void showChoice(Activity activity, String title, final List<ChoiceItem> items, final View.OnClickListener listener) {
        final View.OnClickListener cancelListener = null;
        // Labels are copied in list order, so row index i always maps to items.get(i).
        String[] itemsArray = new String[items.size()];
        // With no item selected no row is checked; with several, the last selected one wins.
        int selectedIndex = -1;
        for(int i = 0; i < items.size(); i++) {
            ChoiceItem item = items.get(i);
            itemsArray[i] = item.label;
            if(item.selected) selectedIndex = i;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(itemsArray, selectedIndex, new DialogInterface.OnClickListener() {
                    // A tap only moves the flag to the tapped row; the dialog stays open until OK
                    // or Cancel.
                    public void onClick(DialogInterface dialog, int item) {
                        for(int i = 0; i < items.size(); i++)
                            items.get(i).selected = (i == item);
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener runs before the dialog is dismissed and receives null
                        // instead of a View.
                        if(listener != null) listener.onClick(null);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears every flag, so a caller reading the items afterwards sees
                        // no selection rather than a row tapped before cancelling.
                        for(int i = 0; i < items.size(); i++)
                            items.get(i).selected = false;
                        if(cancelListener != null) cancelListener.onClick(null);
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    /**
     * Shared builder for every message dialog; each button dismisses first and then calls its
     * listener with a null View, so listeners must not use their argument.
     */
    private static void buildDialog(final Activity activity, String title,
                                    String message, String yesButton, String noButton, String neutralButton,
                                    final View.OnClickListener listener, final View.OnClickListener listenerCancel, final View.OnClickListener listenerNeutral) {
        // Showing a dialog for a missing or finishing activity would fail to attach a window, so
        // the call is dropped without any dialog.
        if (activity == null || activity.isFinishing())
            return;

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(ResourceIds.Layouts.text_dialog, null);

        layout.findViewById(ResourceIds.Views.checkBox);

        TextView text = (TextView) layout.findViewById(ResourceIds.Views.textView);
        // The message is parsed as HTML, so tags such as <b> or <br> format it, plain newlines
        // collapse to spaces, and a literal < or & must be escaped.
        text.setText(Html.fromHtml(message));

        // Null labels default to fixed English Yes and No, so callers that need translated labels
        // must pass their own.
        if (yesButton == null)
            yesButton = "Yes";
        if (noButton == null)
            noButton = "No";

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title).setView(layout)
                .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (listener != null)
                            listener.onClick(null);
                        if (prefKey != null) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt(prefKey, 1);
                            editor.commit();
                        }
                    }
                }).setNegativeButton(noButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (listenerCancel != null)
                    listenerCancel.onClick(null);
                if (prefKey != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(prefKey, 2);
                    editor.commit();
                }
            }
        });
        // The neutral button exists only when a label is given; passing listenerNeutral alone does
        // not add it.
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (listenerNeutral != null)
                        listenerNeutral.onClick(null);
                    if (prefKey != null) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(prefKey, 3);
                        editor.commit();
                    }
                }
            });
        }

        // The dialog is created and shown in one step and not returned, so callers cannot dismiss
        // it themselves.
        builder.show();
    }

    /**
     * A DialogInterface click handler that dismisses the dialog it is attached to; the constructor
     * stores the activity and checkbox it reads from.
     */
    public static final class DontShowAgainListener implements DialogInterface.OnClickListener {

        final String prefKey = null;
        final Activity activity;
        final CheckBox checkBox;
        final View.OnClickListener listener = null;

        public DontShowAgainListener(Activity activity, CheckBox checkBox) {
            this.activity = activity;
            this.checkBox = checkBox;
        }

        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (listener != null)
                listener.onClick(null);
            if (prefKey != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(prefKey, checkBox.isChecked());
                editor.commit();
            }
        }
    }
}
