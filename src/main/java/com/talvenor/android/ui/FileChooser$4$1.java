package com.talvenor.android.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * Creates the named folder inside currentPath and opens it.
 */
final class FileChooser$4$1 implements DialogInterface.OnClickListener {

    final FileChooser$4 owner;
    final EditText input;

    FileChooser$4$1(FileChooser$4 owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    public final void onClick(DialogInterface dialog, int paramInt) {
        String folder = this.input.getText().toString();
        String folderPath = this.owner.chooser.currentPath + "/" + folder;
        File newFolderFile = new File(folderPath);
        // mkdir makes one level only; an existing name, including an empty one that resolves to
        // currentPath, counts as failure.
        boolean result = newFolderFile.exists() ? false : newFolderFile.mkdir();

        if (result) {
            // New folder created
            owner.chooser.currentPath += "/" + folder;
            owner.chooser.entries.clear();
            List<String> entries2 = owner.chooser.listEntries(owner.chooser.currentPath);
            owner.chooser.entries.addAll(entries2);
            owner.chooser.titleView.setText(owner.chooser.currentPath);
            owner.chooser.adapter.notifyDataSetChanged();
            return;
        }

        // Failed to create new folder
        Toast.makeText(owner.chooser.context, "Failed to create '" + folder + "' folder", Toast.LENGTH_SHORT).show();
    }
}
