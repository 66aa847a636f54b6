/*
 * Lets the user tick which categories are shown. Each list tap toggles one category's displayed
 * flag on the adapter's objects, and the menu sets or clears all of them at once. Any such change
 * raises mDbChanged. Leaving by the back key or the home icon calls checkForChangedCategories,
 * which saves the adapter's categories and reports RESULT_OK only when that flag is set.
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
import com.dalrevio.moneydroid.beans.MDCategory;

/**
 * The category list with checkboxes, used to toggle which categories are displayed. Changes are
 * written to the database only when the screen is left.
 */
public class CategoryFilterActivity extends CategoryListActivity {

	@SuppressWarnings("unused")
	private static final String tag = CategoryFilterActivity.class.getSimpleName();

	/** Code for this Activity */
	public static final int REQUEST_CODE = 100;

	/**
	 * Raised by any toggle, even one undone later, so a net-unchanged list is still saved and
	 * still reports RESULT_OK.
	 */
	private boolean mDbChanged = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTheme(R.style.Theme_MD);
		getAdapter().setShowCheckBoxes(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_category_filter, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkForChangedCategories();
			finish();
			// Returning true keeps the superclass from also handling this back press.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void checkForChangedCategories() {
		if (mDbChanged) {
			setResult(RESULT_OK);
			App.getDbHelper().setCategoriesDisplayed(getAdapter().getCategories());
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MDCategory c = getAdapter().getCategory(position);
		c.toggleDisplayed();
		// Redraws the checkboxes, since the toggle changes only the category object.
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
			// Cancelled is set first; checkForChangedCategories may then replace it with OK.
			setResult(RESULT_CANCELED);
			checkForChangedCategories();
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
