/*
 * Shows one Expense in a form. On Save it checks the project and the value, copies every input
 * into the Expense and inserts or updates it in the database. onCreate loads the expense or makes
 * a new one, then fills the project, category and status spinners and the inputs from it. The date
 * is kept in its own field: the date picker changes it through onDateSet, and onSaveInstanceState
 * carries it over a recreation. save() runs from BaseActivity's Save action and ends by calling
 * the base save, which returns RESULT_OK.
 */
package com.talvenor.time4work.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.talvenor.android.ui.NamedEntry;
import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.R;
import com.talvenor.time4work.model.Expense;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Edits one expense. ExpensesActivity opens it with no extra for a new expense (request 2), with
 * "expenseId" for a stored one and with "expenseId" and "isClone" for the copy it has just stored
 * (request 3). Saving stores the expense and hands RESULT_OK back; up leaves without saving.
 */
public class EditExpenseActivity extends BaseActivity implements UiHelper.DateSelectedListener {
    /**
     * Loaded or created in onCreate; save() writes the inputs into this object before storing it.
     */
    private Expense expense;
    /**
     * The date shown, kept apart from expense so that picker changes survive a recreation and
     * reach the expense only in save().
     */
    private Date date;

    private Spinner projectSpinner;
    private Spinner categorySpinner;
    private Spinner statusSpinner;
    private EditText dateInput;
    private EditText valueInput;
    private EditText currencyInput;
    private EditText rateInput;
    private EditText merchantInput;
    private EditText notesInput;
    private CheckBox billableCheck;

    /**
     * Uses the device's short date format, so the text follows the user's locale settings.
     */
    private void updateDateText() {
        dateInput.setText(DateFormat.getDateFormat(this).format(date));
    }

    /**
     * pickerId is not checked, since this screen opens only one picker.
     */
    @Override
    public final void onDateSet(int pickerId, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, as Calendar takes it.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Only the year, month and day change; the time of day of the previous date is kept.
        c.set(year, monthOfYear, dayOfMonth);
        date = c.getTime();
        updateDateText();
    }

    @Override
    protected final void save() {
        NamedEntry ne = (NamedEntry) projectSpinner.getSelectedItem();
        // The spinner lists unarchived projects only, so an expense of an archived project keeps
        // its stored one while no other is picked.
        int projectId = ne != null && ne.code > 0 ? ne.code : expense.projectId;
        if (projectId <= 0) {
            Toast.makeText(this, R.string.please_inform_the_project, Toast.LENGTH_LONG).show();
            return;
        }
        // Only an empty value is refused here; the text is then handed to AppUtils.parseFloat as
        // it is.
        if (valueInput.getText().toString().trim().length() == 0) {
            Toast.makeText(this, R.string.expense_enter_value, Toast.LENGTH_LONG).show();
            return;
        }

        ne = (NamedEntry) categorySpinner.getSelectedItem();
        expense.projectId = projectId;
        // With no category selected the expense is stored with category 0.
        expense.category = ne != null ? ne.code : 0;
        expense.date = date;
        expense.value = AppUtils.parseFloat(valueInput.getText().toString().trim());
        // The currency is trimmed and upper-cased with a fixed locale, so "usd" becomes "USD"
        // whatever the device language.
        expense.currency = currencyInput.getText().toString().trim().toUpperCase(Locale.US);
        expense.rate = AppUtils.parseFloat(rateInput.getText().toString().trim());
        expense.billable = billableCheck.isChecked();
        // The spinner's position is the status code, which matches because the four entries are
        // added in code order 0 to 3.
        expense.status = statusSpinner.getSelectedItemPosition();
        // Merchant and notes are stored untrimmed, unlike the value, currency and rate.
        expense.merchant = merchantInput.getText().toString();
        expense.notes = notesInput.getText().toString();

        if (expense.id != 0) {
            Program.database.updateExpense(expense);
        } else {
            Program.database.insertExpense(expense);
        }

        // A recreated screen edits the stored expense instead of inserting another.
        getIntent().putExtra("expenseId", expense.id);

        super.save();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expense_edit);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 0 or no extra means a new expense. A clone is already stored and is edited as itself.
        int expenseId = getIntent().getIntExtra("expenseId", 0);
        boolean isClone = getIntent().getBooleanExtra("isClone", false);
        // A stored id that is not found gives null, and the screen then treats the expense as new.
        expense = expenseId != 0 ? Program.database.getExpense(expenseId) : null;
        if (expense == null) {
            // A new expense is dated today in the default currency.
            expense = new Expense();
            expense.date = new Date();
            // The default currency comes from the preferences, falling back to "USD".
            expense.currency = Program.preferences.getString("defaultCurrency", "USD");
        }
        // A stored expense without a date is shown with the current date.
        date = expense.date != null ? expense.date : new Date();
        // A date saved before a recreation wins over the stored one, so a picked but unsaved date
        // is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("date")) {
            date = new Date(savedInstanceState.getLong("date"));
        }

        projectSpinner = (Spinner) findViewById(R.id.spProject);
        categorySpinner = (Spinner) findViewById(R.id.spCategory);
        statusSpinner = (Spinner) findViewById(R.id.spStatus);
        dateInput = (EditText) findViewById(R.id.edDate);
        valueInput = (EditText) findViewById(R.id.edValue);
        currencyInput = (EditText) findViewById(R.id.edCurrency);
        rateInput = (EditText) findViewById(R.id.edRate);
        merchantInput = (EditText) findViewById(R.id.edMerchant);
        notesInput = (EditText) findViewById(R.id.edNotes);
        billableCheck = (CheckBox) findViewById(R.id.chkBillable);

        // Projects: the first entry is the "none" header (code -1).
        UiHelper.populateProjectSpinner(this, projectSpinner, getString(R.string.none), expense.projectId, false);
        // A new expense preselects the first real project, when there is one after the "none"
        // entry.
        if (expense.id == 0 && projectSpinner.getCount() > 1) {
            projectSpinner.setSelection(1);
        }

        // Categories: expenseOptions and expenseValues are parallel arrays, values are integers.
        final Resources res = getResources();
        String[] options = res.getStringArray(R.array.expenseOptions);
        String[] values = res.getStringArray(R.array.expenseValues);
        ArrayAdapter<NamedEntry> categories = new ArrayAdapter<NamedEntry>(this, android.R.layout.simple_spinner_item);
        categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Each value is parsed as an integer code, so a non-numeric value throws here, and options
        // must have at least as many entries as values.
        for (int i = 0; i < values.length; i++) {
            categories.add(new NamedEntry(options[i], Integer.parseInt(values[i])));
        }
        categorySpinner.setAdapter(categories);
        AppUtils.selectItem(categorySpinner, expense.category);

        // Status codes 0 to 3, as ExpensesActivity shows them.
        ArrayAdapter<String> statuses = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] {
                getString(R.string.unsubmitted), getString(R.string.submitted), getString(R.string.approved), getString(R.string.paid) });
        statuses.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statuses);
        // An out-of-range status shows as 0, so a stored 7 is shown as unsubmitted and saved as 0.
        statusSpinner.setSelection(expense.status >= 0 && expense.status <= 3 ? expense.status : 0);

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker on the current date, with picker id 1; the choice comes back
                // through onDateSet.
                UiHelper.showDatePicker(EditExpenseActivity.this, EditExpenseActivity.this, 1, date);
            }
        });
        updateDateText();

        // A new expense starts with an empty value instead of "0.0"; a stored one shows
        // String.valueOf(value), so 12.5 becomes "12.5".
        valueInput.setText(expense.id != 0 ? String.valueOf(expense.value) : "");
        currencyInput.setText(expense.currency);
        // A rate of 0 shows as empty, and so does a new expense's rate.
        rateInput.setText(expense.rate != 0 ? String.valueOf(expense.rate) : "");
        billableCheck.setChecked(expense.billable);
        merchantInput.setText(expense.merchant);
        notesInput.setText(expense.notes);

        // A clone is titled as a clone even though it is already stored and is edited like any
        // stored expense.
        setTitle(isClone ? R.string.expense_clone : expense.id != 0 ? R.string.expense_edit : R.string.expense_new);
        // Focus starts on the value, which save() requires.
        valueInput.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The date travels as milliseconds and is read back in onCreate under the same key.
        outState.putLong("date", date.getTime());
    }
}
