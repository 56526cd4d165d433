/*
 * Edits one project: a new one when the intent has no "projectId" extra, or an existing one loaded
 * from Program.database. onCreate wires the inputs, fills them from the stored project and settles
 * the colour. The time, colour, document and contact pickers write into fields held by the
 * activity until save runs. Links are kept as Link objects in a list that runs parallel to the
 * tags in the TagView, and the ids of deleted links are queued. save checks the name and client,
 * writes the project, then inserts new links and deletes the queued ones.
 */
package com.talvenor.time4work.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.talvenor.android.ui.ActivityLauncher;
import com.talvenor.android.ui.DialogHelper;
import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.model.Link;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.util.TimeUtils;
import com.cunoraz.tagview.TagView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EditProjectActivity extends BaseActivity implements
		UiHelper.TimeSelectedListener {
	/**
	 * Zero marks a new project; onCreate and save both branch on it.
	 */
	private int projectId;
	private EditText nameInput;
	private EditText notesInput;
	private AutoCompleteTextView clientInput;
	private EditText maxCostInput;
	private ImageButton clearMaxCostButton;
	private EditText maxTimeDayInput;
	private ImageButton clearMaxTimeDayButton;
	private CheckBox archivedCheck;
	private Button colorButton;
	private ImageButton addAttachButton;
	private ImageButton addLinkButton;
	private ImageButton addContactButton;
	private TagView linksTagView;

	/**
	 * Set only when the user says yes to the archive prompt; save uses it only for an existing
	 * project, after the update.
	 */
	private boolean completeTasks;
	/**
	 * Daily limit in minutes, as onTimeSet sets it; 0 means no limit and shows an empty field. The
	 * default of 480 minutes is 8 hours.
	 */
	private int maxTimeDay = 480;
	/**
	 * Every path through onCreate overwrites this: with the restored state, the stored project
	 * colour, or a random colour.
	 */
	private int color = 0xFFCCCCCC;
	/**
	 * Kept index-for-index with the TagView's tags, since addLink appends to both and tag
	 * positions index this list.
	 */
	private final List<Link> links = new ArrayList<Link>();
	/**
	 * save deletes each of these ids from the database.
	 */
	private final List<Integer> removedLinkIds = new ArrayList<Integer>();

	/**
	 * A linkId of 0 marks a link not yet stored, and save() inserts only those. The type is 0 for
	 * a picked document, 1 for a typed URL and 2 for a contact lookup URI.
	 */
	private void addLink(int linkId, String name, String uri, int type) {
		Link link = new Link();
		link.id = linkId;
		link.name = name;
		link.uri = uri;
		link.type = type;
		links.add(link);
		// Only the tag label is cut to 20 characters; the Link keeps the full name. For example, a
		// 25-character name shows its first 20.
		com.cunoraz.tagview.Tag tag = new com.cunoraz.tagview.Tag(
				name.length() > 20 ? name.substring(0, 20) : name);
		tag.isDeletable = true;
		tag.layoutColor = getResources().getColor(R.color.accent);
		linksTagView.mTags.add(tag);
		linksTagView.drawTags();
	}

	/**
	 * Each row's stored _id is passed on, so save does not insert loaded links again.
	 */
	private void loadLinks(int projectId) {
		Cursor cursor = Program.database.queryLinks(projectId);
		while (cursor.moveToNext()) {
			int linkId = Time4WorkDatabase.getIntColumn(cursor, "_id");
			String name = Time4WorkDatabase.getStringColumn(cursor, "name");
			String uri = Time4WorkDatabase.getStringColumn(cursor, "uri");
			int type = Time4WorkDatabase.getIntColumn(cursor, "type");
			addLink(linkId, name, uri, type);
		}
		cursor.close();
	}

	@Override
	public final void onTimeSet(int id, int minutes) {
		maxTimeDay = minutes;
		maxTimeDayInput.setText(maxTimeDay == 0 ? "" : TimeUtils
				.formatDuration(maxTimeDay, false));
	}

	@Override
	protected final void save() {
		// Both checks return before anything is written, so an empty name or client leaves the
		// database unchanged.
		if (nameInput.getText().length() == 0) {
			Toast.makeText(this, R.string.enter_a_name_for_this_project,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (clientInput.getText().length() == 0) {
			Toast.makeText(this, R.string.inform_the_client_name,
					Toast.LENGTH_LONG).show();
			return;
		}
		Project project;
		if (projectId != 0) {
			// An existing project is reloaded, so fields not set below keep their stored values.
			project = Program.database.getProject(projectId);
		} else {
			project = new Project();
		}

		project.name = nameInput.getText().toString();
		project.client = clientInput.getText().toString();
		project.maxCost = AppUtils.parseFloat(maxCostInput.getText().toString());
		project.archived = archivedCheck.isChecked();
		project.maxTimeDay = maxTimeDay;
		project.color = color;
		project.notes = notesInput.getText().toString();

		if (projectId != 0) {
			Program.database.updateProject(project);
			// Tasks are completed only here, after the project row is updated, and only if the
			// archive prompt was confirmed.
			if (completeTasks) {
				Program.database.completeProjectTasks(projectId);
			}
		} else {
			Program.database.insertProject(project);
		}

		// insere novos anexos/links
		for (Link link : links) {
			// Loaded links carry their stored id and are skipped; only links added since the
			// screen opened (id 0) are inserted under project.id.
			if (link.id == 0) {
				Program.database.insertLink(project.id, link);
			}
		}
		// remove links removidos
		for (int linkId : removedLinkIds) {
			Program.database.deleteLink(linkId);
		}

		getIntent().putExtra("projectId", project.id);

		super.save();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 15 and 16 are the request codes used by the attach and contact buttons in onCreate.
		switch (requestCode) {
		case 15:
			if (resultCode == RESULT_OK && data != null) {
				// A picked document becomes a type 0 link, named by UiHelper.getDisplayName, with
				// the content URI as its address.
				addLink(0, UiHelper.getDisplayName(this, data.getData()), data
						.getData().toString(), 0);
			}
			break;
		case 16:
			if (resultCode == RESULT_OK && data != null) {
				// The activity manages this cursor, so it is not closed here.
				Cursor cursor = managedQuery(data.getData(), null, null, null,
						null);
				if (cursor.moveToFirst()) {
					try {
						String name = cursor.getString(cursor
								.getColumnIndexOrThrow("display_name"));
						// getLookupUri joins the contact id and lookup key into a lookup URI; if
						// that is null, no link is added.
						Uri lookupUri = ContactsContract.Contacts.getLookupUri(
								cursor.getLong(cursor
										.getColumnIndexOrThrow("_id")),
								cursor.getString(cursor
										.getColumnIndexOrThrow("lookup")));
						if (lookupUri != null) {
							addLink(0, name, lookupUri.toString(), 2);
						}

					} catch (Exception e) {
						// A missing column makes getColumnIndexOrThrow throw; the error is printed
						// and no link is added.
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_edit);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		projectId = getIntent().getIntExtra("projectId", 0);
		// The colour is restored first, so the branches at the end of onCreate keep it instead of
		// replacing it.
		if (savedInstanceState != null) {
			color = savedInstanceState.getInt("color");
		}

		nameInput = (EditText) findViewById(R.id.edName);
		notesInput = (EditText) findViewById(R.id.edNotes);
		clientInput = (AutoCompleteTextView) findViewById(R.id.edClient);
		maxCostInput = (EditText) findViewById(R.id.edMaxCost);
		clearMaxCostButton = (ImageButton) findViewById(R.id.btnClearMaxCost);
		clearMaxCostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				maxCostInput.setText("");
			}
		});
		maxTimeDayInput = (EditText) findViewById(R.id.edMaxTimeDay);
		maxTimeDayInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(final View v, final MotionEvent event) {
				// Only the finger lift opens the picker, and it returns false so normal handling
				// goes on; every other event is consumed by returning true.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					UiHelper.showTimePicker(EditProjectActivity.this,
							EditProjectActivity.this, 0,
							getString(R.string.max_time_day), 23,
							maxTimeDay);
					return false;
				}
				return true;
			}
		});
		clearMaxTimeDayButton = (ImageButton) findViewById(R.id.btnClearMaxTimeDay);
		clearMaxTimeDayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				// Clearing sets 0, the same value onTimeSet treats as no limit.
				maxTimeDay = 0;
				maxTimeDayInput.setText("");
			}
		});
		archivedCheck = (CheckBox) findViewById(R.id.chkArchived);
		archivedCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						// The prompt shows only for a saved project whose box is checked while the
						// stored project is not archived. When onCreate sets the box to the stored
						// value, isChecked matches project.archived, so loading never prompts.
						if (projectId > 0) {
							Project project = Program.database
									.getProject(projectId);
							if (isChecked && !project.archived) {
								DialogHelper.showDialogRes(
										EditProjectActivity.this,
										R.string.archive_project,
										R.string.mark_all_tasks_as_completed,
										R.string.yes, R.string.no,
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Only the yes button sets the flag; the tasks are
												// completed later, in save.
												completeTasks = true;
											}
										});
							}
						}
					}
				});
		colorButton = (Button) findViewById(R.id.btnColor);
		colorButton.setBackgroundColor(color);
		colorButton.setTextColor(AppUtils.contrastColor(color));
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				// The dialog starts from the current colour. Only onOk changes the button and the
				// field, so cancelling keeps the old colour.
				new yuku.ambilwarna.AmbilWarnaDialog(EditProjectActivity.this, color,
						new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
							@Override
							public final void onOk(final int newColor) {
								colorButton.setBackgroundColor(newColor);
								colorButton.setTextColor(AppUtils
										.contrastColor(newColor));
								color = newColor;
							}
						}).dialog.show();
			}
		});
		linksTagView = (TagView) findViewById(R.id.links);
		linksTagView.setOnTagClickListener(new TagView.OnTagClickListener() {
			@Override
			public void onTagClick(int position) {
				// The tap position indexes links directly; this works because tags and links are
				// added and removed together.
				Link link = links.get(position);
				Intent attachIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(link.uri));
				startActivity(attachIntent);
			}
		});
		linksTagView.setOnTagDeleteListener(new TagView.OnTagDeleteListener() {
			@Override
			public void onTagDeleted(int position) {
				// The id is read before removal shifts later entries, then the same position is
				// removed from both the list and the view to keep them aligned.
				removedLinkIds.add(links.get(position).id);
				links.remove(position);
				linksTagView.remove(position);
			}
		});
		addAttachButton = (ImageButton) findViewById(R.id.btnAddAttach);
		addAttachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any openable file can be picked; the result comes back under code 15.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(intent, 15);
			}
		});
		addLinkButton = (ImageButton) findViewById(R.id.btnAddLink);
		addLinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View urlView = getLayoutInflater().inflate(
						R.layout.link_edit, null);
				AlertDialog.Builder urlDialog = new AlertDialog.Builder(
						EditProjectActivity.this);
				urlDialog.setView(urlView);
				final AlertDialog dialog = urlDialog.create();
				final EditText titleInput = (EditText) urlView
						.findViewById(R.id.edTitle);
				final EditText urlInput = (EditText) urlView
						.findViewById(R.id.edUrl);
				dialog.setTitle(getString(R.string.add_link));
				// OK stores the typed title and address as an unsaved type 1 link; save writes it
				// later.
				dialog.setButton(getString(R.string.ok),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String name = titleInput.getText().toString();
								String uri = urlInput.getText().toString();
								addLink(0, name, uri, 1);
								dialog.dismiss();
							}
						});
				dialog.setButton2(getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				dialog.show();
			}
		});
		addContactButton = (ImageButton) findViewById(R.id.btnAddContact);
		addContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				// The result comes back in onActivityResult under code 16.
				startActivityForResult(intent, 16);
			}
		});
		Cursor cursor = Program.database.queryClients(false);
		startManagingCursor(cursor);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_dropdown_item_1line, cursor,
				new String[] { "client" },
				new int[] { android.R.id.text1 });
		// The text placed in the field when a suggestion is chosen comes from cursor column index
		// 1, not a column name, so it depends on the column order queryClients returns.
		adapter.setStringConversionColumn(1);
		clientInput.setAdapter(adapter);

		if (projectId != 0) {
			Project project = Program.database.getProject(projectId);
			nameInput.setText(project.name);
			clientInput.setText(project.client);
			float maxHours = project.maxCost;
			// A max cost of 0 shows as an empty field, as a daily limit of 0 does below.
			maxCostInput.setText(maxHours == 0 ? "" : String.valueOf(maxHours));
			maxTimeDay = project.maxTimeDay;
			maxTimeDayInput.setText(maxTimeDay == 0 ? "" : TimeUtils
					.formatDuration(maxTimeDay, false));
			notesInput.setText(project.notes);
			archivedCheck.setChecked(project.archived);
			// A colour restored from the saved state is kept.
			if (savedInstanceState == null)
				color = project.color;
			loadLinks(projectId);
			setTitle(R.string.edit_project);
		} else if (savedInstanceState == null) {
			// A new project with no saved state gets a random opaque colour: alpha 255 and each
			// channel from 0 to 255.
			Random rand = new Random();
			color = Color.argb(255, rand.nextInt(256), rand.nextInt(256),
					rand.nextInt(256));
		}
		// The button is painted again because the colour may have changed since it was first
		// painted above.
		colorButton.setBackgroundColor(color);
		colorButton.setTextColor(AppUtils.contrastColor(color));
		nameInput.requestFocus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			ActivityLauncher.launchAndFinish(this, ProjectsActivity.class);
			// Returning true marks the up action as handled.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back first, and it wins over both the stored colour and a random
		// one.
		outState.putInt("color", color);
	}
}
