/*
 * Drives the account, category and budget screens and the account and category filters through
 * menu clicks, list taps, action modes and dialogs. Each test checks both the rows shown and the
 * data read back from DbHelper. The helpers chain activities the way the system would: next builds
 * the activity the previous one asked to start, and back hands the finished child's result to its
 * parent, so each next is paired with one back after the child finishes. Entries are inserted
 * straight through DbHelper with signed amounts in cents, so -1250 shows as -$12.50.
 */
package com.dalrevio.moneydroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.*;
import com.dalrevio.moneydroid.beans.Budget;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.db.DbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

/** Accounts, categories, budgets and the two filters, each started from the menu a user taps */
public class ManageTest extends AppTestBase {

	DbHelper db() {
		return App.getDbHelper();
	}

	/** Starts the activity that from has just started, as the phone does */
	<T extends Activity> T next(Activity from, Class<T> cls) {
		// peekNextStartedActivity leaves the intent queued, so back can later consume it and
		// deliver the result under that same intent.
		Intent i = shadowOf(from).peekNextStartedActivity();
		// Fails at once if the click opened a different screen than the test expects.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// The intent is passed to the builder so its extras reach the new activity, and setup
		// drives it through the usual lifecycle up to resumed.
		T a = Robolectric.buildActivity(cls, i).setup().get();
		waitForLoad();
		return a;
	}

	/** Hands the finished child's result back to from */
	void back(Activity from, Activity child) {
		// The child must already have called finish, so its result code and intent are final when
		// read.
		assertTrue(child.isFinishing());
		// getNextStartedActivity removes the intent that next only peeked at, so one started
		// activity delivers exactly one result.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		waitForLoad();
	}

	/** Long-presses row pos and taps the action-mode item id */
	void action(ListView lv, int pos, int id) throws Exception {
		// The long-click listener starts the action mode for that row; pos is passed as both the
		// position and the id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
		// There is no public getter for the action mode, so the activity's class chain is walked
		// up to the first class that declares mActionMode. If no class declares it, getSuperclass
		// reaches null and the loop throws.
		Class<?> c = lv.getContext().getClass();
		while (!hasField(c, "mActionMode")) c = c.getSuperclass();
		Field f = c.getDeclaredField("mActionMode");
		f.setAccessible(true);
		// performIdentifierAction returns false when the menu has no item with that id, so the
		// assertion catches a wrong action constant.
		assertTrue(((ActionMode) f.get(lv.getContext())).getMenu().performIdentifierAction(id, 0));
		idle();
	}

	static boolean hasField(Class<?> c, String name) {
		// Only fields declared by c itself are checked, not inherited ones; the caller does the
		// walk up the hierarchy.
		for (Field f : c.getDeclaredFields()) if (f.getName().equals(name)) return true;
		return false;
	}

	void tap(ListView lv, int pos) {
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		idle();
	}

	void confirm() {
		// Presses the positive button on the most recent alert dialog, which in these tests is the
		// delete confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForLoad();
	}

	long entry(String account, String category, long amount) {
		ContentValues cv = new ContentValues();
		// Account and category names are mapped to ids here, so both names must already exist in
		// the database.
		cv.put("account_id", db().getAccountNameMap().get(account));
		cv.put("category_id", db().getCategoryId(category));
		cv.put("amount", amount);
		// Stamping the entry with the current time puts it in the period the main list shows in
		// these tests.
		cv.put("time", System.currentTimeMillis());
		return db().insertItem(cv);
	}

	String shown(View v) {
		// The list of visible texts is compared through its toString, giving the bracketed,
		// comma-separated form the assertions match.
		return texts(v).toString();
	}

	FormActivity form(MoneyDroid main) {
		shadowOf(main).clickMenuItem(R.id.menu_add);
		FormActivity form = next(main, FormActivity.class);
		// Dialogs the form shows when it opens are closed so later lookups of the latest dialog
		// find the test's own dialogs.
		dismissDialogs();
		return form;
	}

	/** Taps the colour picker button, then the ring at its right edge (red) and the centre */
	void pickRed(Activity a, int button) {
		a.findViewById(button).performClick();
		idle();
		// The picker view is located by its simple class name anywhere in the latest dialog's view
		// tree.
		View cpv = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ColorPickerView");
		// c is half the width and is used for both coordinates, so the view is treated as square.
		// The first touch, at x = 2c - 10, lands 10 pixels inside the right edge at mid height.
		// For example, a width of 300 gives a touch at (290, 150), then one at the centre (150,
		// 150).
		int c = cpv.getWidth() / 2;
		touch(cpv, MotionEvent.ACTION_DOWN, 2 * c - 10, c);
		touch(cpv, MotionEvent.ACTION_UP, 2 * c - 10, c);
		touch(cpv, MotionEvent.ACTION_DOWN, c, c);
		touch(cpv, MotionEvent.ACTION_UP, c, c);
		idle();
	}

	static void touch(View v, int action, float x, float y) {
		// Both the down time and the event time are 0 and the meta state is 0; only the action and
		// the position vary between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static View find(View v, String cls) {
		// This is a depth-first search in child order. The root is checked first, the first view
		// whose simple class name matches is returned, and null comes back when none matches.
		if (v.getClass().getSimpleName().equals(cls)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null) return f;
			}
		}
		return null;
	}

	MDAccount account(String name) {
		// Returns null when no account has exactly that name, which the delete check relies on
		// with assertNull.
		for (MDAccount a : db().getAccounts(null, null, false)) if (a.getName().equals(name)) return a;
		return null;
	}


	void pressBack(Activity a) {
		// onKeyDown is called directly instead of dispatching the key, so only the activity's own
		// back handling runs; the filter tests expect that handling to set RESULT_OK.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The on/off picture a filter row shows */
	boolean on(ListView lv, int pos, int iv) {
		// The row is looked up by child position, so pos must be a row currently laid out in the
		// list.
		ImageView v = (ImageView) lv.getChildAt(pos).findViewById(iv);
		// The drawable's source resource is compared, so any picture other than btn_on counts as
		// off.
		return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.btn_on;
	}

	MDCategory category(String name) {
		for (MDCategory c : db().getCategories(false)) if (c.getName().equals(name)) return c;
		return null;
	}

	/**
	 * Index i holds the button for digit i, so DIGITS[ch - '0'] maps a digit character to its key.
	 */
	static final int[] DIGITS = { R.id.dialog_numbers_bt0, R.id.dialog_numbers_bt1, R.id.dialog_numbers_bt2,
			R.id.dialog_numbers_bt3, R.id.dialog_numbers_bt4, R.id.dialog_numbers_bt5, R.id.dialog_numbers_bt6,
			R.id.dialog_numbers_bt7, R.id.dialog_numbers_bt8, R.id.dialog_numbers_bt9 };

	/** Taps the field that opens NumbersDialog, clears it, types the digits and taps OK */
	void type(Activity a, int field, String digits) {
		a.findViewById(field).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Clearing first makes the result independent of the field's current value, which the edit
		// step needs when it changes 100 to 50.
		d.findViewById(R.id.dialog_numbers_clear_bt).performClick();
		// digits must contain only 0-9; any other character gives an index outside 0..9 and
		// throws.
		for (char ch : digits.toCharArray()) d.findViewById(DIGITS[ch - '0']).performClick();
		d.findViewById(R.id.dialog_numbers_ok_bt).performClick();
		idle();
	}

	void select(Activity a, int spinner, int pos) {
		((Spinner) a.findViewById(spinner)).setSelection(pos);
		idle();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void accountsAreAddedEditedAndDeletedFromTheForm() throws Exception {
		MoneyDroid main = startMain();
		entry("Cash", "Food", -1250);
		FormActivity form = form(main);
		shadowOf(form).clickMenuItem(R.id.menu_manage_accounts);
		AccountListActivity list = next(form, AccountListActivity.class);
		// The -1250 cent entry shows on the Cash row as -$12.50 together with an entry count of 1.
		assertTrue(shown(list.getListView()).contains("-$12.50, 1x Cash"));
		shadowOf(list).clickMenuItem(R.id.menu_account_list_addAccount);
		AccountActivity acc = next(list, AccountActivity.class);
		((EditText) acc.findViewById(R.id.account_et)).setText("Savings");
		((EditText) acc.findViewById(R.id.account_description_et)).setText("For later");
		// Position 1 of the type spinner is read back below as Bank.
		select(acc, R.id.account_qifType_sp, 1);
		pickRed(acc, R.id.account_colorpicker_ib);
		shadowOf(acc).clickMenuItem(R.id.menu_save);
		back(list, acc);
		MDAccount a = account("Savings");
		// Description, QIF type and colour are joined into one string so a single assertion
		// reports all three; pickRed must have produced Color.RED.
		assertEquals("For later Bank " + Color.RED, a.getDescription() + " " + a.getQifType() + " " + a.getColor());
		assertTrue(shown(list.getListView()).contains("0x Savings, For later"));
		// a tap edits it
		tap(list.getListView(), 3);
		acc = next(list, AccountActivity.class);
		assertEquals("Bank", ((Spinner) acc.findViewById(R.id.account_qifType_sp)).getSelectedItem());
		((EditText) acc.findViewById(R.id.account_et)).setText("Savings box");
		shadowOf(acc).clickMenuItem(R.id.menu_save);
		back(list, acc);
		assertEquals("For later", account("Savings box").getDescription());
		// the action mode deletes Cash with its entry after the confirmation
		action(list.getListView(), 1, AccountListActivity.CONTEXT_MENU_DELETE);
		confirm();
		assertNull(account("Cash"));
		assertEquals(0, db().getItemCount());
		assertEquals("[$0.00, 0x Bank, Bank account, $0.00, 0x Credit card, Credit card account, $0.00, 0x Savings box, For later]",
				shown(list.getListView()));
	}

	@Test
	public void accountFilterHidesAnAccountsEntriesFromTheMainList() throws Exception {
		// The entries are inserted before startMain so that the first load of the main list
		// already holds them.
		entry("Cash", "Food", -1250);
		entry("Bank", "Salary", 300000);
		MoneyDroid main = startMain();
		dismissDialogs();
		assertTrue(shown(main.findViewById(R.id.main_items_lv)).contains("Food"));
		shadowOf(main).clickMenuItem(R.id.menu_accounts);
		AccountFilterActivity filter = next(main, AccountFilterActivity.class);
		ListView lv = filter.getListView();
		shadowOf(filter).clickMenuItem(R.id.menu_deselectAll);
		idle();
		// After deselect all, rows 0 and 2 both show the off picture; select all then turns both
		// back on.
		assertFalse(on(lv, 0, R.id.list_account_displayed_iv) || on(lv, 2, R.id.list_account_displayed_iv));
		shadowOf(filter).clickMenuItem(R.id.menu_selectAll);
		idle();
		assertTrue(on(lv, 0, R.id.list_account_displayed_iv) && on(lv, 2, R.id.list_account_displayed_iv));
		// Row 1 is Cash in name order, and the tap switches off that row alone.
		tap(lv, 1);
		assertFalse(on(lv, 1, R.id.list_account_displayed_iv));
		// Back ends the filter and must leave RESULT_OK and the account's stored displayed flag
		// set to false.
		pressBack(filter);
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		assertFalse(account("Cash").isDisplayed());
		// Once main receives the result, the Food entry booked to Cash disappears from the list
		// and the account funnel icon becomes visible.
		back(main, filter);
		String items = shown(main.findViewById(R.id.main_items_lv));
		assertTrue(items, items.contains("Salary") && !items.contains("Food"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_account_funnel_iv).getVisibility());
	}

	@Test
	public void categoriesAreAddedEditedHiddenAndDeletedFromTheForm() throws Exception {
		MoneyDroid main = startMain();
		entry("Cash", "Food", -1250);
		FormActivity form = form(main);
		shadowOf(form).clickMenuItem(R.id.menu_manage_categories);
		CategoryListActivity list = next(form, CategoryListActivity.class);
		assertTrue(shown(list.getListView()).contains("#2, -, Food, -$12.50 in 1 entries"));
		shadowOf(list).clickMenuItem(R.id.menu_category_list_addCategory);
		CategoryActivity cat = next(list, CategoryActivity.class);
		((EditText) cat.findViewById(R.id.category_et)).setText("Books");
		// The prediction box and the sign button are each clicked once; they are read back as
		// showPrediction true and default sign 1, shown as +.
		cat.findViewById(R.id.category_prediction_cb).performClick();
		cat.findViewById(R.id.category_sign_bt).performClick();
		pickRed(cat, R.id.category_colorpicker_ib);
		shadowOf(cat).clickMenuItem(R.id.menu_save);
		back(list, cat);
		MDCategory c = category("Books");
		assertEquals("true 1 " + Color.RED, c.isShowPrediction() + " " + c.getDefaultSign() + " " + c.getColor());
		assertTrue(shown(list.getListView()).startsWith("[#1, +, Books, $0.00 in 0 entries"));
		// a tap edits it
		tap(list.getListView(), 0);
		cat = next(list, CategoryActivity.class);
		assertEquals("+", text(cat, R.id.category_sign_bt));
		((EditText) cat.findViewById(R.id.category_et)).setText("Novels");
		// The OK button saves in the same way as the save menu item.
		cat.findViewById(R.id.category_bt_ok).performClick();
		back(list, cat);
		assertTrue(category("Novels").isShowPrediction());
		// Renaming replaces the name instead of adding a category: Novels exists and Books no
		// longer does.
		assertEquals("true false", db().categoryExists("Novels") + " " + db().categoryExists("Books"));
		// the action mode hides, restores and deletes Food
		action(list.getListView(), 1, CategoryListActivity.CONTEXT_MENU_HIDE_CATEGORY);
		assertTrue(category("Food").isHidden());
		assertTrue(shown(list.getListView()).contains("Food, hidden"));
		action(list.getListView(), 1, CategoryListActivity.CONTEXT_MENU_RESTORE_CATEGORY);
		assertFalse(category("Food").isHidden());
		action(list.getListView(), 1, CategoryListActivity.CONTEXT_MENU_DELETE);
		confirm();
		assertEquals("\"Food\" deleted", toast());
		assertNull(category("Food"));
		assertEquals(0, db().getItemCount());
		assertFalse(shown(list.getListView()).contains("Food"));
	}

	@Test
	public void categoryFilterIsProAndHidesACategorysEntriesFromTheMainList() throws Exception {
		entry("Cash", "Food", -1250);
		entry("Bank", "Salary", 300000);
		MoneyDroid main = startMain();
		dismissDialogs();
		shadowOf(main).clickMenuItem(R.id.menu_categories);
		// The category filter sits behind the Pro check, so the menu item only opens the Get Pro
		// dialog and starts no activity.
		assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Get Pro"));
		assertNull(shadowOf(main).peekNextStartedActivity());
		dismissDialogs();
		// behind the pro check: the intent MoneyDroid.showCategoryFilter sends
		main.startActivityForResult(new Intent(main, CategoryFilterActivity.class)
				.putExtra("date", main.getCurrentTableDate()), 100);
		CategoryFilterActivity filter = next(main, CategoryFilterActivity.class);
		tap(filter.getListView(), 1);
		assertFalse(on(filter.getListView(), 1, R.id.list_category_displayed_iv));
		pressBack(filter);
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		assertFalse(category("Food").isDisplayed());
		back(main, filter);
		String items = shown(main.findViewById(R.id.main_items_lv));
		assertTrue(items, items.contains("Salary") && !items.contains("Food"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_category_funnel_iv).getVisibility());
	}

	@Test
	public void budgetsAreAddedEditedAndDeletedFromTheMainMenu() throws Exception {
		entry("Cash", "Food", -2500);
		MoneyDroid main = startMain();
		dismissDialogs();
		shadowOf(main).clickMenuItem(R.id.menu_budgets);
		BudgetListActivity list = next(main, BudgetListActivity.class);
		shadowOf(list).clickMenuItem(R.id.menu_budget_list_addBudget);
		BudgetActivity b = next(list, BudgetActivity.class);
		// Category position 1 is read back as Food.
		select(b, R.id.budget_category_sp, 1);
		// A typed limit of 100 is stored as -10000, which is dollars converted to cents with the
		// spending sign.
		type(b, R.id.budget_limit_et, "100");
		type(b, R.id.budget_period_et, "2");
		select(b, R.id.budget_period_unit_sp, 1);
		// Percent position 21 is read back as 80% and stored as alertAt 0.8.
		select(b, R.id.budget_percent_sp, 21);
		b.findViewById(R.id.budget_date_minus_bt).performClick();
		shadowOf(b).clickMenuItem(R.id.menu_save);
		back(list, b);
		Budget x = db().getBudgets().get(0);
		assertEquals("Food -10000 2 " + Calendar.WEEK_OF_YEAR + " 0.8", x.getCategoryName() + " " + x.getLimit() + " "
				+ x.getPeriodAmount() + " " + x.getPeriodUnit() + " " + x.getAlertAt());
		// The row shows spent over limit: -2500 of -10000 gives 25.0%, and after the limit is
		// edited to 50 the same spending gives 50.0%.
		assertTrue(shown(list.getListView()), shown(list.getListView()).contains("-$25.00/-$100.00 (25.0%)"));
		// a tap edits it
		tap(list.getListView(), 0);
		b = next(list, BudgetActivity.class);
		assertEquals("80%", ((Spinner) b.findViewById(R.id.budget_percent_sp)).getSelectedItem());
		type(b, R.id.budget_limit_et, "50");
		b.findViewById(R.id.budget_ok_bt).performClick();
		back(list, b);
		assertEquals(-5000, db().getBudgets().get(0).getLimit());
		assertTrue(shown(list.getListView()).contains("-$25.00/-$50.00 (50.0%)"));
		// the action mode deletes it after the confirmation
		action(list.getListView(), 0, BudgetListActivity.CONTEXT_MENU_DELETE);
		confirm();
		assertEquals(0, db().getBudgets().size());
		assertFalse(shown(list.getListView()).contains("Food"));
		// After these changes, the list's own result code is RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
	}

	@Test
	public void savingAnEntryPastTheAlertPercentageShowsTheBudget() throws Exception {
		MoneyDroid main = startMain();
		dismissDialogs();
		Budget b = new Budget();
		b.setCategoryId(db().getCategoryId("Food"));
		b.setLimit(-10000);
		b.setPeriodUnit(Calendar.MONTH);
		b.setAlertAt(0.8f);
		// The start date is set one day back (86400000 ms) so that the current time falls inside
		// the monthly period.
		b.setStartDate(System.currentTimeMillis() - 86400000L, true);
		db().insertBudget(b);
		for (String amount : new String[] { "70", "20" }) {
			FormActivity form = form(main);
			Spinner sp = (Spinner) form.findViewById(R.id.form_category_sp);
			// The Food row is found by its label, because its position in the spinner depends on
			// the category order.
			for (int i = 0; i < sp.getCount(); i++) if (sp.getItemAtPosition(i).toString().equals("Food")) sp.setSelection(i);
			type(form, R.id.form_amount_et, amount);
			shadowOf(form).clickMenuItem(R.id.menu_save);
			waitForLoad();
			back(main, form);
			Dialog d = ShadowDialog.getLatestDialog();
			// 70 of 100 stays below the 80% alert; 90 passes it
			assertEquals(amount.equals("20"), d != null && d.isShowing() && shown(d.getWindow().getDecorView()).contains("Budget alert"));
		}
		// The replaceAll strips each ", YYYY-MM-DD - " fragment and the number after it, which
		// change with the day the test runs, leaving only the fixed texts.
		assertEquals("[Budget alert, Food, Limit: -$100.00, Alert level 80.0% reached: -$90.00 spent, OK]",
				shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).replaceAll(", \\d{4}-\\d\\d-\\d\\d - [-0-9]+", ""));
	}

	@Test
	public void emptyAndTakenNamesAreRefused() throws Exception {
		startMain();
		AccountActivity acc = Robolectric.buildActivity(AccountActivity.class).setup().get();
		shadowOf(acc).clickMenuItem(R.id.menu_save);
		assertEquals("Please enter a name", toast());
		((EditText) acc.findViewById(R.id.account_et)).setText("Cash");
		shadowOf(acc).clickMenuItem(R.id.menu_save);
		// Cash already exists, so the save fails with a toast and the screen stays open.
		assertEquals("Could not add the account", toast());
		assertFalse(acc.isFinishing());
		CategoryActivity cat = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		shadowOf(cat).clickMenuItem(R.id.menu_save);
		assertEquals("Please enter a name and pick a color", toast());
		((EditText) cat.findViewById(R.id.category_et)).setText("Food");
		shadowOf(cat).clickMenuItem(R.id.menu_save);
		assertTrue(toast().startsWith("The category could not be added"));
		assertFalse(cat.isFinishing());
		// The counts show nothing was added: 3 accounts and 7 categories remain.
		assertEquals(3, db().getAccounts(null, null, false).size());
		assertEquals(7, db().getCategories(false).size());
	}

	@Test
	public void listsReloadWithoutWaitingForABusyDatabase() throws Exception {
		startMain();
		Class<?>[] lists = { AccountListActivity.class, CategoryListActivity.class };
		int[] adds = { R.id.menu_account_list_addAccount, R.id.menu_category_list_addCategory };
		// These are the expected rows after each pass adds one -$12.50 Food entry on Cash. The
		// category row reads -$25.00 in 2 entries because the first pass already inserted one.
		String[] shownAfter = { "-$12.50, 1x Cash", "-$25.00 in 2 entries" };
		for (int k = 0; k < lists.length; k++) {
			final ListActivity list = Robolectric.buildActivity(lists[k].asSubclass(ListActivity.class)).setup().get();
			waitForLoad();
			shadowOf(list).clickMenuItem(adds[k]);
			final Intent add = shadowOf(list).getNextStartedActivity();
			// The writer thread runs the insert while the database is held for 2000 ms. The result
			// delivery is timed during that window and must return in under 1000 ms, so the list's
			// reload cannot block on the database.
			Thread writer = holdDatabase(new Runnable() {
				@Override
				public void run() {
					entry("Cash", "Food", -1250);
				}
			}, 2000);
			long ms = millis(new Runnable() {
				@Override
				public void run() {
					shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
				}
			});
			assertTrue(lists[k].getSimpleName() + " waited " + ms + " ms for the database", ms < 1000);
			// join waits for the insert to finish before the reloaded rows are checked.
			writer.join();
			waitForLoad();
			String shown = shown(list.getListView());
			assertTrue(shown, shown.contains(shownAfter[k]));
		}
	}
}
