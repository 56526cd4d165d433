package com.talvenor.time4work.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenor.android.ui.ActivityLauncher;
import com.talvenor.android.ui.DialogHelper;
import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.util.LicenseChecker;
import com.melnykov.fab.FloatingActionButton;

/**
 * Activity used to list projects grouped by client
 */
public class ProjectsActivity extends NavigationDrawerActivity
    implements AbsListView.MultiChoiceModeListener {
  private ExpandableListView projectList;
  private boolean includeArchived;
  private FloatingActionButton addButton;
  private ActionMode actionMode;
  private int selectionType = ExpandableListView.PACKED_POSITION_TYPE_NULL;

  /**
   * Acts on every checked flat position. Each position is turned into a row cursor first, so group
   * and child rows can both be handled.
   */
  private void applyToChecked(MenuItem item) {
    // Apply the menu action to every checked item
    SparseBooleanArray selIds = this.projectList.getCheckedItemPositions();
    int len = selIds.size();
    if (selIds != null) {
      // The array can also hold positions that were unchecked, so only entries whose value is true
      // are acted on.
      for (int i = 0; i < len; i++) {
        if (selIds.valueAt(i)) {
          applyToItem(item, this.getItemCursor(selIds.keyAt(i)));
        }
      }
    }
  }

  /**
   * Reads "_id" from the row the cursor currently points at. Menu ids other than edit, clone and
   * remove are ignored.
   */
  private void applyToItem(MenuItem item, Cursor c) {
    int orderId = Time4WorkDatabase.getIntColumn(c, "_id");
    switch (item.getItemId()) {
      case R.id.menEdit:
        openEditor(orderId);
        break;
      case R.id.menClone:
        cloneProject(orderId);
        break;
      case R.id.menRemove:
        Program.database.deleteProject(orderId);
        break;
    }
  }

  /*
   * Updates the data shown for the user
   */
  private void reloadProjects(boolean updateList) {
    // With updateList true, a new query and adapter are built, which picks up a changed
    // includeArchived. With false, the current cursor is only requeried, so the old filter stays
    // in effect.
    Cursor jobData;
    if (updateList) {
      jobData = Program.database.queryClients(!this.includeArchived);
      this.projectList.setAdapter(new ProjectTreeAdapter(this, jobData));
      // Bind the cursor to the associated activity
      startManagingCursor(jobData);
    } else {
      jobData = ((CursorTreeAdapter) this.projectList.getExpandableListAdapter()).getCursor();
      jobData.requery();
    }
    // Set/change visibility depending on cursor item count
    if (jobData.getCount() == 0) {
      findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
      findViewById(android.R.id.list).setVisibility(View.GONE);
    } else {
      findViewById(android.R.id.empty).setVisibility(View.GONE);
      findViewById(android.R.id.list).setVisibility(View.VISIBLE);
    }
    // Notify the adapter about the data set changes
    ((CursorTreeAdapter) this.projectList.getExpandableListAdapter()).notifyDataSetChanged();
  }

  /*
   * Edits an existing project
   */
  private void openEditor(int projectId) {
    // Prepare parameters for the editor activity
    Intent intent = new Intent(this, EditProjectActivity.class);
    intent.putExtra("projectId", projectId);
    // Show the project editor to the user
    startActivityForResult(intent, 3);
  }

  /**
   * Inserts a copy labelled "Copy of <name>" with archived cleared, then copies the source
   * project's tasks. The copied tasks and the editor both use project.id as read after
   * insertProject.
   */
  private void cloneProject(int projectId) {
    Project project = Program.database.getProject(projectId);
    project.name = "Copy of " + project.name;
    project.archived = false;
    Program.database.insertProject(project);

    // Copy the project tasks to the new project
    Cursor c = Program.database.queryTaskList(projectId, 0, false, false, false, 0, 1);
    while (c.moveToNext()) {
      int id = Time4WorkDatabase.getIntColumn(c, "_id");
      Task t = Program.database.getTask(id);
      t.projectId = project.id;
      Program.database.insertTask(t);
    }
    // This cursor is not managed by the activity, so it has to be closed here.
    c.close();

    Toast.makeText(this, R.string.project_cloned_successfully, Toast.LENGTH_SHORT).show();
    openEditor(project.id);
  }

  /**
   * Obtiene el cursor para un item seleccionado
   *
   * @param position índice plano de la interfaz
   * @return El cursor de la posición seleccionada, nulo si tal posición no existe
   */
  private Cursor getItemCursor(int position) {
    Cursor result;
    // Converts a flat list position into a packed group/child position. For example, flat position
    // 2, with group 0 expanded to one child, is group 1.
    long packedPos = this.projectList.getExpandableListPosition(position);
    int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
    if (ExpandableListView.getPackedPositionType(packedPos)
        == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
      // The adapter hands back its own group or child cursor moved to that row. Read it before
      // asking for another row.
      result =
          (Cursor) ((CursorTreeAdapter) this.projectList.getExpandableListAdapter()).getGroup(groupPos);
    } else {
      int childPos = ExpandableListView.getPackedPositionChild(packedPos);
      result = (Cursor) ((CursorTreeAdapter) this.projectList.getExpandableListAdapter()).getChild(
          groupPos, childPos);
    }
    return result;
  }

  /**
   * Allows applying operations to a selection of projects
   */
  @Override
  public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
    // Removal is refused while the list holds exactly one project. Returning false leaves the
    // action mode open.
    if (item.getItemId() == R.id.menRemove) {
      // Don't allow removal if not enough items
      Cursor c = Program.database.queryProjects(null, !this.includeArchived);
      int projects = c.getCount();
      c.close();
      if (projects == 1) {
        Toast.makeText(this, R.string.at_least_one_project_must_exist, Toast.LENGTH_LONG).show();
        return false;
      }

      // Show confirmation
      DialogHelper.showDialogRes(this, R.string.remove_projects, R.string.operation_will_remove_tasks,
          R.string.yes, R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              applyToChecked(item);
              reloadProjects(false);
              Toast.makeText(ProjectsActivity.this, R.string.projects_removed_successfully, Toast.LENGTH_SHORT)
                  .show();
              mode.finish();
            }
          });
    } else {
      // Edit and clone run at once. The menu shows them only when a single item is checked.
      applyToChecked(item);
      mode.finish();
    }
    return true;
  }

  /**
   * Reloads the list after completing project editing
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Edit (3) and add (2) both reload the list, but only when the editor returned RESULT_OK.
    switch (requestCode) {
      case 3:
      case 2:
        if (resultCode == RESULT_OK) {
          reloadProjects(false);
        }
        break;
    }
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentLayout(R.layout.projects, false);

    // Set list selection properties
    this.projectList = (ExpandableListView) findViewById(android.R.id.list);
    // In modal mode a long press starts an action mode, and this activity receives its callbacks.
    this.projectList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    this.projectList.setMultiChoiceModeListener(this);

    this.projectList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

      @Override
      public boolean onChildClick(ExpandableListView parentView, View childView, int groupPosition,
          int childPosition, long id) {
        // While selecting children, a child tap toggles its check state instead of opening the
        // editor. If the selection started on a group, child taps do nothing.
        if (actionMode != null) {
          if (selectionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
            int flatListPosition = parentView.getFlatListPosition(packedPosition);
            boolean checked = parentView.isItemChecked(flatListPosition);
            parentView.setItemChecked(flatListPosition, !checked);
          }
        } else {
          // The child row id is used as the project id.
          openEditor((int) id);
        }
        return true;
      }

    });

    // Configure the "add project" button
    this.addButton = (FloatingActionButton) findViewById(R.id.fabAdd);
    this.addButton.attachToListView(this.projectList);
    this.addButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Without the flag only a limited number of entries can be added
        if (!Program.configFlag && projectList.getAdapter().getCount() > 2) {
          LicenseChecker.showBuyDialog(ProjectsActivity.this);
        } else {
          startActivityForResult(new Intent(ProjectsActivity.this, EditProjectActivity.class),
              2);
        }
      }
    });

    // Check the saved state (during configuration change)
    if (savedInstanceState != null) {
      // Restored before the first reload, so the initial query already applies the archived
      // filter.
      this.includeArchived = savedInstanceState.getBoolean("includeArchived");
    }

    // Update list data
    reloadProjects(true);
  }

  /**
   * Creates the contextual menu when the multiple selection mode starts.
   */
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Defaults to child selection. onItemCheckedStateChanged corrects this when the first item is
    // checked.
    selectionType = ExpandableListView.PACKED_POSITION_TYPE_CHILD;
    getMenuInflater().inflate(R.menu.project_context, menu);
    mode.setTitle(String.valueOf(this.projectList.getCheckedItemCount()));
    actionMode = mode;
    return true;
  }

  /**
   * Create options menu when user presses "menu" button the first time
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.project_menu, menu);
    return true;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    actionMode = null;
  }

  /**
   * Reaction when user changes the selected items count. Adapts menu options according to the count.
   */
  @Override
  public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    int selectedItems = this.projectList.getCheckedItemCount();
    if (selectedItems == 1) {
      // The first checked item decides whether the selection is of groups or children.
      selectionType = ExpandableListView.getPackedPositionType(
          this.projectList.getExpandableListPosition(position));
    }

    // Content for menu title
    mode.setTitle(String.valueOf(selectedItems));

    Cursor c = this.getItemCursor(position);

    Menu m = mode.getMenu();
    MenuItem item = m.findItem(R.id.menEdit);
    // Edit and clone only make sense for exactly one checked item.
    item.setVisible(selectedItems == 1);
    item = m.findItem(R.id.menClone);
    item.setVisible(selectedItems == 1);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        ActivityLauncher.launchAndFinish(this, MainActivity.class);
        return true;
      case R.id.menArquived:
        // Modify visibility property and reloads the list
        item.setChecked(!item.isChecked());
        this.includeArchived = item.isChecked();
        reloadProjects(true);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // The menu set up in onCreateActionMode is never changed afterwards.
    return false;
  }

  /**
   * Save current state to restore can continue where left off. Called before the activity can be
   * killed so that a new instance (with the same instance ID) can be created using
   * Activity.onCreate(Bundle) or Activity.onRestoreInstanceState(Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("includeArchived", this.includeArchived);
  }

  /**
   * Groups are clients from queryClients. Children are each client's projects from
   * getChildrenCursor.
   */
  final class ProjectTreeAdapter extends CursorTreeAdapter {

    /**
     * Constructor
     *
     * @param context
     * @param cursor
     */
    public ProjectTreeAdapter(Context context, Cursor cursor) {
      super(cursor, context);
    }

    private View newItemView(Context context) {
      View view = LayoutInflater.from(context).inflate(R.layout.project_list_item, null, false);

      // Cache the UI widgets inside the view object
      ViewHolder layoutCache = new ViewHolder();
      layoutCache.expandIcon = (ImageView) view.findViewById(R.id.iconExpand);
      layoutCache.icon = (ImageView) view.findViewById(R.id.icon);
      layoutCache.nameText = (TextView) view.findViewById(R.id.tvName);
      layoutCache.divider = view.findViewById(R.id.divider);
      view.setTag(layoutCache);

      return view;
    }

    private void bindItem(View view, Cursor cursor, boolean isChild, boolean isExpanded) {
      ViewHolder layoutCache = (ViewHolder) view.getTag();

      // Get values from the database for each widget
      String client = Time4WorkDatabase.getStringColumn(cursor, isChild ? "name" : "client");
      boolean archived;
      int color;

      // Change widget values
      layoutCache.nameText.setText(client);
      if (isChild) {
        // Project item
        layoutCache.expandIcon.setVisibility(View.INVISIBLE);

        archived = Time4WorkDatabase.getBooleanColumn(cursor, "archived");
        color = Time4WorkDatabase.getIntColumn(cursor, "color");
        layoutCache.icon.setImageResource(archived ? R.drawable.ic_proj_closed : R.drawable.ic_proj_open);
        layoutCache.icon.setVisibility(View.VISIBLE);
        layoutCache.nameText.setTextColor(getResources().getColor(archived ? R.color.dark_gray : R.color.dark_blue));
        // For children the last flag is isLastChild, so the divider appears only below a group's
        // last project.
        layoutCache.divider.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        layoutCache.icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      } else {
        // Client item
        if (getChildrenCount(cursor.getPosition()) > 0) {
          layoutCache.expandIcon.setImageResource(isExpanded ? R.drawable.ic_minus_black_24dp
              : R.drawable.ic_plus_black_24dp);
          layoutCache.expandIcon.setVisibility(View.VISIBLE);
        } else {
          layoutCache.expandIcon.setVisibility(View.GONE);
        }
        layoutCache.icon.setVisibility(View.GONE);
        layoutCache.nameText.setTextColor(Color.BLACK);
        layoutCache.divider.setVisibility(View.GONE);
      }
    }

    @Override
    protected final void bindChildView(View view, Context context, Cursor cursor,
        boolean isLastChild) {
      bindItem(view, cursor, true, isLastChild);
    }

    @Override
    protected final void bindGroupView(View view, Context context, Cursor cursor,
        boolean isExpanded) {
      bindItem(view, cursor, false, isExpanded);
    }

    @Override
    protected final Cursor getChildrenCursor(Cursor groupCursor) {
      // Return the projects of the client
      String client = Time4WorkDatabase.getStringColumn(groupCursor, "client");
      // Applies the same archived filter as the client query, so both levels agree.
      return Program.database.queryProjects(client, !includeArchived);
    }

    @Override
    protected final View newChildView(Context context, Cursor cursor, boolean isLastChild,
        ViewGroup parent) {
      return newItemView(context);
    }

    @Override
    protected final View newGroupView(Context context, Cursor cursor, boolean isExpanded,
        ViewGroup parent) {
      return newItemView(context);
    }

    final class ViewHolder {
      ImageView expandIcon;
      ImageView icon;
      TextView nameText;
      View divider;
    }
  }
}
