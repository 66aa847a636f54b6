/*
 * Reuses the account list with checkboxes so the user can choose which accounts are displayed.
 * Taps and select/deselect change the displayed flags in memory only; on Back or Up after any
 * change the flags are written to the database in one call and RESULT_OK is set.
 */
package com.dalrevio.moneydroid.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.MDAccount;

public class AccountFilterActivity extends AccountListActivity {

	@SuppressWarnings("unused")
	private static final String tag = AccountFilterActivity.class.getSimpleName();

	/** Code for this Activity */
	public static final int REQUEST_CODE = 99;

	private boolean mDbChanged = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTheme(R.style.Theme_MD);
		// Runs after the base onCreate, so it overrides the checkbox setting the base class read
		// from the intent.
		getAdapter().setShowCheckBoxes(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_account_filter, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkForChangedAccounts();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void checkForChangedAccounts() {
		// Any toggle counts as a change, even one undone by a second tap; without a change nothing
		// is written and the result stays as set before.
		if (mDbChanged) {
			setResult(RESULT_OK);
			App.getDbHelper().setAccountsDisplayed(getAdapter().getAccounts());
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MDAccount acc = getAdapter().getAccount(position);
		acc.toggleDisplayed();
		getAdapter().notifyDataSetChanged();
		mDbChanged = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_selectAll) {
			getAdapter().setAllSelected(true);
			mDbChanged = true;
		} else if (item.getItemId() == R.id.menu_deselectAll) {
			getAdapter().setAllSelected(false);
			mDbChanged = true;
		} else if (item.getItemId() == android.R.id.home) {
			// Cancelled is set first; checkForChangedAccounts replaces it with RESULT_OK when
			// flags were changed.
			setResult(RESULT_CANCELED);
			checkForChangedAccounts();
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
