package com.talvenor.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter over the chooser's entries list, which the chooser refills in place.
 */
final class FileChooser$5 extends ArrayAdapter<String> {

    final FileChooser chooser;

    FileChooser$5(FileChooser chooser1, Context context, List entries) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, entries);
        this.chooser = chooser1;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Wrap content and no ellipsis let long names span several lines instead of being cut.
            text.getLayoutParams().height = -2;
            text.setEllipsize(null);
        }
        return view;
    }
}
