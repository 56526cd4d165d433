/* Stand-in for the calendar picker view: month grids between two dates, multiple selection. */
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarPickerView extends ScrollView {

	/** Cell click interceptor: asked first; true means the click is handled and nothing else happens. */
	public interface CellClickInterceptor {
		boolean onCellClicked(Date date);
	}

	/** Date listener: told of a date selected and of a date unselected. */
	public interface OnDateSelectedListener {
		void onDateSelected(Date date);
		void onDateUnselected(Date date);
	}

	/** Selection mode. */
	public enum SelectionMode {
		/**
		 * Only MULTIPLE here; the library also has SINGLE and RANGE.
		 */
		MULTIPLE
	}

	/** Init chain returned by init(Date, Date). */
	public final class FluentInitializer {
		/** Selects the given dates (those in the shown range), without telling the listener. */
		public FluentInitializer withSelectedDates(Collection<Date> dates) {
			for (Date date : dates) {
				Date day = midnight(date);
				// A date outside the shown range is skipped here, while the library throws
				// IllegalArgumentException for it.
				if (cells.containsKey(day)) {
					selected.add(day);
				}
			}
			refresh();
			return this;
		}
	}

	public SelectionMode selectionMode = SelectionMode.MULTIPLE;

	private final LinearLayout monthList;
	private final Map<Date, CalendarCellView> cells = new LinkedHashMap<>();
	private final Map<Date, View> monthViews = new LinkedHashMap<>();
	private final Set<Date> selected = new HashSet<>();
	private final List<CalendarCellDecorator> decorators = new ArrayList<>();
	private CellClickInterceptor interceptor;
	private OnDateSelectedListener listener;

	public CalendarPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		monthList = new LinearLayout(context);
		monthList.setOrientation(LinearLayout.VERTICAL);
		addView(monthList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setCellClickInterceptor(CellClickInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		this.listener = listener;
	}

	public void setDecorators(List<CalendarCellDecorator> decorators) {
		this.decorators.clear();
		if (decorators != null) {
			this.decorators.addAll(decorators);
		}
		refresh();
	}

	/** Shows the days from minDate's day up to the day before maxDate's day; clears the selection. */
	public FluentInitializer init(Date minDate, Date maxDate) {
		monthList.removeAllViews();
		cells.clear();
		monthViews.clear();
		selected.clear();
		// Nothing checks the range here: the library throws IllegalArgumentException when minDate
		// is after maxDate, while this stub then shows no month at all.
		Date end = midnight(maxDate);
		Calendar day = Calendar.getInstance();
		day.setTime(midnight(minDate));
		while (day.getTime().before(end)) {
			day = addMonth(day, end);
		}
		return new FluentInitializer();
	}

	/** Re-applies selection and decorators to every cell after the mode is set. */
	public static void validateAndUpdate(CalendarPickerView view) {
		view.refresh();
	}

	/** Scrolls to the month holding the given date, if shown. */
	public void scrollToDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(midnight(date));
		c.set(Calendar.DAY_OF_MONTH, 1);
		final View month = monthViews.get(c.getTime());
		if (month != null) {
			post(new Runnable() {
				@Override
				public void run() {
					scrollTo(0, month.getTop());
				}
			});
		}
	}

	/** Adds the grid of the month of first, from first up to the month's end or end; returns the next day. */
	private Calendar addMonth(Calendar first, Date end) {
		Context context = getContext();
		LinearLayout month = new LinearLayout(context);
		month.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setText(new SimpleDateFormat("LLLL yyyy").format(first.getTime()));
		month.addView(title);

		int firstDayOfWeek = first.getFirstDayOfWeek();
		String[] names = new DateFormatSymbols().getShortWeekdays();
		LinearLayout header = newRow(context);
		for (int k = 0; k < 7; k++) {
			TextView name = new TextView(context);
			name.setGravity(Gravity.CENTER);
			name.setText(names[(firstDayOfWeek - 1 + k) % 7 + 1]);
			header.addView(name, cellParams());
		}
		month.addView(header);

		Calendar day = (Calendar) first.clone();
		int monthIndex = day.get(Calendar.MONTH);
		LinearLayout row = newRow(context);
		int blanks = (day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
		for (int k = 0; k < blanks; k++) {
			row.addView(new View(context), cellParams());
		}
		while (day.get(Calendar.MONTH) == monthIndex && day.getTime().before(end)) {
			if (row.getChildCount() == 7) {
				month.addView(row);
				row = newRow(context);
			}
			row.addView(newCell(context, day), cellParams());
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		while (row.getChildCount() < 7) {
			row.addView(new View(context), cellParams());
		}
		month.addView(row);

		Calendar monthStart = (Calendar) first.clone();
		monthStart.set(Calendar.DAY_OF_MONTH, 1);
		monthViews.put(monthStart.getTime(), month);
		monthList.addView(month);
		return day;
	}

	private CalendarCellView newCell(Context context, Calendar day) {
		final Date date = day.getTime();
		final CalendarCellView cell = new CalendarCellView(context);
		((TextView) cell.getChildAt(0)).setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
		cell.setTag(date);
		cell.setClickable(true);
		cell.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCellClicked(date);
			}
		});
		cells.put(date, cell);
		return cell;
	}

	private void onCellClicked(Date date) {
		if (interceptor != null && interceptor.onCellClicked(date)) {
			return;
		}
		if (selected.remove(date)) {
			decorate(date);
			if (listener != null) {
				listener.onDateUnselected(date);
			}
		} else {
			selected.add(date);
			decorate(date);
			if (listener != null) {
				listener.onDateSelected(date);
			}
		}
	}

	private void refresh() {
		for (Date date : cells.keySet()) {
			decorate(date);
		}
	}

	private void decorate(Date date) {
		CalendarCellView cell = cells.get(date);
		cell.setSelected(selected.contains(date));
		for (CalendarCellDecorator decorator : decorators) {
			decorator.decorate(cell, date);
		}
	}

	private static LinearLayout newRow(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		return row;
	}

	private static LinearLayout.LayoutParams cellParams() {
		return new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
	}

	private static Date midnight(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
