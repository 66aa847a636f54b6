package com.dalrevio.moneydroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ParseException;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.Budget;
import com.dalrevio.moneydroid.beans.CategoryTable;
import com.dalrevio.moneydroid.beans.Cycle;
import com.dalrevio.moneydroid.beans.Item;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.db.util.DbOpenHelper;
import com.dalrevio.moneydroid.db.util.InsertCycleTask;
import com.dalrevio.moneydroid.util.Cal;
import com.dalrevio.moneydroid.util.MDLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbHelper {

	private static final String tag = DbHelper.class.getSimpleName();

	private static DbHelper mInstance = null;

	private Context mContext;
	private DbOpenHelper mOpenHelper;

	private SQLiteDatabase mDb;
	public InsertCycleTask mCycleTask;

	/**
	 * Returns the shared instance, creating it on first use. A call after close() reopens the
	 * database of the same instance rather than building a new one. The method is synchronized so
	 * that two first calls cannot create two instances.
	 */
	public static synchronized DbHelper getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new DbHelper(c);
		} else {
			if (mInstance.isClosed()) {
				MDLog.i(tag, "reopening database...");
				mInstance.openDatabase();
			}
		}
		return mInstance;
	}

	/**
	 * Opens the database at once. A failed open is only logged, and getDb() tries again on the
	 * next query.
	 */
	public DbHelper(Context context) {
		mContext = context;
		openDatabase();
	}

	/**
	 * Adds incoming and outgoing sums per account for items with start < time < end. An end of 0
	 * or less leaves the range open at the top. sum_out keeps the sign of the amounts: items of
	 * +500, -200 and -50 give in 500 and out -250.
	 */
	private List<MDAccount> addAccountBalance(List<MDAccount> accounts, long start, long end) {
		String and = " AND time>" + start;
		if (end > 0)
			and += " AND time<" + end;

		String where, query;
		Cursor c;
		long[] balanced = new long[2]; // 0 -> in, 1 -> out
		int size = accounts.size();

		for (int i = 0; i < size; i++) {
			where = " WHERE account_id=" + accounts.get(i).getId();
			query = "SELECT  SUM(case when amount>0 then amount else 0 end) as sum_in, SUM(case when amount<0 then amount else 0 end) as sum_out FROM Items" + where + and;
			try {
				c = getDb().rawQuery(query, null);
				if (c.moveToFirst()) {
					do {
						balanced[0] = c.getLong(0);
						balanced[1] = c.getLong(1);
						accounts.get(i).setBalance(balanced);
					} while (c.moveToNext());
					c.close();
				}
			} catch (Exception e) {
				MDLog.e(tag, e.getMessage());
			}
		}
		return accounts;
	}

	/**
	 * Counts each account's items over the same interval as addAccountBalance, start < time < end,
	 * where end <= 0 means no upper bound.
	 */
	private List<MDAccount> addAccountOccurences(List<MDAccount> accounts, long start, long end) {
		String and_period = " AND time>" + start;
		if (end > 0)
			and_period += " AND time<" + end;
		String query;
		Cursor c;
		int size = accounts.size();

		for (int i = 0; i < size; i++) {
			query = "SELECT  COUNT(*) as count FROM Items WHERE account_id=" + accounts.get(i).getId() + and_period;
			try {
				c = getDb().rawQuery(query, null);
				if (c.moveToFirst()) {
					do {
						accounts.get(i).setOccurence(c.getInt(0));
					} while (c.moveToNext());
					c.close();
				}
			} catch (Exception e) {
				MDLog.e(tag, e.getMessage());
			}
		}
		return accounts;
	}

	/**
	 * Each budget gets the signed sum of its category's items strictly between its start and end
	 * dates. Items from all accounts count, whatever their displayed flag.
	 */
	public List<Budget> addBudgetAmounts(List<Budget> budgets) {
		String query;
		Cursor c = null;

		for (int i = 0; i < budgets.size(); i++) {
			try {
				query = "SELECT SUM(amount) as sum FROM Items WHERE category_id=" + budgets.get(i).getCategoryId()
						+ " AND time>" + budgets.get(i).getStartDate().getTimeInMillis()
						+ " AND time<" + budgets.get(i).getEndDate().getTimeInMillis();
				c = getDb().rawQuery(query, null);
				if (c.moveToFirst()) {
					budgets.get(i).setAmount(c.getLong(0));
				}
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} catch (SQLiteException e) {
				MDLog.e(tag, "SQLiteException" + e.getMessage());
			}
		}
		return budgets;
	}

	/**
	 * Counts items per category in one grouped query and copies the counts onto the matching
	 * categories. A category with no items keeps whatever occurrence it already had. Bounds are
	 * exclusive here (start < time < end).
	 */
	public List<MDCategory> addCategoryOccurrence(List<MDCategory> cats, int[] accountIds, long start, long end) {
		String query;
		Cursor c;
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		String where_period = " WHERE time>" + start;
		if (end > 0)
			where_period += " AND time<" + end;
		String and_acc = "";
		if (accountIds != null) {
			String ids = "(";
			try {
				// An empty array is caught here through ArrayIndexOutOfBoundsException and leaves
				// the list as "()".
				ids += accountIds[0];
				for (int i = 1; i < accountIds.length; i++)
					ids += "," + accountIds[i];
			} catch (IndexOutOfBoundsException e) {
				MDLog.e(tag, "Exception: " + e.getMessage());
			}
			ids += ")";
			and_acc += " AND account_id IN" + ids;
		}
		query = "SELECT category_id, COUNT(*) occurrence FROM Items"
				+ where_period + and_acc
				+ " GROUP BY category_id";
		c = getDb().rawQuery(query, null);

		if (c.moveToFirst()) {
			do {
				map.put(c.getInt(c.getColumnIndex("category_id")), c.getInt(c.getColumnIndex("occurrence")));
			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) c.close();

		int size = cats.size();
		for (int i = 0; i < size; i++) {
			int id = cats.get(i).getId();
			if (map.get(id) != null) {
				cats.get(i).setOccurrence(map.get(id));
			}
		}
		return cats;
	}

	/**
	 * Sums item amounts per category, one query per category, counting only items of displayed
	 * accounts. Bounds are inclusive here (start <= time <= end), and end <= 0 drops the upper
	 * bound.
	 */
	public List<MDCategory> addCategoryTotals(List<MDCategory> cats, int[] accountIds, long start, long end) {
		String query, and_period = " AND time>=" + start;
		Cursor c;
		if (end > 0)
			and_period += " AND time<=" + end;
		String and_acc = "";
		if (accountIds != null) {
			String ids = " (";
			try {
				ids += accountIds[0];
				for (int i = 1; i < accountIds.length; i++)
					ids += "," + accountIds[i];
			} catch (IndexOutOfBoundsException e) {
				MDLog.e(tag, "Exception: " + e.getMessage());
			}
			ids += ")";
			and_acc += " AND account_id IN " + ids;
		}
		int size = cats.size();

		for (int i = 0; i < size; i++) {
			query = "SELECT SUM(amount) as sum FROM Items LEFT JOIN Accounts ON Accounts.id=Items.account_id"
					+ " WHERE account_displayed=1"
					+ "  AND category_id=" + cats.get(i).getId()
					+ and_period + and_acc;
			c = getDb().rawQuery(query, null);

			try {
				if (c.moveToFirst()) {
					cats.get(i).setAmount(c.getLong(c.getColumnIndex("sum")));
				}
			} catch (Exception e) {
				MDLog.e(tag, "Exception: " + e.getMessage());
			}
			if (c != null && !c.isClosed()) c.close();
		}
		return cats;
	}

	public boolean categoryExists(String categoryName) {
		boolean ok = false;
		String query = "SELECT id FROM Categories WHERE category_name='" + String.valueOf(categoryName).replace("'", "''") + "'";
		Cursor c = getDb().rawQuery(query, null);
		if (c.moveToFirst()) {
			ok = true;
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return ok;
	}

	/**
	 * Closes the handle. The next getDb() or getInstance() call reopens it.
	 */
	public synchronized void close() {
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}

	public int[] convertAccountsToInts(List<MDAccount> accounts) {
		int counter = 0;
		int[] ids = new int[accounts.size()];
		// The ids keep the order of the list.
		for (MDAccount a : accounts) ids[counter++] = a.getId();
		return ids;
	}

	public boolean createTables() {
		return mOpenHelper.createTables(mDb);
	}

	public boolean dropTables() {
		return mOpenHelper.dropTables(mDb);
	}

	private boolean execUpdateQuery(String query) {
		boolean ok = true;
		try {
			getDb().execSQL(query);
		} catch (SQLException e) {
			MDLog.e(tag, "ERROR execUpdateQuery() " + e.toString());
			ok = false;
		}
		return ok;
	}

	/**
	 * The id must exist, because get(0) on an empty result throws.
	 */
	public MDAccount getAccount(int id) {
		return getAccounts(new int[]{id}).get(0);
	}

	/**
	 * @param withStats If true it will query amount counts and sums, otherwise it won't
	 * @return HashMap containing the Accounts with id as key.
	 */
	public HashMap<Integer, MDAccount> getAccountMap(boolean withStats) {
		List<MDAccount> accountList = getAccounts(null, null, withStats);
		HashMap<Integer, MDAccount> accounts = new HashMap<Integer, MDAccount>();
		for (MDAccount a : accountList) {
			accounts.put(a.getId(), a);
		}
		return accounts;
	}

	/**
	 * Maps name to id. When accounts share a name, the id of the later one in account_name order
	 * is kept.
	 */
	public HashMap<String, Integer> getAccountNameMap() {
		HashMap<String, Integer> accountMap = new HashMap<String, Integer>();
		List<MDAccount> accounts = getAccounts(null, null, false);
		int size = accounts.size();
		for (int i = 0; i < size; i++) {
			accountMap.put(accounts.get(i).getName(), accounts.get(i).getId());
		}
		return accountMap;
	}

	/**
	 * Fetches all accounts according to the account ids supplied
	 *
	 * @param accountIds null if all accounts should be queried, otherwise an array containing the IDs of the accounts
	 * @return Returns a list of all accounts that matches the criteria
	 */
	private List<MDAccount> getAccounts(int[] accountIds) {
		String where = "";
		if (accountIds != null) {
			// When accountIds is not null it must hold at least one element, since index 0 is read
			// here without a guard.
			String ids = "(" + accountIds[0];
			for (int i = 1; i < accountIds.length; i++) ids += "," + accountIds[i];
			ids += ")";
			where = "id IN " + ids;
		}

		Cursor c;
		List<MDAccount> accounts = new ArrayList<MDAccount>();
		if (mDb == null) {
			openDatabase();
		}

		// An empty where string selects all accounts. Rows come back ordered by account_name.
		c = getDb().query("Accounts", new String[]{"id", "account_name", "account_color", "account_displayed", "account_description", "account_qifType", "account_created"}, where, null, null, null, "account_name");
		if (c.moveToFirst()) {
			do {
				MDAccount a = new MDAccount(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3) == 1, c.getString(4), c.getString(5), c.getLong(6));
				accounts.add(a);
			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return accounts;
	}

	/**
	 * @param accountIds All wanted accounts or null for all accounts
	 * @param startCal   Starting date
	 * @param endCal     End date
	 * @param withStats  If true it includes account statistics
	 * @return First account balances will be calculated according to the parameters. After that it adds the occurrences.
	 * If withStats==false the accounts are returned without statistics.
	 */
	public List<MDAccount> getAccounts(int[] accountIds, Calendar startCal, Calendar endCal, boolean withStats) {
		// A missing date becomes time 0. As a start this means time > 0. As an end it means no
		// upper bound, because addAccountBalance and addAccountOccurences only apply an end above
		// 0.
		if (withStats) {
			if (startCal == null) {
				startCal = Calendar.getInstance();
				startCal.setTimeInMillis(0);
			}
			if (endCal == null) {
				endCal = Calendar.getInstance();
				endCal.setTimeInMillis(0);
			}
			return addAccountOccurences(addAccountBalance(getAccounts(accountIds), startCal.getTimeInMillis(), endCal.getTimeInMillis()), startCal.getTimeInMillis(), endCal.getTimeInMillis());
		} else {
			return getAccounts(accountIds);
		}
	}

	/**
	 * @param accountIds All wanted accounts or null for all accounts
	 * @param date       Null or an integer array with the year at first element and month at the second.
	 * @param withStats  If true it includes account statistics
	 * @return First account balances will be calculated according to the parameters. After that it adds the occurrences.
	 * If withStats==false the accounts are returned without statistics.
	 */
	public List<MDAccount> getAccounts(int[] accountIds, int[] date, boolean withStats) {
		Calendar startCal, endCal;
		if (withStats) {
			startCal = Calendar.getInstance();
			endCal = Calendar.getInstance();
			// With no month given, start and end of 0 cover every item with time > 0.
			if (date == null) {
				startCal.setTimeInMillis(0);
				endCal.setTimeInMillis(0);
			} else {
				startCal = Cal.getStartOfMonth(date);
				endCal = Cal.getEndOfMonth(date);
			}
			return addAccountOccurences(addAccountBalance(getAccounts(accountIds), startCal.getTimeInMillis(), endCal.getTimeInMillis()), startCal.getTimeInMillis(), endCal.getTimeInMillis());
		} else {
			return getAccounts(accountIds);
		}
	}

	/**
	 * Without a date, bounds of -1 take every item with time > -1. With a date, only items with 0
	 * < time < date count, so the balance stops just before that instant.
	 */
	public List<MDAccount> getAccountsWithRunningBalance(int[] accountIds, Calendar currentDate) {
		long currentMillis;
		if (currentDate == null) {
			currentMillis = -1;
			return addAccountOccurences(addAccountBalance(getAccounts(accountIds), currentMillis, currentMillis), currentMillis, currentMillis);
		} else {
			currentMillis = currentDate.getTimeInMillis();
			return addAccountOccurences(addAccountBalance(getAccounts(accountIds), 0, currentMillis), 0, currentMillis);
		}
	}

	/**
	 * Sums every item up to and including the end of today, across all accounts whether displayed
	 * or not.
	 */
	public long getBalanceOfToday() {
		Calendar cal = Cal.getEndOfToday();
		long balance = 0;
		String query = "SELECT  SUM(amount) FROM Items WHERE time<=" + cal.getTimeInMillis();
		Cursor c = getDb().rawQuery(query, null);
		if (c.moveToFirst()) {
			balance = c.getLong(0);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return balance;
	}

	/**
	 * The id must exist, because get(0) on an empty result throws.
	 */
	public Budget getBudget(int id) {
		return getBudgets(id).get(0);
	}

	public List<Budget> getBudgets() {
		return getBudgets(C.ALL);
	}

	/**
	 * An id of -1 fetches all budgets, and any other value narrows the result to that one row. The
	 * LEFT JOIN keeps budgets whose category row is gone, leaving the category columns empty.
	 */
	private List<Budget> getBudgets(int id) {
		String where = "";
		if (id != C.ALL) {
			where = " WHERE Budgets.id=" + id;
		}
		Cursor c = null;
		List<Budget> budgets = new ArrayList<Budget>();
		String query = "SELECT Budgets.id,category_id,budget_limit,start_date,period_amount,period_unit,alert_at,alert_time,"
				+ "category_name,color"
				+ " FROM Budgets"
				+ " LEFT JOIN Categories ON Categories.id=Budgets.category_id"
				+ where
				+ " ORDER BY category_name";

		// The loop fetches at most twice. If Budget.updateBudgets reports a change, safety drops
		// from 2 to 1 and the query repeats. A second report drops it to 0 and ends the loop,
		// keeping the rows of the second fetch.
		int safety = 2;

		// budgets are fetched again while Budget.updateBudgets reports changes
		do {
			try {
				// Cleared on every pass so that a repeated fetch replaces the previous rows
				// instead of appending to them.
				budgets.clear();
				if (c != null && !c.isClosed()) c.close();
				c = getDb().rawQuery(query, null);
				if (c.moveToFirst()) {
					do {
						Budget b = new Budget();
						b.setId(c.getInt(0));
						b.setCategoryId(c.getInt(1));
						b.setLimit(c.getLong(2));
						b.setPeriodAmount(c.getInt(4));
						b.setPeriodUnit(c.getInt(5));
						b.setAlertAt(c.getFloat(6));
						b.setAlertTime(c.getLong(7));
						b.setCategoryName(c.getString(8));
						b.setCategoryColor(c.getInt(9));
						b.setStartDate(c.getLong(3), true);
						budgets.add(b);
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				MDLog.e(tag, "Could not fetch budgets from db", e);
			}
		} while (Budget.updateBudgets(budgets) && --safety > 0);

		if (c != null && !c.isClosed()) {
			c.close();
		}
		return budgets;
	}

	/**
	 * @return List of Budgets with amounts
	 */
	public List<Budget> getBudgetWithAmounts() {
		return addBudgetAmounts(getBudgets());
	}

	public List<MDCategory> getCategories(boolean filterRemoved) {
		return getCategories(filterRemoved, false);
	}

	/**
	 * The removed column maps to hidden and category_displayed maps to filtered below. When both
	 * flags are set, the two conditions are joined with AND.
	 */
	public List<MDCategory> getCategories(boolean filterRemoved, boolean showOnlyDisplayed) {
		String where = "";
		if (filterRemoved) {
			where = " WHERE removed=0";
		}
		if (showOnlyDisplayed) {
			if (where.equals("")) {
				where = " WHERE category_displayed=1";
			} else {
				where += " AND category_displayed=1";
			}
		}
		String query = "SELECT id,category_name,color,removed,show_prediction,category_sign,category_displayed FROM Categories" + where + " ORDER BY category_name";

		Cursor c = getDb().rawQuery(query, null);
		List<MDCategory> cats = new ArrayList<MDCategory>();
		if (c != null && c.moveToFirst()) {
			do {
				MDCategory cat = new MDCategory();
				cat.setId(c.getInt(0));
				cat.setName(c.getString(1));
				cat.setColor(c.getInt(2));
				cat.setHidden(c.getInt(3) != 0);
				cat.setShowPrediction(c.getInt(4) != 0);
				cat.setDefaultSign(c.getInt(5));
				cat.setFiltered(c.getInt(6) == 1);
				cats.add(cat);
			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return cats;
	}

	/**
	 * @param accountIds       Ids of listed accounts
	 * @param date             An Integer array containing the Year (@ position 0) and the Month (@ position 1)
	 * @param filterRemoved    Should the return value exclude removed (hidden) categories
	 * @param showOnlyDisplayed Should the return value include only displayed categories
	 * @return List of Categories with amounts and occurrence values (if date is null no date range is applied)
	 */
	public List<MDCategory> getCategoriesWithStats(int[] accountIds, int[] date, boolean filterRemoved, boolean showOnlyDisplayed) {
		Calendar start = null;
		Calendar end = null;
		if (date != null) {
			start = Calendar.getInstance();
			// date[1] is a zero-based Calendar.MONTH value, the same form that getTableDates
			// returns.
			start.set(Calendar.YEAR, date[0]);
			start.set(Calendar.MONTH, date[1]);
			Cal.setStartOfMonth(start);
			end = (Calendar) start.clone();
			Cal.setEndOfMonth(end);
		}
		return getDisplayedCategories(accountIds, start, end, filterRemoved, showOnlyDisplayed);
	}

	/**
	 * Returns an empty MDCategory rather than null when the id is unknown. category_displayed is
	 * not read here.
	 */
	public MDCategory getCategory(int id) {
		Cursor c;
		String query = "SELECT id,category_name,color,removed,show_prediction,category_sign FROM Categories WHERE id=" + id;
		c = getDb().rawQuery(query, null);
		MDCategory cat = new MDCategory();
		if (c.moveToFirst()) {
			cat = new MDCategory();
			cat.setId(c.getInt(0));
			cat.setName(c.getString(1));
			cat.setColor(c.getInt(2));
			cat.setHidden(c.getInt(3) != 0);
			cat.setShowPrediction(c.getInt(4) != 0);
			cat.setDefaultSign(c.getInt(5));
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return cat;
	}

	/**
	 * Returns -1 when no category has that name. Single quotes are doubled so the name fits inside
	 * the SQL string literal.
	 */
	public int getCategoryId(CharSequence name) {
		int id = -1;
		Cursor c = getDb().rawQuery("SELECT id FROM Categories WHERE category_name = '" + name.toString().replaceAll("'", "''") + "'", null);
		if (c.moveToFirst()) {
			id = c.getInt(0);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return id;
	}

	public HashMap<Integer, MDCategory> getCategoryMap() {
		List<MDCategory> categoryList = getCategories(false);
		HashMap<Integer, MDCategory> cMap = new HashMap<Integer, MDCategory>();
		for (MDCategory c : categoryList) {
			cMap.put(c.getId(), c);
		}
		return cMap;
	}

	public HashMap<String, Integer> getCategoryNameMap() {
		HashMap<String, Integer> categoryMap = new HashMap<String, Integer>();
		List<MDCategory> categories = getCategories(false);
		int size = categories.size();
		for (int i = 0; i < size; i++) {
			// Maps name to id. When categories share a name, the id of the later one in
			// category_name order is kept.
			categoryMap.put(categories.get(i).getName(), categories.get(i).getId());
		}
		return categoryMap;
	}

	/**
	 * @param cats     Not used; every displayed category is included
	 * @param startCal Starting date (if null the time of the first entry is used)
	 * @param endCal   End date (if null the time of the last entry is used)
	 * @return HashMap of Date, Category-amount/ occurrence mappings, one entry per month from the start date.
	 */
	public HashMap<Calendar, CategoryTable> getCategoryTimeline(List<MDCategory> cats, Calendar startCal, Calendar endCal) {
		// One entry per month from start for as long as start is before the end date. Keys are
		// Calendar objects, so a lookup needs a Calendar with the same time and settings.
		HashMap<Calendar, CategoryTable> map = new HashMap<Calendar, CategoryTable>();
		Calendar start = Calendar.getInstance();
		if (startCal != null) {
			start = (Calendar) startCal.clone();
		} else {
			long first = 0;
			Cursor c;
			String query = "SELECT MIN(time) FROM Items";
			c = getDb().rawQuery(query, null);
			if (c.moveToFirst()) {
				first = c.getLong(0);
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			start.setTimeInMillis(first);
		}
		Calendar end = Calendar.getInstance();
		if (endCal != null) {
			end = (Calendar) endCal.clone();
		} else {
			long last = 0;
			Cursor c;
			String query = "SELECT MAX(time) FROM Items";
			c = getDb().rawQuery(query, null);
			if (c.moveToFirst()) {
				last = c.getLong(0);
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			end.setTimeInMillis(last);
		}
		// lastMonth keeps the real end as the loop limit. end becomes the window end for the
		// current month and is cut to the end of start's month unless both already fall in the
		// same month.
		Calendar lastMonth = (Calendar) end.clone();
		if (!Cal.isSameMonth(start, end)) {
			end = (Calendar) start.clone();
			Cal.setEndOfMonth(end);
		}
		while (start.before(lastMonth)) {
			// The key is a clone, so advancing start afterwards leaves stored keys unchanged. Each
			// month covers all accounts (null ids) and displayed categories, with removed ones
			// included.
			map.put((Calendar) start.clone(), new CategoryTable(getDisplayedCategories(null, start, end, false, true)));
			// Only start moves by whole months, and each following window ends at the end of the
			// new start's month.
			start.add(Calendar.MONTH, 1);
			end = (Calendar) start.clone();
			Cal.setEndOfMonth(end);
		}
		return map;
	}

	/**
	 * @param itemId Row id of the item
	 * @return Id of the selected item's cycle
	 */
	public int getCycleId(int itemId) {
		// Inherits getItem's rule: the item must exist in a displayed account and category.
		return getItem(itemId).getCycleId();
	}

	public Map<Integer, Cycle> getCycleMap() {
		Cycle cycle;
		Cursor c;
		Map<Integer, Cycle> map = new HashMap<Integer, Cycle>();
		String query = String.format("SELECT * FROM %s;", "Cycles");

		c = getDb().rawQuery(query, null);
		if (c.moveToFirst()) {
			int iId = c.getColumnIndex("id");
			int iAmount = c.getColumnIndex("cycle_amount");
			int iCatId = c.getColumnIndex("category_id");
			int iCreated = c.getColumnIndex("created");
			int iModified = c.getColumnIndex("modified");
			int iName = c.getColumnIndex("cycle_name");
			int iPA = c.getColumnIndex("period_amount");
			int iPU = c.getColumnIndex("period_unit");
			int iRepeat = c.getColumnIndex("repeat");
			int iRPA = c.getColumnIndex("rate_period_amount");
			int iRPU = c.getColumnIndex("rate_period_unit");
			int iStarted = c.getColumnIndex("started");
			do {
				cycle = new Cycle(c.getInt(iId),
						c.getLong(iAmount),
						c.getInt(iCatId),
						c.getString(iName),
						c.getInt(iRPA),
						c.getInt(iRPU),
						c.getInt(iPA),
						c.getInt(iPU),
						c.getInt(iRepeat),
						c.getLong(iStarted),
						c.getLong(iCreated),
						c.getLong(iModified));
				map.put(cycle.getId(), cycle);
			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return map;
	}

	/**
	 * Every query goes through here, so a database closed between calls is reopened on demand.
	 */
	private SQLiteDatabase getDb() {
		if (mDb == null || !mDb.isOpen()) {
			openDatabase();
		}
		return mDb;
	}

	/**
	 * @param start         Starting point for date range
	 * @param end           Endpoint for date range
	 * @param accountIds    Id's of the accounts which should be considered
	 * @param showOnlyDisplayed True if only the category_displayed==1 categories should be returned
	 * @param filterRemoved True if only the removed==0 categories should be returned
	 * @return List of Categories with amounts and occurrence values
	 */
	public List<MDCategory> getDisplayedCategories(int[] accountIds, Calendar start, Calendar end, boolean filterRemoved, boolean showOnlyDisplayed) {
		// A range needs both dates. If either is null, the bounds become -1, which takes in every
		// item with time 0 or later.
		if (start != null && end != null) {
			return addCategoryOccurrence(addCategoryTotals(getCategories(filterRemoved, showOnlyDisplayed), accountIds, start.getTimeInMillis(), end.getTimeInMillis()), accountIds, start.getTimeInMillis(), end.getTimeInMillis());
		} else {
			return addCategoryOccurrence(addCategoryTotals(getCategories(filterRemoved, showOnlyDisplayed), accountIds, -1, -1), accountIds, -1, -1);
		}
	}

	/**
	 * @param itemId Row id of selected item
	 * @return an Item object representing the row with the given id
	 */
	public Item getItem(long itemId) {
		// The item must exist and be visible: with no account list, only items of displayed
		// accounts and displayed categories are found, and get(0) throws on an empty result.
		return getItems(itemId, null, -1, -1).get(0);
	}

	/**
	 * @return A List of Strings of the all the distinct item notes
	 */
	public List<String> getItemNotes() {
		Cursor c;
		// Trailing spaces are trimmed before DISTINCT, so notes that differ only in trailing
		// spaces appear once.
		String query = "SELECT DISTINCT RTRIM(note) FROM Items";
		List<String> notes = new ArrayList<String>();
		c = getDb().rawQuery(query, null);
		// moveToNext from the initial position also visits the first row.
		while (c.moveToNext()) {
			notes.add(c.getString(0));
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return notes;
	}

	public List<String> getItemPayees() {
		Cursor c;
		// Uses the same trimming and de-duplication as getItemNotes, applied to payees.
		String query = "SELECT DISTINCT RTRIM(payee) FROM Items";
		List<String> payees = new ArrayList<String>();
		c = getDb().rawQuery(query, null);
		while (c.moveToNext()) {
			payees.add(c.getString(0));
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return payees;
	}

	public List<Item> getItems() {
		return getItems(-1, null, -1, -1);
	}

	public List<Item> getItems(int[] accountIds, int startId) {
		return getItems(accountIds, startId, -1);
	}

	/**
	 * @param accountIds Id's of the accounts which should be considered
	 * @param startId    Only items with id>startId will be returned (-1 for no restriction)
	 * @param limit      -1 for no limit, otherwise the maximum number of items of the current month
	 * @return List of Items
	 */
	public List<Item> getItems(int[] accountIds, int startId, int limit) {
		return getItems(-1, accountIds, startId, limit);
	}

	/**
	 * If limit is not -1 only items of the current month are returned, at most limit of them.
	 *
	 * @return List of Items
	 */
	private List<Item> getItems(long itemId, int[] accountIds, int startId, int limit) {
		Cursor c;
		Calendar calendar = Calendar.getInstance();
		String and_single = (itemId != -1) ? " AND Items.id=" + itemId : "";
		String dateColumn = "";
		String and_date = "";
		String ordering_term;
		String and_ids = "";
		// Setting a limit restricts the result to the current month, newest first. Calendar.MONTH
		// counts from 0, so index 2 becomes "03" to match the zero-padded '%Y-%m' text from
		// strftime.
		if (limit != -1) {
			ordering_term = " DESC";
			int month = calendar.get(Calendar.MONTH) + 1; // adjusting offset
			// time holds milliseconds, hence the division by 1000 before 'unixepoch'. 'localtime'
			// buckets items by the device's local month. The trailing comma lets this column sit
			// in front of the fixed column list.
			dateColumn = "strftime('%Y-%m',time/1000, 'unixepoch', 'localtime') AS dateCol,";
			// dateCol is the alias from the select list, and SQLite accepts it in WHERE. This
			// filter therefore depends on dateColumn and is only added together with it.
			and_date = " AND dateCol='" + calendar.get(Calendar.YEAR) + '-' + (month < 10 ? "0" : "") + month + "'";
		} else {
			// Without a limit, the order comes from the "item_sort" preference and is appended as
			// it stands after ORDER BY time.
			ordering_term = App.getPrefs().getString("item_sort", "DESC");
		}
		if (startId != -1) {
			and_ids = " AND Items.id>" + startId;
		}
		// The WHERE always opens with one condition, either the account list or displayed accounts
		// when no list is given. Every later clause can therefore start with AND.
		String where = " WHERE ";
		if (accountIds != null) {
			String ids = "(";
			try {
				ids += accountIds[0];
				for (int i = 1; i < accountIds.length; i++) {
					ids += "," + accountIds[i];
				}
			} catch (IndexOutOfBoundsException e) {
				MDLog.e(tag, "Exception: " + e.getMessage());
			}
			ids += ")";
			where += "account_id IN " + ids;
		} else {
			where += "account_displayed=1";
		}

		// SQLite treats LIMIT -1 as no limit, so the default case needs no separate branch.
		// Items.* is the only source of an "id" column, so the "id" index read below is the item's
		// own id.
		String query = "SELECT Items.*," + dateColumn
				+ "category_name, color, Items.category_id, cycle_name, account_displayed"
				+ " FROM Items"
				+ " LEFT OUTER JOIN Cycles ON Cycles.id=Items.cycle_id"
				+ " LEFT JOIN Categories ON Categories.id=Items.category_id"
				+ " LEFT JOIN Accounts ON Accounts.id=Items.account_id"
				+ where
				+ " AND category_displayed=1"
				+ and_single
				+ and_date
				+ and_ids
				+ " ORDER BY time " + ordering_term
				+ " LIMIT " + limit;

		List<Item> items = new ArrayList<Item>(0);

		try {
			c = getDb().rawQuery(query, null);
			if (c.moveToFirst()) {
				int catId = c.getColumnIndex("category_id");
				int catName = c.getColumnIndex("category_name");
				int catColor = c.getColumnIndex("color");
				int iId, iAccountId, iAmount, iNote, iCycle, iCycleName, iDate, iCreated, iModified, iPayee, iTransfer, iOpen;
				iId = c.getColumnIndex("id");
				iAccountId = c.getColumnIndex("account_id");
				iAmount = c.getColumnIndex("amount");
				iNote = c.getColumnIndex("note");
				iCycle = c.getColumnIndex("cycle_id");
				iCycleName = c.getColumnIndex("cycle_name");
				iDate = c.getColumnIndex("time");
				iCreated = c.getColumnIndex("created");
				iModified = c.getColumnIndex("modified");
				iPayee = c.getColumnIndex("payee");
				iTransfer = c.getColumnIndex("is_transfer");
				iOpen = c.getColumnIndex("is_paid");
				Item item;
				// Each item gets its own category object, carrying only id, name and color.
				MDCategory cat = new MDCategory();

				do {
					cat = new MDCategory();
					cat.setId(c.getInt(catId));
					cat.setName(c.getString(catName));
					cat.setColor(c.getInt(catColor));
					item = new Item(c.getInt(iId), c.getInt(iAccountId), cat, c.getLong(iAmount), c.getString(iPayee), c.getString(iNote), c.getInt(iTransfer) == 1, c.getInt(iOpen) == 1, c.getInt(iCycle), c.getString(iCycleName), c.getLong(iDate), c.getLong(iCreated), c.getLong(iModified));
					items.add(item);
				} while (c.moveToNext());
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			MDLog.e(tag, "Exception: " + e.getMessage());
		}
		return items;
	}

	/**
	 * @return The biggest item id.
	 */
	public int getLastRowId() {
		int id = -1;
		Cursor c;
		String query;
		query = "SELECT MAX(id) FROM Items";
		c = getDb().rawQuery(query, null);
		try {
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
		} catch (Exception e) {
			MDLog.e(tag, "Exception: " + e.getMessage());
		}
		c.close();
		return id;
	}

	/**
	 * @return HashMap filled with the existing accounts by id, including their incoming and outgoing sums.
	 */
	public HashMap<Integer, MDAccount> getOptimizedAccountMap() {
		HashMap<Integer, MDAccount> map = new HashMap<Integer, MDAccount>();
		// The fourteen placeholders are filled in order. Expanded, the query reads "SELECT
		// Accounts.*, Count(Items.id), SUM(case when amount>0 ...) as sum_in, SUM(case when
		// amount<0 ...) as sum_out FROM Accounts LEFT JOIN Items on Accounts.id=Items.account_id
		// GROUP BY Accounts.id". The LEFT JOIN keeps accounts that have no items.
		String query = "SELECT %s.*, Count(%s.id), SUM( case when %s>0 then %s else 0 end) as %s, SUM( case when %s<0 then %s else 0 end) as %s FROM %s LEFT JOIN %s on %s.id=%s.%s GROUP BY %s.id;";
		query = String.format(query, "Accounts", "Items"
				, "amount", "amount", "sum_in"
				, "amount", "amount", "sum_out"
				, "Accounts", "Items", "Accounts"
				, "Items", "account_id", "Accounts");

		Cursor c;
		try {
			c = getDb().rawQuery(query, null);
			int iId, iColor, iCreated, iDesc, iDisp, iName, iQif, iIn, iOut;
			// The count column is named after its expression, so "id" resolves to Accounts.id.
			iId = c.getColumnIndex("id");
			iColor = c.getColumnIndex("account_color");
			iCreated = c.getColumnIndex("account_created");
			iDesc = c.getColumnIndex("account_description");
			iDisp = c.getColumnIndex("account_displayed");
			iName = c.getColumnIndex("account_name");
			iQif = c.getColumnIndex("account_qifType");
			iIn = c.getColumnIndex("sum_in");
			iOut = c.getColumnIndex("sum_out");
			if (c.moveToFirst()) {
				MDAccount a;
				do {
					a = new MDAccount(c.getInt(iId), c.getString(iName), c.getInt(iColor), c.getInt(iDisp) == 1, c.getString(iDesc), c.getString(iQif), c.getLong(iCreated));
					a.setIn(c.getLong(iIn));
					// sum_out adds up negative amounts, so it is zero or below, and setOut
					// receives it with its sign.
					a.setOut(c.getLong(iOut));
					map.put(a.getId(), a);
				} while (c.moveToNext());
				c.close();
			}
		} catch (Exception e) {
			MDLog.e(tag, e.getMessage());
		}
		return map;
	}

	/**
	 * @param cal            Running balance cutoff date (null for the current date)
	 * @param filterAccounts Not used; only displayed accounts are considered
	 * @return Cumulative running balance of the displayed accounts before the cutoff date
	 */
	public long getRunningBalance(Calendar cal, boolean filterAccounts) {
		// A null cutoff means now. The cutoff is exclusive, and only displayed accounts count.
		if (cal == null) {
			cal = Calendar.getInstance();
		}
		Cursor c;
		long balance = 0;
		String where = " WHERE time<" + cal.getTimeInMillis();
		String and = " AND Accounts.account_displayed=1";
		String query = "SELECT SUM(amount) as sum FROM Items"
				+ " LEFT JOIN Accounts ON Accounts.id=Items.account_id"
				+ where
				+ and;
		c = getDb().rawQuery(query, null);
		if (c.moveToFirst()) {
			balance = c.getLong(c.getColumnIndex("sum"));
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return balance;
	}

	/**
	 * @return All the months where an entry exists ordered descending (latest months first)
	 */
	public List<int[]> getTableDates() {
		Cursor c;
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		ArrayList<int[]> dates = new ArrayList<int[]>(0);

		String s;
		// strftime groups by local year and month. Each returned array holds the year and a
		// zero-based month taken from Calendar.
		String query = "SELECT DISTINCT(strftime('%Y-%m',time/1000, 'unixepoch', 'localtime')) FROM Items ORDER BY time DESC";
		c = getDb().rawQuery(query, null);
		if (c.moveToFirst()) {
			do {
				try {
					s = c.getString(0);
					if (s != null) {
						calendar.setTime(sdf.parse(s));
						dates.add(new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)});
					}
				} catch (ParseException ex) {
					MDLog.e(tag, "getTableMonths() parse error: " + ex.getMessage());
				} catch (Exception ex) {
					MDLog.e(tag, "getTableMonths() error: " + ex.getMessage());
				}
			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return dates;
	}

	/**
	 * @return all the months where an entry exists ordered descending (latest months first).
	 * Note: first element contains the "all entries" string resource
	 */
	public ArrayList<CharSequence> getTableMonths() {
		Cursor c;
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf_db = new SimpleDateFormat("yyyy-MM");
		SimpleDateFormat sdf_sp = new SimpleDateFormat(mContext.getString(R.string.date_format_spinner));
		ArrayList<CharSequence> months = new ArrayList<CharSequence>();
		String query, row;
		query = "SELECT DISTINCT(strftime('%Y-%m',time/1000, 'unixepoch', 'localtime')) as dates FROM Items ORDER BY dates DESC";
		c = getDb().rawQuery(query, null);
		// Index 0 holds the "all entries" label, so months start at index 1, formatted with the
		// date_format_spinner pattern.
		months.add(mContext.getResources().getString(R.string.main_all_entries));
		if (c.moveToFirst()) {
			do {
				try {
					row = c.getString(0);
					if (row != null) {
						cal.setTime(sdf_db.parse(row));
						months.add(sdf_sp.format(cal.getTime()));
					}
				} catch (ParseException ex) {
					MDLog.e(tag, "getTableMonths() ParseException: " + ex.getMessage());
					ex.printStackTrace();
				} catch (Exception ex) {
					MDLog.e(tag, "getTableMonths() Exception: ");
					ex.printStackTrace();
				}
			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return months;
	}

	/**
	 * @param a The account to be inserted
	 * @return The inserted row's id
	 */
	public synchronized long insertAccount(MDAccount a) {
		ContentValues cv = new ContentValues();
		cv.put("account_name", a.getName());
		cv.put("account_color", a.getColor());
		cv.put("account_description", a.getDescription());
		cv.put("account_qifType", a.getQifType());
		cv.put("account_created", Calendar.getInstance().getTimeInMillis());
		return insertToTable("Accounts", cv);
	}

	/**
	 * @param b The budget to be added
	 * @return The inserted row's id
	 */
	public synchronized long insertBudget(Budget b) {
		ContentValues cv = new ContentValues();
		cv.put("category_id", b.getCategoryId());
		cv.put("budget_limit", b.getLimit());
		cv.put("start_date", b.getStartDate().getTimeInMillis());
		cv.put("period_amount", b.getPeriodAmount());
		cv.put("period_unit", b.getPeriodUnit());
		cv.put("alert_at", b.getAlertAt());
		return insertToTable("Budgets", cv);
	}

	/**
	 * @return Row id of the inserted category
	 */
	public synchronized int insertCategory(String categoryName, int color, boolean showPredictionByDefault, int sign) {
		ContentValues cv = new ContentValues();
		cv.put("category_name", categoryName);
		cv.put("color", color);
		cv.put("show_prediction", showPredictionByDefault ? 1 : 0);
		cv.put("category_sign", sign);
		// The cast keeps -1 as the failure value.
		return (int) insertToTable("Categories", cv);
	}

	/**
	 * Always returns -1. The rows are written by InsertCycleTask on the current database handle,
	 * and the task is kept in mCycleTask.
	 */
	public synchronized long insertCycle(Context c, ContentValues cv_form, ContentValues cv_cycle, ContentValues cv_to) {
		mCycleTask = new InsertCycleTask(c, mDb);
		mCycleTask.execute(new ContentValues[][]{{cv_form, cv_cycle, cv_to}});
		return -1l;
	}

	/**
	 * Default accounts are inserted before default categories.
	 */
	public synchronized void insertDefaults() {
		mOpenHelper.insertDefaultAccounts(mDb);
		mOpenHelper.insertDefaultCategories(mDb);

	}

	/**
	 * @param values Contains the item content to be inserted. 'created' and 'modified' columns will be filled if either of them is missing.
	 * @return The row id of the inserted item
	 */
	public synchronized long insertItem(ContentValues values) {
		// If the content lacks the creation or modification time, both are set
		// to the current system time.
		if (!values.containsKey("created")
				|| !values.containsKey("modified")) {

			// If only one of the two keys is present, it is overwritten as well, so both carry the
			// same time whenever either was missing.
			long now = Calendar.getInstance().getTimeInMillis();

			values.put("created", now);
			values.put("modified", now);
		}

		// SQLiteDatabase.insert returns -1 on failure, and that value is passed back unchanged.
		return getDb().insert("Items", "", values);
	}

	public synchronized boolean insertToCategoryTable(ContentValues values) {
		// True only when the insert produced a row id, since a failed insert reports -1.
		return insertToTable("Categories", values) > -1;
	}

	private synchronized long insertToTable(String table, ContentValues values) {
		return getDb().insert(table, "", values);
	}

	public boolean isClosed() {
		return !isOpen();
	}

	public boolean isOpen() {
		// True only while a handle exists and reports itself open.
		return !(mDb == null || !mDb.isOpen());
	}

	/*
	 * Opens a writable database.
	 *
	 * @return If the database could not be opened returns false
	 */
	private boolean openDatabase() {
		// A new DbOpenHelper is created on each open. createTables, dropTables and insertDefaults
		// use whichever one the latest open left behind.
		mOpenHelper = new DbOpenHelper(mContext);
		boolean ok = true;

		try {
			mDb = mOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			MDLog.e(tag, "Could not get database " + e.getMessage());
			ok = false;
		}
		return ok;
	}

	/**
	 * The account row is deleted first, and its items only if that succeeded. With removeEntries,
	 * the result reflects the item delete. The two deletes are separate statements.
	 */
	public synchronized boolean removeAccount(int id, boolean removeEntries) {
		String query = "DELETE FROM Accounts WHERE id=" + id;
		boolean ok = false;
		if (execUpdateQuery(query)) {
			ok = true;
			if (removeEntries) {
				query = "DELETE FROM Items WHERE account_id=" + id;
				ok = execUpdateQuery(query);
			}
		}
		return ok;
	}

	/**
	 * Deletes the Budget with the given id.
	 *
	 * @param id The id of the Budget to be deleted.
	 * @return true if the delete statement ran without error.
	 */
	public synchronized boolean removeBudgetFromTable(int id) {
		String query = "DELETE FROM Budgets WHERE id=" + id;
		return execUpdateQuery(query);
	}

	/**
	 * Removes the category with the given id.
	 *
	 * @param id The id for the category to be removed.
	 * @param removeEntries Boolean. True if all the items with this category id should be removed.
	 * @return true if the category was removed. Otherwise false.
	 */
	public synchronized boolean removeCategoryFromTable(int id, boolean removeEntries) {
		// Same order as removeAccount: the category row first, then its items only if that delete
		// succeeded.
		String query = "DELETE FROM Categories WHERE id=" + id;
		boolean ok = false;
		if (execUpdateQuery(query)) {
			ok = true;
			if (removeEntries) {
				query = "DELETE FROM Items WHERE category_id=" + id;
				ok = execUpdateQuery(query);
			}
		}
		return ok;
	}

	/**
	 * @param cycleId Id of the cycle whose entries should be erased
	 * @return True if the operation was successful
	 */
	public synchronized boolean removeCycleEntriesFromTable(int cycleId) {
		return removeCycleEntriesFromTable(cycleId, -1);
	}

	/**
	 * @param cycleId Id of the cycle whose entries should be erased
	 * @param date    Only entries after this time are erased (if greater than 0)
	 * @return True if the operation was successful
	 */
	public synchronized boolean removeCycleEntriesFromTable(int cycleId, long date) {
		String query;
		String and = "";
		// A date of 0 or less removes every item of the cycle. Otherwise only items strictly after
		// date are removed.
		if (date > 0) {
			and = " AND time>" + date;
		}
		query = "DELETE FROM Items WHERE cycle_id=" + cycleId + and;
		return execUpdateQuery(query);
	}

	public synchronized boolean removeCycleFromTable(int cycleId) {
		return removeRowFromTable("Cycles", cycleId);
	}

	/**
	 * Removes the row with the given id from the Items table.
	 *
	 * @param itemId The row id of the item to be removed
	 * @return True if the removal was successful.
	 */
	public synchronized boolean removeItemFromTable(int itemId) {
		return removeRowFromTable("Items", itemId);
	}

	public synchronized int removeItemsFromTable(ArrayList<Integer> rowIds) {
		int res = 0;
		try {
			res = removeRowsFromTable("Items", rowIds);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}

	private synchronized boolean removeRowFromTable(String table, int rowId) {
		String query = "DELETE FROM " + table + " WHERE id=" + rowId + ";";
		return execUpdateQuery(query);
	}

	/**
	 * Deletes the given ids from the table and returns how many rows went. A null or empty list
	 * deletes nothing and returns 0.
	 */
	private synchronized int removeRowsFromTable(String table, ArrayList<Integer> rowIds) {
		int counter = 0;
		if (rowIds != null && !rowIds.isEmpty()) {
			StringBuilder where = new StringBuilder();
			where.append("id").append("='").append(rowIds.get(0)).append("'");

			for (int i = 1; i < rowIds.size(); i++) {
				where.append(" OR ").append("id").append("='").append(rowIds.get(i)).append("'");
			}
			String str_where = where.toString();
			// long where clauses are split into one delete per row
			if (str_where.length() < 900) {
				counter = getDb().delete(table, where.toString(), null);
			} else {
				for (Integer rowId : rowIds) {
					counter += getDb().delete(table, String.format("%s = %d", "id", rowId), null);
				}
			}
		}
		return counter;
	}

	/**
	 * @param accountId   Row id of account that needs to be changed
	 * @param isDisplayed True if the account should be displayed
	 * @return True if the account has been updated successfully
	 */
	public synchronized boolean setAccountDisplayed(int accountId, boolean isDisplayed) {
		String query = "UPDATE Accounts"
				+ " SET account_displayed=" + (isDisplayed ? 1 : 0)
				+ " WHERE id=" + accountId;
		return execUpdateQuery(query);
	}

	public synchronized boolean setAccountsDisplayed(List<MDAccount> accounts) {
		String queryDisplay = "UPDATE Accounts"
				+ " SET account_displayed= %s"
				+ " WHERE id IN (%s)";
		StringBuilder displayIds = new StringBuilder();
		StringBuilder hideIds = new StringBuilder();
		// Both lists start with -1, so each id can be appended with a leading comma and the IN
		// list always has an element.
		displayIds.append("-1");
		hideIds.append("-1");
		boolean ok = true;

		for (MDAccount a : accounts) {
			if (a.isDisplayed()) {
				displayIds.append(",").append(a.getId());
			} else {
				hideIds.append(",").append(a.getId());
			}
		}

		try {
			getDb().execSQL(String.format(queryDisplay, 1, displayIds.toString()));
			getDb().execSQL(String.format(queryDisplay, 0, hideIds.toString()));
		} catch (SQLException e) {
			MDLog.e(tag, "setCategoriesDisplayed", e);
			ok = false;
		}
		return ok;
	}

	public synchronized boolean setCategoriesDisplayed(List<MDCategory> cats) {
		String queryDisplay = "UPDATE Categories"
				+ " SET category_displayed= %s"
				+ " WHERE id IN (%s)";
		StringBuilder displayIds = new StringBuilder();
		StringBuilder hideIds = new StringBuilder();
		// Seeded with -1 for the same reason as in setAccountsDisplayed.
		displayIds.append("-1");
		hideIds.append("-1");
		boolean ok = true;

		for (MDCategory c : cats) {
			if (c.isDisplayed()) {
				displayIds.append(",").append(c.getId());
			} else {
				hideIds.append(",").append(c.getId());
			}
		}

		try {
			getDb().execSQL(String.format(queryDisplay, 1, displayIds.toString()));
			getDb().execSQL(String.format(queryDisplay, 0, hideIds.toString()));
		} catch (SQLException e) {
			MDLog.e(tag, "setCategoriesDisplayed", e);
			ok = false;
		}
		return ok;
	}

	public synchronized boolean setCategoryHidden(CharSequence categoryName, boolean isHidden) {
		String query = "UPDATE Categories"
				+ " SET removed=" + (isHidden ? 1 : 0)
				+ " WHERE category_name='" + String.valueOf(categoryName).replace("'", "''") + "'";
		return execUpdateQuery(query);
	}

	public synchronized boolean setCategoryRemoved(int id, boolean isRemoved) {
		String query = "UPDATE Categories"
				+ " SET removed=" + (isRemoved ? 1 : 0)
				+ " WHERE id=" + id;
		return execUpdateQuery(query);
	}

	public synchronized void setItemPaid(int itemId, boolean isPaid) {
		ContentValues cv = new ContentValues();
		cv.put("is_paid", isPaid);
		updateItem(cv, String.format("%s = %s", "id", itemId), null);
	}

	/**
	 * @param id          Row id of account that needs to be changed
	 * @param name        New name
	 * @param color       New color
	 * @param description New description
	 * @param qifType     New qifType
	 * @return True if the account has been successfully updated
	 */
	public synchronized boolean updateAccount(int id, CharSequence name, int color, String description, String qifType) {
		MDAccount a = new MDAccount(id, name.toString(), color, description);
		a.setQifType(qifType);
		return updateAccount(a);
	}

	public synchronized boolean updateAccount(MDAccount a) {
		boolean ok = false;
		// Ids below 1 are refused without touching the database.
		if (a.getId() >= 1) {
			ContentValues cv = new ContentValues();
			cv.put("account_name", a.getName());
			cv.put("account_color", a.getColor());
			cv.put("account_description", a.getDescription());
			cv.put("account_qifType", a.getQifType());
			String whereClause = String.format("%s = %d", "id", a.getId());
			ok = updateTable("Accounts", cv, whereClause, null);
		}
		return ok;
	}

	/**
	 * @param b Budget to be updated. This Budget has to have an id.
	 * @return True if the update was successful.
	 */
	public synchronized boolean updateBudget(Budget b) {
		ContentValues cv = new ContentValues();
		cv.put("category_id", b.getCategoryId());
		cv.put("budget_limit", b.getLimit());
		cv.put("start_date", b.getStartDate().getTimeInMillis());
		cv.put("period_amount", b.getPeriodAmount());
		cv.put("period_unit", b.getPeriodUnit());
		cv.put("alert_at", b.getAlertAt());
		cv.put("alert_time", b.getAlertTime().getTimeInMillis());
		String whereClause = String.format("%s = %d", "id", b.getId());
		return updateTable("Budgets", cv, whereClause, null);
	}

	/**
	 * @param c Category to be updated, identified by its id
	 * @return True if a row was updated
	 */
	public synchronized boolean updateCategory(MDCategory c) {
		ContentValues cv = new ContentValues();
		cv.put("category_name", c.getName());
		cv.put("color", c.getColor());
		cv.put("show_prediction", c.isShowPrediction() ? 1 : 0);
		cv.put("category_sign", c.getDefaultSign());
		String whereClause = String.format("%s = %d", "id", c.getId());
		return updateTable("Categories", cv, whereClause, null);
	}

	/**
	 * Rewrites every item of the cycle from startTime on, inclusive, unlike the strict bound in
	 * removeCycleEntriesFromTable.
	 */
	public synchronized boolean updateCycle(int accountId, int amount, int categoryId, int cycleId, String payee, long startTime) {
		String query = "UPDATE Items"
				+ " SET account_id=" + accountId
				+ ",amount=" + amount
				+ ",category_id=" + categoryId
				+ ",payee='" + String.valueOf(payee).replace("'", "''") + "'"
				+ " WHERE cycle_id=" + cycleId
				+ " AND time>=" + startTime;
		return execUpdateQuery(query);
	}

	public synchronized boolean updateItem(ContentValues cv, String whereClause, String[] whereArgs) {
		return updateTable("Items", cv, whereClause, null);
	}

	/**
	 * True only when at least one row changed. A constraint violation is logged and reported as
	 * false, while other exceptions propagate.
	 */
	private synchronized boolean updateTable(String table, ContentValues cv, String whereClause, String[] whereArgs) {
		long result = -1;
		try {
			result = getDb().update(table, cv, whereClause, whereArgs);
		} catch (SQLiteConstraintException e) {
			MDLog.e(tag, "Exception: " + e.getMessage());
		}
		return result > 0;
	}

	public int getItemCount() {
		int rows = 0;
		String query = "SELECT Count(id) FROM Items";
		try {
			Cursor c = getDb().rawQuery(query, null);
			// moveToNext from the initial position lands on the single count row.
			if (c.moveToNext()) {
				rows = c.getInt(0);
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			MDLog.e(tag, "Could not count rows", e);
		}
		MDLog.i(tag, "Counted rows: " + rows);
		return rows;
	}
}
