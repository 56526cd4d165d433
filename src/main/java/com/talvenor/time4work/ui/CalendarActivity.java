/*
 * Shows one calendar year at a time in multiple-selection mode. Selected days are stored in the
 * database as calendar days, and task finish dates are highlighted with a note. loadYear rebuilds
 * everything for currentYear: the date range, the stored selection and the dayNotes map that both
 * the click interceptor and DayDecorator read, so it has to run before any cell is clicked. The
 * year changes by swipe or menu item and survives activity recreation through the saved state.
 * HolidayLoadTask can add a country's holidays as selected days, then reloads the year.
 */
package com.talvenor.time4work.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenor.android.ui.ActivityLauncher;
import com.talvenor.android.ui.DialogHelper;
import com.talvenor.android.ui.SwipeDetector;
import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.holidays.HolidayLoader;
import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarActivity extends NavigationDrawerActivity {
	
	private CalendarPickerView calendarView;
	/**
	 * Read once in onCreate; when true, Saturdays and Sundays get their own background in
	 * DayDecorator.
	 */
	private boolean skipWeekends;
	/**
	 * Year being shown; 0 means not yet chosen, which loadYear replaces with the current year.
	 */
	private int currentYear;
	/**
	 * Maps a day at midnight to its note text, prefixed "M: " for milestone tasks and "F: " for
	 * others; rebuilt on every loadYear.
	 */
	private Map<Date, String> dayNotes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.calendar, false);

	    calendarView = (CalendarPickerView)findViewById(R.id.calendar_view);
	    calendarView.setCellClickInterceptor(new CalendarPickerView.CellClickInterceptor() {
			@Override
			public boolean onCellClicked(Date date) {
				// A day with a note shows it and returns true, which consumes the click so that
				// day's selection isn't toggled; other days fall through to normal selection.
				if (dayNotes.containsKey(date)) {
					Toast.makeText(CalendarActivity.this, dayNotes.get(date), Toast.LENGTH_LONG).show();
					return true;
				}
				return false;
			}
		});
	    calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Date date) {
	    		// Selecting or unselecting a day writes to the database at once, with no separate
	    		// save step.
	    		Program.database.insertCalendarDay(date);
			}
			@Override
			public void onDateUnselected(Date date) {
				Program.database.deleteCalendarDay(date);
			}
		});

	    List<CalendarCellDecorator> decorators = new ArrayList<>();
	    // Read before loadYear, since DayDecorator uses it when decorating cells.
	    skipWeekends = Program.preferences.getBoolean("skipWeekends", true);
	   	decorators.add(new DayDecorator());
	   	calendarView.setDecorators(decorators);
		
		// A restored year replaces the default of 0, so the same year comes back after recreation.
		if (savedInstanceState != null) {
			currentYear = savedInstanceState.getInt("currentYear");
		}
		
		new SwipeDetector(this).attachTo(calendarView, new SwipeDetector.SwipeListener() {
			@Override
			public void onSwipe(int direction) {
				// Direction 0 moves to the next year and 1 to the previous one; any other value is
				// ignored.
				if (direction == 0) {
					currentYear++;
					loadYear();
				} else if (direction == 1) {
					currentYear--;
					loadYear();
				} 
				
			}
		});
		
		// First load; it also creates dayNotes, which the click interceptor and the decorator both
		// read.
		loadYear();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.calendar_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				ActivityLauncher.launchAndFinish(this, MainActivity.class);
				return true;

			case R.id.menPrevious:
				currentYear--;
				loadYear();
				return true;

			case R.id.menNext:
				currentYear++;
				loadYear();
				return true;

			// Shows the country list; on confirm, each selected country starts its own
			// HolidayLoadTask for the shown year, taking its code from countryCodes at the same
			// position as in countries, so both arrays must stay in the same order.
			case R.id.menHolidays:
				final String[] choices = getResources().getStringArray(R.array.countries);
		        final String[] choiceValues = getResources().getStringArray(R.array.countryCodes);
		        final List<DialogHelper.ChoiceItem> choiceItems = new ArrayList<>();
		        for (int i = 0; i < choices.length; i++) {
		        	choiceItems.add(new DialogHelper.ChoiceItem(i, choices[i]));
		        }
				DialogHelper.showChoice(CalendarActivity.this, getString(R.string.country), choiceItems, new View.OnClickListener() {
					@Override
					public void onClick(View widget) {
					new Thread() {
						@Override
						public void run() {
							for (int i = 0; i < choiceItems.size(); i++) {
								if (choiceItems.get(i).selected) {
									new HolidayLoadTask().execute(currentYear, choiceValues[i]);
								}
							}
						}
					}.start();
					}
				});
		        return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the shown year across activity recreation.
		outState.putInt("currentYear", currentYear);
	}
	
	//-- Private methods -------------
	
	private void loadYear() {
		// Set date range again
		Calendar c = Calendar.getInstance();
		if (currentYear == 0) {
			currentYear = c.get(Calendar.YEAR);
		} else {
			c.set(Calendar.YEAR, currentYear);
		}
		// For year Y the range runs from midnight on 1
		// January Y to midnight on 1 January Y+1.
		c.set(currentYear, Calendar.JANUARY, 1, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date firstMinute = c.getTime();
		// Only year, month and day change here, so the time stays at midnight from the earlier set
		// and the range ends exactly where the next year starts.
		c.set(currentYear + 1, Calendar.JANUARY, 1);
		Date lastMinute = c.getTime();
		
		// Get dates to highlight
		Cursor cursor = Program.database.queryCalendarYear(currentYear);
		Date date;
		Set<Date> dateSet = new HashSet<>();
		while (cursor.moveToNext()) {
			date = Time4WorkDatabase.getDateColumn(cursor, "date");
			if (date != null) {
				dateSet.add(date);
			}
		}
		cursor.close();
		
		// Each task finish date is cut to midnight of its day and kept only if it falls inside the
		// range, both ends included; a later task on the same day replaces the earlier one's note.
		cursor = Program.database.queryTaskList(0, -2, false, false, 
				true, 0, 2);
		dayNotes = new HashMap<>();
		String taskName, projName;
		boolean milestone;
		while (cursor.moveToNext()) {
			date = Time4WorkDatabase.getDateColumn(cursor, "finish_date");
			if (date == null) continue;
			c.setTime(date);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			date = c.getTime();
			if (!date.before(firstMinute) && !date.after(lastMinute)) {
				taskName = Time4WorkDatabase.getStringColumn(cursor, "name");
				projName = Time4WorkDatabase.getStringColumn(cursor, "client") + " - " + Time4WorkDatabase.getStringColumn(cursor, "proj_name");
				milestone = Time4WorkDatabase.getBooleanColumn(cursor, "milestone");
				
				// The prefix is what DayDecorator checks to decide whether to show the milestone
				// icon.
				dayNotes.put(date, (milestone ? "M: " : "F: ") + projName + " - " + taskName);
			}
		}
		cursor.close();

		// Show the year in multiple selection mode with the stored days selected
		final CalendarPickerView.FluentInitializer decorator = calendarView.init(firstMinute, lastMinute);
		calendarView.selectionMode = CalendarPickerView.SelectionMode.MULTIPLE;
		CalendarPickerView.validateAndUpdate(calendarView);
		decorator.withSelectedDates(dateSet);
		calendarView.scrollToDate(new Date());
	}
	
	//-- Private classes --------------
	
	final class DayDecorator implements CalendarCellDecorator {
		
		/**
		 * Colours each cell. Days with a note get the highlight background, and milestones also
		 * get an icon at child index 1. Other days use the selected, weekend or normal colours.
		 * Cells are reused, so a cell's icon is created once and afterwards only shown or hidden.
		 */
		@Override 
		public void decorate(CalendarCellView cellView, Date date) {
			int i;
			TextView dayTextView = (TextView)cellView.getChildAt(0);
			
			if (dayNotes.containsKey(date)) {
				dayTextView.setTextColor(getResources().getColor(R.color.calendar_selected_date_text));
				cellView.setBackgroundResource(R.color.calendar_highlighted_day_bg);
				
				if (dayNotes.get(date).startsWith("M:")) {
					// Child 1, if present, is the icon added earlier; otherwise a new one is added
					// at the top right.
					if (cellView.getChildCount() > 1) {
						((ImageView)cellView.getChildAt(1)).setVisibility(View.VISIBLE);
					} else {
						ImageView imageView = new ImageView(CalendarActivity.this);
						imageView.setImageResource(R.drawable.ic_milestone_cal);
						FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						imageParams.gravity = Gravity.TOP | Gravity.RIGHT;
						cellView.addView(imageView, imageParams);
					}
				} else {
					if (cellView.getChildCount() > 1) {
						((ImageView)cellView.getChildAt(1)).setVisibility(View.GONE);
					}
				}
				
				// Returning here keeps the highlight on noted days even when they are also
				// selected.
				return;
			}
			
			if (cellView.isSelected()) {
				dayTextView.setTextColor(getResources().getColor(R.color.calendar_selected_date_text));
				i = R.color.calendar_selected_day_bg;
			} else if (skipWeekends) {
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				int weekDay = c.get(Calendar.DAY_OF_WEEK);
				if (weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY) {
					dayTextView.setTextColor(getResources().getColor(R.color.calendar_text_active));
					i = R.color.calendar_weekends_decorator_bg;
				} else {
					dayTextView.setTextColor(getResources().getColor(R.color.calendar_text_active));
					i = R.color.calendar_active_month_bg;
				}
			} else {
				dayTextView.setTextColor(getResources().getColor(R.color.calendar_text_active));
				i = R.color.calendar_active_month_bg;
			}

			cellView.setBackgroundResource(i);
			// Hides a milestone icon left over from the date this cell showed before.
			if (cellView.getChildCount() > 1) {
				((ImageView)cellView.getChildAt(1)).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Fetches holidays for params[0] (year, Integer) and params[1] (country code, String) in the
	 * background and stores each one as a selected calendar day. A null result from the loader is
	 * shown as an error toast; on success the year is reloaded so the new days appear.
	 */
	protected final class HolidayLoadTask extends AsyncTask<Object, Integer, Object> {
		
		@Override 
		protected void onPreExecute() {
		}
		
		@Override 
		protected Object doInBackground(Object... params) {
			Set<Date> dates = HolidayLoader.fetchHolidays((Integer)params[0], (String)params[1]);
			if (dates == null) return Boolean.FALSE;
			
			for (Date d : dates) {
				Program.database.insertCalendarDay(d);
			}
			return Boolean.TRUE;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if ((Boolean)result) {
				loadYear();
				Toast.makeText(CalendarActivity.this, R.string.holidays_loaded, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CalendarActivity.this, R.string.load_holidays_error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
