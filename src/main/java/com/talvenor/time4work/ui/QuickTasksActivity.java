/*
 * Turns each line of the notes field into a task of the chosen project and chains each task to the
 * one before it with a finish-to-start dependency. It then recomputes task dates and the critical
 * path on a background thread before handing back to BaseActivity.save. The start date is chosen
 * through a date picker using request code 1, and every created task gets that same date.
 * projectId starts from the "projectId" intent extra and is replaced by whatever the spinner
 * selects.
 */
package com.talvenor.time4work.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvenor.android.ui.NamedEntry;
import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.R;
import com.talvenor.time4work.data.TaskDateUpdater;
import com.talvenor.time4work.data.TaskScheduler;
import com.talvenor.time4work.model.Dependency;
import com.talvenor.time4work.model.Task;

import java.util.Calendar;
import java.util.Date;

/**
 * Activity used to allow quick addition of tasks to a project
 */
public class QuickTasksActivity extends BaseActivity implements UiHelper.DateSelectedListener {
  private EditText startDateField;
  /**
   * Starts as the moment the activity is created, time of day included, until onDateSet replaces
   * it.
   */
  private Date startDate = new Date();
  private Spinner projectSpinner;
  private EditText notesField;

  private int projectId;

  private void updateStartDateText(int requestCode) {
    // Only request code 1 updates the field. A null date shows empty text.
    switch (requestCode) {
      case 1:
        if (startDate == null) {
          this.startDateField.setText("");
        } else {
          this.startDateField.setText(DateFormat.getDateFormat(this).format(this.startDate));
        }
        break;
    }
  }

  /**
   * Listens to date modifications to receive the new changes
   */
  @Override
  public final void onDateSet(int requestCode, int year, int monthOfYear, int dayOfMonth) {
    // getInstance keeps the current time of day, and set changes only year, month and day.
    // monthOfYear is passed straight to Calendar, whose months start at 0.
    Calendar date = Calendar.getInstance();
    date.set(year, monthOfYear, dayOfMonth);
    switch (requestCode) {
      case 1:
        this.startDate = date.getTime();
        break;
    }
    updateStartDateText(requestCode);
  }

  @Override
  protected final void save() {
    // The inserts run in an AsyncTask. BaseActivity.save is called only from onPostExecute, after
    // the background work has finished.
    new SaveTasksTask().execute();
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.quick_tasks);
    Toolbar tb = (Toolbar) this.findViewById(R.id.toolbar);

    setSupportActionBar(tb);
    getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    this.notesField = (EditText) findViewById(R.id.edNotes);

    // Defaults to 0 when the extra is missing.
    this.projectId = this.getIntent().getIntExtra("projectId", 0);
    this.projectSpinner = (Spinner) findViewById(R.id.spProject);
    this.projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selected NamedEntry's code becomes the project the tasks are saved to.
        projectId = ((NamedEntry) projectSpinner.getSelectedItem()).code;
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    UiHelper.populateProjectSpinner(this, this.projectSpinner, getString(R.string.none), projectId, false);

    this.startDateField = (EditText) findViewById(R.id.edStartDate);
    this.startDateField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker opens on the current start date with request code 1, and the chosen date
        // comes back through onDateSet.
        UiHelper.showDatePicker(QuickTasksActivity.this, QuickTasksActivity.this, 1, startDate);
      }
    });
    // Fills the field with the default start date as the screen opens.
    this.updateStartDateText(1);
  }

  final class SaveTasksTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected final Boolean doInBackground(Void[] params) {
      // Prepare data to insert
      int lastId = 0;
      // Each line becomes one task, and a comma splits the name from an optional estimate. Empty
      // notes still give one line, "", so one task with an empty name is inserted.
      String[] lines = notesField.getText().toString().split("\n");
      boolean skipWeekends = Program.preferences.getBoolean("skipWeekends", true);
      boolean autoSched = Program.preferences.getBoolean("defaultAutoSched", false);
      boolean isBillable = Program.preferences.getBoolean("defaultBillable", false);
      // The base rate is stored as a string, so it is parsed here.
      float rate = AppUtils.parseFloat(Program.preferences.getString("baseRate", "0"));

      // Insert tasks and dependencies
      Program.database.getProject(projectId);
      for (int i = 0; i < lines.length; i++) {
        String[] elements = lines[i].split(",");
        String name = elements[0];
        Task task = new Task();
        task.name = name;
        task.billable = isBillable;
        // The rate is applied only to billable tasks; others get 0.
        task.rate = isBillable ? rate : 0;
        task.projectId = projectId;
        task.startDate = startDate;
        task.autoScheduled = autoSched;

        // Get estimated time
        if (elements.length > 1) {
          // The estimate is given in hours and stored in minutes, with the cast cutting off any
          // fraction: "Design,1.5" gives 90, and "1.33" gives 79.8, stored as 79.
          task.estimatedTime = (int) (AppUtils.parseLooseFloat(elements[1]) * 60);
        }

        // Create insert data
        Program.database.insertTask(task);
        // The first line has lastId 0, so it gets no dependency. For lines A, B and C, B depends
        // on A and C depends on B.
        if (lastId > 0) {
          Dependency dep = new Dependency();
          dep.source = task.id;
          dep.target = lastId;
          dep.type = Dependency.Types.FINISH_TO_START;
          Program.database.saveDependency(dep);
        }
        // task.id is read after insertTask and serves as the id of the inserted task.
        lastId = task.id;
      }

      // Recompute scheduling parameters of the whole tasks tree
      TaskDateUpdater.layoutTasks(projectId, skipWeekends);
      // Runs after layoutTasks, so the critical path is worked out from the dates just laid out.
      TaskScheduler.computeCriticalPath(projectId);
      // Always returns true, and onPostExecute does not read the result.
      return true;
    }

    /**
     * Runs on the UI thread after the inserts, then continues with BaseActivity's save.
     */
    protected final void onPostExecute(Boolean result) {
      // Continue in parent
      QuickTasksActivity.super.save();
    }
  }
}
