/*
 * Shows every budget as a row plus a footer that totals the amounts and the remaining limits, and
 * lets the user add, edit or delete budgets. Budgets load on a background thread; the handler then
 * fills the adapter and recomputes the footer on the UI thread. A long press stores the chosen
 * budget in mActionModeBudget and opens an action mode; its edit and delete items act on that
 * budget and then clear it. After BudgetActivity returns OK or a delete succeeds, the list reloads
 * and RESULT_OK is set for the caller.
 */
package com.dalrevio.moneydroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.adapter.BudgetAdapter;
import com.dalrevio.moneydroid.adapter.BudgetSum;
import com.dalrevio.moneydroid.beans.Budget;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.T;
import com.dalrevio.moneydroid.views.ViewUtil;

import java.util.List;

/**
 * Lists the budgets with their bars and a sum row; adds, edits and deletes them.
 */
public class BudgetListActivity extends ListActivity {

	/*
	 * Constants
	 */
	public static final int REQUEST_CODE = 88;
	/**
	 * The handler compares msg.what against this value to know that mBudgets has been refreshed.
	 */
	public static final int MESSAGE_GET_BUDGETS = 4;
	public static final int CONTEXT_MENU_EDIT = Menu.FIRST;
	public static final int CONTEXT_MENU_DELETE = Menu.FIRST + 1;

	/*
	 * Members
	 */
	protected Context mContext;
	/**
	 * Non-null only while the action mode is open. onDestroyActionMode clears it.
	 */
	protected ActionMode mActionMode;
	/**
	 * The budget chosen by the last long press. It is null when no action mode is running.
	 */
	protected Budget mActionModeBudget;
	private BudgetAdapter mAdapter;
	private List<Budget> mBudgets;
	private View mSumView;

	/*
	 * Threads
	 */
	private Handler handler = new Handler() {

		// Runs on the thread that created the activity, so the adapter and footer views are only
		// touched there. The spinner is hidden for any message, not only MESSAGE_GET_BUDGETS.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_GET_BUDGETS:
				// mBudgets was written by the loader thread. The message is sent only after that
				// write.
				mAdapter.setBudgets(mBudgets);
				setBudgetSum();
				break;
			}
			// getBudgetsFromDB turned the spinner on. This turns it off again.
			setProgressBarIndeterminateVisibility(false);
		}
	};

	/** Loads the budgets, each time on a new thread; loads asked for together run one after another */
	private Runnable mGetBudgets = new Runnable() {
		@Override
		public synchronized void run() {
			// This reads from the database off the UI thread. Because run is synchronized on the
			// Runnable, two overlapping loads cannot interleave this write and the message that
			// follows.
			mBudgets = App.getDbHelper().getBudgetWithAmounts();
			Message msg = new Message();
			msg.what = MESSAGE_GET_BUDGETS;
			handler.sendMessage(msg);
		}
	};

	/**
	 * A Thread can be started only once. getBudgetsFromDB swaps this in for a fresh one whenever
	 * it is no longer NEW.
	 */
	Thread mGetBudgetsThread = new Thread(mGetBudgets);

	/*
	 * Listeners
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Guards against a menu click arriving after the selection was cleared.
			if (mActionModeBudget == null) return false;
			Budget b = mActionModeBudget;
			boolean result = false;
			switch (item.getItemId()) {
			case CONTEXT_MENU_EDIT:
				editBudget(b);
				result = true;
				break;
			case CONTEXT_MENU_DELETE:
				deleteBudget(b);
				result = true;
				break;
			}
			// Finishing the mode calls onDestroyActionMode, which nulls mActionMode. The delete
			// dialog already copied the id and name it needs, so clearing the budget here is
			// harmless.
			clearActionMode();
			return result;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Returning false cancels the mode, and startActionMode then returns null.
			if (mActionModeBudget == null) return false;
			mode.setTitle(mActionModeBudget.getCategoryName());
			menu.add(0, CONTEXT_MENU_EDIT, 1, getString(R.string.context_menu_edit)).setIcon(R.drawable.ic_menu_edit);
			menu.add(0, CONTEXT_MENU_DELETE, 5, getString(R.string.context_menu_delete)).setIcon(R.drawable.ic_menu_delete);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the framework the menu built in onCreateActionMode needs no update.
			return false;
		}
	};

	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The sum row at the end has no budget.
			if (position >= mAdapter.getCount()) return false;
			// position is below getCount here, so it indexes a real budget.
			mActionModeBudget = mAdapter.getBudget(position);
			getListView().setItemChecked(position, true);
			view.setSelected(true);
			// startActionMode calls onCreateActionMode, which reads mActionModeBudget, so that
			// field must be set first.
			mActionMode = startActionMode(mActionModeCallback);
			return true;
		}
	};

	/*
	 * Methods
	 */
	private void clearActionMode() {
		// This finish triggers onDestroyActionMode.
		if (mActionMode != null) mActionMode.finish();
		mActionModeBudget = null;
	}

	/** Asks for confirmation, then deletes the budget */
	protected void deleteBudget(Budget b) {
		// id and name are copied into finals so the dialog listener still works after
		// clearActionMode has cleared the selected budget.
		final int id = b.getId();
		final String name = b.getCategoryName();
		AlertDialog.Builder builder = new AlertDialog.Builder(BudgetListActivity.this);
		builder.setTitle(R.string.global_are_you_sure);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int button) {
				// Cancel and dismissal only close the dialog. Nothing is deleted.
				if (button == DialogInterface.BUTTON_POSITIVE) {
					if (App.getDbHelper().removeBudgetFromTable(id)) {
						T.Toast(mContext, "\"" + name + "\" " + getString(R.string.budget_removed), false);
						setResultOK();
						// Reloads the list and footer so the deleted row disappears.
						getBudgetsFromDB();
					} else {
						T.Toast(mContext, R.string.global_failed, true);
					}
				}
				d.dismiss();
			}
		};
		builder.setNeutralButton(R.string.global_cancel, ocl);
		builder.setPositiveButton(R.string.global_yes, ocl);
		builder.show();
	}

	/**
	 * Opens BudgetActivity for this budget's id. The result arrives in onActivityResult under
	 * BudgetActivity.REQUEST_CODE.
	 */
	protected void editBudget(Budget b) {
		Intent intent = new Intent(mContext, BudgetActivity.class);
		intent.putExtra(BudgetActivity.EXTRA_BUDGET_ID, b.getId());
		startAnimatiedActivityForResult(intent, BudgetActivity.REQUEST_CODE);
	}

	private void getBudgetsFromDB() {
		setProgressBarIndeterminateVisibility(true);
		// Calling start twice on one Thread throws IllegalThreadStateException. A thread that is
		// running or finished is therefore replaced, and an old load still running then serializes
		// with the new one on mGetBudgets.
		if (mGetBudgetsThread.getState() != Thread.State.NEW) {
			mGetBudgetsThread = new Thread(mGetBudgets);
		}
		mGetBudgetsThread.start();
	}

	/** Spent is the sum of the budgets' amounts, unused what their limits leave */
	private void setBudgetSum() {
		// Worked example with budgets (limit 100, amount 30) and (limit 50, amount 60): spent = 30
		// + 60 = 90, and unused = 70 + (-10) = 60. An overspent budget lowers unused, and an empty
		// list gives 0 and 0.
		BudgetSum sum = new BudgetSum();
		for (Budget b : mBudgets) {
			sum.setSpentAmount(sum.getSpentAmount() + b.getAmount());
			sum.setUnusedAmount(sum.getUnusedAmount() + b.getLimit() - b.getAmount());
		}
		((TextView) mSumView.findViewById(R.id.list_budget_sum_date_tv)).setText(sum.getDate());
		((TextView) mSumView.findViewById(R.id.list_budget_sum_spent_tv)).setText(
				getString(R.string.budget_spent) + " " + MDC.formatCurrency(sum.getSpentAmount()));
		((TextView) mSumView.findViewById(R.id.list_budget_sum_unused_tv)).setText(
				getString(R.string.budget_unused) + " " + MDC.formatCurrency(sum.getUnusedAmount()));
	}

	@Override
	protected void onActivityResult(int request, int result, Intent i) {
		super.onActivityResult(request, result, i);
		// Plays the slide-back animation, which mirrors the one used in
		// startAnimatiedActivityForResult.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		switch (request) {
		case BudgetActivity.REQUEST_CODE:
			// A cancelled edit leaves both the list and this activity's result unchanged.
			if (result == Activity.RESULT_OK) {
				setResultOK();
				getBudgetsFromDB();
			}
			break;
		}
	}

	private void startAnimatiedActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
		// Must run right after startActivityForResult to replace the default transition.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		mAdapter = new BudgetAdapter(this);
		// "$" is the currency used when the preference was never set.
		mAdapter.setCurrency(App.getPrefs().getString("currency", "$"));
		getListView().setCacheColorHint(0);
		// The footer must be added before the adapter is set.
		mSumView = getLayoutInflater().inflate(R.layout.list_budget_sum, getListView(), false);
		// The last argument makes the sum row not selectable. onItemLongClick separately refuses
		// positions at or past the adapter count.
		getListView().addFooterView(mSumView, null, false);
		setListAdapter(mAdapter);
		getListView().setOnItemLongClickListener(onItemLongClickListener);
		ViewUtil.hideListViewDevider(getListView());
		// The first load starts only after the adapter and footer exist, because the handler
		// writes to both.
		getBudgetsFromDB();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_budget_list, menu);
		return true;
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Edits the budget at position, the same budget the context menu's edit would open.
		editBudget(mAdapter.getBudget(position));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_budget_list_addBudget) {
			// Opens BudgetActivity with no budget id and the same request code as an edit, so
			// onActivityResult handles both.
			startAnimatiedActivityForResult(new Intent(mContext, BudgetActivity.class), BudgetActivity.REQUEST_CODE);
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	/**
	 * Tells the caller that budgets changed.
	 */
	protected void setResultOK() {
		setResult(Activity.RESULT_OK);
	}
}
