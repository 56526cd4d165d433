/*
 * Lists the stored categories from a database cursor and lets the user add, rename, re-icon or
 * delete them in dialogs. onCreate loads the icon numbers from the assets, binds a CategoryAdapter
 * to the list and wires taps, long taps and the add button. showCategoryDialog edits a Category
 * through an IconAdapter grid and stores it, and removeCategory deletes one after confirmation;
 * both then call refreshList to swap in a fresh cursor. The icons list is shared by the dialog,
 * its grid and the default for a new category, so it must be loaded before any dialog opens.
 */
package com.talvenor.time4work.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenor.android.ui.DialogHelper;
import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.model.Category;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The task categories, opened from the task editor, which reloads them when it resumes. A tap
 * edits a category's name and icon, a long tap removes it after confirming, the add button adds
 * one. A category's icon number names assets/icons/N.png.
 */
public class CategoriesActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Set in onCreate and read by refreshList and onDestroy, so neither may run before onCreate.
     */
    private ListView categoryList;
    /**
     * The icon numbers offered, one for each assets/icons/N.png, in ascending order.
     */
    private final List<Integer> icons = new ArrayList<Integer>();

    /**
     * Rebuilds icons from the PNG names under assets/icons. A missing folder or an unreadable
     * asset list leaves it empty instead of failing.
     */
    private void loadIcons() {
        icons.clear();
        try {
            String[] files = getAssets().list("icons");
            if (files != null) {
                for (String file : files) {
                    // Only .png files count; other files in the folder are skipped.
                    if (file.endsWith(".png")) {
                        try {
                            // The four characters of ".png" are cut off and the rest parsed, so
                            // "12.png" gives 12. A name such as "star.png" throws
                            // NumberFormatException and is skipped.
                            icons.add(Integer.parseInt(file.substring(0, file.length() - 4)));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
        // The asset listing has no guaranteed order, so sorting keeps the grid ascending and makes
        // icons.get(0) the smallest number.
        Collections.sort(icons);
    }

    /**
     * Re-runs the category query so the list shows inserts, renames and deletions; the adapter
     * does not watch the data itself.
     */
    private void refreshList() {
        // changeCursor closes the previous cursor.
        ((CursorAdapter) categoryList.getAdapter()).changeCursor(Program.database.queryCategories());
    }

    /**
     * A categoryId of 0 adds a category; any other edits that one.
     */
    private void showCategoryDialog(final int categoryId) {
        // A stored id that is no longer found falls back to a new Category, so the dialog then
        // adds instead of editing.
        Category stored = categoryId != 0 ? Program.database.getCategory(categoryId) : null;
        final Category category = stored != null ? stored : new Category();
        // A new category starts with the first icon offered; with no icon assets its icon stays 0.
        if (stored == null && !icons.isEmpty()) {
            category.icon = icons.get(0);
        }

        // There is no parent at inflation time; the dialog gives the view its place.
        final View view = LayoutInflater.from(this).inflate(R.layout.category_edit, null);
        final EditText nameInput = (EditText) view.findViewById(R.id.edName);
        nameInput.setText(category.name);
        final GridView iconGrid = (GridView) view.findViewById(R.id.gvIcons);
        // The adapter and the click listener share the same Category object, so a picked icon is
        // highlighted at once and saved on OK.
        final IconAdapter iconAdapter = new IconAdapter(category);
        iconGrid.setAdapter(iconAdapter);
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid's position matches the index in icons, because IconAdapter serves the
                // items in that order.
                category.icon = icons.get(position);
                iconAdapter.notifyDataSetChanged();
            }
        });

        new AlertDialog.Builder(this)
                .setTitle(stored != null ? R.string.category_rename : R.string.category_add)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A name made only of spaces trims to empty and is refused with a toast;
                        // nothing is stored.
                        String name = nameInput.getText().toString().trim();
                        if (name.length() == 0) {
                            Toast.makeText(CategoriesActivity.this, R.string.category_enter_name, Toast.LENGTH_LONG).show();
                            return;
                        }
                        category.name = name;
                        // The id decides the call: a loaded category keeps its id and is updated,
                        // and a new one has id 0 and is inserted.
                        if (category.id != 0) {
                            Program.database.updateCategory(category);
                        } else {
                            Program.database.insertCategory(category);
                        }
                        refreshList();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * The id comes from the long-tapped row; deletion runs only when the confirm button is
     * pressed.
     */
    private void removeCategory(final int categoryId) {
        DialogHelper.showDialogRes(this, R.string.category_remove, R.string.category_remove_confirm, R.string.yes,
                R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Program.database.deleteCategory(categoryId);
                refreshList();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categories);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Shows the up arrow, which onOptionsItemSelected treats as finishing the screen.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.categories_title);

        // Loaded before any tap or add can open the dialog, which reads icons.
        loadIcons();

        categoryList = (ListView) findViewById(android.R.id.list);
        // The empty view shows in place of the list while the query returns no rows.
        categoryList.setEmptyView(findViewById(android.R.id.empty));
        // A CursorAdapter takes each row's id from the cursor's _id column, so the id passed to
        // the click listeners below is the category id.
        categoryList.setAdapter(new CategoryAdapter(this, Program.database.queryCategories()));
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is narrowed to int; category ids are stored as int in Category.
                showCategoryDialog((int) id);
            }
        });
        categoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                removeCategory((int) id);
                // Returning true consumes the long tap, so it is not also taken as a tap that
                // opens the edit dialog.
                return true;
            }
        });

        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.fabAdd);
        // Links the button to the list's scrolling, as the floating button library does.
        addButton.attachToListView(categoryList);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 0 makes the dialog add a new category.
                showCategoryDialog(0);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Closes the list's cursor.
        ((CursorAdapter) categoryList.getAdapter()).changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back to the task editor, which reloads the categories.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each cursor row to a category_list_item row showing the icon image and the name.
     */
    final class CategoryAdapter extends CursorAdapter {

        public CategoryAdapter(Context context, Cursor c) {
            // Flags 0 turn off auto-requery and content observing, so the list changes only when
            // refreshList swaps the cursor.
            super(context, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(
                    UiHelper.loadIconBitmap(context, "icons", Time4WorkDatabase.getIntColumn(cursor, "icon")));
            ((TextView) view.findViewById(R.id.tvName)).setText(Time4WorkDatabase.getStringColumn(cursor, "name"));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with the parent for its layout parameters but not attached; the list view
            // attaches it.
            return LayoutInflater.from(context).inflate(R.layout.category_list_item, parent, false);
        }
    }

    /**
     * The icons offered in the dialog; the category's current one is highlighted.
     */
    final class IconAdapter extends BaseAdapter {
        /**
         * The category being edited; its icon field decides which cell is highlighted.
         */
        private final Category category;

        IconAdapter(Category category) {
            this.category = category;
        }

        @Override
        public int getCount() {
            return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return icons.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The icon number serves as the item id, so each cell's id is its number and not its
            // position.
            return icons.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused only when it is an ImageView; anything else gets a new
            // one.
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(CategoriesActivity.this);
            // 48 density-independent pixels in real pixels: at density 2.0 the cell is 96 pixels
            // square with 16 pixels of padding on each side.
            int size = (int) (48 * getResources().getDisplayMetrics().density);
            view.setLayoutParams(new GridView.LayoutParams(size, size));
            int padding = size / 6;
            view.setPadding(padding, padding, padding, padding);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int icon = icons.get(position);
            view.setImageBitmap(UiHelper.loadIconBitmap(CategoriesActivity.this, "icons", icon));
            // The accent background marks the category's current icon; every other cell is
            // transparent, which also clears the mark from a recycled cell.
            view.setBackgroundColor(icon == category.icon ? getResources().getColor(R.color.accent) : Color.TRANSPARENT);
            return view;
        }
    }
}
