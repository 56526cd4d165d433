package com.talvenor.android.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a folder name; creation happens in FileChooser$4$1.
 */
final class FileChooser$4 implements View.OnClickListener {

	final FileChooser chooser;

	FileChooser$4(FileChooser chooser1) {
		this.chooser = chooser1;
	}

	public final void onClick(View v) {

		final EditText input = new EditText(this.chooser.context);
		new AlertDialog.Builder(this.chooser.context)
				.setTitle("New folder name").setView(input)
				.setPositiveButton("OK", new FileChooser$4$1(this, input))
				.setNegativeButton("Cancel", null).show();
	}
}
