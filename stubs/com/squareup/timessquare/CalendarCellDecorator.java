/* Stand-in for times-square's CalendarCellDecorator, the calendar picker's day-cell decorator. */
package com.squareup.timessquare;

import java.util.Date;

public interface CalendarCellDecorator {
	/** Called on a day cell whenever it is drawn or its selection changes; date is local midnight. */
	void decorate(CalendarCellView cellView, Date date);
}
