/*
 * Exercises the evaluation screen end to end under Robolectric with native graphics. open inserts
 * six entries placed relative to the current month, starts MoneyDroid and reaches
 * EvaluationActivity through its menu, so every expected total follows from those amounts, stored
 * in cents and shown in dollars. Pro actions are either checked to show the Get Pro dialog or
 * reached through behindProCheck, which calls the private method behind the check by reflection.
 * The screen's text is read from the eval_ll_charts column as a flat list. Period, swipe, filter
 * and preference changes are fed back through the activity's touch and result paths before that
 * text is compared.
 */
package com.dalrevio.moneydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.AccountFilterActivity;
import com.dalrevio.moneydroid.activities.CategoryFilterActivity;
import com.dalrevio.moneydroid.activities.EvaluationActivity;
import com.dalrevio.moneydroid.activities.MoneyDroid;
import com.dalrevio.moneydroid.activities.Preferences;
import com.dalrevio.moneydroid.util.Cal;
import com.dalrevio.moneydroid.util.SimpleGestureFilter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * EvaluationActivity opened from MoneyDroid's menu_evaluation, over entries in four categories
 * and two accounts this month and two entries last month.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvaluationActivityTest extends AppTestBase {

	/**
	 * The MoneyDroid that launched the evaluation; kept to receive EvaluationActivity's result and
	 * to switch its navigation.
	 */
	MoneyDroid main;
	/**
	 * The intent MoneyDroid started, reused to open a fresh evaluation screen and to match results
	 * sent back to MoneyDroid.
	 */
	Intent evalIntent;
	/**
	 * Default-locale format giving the yyyy-MM-dd dates the titles are expected to show.
	 */
	static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd");

	/** A day at noon, months on from now (negative: back) */
	static Calendar day(int months, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// Starting from day 1 makes the month step independent of today's day: on the 31st, day(1,
		// 5) goes to the 1st, then the 1st of next month, then the 5th.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, months);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		// Only the hour is fixed; minutes, seconds and milliseconds stay those of now, which the
		// day-level formatting ignores.
		c.set(Calendar.HOUR_OF_DAY, 12);
		return c;
	}

	/**
	 * Inserts a row straight into the database; amount is in cents, so -4500 shows as -$45.00.
	 */
	static void entry(int account, int category, long amount, int months, int dayOfMonth) {
		ContentValues v = new ContentValues();
		v.put("account_id", account);
		v.put("category_id", category);
		v.put("amount", amount);
		v.put("time", day(months, dayOfMonth).getTimeInMillis());
		App.getDbHelper().insertItem(v);
	}

	/** Food 1, Phone 2, Salary 3, Rent 4; account 1 Cash, 2 Credit card */
	EvaluationActivity open() {
		// This month: expenses 45 + 20 + 900 = $965.00 and income $3,000.00, total $2,035.00. Last
		// month: food -$10.00 and salary $2,500.00, total $2,490.00. Both months: $4,525.00.
		entry(1, 1, -4500, 0, 1);
		entry(1, 2, -2000, 0, 2);
		entry(1, 3, 300000, 0, 1);
		entry(2, 4, -90000, 0, 3);
		entry(1, 1, -1000, -1, 5);
		entry(1, 3, 250000, -1, 1);
		main = startMain();
		// Clears MoneyDroid's start-up dialogs, so the latest dialog seen later belongs to the
		// evaluation screen.
		dismissDialogs();
		return evaluate();
	}

	/** MoneyDroid's menu_evaluation */
	EvaluationActivity evaluate() {
		shadowOf(main).clickMenuItem(R.id.menu_evaluation);
		// getNextStartedActivity also takes the intent off the queue, so each evaluate call gets
		// the one its own click started.
		evalIntent = shadowOf(main).getNextStartedActivity();
		return start(evalIntent);
	}

	static EvaluationActivity start(Intent intent) {
		EvaluationActivity e = Robolectric.buildActivity(EvaluationActivity.class, intent).setup().get();
		waitForLoad();
		dismissDialogs();
		return e;
	}

	static List<String> screen(Activity a) {
		// texts flattens the strings of the view tree in order; the assertions match on the list's
		// toString, which puts ", " between items.
		return texts(a.findViewById(R.id.eval_ll_charts));
	}

	static String month(int months) {
		Calendar end = day(months, 1);
		// From the 1st to the month's real last day, e.g. -01 to -30 for a 30-day month, as the
		// title shows it.
		end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		return ISO.format(day(months, 1).getTime()) + " - " + ISO.format(end.getTime());
	}

	/** Calls what EvaluationActivity calls once App.isProFeatureOrAlert lets a pro job through */
	static void behindProCheck(EvaluationActivity e, String method, Object... args) throws Exception {
		// Calls every declared method with that name and parameter count; invoke unboxes the
		// arguments, so buildCharts receives 1 as an int.
		for (Method m : EvaluationActivity.class.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				m.invoke(e, args);
			}
		}
		waitForLoad();
	}

	/** A fling across the screen, through the activity's dispatchTouchEvent */
	static void swipe(Activity a, float fromX, float toX) {
		// Three events 20 ms apart along y 200 make a horizontal fling; 40 to 280 goes right,
		// which the tests expect to move a month back, and 280 to 40 a month on.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		waitForLoad();
	}

	/** The whole chart column, also the part below the screen's edge, as a PNG under target/ */
	static void png(Activity a, String name) throws Exception {
		Start.writePng(a.findViewById(R.id.eval_ll_charts), new File("target/" + name));
	}

	/** Taps the list row that shows the name, as a filter screen's user does */
	static void tapRow(ListActivity f, String name) {
		for (int i = 0; i < f.getListAdapter().getCount(); i++) {
			// Reads all texts of the row the adapter builds and clicks every row whose text
			// contains the name.
			if (texts(f.getListAdapter().getView(i, null, f.getListView())).toString().contains(name)) {
				f.getListView().performItemClick(null, i, i);
			}
		}
	}

	static String dialogText() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
	}

	@Test
	public void pieChartShowsTheMonthPerCategorySortedByAmount() throws Exception {
		// Set before open so the first build already sorts by amount.
		App.getPrefs().edit().putString("eval_sort_by", "sort_by_amount").commit();
		EvaluationActivity e = open();
		assertEquals(month(0), e.getTitle().toString());
		String s = screen(e).toString();
		// Shares of the $965.00 expenses: 900/965 = 93.3%, 45/965 = 4.7%, 20/965 = 2.1%.
		assertTrue(s, s.startsWith("[Expenses,  ,  1x Rent,  -$900.00,  (93.3%),  ,  1x Food,  -$45.00,  (4.7%)"));
		assertTrue(s, s.contains("1x Phone,  -$20.00,  (2.1%)"));
		assertTrue(s, s.contains("-$965.00, Income,  ,  1x Salary,  $3,000.00,  (100.0%), +$3,000.00, Total,  ,  1x Rent"));
		assertTrue(s, s.endsWith("1x Salary,  $3,000.00,  (100.0%), Total: $2,035.00]"));
		// The pie chart is stored as default_chart 0; the bar test expects 1 after buildCharts(1).
		assertEquals(0, App.getPrefs().getInt("default_chart", -1));
		png(e, "eval_pie.png");

		// With nothing changed, home finishes with RESULT_CANCELED, unlike after a filter change,
		// where RESULT_REFRESH is expected.
		e.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
	}

	@Test
	public void entriesAtTheFirstAndLastMomentOfTheMonthCount() {
		// Two more -$5.00 food entries at the month's very first and last moments; the total drops
		// from $2,035.00 to $2,025.00 only if both are counted.
		Calendar c = Cal.setStartOfMonth(day(0, 1));
		ContentValues v = new ContentValues();
		v.put("account_id", 1);
		v.put("category_id", 1);
		v.put("amount", -500);
		v.put("time", c.getTimeInMillis());
		App.getDbHelper().insertItem(v);
		// The put replaces only the time, so the second row repeats account, category and amount.
		v.put("time", Cal.setEndOfMonth(c).getTimeInMillis());
		App.getDbHelper().insertItem(v);
		EvaluationActivity e = open();
		assertTrue(screen(e).toString(), screen(e).contains("Total: $2,025.00"));
	}

	@Test
	public void proJobsShowTheGetProDialog() {
		EvaluationActivity e = open();
		// All four pro items must leave the Get Pro dialog showing; afterwards no activity has
		// started, the pie total is unchanged and default_chart is still 0, so nothing ran behind
		// the check.
		for (int id : new int[] { R.id.menu_chart_bar, R.id.menu_chart_cashflow, R.id.menu_period, R.id.menu_categories }) {
			shadowOf(e).clickMenuItem(id);
			idle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(dialogText(), dialogText().contains(e.getString(R.string.global_pro_needed)));
			dismissDialogs();
		}
		assertEquals(null, shadowOf(e).getNextStartedActivity());
		assertTrue(screen(e).toString(), screen(e).contains("Total: $2,035.00"));
		assertEquals(0, App.getPrefs().getInt("default_chart", -1));
	}

	@Test
	public void barChartShowsABarPerCategory() throws Exception {
		EvaluationActivity e = open();
		behindProCheck(e, "buildCharts", 1);
		String s = screen(e).toString();
		assertTrue(s, s.startsWith("[Expenses,  Rent [1x], -$900.00 (93.3%),  Food [1x], -$45.00 (4.7%),  Phone [1x], -$20.00 (2.1%)"));
		assertTrue(s, s.contains("Income,  Salary [1x], $3,000.00 (100.0%), +$3,000.00, Total, Salary, Food, Phone, Rent"));
		assertTrue(s, s.endsWith("Total: $2,035.00]"));
		assertEquals(1, App.getPrefs().getInt("default_chart", -1));
		png(e, "eval_bar.png");
	}

	@Test
	public void cashFlowShowsTheMonthsAndMovesWithASwipe() throws Exception {
		EvaluationActivity e = open();
		// Mode 3 is the cash flow; its title runs from the 1st two months back to the end of this
		// month, three months in all.
		behindProCheck(e, "buildCharts", 3);
		Calendar end = day(0, 1);
		end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		assertEquals(ISO.format(day(-2, 1).getTime()) + " - " + ISO.format(end.getTime()), e.getTitle().toString());
		String s = screen(e).toString();
		assertTrue(s, s.contains("Food -$10.00, Salary $2,500.00, $2,490.00"));
		assertTrue(s, s.contains("Food -$45.00, Phone -$20.00, Rent -$900.00, Salary $3,000.00, $2,035.00"));
		// Averages over the three months, the empty one included: salary (0 + 2500 + 3000)/3 =
		// $1,833.33, total (0 + 2490 + 2035)/3 = $1,508.33, food (0 + 10 + 45)/3 = -$18.33.
		assertTrue(s, s.contains("Salary \u00d8: $1,833.33, $1,508.33"));
		assertTrue(s, s.contains("Food \u00d8: -$18.33"));

		swipe(e, 40, 280);
		// The window moves back, so this month's end and its salary leave the screen.
		assertFalse(e.getTitle().toString().endsWith(ISO.format(end.getTime())));
		assertFalse(screen(e).toString(), screen(e).toString().contains("Salary $3,000.00"));
	}

	@Test
	public void cashFlowOfAPeriodWithoutMonthsLetsTheNextPeriodShow() throws Exception {
		EvaluationActivity e = open();
		behindProCheck(e, "buildCharts", 3);
		// The first period ends before it starts, so it holds no month
		for (Calendar[] p : new Calendar[][] { { day(0, 20), day(0, 10) }, { day(-1, 1), day(0, 28) } }) {
			// Opens the period dialog without the pro check; each pass sets both date pickers and
			// confirms.
			behindProCheck(e, "promptPeriodDialog");
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			((DatePicker) d.findViewById(R.id.dialog_period_start_dp)).updateDate(p[0].get(Calendar.YEAR), p[0].get(Calendar.MONTH), p[0].get(Calendar.DAY_OF_MONTH));
			((DatePicker) d.findViewById(R.id.dialog_period_end_dp)).updateDate(p[1].get(Calendar.YEAR), p[1].get(Calendar.MONTH), p[1].get(Calendar.DAY_OF_MONTH));
			d.getButton(Dialog.BUTTON_POSITIVE).performClick();
			waitForLoad();
		}
		String s = screen(e).toString();
		// Showing both salaries proves that the empty first period did not stop the second one
		// from being built.
		assertTrue(s, s.contains("Salary $3,000.00") && s.contains("Salary $2,500.00"));
	}

	@Test
	public void periodCoversTheChosenDaysAndIsRemembered() throws Exception {
		EvaluationActivity e = open();
		behindProCheck(e, "promptPeriodDialog");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// From the 2nd of this month to the 28th of next month: the food and salary entries on the
		// 1st fall outside, while phone (2nd) and rent (3rd) stay in, so rent is 900/920 = 97.8%
		// and the total is -$920.00.
		Calendar from = day(0, 2), till = day(1, 28);
		((DatePicker) d.findViewById(R.id.dialog_period_start_dp)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), 2);
		((DatePicker) d.findViewById(R.id.dialog_period_end_dp)).updateDate(till.get(Calendar.YEAR), till.get(Calendar.MONTH), 28);
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitForLoad();
		String period = ISO.format(from.getTime()) + " - " + ISO.format(till.getTime());
		assertEquals(period, e.getTitle().toString());
		String s = screen(e).toString();
		assertTrue(s, s.contains("1x Rent,  -$900.00,  (97.8%)") && s.contains("Total: -$920.00"));
		assertFalse(s, s.contains("Food") || s.contains("Salary"));
		// Only the day of the stored start is compared; its time of day is not asserted.
		assertEquals(ISO.format(from.getTime()), ISO.format(App.getPrefs().getLong("eval_period_start", 0)));

		App.getPrefs().edit().putBoolean("remember_period", true).commit();
		// With remember_period on, a new screen built from the same intent takes the saved period
		// as its title.
		assertEquals(period, start(evalIntent).getTitle().toString());
	}

	@Test
	public void rememberedPeriodThatHasPassedMovesOnToToday() {
		Calendar past = day(0, 1);
		past.set(2020, Calendar.MARCH, 1);
		// A remembered period from the 1st of one month to the 1st of the next, years back, is
		// expected to move on to begin on the 1st of this month, keep its one-month length, and be
		// stored again.
		App.getPrefs().edit().putBoolean("remember_period", true).putLong("eval_period_start", past.getTimeInMillis()).commit();
		past.set(2020, Calendar.APRIL, 1);
		App.getPrefs().edit().putLong("eval_period_end", past.getTimeInMillis()).commit();
		EvaluationActivity e = open();
		assertEquals(ISO.format(day(0, 1).getTime()) + " - " + ISO.format(day(1, 1).getTime()), e.getTitle().toString());
		assertEquals(ISO.format(day(0, 1).getTime()), ISO.format(App.getPrefs().getLong("eval_period_start", 0)));
	}

	@Test
	public void swipesMoveTheChartsAMonthBackAndOn() {
		EvaluationActivity e = open();
		// Right swipe: last month alone, food -$10.00 as 100% of expenses and total 2500 - 10 =
		// $2,490.00.
		swipe(e, 40, 280);
		assertEquals(month(-1), e.getTitle().toString());
		String s = screen(e).toString();
		assertTrue(s, s.contains("1x Food,  -$10.00,  (100.0%)") && s.endsWith("Total: $2,490.00]"));
		swipe(e, 280, 40);
		assertEquals(month(0), e.getTitle().toString());
		assertTrue(screen(e).contains("Total: $2,035.00"));
	}

	@Test
	public void swipeFromAllEntriesGoesToThisMonth() {
		open();
		// Navigation item 0 makes MoneyDroid show all entries, and the next evaluation screen
		// takes that over, with total 2035 + 2490 = $4,525.00.
		main.onNavigationItemSelected(0, 0);
		EvaluationActivity e = evaluate();
		assertEquals(e.getString(R.string.main_all_entries), e.getTitle().toString());
		assertTrue(screen(e).contains("Total: $4,525.00"));
		swipe(e, 280, 40);
		assertEquals(month(0), e.getTitle().toString());
		assertTrue(screen(e).contains("Total: $2,035.00"));
	}

	@Test
	public void balanceOnADate() {
		EvaluationActivity e = open();
		shadowOf(e).clickMenuItem(R.id.menu_customBalance);
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar last = day(0, 28);
		// Every one of the six entries falls before this month's 28th, giving 452500 cents; the
		// balance is also queried directly to check that the dialog agrees.
		dp.updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), 28);
		dp.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(452500, App.getDbHelper().getRunningBalance(last, true));
		assertTrue(dialogText(), dialogText().contains("Balance on " + ISO.format(last.getTime()) + ":\n$4,525.00"));
	}

	@Test
	public void accountFilterReloadsTheChartsAndMoneyDroid() {
		EvaluationActivity e = open();
		shadowOf(e).clickMenuItem(R.id.menu_accounts);
		// peek leaves the request queued and keeps the intent the result has to be matched
		// against.
		Intent filter = shadowOf(e).peekNextStartedActivityForResult().intent;
		AccountFilterActivity f = Robolectric.buildActivity(AccountFilterActivity.class, filter).setup().get();
		tapRow(f, "Credit card");
		f.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		shadowOf(e).receiveResult(filter, shadowOf(f).getResultCode(), null);
		waitForLoad();
		assertFalse(App.getDbHelper().getAccount(2).isDisplayed());
		String s = screen(e).toString();
		// Without the credit-card rent, expenses are 45 + 20 = $65.00 and the total is 3000 - 65 =
		// $2,935.00.
		assertTrue(s, s.contains("-$65.00") && s.endsWith("Total: $2,935.00]") && !s.contains("Rent"));

		e.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(EvaluationActivity.RESULT_REFRESH, shadowOf(e).getResultCode());
		// RESULT_REFRESH makes MoneyDroid reload; "#: 3" is this month's four entries less the
		// hidden rent.
		shadowOf(main).receiveResult(evalIntent, EvaluationActivity.RESULT_REFRESH, null);
		waitForLoad();
		assertTrue(texts(main.getWindow().getDecorView()).contains("#: 3"));
	}

	@Test
	public void categoryFilterReloadsTheCharts() {
		EvaluationActivity e = open();
		// Built by hand with MoneyDroid's current date, because the category menu item is pro.
		Intent filter = new Intent(e, CategoryFilterActivity.class).putExtra("date", main.getCurrentTableDate());
		e.startActivityForResult(filter, CategoryFilterActivity.REQUEST_CODE);
		CategoryFilterActivity f = Robolectric.buildActivity(CategoryFilterActivity.class, filter).setup().get();
		tapRow(f, "Food");
		// This filter screen is left with the back key rather than home.
		f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(e).receiveResult(filter, shadowOf(f).getResultCode(), null);
		waitForLoad();
		assertEquals(6, App.getDbHelper().getCategories(false, true).size());
		String s = screen(e).toString();
		// Without food, expenses are 20 + 900 = $920.00 and the total is 3000 - 920 = $2,080.00.
		assertTrue(s, s.contains("-$920.00") && s.endsWith("Total: $2,080.00]") && !s.contains("Food"));
		// Back reports RESULT_REFRESH too once a filter has changed.
		e.onBackPressed();
		assertEquals(EvaluationActivity.RESULT_REFRESH, shadowOf(e).getResultCode());
	}

	@Test
	public void preferencesChangeTheSortOrder() {
		EvaluationActivity e = open();
		shadowOf(e).clickMenuItem(R.id.menu_preferences);
		Intent prefs = shadowOf(e).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), prefs.getComponent().getClassName());
		App.getPrefs().edit().putString("eval_sort_by", "sort_by_name").commit();
		// The order is written straight to the preferences; RESULT_PREFS_CHANGED then makes the
		// screen rebuild in name order, Food, Phone, Rent.
		shadowOf(e).receiveResult(prefs, Preferences.RESULT_PREFS_CHANGED, null);
		waitForLoad();
		String s = screen(e).toString();
		assertTrue(s, s.startsWith("[Expenses,  ,  1x Food,  -$45.00,  (4.7%)"));
		assertTrue(s, s.indexOf("1x Phone") < s.indexOf("1x Rent"));
	}

	@Test
	public void rememberedPeriodOverNewYearMovesOnMonthByMonth() {
		// next is 0 before the 14th and 1 from then on, so the expected window runs from the 15th
		// of the month before next to the 14th of next.
		int next = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 14 ? 0 : 1;
		Calendar start = day(next - 1, 15), end = day(next, 14);
		// Mid-December to mid-January, a year back; two where eleven-month steps would land here too
		Calendar past = day(0, 1);
		past.set(end.get(Calendar.YEAR) - (end.get(Calendar.MONTH) == Calendar.NOVEMBER ? 2 : 1), Calendar.JANUARY, 14);
		App.getPrefs().edit().putBoolean("remember_period", true).putLong("eval_period_end", past.getTimeInMillis()).commit();
		// 30 days before 14 January is 15 December, so the stored period runs from mid-December to
		// mid-January.
		past.add(Calendar.DAY_OF_MONTH, -30);
		App.getPrefs().edit().putLong("eval_period_start", past.getTimeInMillis()).commit();
		EvaluationActivity e = open();
		assertEquals(ISO.format(start.getTime()) + " - " + ISO.format(end.getTime()), e.getTitle().toString());
	}

	@Test
	public void chartsAndCashFlowReloadWithoutWaitingForABusyDatabase() throws Exception {
		// Each pass starts a writer through holdDatabase with a -$7.00 food insert and 2000 ms,
		// then times a right swipe, which must take under 1000 ms. Once the writer ends, the new
		// row must show: in pie mode last month's food becomes 10 + 7 = $17.00 over 2 entries, and
		// in cash-flow mode month -4 holds only the new -$7.00.
		final EvaluationActivity e = open();
		// A swipe back shows last month's pie, then the cash flow of the three months before
		String[] shownAfter = { "2x Food,  -$17.00", "Food -$7.00" };
		int[] modes = { 0, 3 }, months = { -1, -4 };
		for (int k = 0; k < modes.length; k++) {
			behindProCheck(e, "buildCharts", modes[k]);
			final int month = months[k];
			Thread writer = holdDatabase(new Runnable() {
				@Override
				public void run() {
					entry(1, 1, -700, month, 6);
				}
			}, 2000);
			long ms = millis(new Runnable() {
				@Override
				public void run() {
					e.onSwipe(SimpleGestureFilter.SWIPE_RIGHT);
				}
			});
			assertTrue("mode " + modes[k] + " waited " + ms + " ms for the database", ms < 1000);
			writer.join();
			waitForLoad();
			assertTrue(screen(e).toString(), screen(e).toString().contains(shownAfter[k]));
		}
	}
}
