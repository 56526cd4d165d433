/*
 * Edits one task, which is new when the intent's taskId extra is 0 or absent, across three tabs:
 * basics, details and dependencies. onCreate wires the views and fills the spinners from
 * Program.database; for an existing task it also copies the stored values into the fields. The
 * pickers report back through onTimeSet and onDateSet, which may start EndDateTask to derive a
 * finish date from the estimate. Dependency edits stay in memory until saving. save validates the
 * input and may ask about logged time before saveWithTransfer and saveTaskData write the task. A
 * background thread then stores the dependencies, lays out the project again and broadcasts
 * TASK_MODIFIED.
 */
package com.talvenor.time4work.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenor.android.ui.DialogHelper;
import com.talvenor.android.ui.NamedEntry;
import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.R;
import com.talvenor.time4work.data.TaskDateUpdater;
import com.talvenor.time4work.data.TaskScheduler;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.model.Dependency;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Receives results from both picker kinds. The picker id passed when opening one (1 or 2) tells
 * the callbacks which field to update.
 */
public class EditTaskActivity extends BaseActivity 
	implements UiHelper.DateSelectedListener, UiHelper.TimeSelectedListener {

    private EditText nameEdit;
    EditText estimatedEdit;
    /**
     * Estimate in minutes, kept apart from the display text in estimatedEdit. 0 means no estimate
     * and shows as an empty field.
     */
    private int estimatedMinutes;
    /**
     * A null startDate or finishDate means the date is unset, and updateDateLabel then shows an
     * empty field.
     */
    private Date startDate;
    private Date finishDate;
    private CheckBox onHoldCheck, milestoneCheck, autoScheduledCheck, repeatCheck, billableCheck, resourceCheck;
    private EditText startDateEdit, finishDateEdit, rateEdit, repeatTimeEdit, notesEdit;
    private AutoCompleteTextView resourceEdit;
    /**
     * Repeat interval in minutes; saveTaskData stores it only while repeatCheck is checked,
     * otherwise 0.
     */
    private int repeatTime;
    private ImageButton clearEstimatedButton, pertButton, categoriesButton, addDependButton, clearStartButton, clearFinishButton;
    private Spinner parentSpinner, projectSpinner, categorySpinner;
    private SeekBar progressBar;
    private TabLayout tabLayout;
    private ListView dependList;
    private TextView progressValue, rateLabel;
    /**
     * Working list of this task's dependencies, shared with DependencyAdapter as its backing list;
     * it is written to the database only when saving.
     */
    private final ArrayList<Dependency> dependencies = new ArrayList<Dependency>();
    /**
     * Target task ids whose stored dependency rows are deleted on save.
     */
    private final List<Integer> removedDependIds = new ArrayList<Integer>();
    /**
     * 0 while the task is new; saveTaskData sets it from the inserted task's id.
     */
    private int taskId;
    
    /**
     * Fills a spinner with NamedEntry items from a task-list query, optionally led by a "none"
     * entry with code 0. The cursor is closed once its rows have been copied into the adapter, so
     * the spinner holds no open cursor.
     */
    private void loadSpinner(int projectId, int parentId, boolean excludeMilestones, Spinner sp, boolean hasNone) {
		Cursor c = Program.database.queryTaskList(projectId, parentId, excludeMilestones, true, false, taskId, 1);
		ArrayAdapter<NamedEntry> adapter = new ArrayAdapter<NamedEntry>(EditTaskActivity.this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (hasNone)
			adapter.add(new NamedEntry(getString(R.string.none), 0));
		while (c.moveToNext()) {
		    int code = c.getInt(c.getColumnIndex("_id"));
		    String name = c.getString(c.getColumnIndex("name"));
		    adapter.add(new NamedEntry(name, code));
		}
		sp.setAdapter(adapter);
		c.close();
    }
    
    /**
     * New dependencies always start with this task as source, so one added before the first insert
     * has source 0 until saveTaskData fills it in. Duplicates, as judged by Dependency's equals,
     * are not added twice.
     */
    private void addDependency(int id, String name, int type) {
    	Dependency d = new Dependency();
    	d.source = taskId; d.target = id; d.type = type;
    	d.label = name;
    	if (!dependencies.contains(d)) dependencies.add(d);
    }
    
    /**
     * Opens one dialog for both adding (dependency null) and editing. For an edit it preselects
     * the current target and type and adds a Remove button.
     */
    private void showDependencyDialog(final Dependency dependency) {
   		final View layout = getLayoutInflater().inflate(R.layout.depend_edit, null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(layout);
    	final AlertDialog dialog = builder.create();
   		final Spinner taskSpinner = (Spinner)layout.findViewById(R.id.spDependTask);
   		final Spinner typeSpinner = (Spinner)layout.findViewById(R.id.spDependType);
   		NamedEntry ne = (NamedEntry)projectSpinner.getSelectedItem();
		// The task list offered comes from the currently selected project.
		loadSpinner(ne.code, -2, false, taskSpinner, false);
		dialog.setTitle(dependency == null? R.string.add_dependency : R.string.edit_dependency);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int whichButton) {
				NamedEntry ne = (NamedEntry)taskSpinner.getSelectedItem();
				int id = ne != null? ne.code : 0;
				String name = ne != null? ne.text : null;
				int type = 1 + typeSpinner.getSelectedItemPosition();
				// Reads the chosen task's own dependencies. If any of them points back at this
				// task, the link is refused so that the two tasks do not depend on each other.
				Cursor c = Program.database.queryDependencies(id, 0);
				boolean recursive = false;
				while (c.moveToNext()) {
					if (Time4WorkDatabase.getIntColumn(c, "depend_id") == taskId) {
						recursive = true;
						break;
					}
				}
				c.close();
				if (recursive) {
					Toast.makeText(EditTaskActivity.this, "Recursion detected (dependent task depends on this one).", Toast.LENGTH_LONG).show();
				} else {
					if (dependency != null) {
						// The stored link to the old task is removed on save.
						if (dependency.target != id) removedDependIds.add(dependency.target);
						// The Integer cast selects List.remove(Object) rather than remove(int
						// index). If the new target had earlier been marked for deletion, that
						// deletion is cancelled.
						removedDependIds.remove((Integer) id);
						dependency.target = id; dependency.label = name; dependency.type = type;
					} else {
						addDependency(id, name, type);
					}
					((BaseAdapter)dependList.getAdapter()).notifyDataSetChanged();
					dialog.dismiss();
					UiHelper.fitListViewHeight(dependList);
				}
			}
        });
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		if (dependency != null) {
			AppUtils.selectItem(taskSpinner, dependency.target);
			typeSpinner.setSelection(dependency.type - 1);
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.remove), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int whichButton) {
					int depId = dependency.target;
					// Only the first entry with this target is removed; the loop breaks at once,
					// so the list is not changed again during iteration.
					for (Dependency d : dependencies) {
						if (d.target == depId) {
							dependencies.remove(d);
							break;
						}
					}
					removedDependIds.add(depId);
					((BaseAdapter)dependList.getAdapter()).notifyDataSetChanged();
					dialog.dismiss();
					UiHelper.fitListViewHeight(dependList);
				}
			});
		}
		dialog.show();
    }

    /**
     * transferAction 1 moves the parent's logged time to this task, 2 deletes the parent's logs,
     * and 0 does neither. A positive clearAction deletes this task's own logs when it is a
     * milestone.
     */
    private void saveTaskData(int transferAction, final int clearAction) {
		NamedEntry ne = (NamedEntry)projectSpinner.getSelectedItem();
		final int projectId = ne != null? ne.code : 0;
		ne = (NamedEntry)parentSpinner.getSelectedItem();
		final int parentId = ne != null? ne.code : 0;
		ne = (NamedEntry)categorySpinner.getSelectedItem();
		int category = ne != null? ne.code : 0;
		final boolean isMilestone = milestoneCheck.isChecked();
    	// An existing task is reloaded from the database, so any fields this form does not edit
    	// keep their stored values.
    	Task task = taskId != 0? Program.database.getTask(taskId) : new Task();
    	task.name = nameEdit.getText().toString();
    	task.estimatedTime = estimatedMinutes;
    	task.startDate = startDate;
    	task.finishDate = finishDate;
    	task.onHold = onHoldCheck.isChecked();
    	task.projectId = projectId;
    	task.notes = notesEdit.getText().toString();
    	task.progress = progressBar.getProgress();
    	task.parentId = parentId;
    	task.categoryId = category;
    	task.milestone = isMilestone;
    	task.resource = resourceEdit.getText().toString();
    	task.repeatTime = repeatCheck.isChecked() ? repeatTime : 0;
    	task.autoScheduled = autoScheduledCheck.isChecked();
    	task.billable = billableCheck.isChecked();
    	task.rate = AppUtils.parseLooseFloat(rateEdit.getText().toString());
    	// When progress reaches 100 on a task that is still open, the task is closed by stamping
    	// checkOut with the current time.
    	if (task.progress >= 100 && task.isOpen()) // close the task if progress is 100%
    		task.checkOut = new Date();
    	if (taskId != 0)
    		Program.database.updateTask(task);
    	else {
    		Program.database.insertTask(task);
    		// A new task's id is read from task.id after the insert.
    		taskId = task.id;
    	}
		new Thread() {
			public void run() {
		    	for (Dependency d : dependencies) {
		    		// Fills in the source for dependencies added while the task was new, using the
		    		// id assigned by insertTask above.
		    		if (d.source == 0) d.source = taskId;
		    		Program.database.saveDependency(d);
		    	}
		    	for (int depId : removedDependIds) {
					Program.database.deleteDependency(taskId, depId);
		    	}
		    	if (isMilestone && (clearAction > 0))
		    		Program.database.deleteLogs(taskId);
				boolean skipWeekends = Program.preferences.getBoolean("skipWeekends", true);
			    TaskDateUpdater.layoutTasks(projectId, skipWeekends);
			    TaskScheduler.computeCriticalPath(projectId);
			    // Roll-up and parent flag updates run only when a parent is selected, after any
			    // log transfer or deletion, so the parent's totals reflect the move.
			    if (parentId > 0) {
			    	if (transferAction == 1)
			    		Program.database.reassignLogs(parentId, taskId);
			    	else if (transferAction == 2)
			    		Program.database.deleteLogs(parentId);
					Program.database.rollUpParentTask(parentId);
					Program.database.updateParentFlags(projectId);
			    }
				Intent intent = new Intent("com.talvenor.time4work.event.TASK_MODIFIED");
				intent.putExtra("taskId", taskId);
				sendBroadcast(intent);
			}
		}.start();
    	// Passes the (possibly new) id back through the intent before the base class save runs.
    	getIntent().putExtra("taskId", task.id);
		super.save();
    }
    
    /**
     * Copies the stored dependencies into the working list via addDependency, so each loaded entry
     * has this task as source.
     */
    private void loadDependencies(int taskId) {
		Cursor c = Program.database.queryDependencies(taskId, 0);
		while (c.moveToNext()) {
			int id = Time4WorkDatabase.getIntColumn(c, "depend_id");
			int type = Time4WorkDatabase.getIntColumn(c, "type");
			String name = Time4WorkDatabase.getStringColumn(c, "name");
			addDependency(id, name, type);
		}
		c.close();
		((BaseAdapter)dependList.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * An existing milestone with logged time needs confirmation, because saving with clearAction 2
     * deletes its logs. If the dialog is cancelled, nothing is saved.
     */
    private void saveWithTransfer(final int transferAction) {
		if (milestoneCheck.isChecked() && (taskId != 0)) {
			int timeSpent = Program.database.getTotalTime(taskId);
			if (timeSpent > 0) {
				DialogHelper.showDialogRes(this, R.string.milestone, R.string.transfer_time_milestone, R.string.yes, R.string.cancel, new View.OnClickListener() {
					public void onClick(View v) {
						saveTaskData(transferAction, 2);
					}
				});
			} else
				saveTaskData(transferAction, 0); // milestone, but no time recorded
		} else
			saveTaskData(transferAction, 0); // not a milestone, or a new task
    }

    /**
     * Recomputes every field's visibility and enabled state from two conditions: whether the task
     * is a milestone, and whether it is a parent task. Each call reads the task from the database
     * to check the parent flag.
     */
    private void updateFieldVisibility() {
		final boolean isMilestone = milestoneCheck.isChecked();
		// A task with the parent flag set has its scheduling fields disabled or hidden.
		boolean altProject = (taskId > 0) && Program.database.getTask(taskId).parent;
		projectSpinner.setEnabled(!altProject);
		estimatedEdit.setVisibility(isMilestone? View.GONE : View.VISIBLE);
		estimatedEdit.setEnabled(!altProject);
		startDateEdit.setEnabled(!altProject);
		finishDateEdit.setVisibility(isMilestone? View.INVISIBLE : View.VISIBLE);
		finishDateEdit.setEnabled(!altProject);
		progressBar.setVisibility(isMilestone? View.GONE : View.VISIBLE);
		progressBar.setEnabled(!altProject);
		progressValue.setVisibility(isMilestone? View.GONE : View.VISIBLE);
	    // Controls whose conditions mention both flags disappear for milestones and parent tasks.
	    // Controls depending only on altProject stay visible for milestones.
	    pertButton.setVisibility(!altProject && !isMilestone? View.VISIBLE : View.GONE);
	    categorySpinner.setVisibility(!altProject && !isMilestone? View.VISIBLE : View.GONE);
	    clearEstimatedButton.setVisibility(!altProject && !isMilestone? View.VISIBLE : View.GONE);
	    categoriesButton.setVisibility(!altProject && !isMilestone? View.VISIBLE : View.GONE);
	    clearStartButton.setVisibility(altProject? View.GONE : View.VISIBLE);
	    clearFinishButton.setVisibility(!altProject && !isMilestone? View.VISIBLE : View.GONE);
		milestoneCheck.setVisibility(altProject? View.GONE : View.VISIBLE);
		parentSpinner.setVisibility(altProject? View.GONE : View.VISIBLE);
		autoScheduledCheck.setVisibility(altProject? View.GONE : View.VISIBLE);
		billableCheck.setVisibility(!altProject && !isMilestone? View.VISIBLE : View.GONE);
		resourceCheck.setVisibility(!altProject && !isMilestone? View.VISIBLE : View.GONE);
		// The rate and resource fields also require their checkbox. For example, a billable
		// ordinary task shows the rate, while a billable milestone hides it.
		rateEdit.setVisibility(!altProject && !isMilestone && billableCheck.isChecked()? View.VISIBLE : View.GONE);
		rateLabel.setVisibility(!altProject && !isMilestone && billableCheck.isChecked()? View.VISIBLE : View.GONE);
		resourceEdit.setVisibility(!altProject && !isMilestone && resourceCheck.isChecked()? View.VISIBLE : View.GONE);
		onHoldCheck.setVisibility(!altProject && !isMilestone? View.VISIBLE : View.GONE);
		repeatCheck.setVisibility(!altProject && !isMilestone? View.VISIBLE : View.GONE);
		// Cleared so a repeat value that is no longer visible is not saved (task.repeatTime becomes 0).
		if (altProject || isMilestone)
			repeatCheck.setChecked(false);
		addDependButton.setVisibility(altProject? View.GONE : View.VISIBLE);
		findViewById(R.id.tvParentTask).setVisibility(altProject? View.GONE : View.VISIBLE);
		findViewById(R.id.tvProgress).setVisibility(isMilestone? View.GONE : View.VISIBLE);
		findViewById(R.id.tvEstimated).setVisibility(isMilestone? View.GONE : View.VISIBLE);
		findViewById(R.id.tvFinishDate).setVisibility(isMilestone? View.GONE : View.VISIBLE);
		findViewById(R.id.tvCategory).setVisibility(altProject || isMilestone? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the category list and reselects the category that was selected before, by its code.
     * If that code is no longer present, the choice falls to whatever selectItem leaves.
     */
    private void loadCategories() {
    	int category = 0;
    	if (categorySpinner.getSelectedItem() != null) {
    		NamedEntry ne = (NamedEntry)categorySpinner.getSelectedItem();
    		category = ne.code;
    	}
		Cursor c = Program.database.queryCategories();
		ArrayAdapter<NamedEntry> adapter = new ArrayAdapter<NamedEntry>(EditTaskActivity.this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(new NamedEntry(getString(R.string.none), 0));
		while (c.moveToNext()) {
		    int code = c.getInt(c.getColumnIndex("_id"));
		    String name = c.getString(c.getColumnIndex("name"));
		    adapter.add(new NamedEntry(name, code));
		}
		categorySpinner.setAdapter(adapter);
		AppUtils.selectItem(categorySpinner, category);
		c.close();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.task_edit);

		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 0 (or no extra) means a new task; any other value loads that task below.
        taskId = getIntent().getIntExtra("taskId", 0);
        
        tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.basics));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.details));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.depend_));
        // Each tab shows one of three panels and hides the other two; position 0 shows pnl1, 1
        // shows pnl2 and 2 shows pnl3.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        	@Override
        	public final void onTabSelected(TabLayout.Tab tab) {
        		int position = tab.mPosition;
        		((ViewGroup)findViewById(R.id.pnl1)).setVisibility(position == 0? View.VISIBLE : View.GONE);
        		((ViewGroup)findViewById(R.id.pnl2)).setVisibility(position == 1? View.VISIBLE : View.GONE);
        		((ViewGroup)findViewById(R.id.pnl3)).setVisibility(position == 2? View.VISIBLE : View.GONE);
        	}
        });
        
        nameEdit = (EditText)findViewById(R.id.edName);
        estimatedEdit = (EditText)findViewById(R.id.edEstimated);
        // Events other than ACTION_UP are consumed by returning true, so the field does not
        // process them itself. ACTION_UP opens the duration picker with id 1 and returns false.
        estimatedEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					UiHelper.showTimePicker(EditTaskActivity.this, EditTaskActivity.this, 1, 
							getString(R.string.duration), 9999, estimatedMinutes);
					return false;
				} else
					return true;
			}
        });
        clearEstimatedButton = (ImageButton)findViewById(R.id.btnClearEstimated);
        clearEstimatedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both the stored minutes and the text are cleared, so a cleared estimate saves as
				// 0.
				estimatedMinutes = 0;
				estimatedEdit.setText("");
			}
        });
        pertButton = (ImageButton)findViewById(R.id.btnPertEstimate);
        pertButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(EditTaskActivity.this);
	        	final View layout = LayoutInflater.from(EditTaskActivity.this).inflate(R.layout.pert_estimate, null);
	        	builder.setView(layout);
	        	final AlertDialog dialog = builder.create();
	        	dialog.setTitle(getString(R.string.pert_estimate));
	        	dialog.setMessage(getString(R.string.enter_best_most_likely_worst_scenario));
	        	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.apply), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
			        	EditText edBest = (EditText)layout.findViewById(R.id.edBest);
			        	EditText edNormal = (EditText)layout.findViewById(R.id.edNormal);
			        	EditText edWorst = (EditText)layout.findViewById(R.id.edWorst);
			        	int min = AppUtils.parseInt(edBest.getText().toString());
			        	int norm = AppUtils.parseInt(edNormal.getText().toString());
			        	int max = AppUtils.parseInt(edWorst.getText().toString());
			        	// PERT weighted mean (best + 4 × likely + worst) / 6, rounded and
			        	// multiplied by 60, so the three inputs count as hours. Example: 2, 4 and
			        	// 12 give (2 + 16 + 12) / 6 = 5 hours, stored as 300 minutes.
			        	float est = (min + 4 * norm + max) / 6f;
			        	int minutes = Math.round(est) * 60;
			        	estimatedMinutes = minutes;
			        	estimatedEdit.setText(TimeUtils.formatDuration(minutes, false));
		        		dialog.dismiss();
					}
				});
	        	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
		        		dialog.cancel();
					}
				});
	    		dialog.show();
			}
        });
        startDateEdit = (EditText)findViewById(R.id.edStartDate);
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	UiHelper.showDatePicker(EditTaskActivity.this, EditTaskActivity.this, 1, startDate);
            }
        });
        clearStartButton = (ImageButton)findViewById(R.id.btnClearStart);
        clearStartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startDate = null;
				// Clearing the start date does not recompute or clear the finish date.
				updateDateLabel(1);
			}
        });
        finishDateEdit = (EditText)findViewById(R.id.edFinishDate);
        finishDateEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	UiHelper.showDatePicker(EditTaskActivity.this, EditTaskActivity.this, 2, finishDate);
            }
        });
        clearFinishButton = (ImageButton)findViewById(R.id.btnClearFinish);
        clearFinishButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishDate = null;
				updateDateLabel(2);
			}
        });
        resourceEdit = (AutoCompleteTextView)findViewById(R.id.edResource);
        resourceCheck = (CheckBox)findViewById(R.id.chkResource);
        // The label switches between "assigned to" and "assigned to others" along with the
        // resource field's visibility.
        resourceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				resourceEdit.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				resourceCheck.setText(isChecked ? R.string.assigned_to : R.string.assigned_to_others);
			}
        });
		Cursor c = Program.database.queryResources();
		// The activity manages this cursor's lifecycle, so it stays open for the auto-complete
		// adapter and is not closed here.
		startManagingCursor(c);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, c, 
				new String[]{"resource"}, new int[]{android.R.id.text1});
		// When a suggestion is picked, the text placed into resourceEdit is taken from cursor
		// column 1.
		adapter.setStringConversionColumn(1);
		resourceEdit.setAdapter(adapter);
        progressValue = (TextView)findViewById(R.id.tvProgressValue);
        progressBar = (SeekBar)findViewById(R.id.sbProgress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressValue.setText(progress + "%");
			}
			public final void onStartTrackingTouch(SeekBar seekBar) { }
			public final void onStopTrackingTouch(SeekBar seekBar) { }
        });
        categorySpinner = (Spinner)findViewById(R.id.spCategory);
        loadCategories();
        categoriesButton = (ImageButton)findViewById(R.id.btnCategories);
        categoriesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        Intent i = new Intent(EditTaskActivity.this, CategoriesActivity.class);
		        startActivity(i);
			}
        });
        dependList = (ListView)findViewById(R.id.lvDepend);
		dependList.setAdapter(new DependencyAdapter(this, dependencies));
        dependList.setEmptyView(findViewById(R.id.tvDependEmpty));
        // The adapter's getItemId returns the dependency's target id, so the clicked row is found
        // by matching that target.
        dependList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				for (Dependency d : dependencies)
					if (d.target == (int) id) {
						showDependencyDialog(d);
						break;
					}
			}
        });
        addDependButton = (ImageButton)findViewById(R.id.btnAddDep);
        addDependButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		showDependencyDialog(null);
			}
        });
        parentSpinner = (Spinner)findViewById(R.id.spParentTask);
        projectSpinner = (Spinner)findViewById(R.id.spProject);
        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Each project change reloads the parent spinner, with milestones excluded and a
			// "none" entry first. For a new task with no start date, the start date defaults to
			// the project's last date when one exists.
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				NamedEntry ne = (NamedEntry)projectSpinner.getSelectedItem();
				int projectId = ne.code;
				loadSpinner(projectId, 0, true, parentSpinner, true);
				if ((startDate == null) && (taskId == 0)) {
					Date date = Program.database.getProjectLastDate(projectId);
					if (date != null) {
						startDate = date;
						updateDateLabel(1);
					}
				}
			}
			public void onNothingSelected(AdapterView<?> parent) { }
        });

		UiHelper.populateProjectSpinner(this, projectSpinner, getString(R.string.none), 0, false);

		// Note the capitalised extra name "ProjectId", unlike "taskId" and "parentId".
		final int projectId = getIntent().getIntExtra("ProjectId", 0);
		if (projectId > 0)
			AppUtils.selectItem(projectSpinner, projectId);

		final int parentId = getIntent().getIntExtra("parentId", 0);
		if (parentId > 0)
			new Handler().postDelayed(new Runnable() {
				public final void run() {
					AppUtils.selectItem(parentSpinner, parentId);
				}
			}, 500); // delayed until the parent spinner is loaded for the project
		
        rateLabel = (TextView)findViewById(R.id.tvRate);
        rateEdit = (EditText)findViewById(R.id.edRate);
        notesEdit = (EditText)findViewById(R.id.edNotes);
        float base_rate = AppUtils.parseFloat(Program.preferences.getString("baseRate", "0"));
        rateEdit.setText(Float.toString(base_rate));
        autoScheduledCheck = (CheckBox)findViewById(R.id.chkAutoScheduled);
        autoScheduledCheck.setChecked(Program.preferences.getBoolean("defaultAutoSched", false));
        billableCheck = (CheckBox)findViewById(R.id.chkBillable);
        billableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rateLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				rateEdit.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
        // The listener is registered before the default is applied, so a change of checked state
        // here also updates the rate field's visibility.
        billableCheck.setChecked(Program.preferences.getBoolean("defaultBillable", false));
        milestoneCheck = (CheckBox)findViewById(R.id.chkMilestone);
        milestoneCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateFieldVisibility();
			}
		});
        repeatCheck = (CheckBox)findViewById(R.id.chkRepeat);
        repeatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				repeatTimeEdit.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
        repeatTimeEdit = (EditText)findViewById(R.id.edRepeatTime);
        // Same touch handling as the estimate field, but with picker id 2, so onTimeSet updates
        // the repeat interval.
        repeatTimeEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					UiHelper.showTimePicker(EditTaskActivity.this, EditTaskActivity.this, 2, 
							getString(R.string.duration), 23, repeatTime);
					return false;
				} else 
					return true;
			}
        });
        onHoldCheck = (CheckBox)findViewById(R.id.chkOnHold);

        // For an existing task, every field is copied from the stored task. The parent is selected
        // after a delay because it depends on the project's list being reloaded first.
        if (taskId != 0) {
        	final Task task = Program.database.getTask(taskId);
        	nameEdit.setText(task.name);
			estimatedMinutes = task.estimatedTime;
	        estimatedEdit.setText(estimatedMinutes == 0? "" : TimeUtils.formatDuration(estimatedMinutes, false));
	        milestoneCheck.setChecked(task.milestone);
			startDate = task.startDate;
			updateDateLabel(1);
			finishDate = task.finishDate;
			updateDateLabel(2);
			onHoldCheck.setChecked(task.onHold);
	        autoScheduledCheck.setChecked(task.autoScheduled);
	        billableCheck.setChecked(task.billable);
	        resourceCheck.setChecked(!AppUtils.isEmpty(task.resource));
	        resourceEdit.setText(task.resource);
	        repeatTime = task.repeatTime;
	        if (repeatTime > 0) {
		        repeatCheck.setChecked(true);
		        repeatTimeEdit.setText(repeatTime == 0? "" : TimeUtils.formatDuration(repeatTime, false));
	        }
        	rateEdit.setText(Float.toString(task.rate));
			notesEdit.setText(task.notes);
	        onHoldCheck.setChecked(task.onHold);
	        progressBar.setProgress(task.progress);
	        AppUtils.selectItem(categorySpinner, task.categoryId);
			// Selecting the project fires its listener, which reloads the parent spinner. The
			// startDate is already set at this point, so the project's last date is not applied.
			AppUtils.selectItem(projectSpinner, task.projectId);
			new Handler().postDelayed(new Runnable() {
				public final void run() {
					AppUtils.selectItem(parentSpinner, task.parentId);
				}
			}, 500); // delayed until the parent spinner is loaded for the project
	        loadDependencies(taskId);
	        updateFieldVisibility();
			setTitle(R.string.edit_task);
        }
        nameEdit.requestFocus();
	}
    
	@Override
	public void onResume() {
	    super.onResume();
	    // Reloading on each resume shows categories edited in CategoriesActivity while keeping the
	    // current selection.
	    loadCategories();
	}

	@Override
	public final void onTimeSet(int id, int minutes) {
		// Id 1 is the estimate and any other id the repeat interval. A new positive estimate
		// recomputes the finish date, but only when a start date is set.
		if (id == 1) {
			estimatedMinutes = minutes;
	        estimatedEdit.setText(estimatedMinutes == 0? "" : TimeUtils.formatDuration(estimatedMinutes, false));
	        if ((estimatedMinutes > 0) && (startDate != null)) {
				NamedEntry ne = (NamedEntry)projectSpinner.getSelectedItem();
				int projectId = ne.code;
				new EndDateTask().execute(projectId);
	        }
		} else {
			repeatTime = minutes;
	        repeatTimeEdit.setText(repeatTime == 0? "" : TimeUtils.formatDuration(repeatTime, false));
		}
	}
	
	@Override
	public final void onDateSet(int id, int year, int month, int day) {
		// Calendar.getInstance starts at the current moment, and set(year, month, day) replaces
		// only the date fields. The resulting Date therefore keeps the current time of day, and
		// month is zero-based as in Calendar.
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		if (id == 1) {
			startDate = c.getTime();
			// Choosing a start date with an estimate present recomputes the finish date in the
			// background. Choosing a finish date never changes the start.
			if (estimatedMinutes > 0) {
				NamedEntry ne = (NamedEntry)projectSpinner.getSelectedItem();
				int projectId = ne.code;
				new EndDateTask().execute(projectId);
			}
		} else {
			finishDate = c.getTime();
		}
		updateDateLabel(id);
	}
	
	/**
	 * Formats with the device's locale date format; ids other than 1 and 2 change nothing.
	 */
	protected final void updateDateLabel(int id) {
		switch (id) {
			case 1:
				if (startDate != null)
					startDateEdit.setText(DateFormat.getDateFormat(this).format(startDate));
				else
					startDateEdit.setText("");
				break;
			case 2:
				if (finishDate != null)
					finishDateEdit.setText(DateFormat.getDateFormat(this).format(finishDate));
				else
					finishDateEdit.setText("");
				break;
		}
	}
	
	/**
	 * Derives finishDate from startDate and estimatedMinutes using the project's working minutes
	 * per day. The result is applied on the UI thread in onPostExecute.
	 */
	private class EndDateTask extends AsyncTask<Integer, Integer, Object> {
		
		protected void onPreExecute() {
			// Nothing to do..
		}
		
		protected Object doInBackground(Integer... params) {
			boolean skipWeekends = Program.preferences.getBoolean("skipWeekends", true);
			int projectId = params[0];
			int minutes = Program.database.getProject(projectId).maxTimeDay;
			if (minutes == 0)
				minutes = 480; // Default to 8 hours
			// Counts the working days needed, minus one because the start day itself is a working
			// day. Example: 600 minutes at 480 per day gives ceil(10 / 8) - 1 = 1 extra day, while
			// 480 minutes gives 0, which finishes on the start day.
			int days = (int)Math.ceil((estimatedMinutes / 60f) / (minutes / 60f)) - 1;
			return Program.database.addWorkingDays(startDate, days, true, skipWeekends);
		}

		protected void onPostExecute(Object result) {
			finishDate = (Date) result;
			updateDateLabel(2);
		}
	}
    
	@Override
	protected final void save() {
		// A milestone is forced to zero length: its finish equals its start, with no estimate,
		// progress, hold or resource. This normalisation happens before validation, so it applies
		// even when a check below stops the save.
		if (milestoneCheck.isChecked()) { // Make sure milestones are valid
			finishDate = startDate;
			estimatedMinutes = 0;
			onHoldCheck.setChecked(false);
			progressBar.setProgress(0);
			resourceEdit.setText("");
		}
		
		// Position 0 is the spinner's "none" entry (code -1) and -1 an empty spinner: no project.
		if (projectSpinner.getSelectedItemPosition() <= 0) {
			Toast.makeText(this, R.string.please_inform_the_project, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (nameEdit.getText().length() == 0) {
			Toast.makeText(this, R.string.enter_name_for_task, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Milestones need a start date, because their finish date is copied from it above.
		if ((startDate == null) && (milestoneCheck.isChecked())) {
			Toast.makeText(this, R.string.inform_the_date, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Rejects a finish before the start; equal dates pass.
		if ((startDate != null) && (finishDate != null) && (startDate.after(finishDate))) {
			Toast.makeText(this, R.string.finish_date_before_start_date, Toast.LENGTH_LONG).show();
			return;
		}

		NamedEntry parent = (NamedEntry)parentSpinner.getSelectedItem();
		final int parentId = parent != null? parent.code : 0;
		// If the selected parent already has logged time, the user chooses to transfer it to this
		// task (1) or reset it (2). Otherwise the save continues with 0, leaving the parent's logs
		// untouched.
		if (parentId > 0) {
			int timeSpent = Program.database.getTotalTime(parentId);
			if (timeSpent > 0) {
				DialogHelper.showDialogResWithCancel(this, R.string.parent_task, R.string.reallocate_time, R.string.transfer, R.string.reset, 
						new View.OnClickListener() {
							public void onClick(View v) {
								saveWithTransfer(1);
							}
						}, new View.OnClickListener() {
							public void onClick(View v) {
								saveWithTransfer(2);
							}
				});
			} else
				saveWithTransfer(0); // parent has no time recorded
		} else
			saveWithTransfer(0); // no parent selected
	}
	
    /**
     * Shows each dependency's label with an icon for its type. Row views are recycled through a
     * ViewHolder stored in the view's tag.
     */
    final class DependencyAdapter extends ArrayAdapter<Dependency> {
    	
    	final class ViewHolder {
    		public TextView nameView;
    		public ImageView typeIcon;
    	}

    	/**
    	 * The same list object the activity edits, so notifyDataSetChanged reflects additions and
    	 * removals directly.
    	 */
    	private ArrayList<Dependency> items;
    	private LayoutInflater inflater = null;

		public DependencyAdapter(Activity context, ArrayList<Dependency> items) {
			super(context, 0, items);
			try {
				this.items = items;
				inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			} catch (Exception e) { }
		}

		public final int getCount() {
			return items.size();
		} 

		/**
		 * Returns the target task id rather than the position; the activity's item click handler
		 * relies on this to find the dependency.
		 */
		public final long getItemId(int position) {
			return items.get(position).target;
		}

		public final View getView(int position, View convertView, ViewGroup parent) 
		{
	        ViewHolder holder;
			try {
		        if (convertView == null) {
		            convertView = inflater.inflate(R.layout.depend_list_item, null);
		            holder = new ViewHolder();
		            holder.nameView = (TextView)convertView.findViewById(R.id.tvName);
		            holder.typeIcon = (ImageView)convertView.findViewById(R.id.imgType);
		            convertView.setTag(holder);
		        } else {
		            holder = (ViewHolder)convertView.getTag();
		        }
		        holder.nameView.setText(items.get(position).label);
		        // Start-to-start, finish-to-finish and start-to-finish get their own icons. Any
		        // other type value shows the finish-to-start icon.
		        switch (items.get(position).type) {
		        	case Dependency.Types.START_TO_START:
		        		holder.typeIcon.setImageResource(R.drawable.dep_ss);
		        		break;
		        	case Dependency.Types.FINISH_TO_FINISH:
		        		holder.typeIcon.setImageResource(R.drawable.dep_ff);
		        		break;
		        	case Dependency.Types.START_TO_FINISH:
		        		holder.typeIcon.setImageResource(R.drawable.dep_sf);
		        		break;
		        	default:
		        		holder.typeIcon.setImageResource(R.drawable.dep_fs);
		        		break;
		        }
			} catch (Exception e) { }
			return convertView;
		}
	}
}
