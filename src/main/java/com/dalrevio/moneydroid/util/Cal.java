package com.dalrevio.moneydroid.util;

import android.content.Context;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class provides methods for dealing with Calendar objects
 * 
 */
public class Cal {
	private final static String tag = Cal.class.getSimpleName();

	/**
	 * Built on the first getSdf() call and built again when the DATE_FORMAT preference changes.
	 */
	private static SimpleDateFormat mSdf;

	/**
	 * @return [system-time] for current date in the short time format
	 */
	public static String getCurrentTime() {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(
				Calendar.getInstance().getTime());
	}

	/**
	 * Check if its today / tomorrow / yesterday or another day
	 * 
	 * @param fullText
	 *            true -> append the complete date (normal behaviour) <br>
	 *            false -> print only [today], [tomorrow] or [yesterday] for
	 *            those days
	 * @see #getSdf()
	 * @return [date] or [today], [tomorrow], [yesterday]
	 */
	public static String getDateText(Calendar goal, boolean fullText) {

		// Without fullText the second %s gets "", so the output is just the localized word.
		String result = "%s%s";
		String date = getSdf().format(goal.getTime());
		if (fullText)
			result = "%s (%s)";
		Context c = App.getContext();
		// Each check takes a fresh Calendar.getInstance() and compares only year, month and day,
		// so the time of goal is ignored.
		if (isYesterday(goal)) {
			result = String
					.format(result, c.getString(R.string.form_yesterday),
							fullText ? date : "");
		} else if (isToday(goal)) {
			result = String.format(result, c.getString(R.string.form_today),
					fullText ? date : "");
		} else if (isTomorrow(goal)) {
			result = String.format(result, c.getString(R.string.form_tomorrow),
					fullText ? date : "");
		} else {
			// Any other day returns only the formatted date, whatever fullText is.
			result = date;
		}
		return result;
	}

	/**
	 * Creates an array for persisting date information
	 * 
	 * @return int[0] -> year
	 * @return int[1] -> month (January is 0!)
	 */
	public static int[] getDateArray(Calendar c) {
		// Null in gives null out. The month is zero-based, as returned by Calendar.MONTH.
		return c == null ? null : new int[] { c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) };
	}

	/**
	 * get the number of days between the two given dates
	 * 
	 * @return number of days, rounded to the nearest whole day
	 */
	public static int getDays(Calendar start, Calendar end) {
		// Absolute difference, so the argument order does not matter. Rounds to the nearest day:
		// 36 hours gives 1.5 + 0.5, which is 2; a 23-hour span gives about 0.96 + 0.5, which is 1.
		return (int) (Math.abs(end.getTimeInMillis()
				- start.getTimeInMillis()) / 86400000f + 0.5f);
	}

	/**
	 * Get the complete number of millis of a number of days
	 */
	public static long getDaysInMillis(int nrOfDays) {
		// 24L forces long arithmetic. In int, anything past about 24 days would overflow: 30 days
		// is 2,592,000,000 ms, which is above Integer.MAX_VALUE.
		return (nrOfDays * 24L * 60 * 60 * 1000);
	}

	/**
	 * Get calendar with today`s date and end of month
	 * 
	 * @see #setEndOfMonth(Calendar)
	 * @return Calendar set to the end of the current month
	 */
	public static Calendar getEndOfMonth() {
		return setEndOfMonth(null);
	}

	/**
	 * Get calendar with given date and end of month
	 * 
	 * @param[0] = year
	 * @param[1] = month
	 * @see #setEndOfMonth(Calendar)
	 * @return Calendar with selected end of month or null if input was null
	 */
	public static Calendar getEndOfMonth(int[] date) {
		if (date == null)
			return null;

		Calendar goal = Calendar.getInstance();
		// Relies on the lenient Calendar. Day 1 of the next month at second -1 rolls back to
		// 23:59:59 on the last day of the given month. Month 11 becomes month 12, which rolls into
		// January and then back to 31 December. Milliseconds are set to 999, as in setEndOfMonth.
		goal.set(date[0], date[1]+1, 1, 0, 0, -1);
		goal.set(Calendar.MILLISECOND, goal.getActualMaximum(Calendar.MILLISECOND));
		return goal;
	}

	/**
	 * @see #setEndOfDay(Calendar)
	 */
	public static Calendar getEndOfToday() {
		return setEndOfDay(null);
	}

	/**
	 * Get the SimpleDateFormat with formatting string as specified by the user
	 */
	public static SimpleDateFormat getSdf() {
		String format = App.getPrefs().getString(KEY.DATE_FORMAT,
				App.getContext().getString(R.string.date_format_default_ISO8601));
		if (mSdf == null || !mSdf.toPattern().equals(format)) {
			mSdf = new SimpleDateFormat(format);
		}
		return mSdf;
	}

	/**
	 * @see #setStartOfMonth(Calendar)
	 */
	public static Calendar getStartOfMonth() {
		return setStartOfMonth(null);
	}

	/**
	 * @param date
	 *            contains an array with [0] = year and [1] = month (January is 0!)
	 * @see #setStartOfMonth(Calendar)
	 * @return Calendar with selected start of month or null if input was null
	 */
	public static Calendar getStartOfMonth(int[] date) {
		Calendar goal = null;
		if (date != null) {
			goal = Calendar.getInstance();
			// set() leaves MILLISECOND at the value taken from getInstance(), so it is cleared too.
			goal.set(date[0], date[1], 1, 0, 0, 0);
			goal.set(Calendar.MILLISECOND, goal.getActualMinimum(Calendar.MILLISECOND));
		}
		return goal;
	}

	/**
	 * @see #setStartOfDay(Calendar)
	 */
	public static Calendar getStartOfToday() {
		return setStartOfDay(null);
	}

	/**
	 * Check if the date is the first day of its month
	 */
	private static boolean isFirstDayOfMonth(Calendar start) {
		return start.get(Calendar.DAY_OF_MONTH) == 1;
	}

	/**
	 * Check if the date is the last day of its month
	 */
	private static boolean isLastDayOfMonth(Calendar end) {
		// getActualMaximum follows the month length and leap years, e.g. 29 for a February in a
		// leap year.
		return end.get(Calendar.DAY_OF_MONTH) == end
				.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Check if two Calendar objects point to the same day
	 * 
	 * @param first
	 * @param second
	 */
	public static boolean isSameDay(Calendar first, Calendar second) {
		// Fields are read in each Calendar's own time zone.
		return (first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.MONTH) == second.get(Calendar.MONTH) && first
				.get(Calendar.DAY_OF_MONTH) == second
				.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Check if the Calendar objects have the same day of month
	 * @param first
	 * @param second
	 */
	public static boolean isSameDayOfMonth(Calendar first, Calendar second) {
		// Ignores month and year: 31 January matches 31 March.
		return (first.get(Calendar.DAY_OF_MONTH) == second.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Check if two Calendar objects point to the same month
	 * 
	 * @param first
	 * @param second
	 */
	public static boolean isSameMonth(Calendar first, Calendar second) {
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.MONTH) == second.get(Calendar.MONTH);
	}

	/**
	 * Check if the given date matches the chosen date in the Calendar object
	 */
	public static boolean isSameMonth(Calendar first, int year, int month) {
		return (first.get(Calendar.YEAR) == year && first.get(Calendar.MONTH) == month);
	}

	/**
	 * Check if the given Calendar object matches the Cal#datearray
	 * @see com.dalrevio.moneydroid.util.Cal#getDateArray(Calendar)
	 */
	public static boolean isSameMonth(Calendar first, int[] time) {
		boolean result = false;
		// A null array gives false, not an exception.
		if (time != null)
			result = isSameMonth(first, time[0], time[1]);

		return result;
	}

	/**
	 * Check if the date matches the current day (according to systemtime)
	 * 
	 * @param goal
	 */
	public static boolean isToday(Calendar goal) {
		return isSameDay(goal, Calendar.getInstance());
	}

	/**
	 * Check if the date matches the upcoming day (according to systemtime)
	 * 
	 * @param goal
	 */
	public static boolean isTomorrow(Calendar goal) {
		Calendar tmr = Calendar.getInstance();
		tmr.add(Calendar.DATE, +1);
		return isSameDay(goal, tmr);
	}

	/**
	 * Check if two Calendar objects start at the first day of the month and end
	 * on the last day of the same month
	 * 
	 * @param start
	 *            start date
	 * @param end
	 *            end date
	 */
	public static boolean isWholeMonth(Calendar start, Calendar end) {
		// start and end must lie in the same month of the same year.
		return isSameMonth(start, end) && isFirstDayOfMonth(start)
				&& isLastDayOfMonth(end);
	}

	/**
	 * Check if the date matches the last day (according to systemtime)
	 * 
	 * @param goal
	 */
	public static boolean isYesterday(Calendar goal) {
		Calendar tmr = Calendar.getInstance();
		tmr.add(Calendar.DATE, -1);
		return isSameDay(goal, tmr);
	}

	/**
	 * Set time to <b>23:59:59.999</b>
	 * 
	 * @param date
	 */
	public static Calendar setEndOfDay(Calendar date) {
		if (date == null)
			date = Calendar.getInstance();

		// Mutates and returns the given Calendar. Null means "now".
		date.set(Calendar.HOUR_OF_DAY, date.getActualMaximum(Calendar.HOUR_OF_DAY));
		date.set(Calendar.MINUTE, date.getActualMaximum(Calendar.MINUTE));
		date.set(Calendar.SECOND, date.getActualMaximum(Calendar.SECOND));
		date.set(Calendar.MILLISECOND,
				date.getActualMaximum(Calendar.MILLISECOND));
		return date;
	}

	/**
	 * Set the calendar to the last date of the given month<br>
	 * according setStartOfMonth
	 * 
	 * @see #setStartOfMonth(Calendar)
	 * @param date
	 *            The calendar to set to month-end
	 * @return Calendar with time set to 23:59:59.999 of given date
	 */
	public static Calendar setEndOfMonth(Calendar date) {
		if (date == null)
			date = Calendar.getInstance();

		// The day is set from the maximum of the month the Calendar is currently in.
		date.set(Calendar.DAY_OF_MONTH,
				date.getActualMaximum(Calendar.DAY_OF_MONTH));
		date.set(Calendar.HOUR_OF_DAY, date.getActualMaximum(Calendar.HOUR_OF_DAY));
		date.set(Calendar.MINUTE, date.getActualMaximum(Calendar.MINUTE));
		date.set(Calendar.SECOND, date.getActualMaximum(Calendar.SECOND));
		date.set(Calendar.MILLISECOND,
				date.getActualMaximum(Calendar.MILLISECOND));

		return date;
	}

	/**
	 * Set the time to <b>00:00:00.000</b>
	 * 
	 * @param date
	 */
	public static Calendar setStartOfDay(Calendar date) {
		if (date == null)
			date = Calendar.getInstance();

		date.set(Calendar.HOUR_OF_DAY, date.getActualMinimum(Calendar.HOUR_OF_DAY));
		date.set(Calendar.MINUTE, date.getActualMinimum(Calendar.MINUTE));
		date.set(Calendar.SECOND, date.getActualMinimum(Calendar.SECOND));
		date.set(Calendar.MILLISECOND,
				date.getActualMinimum(Calendar.MILLISECOND));

		return date;

	}

	/**
	 * Set day to 1st and Set time to <b>00:00:00.000</b>
	 * 
	 * @param date
	 */
	public static Calendar setStartOfMonth(Calendar date) {
		if (date == null)
			date = Calendar.getInstance();

		// The actual minimum of DATE is 1.
		date.set(Calendar.DATE, date.getActualMinimum(Calendar.DATE));
		date.set(Calendar.HOUR_OF_DAY, date.getActualMinimum(Calendar.HOUR_OF_DAY));
		date.set(Calendar.MINUTE, date.getActualMinimum(Calendar.MINUTE));
		date.set(Calendar.SECOND, date.getActualMinimum(Calendar.SECOND));
		date.set(Calendar.MILLISECOND,
				date.getActualMinimum(Calendar.MILLISECOND));

		return date;
	}

	private Cal() {
		throw new AssertionError();
	}
}
