/*
 * Defines the schema of the "moneydroid" SQLite database, with five tables: Items, Categories,
 * Cycles, Accounts and Budgets. It creates, seeds and migrates that database through the
 * SQLiteOpenHelper callbacks. onCreate makes the tables, then either inserts default accounts and
 * categories or backs up the file and calls onUpgrade. onUpgrade falls through a switch so that
 * each later step runs in order. Most steps log a failed statement and carry on, while the version
 * 16 step rethrows. The version 17 step changes only preferences.
 */
package com.dalrevio.moneydroid.db.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.db.FileManager;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;

public class DbOpenHelper extends SQLiteOpenHelper {

	private static final String tag = DbOpenHelper.class.getSimpleName();

	/**
	 * Handed to the superclass as the target version. Raising it needs a matching case in
	 * onUpgrade, since onUpgrade's switch has no case for versions above 16.
	 */
	private static final int DATABASE_VERSION = 17;

	/**
	 * account_name is unique, so inserting an account under an existing name fails for that row.
	 */
	private static final String QUERY_CREATE_TABLE_ACCOUNTS = "CREATE TABLE IF NOT EXISTS "
			+ "Accounts (" + "id integer primary key autoincrement,"
			+ "account_name text unique,"
			+ "account_color integer,"
			+ "account_displayed boolean default 1,"
			+ "account_description text default '',"
			+ "account_qifType text default 'Cash',"
			+ "account_created long default 0);";

	private static final String QUERY_CREATE_TABLE_CATEGORIES = "CREATE TABLE IF NOT EXISTS "
			+ "Categories ("
			+ "id integer primary key autoincrement,"
			+ "category_name text unique,"
			+ "color integer,"
			+ "removed boolean default 0,"
			+ "show_prediction boolean default 0,"
			+ "category_sign integer default null,"
			+ "category_displayed boolean default 1);";

	/**
	 * Twelve %s slots take the table name and eleven column names. The version 16 script copies
	 * rows into this table with a positional INSERT of twelve values, so the column order here
	 * must match that SELECT. The trailing ";" lets executeAllStatements split it off.
	 */
	private static final String QUERY_CREATE_TABLE_CYCLES = String
			.format(
					"CREATE TABLE IF NOT EXISTS %s ("
							+ "id integer primary key autoincrement, "
							+ "%s text, "
							+ "%s long, "
							+ "%s integer, "
							+ "%s integer default null, "
							+ "%s integer, "
							+ "%s integer, "
							+ "%s integer, "
							+ "%s integer, "
							+ "%s long default 0, "
							+ "%s long default 0, "
							+ "%s long default 0);",

					"Cycles",
					"cycle_name",
					"cycle_amount",
					"category_id",
					"rate_period_amount",
					"rate_period_unit",
					"period_amount",
					"period_unit",
					"repeat",
					"created",
					"modified",
					"started");

	/**
	 * Also embedded in the version 16 script, where its trailing ";" separates it from the next
	 * statement.
	 */
	private static final String QUERY_CREATE_TABLE_ITEMS = "CREATE TABLE IF NOT EXISTS "
			+ "Items ("
			+ "id integer primary key autoincrement,"
			+ "account_id integer default null,"
			+ "note text default '',"
			+ "category_id integer,"
			+ "amount long,"
			+ "payee text default '',"
			+ "is_transfer integer default 0,"
			+ "is_paid integer default 1,"
			+ "cycle_id integer default null,"
			+ "created long default 0,"
			+ "modified long default 0," + "time long);";

	private static final String QUERY_CREATE_TABLE_BUDGETS = "CREATE TABLE IF NOT EXISTS "
			+ "Budgets ("
			+ "id integer primary key autoincrement,"
			+ "category_id integer default null,"
			+ "budget_limit long,"
			+ "start_date long default 0,"
			+ "period_amount integer,"
			+ "period_unit integer,"
			+ "alert_at float,"
			+ "alert_time long default 0);";

	/**
	 * Used for string resources, for the safety backup in onCreate and for the preference reset in
	 * the version 9 step.
	 */
	private Context mContext;

	public DbOpenHelper(Context context) {

		super(context, "moneydroid", null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * IF NOT EXISTS leaves existing tables alone, which lets the version 2 and version 8 steps
	 * call this on a populated database. Only a NullPointerException becomes false; other
	 * exceptions from execSQL reach the caller.
	 */
	public boolean createTables(SQLiteDatabase db) {
		try {

			db.execSQL(QUERY_CREATE_TABLE_ITEMS);
			db.execSQL(QUERY_CREATE_TABLE_CATEGORIES);
			db.execSQL(QUERY_CREATE_TABLE_CYCLES);
			db.execSQL(QUERY_CREATE_TABLE_ACCOUNTS);
			db.execSQL(QUERY_CREATE_TABLE_BUDGETS);

		} catch (NullPointerException e) {
			MDLog.e(tag, "ERROR in SQL createDB " + e.getMessage());
			MDLog.e(tag, "Exception: " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Each DROP uses IF EXISTS, so the method goes on when some tables are absent.
	 */
	public boolean dropTables(SQLiteDatabase db) {
		try {

			db.execSQL("DROP TABLE IF EXISTS " + "Items");
			MDLog.d(tag, "table 1 dropped");
			db.execSQL("DROP TABLE IF EXISTS "
					+ "Categories");
			MDLog.d(tag, "table 2 dropped");
			db.execSQL("DROP TABLE IF EXISTS " + "Cycles");
			MDLog.d(tag, "table 3 dropped");
			db.execSQL("DROP TABLE IF EXISTS " + "Accounts");
			MDLog.d(tag, "table 4 dropped");
			db.execSQL("DROP TABLE IF EXISTS " + "Budgets");
			MDLog.d(tag, "table 5 dropped");

		} catch (NullPointerException e) {
			MDLog.e(tag, "Error removing tables " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Splits query at the ";" and executes all the statements separately on
	 * the database. Useful with batch statements.
	 */
	private void executeAllStatements(SQLiteDatabase db, String query) {
		// String.split drops trailing empty strings, so a script ending in ";" adds no empty
		// statement. A ";" inside a quoted value would also split there.
		String[] statements = query.split(";");
		for (String sql : statements) {
			db.execSQL(sql);
		}
	}

	/**
	 * inserts default accounts
	 */
	public void insertDefaultAccounts(SQLiteDatabase db) {

		try {

			// cv is reused for the credit card below. Its puts replace all four keys, so that row
			// carries none of the cash values.
			ContentValues cv = new ContentValues();
			long time = Calendar.getInstance().getTimeInMillis();

			// insert a default Cash account
			cv.put("account_name",
					mContext.getString(R.string.help_db_defaults_accounts_cash));
			cv.put("account_color",
					4280718374L);
			cv.put("account_created", time);
			cv.put("account_description", mContext
					.getString(R.string.help_db_defaults_accounts_cash_desc));
			// insert reports a failure, such as a duplicate account_name, through its return
			// value. That value is ignored here, so no exception is raised.
			db.insert("Accounts", null, cv);

			// insert a default creditcard
			cv.put(
					"account_name",
					mContext.getString(R.string.help_db_defaults_accounts_creditcard));
			cv.put("account_color",
					4291364371L);
			cv.put("account_created", time);
			cv.put("account_description", mContext
					.getString(R.string.help_db_defaults_accounts_creditcard_desc));
			db.insert("Accounts", null, cv);

			// insert a default bank account
			ContentValues cv2 = new ContentValues();
			cv2.put("account_name",
					mContext.getString(R.string.help_db_defaults_accounts_bank));
			cv2.put("account_color", Color.BLUE);
			cv2.put("account_created", time);
			cv2.put("account_description", mContext
					.getString(R.string.help_db_defaults_accounts_bank_desc));
			db.insert("Accounts", null, cv2);

			MDLog.i(tag, "Default accounts added");
		} catch (Exception e) {
			MDLog.d(tag, "insertDefaultAccounts() failed");
		}
	}
	
	/**
	 * insert most important default categories
	 */
	public void insertDefaultCategories(SQLiteDatabase db){
		
		// Inserts seven categories. Food, phone, car, transfer and fun get show_prediction 1,
		// while salary and rent get 0.
		try {

			// insert some default categories
			ContentValues cv = new ContentValues();
			cv.put(
					"category_name",
					mContext.getString(R.string.help_db_defaults_categories_food));
			cv.put("color", Color.RED);
			cv.put("show_prediction", 1);
			db.insert("Categories", null, cv);

			ContentValues cv2 = new ContentValues();
			cv2.put(
					"category_name",
					mContext.getString(R.string.help_db_defaults_categories_phone));
			cv2.put("color", Color.YELLOW);
			cv2.put("show_prediction", 1);
			db.insert("Categories", null, cv2);

			ContentValues cv3 = new ContentValues();
			cv3.put(
					"category_name",
					mContext.getString(R.string.help_db_defaults_categories_salary));
			cv3.put("color", Color.GREEN);
			cv3.put("show_prediction", 0);
			// Only salary sets category_sign. The other six keep the column default of null.
			cv3.put("category_sign",
					1);
			db.insert("Categories", null, cv3);

			ContentValues cv4 = new ContentValues();
			cv4.put(
					"category_name",
					mContext.getString(R.string.help_db_defaults_categories_rent));
			cv4.put("color", Color.DKGRAY);
			cv4.put("show_prediction", 0);
			db.insert("Categories", null, cv4);

			ContentValues cv5 = new ContentValues();
			cv5.put(
					"category_name",
					mContext.getString(R.string.help_db_defaults_categories_car));
			cv5.put("color", Color.CYAN);
			cv5.put("show_prediction", 1);
			db.insert("Categories", null, cv5);

			ContentValues cv6 = new ContentValues();
			cv6.put(
					"category_name",
					mContext.getString(R.string.help_db_defaults_categories_transfer));
			cv6.put("color", Color.GRAY);
			cv6.put("show_prediction", 1);
			db.insert("Categories", null, cv6);

			ContentValues cv7 = new ContentValues();
			cv7.put(
					"category_name",
					mContext.getString(R.string.help_db_defaults_categories_fun));
			cv7.put("color", Color.MAGENTA);
			cv7.put("show_prediction", 1);
			db.insert("Categories", null, cv7);

			MDLog.i(tag, "Default categories added");
		} catch (Exception e) {
			MDLog.d(tag, "insertDefaultCategories() failed ");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		createTables(db);

		// A value of 0 means a new file, which gets the default accounts and categories. A value
		// between 1 and 16 is backed up first, then upgraded in place.
		int oldVersion = db.getVersion();
		// Example: a file at version 9 is backed up, then onUpgrade(db, 9, 17) runs the steps to
		// 11, 12, 13, 14, 15, 16 and 17. A version of 17 or above matches neither branch, so
		// nothing beyond table creation happens.
		if (oldVersion < DATABASE_VERSION && oldVersion != 0) {

			// apply all updates up to DATABASE_VERSION!
			DbManager.safetyBackup(mContext);
			MDLog.i(tag, "Database version: " + db.getVersion()
					+ " will be updated to " + DATABASE_VERSION);
			onUpgrade(db, db.getVersion(), DATABASE_VERSION);

		} else if (oldVersion == 0) {
			
			// insert default data
			insertDefaultAccounts(db);
			insertDefaultCategories(db);
		}
	}

	/**
	 * The cases have no break until version 16, so execution falls through from the matching case
	 * to the end. Versions 3 and 4 share the step to 5, versions 5 to 7 share the step to 8, and
	 * versions 9 and 10 share the step to 11. newVersion is not read, and any other oldVersion
	 * runs nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// apply updates step for step
		switch (oldVersion) {

		case 1:
			updateVersionTo2(db);
		case 2:
			updateVersionTo3(db);
		case 3:
		case 4:
			updateVersionTo5(db);
		case 5:
		case 6:
		case 7:
			updateVersionTo8(db);
		case 8:
			updateVersionTo9(db);
		case 9:
		case 10:
			updateVersionTo11(db);
		case 11:
			updateVersionTo12(db);
		case 12:
			updateVersionTo13(db);
		case 13:
			updateVersionTo14(db);
		case 14:
			updateVersionTo15(db);
		case 15:
			updateVersionTo16(db);

		// The only break. A new version needs its own case after this one, with the break moved
		// after it.
		case 16:
			updateVersionTo17(db);
			break;
		}
	}

	private void updateLog(int version) {
		MDLog.i(tag,
				String.format("Database updated to version %s", version));
	}

	/**
	 * description for accounts
	 */
	private void updateVersionTo11(SQLiteDatabase db) {
		// When the column already exists, for example because the version 2 step created Accounts
		// from the current schema, the ALTER fails. The failure is logged and version 11 is still
		// logged.
		String q = "ALTER TABLE " + "Accounts"
				+ " ADD COLUMN " + "account_description"
				+ " text default \'\'";
		try {
			db.execSQL(q);
		} catch (Exception e) {
			MDLog.e(tag, e.toString());
		}
		updateLog(11);
	}

	/**
	 * is_paid column
	 */
	private void updateVersionTo12(SQLiteDatabase db) {
		String q = "ALTER TABLE " + "Items"
				+ " ADD COLUMN " + "is_paid"
				+ " boolean default 1";
		try {
			db.execSQL(q);
		} catch (Exception e) {
			MDLog.e(tag, e.toString());
		}
		updateLog(12);
	}

	/**
	 * - move files from the MoneyDroid directory to the backup directory -
	 * remove items without categoryId or accountId
	 */
	private void updateVersionTo13(SQLiteDatabase db) {
		// move backups
		File oldDir = FileManager.getMoneyDroidPathFile();
		File newDir = FileManager.getBackupPathFile();

		FileFilter noDirsFilter = new FileFilter() {

			@Override
			public boolean accept(File file) {
				return !file.isDirectory();
			}
		};

		// Only plain files are moved. listFiles returns null when the old directory cannot be
		// listed, and then nothing moves.
		File[] files = oldDir.listFiles(noDirsFilter);

		if (files != null) {
			for (File f : files) {
				// A failed rename is logged, and the loop goes on to the next file.
				File tmpFile = new File(newDir + "/" + f.getName());
				if (f.renameTo(tmpFile)) {
					MDLog.i(tag, "Moved file " + f.getName() + " to "
							+ tmpFile.getAbsolutePath());
				} else {
					MDLog.e(tag, "Could not move file " + f.getName() + " to "
							+ tmpFile.getAbsolutePath());
				}
			}
		}

		// remove items with no category or no account
		String q = "DELETE FROM " + "Items" + " WHERE "
				+ "account_id" + "<1 OR "
				+ "category_id" + "<1";
		// Deletes items whose account_id or category_id is below 1, such as the -1 default the
		// version 2 step gives account_id. A NULL id does not satisfy "<1" in SQL, so those rows
		// stay.
		try {
			db.execSQL(q);
		} catch (Exception e) {
			MDLog.e(tag, e.toString());
		}
		updateLog(13);
	}

	/**
	 * Add QIF information to accounts
	 */
	private void updateVersionTo14(SQLiteDatabase db) {
		String q = "ALTER TABLE " + "Accounts"
				+ " ADD COLUMN " + "account_qifType"
				+ " text default \'Cash\'";
		try {
			db.execSQL(q);
		} catch (Exception e) {
			MDLog.e(tag, e.toString());
		}
		updateLog(14);
	}

	/**
	 * Applies the version 14 update again
	 */
	private void updateVersionTo15(SQLiteDatabase db) {
		// With account_qifType already present, the repeated ALTER fails, is logged and is
		// skipped. The log then shows both version 14 and version 15.
		updateVersionTo14(db);
		updateLog(15);
	}

	/**
	 * Update table cycles! Introduce modified and started columns and adjust
	 * existing entries
	 */
	private void updateVersionTo16(SQLiteDatabase db) {
		// A failing statement stops the rest of the chain and ends the upgrade with its error, so
		// the open's transaction is rolled back and the file keeps its old version.
		String query = getVersion16Query();

		try {
			// updates all data and columns
			executeAllStatements(db, query);

		} catch (Exception e) {
			MDLog.e(tag, "could not update to version 16", e);
			throw e;
		}

		updateLog(16);

	}

	/**
	 * Cycles is rebuilt through TEMP_TABLE, where creation_time is copied into created, modified
	 * and started. A cycle with creation_time 1000 ends up with 1000 in all three. Next, the
	 * cycle-to-items join lists items by descending id. GROUP BY Cid keeps one row per cycle, and
	 * REPLACE overwrites that cycle with the row's amount, category and time. Cycles with no items
	 * keep their copied values, and any cycle still without created is deleted. Every repeat then
	 * grows by one, so 2 becomes 3.
	 */
	private static String getVersion16Query() {

		// rebuild Cycles with modified and started columns
		String query = "CREATE TEMPORARY TABLE TEMP_TABLE"
				+ "(id integer PRIMARY KEY, cycle_name text, cycle_amount long, category_id integer,  "
				+ "rate_period_amount integer, rate_period_unit integer, period_amount integer, "
				+ "period_unit integer, repeat integer, created long);"

				+ "INSERT INTO TEMP_TABLE SELECT id, cycle_name, cycle_amount, category_id, "
				+ "rate_period_amount, rate_period_unit, period_amount, period_unit, repeat, "
				+ "creation_time FROM Cycles;"

				+ " DROP TABLE Cycles; "
				+ QUERY_CREATE_TABLE_CYCLES
				+ "INSERT INTO Cycles SELECT id, cycle_name, cycle_amount, category_id, "
				+ "rate_period_amount, rate_period_unit, period_amount, period_unit, repeat, "
				+ "created, created, created FROM TEMP_TABLE;"
				+ "DROP TABLE TEMP_TABLE;"

				// # items: add modified and created column
				+ "ALTER TABLE Items ADD COLUMN modified long default 0;"
				+ "ALTER TABLE Items ADD COLUMN created long default 0;"
				+ "UPDATE Items SET created=time WHERE created=0;"
				+ "UPDATE Items SET modified=time WHERE modified=0;"
				+ "UPDATE Items SET cycle_id=null WHERE cycle_id<1;"
				+ "UPDATE Cycles SET rate_period_amount=1 WHERE rate_period_amount IS null;"

				// recreate cycles from their latest item, drop cycles without
				// items and creation time
				+ "REPLACE INTO Cycles SELECT Cid, cycle_name, amount, catId, "
				+ "rate_period_amount, rate_period_unit, period_amount, period_unit, repeat, "
				+ "time, time, time FROM (SELECT  I.id, I.amount, I.category_id as catId, "
				+ "I.time, C.id as Cid, C.* FROM Items I INNER JOIN Cycles C ON (C.id=I.cycle_id) "
				+ "ORDER BY I.id DESC) GROUP BY Cid;"
				+ "DELETE FROM Cycles WHERE created IS null;"

				+ "UPDATE Cycles SET repeat=repeat+1;"

				+ "CREATE TEMPORARY TABLE TEMP_TABLE"
				+ "(id integer PRIMARY KEY, note text, category_id integer, amount integer, "
				+ "cycle_id integer, time long, account_id integer, payee text, "
				+ "is_transfer integer, is_paid boolean);"
				+ "INSERT INTO TEMP_TABLE SELECT id, note, category_id, amount, cycle_id, time, "
				+ "account_id, payee, is_transfer, is_paid FROM Items;"

				+ "DROP TABLE Items;"

				// create new Items and copy data there
				+ QUERY_CREATE_TABLE_ITEMS
				+ "INSERT INTO Items(id, note, category_id, amount, cycle_id, time, account_id, "
				+ "payee, is_transfer, is_paid) SELECT id, note, category_id, amount, cycle_id, "
				+ "time, account_id, payee, is_transfer, is_paid FROM TEMP_TABLE;"
				+ "DROP TABLE TEMP_TABLE;"

				// create new accounts table and copy data there
				+ "CREATE TEMPORARY TABLE TEMP_TABLE"
				+ "(id integer PRIMARY KEY, account_name text, account_color integer, "
				+ "account_created long, account_displayed boolean, account_description text, "
				+ "account_qifType text);"
				+ "INSERT INTO TEMP_TABLE SELECT id, account_name, account_color, account_created, "
				+ "account_displayed, account_description, account_qifType FROM Accounts;"

				+ "DROP TABLE Accounts;"

				+ QUERY_CREATE_TABLE_ACCOUNTS
				+ "INSERT INTO Accounts(id, account_name, account_color, account_created, "
				+ "account_displayed, account_description, account_qifType) SELECT id, "
				+ "account_name, account_color, account_created, account_displayed, "
				+ "account_description, account_qifType FROM TEMP_TABLE;"
				+ "DROP TABLE TEMP_TABLE;";

	// The script also rebuilds Items and Accounts from the current CREATE statements, copying only
	// the columns it names. item_currency from version 2 is therefore not carried over. TEMP_TABLE
	// is dropped after each copy so that the next CREATE TEMPORARY TABLE with the same name can
	// run.
	return query;
}

private void updateVersionTo17(SQLiteDatabase db) {

    // Maps the single show_running_balance flag, read with a default of false, to two flags so
    // that exactly one of them ends up true. No database statement runs.
    if (PrefUtil.isTrue("show_running_balance", false)) {
        PrefUtil.setBooleanPref("balance_type_running_today", true);
        PrefUtil.setBooleanPref("balance_type_month", false);
    } else {
        PrefUtil.setBooleanPref("balance_type_month", true);
        PrefUtil.setBooleanPref("balance_type_running_today", false);
    }

    updateLog(17);
}

/**
 * - remove table1 - create tables again with updated structure - add account
 * and currency columns to items - insert default accounts
 */
private void updateVersionTo2(SQLiteDatabase db) {
    
    // Drops table1, creates the current tables and adds the account_id and item_currency columns,
    // with -1 marking items that have no account. It then inserts the default accounts and points
    // those items at id 1, which the first inserted account (cash) receives in a newly created
    // Accounts table. Because all of this shares one try, the first failing statement skips the
    // rest of this step, including its log line, while later steps still run.
    try {
        db.execSQL("DROP TABLE IF EXISTS table1");
        createTables(db);
        db.execSQL("ALTER TABLE " + "Items" + " ADD COLUMN " + "account_id"
                + " integer default -1");
        db.execSQL("ALTER TABLE " + "Items" + " ADD COLUMN "
                + "item_currency" + " integer default -1");
        
        insertDefaultAccounts(db);
        
        db.execSQL("UPDATE OR IGNORE " + "Items" + " SET "
                + "account_id" + "=1" + " WHERE " + "account_id" + "=-1");
        updateLog(2);
        
    } catch (Exception e) {
        MDLog.e(tag, "Could not update database from version 1 to 2!", e);
    }
}

/**
 * Each ALTER has its own try, so a failure in the first one does not skip the second.
 */
private void updateVersionTo3(SQLiteDatabase db) {

	try {
		String q = "ALTER TABLE " + "Accounts" + " ADD COLUMN "
				+ "account_displayed" + " boolean default 1";
		db.execSQL(q);
	} catch (Exception e) {
		MDLog.e(tag, e.toString());
	}

	try {
		String q = "ALTER TABLE " + "Categories" + " ADD COLUMN "
				+ "show_prediction" + " boolean default 0";
		db.execSQL(q);
	} catch (Exception e) {
		MDLog.e(tag, e.toString());
	}

	updateLog(3);
}

/**
 * Existing categories get -1 here, while a newly created Categories table defaults category_sign
 * to null.
 */
private void updateVersionTo5(SQLiteDatabase db) {

	try {
		db.execSQL("ALTER TABLE " + "Categories" + " ADD COLUMN "
				+ "category_sign" + " integer default -1");
	} catch (Exception e) {
		MDLog.e(tag, e.toString());
	}

	updateLog(5);
}

private void updateVersionTo8(SQLiteDatabase db) {

	// createTables shares this try with the ALTER. When the ALTER throws, missing tables such as
	// Cycles or Budgets are not created in this step.
	try {
		db.execSQL("ALTER TABLE " + "Categories" + " ADD COLUMN "
				+ "category_displayed" + " boolean default 1");

		createTables(db); // create tables that do not exist yet
	} catch (Exception e) {
		MDLog.e(tag, e.toString());
	}

	updateLog(8);
}

/**
 * Add new items columns: payee and is_transfer; mark existing transfer
 * entries by their note
 */
private void updateVersionTo9(SQLiteDatabase db) {

	// Adds payee and is_transfer, then flags as transfers the items whose note exactly matches one
	// of two marker strings. After the try, the remember_period preference is reset to false with
	// commit, which writes synchronously.
	try {

		String q = "ALTER TABLE " + "Items" + " ADD COLUMN "
				+ "payee" + " text default \'\'";
		db.execSQL(q);

		q = "ALTER TABLE " + "Items" + " ADD COLUMN " + "is_transfer"
				+ " integer default 0";
		db.execSQL(q);

		// Only exact, whole-note matches are flagged. Any other note keeps is_transfer at its
		// default of 0.
		q = "UPDATE OR IGNORE " + "Items" + " SET " + "is_transfer" + "="
				+ 1 + " WHERE " + "note" + "=\'** \ufffdberweisung **\'"
				+ " OR " + "note" + "=\'** Transfer **\'";

		db.execSQL(q);
	} catch (Exception e) {
		MDLog.e(tag, e.toString());
	}

	// reset the remember_period preference
	PreferenceManager.getDefaultSharedPreferences(mContext).edit()
			.putBoolean("remember_period", false).commit();

	updateLog(9);
}

}
