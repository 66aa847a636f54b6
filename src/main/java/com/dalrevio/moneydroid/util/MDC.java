package com.dalrevio.moneydroid.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.Item;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.comparators.CategoryComparator;
import com.dalrevio.moneydroid.db.FileManager;
import com.dalrevio.moneydroid.db.util.DbManager;
import com.dalrevio.moneydroid.dialogs.Dialogs;
import com.dalrevio.moneydroid.dialogs.WaitDialog;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers only. The private constructor throws, so no instance can exist.
 */
public class MDC {

	/** Debug Tag for logging */
	private static final String tag = MDC.class.getSimpleName();

	public static final String AVERAGE = "\u00d8";
	public static final int GREEN = -12607981;

	public static final int MONTH = 1;
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILED = 1;

	/**
	 * This one instance is shared by all amount formatting, and setCurrencyCode changes its
	 * currency.
	 */
	private static NumberFormat nf;

	static {
		nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
	}

	/**
	 * refresh the number format
	 */
	public static void refreshNumberFormat() {
		// A fresh instance takes the locale's own currency. A currency set earlier by
		// setCurrencyCode is lost until it is called again.
		MDC.nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
	}

	public static final int THEME_BLACK = 0;
	public static final int THEME_GREEN = 1;
	public static final int THEME_BLUE = 2;

	public static final int YEAR = 0;

	private MDC() { // Suppress default constructor for noninstantiability
		throw new AssertionError();
	}

	/**
	 * Build a message to send to a handler
	 * 
	 * @param msgWhat
	 *            the message code
	 * @param obj
	 *            the object to attach; an empty Object is used if null
	 * @param arg1
	 * @param arg2
	 * @return the message
	 */
	public static Message buildMessage(int msgWhat, Object obj, int arg1, int arg2) {
		// A null obj is replaced by a new Object, so handlers never read a null obj.
		Message msg = new Message();
		msg.what = msgWhat;
		msg.obj = obj == null ? new Object() : obj;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		return msg;
	}

	/**
	 * Check if an uncaught exception happened
	 */
	public static void check4FC(Context context) {
		// The fc_occured flag is cleared whether or not the dialog appears. The prompt shows at
		// most once per 86400 seconds, one day. Because last defaults to 0, the first reportable
		// crash always prompts.
		if (PrefUtil.isTrue("fc_occured", false)) {
			if (PrefUtil.isTrue("fc_occured_suppress", false)) {
				MDLog.i(tag, "FC info suppressed");
			} else {
				// Whole seconds as int, matching the stored int preference.
				int now = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
				int last = PrefUtil.getIntPref("fc_last_occurence", 0);
				// if its been more than a day since the last reportable FC
				if (now - last > 86400) {
					Dialogs.promptErrorDialog(context);
					PrefUtil.setIntPref("fc_last_occurence", now);
				}
			}

			PrefUtil.setBooleanPref("fc_occured", false);
		}
	}

	/**
	 * Check the user's preference for this carryover of the balance and call
	 * the requested listener method
	 * 
	 * @param yearmonth
	 *            int array containing both the year and current month the
	 *            balance is used for
	 * @param listener
	 *            the BalanceListener to be called
	 */
	public static void checkBalanceType(int[] yearmonth, Listeners.BalanceType listener) {
		// 1Balance
		if (PrefUtil.isTrue("balance_type_month", true)) {
			listener.is1MonthBalance(yearmonth);
		}
		// Running Balance
		else {
			// today running balance
			if (PrefUtil.isTrue("balance_type_running_today", false)) {
				Calendar now = Calendar.getInstance();
				// Today's running balance applies only to the current month. Other months fall
				// back to the end-of-month running balance.
				if (Cal.isSameMonth(now, yearmonth)) { // current month
					listener.is2TodayRunningBalance();
				} else { // past or future month
					listener.is3MonthRunningBalance(Cal.getEndOfMonth(yearmonth));
				}
			} else { // normal running balance
				listener.is3MonthRunningBalance(Cal.getEndOfMonth(yearmonth));
			}
		}
	}

	/**
	 * Format a long amount to currency string
	 * 
	 * @param amount
	 *            the long correspondent to the amount
	 * @return the formatted string
	 */
	public static String formatCurrency(final long amount) {
		// Amounts are held in cents, so 12345 prints as 123.45 in the current currency format.
		return getNumberFormat().format(amount / 100.0);
	}

	/**
	 * Print a float percentage, rounding to one decimal
	 * 
	 * @param percentage
	 *            the fraction to print as percentage
	 * @return the rounded percentage as string
	 */
	public static String formatPercentage(float percentage) {

		// Scales the fraction to tenths of a percent and truncates. Example: 0.1234 gives 123.4 +
		// 0.5 = 123.9, cast to 123, then 12.3.
		float roundPercent = ((int) (1000.0f * percentage + 0.5f)) / 10f;

		return String.valueOf(roundPercent);
	}

	/**
	 * Freeze the screen orientation of an activity so it wont auto-rotate
	 * 
	 * @param act
	 *            the Activity to be frozen
	 */
	public static void freezeScreenOrientation(Activity act) {
		// Square or undefined orientation is only logged, and the requested orientation stays
		// unchanged.
		int screenOrientation = MDC.getScreenOrientation(act);
		switch (screenOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			MDLog.e(tag, "frozen to portr");
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			MDLog.e(tag, "frozen to land");
			break;

		default:
			MDLog.e(tag, "frozen to whaat?");
			break;
		}

	}

	/**
	 * Get the name of this App.
	 */
	public static String getAppName() {
		return App.getContext().getString(R.string.app_name_free);
	}

	/**
	 * the currently installed version-code
	 */
	public static int getAppVersionCode() {
		// Stays -1 when the app's own package cannot be looked up.
		int result = -1;
		try {
			PackageInfo pInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
			result = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * the currently used version-name
	 */
	public static String getAppVersionName() {
		// Stays "unknown" when the package lookup fails.
		String result = "unknown";
		try {
			PackageInfo pInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
			result = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Get a human-readable date string
	 * 
	 * @param yearmonth
	 *            the selected year & month, as an array
	 * @param format
	 *            the format string
	 * 
	 * @return human-readable date string
	 */
	public static String getDateString(int[] yearmonth, String format) {
		String dateString;

		// A null date means all entries, matching the null that getMonths puts at index 0.
		if (yearmonth == null) {
			dateString = App.getContext().getString(R.string.main_all_entries);
		} else {
			SimpleDateFormat df = new SimpleDateFormat(format);
			Calendar cal = Calendar.getInstance(); // get today's year & month
			// yearmonth[1] is a zero-based Calendar month. The current time of day is kept.
			cal.set(yearmonth[0], yearmonth[1], 1);
			dateString = df.format(cal.getTime());
		}

		return dateString;
	}

	/**
	 * Get a list of months for the date spinner and fill the the two passed
	 * lists with data
	 * 
	 * @param items
	 *            the items to take the date range from
	 * @param dateSpinnerList
	 *            the list to fill (fixed)
	 * @param dateIntArrayList
	 *            the list to fill (fixed)
	 */
	public static void getMonths(final List<Item> items, final List<CharSequence> dateSpinnerList, final List<int[]> dateIntArrayList) {
		// Any null argument returns at once and leaves both lists untouched. An empty items list
		// still yields the all-entries row with a null date.
		if (items == null || dateIntArrayList == null || dateSpinnerList == null) {
			return;
		}

		dateSpinnerList.clear();
		dateIntArrayList.clear();

		if (items.size() > 0) { // can not get min & max if items is empty
			SimpleDateFormat df = new SimpleDateFormat(App.getContext().getString(R.string.date_format_spinner));

			/* earliest date */
			Calendar earliestDate = (Calendar) items.get(items.size() - 1).getCalendar().clone();
			// Only the first and last items are read, so the list must be ordered by date. The
			// swap below accepts either direction.
			Calendar latestDate = (Calendar) items.get(0).getCalendar().clone();

			if (latestDate.before(earliestDate)) {
				Calendar tmp = earliestDate;
				earliestDate = latestDate;
				latestDate = tmp;
			}

			Calendar switchingDate = (Calendar) earliestDate.clone();
			// Day 15 on the end and day 1 on the start keep the latest month inside the before()
			// loop whatever the time of day. Example: items from Jan 20 to Mar 3 give start Jan 1
			// and end Mar 15. Jan, Feb and Mar are added, and Apr 1 stops the loop.
			latestDate.set(Calendar.DAY_OF_MONTH, 15);
			switchingDate.set(Calendar.DAY_OF_MONTH, 1);
			String earliest = df.format(switchingDate.getTime());
			String latest = df.format(latestDate.getTime());

			// fill the two date's lists
			while (switchingDate.before(latestDate)) {
				String addme = df.format(switchingDate.getTime());
				int[] yearmonth = new int[] { switchingDate.get(Calendar.YEAR), switchingDate.get(Calendar.MONTH) };
				dateIntArrayList.add(yearmonth);
				dateSpinnerList.add(addme);

				switchingDate.add(Calendar.MONTH, 1);
			}
		}

		// add the all-entries-item
		dateSpinnerList.add(App.getContext().getResources().getString(R.string.main_all_entries));

		// sort the list again
		Collections.reverse(dateSpinnerList);
		// After both reversals the months run newest first. The all-entries label, appended last,
		// is now first. The null inserted at index 0 below keeps both lists index-aligned and
		// matches the null case of getDateString.
		Collections.reverse(dateIntArrayList);

		// add the null for the all-entries-item
		dateIntArrayList.add(0, null);
	}

	/**
	 * Get the number format.
	 * 
	 * @return the number format
	 */
	public static NumberFormat getNumberFormat() {
		return nf;
	}

	/**
	 * helper to create LayoutParams
	 * 
	 * @return params the LayoutParams
	 */
	public static LinearLayout.LayoutParams getParams(boolean wFull, boolean hFull, int gravity, int mLeft, int mTop, int mRight, int mBottom) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wFull ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, hFull ? LinearLayout.LayoutParams.FILL_PARENT
				: LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(mLeft, mTop, mRight, mBottom);
		params.gravity = gravity;

		return params;
	}

	/**
	 * get a rather random boolean
	 */
	public static boolean getRandomBoolean() {
		Random random = new Random();    
		
		return random.nextBoolean();
	}

	/**
	 * get a rather random color, using a full random method
	 */
	public static int getRandomColor() {
		// Each channel lies in 0 to 254, because random() stays below 1 and the cast truncates.
		return Color.rgb((int) (Math.random() * 255), (int) (Math.random() * 255), (int) (Math.random() * 255));
	}

	/**
	 * Retrieve the screen orientation
	 * 
	 * @param act
	 *            the activity to check orientation of
	 * @return Configuration.ORIENTATION_PORTRAIT,
	 *         Configuration.ORIENTATION_LANDSCAPE or, if undefined the
	 *         Configuration.ORIENTATION_SQUARE
	 */
	public static int getScreenOrientation(Activity act) {

		Display display = act.getWindowManager().getDefaultDisplay();
		int rotation = act.getResources().getConfiguration().orientation;
		// Fallback order: first the configuration, then width compared with height. Equal sides
		// give ORIENTATION_SQUARE.
		if (rotation == Configuration.ORIENTATION_UNDEFINED) {
			Configuration config = act.getResources().getConfiguration();

			rotation = config.orientation;
			if (rotation == Configuration.ORIENTATION_UNDEFINED) {
				if (display.getWidth() == display.getHeight()) {
					rotation = Configuration.ORIENTATION_SQUARE;
				} else {
					if (display.getWidth() < display.getHeight()) {
						rotation = Configuration.ORIENTATION_PORTRAIT;
					} else {
						rotation = Configuration.ORIENTATION_LANDSCAPE;
					}
				}
			}
		}

		return rotation;
	}

	/**
	 * Hide the soft keyboard if desired
	 */
	public static void hideKeyboard(Activity act) {
		// if keyboard popup onStart is allowed, show it
		if (PreferenceManager.getDefaultSharedPreferences(act).getBoolean("form_popup_keyboard", false)) {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// toggleSoftInput flips the current state, so an already visible keyboard would be
				// hidden.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		} else {
			// otherwise it is hidden by default
			act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

	}

	/**
	 * Transform a size to human readable format with one decimal
	 * 
	 * @param bytes
	 *            the space to check
	 * @param si
	 *            use strict SI units with 1000 base
	 * @return human-readable string
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// exp picks the largest unit not above the value. Example: 1536 bytes gives exp 1, printed
		// as "1.5 KiB", or "1.5 kB" with si. Values below one unit, negatives included, print as
		// plain bytes. The six prefixes cover every positive long.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// String.format uses the default locale, so the decimal separator follows it.
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Return whether orientation is saved to change automatically
	 */
	public static boolean isAutoRotationAllowed() {
		return PrefUtil.isTrue("orientation_change_allowed", true);
	}

	/**
	 * Get the rotation of the default display manually.
	 * 
	 * Falls back to the orientation for API < 8
	 * 
	 * @param context the context to get rotation from
	 */
	@SuppressLint("NewApi")
	public static boolean isInLandscapeMode(final Context context) {
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation;
		if (Compatibility.isAtLeastApi(Build.VERSION_CODES.FROYO)) {
			rotation = display.getRotation();
		} else {
			rotation = display.getOrientation();
		}
		// Rotation is relative to the device's natural orientation. getRotation exists from API 8
		// on; older versions use getOrientation.
		return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
	}

	/**
	 * Check whether the phone is currently online
	 * 
	 * @param cContext
	 *            the context to base test with
	 * @return true if online, otherwise false
	 */
	public static boolean isOnline(Context cContext) {
		ConnectivityManager cm = (ConnectivityManager) cContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Having no active network counts as offline.
		return cm.getActiveNetworkInfo() == null ? false : cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * Check whether running in UITread
	 * 
	 * @return true if UITread; otherwise false
	 */
	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * execute global action to do on Configuration-change,
	 * i.e. change screen-rotation
	 */
	public static void onConfigurationChanged(final Activity activity, final Configuration newConfig) {
		// reset the screen orientation if autorotation again allowed
		if (MDC.isAutoRotationAllowed()) {
			// SENSOR hands rotation back to the sensor. Otherwise the value saved by
			// setAutoRotation is reapplied, or portrait if none was saved.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// use saved screen orientation as screen-switching is disabled
		else {
			activity.setRequestedOrientation(PrefUtil.getIntPref("orientation_saved", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
		}
	}

	/**
	 * Parse a date from the given pattern
	 * 
	 * @param pPattern
	 *            the pattern to be used
	 * @param pCal
	 *            the calendar to get data from
	 */
	public static CharSequence parseDate(final String pPattern, final Calendar pCal) {
		// Returns an empty string instead of throwing for a null calendar, a null pattern or an
		// invalid pattern.
		String date = "";
		try {
			SimpleDateFormat df = new SimpleDateFormat(pPattern);
			date = df.format(pCal.getTime());
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return date;
	}

	/**
	 * Convert an amount to rounded cents
	 * 
	 * @param pAmount
	 *            the amount to convert
	 */
	public static int roundToCents(final float pAmount) {
		// Rounds half away from zero. Example: 0.125 gives 12.5 + 0.5, so 13, and -0.125 gives
		// -13. Zero takes the second branch and still yields 0.
		if (pAmount > 0) {
			return (int) ((pAmount * 100) + 0.5);
		} else {
			return (int) ((pAmount * 100) - 0.5);
		}
	}

	/**
	 * send feedback via email
	 * 
	 * @param context
	 *            the context to send email from
	 */
	public static void sendEMail(Context context) {

		/* get Pro version or not */
		String pro = "";
		// The Pro version is detected only by the package name suffix.
		if (context.getPackageName().endsWith(context.getString(R.string.app_package_pro_suffix))) {
			pro = "Pro";
		}

		/* Create the Intent */
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		/* Address */
		final String aEmailList[] = { context.getText(R.string.app_mail_address).toString() };
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		/* Subject */
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "MoneyDroid " + pro + " feedback");

		/* Set the type of e-mail to plain text */
		emailIntent.setType("plain/text");

		/* "Empty" the body */
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

		/* Send it off */
		context.startActivity(emailIntent);
		T.Toast(context, "Email");
	}

	/**
	 * Send the current log via email
	 * 
	 * @param c
	 *            the context to send from
	 */
	public static void sendLog(final Context c) {

		// make status dialog appear
		final int id = WaitDialog.show(c);

		// Zipping and mailing run off the UI thread. The wait dialog is dismissed after the try
		// block, so also when sending fails.
		new Thread(new Runnable() {

			public void run() {
				try {
					// zip and share the log file
					String logPath = ZipUtil.zip(FileManager.copyToPublicCache(MDLog.getLogFile())).getAbsolutePath();

					DbManager dbMgr = new DbManager(c);
					dbMgr.sendFilesViaEmail(new String[] { logPath }, "MoneyDroid logs", c.getText(R.string.prefs_logs_comment_hint).toString(),
							c.getString(R.string.app_mail_address));
				} catch (Exception e) {
					MDLog.e(tag, "could not send log", e);
				}

				WaitDialog.dismiss(id);
			}
		}).start();
	}

	/**
	 * (Dis)allow changing orientation, i.e. screen rotation
	 * 
	 * @param a
	 *            the activity to use
	 * @param allow
	 *            true if allowed, false otherwise
	 */
	public static void setAutoRotation(Activity a, boolean allow) {
		// write prefs
		PrefUtil.setBooleanPref("orientation_change_allowed", allow);

		// remember screen-orientation: user denies rotation
		if (!allow) {
			// Locking rotation stores the current orientation under orientation_saved, as the
			// requested orientation that onConfigurationChanged applies.
			PrefUtil.setIntPref("orientation_saved", a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// user (or we) allow(s) rotation -> invoke onConfigChange to change
		// behavior
		else {
			Configuration c = new Configuration();
			// The empty Configuration only triggers the activity's own handler, so the change
			// applies at once.
			a.onConfigurationChanged(c);
		}
	}

	/**
	 * Set up a calendar reminder for the chosen item
	 * 
	 * @param a
	 *            the activity to be used
	 * @param item
	 *            the MDData item to set up event for
	 * @param reminderOffset
	 *            the offset between date set and the actual reminder date
	 */
	public static void setCalendarReminder(Activity a, Item item, long reminderOffset) {

		Calendar cal = Calendar.getInstance();

		// set time of the event to "now"
		item.getCalendar().set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
		item.getCalendar().set(Calendar.MINUTE, 0);

		long eventStart = item.getCalendar().getTimeInMillis() - reminderOffset;

		// If the reminder would fall in the past, it moves to one day before the item's date, and
		// then to now. Example: the item is tomorrow at 14:00 with a three-day offset. The first
		// try is in the past, the next is today at 14:00, and if it is already 16:00 the event
		// starts now.
		if (eventStart < cal.getTimeInMillis()) { // do not remind in past
			// remind one day before the item's date instead
			eventStart = eventStart + reminderOffset - (24 * 60 * 60 * 1000);
			if (eventStart < cal.getTimeInMillis()) { // still not in future
				eventStart = cal.getTimeInMillis(); // now
			}
		}

		long eventEnd = eventStart + (30 * 60 * 1000); // half an hour (in ms)

		// title: "05.23 payee note"
		String title = String.format(a.getString(R.string.main_calendar_reminder_title), formatCurrency(item.getAmount()),
				item.getPayee().equals("") ? a.getString(R.string.main_calendar_reminder_unknown) : item.getPayee());
		// Payee and note must not be null, since equals is called on them.
		if (!item.getNote().equals("")) {
			title += " (" + item.getNote() + ")";
		}
		String description = a.getString(R.string.main_calendar_reminder_description);

		// add event
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		// Start and end are epoch milliseconds.
		intent.putExtra("beginTime", eventStart);
		intent.putExtra("allDay", false);
		intent.putExtra("endTime", eventEnd);
		intent.putExtra("title", title);
		intent.putExtra("description", description);

		try {
			a.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			T.Toast(a, "Error: no calendar found", true);
		} catch (Exception e) {
			T.Toast(a, "Error: could not add event", true);
		}

	}

	/**
	 * Set the currency code with the actual currently selected code
	 * 
	 * @param context
	 *            the context to get data from
	 */
	public static void setCurrencyCode(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		setCurrencyCode(prefs.getString("currency", "USD"));
	}

	/**
	 * set a (new) currency code
	 * 
	 * @param pStringPref
	 *            in default currency code
	 */
	public static void setCurrencyCode(String pStringPref) {
		try {
			// An unknown code is logged, and the previous currency stays.
			MDC.getNumberFormat().setCurrency(Currency.getInstance(pStringPref));
		} catch (IllegalArgumentException e) {
			MDLog.e(tag, "invalid currency", e);
		}
	}

	/**
	 * Sort a category list according to the user's setting of the evaluation
	 * listing
	 * 
	 * @param context
	 *            the context to read settings from
	 * @param cats
	 *            the list to change
	 */
	public static void sortCategoryList(Context context, List<MDCategory> cats) {

		// SORT BY AMOUNT
		if (PrefUtil.prefEquals("eval_sort_by", "sort_by_amount")) {
			Collections.sort(cats, CategoryComparator.AMOUNT_RISE_COMPARATOR);
		}
		// SORT BY NAME
		else {
			Collections.sort(cats, CategoryComparator.NAME_COMPARATOR);
		}

	}

	/**
	 * Set some default prefs related to locale
	 */
	public static void setLocaleDefaultPrefs() {
		Locale l = Locale.getDefault();

		// GERMANY, FRANCE, ITALY (same settings as germany)
		if (l.equals(Locale.GERMANY) || l.equals(Locale.FRANCE) || l.equals(Locale.ITALY)) {
			PrefUtil.setStringPref("currency", "EUR");
			PrefUtil.setStringPref("date_format", "EEE, dd. MMM");
		}
		// Great Britain
		else if (l.equals(Locale.UK)) {
			PrefUtil.setStringPref("currency", "GBP");
			PrefUtil.setStringPref("date_format", "dd. MMM yy");
		}
	}

	/**
	 * Whether it has been a certain time since last occurrence of feedback
	 * and maybe display feedback
	 */
	public static boolean feedbackPastDelay() {
		// The first call stores now and returns false. After that it returns true once 30 days
		// have passed since the stored time. This method never updates that time again.
		long now = Calendar.getInstance().getTimeInMillis();
		long lastCheck = PrefUtil.getLongPref("feedback_last_check", 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lastCheck);

		boolean result = false;

		if (lastCheck == 0) { // first init, so set to now
			lastCheck = now;
			PrefUtil.setLongPref("feedback_last_check", now);
		}

		else if (now > (lastCheck + App.FEEDBACK_DELAY)) { // 30 days
			MDLog.d(tag, "last feedback check: " + lastCheck + " = " + cal.getTime().toLocaleString());
			result = true;
		}

		return result;
	}


	/**
	 * Navigate the to the market
	 * 
	 * @param mContext the context to use
	 */
	public static void goToMarket(final Context mContext) {
		// If nothing handles the market scheme, startActivity throws ActivityNotFoundException.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getApplicationContext().getPackageName()));
		mContext.startActivity(goToMarket);
	}

	/**
	 * Navigate the Market to get "Moneydroid Pro"
	 */
	public static void goToProMarket(final Context c) {

		Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.getString(R.string.app_package_pro)));
		c.startActivity(goToMarket);
	}
	
	public static boolean isActivityContext(final Context mContext) {
		// check if the context is Activity or not
		return mContext instanceof Activity;
	}
}
