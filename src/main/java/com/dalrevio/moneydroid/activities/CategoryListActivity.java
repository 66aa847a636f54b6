/*
 * Shows the user's categories with their statistics and lets the user edit, hide, restore or
 * delete one. getCategoriesFromDB shows the progress indicator and runs mGetCategoriesRunnable on
 * a worker thread. That runnable stores the query result in mCategories and posts
 * MESSAGE_GET_CATEGORIES to handler, which gives the list to the adapter on the main thread. A
 * long press stores the chosen category in mActionModeCategory, which the action-mode callback
 * reads to build its menu and to act, and clearActionMode then resets it. Taps and the add item
 * open CategoryActivity for a result, and a RESULT_OK return reloads the list.
 */
package com.dalrevio.moneydroid.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.dalrevio.moneydroid.adapter.CategoryAdapter;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.util.Compatibility;
import com.dalrevio.moneydroid.util.T;
import com.dalrevio.moneydroid.views.ViewUtil;

import java.util.List;

public class CategoryListActivity extends ListActivity {

	/*
	 * Constants
	 */
	public static final int REQUEST_CODE = 87;
	public static final int MESSAGE_DB = 1;
	/**
	 * Key of an optional int-array extra that onCreate copies into mCurrentTableDate; without it
	 * the query gets null.
	 */
	public static final String INTENT_EXTRA_DATE = "date";
	public static final int MESSAGE_GET_CATEGORIES = 4;
	public static final int CONTEXT_MENU_EDIT = 1;
	public static final int CONTEXT_MENU_HIDE_CATEGORY = 2;
	public static final int CONTEXT_MENU_RESTORE_CATEGORY = 3;
	public static final int CONTEXT_MENU_DELETE = 4;


	/*
	 * Members
	 */
	protected Context mContext;
	protected CategoryAdapter mAdapter;
	protected List<MDCategory> mCategories;
	protected ActionMode mActionMode;
	protected MDCategory mActionModeCategory;

	/*
	 * Threads
	 */
	// Handler
	private Handler handler = new Handler() {

		// The no-argument Handler binds to the looper of the thread that builds the activity, so
		// this runs on the main thread. The progress indicator is hidden for every message, not
		// only MESSAGE_GET_CATEGORIES.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_GET_CATEGORIES:
				mAdapter.setCategories(mCategories);
				break;
			}
			setProgressBarIndeterminateVisibility(false);
		}
	};

	// Delete Category (asks for confirmation first)
	protected void deleteCategory(final MDCategory c){
		// Id and name are copied into finals because the click listener runs later, after the user
		// answers the dialog.
		final int id = c.getId();
		final String name = c.getName();
		AlertDialog.Builder b = new AlertDialog.Builder(CategoryListActivity.this);
		b.setTitle(R.string.category_remove_dialog_title);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface d, int button) {
				switch(button){
				case DialogInterface.BUTTON_POSITIVE:
					// The list is reloaded only when the removal succeeds.
					if(App.getDbHelper().removeCategoryFromTable(id, true)){
						T.Toast(mContext, "\"" + name + "\" " + getString(R.string.category_removed) , false);
						getCategoriesFromDB();
					} else {
						T.Toast(mContext, R.string.global_failed, true);
					}
					break;
				}
				// Both buttons share this listener, so Cancel only reaches this dismiss.
				d.dismiss();
			}

		};

		b.setNeutralButton(R.string.global_cancel, ocl);
		b.setPositiveButton(R.string.global_yes, ocl);
		b.create();
		b.show();
	}


	// Get Categories Thread
	private int[] mCurrentTableDate = null;
	/**
	 * A Thread can be started only once. getCategoriesFromDB starts it the first time and a new
	 * Thread on this runnable afterwards; run() is synchronized, so loads never overlap.
	 */
	Runnable mGetCategoriesRunnable = new Runnable() {
		@Override
		public synchronized void run() {
			// The worker writes mCategories here, and the handler reads it only after the message
			// below arrives.
			mCategories = App.getDbHelper().getCategoriesWithStats(null, mCurrentTableDate, false, false);
			Message msg = new Message();
			msg.what = MESSAGE_GET_CATEGORIES;
			handler.sendMessage(msg);
		}
	};
	/**
	 * Starts in state NEW, so the first getCategoriesFromDB call can start it directly.
	 */
	Thread mGetCategoriesThread = new Thread(mGetCategoriesRunnable);

	/*
	 * Listeners
	 */
	// Action Bar Callback
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;
			// Null once clearActionMode has run, so a late click does nothing.
			if(mActionModeCategory == null) return false;
			MDCategory c = mActionModeCategory;
			final String name = c.getName();
			
			// Runs before the switch, so any item click marks the result OK for the calling
			// activity.
			setResultOK();

			switch(item.getItemId()){
			case CONTEXT_MENU_EDIT:
				editCategory(c);
				result = true;
				break;

			case CONTEXT_MENU_HIDE_CATEGORY:
				if(App.getDbHelper().setCategoryHidden(name, true)){
					c.setHidden(true);
					T.Toast(mContext, String.format("\"%s\" %s",name,getString(R.string.category_hidden)), false);
				} else {
					T.Toast(mContext, R.string.global_failed, true);
				}
				result = true;
				break;

			case CONTEXT_MENU_RESTORE_CATEGORY:
				if (App.getDbHelper().setCategoryHidden(name, false)) {
					c.setHidden(false);
					T.Toast(mContext, "\"" + name + "\" " + getString(R.string.category_restored), false);
				} else {
					T.Toast(mContext, R.string.global_failed, true);
				}
				result = true;
				break;

			case CONTEXT_MENU_DELETE:
				// Only opens the confirmation dialog. The reload at the end of this method runs
				// before the user answers, and the dialog reloads again after a removal.
				deleteCategory(c);
				result = true;
				break;
			}

			// finish() ends the mode, which calls onDestroyActionMode and clears mActionMode, and
			// the selected category is dropped here as well.
			clearActionMode();
			if(result) getCategoriesFromDB();
			return result;
		
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if(mActionModeCategory == null) return false;
			
			mode.setTitle(mActionModeCategory.getName());
			menu.add(0, CONTEXT_MENU_EDIT, 1, getString(R.string.context_menu_edit)).setIcon(R.drawable.ic_menu_edit);
			// Only one of hide and restore is offered. Order values 1, 3 or 4, and 5 keep that
			// item between edit and delete.
			if(mActionModeCategory.isHidden()){
				menu.add(0, CONTEXT_MENU_RESTORE_CATEGORY, 4, getString(R.string.context_menu_restore));
			} else {
				menu.add(0, CONTEXT_MENU_HIDE_CATEGORY, 3, getString(R.string.context_menu_hide));
			}
			menu.add(0, CONTEXT_MENU_DELETE, 5, getString(R.string.context_menu_delete)).setIcon(R.drawable.ic_menu_delete);
			return true;

		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// false tells the framework the menu built in onCreateActionMode is unchanged.
			return false;
		}
	};
	
	// List Item onLongClickListener
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@SuppressLint("NewApi")
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The item is stored before startActionMode, because onCreateActionMode reads it and
			// returns false when it is null.
			mActionModeCategory = mAdapter.getItem(position);
			
			// highlight selected item
			if(Compatibility.isAtLeastApi(Build.VERSION_CODES.HONEYCOMB)){
				getListView().setItemChecked(position, true);
			}
			view.setSelected(true);
            // Start the CAB using the ActionMode.Callback defined above
            mActionMode = startActionMode(mActionModeCallback);
			// Returning true consumes the long press, so onListItemClick is not called for it as
			// well.
			return true;
		}
	};

	/*
	 * Methods
	 */
	private void clearActionMode(){
		if(mActionMode != null) mActionMode.finish();
		mActionModeCategory = null;
	}
	
	// Methods
	protected void editCategory(MDCategory c){
		Intent intent = new Intent(mContext,CategoryActivity.class);
		intent.putExtra("id", c.getId());
		intent.putExtra("name", c.getName());
		startAnimatiedActivityForResult(intent, CategoryActivity.REQUEST_CODE);
		setResultOK();
	}
	
	protected CategoryAdapter getAdapter(){
		return mAdapter;
	}

	private void getCategoriesFromDB() {
		setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);
		// The Javadoc above explains why a new Thread is created here.
		if (mGetCategoriesThread.getState() != Thread.State.NEW) {
			mGetCategoriesThread = new Thread(mGetCategoriesRunnable);
		}
		mGetCategoriesThread.start();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent i) {
		super.onActivityResult(request, result, i);
		// Plays the reverse of the slide used when the editor was opened.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		switch(request){
		case CategoryActivity.REQUEST_CODE:
			// Only a RESULT_OK from CategoryActivity reloads; a cancelled edit leaves the list as
			// it is.
			if(result == Activity.RESULT_OK){
				getCategoriesFromDB();
			}
			break;
		}
	}
	
	private void startAnimatiedActivityForResult(Intent intent, int requestCode){
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		mAdapter = new CategoryAdapter(this);
		getListView().setCacheColorHint(0);
		// The currency preference falls back to "$" when unset.
		mAdapter.setCurrency(App.getPrefs().getString("currency", "$"));
		mCurrentTableDate = getIntent().getIntArrayExtra(INTENT_EXTRA_DATE);
		
		setListAdapter(mAdapter);
        getListView().setOnItemLongClickListener(onItemLongClickListener);

        ViewUtil.hideListViewDevider(getListView());
		getCategoriesFromDB();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_category_list, menu);
		return true;
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		editCategory(mAdapter.getItem(position));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_category_list_addCategory) {
			// No id or name extras are sent, unlike editCategory, so CategoryActivity gets no
			// category to edit.
			Intent i = new Intent(mContext, CategoryActivity.class);
			startAnimatiedActivityForResult(i, CategoryActivity.REQUEST_CODE);
		} else if(item.getItemId() == android.R.id.home) {
			// Up, like Back, keeps the last result set: RESULT_OK after a change, else cancelled.
			finish();
		}
		return true;
	}
	
	protected void setResultOK(){
		setResult(Activity.RESULT_OK);
	}
}
