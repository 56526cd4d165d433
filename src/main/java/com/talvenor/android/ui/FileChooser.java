/*
 * Shows a folder browser dialog over the file system, starting at the canonical external storage
 * directory. One FileChooser holds the navigation state, which is currentPath, the shared entries
 * list and the adapter bound to that list; each navigating listener moves currentPath, refills
 * entries in place with listEntries and calls notifyDataSetChanged so the same dialog redraws.
 * Tapping a file ends the chooser with that file's path, while Select reports the current folder
 * when it can be read and written. show() must run before any listener fires, since it creates
 * entries, titleView and adapter.
 */
package com.talvenor.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FileChooser {

	public interface PathListener {
		void onPathSelected(String path);
	}

    /**
     * Compared against the lowercased absolute path, so it must be given in lower case, such as
     * .csv; null accepts any file, and it is used only when directoryOnly is false.
     */
    public String extension;
    /**
     * When false, show() hides the New folder button.
     */
    public boolean newFolderEnabled = true;

    // Flag for directory-only navigation
    public boolean directoryOnly = true;

	/**
	 * Canonical external storage path set in the constructor; show() always starts browsing here.
	 */
	private String rootPath = "";
    /**
     * The folder being shown, shared by every listener; after a file tap it briefly holds that
     * file's path.
     */
    String currentPath = "";
    final Context context;
	TextView titleView;
    /**
     * The adapter's backing list: after show() it is cleared and refilled in place, never
     * replaced, so the adapter keeps reading the same object.
     */
    List<String> entries = null;
	PathListener listener = null;
	ArrayAdapter<String> adapter = null;
	/**
	 * Handles row taps: row 0 outside the root goes to the parent, a folder row descends into it,
	 * and a file row reports the file.
	 */
	final class ListClickListener implements DialogInterface.OnClickListener {

		public final void onClick(DialogInterface dialog, int which) {
			// Entry 0 is the go up entry, except at root dir where there is none
			if (which == 0 && !currentPath.equals("/")) {
				// At / there is no go-up row and getParent would return null, which is why row 0
				// is only treated as go-up elsewhere; from /sdcard this gives /.
				currentPath = (new File(currentPath)).getParent();

			} else {
				// Joins without doubling the slash: at / tapping etc gives /etc, and at /sdcard
				// tapping Music gives /sdcard/Music.
				String selectedPath = currentPath.endsWith("/") ? currentPath : currentPath + "/";
				selectedPath += ((AlertDialog) dialog).getListView().getAdapter().getItem(which);
				currentPath = selectedPath;

				File selectedFile = new File(selectedPath);
				if(! selectedFile.isDirectory())
				{
					// The dialog is closed only when a listener receives the file path.
					if(listener != null) {
						listener.onPathSelected(selectedPath);
						dialog.dismiss();
					}
					return;
				}
			}

			// Refilled in place because the adapter holds this same list object.
			entries.clear();
			List<String> entries2 = listEntries(currentPath);
			entries.addAll(entries2);

			titleView.setText(currentPath);

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Select button handler: reports currentPath only if it is readable and writable; otherwise it
	 * shows a toast and calls no listener.
	 */
	static final class SelectListener implements DialogInterface.OnClickListener {

		final FileChooser chooser;

		SelectListener(FileChooser chooser) {
			this.chooser = chooser;
		}

		public final void onClick(DialogInterface dialog, int which) {
			// Check if the current path can be read and written
			if (this.chooser.listener != null) {
				String accessMessage = null;
				// Read is checked before write, so a folder failing both checks shows only the
				// read message.
				if (!new File(this.chooser.currentPath).canRead())
					accessMessage = "Cannot read from selected folder.";
				else if (!new File(this.chooser.currentPath).canWrite())
					accessMessage = "Cannot write on selected folder.";
				if (accessMessage != null) {
					Toast.makeText(this.chooser.context, accessMessage, Toast.LENGTH_LONG).show();
					return;
				}
				this.chooser.listener.onPathSelected(this.chooser.currentPath);
				dialog.dismiss();
			}
		}
	}

	/**
	 * Turns the back key into go-up navigation; at / it returns false, leaving the key unhandled.
	 */
	static final class BackKeyListener implements DialogInterface.OnKeyListener {

		final FileChooser chooser;

		BackKeyListener(FileChooser chooser) {
			this.chooser = chooser;
		}

		public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean handled = false;
			// Key down only, so each press moves up once.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (this.chooser.currentPath.equals("/"))
					return handled;
				this.chooser.currentPath = (new File(this.chooser.currentPath)).getParent();

				this.chooser.entries.clear();
				List<String> entries2 = this.chooser.listEntries(this.chooser.currentPath);
				this.chooser.entries.addAll(entries2);
				this.chooser.titleView.setText(this.chooser.currentPath);
				this.chooser.adapter.notifyDataSetChanged();
				handled = true;
			}
			return handled;
		}
	}

	/**
	 * Asks for a folder name; creation happens in CreateFolderListener.
	 */
	static final class NewFolderListener implements View.OnClickListener {

		final FileChooser chooser;

		NewFolderListener(FileChooser chooser) {
			this.chooser = chooser;
		}

		public final void onClick(View v) {

			final EditText input = new EditText(this.chooser.context);
			new AlertDialog.Builder(this.chooser.context)
					.setTitle("New folder name").setView(input)
					.setPositiveButton("OK", new CreateFolderListener(this, input))
					.setNegativeButton("Cancel", null).show();
		}

		/**
		 * Creates the typed folder under currentPath and, on success, moves the browser into it.
		 */
		static final class CreateFolderListener implements DialogInterface.OnClickListener {

			final NewFolderListener owner;
			final EditText input;

			CreateFolderListener(NewFolderListener owner, EditText input) {
				this.owner = owner;
				this.input = input;
			}

			public final void onClick(DialogInterface dialog, int which) {
				String folder = this.input.getText().toString();
				// At /sdcard, entering Notes tries /sdcard/Notes; an empty name gives the current
				// folder itself, which exists and so fails.
				String folderPath = this.owner.chooser.currentPath + "/" + folder;
				File newFolderFile = new File(folderPath);
				// An existing name counts as failure, so duplicates also get the failure toast;
				// mkdir makes one level only, so a name like a/b whose parent is missing fails.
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
	}

	/**
	 * Uses the platform select-dialog row but lets long names wrap, by setting wrap-content height
	 * and turning ellipsizing off.
	 */
	static final class EntryAdapter extends ArrayAdapter<String> {

		final FileChooser chooser;

		EntryAdapter(FileChooser chooser, Context context, List entries) {
			super(context, android.R.layout.select_dialog_item, android.R.id.text1, entries);
			this.chooser = chooser;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				text.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				text.setEllipsize(null);
			}
			return view;
		}
	}

	/**
	 * Only records the listener and the root; nothing is shown until show() is called.
	 */
	public FileChooser(Context context, PathListener listener) {
		this.context = context;
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.listener = listener;

        // Resolve actual root path if symlink
        try {
            // If canonicalizing fails, the absolute path is kept as the root.
            rootPath = (new File(rootPath)).getCanonicalPath();
        }
        catch(IOException ex) {
        }
    }

	/**
	 * Returns names, not paths: ../ first unless at /, then subfolders, and files only when
	 * directoryOnly is false and the path ends with extension. A missing path or a non-folder
	 * yields just the go-up entry; an unreadable folder, where listFiles gives null, ends in the
	 * catch with whatever was collected.
	 */
	final List<String> listEntries(String directory) {
		List<String> matches = new ArrayList<String>();

        // When not at root dir, add go up dir entry
        if(! directory.equals("/"))
			matches.add("../");

		try {
			File file = new File(directory);
			if(! file.exists() || ! file.isDirectory())
				return matches;

			File[] items = file.listFiles();
            for (File current : items) {
                // && binds tighter than ||, so folders always pass, whatever the extension, and
                // files pass only through the second clause.
                if (current.isDirectory() || !this.directoryOnly
                        && (extension == null || current.getAbsolutePath().toLowerCase().endsWith(extension))) {
					matches.add(current.getName());
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Case-sensitive code order, after the go-up entry, which stays first.
		Collections.sort(matches, new Comparator() {
			// Example: b, ../, A sorts to ../, A, b, since upper case letters come before lower
			// case.
			public int compare(Object obj1, Object obj2) {
				if ("../".equals(obj1) || "../".equals(obj2))
					return "../".equals(obj1) ? -1 : 1;
				return ((String) obj1).compareTo((String) obj2);
			}
		});
		return matches;
	}

	/**
	 * Starts at rootPath, falls back to it when the start is not an existing folder, and resolves
	 * it canonically before building the dialog.
	 */
	public void show() {
		String fileDir = rootPath;
        if(fileDir == null)
            fileDir = rootPath;
		File f = new File(fileDir);
		if (!f.isDirectory())
			f = new File(f.getParent());
		fileDir = f.exists() && f.isDirectory() ? fileDir : rootPath;

        try {
            fileDir = (new File(fileDir)).getCanonicalPath();
        }
        catch(IOException ex) {
            // A start path that cannot be canonicalized aborts without showing anything.
            return;
        }

		currentPath = fileDir;
		// entries, titleView and adapter are replaced on each call, so one FileChooser drives only
		// its most recent dialog.
		entries = listEntries(currentPath);
		final DialogInterface.OnClickListener listClickListener = new ListClickListener();

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		LinearLayout titleLayout = new LinearLayout(context);

		titleLayout.setOrientation(LinearLayout.VERTICAL);
		titleView = new TextView(context);
		titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		titleView.setTextAppearance(context, android.R.style.TextAppearance_Large);
		// On API 10 and below the title text is set to white explicitly.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			titleView.setTextColor(context.getResources().getColor(android.R.color.white));
		titleView.setGravity(Gravity.CENTER);
		titleView.setText(fileDir);
		Button button = new Button(context);
		button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		button.setText("New folder");
		button.setOnClickListener(new NewFolderListener(this));

        if(! newFolderEnabled)
            button.setVisibility(View.GONE);

		titleLayout.addView(titleView);
		titleLayout.addView(button);
		dialogBuilder.setCustomTitle(titleLayout);
		adapter = new EntryAdapter(this, context, entries);
		// -1 leaves no row checked at first; a tap goes to ListClickListener and does not close
		// the dialog.
		dialogBuilder.setSingleChoiceItems(adapter, -1, listClickListener);
		// Not cancelable, so the back key reaches BackKeyListener and moves up a folder instead.
		dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton("Select", new SelectListener(this))
        .setNegativeButton("Cancel", null);

		AlertDialog dialog = dialogBuilder.create();
		// The key listener is set on the dialog itself, so back presses reach BackKeyListener
		// while the dialog is shown.
		dialog.setOnKeyListener(new BackKeyListener(this));
		dialog.show();
	}
}
