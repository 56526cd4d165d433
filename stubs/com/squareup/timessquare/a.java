/* Stand-in for the calendar picker's day-cell decorator interface (shrunk name a). */
package com.squareup.timessquare;

import java.util.Date;

public interface a {
	/** Called on a day cell whenever it is drawn or its selection changes; date is local midnight. */
	void a(CalendarCellView cellView, Date date);
}
