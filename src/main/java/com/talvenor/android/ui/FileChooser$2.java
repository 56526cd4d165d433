package com.talvenor.android.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.File;
import java.util.List;

/**
 * Back key moves up one folder, rebuilding the list in place.
 */
final class FileChooser$2 implements android.content.DialogInterface.OnKeyListener {

    final FileChooser chooser;

    FileChooser$2(FileChooser chooser1) {
        this.chooser = chooser1;
    }

    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean populated = false;
        // Key code 4 is KEYCODE_BACK and action 0 is ACTION_DOWN, so each press moves up once.
        if (keyCode == 4 && event.getAction() == 0) {
            // At "/" the key is not consumed.
            if (this.chooser.currentPath.equals("/"))
                return populated;
            this.chooser.currentPath = (new File(this.chooser.currentPath)).getParent();

            this.chooser.entries.clear();
            List<String> entries2 = this.chooser.listEntries(this.chooser.currentPath);
            this.chooser.entries.addAll(entries2);
            this.chooser.titleView.setText(this.chooser.currentPath);
            this.chooser.adapter.notifyDataSetChanged();
            populated = true;
        }
        return populated;
    }
}
