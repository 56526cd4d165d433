/*
 * Shows the expense list, filtered by a project spinner and an optional search query, and lets the
 * user open, add, clone, remove or change the status of expenses. refreshList and resetAdapter
 * drive the ListView: a rebuild queries Program.database with projectFilter and searchQuery into a
 * fresh ExpenseAdapter, while a plain refresh requeries the current cursor. Multi-select
 * contextual actions flow through onActionItemClicked, applyToCheckedItems and applyMenuItem,
 * which updates, deletes or edits one row at a time. The editor is started for a result with
 * request code 2 for a new expense and 3 for edit or clone, and onActivityResult refreshes on
 * success. The search query is kept across recreation through the saved instance bundle.
 */
package com.talvenor.time4work.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenor.android.ui.ActivityLauncher;
import com.talvenor.android.ui.DialogHelper;
import com.talvenor.android.ui.NamedEntry;
import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.model.Expense;
import com.talvenor.time4work.model.Project;
import com.melnykov.fab.FloatingActionButton;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpensesActivity extends NavigationDrawerActivity implements AbsListView.MultiChoiceModeListener {

    /**
     * Null means no search is active; set by onNewIntent on a search intent, cleared by the Back
     * key and saved in onSaveInstanceState.
     */
    private String searchQuery;
    /**
     * Zero means all projects; otherwise it holds the code of the project chosen in the spinner.
     */
    private int projectFilter = 0;

    private Spinner projectSpinner;
    private ListView expenseList;
    private FloatingActionButton addButton;

    /**
     * A positive id changes only that row, passing a null date, zero direction and zero project. A
     * non-positive id instead opens a choice dialog whose four options cover this project or all
     * projects, since or until the record's date.
     */
    private void updateStatus(int expenseId, int newStatus) {
        // A positive id updates that expense directly
        if (expenseId > 0) {
            Program.database.updateExpenseStatus(expenseId, null, 0, 0, newStatus);
            return;
        }

        // Otherwise asks which expenses should be updated
        final Expense record = Program.database.getExpense(expenseId);
        final Project proj = Program.database.getProject(record.projectId);
        final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

        // The anonymous listener below needs a final copy of the new status.
        final int status = newStatus;
        final List<DialogHelper.ChoiceItem> options = new ArrayList<DialogHelper.ChoiceItem>();
        // Choice codes 0 to 3 match the order in which onClick checks the options, and the labels
        // show the record's project name and its date in short format.
        options.add(new DialogHelper.ChoiceItem(0, getString(R.string.all_expenses_from_p_since_d, proj.name, df.format(record.date))));
        options.add(new DialogHelper.ChoiceItem(1, getString(R.string.all_expenses_from_p_until_d, proj.name, df.format(record.date))));
        options.add(new DialogHelper.ChoiceItem(2, getString(R.string.all_expenses_from_all_projects_since_d, df.format(record.date))));
        options.add(new DialogHelper.ChoiceItem(3, getString(R.string.all_expenses_from_all_projects_until_d, df.format(record.date))));

        DialogHelper.showChoiceRes(this, R.string.expenses_to_update, options, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // n holds the count of updated rows, and the first selected option wins. A
                // direction of 1 means since and -1 means until, while project 0 means all
                // projects. For example, option 2 calls updateExpenseStatus(0, date, 1, 0,
                // status).
                int n = 0;
                if (options.get(0).selected) {
                    // This project since
                    n = Program.database.updateExpenseStatus(0, record.date, 1, record.projectId, status);
                } else if (options.get(1).selected) {
                    // This project until
                    n = Program.database.updateExpenseStatus(0, record.date, -1, record.projectId, status);
                } else if (options.get(2).selected) {
                    // All projects since
                    n = Program.database.updateExpenseStatus(0, record.date, 1, 0, status);
                } else if (options.get(3).selected) {
                    // All projects until
                    n = Program.database.updateExpenseStatus(0, record.date, -1, 0, status);
                }

                // Refresh list if there are any updates
                if (n > 0) refreshList(false);

                // Display a message
                Toast.makeText(ExpensesActivity.this, n == 0 ? R.string.no_statuses_changed : R.string.statuses_changed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checked positions may also hold rows that were unchecked again with a false value, so only
     * true entries are applied.
     */
    private void applyToCheckedItems(MenuItem item) {
        int i;
        final SparseBooleanArray sba = expenseList.getCheckedItemPositions();
        int count = sba.size();

        if (sba != null) {
            for (i = 0; i < count; i++) {
                if (sba.valueAt(i)) {
                    // getCursorAt moves the adapter's single shared cursor, so applyMenuItem must
                    // read the row's _id before the next position is visited.
                    applyMenuItem(item, getCursorAt(sba.keyAt(i)));
                }
            }
        }
    }

    /**
     * Remove, clone and edit act at once, and unsubmitted calls updateStatus with 0 directly.
     * Submitted, approved and paid set newStatus to 1, 2 or 3 and are applied after the switch. A
     * value of -1 means no status change, so any other menu id does nothing.
     */
    private void applyMenuItem(MenuItem item, Cursor listCursor) {
        int newStatus = -1;
        final int expenseId = Time4WorkDatabase.getIntColumn(listCursor, "_id");

        switch (item.getItemId()) {
            case R.id.menRemove:
                Program.database.deleteExpense(expenseId);
                break;
            case R.id.menClone:
                cloneExpense(expenseId);
                break;
            case R.id.menUnsubmitted:
                updateStatus(expenseId, 0);
                break;
            case R.id.menSubmitted:
                newStatus = 1;
                break;
            case R.id.menApproved:
                newStatus = 2;
                break;
            case R.id.menPaid:
                newStatus = 3;
                break;
            case R.id.menEdit:
                openExpenseEditor(expenseId, false);
                break;
        }

        // Applies any updates if needed
        if (newStatus >= 0) {
            updateStatus(expenseId, newStatus);
        }
    }

    /**
     * Request code 3 is handled like 2 in onActivityResult, and the extras tell the editor which
     * expense to load and whether it is a clone.
     */
    private void openExpenseEditor(int expenseId, boolean isClone) {
        final Intent intent = new Intent(this, EditExpenseActivity.class);
        intent.putExtra("expenseId", expenseId);
        intent.putExtra("isClone", isClone);
        startActivityForResult(intent, 3);
    }

    /**
     * Use rebuild=true when the filter or query changed, because that builds a new adapter and
     * cursor. Use false after data edits, which reruns the existing cursor with its current filter
     * and query. Either way the empty view or the list is then shown according to the row count.
     */
    private void refreshList(boolean rebuild) {
        Cursor cursor;

        // Get the cursor
        if (rebuild) {
            cursor = resetAdapter();
            ((CursorAdapter) expenseList.getAdapter()).changeCursor(cursor);
        } else {
            cursor = ((CursorAdapter) expenseList.getAdapter()).getCursor();
            // Requerying picks up data changes only; it does not pick up a new projectFilter or
            // searchQuery.
            cursor.requery();
        }

        if (cursor.getCount() == 0) {
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            findViewById(android.R.id.list).setVisibility(View.GONE);
        } else {
            findViewById(android.R.id.empty).setVisibility(View.GONE);
            findViewById(android.R.id.list).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The copy is reset to status 0 (unsubmitted), inserted, and then opened in the editor with
     * isClone set.
     */
    private void cloneExpense(int expenseId) {
        Expense record = Program.database.getExpense(expenseId);
        record.status = 0;
        Program.database.insertExpense(record);
        openExpenseEditor(record.id, true);
    }

    /**
     * The old cursor is first released from activity management and then closed; on the first call
     * there is no adapter yet. The new cursor applies projectFilter and searchQuery, and it is
     * handed to a new adapter and managed by the activity.
     */
    private Cursor resetAdapter() {

        // Release the cursor
        if (expenseList.getAdapter() != null) {
            Cursor cursor = ((CursorAdapter) expenseList.getAdapter()).getCursor();
            stopManagingCursor(cursor);
            cursor.close();
        }

        // Get the new cursor, adapter and start managing it
        Cursor cursor = Program.database.queryExpenses(projectFilter, searchQuery, null, null);
        expenseList.setAdapter(new ExpenseAdapter(this, cursor));
        startManagingCursor(cursor);
        return cursor;
    }

    /**
     * Moves the adapter's shared cursor, so the returned object is the same for every position and
     * valid only until the next move.
     */
    private Cursor getCursorAt(int position) {
        Cursor cursor = ((CursorAdapter) expenseList.getAdapter()).getCursor();
        cursor.moveToPosition(position);
        return cursor;
    }

    /**
     * Removal waits for a confirmation dialog and leaves the action mode open until Yes. For other
     * actions the checked items are applied before mode.finish(), since ending a modal
     * multi-choice action mode clears the list's checked positions.
     */
    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

        // Special case for removal that require confirmation
        if (item.getItemId() == R.id.menRemove) {
            DialogHelper.showDialogRes(this, R.string.remove_expenses, R.string.remove_selected_expenses, R.string.yes, R.string
                    .cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyToCheckedItems(item);
                    mode.finish();
                    refreshList(false); // Refresh the list
                    Toast.makeText(ExpensesActivity.this, R.string.expenses_removed_successfully, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (item.getItemId() == R.id.menStatus) {
            // Returning false lets the status submenu open; its items come back through this same
            // method.
            return false;
        } else {
            applyToCheckedItems(item);
            mode.finish();
            refreshList(false); // Refresh the list
        }
        return true;
    }

    /**
     * Codes 2 (new) and 3 (edit or clone) refresh the list only on RESULT_OK, so a cancelled
     * editor leaves the list untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 2:
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    refreshList(false);
                }
                break;
        }
    }

    /**
     * The layout must be set before any findViewById. The spinner listener calls refreshList,
     * which needs expenseList, and that field is assigned before the spinner is populated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display layout before of other initializations
        setContentLayout(R.layout.expenses, true);

        projectSpinner = (Spinner) findViewById(R.id.spProject);
        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                NamedEntry entry = (NamedEntry) ((Spinner) parent).getSelectedItem();
                // A null entry, or one with a code of zero or less such as the all-projects entry,
                // maps to projectFilter 0.
                projectFilter = entry != null && entry.code > 0 ? entry.code : 0;
                refreshList(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Recover query from bundle
        if (savedInstanceState != null) {
            // Restores a search that was active before recreation, so the first rebuild below
            // applies it.
            searchQuery = savedInstanceState.getString("searchQuery");
        }

        expenseList = (ListView) findViewById(android.R.id.list);
        expenseList.setEmptyView(findViewById(android.R.id.empty));
        // Multiple items can be selected in the list
        expenseList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        expenseList.setMultiChoiceModeListener(this);
        expenseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap moves the cursor to the tapped row and opens that expense's _id in
                // the editor.
                Cursor cursor = ((CursorAdapter) parent.getAdapter()).getCursor();
                cursor.moveToPosition(position);
                openExpenseEditor(Time4WorkDatabase.getIntColumn(cursor, "_id"), false);
            }
        });

        // Add button
        addButton = (FloatingActionButton) findViewById(R.id.fabAdd);
        // Ties the button's show and hide behaviour to the list's scrolling.
        addButton.attachToListView(expenseList);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are passed, so the editor starts a new expense, and request code 2
                // refreshes the list on success.
                startActivityForResult(new Intent(ExpensesActivity.this, EditExpenseActivity.class), 2);
            }
        });

        // Populate the project spinner
        UiHelper.populateProjectSpinner(this, projectSpinner, getString(R.string.all_projects), projectFilter,
                true);

        // The first rebuild creates the adapter; later plain refreshes depend on it existing.
        refreshList(true);
    }

    /**
     * The action mode title shows the number of checked rows.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Setup the menu options
        getMenuInflater().inflate(R.menu.expense_context, menu);
        mode.setTitle(String.valueOf(expenseList.getCheckedItemCount()));
        return true;
    }

    /**
     * The search view uses the searchable configuration registered for this activity's component.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.expenses_menu, menu);

        // Configure the search view
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menSearch));
        if (searchView != null) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true); // Adds the button
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * Keeps the title count current. Edit and clone act on a single expense, so they show only
     * when exactly one row is checked; with two checked, both are hidden.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        final int selected = expenseList.getCheckedItemCount();
        mode.setTitle(String.valueOf(selected));

        final Cursor cursor = getCursorAt(position);

        // Adjust the menu
        Menu context = mode.getMenu();
        context.findItem(R.id.menEdit).setVisible(selected == 1);
        context.findItem(R.id.menClone).setVisible(selected == 1);
    }

    /**
     * While a search is active, the first Back press clears it and rebuilds the full list instead
     * of leaving. Repeat count 0 ignores auto-repeats from a held key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (searchQuery != null) {
                searchQuery = null;
                refreshList(true);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * A search intent stores the query, switches the empty view text to a no-results message,
     * rebuilds the list and tells the user that Back returns to the full list.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            ((TextView) expenseList.getEmptyView()).setText(R.string.no_results_found);
            refreshList(true);
            Toast.makeText(this, R.string.press_back_to_return, Toast.LENGTH_SHORT).show(); // Notifies the Back key
        }
    }

    /**
     * Home launches MainActivity and finishes this one; other items go to the drawer base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Return to the main activity
                ActivityLauncher.launchAndFinish(this, MainActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // End processing
        return true;
    }

    /**
     * Returning false means the menu is not changed when the mode is prepared.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * A null query is stored when no search is active, so restoring it leaves searchQuery null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the search query
        outState.putString("searchQuery", searchQuery);
    }

    /**
     * Binds each expense row to a list item through a ViewHolder cached in the view's tag,
     * formatting date, amount, currency, category label, icon tint and status badge.
     */
    final class ExpenseAdapter extends CursorAdapter {

        /**
         * Parallel arrays: values[i] is a category code as text, and options[i] is its label.
         */
        private String[] options = null;
        private String[] values = null;
        private final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ExpensesActivity.this);
        /**
         * Formats with grouping and two decimals, for example 1234.5 becomes 1,234.50 in the
         * default locale's symbols.
         */
        private final DecimalFormat amountFormat = new DecimalFormat("#,##0.00");
        /**
         * Read once per adapter; a row whose currency matches it shows no currency text.
         */
        private final String defaultCurrency = Program.preferences.getString("defaultCurrency", "USD");

        public ExpenseAdapter(Context context, Cursor c) {
            super(context, c);
            // Loads the options from resources
            final Resources res = getResources();
            options = res.getStringArray(R.array.expenseOptions);
            values = res.getStringArray(R.array.expenseValues);
        }

        /**
         * An empty currency, or one equal to the default, is blanked so that only foreign
         * currencies are shown.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder vh = ((ViewHolder) view.getTag());
            final int category = Time4WorkDatabase.getIntColumn(cursor, "category");
            final String client = Time4WorkDatabase.getStringColumn(cursor, "client");
            final String projectName = Time4WorkDatabase.getStringColumn(cursor, "proj_name");
            final Date date = Time4WorkDatabase.getDateColumn(cursor, "date");
            float value = Time4WorkDatabase.getFloatColumn(cursor, "value");
            final int status = Time4WorkDatabase.getIntColumn(cursor, "status");
            final int color = Time4WorkDatabase.getIntColumn(cursor, "color");
            String currency = Time4WorkDatabase.getStringColumn(cursor, "currency");
            if (AppUtils.isEmpty(currency) || currency.equals(defaultCurrency)) {
                currency = "";
            }

            String title = null;
            int resid = 0;
            Bitmap bitmap = null;

            // Obtains the icon
            bitmap = UiHelper.loadIconBitmap(context, "expense_icons", category);
            // Linear search for the category's label; title stays null when no code matches, and
            // each value string must parse as an integer.
            for (int i = 0; i < values.length; i++) {
                if (Integer.parseInt(values[i]) == category) {
                    title = options[i];
                    break;
                }
            }

            // Update the list item
            vh.icon.setImageBitmap(bitmap);
            vh.project.setText(client + " - " + projectName);
            vh.name.setText(title);
            vh.value.setText(amountFormat.format(value));
            vh.date.setText(dateFormat.format(date));
            vh.currency.setText(currency);
            // The lighting filter multiplies by white and adds the project color, tinting the icon
            // with it.
            vh.icon.setColorFilter(new LightingColorFilter(Color.WHITE, color));

            String lb = null;

            // Define the appropriate status and color
            switch (status) {
                case 1:
                    lb = "S";
                    resid = R.drawable.round_label_orange;
                    break;
                case 2:
                    lb = "A";
                    resid = R.drawable.round_label_blue;
                    break;
                case 3:
                    lb = "P";
                    resid = R.drawable.round_label_green;
                    break;
            }

            // Updates the status
            if (lb != null) {
                vh.status.setText(lb);
                vh.status.setBackgroundResource(resid);
                vh.status.setVisibility(View.VISIBLE);
            } else {
                vh.status.setVisibility(View.GONE);
            }
        }

        /**
         * Child views are looked up once here and stored in the tag, so bindView can reuse them
         * for every row this view later shows.
         */
        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            // Inflates a new view
            final View view = LayoutInflater.from(context).inflate(R.layout.expense_list_item, null, false);
            final ViewHolder vh = new ViewHolder();
            vh.icon = (ImageView) view.findViewById(R.id.icon);
            vh.name = (TextView) view.findViewById(R.id.tvName);
            vh.project = (TextView) view.findViewById(R.id.tvProject);
            vh.date = (TextView) view.findViewById(R.id.tvDate);
            vh.value = (TextView) view.findViewById(R.id.tvValue);
            vh.status = (TextView) view.findViewById(R.id.tvStatus);
            vh.currency = (TextView) view.findViewById(R.id.tvCurrency);

            // Stores the view holder
            view.setTag(vh);
            return view;
        }

        /**
         * Holds the child views found in newView for one list item.
         */
        final class ViewHolder {
            ImageView icon;
            TextView name;
            TextView project;
            TextView date;
            TextView value;
            TextView currency;
            TextView status;
        }
    }
}
