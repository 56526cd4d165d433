package com.talvenor.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

/**
 * Select handler: reports currentPath only if it can be both read and written.
 */
final class FileChooser$1 implements DialogInterface.OnClickListener {

    final FileChooser chooser;

    FileChooser$1(FileChooser chooser1) {
        this.chooser = chooser1;
    }

    public final void onClick(DialogInterface dialog, int paramInt) {
        // Check if the current path can be read and written
        if (this.chooser.listener != null) {
            String accessMessage = null;
            if (!new File(this.chooser.currentPath).canRead())
                accessMessage = "Cannot read from selected folder.";
            else if (!new File(this.chooser.currentPath).canWrite())
                accessMessage = "Cannot write on selected folder.";
            // The toast gives the reason and the listener is not called.
            if (accessMessage != null) {
                Toast.makeText(this.chooser.context, accessMessage, Toast.LENGTH_LONG).show();
                return;
            }
            this.chooser.listener.onPathSelected(this.chooser.currentPath);
            dialog.dismiss();
        }
    }
}
