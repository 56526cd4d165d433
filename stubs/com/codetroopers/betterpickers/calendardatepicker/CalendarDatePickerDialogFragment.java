/* Stand-in for betterpickers' CalendarDatePickerDialogFragment; the framework's DatePickerDialog does the work. */
package com.codetroopers.betterpickers.calendardatepicker;

import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

public class CalendarDatePickerDialogFragment extends DialogFragment {

	/** Date set listener: month is zero-based as in Calendar.MONTH. */
	public interface OnDateSetListener {
		/**
		 * The betterpickers listener also gets the dialog fragment as its first argument.
		 */
		void onDateSet(int year, int month, int day);
	}

	public OnDateSetListener mCallBack;

	private int year;
	private int month;
	private int day;

	/** Sets the date the picker opens on (month zero-based). */
	public void setPreselectedDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Shows the framework date dialog, while betterpickers draws its own calendar.
		return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				if (mCallBack != null) {
					mCallBack.onDateSet(year, month, day);
				}
			}
		}, year, month, day);
	}
}
