/*
 * Runs the main screen of a money-tracking app: a list of entries for one month chosen from the
 * action bar, with totals, filters and per-entry commands. getItemsFromDB starts a worker thread
 * on dbDataRunnable, which loads entries, balances, accounts, categories, budgets and the month
 * list, then posts MESSAGE.DB to mHandler so the adapter and month list are rebuilt on the UI
 * thread. Picking a month, by spinner or swipe, sets mCurrentTableDate and runs filterRunnable,
 * which filters the adapter, works out the month balance and posts MESSAGE.FILTER to redraw totals
 * and filter icons. Long-clicks open an action mode with single-entry or batch commands. Forms and
 * other screens start for a result, and onActivityResult reloads or refilters.
 */
package com.dalrevio.moneydroid.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.adapter.ItemAdapter;
import com.dalrevio.moneydroid.beans.Budget;
import com.dalrevio.moneydroid.beans.DbData;
import com.dalrevio.moneydroid.beans.Item;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.db.DbHelper;
import com.dalrevio.moneydroid.db.FileImporter;
import com.dalrevio.moneydroid.db.ImportUtil;
import com.dalrevio.moneydroid.db.util.BatchWorker;
import com.dalrevio.moneydroid.db.util.DbManager;
import com.dalrevio.moneydroid.dialogs.AboutDialog;
import com.dalrevio.moneydroid.dialogs.AmountFilterDialog;
import com.dalrevio.moneydroid.dialogs.CustomBalanceDialog;
import com.dalrevio.moneydroid.dialogs.Dialogs;
import com.dalrevio.moneydroid.dialogs.Hints;
import com.dalrevio.moneydroid.dialogs.ManualDialog;
import com.dalrevio.moneydroid.dialogs.PasswordDialog;
import com.dalrevio.moneydroid.licensing.UniversalLicenseChecker;
import com.dalrevio.moneydroid.util.Cal;
import com.dalrevio.moneydroid.util.Compatibility;
import com.dalrevio.moneydroid.util.Listeners;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;
import com.dalrevio.moneydroid.util.SimpleGestureFilter;
import com.dalrevio.moneydroid.util.T;
import com.dalrevio.moneydroid.views.StatusbarNotification;
import com.dalrevio.moneydroid.views.Widget2x1;
import com.dalrevio.moneydroid.views.Widget4x1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MoneyDroid extends Activity implements
		SimpleGestureFilter.SimpleGestureListener, View.OnCreateContextMenuListener,
		ActionBar.OnNavigationListener {

	/**
	 * Key under which onSearchRequested stores the current month in the search app data;
	 * tryTextFilter reads it back for its toast.
	 */
	public static final String INTENT_EXTRA_SEARCHTEXT = "search_text";
	public static final String INTENT_EXTRA_SEARCHDATE = "search_date";
	// dialogs
	public static final int DIALOG_DATE = 1;
	public static final int DIALOG_MAIN_EDIT = 2;
	public static final int DIALOG_CATEGORY_ALTER = 3;
	public static final int DIALOG_REPEAT = 4;
	// cycle
	public static final int START = 0;
	public static final int END = 1;
	// category dialog
	public static final int CATEGORY_ALTER_ADD = 0;
	public static final int CATEGORY_ALTER_EDIT = 1;
	public static final int CATEGORY_ALTER_DELETE = 2;
	/**
	 * Log tag passed to every MDLog call in this class.
	 */
	public static final String tag = "MoneyDroid";
	public int cDateButtonId;
	protected ActionMode mActionMode;
	private Item mActionModeItem;
	private Context mContext;
	CustomBalanceDialog mCustomBalanceDialog;
	private DbData mData;
	private SimpleGestureFilter mGestureDetector;
	private ItemAdapter mItemAdapter;
	/**
	 * Month shown as a date array from Cal.getDateArray; null is what onNavigationItemSelected
	 * sets for spinner position 0.
	 */
	private int[] mCurrentTableDate = null;
	/**
	 * Today's balance, used for the title, and the balance of the shown month, which
	 * filterRunnable sets and setBalance displays as the total.
	 */
	private long mBalanceOfToday = 0, mBalanceOfMonth = 0;
	/**
	 * Entries loaded by dbDataRunnable on the worker thread; mHandler passes them to the adapter
	 * when MESSAGE.DB arrives.
	 */
	private List<Item> mItems = new ArrayList<Item>(0);
	private List<MDCategory> mCategories = new ArrayList<MDCategory>();
	private List<Budget> mBudgets = new ArrayList<Budget>();
	/**
	 * Accounts by integer key, used by the adapter and by setAccountFilterSign to find hidden
	 * accounts.
	 */
	private HashMap<Integer, MDAccount> mAccountMap = new HashMap<Integer, MDAccount>();
	/**
	 * True once the password was entered or restored from saved state; onSaveInstanceState stores
	 * it so a recreated activity does not ask again.
	 */
	private boolean PASSWORD_BOOL = false;
	private static final String PASSWORD_KEY = "PW";
	private final Activity mAct = this;
	private DbHelper mDbH = null;
	/**
	 * Forwards spinner selections to the same handler the action bar list navigation uses.
	 */
	AdapterView.OnItemSelectedListener mOnMonthSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			onNavigationItemSelected(position, id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	/**
	 * Given to the cycle removal dialog; once it finishes, the adapter is told to redraw and a
	 * full reload follows.
	 */
	Listeners.OnDialogFinishedListener mItemsRefreshListener = new Listeners.OnDialogFinishedListener() {

		@Override
		public void OnDialogFinished(int result, String msg) {
			mItemAdapter.notifyDataSetChanged();
			getItemsFromDB();

		}
	};
	/**
	 * In batch mode a tap toggles the entry's check mark. Otherwise any open action mode ends
	 * first, so its selected entry is released before the form opens.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {
			if (mItemAdapter.isInBatchMode()) {
				mItemAdapter.toggleChecked(mAct, position);
			} else {
				clearActionMode();
				int mode;
				// Entries with a cycle id open as a cycle entry, other entries as a plain entry,
				// matching EDIT_ITEM.
				if (mItemAdapter.getItem(position).getCycleId() > 0) {
					mode = FormActivity.MODE_EDIT_CYCLE_ITEM;
				} else {
					mode = FormActivity.MODE_EDIT_ITEM;
				}
				openForm(mItemAdapter.getItem(position).getId(), mode);
			}
		}
	};
	/**
	 * Runs on a worker thread and only writes fields; the adapter and views are touched later in
	 * mHandler on the UI thread. MDC.getMonths fills mData's label list and date list from the
	 * loaded entries, index for index, which fillMonthSpinner and onNavigationItemSelected rely
	 * on. The budget alarm message is posted only while Budget's check flag is set, which
	 * RESULT_ADD sets and MESSAGE.BUDGETS clears.
	 */
	Runnable dbDataRunnable = new Runnable() {
		@Override
		public synchronized void run() {
			// get data from database
			mItems = mDbH.getItems();
			mBalanceOfToday = mDbH.getBalanceOfToday();
			// create array and list for months in database and their names
			MDC.getMonths(mItems, mData.getDateSpinnerList(),
					mData.getDateIntArrayList());

			// get accounts, categories and budgets from database
			mAccountMap = mDbH.getOptimizedAccountMap();
			mCategories = mDbH.getCategories(false);
			mBudgets = mDbH.getBudgetWithAmounts();
			// pass items to adapter
			Message msg = new Message();
			msg.what = MESSAGE.DB;
			mHandler.sendMessage(msg);
			if (Budget.getCheckFlag()) {
				mHandler.sendEmptyMessage(MESSAGE.BUDGETS);
			}
		}
	};
	/**
	 * Runs on the UI thread via refreshFilteredItemList. It applies the month to the adapter, then
	 * MDC.checkBalanceType picks one of three balance rules for that date: the adapter's filtered
	 * sum, the running balance to the end of today plus the adapter's income and expenses up to
	 * today, or the running balance up to the given month end. The posted FILTER message then
	 * redraws the totals.
	 */
	Runnable filterRunnable = new Runnable() {
		@Override
		public void run() {
			// filter items by the current date
			mItemAdapter.setDateFilter(mCurrentTableDate);
			mItemAdapter.filter();
			// calculate balance for month
			MDC.checkBalanceType(mCurrentTableDate,
					new Listeners.BalanceType() {

						@Override
						public void is1MonthBalance(int[] yearMonth) {
							mBalanceOfMonth = mItemAdapter.getSum();
						}

						@Override
						public void is2TodayRunningBalance() {
							mBalanceOfMonth = mDbH.getRunningBalance(
									Cal.getEndOfToday(), true);
							mItemAdapter.calcIncomeAndExpencesTillToday();
						}

						@Override
						public void is3MonthRunningBalance(Calendar end) {
							mBalanceOfMonth = mDbH.getRunningBalance(end, true);
						}
					});
			refreshList();
		}
	};
	/**
	 * Request codes for startActivityForResult; each must differ so onActivityResult can tell
	 * which screen returned.
	 */
	private static final int RESULT_ADD = 24;
	private static final int RESULT_PREFERENCES = 26;
	private static final int RESULT_BUDGET_ADD = 88;
	private static final int RESULT_CATEGORY = 100;
	private static final int RESULT_ACCOUNTS = 99;
	private static final int RESULT_EVALUATION = 64;
	private static final int RESULT_FILE_IMPORT = 11218;
	private static final int RESULT_IMPORT_FOLDER = 61969459;

	/**
	 * Posts rather than redraws directly, so the totals update in the message loop after the
	 * current filter work ends.
	 */
	private void refreshList() {
		mHandler.sendEmptyMessage(MESSAGE.FILTER);
	}

	/**
	 * Called from onDestroy after the helper is closed; what is saved is up to DbManager.
	 */
	private void autosave() {
		DbManager.autosave(mContext);
	}

	/**
	 * Imports a file handed over by another app (ACTION_VIEW with data or ACTION_SEND with
	 * EXTRA_STREAM). The action is changed afterwards, so the same intent imports only once.
	 */
	private void checkForImport() {
		// Accepts ACTION_VIEW only with a data URI and ACTION_SEND only with an EXTRA_STREAM. The
		// action is reset before the pro check, so a refused import is not offered again by the
		// same intent.
		Intent intent = getIntent();
		String action = intent.getAction();
		if ((Intent.ACTION_VIEW.equals(action) && intent.getData() != null)
				|| (Intent.ACTION_SEND.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM))) {
			intent.setAction(Intent.ACTION_MAIN);
			if (App.isProFeatureOrAlert(mContext)) {
				ImportUtil.importFileFromIntent(mAct, intent,
						OnImportFinishedListener);
			}
		}
	}

	private void checkLicense() {
		UniversalLicenseChecker.check(mContext);
	}

	/**
	 * With a password set, asks for it until the right one is entered. Cancel leaves the app.
	 */
	private void checkPassword() {
		// An empty stored password skips the prompt even when the password preference is on. A
		// wrong entry toasts and calls checkPassword again, opening a fresh dialog, so the loop
		// ends only on a match or on cancel.
		final String password = PrefUtil.getStringPref("password_string", "");
		if (PrefUtil.isTrue("password", false) && password.length() > 0) {
			new PasswordDialog(mContext, false,
					new PasswordDialog.OnPasswordSetListener() {
						@Override
						public void onPasswordSet(String input) {
							if (input.equals(password)) {
								PASSWORD_BOOL = true;
							} else {
								T.Toast(mContext, R.string.global_failed);
								checkPassword();
							}
						}
					}, new PasswordDialog.OnCancelListener() {
						@Override
						public void onCancel(boolean canceled) {
							finish();
						}
					}).show();
		}
	}

	/**
	 * Finishing the mode also runs onDestroyActionMode, which resets batch mode from the mode's
	 * tag and clears adapter selection; the stored item is then unselected and dropped.
	 */
	private void clearActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
		if (mActionModeItem != null) {
			mActionModeItem.setSelected(false);
			mActionModeItem = null;
		}
	}

	/**
	 * Every touch goes to the gesture filter first, which reports swipes through onSwipe, and is
	 * then dispatched as usual, so list scrolling and taps still work.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		this.mGestureDetector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	/**
	 * Setting the action to ACTION_VIEW makes isInSearchMode false later, so the same search
	 * intent filters only once. The month from the app data is used only in the toast text; the
	 * adapter keeps its date filter and gets the query as an extra text filter.
	 */
	private void tryTextFilter() {

		// check if activity was started via search and if so try to filter
		// content
		if (isInSearchMode()) {
			Intent intent = getIntent();
			String query = intent.getStringExtra(SearchManager.QUERY);
			int[] date = null;
			Bundle appData = getIntent().getBundleExtra(
					SearchManager.APP_DATA);
			if (appData != null) {
				date = appData
						.getIntArray(MoneyDroid.INTENT_EXTRA_SEARCHDATE);
			}
			intent.setAction(Intent.ACTION_VIEW);
			T.Toast(mContext, String.format(getText(R.string.main_search_msg)
					.toString(), query,
					MDC.getDateString(date, "MMM yyyy")), true);
			mItemAdapter.setTextFilter(query);
			mItemAdapter.filter();
			refreshList();
		}
	}

	private boolean isInSearchMode() {
		return Intent.ACTION_SEARCH.equals(getIntent().getAction());
	}

	/**
	 * setIntent makes getIntent return the new intent, which tryTextFilter and checkForImport both
	 * read.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MDLog.d(MoneyDroid.tag, "onNewIntent", false);
		this.setIntent(intent);
		tryTextFilter();
		checkForImport();
	}// onNewIntent()

	/**
	 * Looks for the index whose date array equals mCurrentTableDate; with no match, including a
	 * month no longer in the data, the selection falls back to 0. For example, if the shown month
	 * is the fourth entry of the list, position becomes 3. Setting the selection is what leads the
	 * action bar to call onNavigationItemSelected, which then refilters. Exceptions from the
	 * action bar are logged and the spinner is left as it was.
	 */
	private void fillMonthSpinner() {
		int position = 0;
		int size = this.mData.getDateIntArrayList().size();
		for (int i = 0; i < size; i++) {
			if (Arrays.equals(mCurrentTableDate, mData.getDateIntArrayList()
					.get(i))) {
				position = i;
				break;
			}
		}
		try {
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					getActionBar().getThemedContext(),
					android.R.layout.simple_spinner_item,
					this.mData.getDateSpinnerList());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			getActionBar()
					.setListNavigationCallbacks(adapter, MoneyDroid.this);
			getActionBar().setSelectedNavigationItem(position);
			adapter.notifyDataSetChanged();
		} catch (NullPointerException e) {
			MDLog.e(MoneyDroid.tag, "getting spinner values", e);
		}catch (IllegalStateException e){
			MDLog.e(MoneyDroid.tag, "getting spinner values", e);
		}
	}

	public int[] getCurrentTableDate() {
		return mCurrentTableDate;
	}

	/**
	 * The progress indicator turned on here is turned off by mHandler after it handles MESSAGE.DB.
	 */
	public void getItemsFromDB() {
		dbChanged = false;
		setProgressBarIndeterminateVisibility(true);
		// A Thread can be started only once, so later calls start a new one on the same runnable.
		// Its run() is synchronized: a load asked for while one is still running runs after it.
		if (getDBDataThread.getState() != Thread.State.NEW) {
			getDBDataThread = new Thread(dbDataRunnable);
		}
		getDBDataThread.start();
	}

	/**
	 * The long-click handler returns true so the tap listener is not also fired. It stores the
	 * entry before starting the action mode because onCreateActionMode reads mActionModeItem and
	 * cancels the mode when it is null.
	 */
	private void initViews() {
		ListView lv = (ListView) findViewById(R.id.main_items_lv);
		lv.setCacheColorHint(0);
		lv.setOnItemClickListener(mOnItemClickListener);
		lv.setSmoothScrollbarEnabled(true);
		lv.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		lv.setFastScrollEnabled(true);
		lv.setAdapter(mItemAdapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		AdapterView.OnItemLongClickListener OnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				mActionModeItem = mItemAdapter.getItem(position);
				mItemAdapter.select(position);
				mActionMode = startActionMode(mActionModeCallback);
				return true;
			}
		};
		lv.setOnItemLongClickListener(OnItemLongClickListener);
	}

	/**
	 * Goes through mHandler so the spinner changes in the message loop, after the swipe's touch
	 * dispatch has finished.
	 */
	private void moveMonth(int moveMonth) {
		Message msg = new Message();
		msg.what = MESSAGE.CHANGE_MONTH;
		msg.arg1 = moveMonth;
		mHandler.sendMessage(msg);
	}

	/**
	 * Moves only within the list: at position 0 with diff -1 the target is -1 and nothing happens;
	 * with five entries at position 4 and diff 1 the target 5 is not below 5, so nothing happens
	 * either.
	 */
	private void moveMonthSpinner(int diff) {
		int position = getActionBar().getSelectedNavigationIndex();
		if ((position + diff) < getActionBar().getNavigationItemCount()
				&& (position + diff) >= 0) {
			getActionBar().setSelectedNavigationItem((position + diff));
		}
	}

	/**
	 * Plays the reverse of the slide started by startAnimatedActivityForResult, then acts per
	 * request code. After the switch, an action mode is started again when batch mode is still on
	 * and a mode existed; otherwise any action mode is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		this.overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
		switch (requestCode) {
		case RESULT_ACCOUNTS:
			if (resultCode == RESULT_OK) {
				refreshItemsFromDB();
			}
			break;
		case RESULT_CATEGORY:
			if (resultCode == RESULT_OK) {
				refreshItemsFromDB();
			}
			break;
		case RESULT_EVALUATION:
			// The evaluation screen signals changes with RESULT_REFRESH, not RESULT_OK.
			if (resultCode == EvaluationActivity.RESULT_REFRESH) {
				refreshItemsFromDB();

			}
			break;
		case RESULT_ADD:
			if (resultCode == Activity.RESULT_OK) {
				// A form returning the batch edit mode ends the action mode. Any other mode may
				// jump to the month of the saved entry. The default is the "add" mode used by
				// menu_add.
				if (intent.getIntExtra("mode", FormActivity.MODE_NEW_ITEM) == FormActivity.MODE_BATCH_EDIT) {
					clearActionMode();
				} else {
					// With show_added_entry on, the month sent back by the form becomes the shown
					// month before the reload, so fillMonthSpinner selects it.
					if (App.getPrefs().getBoolean("show_added_entry", true)) {
						int[] date = intent.getIntArrayExtra("date_array");
						setCurrentTableDate(date);
					}
				}
				Budget.setCheckFlag(true);
				getItemsFromDB();
			}
			break;
		case RESULT_FILE_IMPORT:
			if (resultCode == RESULT_OK) {
				ImportUtil.importFileFromIntent(mAct, intent,
						OnImportFinishedListener);
			}
			break;
		case RESULT_BUDGET_ADD:
			if (resultCode == RESULT_OK) {
				refreshItemsFromDB();
			}
			break;
		case RESULT_IMPORT_FOLDER:
			if (resultCode == RESULT_OK) {
				ImportUtil.importFileFromIntent(this, intent,
						OnImportFinishedListener);
			}

			break;
		case RESULT_PREFERENCES:
			// Display-only changes reapply currency and date format and refilter without touching
			// the database; database changes reload; both together restart the app.
			switch (resultCode) {
			case Preferences.RESULT_PREFS_CHANGED:
				updatePreferenceData();
				refreshFilteredItemList();
				break;
			case Preferences.RESULT_DB_CHANGED:
				getItemsFromDB();
				break;
			case Preferences.RESULT_DB_AND_PREFS_CHANGED:
				restartActivity();
				break;
			}
			break;
		}
		if (mItemAdapter.isInBatchMode() && mActionMode != null) {
			mActionMode = startActionMode(mActionModeCallback);
		} else {
			clearActionMode();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MDC.onConfigurationChanged(mAct, newConfig);
	}

	/**
	 * Reads the position from the list's context menu info, so it serves only menus built for the
	 * list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final Item i = mItemAdapter.getItem(info.position);
		final int pos = info.position;
		DialogInterface.OnClickListener OnClickListener;
		switch (item.getItemId()) {
		case CONTEXT_MENU.BATCH_MODE:
			mItemAdapter.setInBatchMode(true);
			return true;

		case CONTEXT_MENU.BATCH_DELETE:
			OnClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					BatchWorker.delete(mAct, mItemAdapter
							.getSelectedEntriesList());
					refreshItemsFromDB();
				}
			};
			Dialogs.promptFastConfirmDialog(mAct, OnClickListener);
			return true;
		case CONTEXT_MENU.BATCH_EDIT:
			if (App.isProFeatureOrAlert(mContext)) {
				openForm(i.getId(), FormActivity.MODE_BATCH_EDIT);
			}
			return true;
		case CONTEXT_MENU.BATCH_SELECT_ALL:
			mItemAdapter.checkAll();
			return true;
		case CONTEXT_MENU.BATCH_SELECT_NONE:
			mItemAdapter.checkNone();
			return true;
		case CONTEXT_MENU.DELETE_ITEM:
			OnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mDbH.removeItemFromTable(i.getId())) {
						// With more than one entry the row is removed locally and only today's
						// balance is re-read; with one or none left a full reload follows, which
						// also rebuilds the month list.
						if (mItemAdapter.getCount() > 1) {
							mItemAdapter.removeItem(pos);
							refreshFilteredItemList();
							mBalanceOfToday = mDbH.getBalanceOfToday();
						} else {
							getItemsFromDB();
						}
						T.Toast(mAct, R.string.main_item_deleted, false);
					}
				}
			};
			Dialogs.promptFastConfirmDialog(mAct, OnClickListener);
			return true;

		case CONTEXT_MENU.DELETE_CYCLE:
			removeCycleUI(i);
			return true;
		case CONTEXT_MENU.EDIT_CYCLE:
			if (App.isProFeatureOrAlert(mContext)) {
				openForm(i.getId(), FormActivity.MODE_EDIT_CYCLE);
			}
			return true;
		case CONTEXT_MENU.CLONE_CYCLE:
			if (App.isProFeatureOrAlert(mContext)) {
				openForm(i.getId(), FormActivity.MODE_CLONE_CYCLE);
			}
			return true;
		case CONTEXT_MENU.MARK_PAID:
			// Opens a new DbHelper in place of the App-wide one; onResume sets mDbH back to
			// App.getDbHelper.
			mDbH = new DbHelper(mContext);
			mDbH.setItemPaid(i.getId(), true);
			refreshItemsFromDB();
			return true;
		case CONTEXT_MENU.MARK_OPEN:
			mDbH = new DbHelper(mContext);
			mDbH.setItemPaid(i.getId(), false);
			refreshItemsFromDB();
			return true;
		// Sets a calendar reminder using Cal.getDaysInMillis(3). This case breaks rather than
		// returns, so the call reaches super.onContextItemSelected.
		case CONTEXT_MENU.ADD_REMINDER:
			if (App.isProFeatureOrAlert(mContext)) {
				MDC.setCalendarReminder(this, i, Cal.getDaysInMillis(3));
			}
			break;

		case CONTEXT_MENU.CLONE_ITEM:
			openForm(i.getId(), FormActivity.MODE_CLONE_ITEM);
			return true;
		case CONTEXT_MENU.EDIT_ITEM:
			openForm(i.getId(),
					i.isCycleEntry() ? FormActivity.MODE_EDIT_CYCLE_ITEM
							: FormActivity.MODE_EDIT_ITEM);

			return true;

		}

		return super.onContextItemSelected(item);

	}// onContextItemSelected()

	/**
	 * The order matters: setContentView must come before VIEWS.init so its findViewById calls find
	 * the views, and the adapter must exist before updatePreferenceData and initViews use it.
	 * mCurrentTableDate is set to the current month before the first load so the month list opens
	 * there. A saved unlock flag skips the password prompt.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		this.mData = new DbData();
		MDLog.d(MoneyDroid.tag, String.format("v%s (%s) Api %d %s", MDC.getAppVersionName(), MDC.getAppVersionCode(), Build.VERSION.SDK_INT, "Free"));
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		setContentView(R.layout.main);
		mDbH = App.getDbHelper();
		// check if screen was already unlocked or check password
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean(PASSWORD_KEY)) {
			PASSWORD_BOOL = true;
		} else {
			checkPassword();
		}
		VIEWS.init(this);

		this.mGestureDetector = new SimpleGestureFilter(this, this);

		setTitleBlance("");
		this.mItemAdapter = new ItemAdapter(mContext);
		// get current date to display database month form current date
		Calendar c = Calendar.getInstance();

		// initialize array to set current date to spinner menu
		this.mCurrentTableDate = Cal.getDateArray(c);
		// get some preferences for special functions

		updatePreferenceData();

		initViews();

		getItemsFromDB();
		DbManager.checkForNewVersion(this);
		checkForImport();
		// Opens the entry form only on a fresh start, not when restoring from saved state, and
		// only after a 1000 ms delay.
		if (App.getPrefs().getBoolean("show_form_on_startup", false)) {
			if (savedInstanceState == null) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startAnimatedActivityForResult(new Intent(mContext,
								FormActivity.class), RESULT_ADD);
					}
				}, 1000);
			}
		}
		MDC.check4FC(mContext);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The budgets icon moves to the overflow menu when fewer than five action icons fit or the
		// device is in landscape.
		if (Compatibility.getNumberOfActionIcons() < 5
				|| MDC.isInLandscapeMode(mContext)) {
			menu.findItem(R.id.menu_budgets).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);

		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Closes the helper, logs whether it is still open, refreshes widgets and the status bar,
	 * autosaves, and ends license checking only when App.check4License is true.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbH.close();
		MDLog.d(tag, "onDestroy DBopen: " + (mDbH.isOpen()), false);
		updateWidgetAndStatusbar();
		autosave();
		if (App.check4License()) {
			UniversalLicenseChecker.onDestroy();
		}
	}

	/**
	 * Replaced by getItemsFromDB once it has left the NEW state, since a Thread object can be
	 * started only once.
	 */
	Thread getDBDataThread = new Thread(dbDataRunnable);
	boolean dbChanged = false;
	/**
	 * Shows the importer's message, turns auto rotation back on through MDC, and reloads so
	 * imported entries appear.
	 */
	FileImporter.OnImportFinishedListener OnImportFinishedListener = new FileImporter.OnImportFinishedListener() {

		@Override
		public void OnImportFinished(int result, String msg) {
			T.Toast(mAct, msg, true);
			MDC.setAutoRotation(mAct, true);
			refreshItemsFromDB();
		}
	};

	public void onDoubleTap() {
	}

	/**
	 * Each back press undoes one layer in turn: batch mode, then the text filter, then the amount
	 * filter. Only with none of them active does the activity handle back normally.
	 */
	@Override
	public void onBackPressed() {

		if (mItemAdapter.isInBatchMode()) {
			mItemAdapter.setInBatchMode(false);
			return;
		}
		if (mItemAdapter.hasTextFilter()) {
			mItemAdapter.clearTextFilter();
			mItemAdapter.filter();
			refreshList();
			setBalance();
			return;
		}
		if (mItemAdapter.hasAmountFilter()) {
			mItemAdapter.clearAmountFilter();
			refreshFilteredItemList();
			setAmountFilterSign(false);
			return;
		}
		super.onBackPressed();
	}

	/**
	 * A long press of the menu key opens search; the key event is still passed on to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (event.isLongPress()) {
				this.onSearchRequested();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Position 0 sets a null date; other positions take the date array at the same index, since
	 * labels and dates share indexes. An index the date list lacks triggers a reload, which
	 * rebuilds the spinner.
	 */
	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		try {
			if (position == 0) {
				this.setCurrentTableDate(null);
			} else {
				this.setCurrentTableDate(this.mData.getDateIntArrayList().get(
						position));

			}
		} catch (IndexOutOfBoundsException e) {
			MDLog.e(MoneyDroid.tag, "Tried to access invalid position", e);
			getItemsFromDB();
			return true;
		}

		refreshFilteredItemList();
		return true;
	}

	/**
	 * Returns true for every id, including ones not listed. New entries and transfers pass -1 as
	 * the item id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_add:
			openForm(-1, FormActivity.MODE_NEW_ITEM);
			break;
		case R.id.menu_budgets:
			startAnimatedActivityForResult(new Intent(mContext,
					BudgetListActivity.class), RESULT_BUDGET_ADD);
			break;
		case R.id.menu_transfer:
			T.Toast(mContext, R.string.help_transfer_toast_hint, true);
			openForm(-1, FormActivity.MODE_TRANSFER);
			break;
		case R.id.menu_categories:
			showCategoryFilter();
			break;
		case R.id.menu_accounts:
			showAccountFilter();
			break;
		case R.id.menu_evaluation:
			Intent intent = new Intent(mContext, EvaluationActivity.class);
			intent.putExtra("date_extra", this.getCurrentTableDate());
			startAnimatedActivityForResult(intent, RESULT_EVALUATION);
			break;
		case R.id.menu_customBalance:
			this.promptBalanceDialog();
			break;
		case R.id.menu_preferences:
			startAnimatedActivityForResult(
					new Intent(mContext, Preferences.class),
					RESULT_PREFERENCES);
			break;
		case R.id.menu_about:
			this.promptAboutDialog();
			break;
		case R.id.menu_manual:
			this.promptManualDialog();
			break;
		case R.id.menu_search:
			this.onSearchRequested();
			break;
		case R.id.menu_importFile:
			showImportFile();
			break;
		case R.id.menu_amountFilter:
			AmountFilterDialog afd = new AmountFilterDialog(mContext,
					new AmountFilterDialog.OnSetListener() {

						public void onAmountFilterSet(Long lowerEnd,
								Long upperEnd) {
							mItemAdapter.setAmountFilterValues(lowerEnd,
									upperEnd);
							refreshFilteredItemList();
							setAmountFilterSign((lowerEnd != null || upperEnd != null));
							setBalance();
						}
					});
			afd.show();
			break;
		}
		return true;
	}

	/**
	 * Starts the screen with a slide-in from the right; onActivityResult plays the opposite slide
	 * when it returns.
	 */
	private void startAnimatedActivityForResult(Intent intent, int requestCode) {
		this.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}

	/**
	 * Widgets and the optional status bar notification are refreshed each time the screen is left,
	 * not only on destroy.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		updateWidgetAndStatusbar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MDLog.d(tag, "onRestart DBopen: " + (mDbH.isOpen()), false);
		// Shows one hint from the four given strings on each return to the screen; which one is up
		// to Hints.
		Hints.promptRandomHint(mContext, R.string.help_longpress_actionicon,
				R.string.help_edit_item, R.string.help_wiping_month,
				R.string.help_balance_type);
		if (MDC.feedbackPastDelay()) {
			Dialogs.showFeedbackDialog(mContext);
		}
	}

	/**
	 * Redraws the adapter and sets mDbH back to the App-wide helper, replacing any helper the mark
	 * paid or open commands created.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mItemAdapter.refresh();
		mDbH = App.getDbHelper();
		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean(PASSWORD_KEY, PASSWORD_BOOL);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Passes the shown month as search app data; the search result returns through onNewIntent to
	 * tryTextFilter.
	 */
	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		appData.putIntArray(MoneyDroid.INTENT_EXTRA_SEARCHDATE,
				this.mCurrentTableDate);
		startSearch(null, false, appData, false);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		MDLog.d(tag, "onStart DBopen: " + (mDbH.isOpen()), false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MDLog.d(tag, "onStop DBopen: " + (mDbH.isOpen()), false);
	}

	public void onSwipe(int direction) {
		// Direction codes come from SimpleGestureFilter. A left swipe moves one spinner entry
		// back, a right swipe one entry forward, and any other code is ignored.
		switch (direction) {
		case SimpleGestureFilter.SWIPE_LEFT:

			this.moveMonth(-1);
			break;
		case SimpleGestureFilter.SWIPE_RIGHT:

			this.moveMonth(1);
			break;
		}
	}

	/**
	 * Menu item ids shared by onCreateActionMode and onContextItemSelected.
	 */
	private static class CONTEXT_MENU {
		private static final int ADD_REMINDER = 8;

		private static final int BATCH_DELETE = 11;
		private static final int BATCH_EDIT = 9;
		private static final int BATCH_MODE = 10;
		private static final int BATCH_SELECT_ALL = 12;
		private static final int BATCH_SELECT_NONE = 13;
		private static final int DELETE_CYCLE = 5;
		private static final int DELETE_ITEM = 1;
		private static final int GROUP_CYCLE = 100;
		private static final int MARK_OPEN = 6;
		private static final int MARK_PAID = 7;
		private static final int EDIT_CYCLE = 4;
		private static final int EDIT_ITEM = 2;
		private static final int CLONE_CYCLE = 14;
		private static final int CLONE_ITEM = 3;


	}

	/**
	 * All forms return under RESULT_ADD. In batch mode the checked entry ids go along as batchIds;
	 * the shown month is sent as date_array.
	 */
	public void openForm(int itemId, int mode) {
		Intent intent = new Intent(mContext, FormActivity.class);
		if (mItemAdapter.isInBatchMode()) {
			intent.putIntegerArrayListExtra("batchIds",
					mItemAdapter.getSelectedEntriesList());
		}
		intent.putExtra("mode", mode);
		intent.putExtra("itemId", itemId);
		intent.putExtra("date_array", mCurrentTableDate);
		startAnimatedActivityForResult(intent, RESULT_ADD);
	}

	public void promptAboutDialog() {
		new AboutDialog(mContext).show();
	}

	/**
	 * The dialog is made once with the adapter's date format and reused on later calls.
	 */
	public void promptBalanceDialog() {
		if (mCustomBalanceDialog == null) {
			mCustomBalanceDialog = new CustomBalanceDialog(mContext,
					mItemAdapter.getSdf());
		}
		mCustomBalanceDialog.show();
	}

	public void promptManualDialog() {
		new ManualDialog(mContext).show();
	}

	/**
	 * Shows the progress indicator that mHandler hides after the FILTER message.
	 */
	private void refreshFilteredItemList() {
		setProgressBarIndeterminateVisibility(true);
		// Filters on the UI thread, the only one that may change what the list's adapter shows.
		filterRunnable.run();
	}

	public void refreshItemsFromDB() {
		getItemsFromDB();

	}

	private void removeCycleUI(Item i) {
		Dialogs.removeCycleUI(this, i, mItemsRefreshListener);
	}

	/**
	 * Builds the launch intent with CLEAR_TOP and NEW_TASK, reapplies the locale, starts it and
	 * finishes this instance.
	 */
	private void restartActivity() {
		MDLog.i(tag, "Restarting application...");
		Intent intent = getPackageManager().getLaunchIntentForPackage(
				getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		App.checkLocale(this);
		startActivity(intent);
		finish();
	}

	/**
	 * what codes for mHandler messages; their values only need to differ from one another.
	 */
	private static class MESSAGE {

		public static final int BUDGETS = 6;
		public static final int CHANGE_MONTH = 7;
		public static final int DB = 1;

		public static final int FILTER = 2;
		public static final int GET_ACCOUNTS = 4;
		public static final int GET_CATEGORIES = 5;

	}

	/**
	 * Created with the default constructor on the UI thread, so messages from the worker thread
	 * are handled there. Every message, known or not, ends by hiding the progress indicator.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The account map is set before the entries so the adapter has accounts while it takes
			// the new list.
			case MESSAGE.DB:
				mItemAdapter.setAccountMap(mAccountMap);
				mItemAdapter.setBaseItems(mItems);
				fillMonthSpinner();
				break;
			case MESSAGE.FILTER:
				mItemAdapter.refresh();
				// With a text filter the title shows the query in quotes instead of the balances.
				if (mItemAdapter.hasTextFilter()) {

					getActionBar().setTitle(
							"\"" + mItemAdapter.getTextFilter() + "\"");
				} else {
					setBalance();
				}
				setAccountFilterSign();
				setCategoryFilterSign();

				break;
			case MESSAGE.GET_CATEGORIES:
				showCategoryFilter();
				break;
			case MESSAGE.GET_ACCOUNTS:
				showAccountFilter();
				break;
			case MESSAGE.CHANGE_MONTH:
				moveMonthSpinner(msg.arg1);
				break;
			case MESSAGE.BUDGETS:
				Budget.checkBudgetsAlarms(mContext, mBudgets);
				Budget.setCheckFlag(false);
				break;
			default:
				break;
			}
			setProgressBarIndeterminateVisibility(false);
		}
	};

	/**
	 * The funnel matches the height of the total view minus 5 pixels, so a 40 pixel total gives
	 * 35. It shows when any account is hidden and is removed from layout when all accounts are
	 * shown, including when the map is empty.
	 */
	private void setAccountFilterSign() {

		int height = VIEWS.total_tv.getHeight();
		ImageView funnel = (ImageView) findViewById(R.id.main_account_funnel_iv);
		funnel.setMaxHeight(height - 5);

		for (MDAccount a : mAccountMap.values()) {
			if (!a.isDisplayed()) {
				funnel.setVisibility(View.VISIBLE);
				return;
			}
		}
		funnel.setVisibility(View.GONE);

	}

	/**
	 * Sized like the account funnel; callers pass true when either amount bound is set.
	 */
	private void setAmountFilterSign(boolean visible) {

		ImageView iv = (ImageView) findViewById(R.id.main_amount_funnel_iv);
		int height = VIEWS.total_tv.getHeight();
		iv.setMaxHeight(height - 5);
		iv.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The total is mBalanceOfMonth as set by filterRunnable, while income, expense and count come
	 * from the adapter's current filtered view.
	 */
	public void setBalance() {
		long in = mItemAdapter.getIn();
		long out = mItemAdapter.getOut();
		long sum = mBalanceOfMonth;
		VIEWS.total_tv.setText(" " + MDC.formatCurrency(sum));
		VIEWS.in_tv.setText(MDC.formatCurrency(in));
		VIEWS.out_tv.setText(MDC.formatCurrency(out));
		VIEWS.number_tv.setText("#: " + mItemAdapter.getCount());
		// Negative totals show in red, otherwise in green.
		VIEWS.total_tv.setTextColor(sum < 0 ? Color.RED : MDC.GREEN);
		setTitleBlance(MDC.formatCurrency(mBalanceOfToday));
		
	}

	/**
	 * Same rule as the account funnel but sized from the count view and checking categories.
	 */
	private void setCategoryFilterSign() {
		int height = VIEWS.number_tv.getHeight();
		ImageView funnel = (ImageView) findViewById(R.id.main_category_funnel_iv);
		funnel.setMaxHeight(height - 5);

		for (MDCategory c : mCategories) {
			if (!c.isDisplayed()) {
				funnel.setVisibility(View.VISIBLE);
				return;
			}
		}
		funnel.setVisibility(View.GONE);

	}

	private void setCurrentTableDate(int[] date) {
		this.mCurrentTableDate = date;
	}

	/**
	 * With main_show_titlebar_balance on, the title is the given text, so onCreate's empty string
	 * leaves the title blank until balances load; otherwise the app name is shown.
	 */
	private void setTitleBlance(String balance) {
		String title;
		if (PrefUtil.isTrue("main_show_titlebar_balance", false)) {
			title = balance;
		} else {
			title = MDC.getAppName();
		}
		getActionBar().setTitle(title);
	}

	private void showAccountFilter() {
		Intent intent = new Intent(mContext, AccountFilterActivity.class);
		intent.putExtra("date", this.mCurrentTableDate);
		startAnimatedActivityForResult(intent, RESULT_ACCOUNTS);
	}

	private void showCategoryFilter() {
		if (App.isProFeatureOrAlert(mContext)) {
			Intent intent = new Intent(mContext, CategoryFilterActivity.class);
			intent.putExtra("date", this.mCurrentTableDate);
			startAnimatedActivityForResult(intent, RESULT_CATEGORY);
		}
	}

	private void showImportFile() {
		if (App.isProFeatureOrAlert(mContext)) {
			startAnimatedActivityForResult(new Intent(mContext,
					FileExplorerActivity.class), RESULT_FILE_IMPORT);
		}
	}

	/**
	 * Defaults are USD for currency and the ISO 8601 pattern string for dates when the preferences
	 * are unset.
	 */
	private void updatePreferenceData() {
		MDC.setCurrencyCode(App.getPrefs().getString("currency",
				"USD"));
		mItemAdapter.setDateFormat(App.getPrefs().getString(
				"date_format",
				getString(R.string.date_format_default_ISO8601)));

	}

	/**
	 * Sends the same custom action to both widget receivers through broadcast PendingIntents, each
	 * sent at once; a cancelled intent is logged.
	 */
	private void updateWidget() {
		Intent intent1 = new Intent(mContext, Widget2x1.class);
		Intent intent2 = new Intent(mContext, Widget4x1.class);

		intent1.setAction("MoneyDroid.ActionReceiverWidget");
		intent2.setAction("MoneyDroid.ActionReceiverWidget");

		PendingIntent pendingIntent1 = PendingIntent.getBroadcast(mContext, 0,
				intent1, 0);
		PendingIntent pendingIntent2 = PendingIntent.getBroadcast(mContext, 0,
				intent2, 0);
		try {
			pendingIntent1.send();
			pendingIntent2.send();
		} catch (PendingIntent.CanceledException ex) {
			Logger.getLogger(MoneyDroid.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	/**
	 * The notification is updated only when the show_status_bar preference is on.
	 */
	private void updateWidgetAndStatusbar() {
		updateWidget();
		if (App.getPrefs().getBoolean("show_status_bar", false)) {
			new StatusbarNotification(mContext).updateNotification();
		}
	}

	/**
	 * Static holders for the four summary views, filled by init after setContentView. The private
	 * constructor throws so the class cannot be instantiated.
	 */
	private static final class VIEWS {

		public static TextView in_tv;
		public static TextView number_tv;
		public static TextView out_tv;
		public static TextView total_tv;

		public static void init(Activity a) {
			in_tv = (TextView) a.findViewById(R.id.main_in);
			out_tv = (TextView) a.findViewById(R.id.main_out);
			total_tv = (TextView) a.findViewById(R.id.main_total);
			number_tv = (TextView) a.findViewById(R.id.main_number);

		}

		private VIEWS() {
			throw new AssertionError();
		}
	}

	/**
	 * Serves the long-click action mode. Except for BATCH_MODE, select all and select none, batch
	 * edit and an edit in batch mode that passes the pro check, each command ends by clearing the
	 * action mode.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final Item i = mActionModeItem;
			DialogInterface.OnClickListener OnClickListener;
			switch (item.getItemId()) {

			// Tags the old mode true so its onDestroyActionMode keeps batch mode on, then starts a
			// new mode, which onCreateActionMode builds with the batch menu.
			case CONTEXT_MENU.BATCH_MODE:
				mActionModeItem.setSelected(false);
				mode.setTag(true);
				mItemAdapter.setInBatchMode(true);
				mActionMode = startActionMode(mActionModeCallback);
				return true;

			case CONTEXT_MENU.BATCH_DELETE:

				// With nothing checked this toasts and the break still ends the action mode.
				if (mItemAdapter.getSelectedEntriesList().isEmpty()) {
					T.Toast(mContext, R.string.main_batch_nothingSelected);
					break;
				}
				OnClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						BatchWorker.delete(mAct, mItemAdapter
								.getSelectedEntriesList());
						refreshItemsFromDB();
					}
				};
				Dialogs.promptFastConfirmDialog(mAct, OnClickListener);
				break;

			case CONTEXT_MENU.BATCH_SELECT_ALL:
				mItemAdapter.checkAll();
				return true;

			case CONTEXT_MENU.BATCH_SELECT_NONE:
				mItemAdapter.checkNone();
				return true;

			case CONTEXT_MENU.BATCH_EDIT:
				if (!App.isProFeatureOrAlert(mContext)) {
					return true;
				}
				if (mItemAdapter.getSelectedEntriesList().isEmpty()) {
					T.Toast(mContext, R.string.main_batch_nothingSelected);
					return true;
				} else {
					openForm(i.getId(), FormActivity.MODE_BATCH_EDIT);
				}
				return true;
			// Unlike the context menu delete, this one always reloads from the database after a
			// successful removal.
			case CONTEXT_MENU.DELETE_ITEM:
				OnClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mDbH.removeItemFromTable(i.getId())) {
							getItemsFromDB();
							T.Toast(mAct, R.string.main_item_deleted, false);
						}
					}
				};

				Dialogs.promptFastConfirmDialog(mAct, OnClickListener);
				break;
			case CONTEXT_MENU.CLONE_CYCLE:
				if (App.isProFeatureOrAlert(mContext)) {
					openForm(i.getId(), FormActivity.MODE_CLONE_CYCLE);
				}
				break;
			case CONTEXT_MENU.CLONE_ITEM:
					openForm(i.getId(), FormActivity.MODE_CLONE_ITEM);
				break;
			case CONTEXT_MENU.EDIT_CYCLE:
				if (App.isProFeatureOrAlert(mContext)) {
					openForm(i.getId(), FormActivity.MODE_EDIT_CYCLE);

				}
				break;
			case CONTEXT_MENU.DELETE_CYCLE:
				removeCycleUI(i);
				break;
			case CONTEXT_MENU.MARK_OPEN:
				mDbH = new DbHelper(mContext);
				mDbH.setItemPaid(i.getId(), false);
				refreshItemsFromDB();
				break;
			case CONTEXT_MENU.MARK_PAID:
				mDbH = new DbHelper(mContext);
				mDbH.setItemPaid(i.getId(), true);
				refreshItemsFromDB();
				break;
			case CONTEXT_MENU.ADD_REMINDER:
				if (App.isProFeatureOrAlert(mContext)) {
					MDC.setCalendarReminder(mAct, i, Cal.getDaysInMillis(3));
				}
				break;
			case CONTEXT_MENU.EDIT_ITEM:
				openForm(i.getId(),
						i.isCycleEntry() ? FormActivity.MODE_EDIT_CYCLE_ITEM
								: FormActivity.MODE_EDIT_ITEM);
				break;
			}

			clearActionMode();
			return true;
		}

		// Returns false to cancel the mode when no entry was stored. The title shows the entry's
		// row number and category name, and batch mode replaces it with the batch label.
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if (mActionModeItem == null) {
				return false;
			}
			Item i = mActionModeItem;
			mode.setTitle(String.format("#%d: %s", i.getRowNumber(), i
					.getCategory().getName()));
			if (mItemAdapter.isInBatchMode()) {
				mode.setTitle(R.string.label_batchMode);
				menu.add(
						0,
						CONTEXT_MENU.BATCH_EDIT,
						Menu.NONE,
						getString(R.string.context_menu_batch) + ": "
								+ getString(R.string.context_menu_edit))
						.setIcon(R.drawable.ic_menu_edit);
				menu.add(
						0,
						CONTEXT_MENU.BATCH_DELETE,
						Menu.NONE,
						getString(R.string.context_menu_batch) + ": "
								+ getString(R.string.context_menu_delete))
						.setIcon(R.drawable.ic_menu_delete);
				menu.add(
						0,
						CONTEXT_MENU.BATCH_SELECT_ALL,
						Menu.NONE,
						getString(R.string.context_menu_batch) + ": "
								+ getString(R.string.menu_selectAll))
						.setIcon(R.drawable.ic_menu_selectall);
				menu.add(
						0,
						CONTEXT_MENU.BATCH_SELECT_NONE,
						Menu.NONE,
						getString(R.string.context_menu_batch) + ": "
								+ getString(R.string.menu_selectNone))
						.setIcon(R.drawable.ic_menu_deselectall);
			} else {
				// The order values (1 to 4, 11, 12, 14 to 16) set menu order, not ids.
				menu.add(0, CONTEXT_MENU.EDIT_ITEM, 1,
						R.string.context_menu_edit).setIcon(
						R.drawable.ic_menu_edit);

				menu.add(0, CONTEXT_MENU.CLONE_ITEM, 2,
						R.string.context_menu_clone).setIcon(
						R.drawable.ic_menu_copy);
				menu.add(0, CONTEXT_MENU.DELETE_ITEM, 3,
						R.string.context_menu_delete).setIcon(
						R.drawable.ic_menu_delete);

				menu.add(0, CONTEXT_MENU.BATCH_MODE, 4,
						R.string.context_menu_batch_mode).setIcon(
						R.drawable.ic_menu_batchedit);
				menu.add(0, CONTEXT_MENU.ADD_REMINDER, 12,
						R.string.context_menu_add_reminder).setIcon(
						R.drawable.ic_menu_my_calendar);

				// Paid entries get mark-open and others mark-paid, so only one of the two is ever
				// offered.
				if (i.isPaid()) {
					menu.add(0, CONTEXT_MENU.MARK_OPEN, 11,
							R.string.context_menu_mark_open).setIcon(
							R.drawable.ic_menu_block);
				} else {
					menu.add(0, CONTEXT_MENU.MARK_PAID, 11,
							R.string.context_menu_mark_paid).setIcon(
							R.drawable.ic_menu_mark);
				}

				// Entries with a cycle id get the three cycle commands.
				if (i.getCycleId() > 0) {
					menu.add(0, CONTEXT_MENU.EDIT_CYCLE, 14,
							R.string.context_menu_edit_cycle);
					menu.add(0, CONTEXT_MENU.CLONE_CYCLE, 15,
							R.string.context_menu_clone_cycle);
					menu.add(0, CONTEXT_MENU.DELETE_CYCLE, 16,
							R.string.context_menu_delete_cycle);
				}
			}
			return true;
		}

		// A mode without a Boolean tag makes the unboxing throw, which is caught, so batch mode
		// goes off; only a mode tagged true keeps it. Selection is cleared either way.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			MDLog.d(tag, "onDestroyActionMode", false);
			if (mode != null) {
				boolean setInBatchmode = false;
				try {
					setInBatchmode = (Boolean) mode.getTag();
				} catch (Exception e) {

				}
				mItemAdapter.setInBatchMode(setInBatchmode);
			}

			mItemAdapter.deselectAll();
		}

		// Returning false tells the framework the menu built in onCreateActionMode needs no
		// update.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MDLog.d(tag, "onPrepareActionMode", false);
			return false;
		}
	};
}
