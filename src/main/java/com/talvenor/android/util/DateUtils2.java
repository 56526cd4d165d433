/*
 * Date helpers that count the days between dates, compare two dates by calendar day, and build a
 * localized "years months days" text for the time between two dates. formatPeriod sets both dates
 * to midnight, counts whole months with the private addMonths, and then counts the days left over.
 */
package com.talvenor.android.util;

import android.content.Context;

import com.talvenor.android.ResourceIds;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils2 {

	public static int daysBetween(Date date1, Date date2) {

		if (date1 == null || date2 == null)
			return 0;

		long diff = date2.getTime() - date1.getTime();

		// The division truncates toward zero, so 36 hours gives 1, and the value is negative when
		// date2 is earlier than date1.
		return (int)(diff / (1000 * 60 * 60 * 24));
	}

	public static int compareDays(Date date1, Date date2) {

		if (date1 == null || date2 == null)
			return 0;

		Calendar c1, c2;

		c1 = Calendar.getInstance();
		c1.setTime(date1);
		c1.set(Calendar.HOUR_OF_DAY, 0);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.SECOND, 0);
		c1.set(Calendar.MILLISECOND, 0);

		c2 = Calendar.getInstance();
		c2.setTime(date2);
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);

		// Both dates are set to midnight first, so the result is positive, zero or negative only
		// by calendar day, never by time of day.
		return c2.compareTo(c1);
	}

	public static String formatPeriod(Context context, Date date1, Date date2) {

		// A null date2 returns null; an empty string comes back when both dates fall on the same
		// day.
		if (date2 == null)
			return null;

		Calendar c1 = Calendar.getInstance();
		c1.setTime(date1);
		c1.set(Calendar.HOUR_OF_DAY, 0);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.SECOND, 0);
		c1.set(Calendar.MILLISECOND, 0);
		date1 = c1.getTime();

		Calendar c2 = Calendar.getInstance();
		c2.setTime(date2);
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);
		date2 = c2.getTime();

		// ensure date1 is earlier than date2
		if (date2.before(date1)) {
			Date d = date1;
			date1 = date2;
			date2 = d;
		}

		int days, months, years;

		days = (int)((date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24));

		// days/31 can only underestimate the number of months, so the loop below only needs to
		// count upward.
		months = days / 31;

		Date d;

		while (true) {
			d = addMonths(date1, months);
			if (d.before(date2))
				months++;
			else
				break;
		}

		// Example: 15 Jan to 20 Mar gives 64 days, a first guess of 2, and 3 after the loop (15
		// Apr is not before 20 Mar). Because 15 Apr is not the end date, the count steps back to 2
		// months from 15 Mar, leaving 5 days.
		if (d.equals(date2)) {
			days = 0;
			if (months > 11) {
				years = months / 12;
				months -= 12 * years;
			} else
				years = 0;
		} else {
			months--;

			d = addMonths(date1, months);

			// obtain remaining days to the end date, rounded as a daylight-saving change moves
			// midnight by an hour
			days = (int)Math.round((date2.getTime() - d.getTime()) / (1000.0 * 60 * 60 * 24));

			if (months > 11) {
				years = months / 12;
				months -= 12 * years;
			} else
				years = 0;
		}

		StringBuilder sb = new StringBuilder();

		if (years != 0) {
			sb.append(years);
			sb.append(context.getString(ResourceIds.Strings.y));
		}

		if (months != 0) {
			if (years != 0)
				sb.append(" ");
			sb.append(months);
			sb.append(context.getString(ResourceIds.Strings.m));
		}

		if (days != 0) {
			if (years != 0 || months != 0)
				sb.append(" ");
			sb.append(days);
			sb.append(context.getString(ResourceIds.Strings.d));
		}

		return sb.toString();
	}

	private static Date addMonths(Date date, int months) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// The last day of a month stays the last day of the month reached.
		boolean lastDay = c.getActualMaximum(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH);
		// For example, 28 Feb in a non-leap year plus one month gives 28 Mar from add(), which is
		// then moved to 31 Mar; 31 Jan plus one month is clamped by add() to the end of February.
		c.add(Calendar.MONTH, months);
		if (lastDay)
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTime();
	}
}
