/*
 * Drives the main screen and its entry form through Robolectric the way a user would, then checks
 * both the database rows and the texts shown on screen. put() seeds rows directly, open() starts
 * MoneyDroid and keeps its controller and list, form() builds the FormActivity from the intent
 * that main started last, and save() submits that form and hands its result back to main by hand.
 * The order open → form → save matters, because save() reuses the intent stored by form(). Actions
 * gated by pro must first show the Get-Pro dialog; the code behind the check is then reached by
 * calling openForm or MDC directly.
 */
package com.dalrevio.moneydroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.AppTestBase;
import com.dalrevio.moneydroid.beans.Cycle;
import com.dalrevio.moneydroid.beans.Item;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.util.Cal;
import com.dalrevio.moneydroid.util.MDC;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** The jobs of the main screen, each started where a user starts it */
public class EntriesTest extends AppTestBase {

	/**
	 * Set by open(); every helper that reads the screen needs open() to have run first.
	 */
	private MoneyDroid main;
	private ListView list;
	/**
	 * The intent of the form that is currently open; save() needs it to route the result back to
	 * main.
	 */
	private Intent started;
	private ActivityController<MoneyDroid> controller;

	/** Writes an entry of category 1 (Food) straight into the database */
	private static long put(int account, long amount, String note, long time) {
		ContentValues cv = new ContentValues();
		cv.put("account_id", account);
		cv.put("category_id", 1);
		cv.put("amount", amount);
		cv.put("note", note);
		cv.put("payee", "");
		cv.put("is_paid", 1);
		cv.put("is_transfer", 0);
		cv.put("time", time);
		return App.getDbHelper().insertItem(cv);
	}

	/** Starts the main screen on the entries written so far */
	private void open() {
		// ACTION_MAIN starts the activity as the launcher would; waitForLoad lets the first load
		// of entries finish before the list is read.
		controller = Robolectric.buildActivity(MoneyDroid.class, new Intent(Intent.ACTION_MAIN)).setup();
		waitForLoad();
		main = controller.get();
		// Dismisses the dialogs that appear on first start, so they do not cover what the tests
		// look at later.
		dismissDialogs();
		list = (ListView) main.findViewById(R.id.main_items_lv);
	}

	private List<Item> items() {
		return App.getDbHelper().getItems();
	}

	private List<String> screen() {
		return texts(main.getWindow().getDecorView());
	}

	/** Opens the form that main has just started */
	private FormActivity form() {
		// Keeps the intent in started so that save() can hand the result back against it.
		started = shadowOf(main).getNextStartedActivity();
		FormActivity f = Robolectric.buildActivity(FormActivity.class, started).setup().get();
		waitForLoad();
		dismissDialogs();
		return f;
	}

	/**
	 * The index matches the digit, so DIGITS[c - '0'] finds the button for each character.
	 */
	private static final int[] DIGITS = {R.id.dialog_numbers_bt0, R.id.dialog_numbers_bt1, R.id.dialog_numbers_bt2,
			R.id.dialog_numbers_bt3, R.id.dialog_numbers_bt4, R.id.dialog_numbers_bt5, R.id.dialog_numbers_bt6,
			R.id.dialog_numbers_bt7, R.id.dialog_numbers_bt8, R.id.dialog_numbers_bt9};

	/** Taps the form's amount field and types the digits on NumbersDialog */
	private static void amount(FormActivity f, String digits) {
		// Digits are whole currency units: typing "12" gives $12.00, which is saved as 1200 cents.
		f.findViewById(R.id.form_amount_et).performClick();
		numbers(digits);
	}

	/** Types the digits on the NumbersDialog that is showing and taps OK */
	private static void numbers(String digits) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Clears first, so a value already in the field is not extended by the new digits.
		d.findViewById(R.id.dialog_numbers_clear_bt).performClick();
		for (char c : digits.toCharArray()) {
			// Any character other than 0 to 9 falls outside the array and throws.
			d.findViewById(DIGITS[c - '0']).performClick();
		}
		d.findViewById(R.id.dialog_numbers_ok_bt).performClick();
	}

	/** Taps Add or Update and hands the form's result back to main */
	private void save(FormActivity f) {
		f.findViewById(R.id.form_submit_bt).performClick();
		waitForLoad();
		// A successful submit finishes the form; an invalid one would leave it open and fail here.
		assertTrue(f.isFinishing());
		// The two activities were built separately, so the form's result code and intent are
		// passed to main by hand, and main then reloads.
		shadowOf(main).receiveResult(started, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		waitForLoad();
	}

	private void longPress(int position) {
		// true means the long press was consumed, which here opens main's action mode on that row.
		assertTrue(list.getChildAt(position).performLongClick());
	}

	/** Taps an item of the open action mode */
	private void action(int id) {
		// Runs the menu item with this numeric id in the action mode, as a tap would, then idles
		// so that its handler finishes.
		assertTrue(main.mActionMode.getMenu().performIdentifierAction(id, 0));
		idle();
	}

	private static void clickLatest(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		waitForLoad();
	}

	/** The tap met the pro check: the Get-Pro dialog shows */
	private void assertGetPro() {
		// Checks the latest dialog only: it must still be showing and must contain the pro-needed
		// text.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing() && texts(d.getWindow().getDecorView()).contains(main.getString(R.string.global_pro_needed)));
		dismissDialogs();
	}

	@Test
	public void browseMonthsByListAndSwipeWithRunningBalance() {
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		put(1, 2000, "salary", System.currentTimeMillis());
		put(1, -500, "rent", last.getTimeInMillis());
		App.getPrefs().edit().putBoolean("balance_type_month", false).commit();
		open();
		// With entries in this month and the last, the month list has three items; index 2 is last
		// month.
		assertEquals(3, main.getActionBar().getNavigationItemCount());
		main.getActionBar().setSelectedNavigationItem(2);
		waitForLoad();
		assertEquals(1, list.getCount());
		// Last month holds only rent, so the total is -$5.00.
		assertEquals(" -$5.00", text(main, R.id.main_total));
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k <= 5; k++) {
			// Action 0 is ACTION_DOWN, 1 is ACTION_UP and 2 is ACTION_MOVE; x goes from 300 down
			// to 50 in 10 ms steps, a leftward swipe.
			main.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, k == 0 ? 0 : k == 5 ? 1 : 2, 300 - k * 50, 300, 0));
		}
		waitForLoad();
		// The swipe moves to index 1, this month, which holds salary and not rent.
		assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
		assertTrue(screen().toString(), screen().contains("salary") && !screen().contains("rent"));
		assertEquals("$20.00", text(main, R.id.main_in));
		// balance_type_month is false, so the total is a running one: -5.00 from last month plus
		// 20.00 salary gives $15.00.
		assertEquals(" $15.00", text(main, R.id.main_total));
	}

	@Test
	public void addEntryThroughTheForm() {
		put(1, 2000, "salary", System.currentTimeMillis());
		open();
		shadowOf(main).clickMenuItem(R.id.menu_add);
		FormActivity f = form();
		amount(f, "12");
		// The sign button turns the $12 into an expense, -1200 cents.
		f.findViewById(R.id.form_sign_bt).performClick();
		((Spinner) f.findViewById(R.id.form_category_sp)).setSelection(1);
		Spinner account = (Spinner) f.findViewById(R.id.form_account_sp);
		account.setSelection(1);
		((EditText) f.findViewById(R.id.form_payee_actv)).setText("Baker");
		((EditText) f.findViewById(R.id.form_note_actv)).setText("bread");
		// Unticks paid, so the new entry is saved as open.
		f.findViewById(R.id.form_paid_cb).performClick();
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		shadowOf(f).clickMenuItem(R.id.menu_date);
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), last.get(Calendar.DAY_OF_MONTH));
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForLoad();
		// The account id is read before saving, because the form's spinner is gone once the result
		// is handed back.
		int accountId = ((MDAccount) account.getSelectedItem()).getId();
		save(f);
		// The new entry is second in getItems here, after the salary row written earlier.
		Item i = items().get(1);
		assertEquals(-1200, i.getAmount());
		assertEquals("Baker", i.getPayee());
		assertEquals("bread", i.getNote());
		assertTrue(!i.isPaid());
		assertEquals(accountId, i.getAccountId());
		assertEquals(last.get(Calendar.MONTH), i.getCalendar().get(Calendar.MONTH));
		assertEquals(1, list.getCount());
		assertTrue(screen().toString(), screen().contains("-$12.00") && screen().contains(i.getCategory().getName()));
		assertEquals(" -$12.00", text(main, R.id.main_total));
		// Saving an entry dated last month switches main to that month at index 2, where it is the
		// only row.
		assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void editEntryByTappingItsRow() {
		put(1, -500, "bread", System.currentTimeMillis());
		open();
		// Tapping a row opens the form in edit mode, prefilled with that row's amount and note.
		list.performItemClick(list.getChildAt(0), 0, 0);
		FormActivity f = form();
		assertEquals("$5.00", text(f, R.id.form_amount_et));
		assertEquals("bread", text(f, R.id.form_note_actv));
		((EditText) f.findViewById(R.id.form_note_actv)).setText("rolls");
		save(f);
		assertEquals("rolls", items().get(0).getNote());
		// Still one row: saving from an edit form updates the entry instead of adding one.
		assertEquals(1, items().size());
		assertTrue(screen().toString(), screen().contains("rolls"));
	}

	@Test
	public void cloneAndDeleteFromTheActionMode() {
		put(1, -500, "bread", System.currentTimeMillis());
		open();
		longPress(0);
		// This action leads to a form that, once saved, adds a copy of the row with the same
		// amount.
		action(3);
		save(form());
		assertEquals(2, items().size());
		assertEquals(-500, items().get(1).getAmount());
		assertEquals(2, list.getCount());
		longPress(0);
		action(1);
		// This action asks for confirmation first; the positive button deletes the row, and the #:
		// counter drops back to 1.
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, items().size());
		assertEquals(1, list.getCount());
		assertEquals("#: 1", text(main, R.id.main_number));
	}

	@Test
	public void markOpenThenPaid() {
		put(1, -500, "bread", System.currentTimeMillis());
		open();
		longPress(0);
		// As the assertions show, action 6 marks the row open and shows the open icon, and action
		// 7 marks it paid again and hides the icon.
		action(6);
		waitForLoad();
		assertTrue(!items().get(0).isPaid());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.list_item_open_icon).getVisibility());
		longPress(0);
		action(7);
		waitForLoad();
		assertTrue(items().get(0).isPaid());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.list_item_open_icon).getVisibility());
	}

	@Test
	public void transferWritesTwoRowsAndRefusesTheSameAccount() {
		open();
		shadowOf(main).clickMenuItem(R.id.menu_transfer);
		FormActivity f = form();
		amount(f, "30");
		Spinner from = (Spinner) f.findViewById(R.id.form_account_sp);
		Spinner to = (Spinner) f.findViewById(R.id.form_transfer_account_sp);
		to.setSelection(from.getSelectedItemPosition());
		// Submitting with the same account on both sides is refused with a toast, and nothing is
		// written.
		f.findViewById(R.id.form_submit_bt).performClick();
		assertEquals(f.getString(R.string.form_transfer_different), ShadowToast.getTextOfLatestToast());
		assertEquals(0, items().size());
		// Picks whichever of the first two positions differs from the source account.
		to.setSelection(from.getSelectedItemPosition() == 0 ? 1 : 0);
		idle();
		save(f);
		assertEquals(2, items().size());
		long sum = 0;
		for (MDAccount a : App.getDbHelper().getAccounts(null, null, true)) {
			sum += Math.abs(a.getTotal());
			// Each account ends at 0 or at ±3000 cents; the source and target together sum to 6000
			// in absolute value.
			assertTrue(a.getTotal() == 0 || Math.abs(a.getTotal()) == 3000);
		}
		assertEquals(6000, sum);
		assertEquals(2, list.getCount());
		assertTrue(screen().toString(), screen().contains("-$30.00") && screen().contains("$30.00"));
	}

	/** Adds a monthly cycle of three entries through the form's repeat box */
	private FormActivity cycleForm(String note) {
		shadowOf(main).clickMenuItem(R.id.menu_add);
		FormActivity f = form();
		amount(f, "100");
		f.findViewById(R.id.form_repeat_cb).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Ticking repeat opens the cycle dialog, and the spinners below are set on it.
		assertTrue(d.isShowing());
		((Spinner) d.findViewById(R.id.dialog_cycle_period_sp)).setSelection(3);
		((Spinner) d.findViewById(R.id.dialog_cycle_repeat_sp)).setSelection(2);
		// Lets the spinner selection listeners run before Set reads their values.
		idle();
		d.findViewById(R.id.dialog_cycle_set_bt).performClick();
		((EditText) f.findViewById(R.id.form_note_actv)).setText(note);
		return f;
	}

	@Test
	public void recurringEntryWritesOneRowPerPeriod() {
		open();
		save(cycleForm("Rent"));
		List<Item> all = items();
		assertEquals(3, all.size());
		assertEquals("Rent", all.get(0).getCycleName());
		// getItems returns the newest row first, so get(2) is the first period; adding two months
		// must land in the month of get(0).
		Calendar first = all.get(2).getCalendar();
		first.add(Calendar.MONTH, 2);
		assertEquals(first.get(Calendar.MONTH), all.get(0).getCalendar().get(Calendar.MONTH));
		// The three rows span three months, so the month list grows to four items.
		assertEquals(4, main.getActionBar().getNavigationItemCount());
		assertTrue(screen().toString(), screen().contains("Rent #1/3"));
	}

	@Test
	public void recurringEntryWithoutNameIsRefused() {
		open();
		FormActivity f = cycleForm("");
		f.findViewById(R.id.form_submit_bt).performClick();
		idle();
		// An empty note is refused with a dialog explaining that the note names the cycle; the
		// form stays open and nothing is written.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString()
				.contains("The note is the name of the cycle."));
		assertTrue(!f.isFinishing());
		assertEquals(0, items().size());
	}

	@Test
	public void editCycleIsProAndUpdatesItsEntriesBehindTheCheck() {
		open();
		save(cycleForm("Rent"));
		longPress(0);
		// This action on a cycle row hits the pro check; openForm below, with the oldest row's id
		// and mode 12, is the path behind the check.
		action(4);
		assertGetPro();
		main.openForm(items().get(2).getId(), 12);
		FormActivity f = form();
		amount(f, "80");
		f.findViewById(R.id.form_submit_bt).performClick();
		// Submitting an edit to a cycle asks how to apply it; the neutral button is the choice
		// that updates every entry, as the following loop proves.
		clickLatest(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(f.isFinishing());
		shadowOf(main).receiveResult(started, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		waitForLoad();
		for (Item i : items()) assertEquals(8000, Math.abs(i.getAmount()));
		// Every row becomes 8000 cents in size, and this month's row shows as $80.00.
		assertEquals(" $80.00", text(main, R.id.main_total));
	}

	@Test
	public void cloneCycleIsProAndAddsACopyBehindTheCheck() {
		open();
		FormActivity expense = cycleForm("Rent");
		// Makes the cycle an expense, so every row is -10000.
		expense.findViewById(R.id.form_sign_bt).performClick();
		save(expense);
		longPress(0);
		action(14);
		assertGetPro();
		// The clone form opens from the newest row with repeat already ticked; saving it writes a
		// second set of three rows, six in all, two of them in this month.
		main.openForm(items().get(0).getId(), 17);
		FormActivity f = form();
		assertTrue(((CheckBox) f.findViewById(R.id.form_repeat_cb)).isChecked());
		dismissDialogs();
		save(f);
		assertEquals(6, items().size());
		assertEquals(2, list.getCount());
		for (Item i : items()) assertEquals(-10000, i.getAmount());
	}

	@Test
	public void cloneCycleKeepsABiweeklyRate() {
		open();
		shadowOf(main).clickMenuItem(R.id.menu_add);
		FormActivity f = form();
		amount(f, "100");
		f.findViewById(R.id.form_repeat_cb).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.dialog_cycle_period_sp)).setSelection(3);
		// Idles after the period choice so that the rate spinner has been refreshed before it is
		// set.
		idle();
		((Spinner) d.findViewById(R.id.dialog_cycle_rate_sp)).setSelection(2);
		idle();
		d.findViewById(R.id.dialog_cycle_set_bt).performClick();
		((EditText) f.findViewById(R.id.form_note_actv)).setText("Rent");
		save(f);
		main.openForm(items().get(0).getId(), 17);
		save(form());
		// The clone through openForm mode 17 must carry over the month period and the two-week
		// rate to the second cycle.
		assertEquals(2, App.getDbHelper().getCycleMap().size());
		for (Cycle c : App.getDbHelper().getCycleMap().values()) {
			assertEquals(Calendar.MONTH, c.getPeriodUnit());
			assertEquals(Calendar.WEEK_OF_YEAR, c.getRatePeriodUnit());
			assertEquals(2, c.getRatePeriodAmount());
		}
	}

	@Test
	public void batchDeleteRemovesTheTickedRows() {
		long now = System.currentTimeMillis();
		put(1, -100, "a", now);
		put(1, -200, "b", now - 1000);
		put(1, -300, "c", now - 2000);
		open();
		longPress(0);
		// As the assertions show, action 10 keeps the action mode open to tick rows, and action 11
		// deletes the ticked rows after a confirmation.
		action(10);
		assertTrue(main.mActionMode != null);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Rows are newest first, so positions 0 and 2 are a and c, which leaves b and a total of
		// -$2.00.
		list.performItemClick(list.getChildAt(2), 2, 0);
		waitForLoad();
		action(11);
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, items().size());
		assertEquals("b", items().get(0).getNote());
		assertEquals(1, list.getCount());
		assertEquals(" -$2.00", text(main, R.id.main_total));
	}

	@Test
	public void batchEditIsProAndWritesTheTickedFieldsBehindTheCheck() {
		long now = System.currentTimeMillis();
		put(1, -100, "a", now);
		put(1, -200, "b", now - 1000);
		open();
		longPress(0);
		action(10);
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 0);
		waitForLoad();
		action(9);
		assertGetPro();
		// Reached after the pro check; only fields whose batch box is ticked are written, so the
		// note becomes shop while the amounts still sum to -300.
		main.openForm(items().get(0).getId(), 10);
		FormActivity f = form();
		f.findViewById(R.id.form_batch_note_cb).performClick();
		((EditText) f.findViewById(R.id.form_note_actv)).setText("shop");
		save(f);
		for (Item i : items()) assertEquals("shop", i.getNote());
		assertEquals(-300, items().get(0).getAmount() + items().get(1).getAmount());
		assertTrue(screen().toString(), screen().contains("shop"));
	}

	@Test
	public void searchShowsMatchingRowsUntilBack() {
		long now = System.currentTimeMillis();
		put(1, -100, "bread", now);
		put(1, -200, "milk", now - 1000);
		open();
		shadowOf(main).clickMenuItem(R.id.menu_search);
		Intent search = new Intent(Intent.ACTION_SEARCH);
		search.putExtra(SearchManager.QUERY, "milk");
		Bundle appData = new Bundle();
		appData.putIntArray(MoneyDroid.INTENT_EXTRA_SEARCHDATE, Cal.getDateArray(Calendar.getInstance()));
		search.putExtra(SearchManager.APP_DATA, appData);
		// Search arrives as a new intent on the running activity, with the query and today's date
		// array in its app data.
		controller.newIntent(search);
		waitForLoad();
		assertEquals(1, list.getCount());
		assertTrue(screen().toString(), screen().contains("milk") && !screen().contains("bread"));
		// The title shows the query in quotes while results are shown; back returns to both rows.
		assertEquals("\"milk\"", main.getActionBar().getTitle());
		main.onBackPressed();
		waitForLoad();
		assertEquals(2, list.getCount());
	}

	@Test
	public void amountFilterShowsOnlyRowsInRange() {
		long now = System.currentTimeMillis();
		put(1, -500, "a", now);
		put(1, -2500, "b", now - 1000);
		put(1, 10000, "c", now - 2000);
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		put(1, -800, "d", last.getTimeInMillis());
		open();
		shadowOf(main).clickMenuItem(R.id.menu_amountFilter);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.dialog_amountFilter_from_cb).performClick();
		d.findViewById(R.id.dialog_amountFilter_from_et).performClick();
		// Rows are compared by size: of 5, 25 and 100, only the -$25.00 row lies between 10 and
		// 50, while last month's row stays in the database but off screen.
		numbers("10");
		d.findViewById(R.id.dialog_amountFilter_to_cb).performClick();
		d.findViewById(R.id.dialog_amountFilter_to_et).performClick();
		numbers("50");
		d.findViewById(R.id.dialog_amountFilter_ok_bt).performClick();
		waitForLoad();
		assertEquals(1, list.getCount());
		assertTrue(screen().toString(), screen().contains("-$25.00"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_amount_funnel_iv).getVisibility());
		assertEquals(4, items().size());
		// The month's total follows the filter through a month change and back
		main.getActionBar().setSelectedNavigationItem(2);
		waitForLoad();
		main.getActionBar().setSelectedNavigationItem(1);
		waitForLoad();
		main.onBackPressed();
		waitForLoad();
		// After back, all three rows of this month show, and the total is 100.00 - 5.00 - 25.00 =
		// $70.00.
		assertEquals(3, list.getCount());
		assertEquals(" $70.00", text(main, R.id.main_total));
	}

	@Test
	public void balanceOnADateShowsTheRunningBalanceOfThatDay() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -5);
		put(1, 2000, "pay", c.getTimeInMillis());
		put(1, -500, "bread", System.currentTimeMillis());
		open();
		shadowOf(main).clickMenuItem(R.id.menu_customBalance);
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The date picked is three days ago: it includes the pay of five days ago and excludes
		// today's bread, so the balance is $20.00.
		c.add(Calendar.DATE, 2);
		dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("$20.00"));
	}

	@Test
	public void calendarReminderIsProAndOpensTheCalendarBehindTheCheck() {
		put(1, -500, "bread", System.currentTimeMillis());
		open();
		longPress(0);
		action(8);
		assertGetPro();
		// The reminder is set directly with a three-day offset and must start a calendar
		// ACTION_EDIT whose title holds the amount and the note.
		MDC.setCalendarReminder(main, items().get(0), Cal.getDaysInMillis(3));
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, i.getAction());
		assertEquals("vnd.android.cursor.item/event", i.getType());
		assertTrue(i.getStringExtra("title"), i.getStringExtra("title").contains("-$5.00") && i.getStringExtra("title").contains("bread"));
	}
	@Test
	public void monthlyCycleFromThe31stKeepsTheMonthEnds() {
		open();
		Calendar start = Calendar.getInstance();
		start.set(2025, Calendar.JANUARY, 31, 13, 0);
		ContentValues form = new ContentValues();
		form.put("time", start.getTimeInMillis());
		form.put("category_id", 1);
		form.put("account_id", 1);
		form.put("amount", -5000);
		form.put("payee", "");
		ContentValues cycle = new ContentValues();
		cycle.put("cycle_name", "Rent");
		cycle.put("category_id", 1);
		for (String k : new String[] {"period_amount", "rate_period_amount"}) cycle.put(k, 1);
		for (String k : new String[] {"period_unit", "rate_period_unit"}) cycle.put(k, Calendar.MONTH);
		cycle.put("repeat", 4);
		// Writes a monthly cycle of four rows, starting on the 31st, straight through the database
		// helper.
		App.getDbHelper().insertCycle(main, form, cycle, null);
		waitForLoad();
		String days = "";
		for (Item i : items()) days += i.getCalendar().get(Calendar.DAY_OF_MONTH) + "/" + i.getAmount() + " ";
		// Read newest first, the rows fall on the 30th, 31st, 28th and 31st: each month's day is
		// cut to its length, and the March row returns to the 31st, so each row is counted from
		// the start day and not from the previous row.
		assertEquals("30/-5000 31/-5000 28/-5000 31/-5000 ", days);
	}

	@Test
	public void reloadLeavesTheScreenFreeWhileTheDatabaseIsBusy() throws Exception {
		open();
		shadowOf(main).clickMenuItem(R.id.menu_accounts);
		final Intent filter = shadowOf(main).getNextStartedActivity();
		// The writer thread is joined later; the OK result from the accounts screen must return
		// within 1000 ms while it runs, and the late row must appear once the load completes.
		Thread writer = holdDatabase(new Runnable() {
			@Override
			public void run() {
				put(1, -700, "late", System.currentTimeMillis());
			}
		}, 2000);
		long ms = millis(new Runnable() {
			@Override
			public void run() {
				shadowOf(main).receiveResult(filter, Activity.RESULT_OK, null);
			}
		});
		assertTrue("the reload waited " + ms + " ms for the database", ms < 1000);
		writer.join();
		waitForLoad();
		assertTrue(screen().toString(), screen().contains("late"));
	}

	@Test
	public void formKeepsItsViewsThroughAConfigurationChange() {
		open();
		shadowOf(main).clickMenuItem(R.id.menu_add);
		FormActivity f = form();
		amount(f, "12");
		// Passes a copy of the current configuration; the typed amount must survive and still be
		// saved as 1200 cents.
		f.onConfigurationChanged(new Configuration(f.getResources().getConfiguration()));
		assertEquals("$12.00", text(f, R.id.form_amount_et));
		save(f);
		assertEquals(1200, items().get(0).getAmount());
	}
}
