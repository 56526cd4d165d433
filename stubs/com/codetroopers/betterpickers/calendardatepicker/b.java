/* Stand-in for the calendar date picker dialog fragment (shrunk name b); the framework's DatePickerDialog does the work. */
package com.codetroopers.betterpickers.calendardatepicker;

import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.widget.DatePicker;

public class b extends DialogFragment {

	/** Date set listener: month is zero-based as in Calendar.MONTH. */
	public interface b_2 {
		void a(int year, int month, int day);
	}

	public b_2 ae;

	private int year;
	private int month;
	private int day;

	/** Sets the date the picker opens on (month zero-based). */
	public void b(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/** Shows the dialog on the given fragment manager. */
	public void a(FragmentManager manager, String tag) {
		show(manager, tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				if (ae != null) {
					ae.a(year, month, day);
				}
			}
		}, year, month, day);
	}
}
