/*
 * Lists accounts with balances for a table date, loaded off the main thread and handed to the
 * adapter on it. getAccountsFromDB starts a thread on mGetAccountsRunnable, which lets
 * MDC.checkBalanceType choose one of three queries, stores the list through setAccounts and posts
 * MESSAGE_GET_ACCOUNTS; the handler then gives getAccounts() to the adapter and hides the progress
 * indicator. Tapping a row edits it in AccountActivity, and a long press opens an action mode to
 * edit or delete; a RESULT_OK from the editor or an answered delete reloads the list. Edits and
 * deletes set RESULT_OK for this activity's caller.
 */
package com.dalrevio.moneydroid.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.adapter.AccountAdapter;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.util.Cal;
import com.dalrevio.moneydroid.util.Compatibility;
import com.dalrevio.moneydroid.util.Listeners;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.T;
import com.dalrevio.moneydroid.views.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AccountListActivity extends ListActivity {

	// Constants
	public static final int REQUEST_CODE = 881;

	/** Intent extra with the table date */
	public static final String INTENT_EXTRA_DATE = "date";

	/** Set theme with this extra - defaults to light theme */
	public static final String EXTRA_THEME = "theme_extra";

	public final static int MESSAGE_DB = 1;

	public final static int MESSAGE_GET_ACCOUNTS = 4;

	/** Action mode menu item ids */
	public static final int CONTEXT_MENU_EDIT = Menu.FIRST;

	public static final int CONTEXT_MENU_DELETE = Menu.FIRST + 1;

	/** Intent extra to /show checkboxes/ */
	public static final String EXTRA_SHOW_CHECKBOXES = "show_checkboxes";

	protected Context mContext;

	protected ActionMode mActionMode;

	protected MDAccount mActionModeAccount;

	/** Account list */
	private List<MDAccount> mAccounts = new ArrayList<MDAccount>();

	/** adapter for this list */
	private AccountAdapter mAdapter;

	/**
	 * Taken from the intent extra, null when absent, and passed unchanged to MDC.checkBalanceType
	 * to choose the balance query.
	 */
	protected int[] mCurrentTableDate = null;

	/** Thread for grabbing accounts and filling adapter */
	Runnable mGetAccountsRunnable = new Runnable() {

		@Override
		public synchronized void run() {
			// Each callback only stores the list; the adapter is left to the handler because this
			// runs off the main thread.
			MDC.checkBalanceType(mCurrentTableDate, new Listeners.BalanceType() {

				@Override
				public void is1MonthBalance(int[] tableDate) {
					setAccounts(App.getDbHelper().getAccounts(null, tableDate, true));
				}

				@Override
				public void is2TodayRunningBalance() {
					// Running balance up to the end of today, whatever the table date.
					Calendar today = Cal.getEndOfToday();
					setAccounts(App.getDbHelper().getAccountsWithRunningBalance(null, today));
				}

				@Override
				public void is3MonthRunningBalance(Calendar tableDate) {
					setAccounts(App.getDbHelper().getAccountsWithRunningBalance(null, tableDate));
				}
			});
			// start filling adapter
			Message msg = new Message();
			// Sent after every check, so the progress indicator is hidden after each load.
			msg.what = MESSAGE_GET_ACCOUNTS;
			handler.sendMessage(msg);
		}
	};
	Thread mGetAccountsThread = new Thread(mGetAccountsRunnable);

	/** Fills the adapter once the accounts are loaded */
	private Handler handler = new Handler() {

		// The handler is built during construction on the main thread, so this runs there and may
		// touch the adapter; every message, matched or not, hides the indicator.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_GET_ACCOUNTS:
				getAdapter().setAccounts(getAccounts());

				break;

			default:
				break;
			}
			setProgressBarIndeterminateVisibility(false);
		}
	};

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Without a long-pressed account the click is reported as not handled.
			if (mActionModeAccount == null) {
				return false;
			}
			MDAccount a = mActionModeAccount;
			// The result is set before the item is checked, so any action item click reports a
			// change to the caller.
			setResultOK();
			boolean listNeedsToBeRefreshed = false;

			switch (item.getItemId()) {
			case CONTEXT_MENU_EDIT:
				listNeedsToBeRefreshed = true;
				editAccount(a);
				break;

			case CONTEXT_MENU_DELETE:
				listNeedsToBeRefreshed = true;
				deleteAccount(a);
				break;
			}
			// For delete, this reload runs before the confirmation dialog is answered; the
			// dialog's Yes button reloads again afterwards.
			clearActionMode();
			if (listNeedsToBeRefreshed) {
				getAccountsFromDB();
			}
			return listNeedsToBeRefreshed;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			boolean showMenu = false;
			// Returning false when no account was long-pressed keeps the action mode from
			// starting.
			if (mActionModeAccount != null) {
				mode.setTitle(mActionModeAccount.getName());
				menu.add(0, CONTEXT_MENU_EDIT, 1, getString(R.string.context_menu_edit)).setIcon(
						R.drawable.ic_menu_edit);
				menu.add(0, CONTEXT_MENU_DELETE, 5, getString(R.string.context_menu_delete)).setIcon(
						R.drawable.ic_menu_delete);
				showMenu = true;
			}
			return showMenu;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	};

	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		@SuppressLint("NewApi")
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			mActionModeAccount = mAdapter.getItem(position);
			// Checking the list item is limited to Honeycomb and later; the view is marked
			// selected on every level.
			if (Compatibility.isAtLeastApi(Build.VERSION_CODES.HONEYCOMB)) {
				getListView().setItemChecked(position, true);
			}
			view.setSelected(true);
			// startActionMode calls onCreateActionMode, which reads mActionModeAccount, so the
			// account must be stored first.
			mActionMode = startActionMode(mActionModeCallback);

			return true;
		}
	};

	/**
	 * Let go of any currently actionMode data.
	 */
	private void clearActionMode() {
		if (mActionMode != null) {
			// Finishing the mode triggers onDestroyActionMode, which clears mActionMode.
			mActionMode.finish();
		}
		mActionModeAccount = null;
	}

	protected void deleteAccount(MDAccount a) {
		// Id and name are copied into finals because the listener runs later, after
		// clearActionMode has dropped the account reference.
		final int id = a.getId();
		final String name = a.getName();
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.account_remove_dialog_title);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int button) {
				// Only Yes removes; Cancel is the neutral button and, like any other button, just
				// dismisses.
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					if (App.getDbHelper().removeAccount(id, true)) {
						T.Toast(mContext, "\"" + name + "\" " + getString(R.string.account_removed), false);
					} else {
						T.Toast(mContext, R.string.global_failed, true);
					}
					// Reloads whether or not removeAccount succeeded.
					getAccountsFromDB();
					break;
				}
				d.dismiss();
			}

		};
		b.setNeutralButton(R.string.global_cancel, ocl);
		b.setPositiveButton(R.string.global_yes, ocl);
		b.create();
		b.show();
	}

	protected void editAccount(MDAccount a) {
		// AccountActivity reads only the id and color extras here; it loads name and description
		// from the database by id.
		Intent intent = new Intent(mContext, AccountActivity.class);
		intent.putExtra(AccountActivity.EXTRA_ACCOUNT_NAME, a.getName());
		intent.putExtra(AccountActivity.EXTRA_ACCOUNT_ID, a.getId());
		intent.putExtra(AccountActivity.EXTRA_ACCOUNT_COLOR, a.getColor());
		intent.putExtra(AccountActivity.EXTRA_ACCOUNT_DESCRIPTION, a.getDescription());
		startAnimatiedActivityForResult(intent, AccountActivity.REQUEST_CODE);
		setResultOK();
	}

	/**
	 * @return List of accounts
	 */
	public List<MDAccount> getAccounts() {
		return mAccounts;
	}

	/**
	 * The handler hides the indeterminate indicator when the load ends.
	 */
	protected void getAccountsFromDB() {
		setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);

		// A Thread object can be started only once, so later loads start a new one on the same
		// runnable. Its run() is synchronized: a load asked for while one is in progress runs after it.
		if (mGetAccountsThread.getState() != Thread.State.NEW) {
			mGetAccountsThread = new Thread(mGetAccountsRunnable);
		}
		mGetAccountsThread.start();
	}

	protected AccountAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Assign intent values
	 */
	private void getIntentData() {
		// The date is read even when the intent has no other extras.
		mCurrentTableDate = getIntent().getIntArrayExtra(INTENT_EXTRA_DATE);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Replaces the Theme_MD set in onCreate, falling back to the platform light theme;
			// without the checkbox extra the boxes are hidden.
			setTheme(extras.getInt(EXTRA_THEME, android.R.style.Theme_Light));
			if (extras.getBoolean(EXTRA_SHOW_CHECKBOXES)) {
				getAdapter().setShowCheckBoxes(true);
			} else {
				getAdapter().setShowCheckBoxes(false);
			}
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent i) {
		super.onActivityResult(request, result, i);
		// Plays the reverse of the slide used when the child was started.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		switch (request) {
		case AccountActivity.REQUEST_CODE:
			// Only a RESULT_OK from AccountActivity reloads; a cancel leaves the list as is.
			if (result == RESULT_OK) {
				getAccountsFromDB();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_MD);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		// The adapter must exist before getIntentData, which sets its checkbox mode, and before
		// setListAdapter.
		setAdapter(new AccountAdapter(this));
		getListView().setCacheColorHint(0);
		getIntentData();
		setListAdapter(getAdapter());
		getListView().setOnItemLongClickListener(onItemLongClickListener);
		ViewUtil.hideListViewDevider(getListView());

		// The list stays empty until the handler receives the first load.
		getAccountsFromDB();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_account_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_account_list_addAccount) {
			startAnimatiedActivityForResult(new Intent(mContext, AccountActivity.class), AccountActivity.REQUEST_CODE);
		} else if (item.getItemId() == android.R.id.home) {
			// Up, like Back, keeps the last result set: RESULT_OK after a change, else cancelled.
			finish();
		}
		return true;
	}

	private void startAnimatiedActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
		// Pairs with the reverse slide played in onActivityResult.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Called from the loader thread; the new list reaches the screen only when the handler passes
	 * getAccounts() to the adapter.
	 */
	public void setAccounts(List<MDAccount> accounts) {
		mAccounts = accounts;
	}

	protected void setAdapter(AccountAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	protected void setResultOK() {
		setResult(RESULT_OK);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes the adapter's list, the one shown, which a reload replaces only
		// through the handler.
		editAccount(getAdapter().getItem(position));
	}
}
