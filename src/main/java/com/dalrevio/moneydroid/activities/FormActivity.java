/*
 * Lets the user create, copy or edit a money entry, a transfer between two accounts, a repeating
 * cycle, or several entries at once, choosing the path from a mode integer kept in the launching
 * Intent. onCreate loads any entry named in the Intent and wires the views in initViews. A worker
 * thread then reads categories and accounts and posts to mHandler, whose fillSpinner call fills
 * the spinners and, while onCreate is still true, applies the setup for the current mode. The
 * working entry lives in mItem and its sign in mSign; listeners, swipes and dialogs keep both
 * current. On submit, submitForm reads the mode again, builds column values in getFormData, writes
 * them through DbHelper or BatchWorker, and closeForm returns the date, the added entry id and the
 * mode as the result.
 */
package com.dalrevio.moneydroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.adapter.AccountSpinnerAdapter;
import com.dalrevio.moneydroid.adapter.CategorySpinnerAdapter;
import com.dalrevio.moneydroid.beans.Cycle;
import com.dalrevio.moneydroid.beans.DbData;
import com.dalrevio.moneydroid.beans.Item;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.db.DbHelper;
import com.dalrevio.moneydroid.db.util.BatchWorker;
import com.dalrevio.moneydroid.dialogs.CycleDialog;
import com.dalrevio.moneydroid.dialogs.Dialogs;
import com.dalrevio.moneydroid.dialogs.Hints;
import com.dalrevio.moneydroid.dialogs.NumbersDialog;
import com.dalrevio.moneydroid.util.Cal;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;
import com.dalrevio.moneydroid.util.SimpleGestureFilter;
import com.dalrevio.moneydroid.util.T;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FormActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {

	// IntentExtras
	public static final String
			INTENT_EXTRA_MODE = "mode",
			INTENT_EXTRA_ITEM_ID = "itemId",
			INTENT_EXTRA_BATCH_ID_ARRAY = "batchIds",

			INTENT_EXTRA_DATE_ARRAY = "date_array",
			INTENT_EXTRA_BATCH_DATE = "time",

			INTENT_EXTRA_BATCH_PAYEE = "payee",

			INTENT_EXTRA_BATCH_CATEGORY_ID = "category_id",

			INTENT_EXTRA_BATCH_ACCOUNT_ID = "account_id",

			INTENT_EXTRA_BATCH_AMOUNT = "amount",

			INTENT_EXTRA_BATCH_NOTE = "note",

			INTENT_EXTRA_BATCH_PAYED = "is_paid";

	// Modes
	public static final int MODE_UNDEFINED = -1,
			MODE_BATCH_EDIT = 10,
			MODE_CLONE_ITEM = 11,
			MODE_EDIT_CYCLE = 12,
			MODE_EDIT_CYCLE_ITEM = 13,
			MODE_EDIT_ITEM = 14,
			MODE_NEW_ITEM = 15,
			MODE_TRANSFER = 16,
			MODE_CLONE_CYCLE = 17;

	/**
	 * Request code a caller can use when starting this form for a result; a successful save
	 * answers with RESULT_OK from closeForm.
	 */
	public static final int REQUEST_CODE = 24;

	public static final int FALSE = 0;
	/**
	 * Column keys for the ContentValues built for cycle rows (CYCLES_) and entry rows (ITEMS_);
	 * several ITEMS_ keys hold the same strings as the batch Intent extras above.
	 */
	private static final String CYCLES_AMOUNT = "cycle_amount",
			CYCLES_CATEGORY_ID = "category_id", CYCLES_NAME = "cycle_name",
			CYCLES_PA = "period_amount", CYCLES_PU = "period_unit",
			CYCLES_RPA = "rate_period_amount", CYCLES_RPU = "rate_period_unit",
			CYCLES_REPEAT = "repeat", ITEMS_AMOUNT = "amount",
			ITEMS_DATE = "time", ITEMS_CATEGORY_ID = "category_id",
			ITEMS_ACCOUNT_ID = "account_id", ITEMS_IS_TRANSFER = "is_transfer",
			ITEMS_IS_PAID = "is_paid", ITEMS_NOTE = "note", ITEMS_PAYEE = "payee";

	private static final String tag = FormActivity.class.getSimpleName();
	private static final int AUTOCOMPLETE_MIN_CHARS = 1, DIALOG_DATE = 1;
	/**
	 * submitBatchData walks this array to decide which columns a batch update keeps, and
	 * setBatchViews walks it to show, hide and reset the boxes; each id maps to one ITEMS_ key.
	 */
	private static final int[] BATCH_CHECKBOX_IDS = new int[]{
			R.id.form_batch_account_cb,
			R.id.form_batch_amount_cb,
			R.id.form_batch_paid_cb,
			R.id.form_batch_category_cb,
			R.id.form_batch_date_cb,
			R.id.form_batch_note_cb,
			R.id.form_batch_payee_cb
	};
	/**
	 * Empty until updateCategoriesRunnable replaces them on its worker thread; fillSpinner and
	 * initMode build their adapters from whatever lists are current at that moment.
	 */
	private List<MDAccount> mAccountList = Collections.emptyList();
	private List<MDCategory> mCategoryList = Collections.emptyList();
	private MDAccount mAccount;
	private Spinner mAccountSpinner;
	private Spinner mCategorySpinner;
	private Context mContext;
	private CheckBox mCycleCheckbox;
	private CycleDialog mCycleDialog;
	private DbData mDbData;
	private SimpleGestureFilter mGestureDetector;
	/**
	 * The entry being edited: a fresh Item from onCreate, or the stored row once getItemFromIntent
	 * or setCurrentItem loads it. Every reader of its amount takes Math.abs and applies mSign, so
	 * the sign held in the amount itself does not reach the database.
	 */
	private Item mItem;
	private NumbersDialog mNumbersDialog;

	// UI
	private Button submit_bt;

	private Spinner transfer_sp;
	/**
	 * Receives results from worker threads on the thread that built it, the activity's main
	 * thread, so the view changes below happen where Android allows them.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE.UPDATE_CYCLE:
					// msg.obj carries the Boolean from DbHelper.updateCycle; the form closes
					// whether the update worked or failed.
					if (((Boolean) msg.obj) == true) {
						T.Toast(mContext, R.string.form_cycle_updated, false);
					} else
						T.Toast(mContext, R.string.global_failed, true);
					closeForm();
					break;

				case MESSAGE.UPDATE_SPINNERS:
					fillSpinner();
					break;
				case MESSAGE.ADD_NEW_ENTRY:

					// msg.obj is the id returned by insertItem; a missing, non-Long or
					// non-positive value counts as failure. For example, -1 shows the failure
					// toast and leaves the form open.
					long itemId = 0;
					if (msg.obj != null && msg.obj instanceof Long) {
						itemId = (Long) msg.obj;
					}

					if (itemId > 0) {
						T.Toast(mContext, R.string.form_item_added);
						closeForm(itemId);
					} else {
						T.Toast(mContext, R.string.global_failed);
					}
					break;

				default:
					break;
			}
			// Turns off the progress indicator that startSpinnerDataThread switches on; this runs
			// after every message, known or not.
			setProgressBarIndeterminateVisibility(false);
		}
	};
	private DbHelper mDbH = null;
	/**
	 * Keeps mItem's note in step with the note field, trimmed, on every edit.
	 */
	private TextWatcher noteTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			mItem.setNote(s.toString().trim());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		                              int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
		                          int count) {
		}
	};
	/**
	 * Mode to go back to when leaving transfer mode; it is assigned only in toggleTransfer, where
	 * it becomes MODE_NEW_ITEM.
	 */
	private int oldMode = MODE_UNDEFINED;
	/**
	 * The numbers dialog hands back the amount it holds; the field always shows its magnitude,
	 * because the sign is shown separately on the sign button.
	 */
	NumbersDialog.OnAmountSetListener OnAmountSetListener = new NumbersDialog.OnAmountSetListener() {
		@Override
		public void onAmountSet(long amount) {
			mItem.setAmount(amount);

			final EditText et = (EditText) findViewById(R.id.form_amount_et);
			et.setText(MDC.formatCurrency(Math.abs(mItem.getAmount())));
		}
	};
	/**
	 * Each batch checkbox enables or disables the input for its own column, so only ticked fields
	 * can be edited. The date box has no input of its own, because the date comes from the menu
	 * and from swipes.
	 */
	CompoundButton.OnCheckedChangeListener OnBatchButtonCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			switch (buttonView.getId()) {
				case R.id.form_batch_amount_cb:
					((EditText) findViewById(R.id.form_amount_et))
							.setEnabled(buttonView.isChecked());
					((Button) findViewById(R.id.form_sign_bt)).setEnabled(buttonView.isChecked());
					break;
				case R.id.form_batch_paid_cb:
					((CheckBox) findViewById(R.id.form_paid_cb))
							.setEnabled(buttonView.isChecked());
					break;

				case R.id.form_batch_payee_cb:
					((AutoCompleteTextView) findViewById(R.id.form_payee_actv))
							.setEnabled(buttonView.isChecked());
					break;

				case R.id.form_batch_category_cb:
					((Spinner) findViewById(R.id.form_category_sp))
							.setEnabled(buttonView.isChecked());
					break;
				case R.id.form_batch_date_cb:
					break;

				case R.id.form_batch_account_cb:
					((Spinner) findViewById(R.id.form_account_sp))
							.setEnabled(buttonView.isChecked());
					break;

				case R.id.form_batch_note_cb:
					((AutoCompleteTextView) findViewById(R.id.form_note_actv))
							.setEnabled(buttonView.isChecked());
					break;


				default:
					MDLog.e(tag, "unkown check button");
					break;
			}
		}

	};
	/**
	 * Listens to the repeat checkbox: ticking it opens the cycle dialog and turns the note field
	 * into the cycle's name field, which getCycle reads.
	 */
	CompoundButton.OnCheckedChangeListener OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean checked) {
			EditText note_actv = (AutoCompleteTextView) findViewById(R.id.form_note_actv);

			if (checked) {
				mCycleDialog.show();
				note_actv.setHint(R.string.form_note_hint_cycle);

				// The "** transfer **" text that initViews puts in the note field is cleared here,
				// because the note field now holds the cycle name.
				if (getModeFromIntent() == MODE_TRANSFER) {
					note_actv.setText("");
				}
			} else {
				note_actv.setHint(R.string.form_note_hint_item);
			}
		}
	};
	/**
	 * Shared click listener for the submit button, the amount field and the sign button, told
	 * apart by view id.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.form_submit_bt)
				submitForm();

			else if (v.getId() == R.id.form_amount_et) {
				if (mNumbersDialog == null)
					mNumbersDialog = new NumbersDialog(mContext, OnAmountSetListener, OnSignSetListener);
				// The dialog opens on the current magnitude with the current sign. For example, a
				// stored -300 with mSign 1 opens as 300.
				mNumbersDialog.setAmount(Math.abs(mItem.getAmount()) * mSign);
				mNumbersDialog.show();

			} else if (v.getId() == R.id.form_sign_bt) {
				toggleSign();
			}
		}
	};
	/**
	 * True until the first category selection or a transfer toggle. While it is true, setDateText
	 * skips reloading the spinners and fillSpinner runs its one-time setup for the mode.
	 */
	private boolean onCreate = true;
	/**
	 * Calendar.getInstance starts at the current moment, so only the date changes and the time of
	 * day stays at now.
	 */
	private DatePickerDialog.OnDateSetListener OnDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
		                      int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			c.set(year, monthOfYear, dayOfMonth);
			setDateText(c.getTimeInMillis());
		}
	};
	/**
	 * Next moves focus to the note field, and Done hides the soft keyboard. Any other action
	 * returns false, so the view does its default handling.
	 */
	TextView.OnEditorActionListener OnEditorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean retValue = true;

			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				AutoCompleteTextView actv = (AutoCompleteTextView) findViewById(R.id.form_note_actv);
				actv.requestFocus();
			}

			// hide keyboard
			else if (actionId == EditorInfo.IME_ACTION_DONE) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			else
				retValue = false;

			return retValue;
		}
	};
	/**
	 * Shared by the category and account spinners, told apart by parent id; nothing happens when
	 * the selected view is null.
	 */
	AdapterView.OnItemSelectedListener OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
		                           int position, long id) {
			if (view != null)
				try {
					if (parent.getId() == R.id.form_category_sp) {
						// The name stored here is what getLastCategory gives back, so the next new
						// entry preselects this category.
						saveLastCategory(mCategorySpinner.getSelectedItem().toString());
						mItem.setCategory((MDCategory) mCategorySpinner.getSelectedItem());
						MDCategory c = (MDCategory) parent.getAdapter().getItem(position);
						// Sets the amount sign according to the selected category
						if (onCreate) {
							// The first selection after creation takes the category's default sign
							// only for new entries and transfers; edit and clone modes keep the
							// sign that setCurrentItem took from the stored amount.
							switch (getModeFromIntent()) {
								case MODE_TRANSFER:
								case MODE_NEW_ITEM:
									setSign(c.getDefaultSign());
									break;

								default:
									break;
							}
							onCreate = false;
						} else {
							// After that, picking a category changes the sign only while no amount
							// is entered. For example, amount 0 with a category whose default sign
							// is -1 gives minus, while amount 500 keeps its sign.
							if (mItem.getAmount() == 0)
								setSign(c.getDefaultSign());
						}
					} else if (parent.getId() == R.id.form_account_sp) {
						// Stored under "last_account" for the next new entry, as with the category
						// above.
						saveLastAccount(mAccountSpinner.getSelectedItem().toString());
						mItem.setAccount((MDAccount) mAccountSpinner.getSelectedItem());
					}
				} catch (Exception e) {
					// Any exception, for example a selected item that is not an MDCategory or
					// MDAccount, is printed and the selection is otherwise ignored.
					e.printStackTrace();
				}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	/**
	 * The numbers dialog's sign key goes through setSign, so the sign button's label and color
	 * stay in step with mSign.
	 */
	NumbersDialog.OnSignSetListener OnSignSetListener = new NumbersDialog.OnSignSetListener() {
		public void onSignSet(long sign) {
			setSign(sign);
		}
	};
	/**
	 * Keeps mItem's payee in step with the payee field, trimmed.
	 */
	TextWatcher payeeTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			mItem.setPayee(s.toString().trim());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		                              int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
		                          int count) {
		}
	};
	/**
	 * Always 1 or -1, because setSign assigns only those two values; the amount written to the
	 * database is the magnitude times this.
	 */
	private int mSign = 1;
	/**
	 * Last time in milliseconds passed to setDateText, or -1 before the first call; setTime
	 * changes only this copy and not mItem's date.
	 */
	private long time = -1;
	// Runnables
	Runnable updateCategoriesRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread: loads categories with their statistics, and accounts, for
			// the date selected in mItem. It then posts UPDATE_SPINNERS, because only the main
			// thread may touch the spinners.
			int[] date = getSelectedDate();
			mCategoryList = mDbH.getCategoriesWithStats(null, date, true, false);
			mAccountList = mDbH.getAccounts(null, date, true);
			Message msg = new Message();
			msg.what = MESSAGE.UPDATE_SPINNERS;
			mHandler.sendMessage(msg);
		}
	};


	/**
	 * Inserts a cycle built from the form and the cycle dialog. It returns false after a toast
	 * when a transfer names the same account twice; otherwise it returns true once the insert has
	 * started, and the outcome arrives later through the observer below.
	 */
	private boolean addCycleToTable() {
		final ContentValues from_cv = getFormData();
		ContentValues to_cv = null;


		// The value is rebuilt with the form's sign. For example, a form amount of -1250 with
		// mSign -1 gives amount 1250 and stores -1250. In a transfer the source row gets -1250 and
		// the target row +1250 whatever the sign.
		int amount = Math.abs(from_cv.getAsInteger(ITEMS_AMOUNT));
		from_cv.remove(ITEMS_AMOUNT);
		from_cv.put(ITEMS_AMOUNT, amount * mSign);

		if (getModeFromIntent() == MODE_TRANSFER) {

			from_cv.put(ITEMS_AMOUNT, amount * -1);
			to_cv = new ContentValues();
			to_cv.putAll(from_cv);
			to_cv.remove(ITEMS_ACCOUNT_ID);
			to_cv.remove(ITEMS_AMOUNT);
			to_cv.put(ITEMS_AMOUNT, amount);
			to_cv.put(ITEMS_ACCOUNT_ID, ((MDAccount) transfer_sp.getSelectedItem()).getId());

			// Compares the source account from the account spinner with the target from
			// transfer_sp; equal ids stop the insert before anything is written.
			if (from_cv.getAsInteger(ITEMS_ACCOUNT_ID).equals(to_cv.getAsInteger(ITEMS_ACCOUNT_ID))) {
				T.Toast(mContext, getString(R.string.form_transfer_different),
						false);
				return false;
			}
		}

		// The submit button is disabled before the insert starts, so a second tap cannot start
		// another one.
		disableButton();
		mDbH.insertCycle(mContext, from_cv, getCycleData(), to_cv);
		// Closes the form when the cycle task reports true, and shows the failure toast otherwise;
		// it listens on mDbH.mCycleTask's observable.
		final Observer observer = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				boolean result = (Boolean) data;
				MDLog.d(tag, "Cycle added " + result);
				if (result == true) {
					closeForm();
				} else {
					T.Toast(mContext, R.string.global_failed);
				}
			}
		};
		mDbH.mCycleTask.observable.addObserver(observer);
		return true;
	}

	/**
	 * Shifts mItem's date by whole days; Calendar.add carries over into the month and year, so 31
	 * Dec plus 1 gives 1 Jan of the next year.
	 */
	public void addToSelectedDate(int days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mItem.getTimeInMillis());
		c.add(Calendar.DATE, days);
		setDateText(c.getTimeInMillis());
	}

	private void closeForm() {
		closeForm(-1);
	}

	/**
	 * Sends back the launching Intent with the selected date, the added entry id (-1 when none)
	 * and the current mode, which may have changed since launch.
	 */
	private void closeForm(long addedItemId) {
		final Intent data = getIntent();
		data.putExtra(INTENT_EXTRA_DATE_ARRAY, getSelectedDate());
		data.putExtra(INTENT_EXTRA_ITEM_ID, addedItemId);
		data.putExtra(INTENT_EXTRA_MODE, getModeFromIntent());
		this.setResult(RESULT_OK, data);
		boolean autoPaid = ((CheckBox) findViewById(R.id.form_paid_cb)).isChecked();
		finish();
	}

	private void disableButton() {
		((Button) findViewById(R.id.form_submit_bt)).setEnabled(false);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// The gesture filter sees every touch before the views do; the normal dispatch still runs,
		// so taps and scrolls keep working while swipes change the date.
		mGestureDetector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}


	/**
	 * Runs on the main thread after each spinner reload. It swaps in fresh adapters over the
	 * latest lists and, on the first load only, applies the setup for the current mode.
	 */
	private void fillSpinner() {
		try {
			// category spinner
			int catPos = 0, accPos = 0;
			// Positions are read before the adapters are replaced, so a reload after a month
			// change or after the account or category lists keeps the same index. The index is
			// kept, not the item, so it can point at a different entry if the list changed.
			if (mCategorySpinner.getCount() > 0) {
				catPos = mCategorySpinner.getSelectedItemPosition();
			}
			CategorySpinnerAdapter ca = new CategorySpinnerAdapter(mContext, mCategoryList);

			mCategorySpinner.setAdapter(ca);
			mCategorySpinner.setSelection(catPos);
			// account spinner
			if (mAccountSpinner.getCount() > 0) {
				accPos = mAccountSpinner.getSelectedItemPosition();
			}

			AccountSpinnerAdapter aa = new AccountSpinnerAdapter(mContext, mAccountList);
			mAccountSpinner.setAdapter(aa);
			mAccountSpinner.setSelection(accPos);

			ca.notifyDataSetChanged();
			aa.notifyDataSetChanged();

			// Reached while onCreate is still true, so the mode setup below normally runs on the
			// first reload only.
			if (onCreate)

				switch (getModeFromIntent()) {
					case MODE_BATCH_EDIT:
						submit_bt.setText(R.string.form_update_bt);
						break;
					case MODE_EDIT_CYCLE:
						// A cycle's note field holds its name, so it is locked here while the
						// cycle is being edited.
						setCurrentItem(getIntent()
								.getIntExtra(INTENT_EXTRA_ITEM_ID, -1));
						submit_bt.setText(R.string.form_update_bt);
						mCycleCheckbox.setEnabled(false);
						AutoCompleteTextView actv = (AutoCompleteTextView) findViewById(R.id.form_note_actv);
						actv.setEnabled(false);
						actv.setFocusable(false);
						break;

					case MODE_EDIT_CYCLE_ITEM:
						setCurrentItem(getIntent().getIntExtra(
								INTENT_EXTRA_ITEM_ID, -1));
						submit_bt = (Button) findViewById(R.id.form_submit_bt);
						submit_bt.setText(R.string.form_update_bt);
						mCycleCheckbox.setEnabled(false);
						// An entry that belongs to a cycle keeps its category and account; only
						// the other fields can change.
						mCategorySpinner.setEnabled(false);
						mAccountSpinner.setEnabled(false);

						break;
					case MODE_EDIT_ITEM:
						submit_bt = (Button) findViewById(R.id.form_submit_bt);
						setCurrentItem(getIntent().getIntExtra(
								INTENT_EXTRA_ITEM_ID, -1));
						submit_bt.setText(R.string.form_update_bt);

						mCycleCheckbox.setEnabled(false);
						break;
					case MODE_CLONE_ITEM:
					case MODE_CLONE_CYCLE:
						setCurrentItem(getIntent().getIntExtra(
								INTENT_EXTRA_ITEM_ID, -1));
						break;

					case MODE_NEW_ITEM:
						// New entries start on the category and account used last; the select
						// methods fall back to the first row when a name is no longer present.
						String lastCat = getLastCategory();
						selectCategory(lastCat);
						String lastAccount = getLastAccount();
						selectAccount(lastAccount);

						break;
					case MODE_TRANSFER:
						// initMode is what assigns transfer_sp, so it must run before the transfer
						// spinner gets its adapter just below.
						initMode(MODE_TRANSFER);
						break;
					default:
						MDLog.e(tag, "unknown mode");
						break;
				}

			// transfer account spinner
			if (getModeFromIntent() == MODE_TRANSFER)
				transfer_sp.setAdapter(aa);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ids of the entries a batch edit changes; an empty list when the Intent has none, so the size
	 * shown by setBatchViews is 0 rather than a crash.
	 */
	private ArrayList<Integer> getBatchIdArray() {

		ArrayList<Integer> list = getIntent()
				.getIntegerArrayListExtra(INTENT_EXTRA_BATCH_ID_ARRAY);

		if (list == null)
			list = new ArrayList<Integer>();

		return list;
	}

	/**
	 * Takes period and repetition settings from the cycle dialog and the cycle's name from the
	 * note field.
	 */
	private Cycle getCycle() {
		Cycle c = mCycleDialog.getCycle();
		String name = ((AutoCompleteTextView) findViewById(R.id.form_note_actv))
				.getText().toString();
		c.setName(name);
		return c;
	}


	/**
	 * Builds the cycle row. The amount is the magnitude times mSign, and the category comes from
	 * mItem, which the category spinner listener keeps current.
	 */
	private ContentValues getCycleData() {
		ContentValues values = new ContentValues();
		final Cycle c = getCycle();

		values.put(CYCLES_NAME, c.getName());
		values.put(CYCLES_AMOUNT, Math.abs(mItem.getAmount()) * mSign);
		values.put(CYCLES_CATEGORY_ID, mItem.getCategory().getId());
		values.put(CYCLES_PA, c.getPeriodAmount());
		values.put(CYCLES_PU, c.getPeriodUnit());
		values.put(CYCLES_RPU, c.getRatePeriodUnit());
		values.put(CYCLES_RPA, c.getRatePeriodAmount());
		values.put(CYCLES_REPEAT, c.getRepetitions());
		return values;
	}

	/**
	 * Reads the whole form into entry columns: paid, payee, category, signed amount, account,
	 * transfer flag, note and date. The category and account come from the spinners' selected
	 * objects, so both spinners must hold a selection.
	 */
	private ContentValues getFormData() {
		ContentValues values = new ContentValues();

		// Category requires special handling becaue of it's complex object
		final int categoryId = ((MDCategory) ((Spinner) findViewById(R.id.form_category_sp))
				.getSelectedItem()).getId();

		// For example, mItem amount -800 with mSign 1 gives 800, and with mSign -1 gives -800.
		long amount = Math.abs(mItem.getAmount()) * mSign;

		String note = ((AutoCompleteTextView) findViewById(R.id.form_note_actv))
				.getText().toString().trim();

		note = (note == null) ? "" : note;

		String payee = ((AutoCompleteTextView) findViewById(R.id.form_payee_actv))
				.getText().toString().trim();

		payee = (payee == null) ? "" : payee;

		Boolean isPaid = ((CheckBox) findViewById(R.id.form_paid_cb)).isChecked();


		values.put(ITEMS_IS_PAID, isPaid);
		values.put(ITEMS_PAYEE, payee.trim());
		values.put(ITEMS_CATEGORY_ID, categoryId);
		values.put(ITEMS_AMOUNT, amount);

		int accountId = ((MDAccount) ((Spinner) findViewById(R.id.form_account_sp))
				.getSelectedItem()).getId();

		values.put(ITEMS_ACCOUNT_ID, accountId);

		// The transfer flag is 1 in transfer mode and also when the loaded entry was already a
		// transfer, so editing one half of a transfer keeps the flag.
		if (getModeFromIntent() == MODE_TRANSFER || mItem.isTransfer())
			values.put(ITEMS_IS_TRANSFER, 1);
		else
			values.put(ITEMS_IS_TRANSFER, 0);

		// if we're adding a cycle, we don't need a note
		if (!mCycleCheckbox.isChecked())
			values.put(ITEMS_NOTE, note.trim());

		// The date comes from mItem, which setDateText updates on every date change, rather than
		// from a view.
		values.put(ITEMS_DATE, mItem.getTimeInMillis());

		return values;
	}


	/**
	 * An id of -1 means no id was passed, and mItem stays the empty Item made in onCreate.
	 */
	private void getItemFromIntent() {
		final int itemId = getIntent().getIntExtra(
				INTENT_EXTRA_ITEM_ID, -1);
		if (itemId != -1)
			mItem = mDbH.getItem(itemId);

	}

	private String getLastAccount() {
		return PrefUtil.getStringPref("last_account");
	}

	private String getLastCategory() {
		return PrefUtil.getStringPref("last_category");
	}

	/**
	 * MODE_NEW_ITEM when the Intent carries no mode. It reads the current Intent on every call, so
	 * a change made by setModeToIntent applies at once.
	 */
	private int getModeFromIntent() {
		return getIntent().getIntExtra(INTENT_EXTRA_MODE, MODE_NEW_ITEM);
	}

	// Setters and getters

	/**
	 * @return date array of the selected item's date
	 */
	public int[] getSelectedDate() {
		// Date parts of mItem's date as produced by Cal.getDateArray; the spinner queries and the
		// result Intent both use this form.
		return Cal.getDateArray(mItem.getCalendar());
	}

	/**
	 * @return selected time in milliseconds
	 */
	public long getTime() {
		return this.time;
	}

	/**
	 * Stores the mode in the Intent first, then adjusts the views for new-item and transfer modes
	 * only; any other mode is just stored.
	 */
	private void initMode(int mode) {
		setModeToIntent(mode);

		final TextView transfer_tv = (TextView) findViewById(R.id.form_transferTo_tv);
		final Button sign_bt = ((Button) findViewById(R.id.form_sign_bt));

		switch (mode) {
			case MODE_NEW_ITEM:
				transfer_sp.setVisibility(View.GONE);
				transfer_tv.setVisibility(View.GONE);
				sign_bt.setVisibility(View.VISIBLE);
				break;

			case MODE_TRANSFER:

				// This first adapter uses the accounts loaded so far; fillSpinner later gives
				// transfer_sp the same adapter as the main account spinner.
				final AccountSpinnerAdapter aa = new AccountSpinnerAdapter(
						mContext, mAccountList);

				// show additional spinner
				transfer_sp = (Spinner) findViewById(R.id.form_transfer_account_sp);
				transfer_sp.setVisibility(View.VISIBLE);
				transfer_sp.setAdapter(aa);
				transfer_tv.setVisibility(View.VISIBLE);

				// hide sign-button
				sign_bt.setVisibility(View.INVISIBLE);

				// hide payee field.
				AutoCompleteTextView payee_actv = (AutoCompleteTextView) findViewById(R.id.form_payee_actv);
				// Transfers have no payee. Leaving transfer mode does not show the field here;
				// initViews, which toggleTransfer runs before initMode, sets it again.
				payee_actv.setVisibility(View.GONE);
				transfer_sp.setAdapter(aa);
				break;

			default:
				break;
		}
	}

	/**
	 * Runs from onCreate and again from every toggleTransfer. It attaches listeners and
	 * autocomplete adapters, sets field visibility, and starts the data load that fits the current
	 * mode.
	 */
	private void initViews() {
		submit_bt = (Button) findViewById(R.id.form_submit_bt);
		submit_bt.setOnClickListener(mOnClickListener);

		final Button bt = (Button) findViewById(R.id.form_sign_bt);
		bt.setOnClickListener(mOnClickListener);

		Spinner category_spinner = (Spinner) findViewById(R.id.form_category_sp);
		category_spinner.setOnItemSelectedListener(OnItemSelectedListener);

		Spinner account_spinner = (Spinner) findViewById(R.id.form_account_sp);
		account_spinner.setOnItemSelectedListener(OnItemSelectedListener);

		AutoCompleteTextView note_actv = (AutoCompleteTextView) findViewById(R.id.form_note_actv);
		note_actv.setOnEditorActionListener(OnEditorActionListener);
		note_actv.addTextChangedListener(noteTextWatcher);
		note_actv.clearFocus();

		AutoCompleteTextView payee_actv = (AutoCompleteTextView) findViewById(R.id.form_payee_actv);

		payee_actv.setOnEditorActionListener(OnEditorActionListener);

		payee_actv.addTextChangedListener(payeeTextWatcher);
		payee_actv.clearFocus();

		// Payee is shown only for entries that are not transfers, and only while the
		// "show_payee_field" preference is on (on when unset).
		if (mItem.isTransfer() || !PrefUtil.isTrue("show_payee_field", true))
			payee_actv.setVisibility(View.GONE);
		else
			payee_actv.setVisibility(View.VISIBLE);

		AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.form_payee_actv);
		ArrayAdapter<String> payeeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				mDbH.getItemPayees());
		ArrayAdapter<String> noteAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, mDbH.getItemNotes());
		textView.setThreshold(AUTOCOMPLETE_MIN_CHARS);
		// setBatchViews(false) below leaves every batch box ticked, and the payee box's listener
		// then enables this field again.
		textView.setEnabled(false);
		textView.setAdapter(payeeAdapter);
		textView.dismissDropDown();

		textView = (AutoCompleteTextView) findViewById(R.id.form_note_actv);
		textView.setThreshold(AUTOCOMPLETE_MIN_CHARS);
		textView.setAdapter(noteAdapter);
		textView.dismissDropDown();

		setBatchViews(false);

		mCycleCheckbox.setOnCheckedChangeListener(OnCheckedChangeListener);

		EditText amount_et = (EditText) findViewById(R.id.form_amount_et);
		amount_et.setOnClickListener(mOnClickListener);

		// load data into spinners
		switch (getModeFromIntent()) {
			// Batch edit starts on today's date without clearing the fields, then shows the
			// per-column checkboxes.
			case MODE_BATCH_EDIT:
				resetForm(false);
				setBatchViews(true);
				break;

			// Clone and edit modes only start the spinner load; fillSpinner fills the fields from
			// the stored entry once the lists arrive.
			case MODE_CLONE_ITEM:
			case MODE_CLONE_CYCLE:
				startSpinnerDataThread();
				break;

			case MODE_EDIT_CYCLE_ITEM:
			case MODE_EDIT_CYCLE:
			case MODE_EDIT_ITEM:
				startSpinnerDataThread();
				break;
			case MODE_NEW_ITEM:

				// A new entry starts on today's date with empty note and zero amount.
				resetForm(true);
				break;
			case MODE_TRANSFER:

				// Transfers start positive with the note prefilled. resetForm runs only while the
				// activity is starting, so a transfer toggled on later keeps the date and amount
				// already entered.
				setSign(1);
				note_actv.setText("** " + getString(R.string.menu_transfer)
						+ " **");
				if (onCreate)
					resetForm(false);
				break;

			default:

				break;
		}

	}

	/**
	 * Reverses the slide animation of startAnimatiedActivityForResult. Coming back from the
	 * account or category list reloads the spinners, since those lists may have changed; coming
	 * back from budgets does nothing more.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent i) {
		super.onActivityResult(request, result, i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		switch (request) {
			// Falls through on purpose into the category case, so both requests share the reload.
			case AccountListActivity.REQUEST_CODE:

			case CategoryListActivity.REQUEST_CODE:
				startSpinnerDataThread();
				break;

			default:
				break;
		}

	}

	// Lifecycle methods

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The views stay: a new R.layout.form would drop the form's listeners, adapters and input.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: mDbH, mItem, the spinners, mCycleDialog and mCycleCheckbox must all be
		// set before getItemFromIntent and initViews, which read them.
		super.onCreate(savedInstanceState);

		mContext = this;
		mDbData = new DbData();

		mDbH = App.getDbHelper();
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.form);

		mCategorySpinner = (Spinner) findViewById(R.id.form_category_sp);
		mAccountSpinner = (Spinner) findViewById(R.id.form_account_sp);

		mGestureDetector = new SimpleGestureFilter(this, this);
		mCycleDialog = new CycleDialog(mContext);

		mAccount = new MDAccount();
		mItem = new Item();

		mCycleCheckbox = (CheckBox) findViewById(R.id.form_repeat_cb);


		MDC.setCurrencyCode(mContext);

		// get passed data
		getItemFromIntent();

		setSign(1);

		initViews();


		MDC.hideKeyboard(this);
		Hints.promptRandomHint(mContext,
				R.string.help_wiping_date,
				R.string.help_copy,
				R.string.help_standingOrder
		);
	}

	/**
	 * The date picker opens on mItem's current date; an unknown id gives null, so Android shows no
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerDialog dialog = null;
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mItem.getTimeInMillis());

		switch (id) {
			case DIALOG_DATE:

				dialog = new DatePickerDialog(mContext, OnDateSetListener,
						c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				break;
			default:

				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// A batch edit spans several entries, so the transfer item is taken out of its menu.
		inflater.inflate(R.menu.menu_form, menu);
		if (getModeFromIntent() == MODE_BATCH_EDIT)
			menu.removeItem(R.id.menu_transfer);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_today)
			setDateText(Calendar.getInstance().getTimeInMillis());

		else if (item.getItemId() == R.id.menu_date) {
			// Removed first, so the picker is built again on the entry's date of now
			removeDialog(DIALOG_DATE);
			showDialog(DIALOG_DATE);
		}

		else if (item.getItemId() == R.id.menu_save)
			submitForm();

		else if (item.getItemId() == R.id.menu_transfer)
			toggleTransfer();

		else if (item.getItemId() == R.id.menu_manage_accounts)
			startAnimatiedActivityForResult(new Intent(mContext,
					AccountListActivity.class), AccountListActivity.REQUEST_CODE);

		else if (item.getItemId() == R.id.menu_manage_categories)
			startAnimatiedActivityForResult(new Intent(mContext,
					CategoryListActivity.class), CategoryListActivity.REQUEST_CODE);

		else if (item.getItemId() == R.id.menu_budgets)
			startAnimatiedActivityForResult(new Intent(mContext,
					BudgetListActivity.class), BudgetListActivity.REQUEST_CODE);

		else if (item.getItemId() == android.R.id.home) {
			// The Up button cancels: no result data is set and nothing is saved.
			this.setResult(RESULT_CANCELED);
			this.finish();

		}

		return true;
	}

	/**
	 * Starts a screen for a result with a slide to the left; onActivityResult plays the reverse
	 * slide on return.
	 */
	private void startAnimatiedActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The helper is fetched again on every resume instead of relying on the one taken in
		// onCreate.
		mDbH = App.getDbHelper();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The cycle dialog is dismissed when the activity stops, so it is not left showing over a
		// hidden window.
		Dialogs.dismiss(mCycleDialog);
	}

	@Override
	public void onSwipe(int direction) {
		// A left swipe moves the date one day forward, and a right swipe one day back.
		switch (direction) {
			case SimpleGestureFilter.SWIPE_LEFT:
				addToSelectedDate(+1);
				break;
			case SimpleGestureFilter.SWIPE_RIGHT:
				addToSelectedDate(-1);
				break;
			default:
				break;
		}
	}

	public void onDoubleTap() {
	}

	/**
	 * Sets today's date and starts the spinner load. With clearTextViews it also empties the note
	 * and sets the amount to 0, shown in the currency format.
	 */
	private void resetForm(boolean clearTextViews) {
		setDateText(Calendar.getInstance().getTimeInMillis());
		startSpinnerDataThread();
		if (clearTextViews) {
			((AutoCompleteTextView) findViewById(R.id.form_note_actv))
					.setText("");
			EditText et = (EditText) findViewById(R.id.form_amount_et);
			mItem.setAmount(0);
			et.setText(MDC.formatCurrency(mItem.getAmount()));
			setDateText(Calendar.getInstance().getTimeInMillis());
		}
	}


	private void saveLastAccount(String name) {
		PrefUtil.setStringPref("last_account", name);
	}

	private void saveLastCategory(String name) {
		PrefUtil.setStringPref("last_category", name);
	}

	/**
	 * Selects the first account whose toString equals the name. When nothing matches and the
	 * spinner has child views, it falls back to row 0; otherwise the selection stays as it is.
	 */
	private void selectAccount(String name) {
		Spinner s = (Spinner) findViewById(R.id.form_account_sp);
		SpinnerAdapter adapter = s.getAdapter();
		int size = adapter.getCount();
		for (int i = 0; i < size; i++) {
			if (adapter.getItem(i).toString().equals(name)) {
				s.setSelection(i);
				return;
			}
		}
		if (s.getChildCount() > 0)
			s.setSelection(0);
	}

	/**
	 * Same matching as selectAccount, for the category spinner.
	 */
	private void selectCategory(String name) {
		Spinner s = (Spinner) findViewById(R.id.form_category_sp);
		SpinnerAdapter adapter = s.getAdapter();
		int size = adapter.getCount();
		for (int i = 0; i < size; i++) {
			if (adapter.getItem(i).toString().equals(name)) {
				s.setSelection(i);
				return;
			}
		}
		if (s.getChildCount() > 0)
			s.setSelection(0);

	}

	/**
	 * With on, shows the batch checkboxes, disables the repeat box and reports how many entries
	 * will change; without on, hides the checkboxes again.
	 */
	private void setBatchViews(boolean on) {
		int visibility = View.GONE;
		final CheckBox cb = (CheckBox) findViewById(R.id.form_repeat_cb);

		// A batch edit cannot create a cycle, so the repeat box is disabled while batch views are
		// on.
		cb.setEnabled(!on);

		if (on) {
			visibility = View.VISIBLE;
			T.Toast(mContext,
					getString(R.string.form_editingXentries, getBatchIdArray()
							.size()), true);

		}

		for (int id : FormActivity.BATCH_CHECKBOX_IDS) {
			final CheckBox cb1 = (CheckBox) findViewById(id);
			cb1.setVisibility(visibility);
			cb1.setOnCheckedChangeListener(OnBatchButtonCheckedListener);
			// setChecked notifies listeners only on a change, and the two opposite calls guarantee
			// one notification. The boxes end at !on: unticked with their fields disabled in batch
			// mode, ticked with their fields enabled otherwise.
			cb1.setChecked(on);
			cb1.setChecked(!on);
		}

	}

	/**
	 * Loads the stored entry into mItem and the views. Any exception stops the filling part way
	 * and shows the failure toast.
	 */
	private void setCurrentItem(int itemId) {
		try {
			mItem = mDbH.getItem(itemId);

			if (getModeFromIntent() == MODE_CLONE_CYCLE) {

				// For a cloned cycle, the cycle map is refreshed first, so the dialog gets the
				// cycle's current period settings and the amount comes from the cycle rather than
				// from this entry.
				mDbData.updateCycleMap();
				mCycleDialog.setCycle(mDbData.getCycleOf(mItem));
				mItem.setAmount(mItem.getCycle().getAmount());
				mCycleCheckbox.setChecked(true);
			}

			CheckBox cb = (CheckBox) findViewById(R.id.form_paid_cb);
			cb.setChecked(mItem.isPaid());

			// Clones take today's date unless the "clone_with_today" preference is off (on when
			// unset); edits keep the stored date.
			if ((getModeFromIntent() == MODE_CLONE_ITEM || getModeFromIntent() == MODE_CLONE_CYCLE)
					&& PrefUtil.isTrue("clone_with_today", true))
				setDateText(Calendar.getInstance().getTimeInMillis());
			else
				setDateText(mItem.getTimeInMillis());

			EditText et = (EditText) findViewById(R.id.form_amount_et);
			et.setText(MDC.formatCurrency(Math.abs(mItem.getAmount())));

			AutoCompleteTextView actv = (AutoCompleteTextView) findViewById(R.id.form_payee_actv);
			if ((getModeFromIntent() != MODE_TRANSFER)
					&& !mItem.isTransfer()
					&& PrefUtil.isTrue("show_payee_field", true)) {
				actv.setVisibility(View.VISIBLE);
				setTextToAutoCompleteTextViewSafely(actv,
						mItem.getPayee());
			} else {
				actv.setVisibility(View.GONE);
				// Opening a stored transfer switches the form into transfer mode, so the transfer
				// spinner appears and submits take the transfer paths.
				if (mItem.isTransfer()) {
					setModeToIntent(MODE_TRANSFER);
					initMode(MODE_TRANSFER);
				}
			}

			// category spinner
			saveLastCategory(mItem.getCategory().getName());
			// Selection is by name, and the name is also saved as the last used category.
			selectCategory(mItem.getCategory().getName());

			//get account
			int[] accountIds = new int[1];
			// Only the account id is stored on the entry, so the account is fetched to get the
			// name that selectAccount matches on.
			accountIds[0] = mItem.getAccountId();
			mAccount = mDbH.getAccounts(accountIds, getSelectedDate(), false).get(0);
			saveLastAccount(mAccount.getName());
			selectAccount(mAccount.getName());

			// The sign is split off the stored amount. For example, -500 gives mSign -1 and an
			// amount of 500 in mItem.
			if (mItem.getAmount() < 0) {
				setSign(-1);
				mItem.setAmount(Math.abs(mItem.getAmount()));
			} else
				setSign(1);

			AutoCompleteTextView actv1 = (AutoCompleteTextView) findViewById(R.id.form_note_actv);
			// An entry that belongs to a cycle shows the cycle's name in the note field, because
			// that field holds cycle names.
			String text = mItem.isCycleEntry() ? mItem.getCycleName()
					: mItem.getNote();
			setTextToAutoCompleteTextViewSafely(actv1,
					text);
			actv1.dismissDropDown();
		} catch (Exception e) {
			e.printStackTrace();
			T.Toast(mContext, R.string.global_failed, true);
		}
	}

	/**
	 * Shows the date as the title and as the label of the batch date box, then moves mItem to the
	 * new time.
	 */
	private void setDateText(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		String dateText = Cal.getDateText(cal, true);
		setTitle(dateText);
		((CheckBox) findViewById(R.id.form_batch_date_cb)).setText(dateText);

		final Calendar oldDate = Calendar.getInstance();
		oldDate.setTimeInMillis(mItem.getTimeInMillis());
		mItem.setTimeInMillis(time);

		this.time = time;
		// The spinners are reloaded only after creation and only when the month changes, since
		// their statistics depend on the date. For example, 31 Jan to 1 Feb reloads, while 30 Jan
		// to 31 Jan does not.
		if (!onCreate)
			if (!Cal.isSameMonth(cal, oldDate))
				updateSpinnerData();
	}

	/**
	 * Writes the mode into the activity's Intent, which is where getModeFromIntent and submitForm
	 * read it.
	 */
	private void setModeToIntent(int mode) {
		Intent i = getIntent();
		i.putExtra(INTENT_EXTRA_MODE, mode);
		setIntent(i);
	}

	/**
	 * Any positive value gives +1 with a green plus; zero or a negative value gives -1 with a red
	 * minus. For example, a category default sign of 0 gives minus.
	 */
	private void setSign(long sign) {

		final Button bt = (Button) findViewById(R.id.form_sign_bt);

		if (sign > 0) {
			mSign = 1;
			bt.setText("+");
			bt.setTextColor(MDC.GREEN);

		} else {
			mSign = -1;
			bt.setText("-");
			bt.setTextColor(Color.RED);
		}
	}

	/**
	 * Takes the adapter off while the text is set, so filling the field in code does not filter or
	 * open the suggestion list; the same adapter is then put back.
	 */
	private void setTextToAutoCompleteTextViewSafely(
			AutoCompleteTextView actv, String text) {
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) actv
				.getAdapter();
		actv.setAdapter((ArrayAdapter<String>) null);
		actv.setText(text);
		actv.setAdapter(adapter);
	}

	/**
	 * Changes only the time field returned by getTime; mItem's date and the title stay as they
	 * are.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Updates the cycle's account, amount, category and payee on a worker thread behind a progress
	 * dialog; the result reaches mHandler as UPDATE_CYCLE.
	 */
	private void startCycleUpdate(boolean updateAll) {
		ContentValues temp = getFormData();

		final int accountId = temp.getAsInteger(ITEMS_ACCOUNT_ID);
		final int amount = temp.getAsInteger(ITEMS_AMOUNT);
		final int categoryId = temp.getAsInteger(ITEMS_CATEGORY_ID);
		final int cycleId = mItem.getCycleId();
		final String payee = temp.getAsString(ITEMS_PAYEE);

		// A startTime of 0 applies the change to all of the cycle's entries; otherwise it starts
		// at this entry's date.
		final long startTime = updateAll ? 0 : mItem.getTimeInMillis();

		final ProgressDialog pd = ProgressDialog.show(mContext,
				getString(R.string.form_please_wait),
				getString(R.string.global_working), true, true);

		new Thread(new Runnable() {
			public void run() {
				boolean result = mDbH.updateCycle(accountId, amount, categoryId,
						cycleId, payee, startTime);

				pd.dismiss();
				Message msg = new Message();
				msg.what = MESSAGE.UPDATE_CYCLE;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * The progress indicator switched on here is switched off by mHandler once the lists have been
	 * loaded.
	 */
	public void startSpinnerDataThread() {
		setProgressBarIndeterminateVisibility(true);
		new Thread(updateCategoriesRunnable).start();
	}

	/**
	 * Checks that the spinners show something, then takes one of three paths: a cycle insert, a
	 * transfer, or a single entry inserted on a worker thread.
	 */
	private void submitAddNewItem() {

		Spinner category_spinner = (Spinner) findViewById(R.id.form_category_sp);
		Spinner account_spinner = (Spinner) findViewById(R.id.form_account_sp);

		// getChildCount counts the views laid out in each spinner, so an account spinner that
		// shows no row stops the submit. A transfer does not need a category row.
		if (account_spinner.getChildCount() != 0
				&& (category_spinner.getChildCount() != 0
				|| getModeFromIntent() == MODE_TRANSFER)) {

			if (mCycleCheckbox.isChecked()) {
				String name = ((AutoCompleteTextView) findViewById(R.id.form_note_actv))
						.getText().toString();
				// The note field is the cycle's name, so a cycle with an empty name is refused
				// with an info dialog.
				if (name.length() == 0)
					Dialogs.promptInfoDialog(mContext,
							R.string.form_dialog_no_cycle_name);
				else
					addCycleToTable();

			} else if (getModeFromIntent() == MODE_TRANSFER) {
				transferItem();
			} else {

				disableButton();
				new Thread(new Runnable() {
					public void run() {
						// getFormData runs on this worker thread and reads the views from here;
						// the id goes back to mHandler as ADD_NEW_ENTRY.
						final long itemId = mDbH.insertItem(getFormData());

						mHandler.sendMessage(MDC.buildMessage(MESSAGE.ADD_NEW_ENTRY, itemId, 0, 0));
					}
				}).start();
			}
		} else
			Dialogs.promptInfoDialog(mContext,
					R.string.form_dialog_no_category);

	}

	/**
	 * Writes the form to every entry in the batch, keeping only the columns whose checkbox is
	 * ticked, then closes without waiting for BatchWorker.
	 */
	private void submitBatchData() {

		disableButton();// prevent accidental double tap
		ContentValues cv = getFormData();

		for (int id : FormActivity.BATCH_CHECKBOX_IDS) {
			final CheckBox cb = (CheckBox) findViewById(id);
			// An unticked box removes its column, so that column stays as it was. For example,
			// with only the amount box ticked, the update carries the amount plus is_transfer,
			// which no box controls.
			if (!cb.isChecked()) {
				switch (cb.getId()) {
					case R.id.form_batch_amount_cb:
						cv.remove(ITEMS_AMOUNT);
						break;
					case R.id.form_batch_paid_cb:
						cv.remove(ITEMS_IS_PAID);
						break;

					case R.id.form_batch_payee_cb:
						cv.remove(ITEMS_PAYEE);
						break;

					case R.id.form_batch_category_cb:
						cv.remove(ITEMS_CATEGORY_ID);
						break;
					case R.id.form_batch_date_cb:
						cv.remove(ITEMS_DATE);
						break;

					case R.id.form_batch_account_cb:
						cv.remove(ITEMS_ACCOUNT_ID);
						break;

					case R.id.form_batch_note_cb:
						cv.remove(ITEMS_NOTE);
						break;


					default:
						MDLog.e(tag, "unkown check button");
						break;
				}
			}
		}

		BatchWorker.update(mContext, getBatchIdArray(), cv);
		closeForm();
	}

	/**
	 * Reads the mode straight from the Intent, so a mode changed by toggleTransfer or
	 * setCurrentItem picks the submit path.
	 */
	private void submitForm() {
		switch (getIntent().getIntExtra(INTENT_EXTRA_MODE,
				MODE_NEW_ITEM)) {
			case MODE_BATCH_EDIT:
				submitBatchData();
				break;
			case MODE_CLONE_CYCLE:
			case MODE_CLONE_ITEM:
			case MODE_NEW_ITEM:
			case MODE_TRANSFER:
				submitAddNewItem();
				break;

			case MODE_EDIT_CYCLE:
				submitUpdateCycleUI();
				break;

			case MODE_EDIT_CYCLE_ITEM:
			case MODE_EDIT_ITEM:

				// The update runs on the main thread; the form closes only when updateItem returns
				// true.
				if (submitUpdateItem()) {
					closeForm();
					T.Toast(mContext, R.string.form_item_updated);
				} else
					T.Toast(mContext, R.string.global_failed);

				break;
			default:
				MDLog.e(tag, "submit(): unknown mode");
				break;
		}
	}

	/**
	 * Asks how far a cycle edit reaches: Yes updates from this entry's date on, the neutral button
	 * updates all entries, and Cancel only dismisses the dialog.
	 */
	private void submitUpdateCycleUI() {
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setIcon(R.drawable.ic_dialog_menu_generic);
		b.setTitle(R.string.form_cycle_update_dialog_title);
		TextView tv = new TextView(mContext);
		tv.setPadding(10, 10, 10, 10);
		tv.setText(R.string.form_cycle_update_dialog_msg);
		b.setView(tv);

		DialogInterface.OnClickListener OnCycleDialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						startCycleUpdate(false);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						startCycleUpdate(true);
						break;
				}
				d.dismiss();
			}
		};
		b.setPositiveButton(R.string.global_yes, OnCycleDialogClickListener);
		b.setNeutralButton(R.string.prefs_widget_all,
				OnCycleDialogClickListener);
		b.setNegativeButton(R.string.global_cancel,
				OnCycleDialogClickListener);
		b.create();
		b.show();

	}

	/**
	 * Updates the row whose id came in the Intent, or -1 when none was passed.
	 */
	private boolean submitUpdateItem() {
		final ContentValues cv = getFormData();
		final String whereClause = String.format("%s = %s",
				"id", getIntent().getIntExtra(
						INTENT_EXTRA_ITEM_ID, -1));
		return mDbH.updateItem(cv, whereClause, null);
	}

	/**
	 * Flips mSign between 1 and -1 through setSign, which also repaints the sign button.
	 */
	void toggleSign() {
		setSign(mSign * -1);
	}

	/**
	 * Switches between transfer mode and oldMode, which is always MODE_NEW_ITEM here. initViews
	 * runs before initMode, so the payee field and the note prefill are reset first.
	 */
	private void toggleTransfer() {
		onCreate = false;// to prevent category.setDefSign()

		if (oldMode == MODE_UNDEFINED)
			oldMode = MODE_NEW_ITEM;

		int newMode;

		if (getModeFromIntent() == MODE_TRANSFER)
			newMode = oldMode;
		else
			newMode = MODE_TRANSFER;

		setModeToIntent(newMode);

		initViews();
		initMode(newMode);
	}

	/**
	 * Writes a transfer as two rows on the main thread: the source account gets minus the amount
	 * and the account in transfer_sp gets plus the amount, both flagged as transfers.
	 */
	private void transferItem() {
		ContentValues from_cv = getFormData();
		from_cv.put(ITEMS_IS_TRANSFER, 1);
		ContentValues to_cv = new ContentValues();
		to_cv.putAll(from_cv);
		to_cv.remove(ITEMS_ACCOUNT_ID);

		int amount = from_cv.getAsInteger(ITEMS_AMOUNT);
		amount = Math.abs(amount);

		from_cv.remove(ITEMS_AMOUNT);
		to_cv.remove(ITEMS_AMOUNT);

		from_cv.put(ITEMS_AMOUNT, amount * -1);
		to_cv.put(ITEMS_AMOUNT, amount);
		to_cv.put(ITEMS_ACCOUNT_ID,
				((MDAccount) transfer_sp.getSelectedItem()).getId());

		// make sure transfer is between two different accounts
		if (!from_cv.getAsInteger(ITEMS_ACCOUNT_ID).equals(to_cv
				.getAsInteger(ITEMS_ACCOUNT_ID))) {
			disableButton();
			long fromId = mDbH.insertItem(from_cv);
			long toId = mDbH.insertItem(to_cv);
			// The form closes with the target row's id only when both inserts return an id above
			// -1; otherwise it stays open after a failure toast.
			if (fromId > -1 && toId > -1) {
				T.Toast(mContext, R.string.form_transfer_success);

				closeForm(toId);
			} else {
				T.Toast(mContext, R.string.global_failed);
			}

		} else
			T.Toast(mContext, getString(R.string.form_transfer_different),
					false);

	}

	/**
	 * Reloads the categories and accounts for the new date; setDateText calls this when the month
	 * changes.
	 */
	private void updateSpinnerData() {
		startSpinnerDataThread();

	}

	/**
	 * The what codes exchanged between the worker threads and mHandler.
	 */
	private static final class MESSAGE {
		static final int ADD_NEW_ENTRY = 1;
		static final int UPDATE_CYCLE = 2;
		static final int UPDATE_SPINNERS = 3;

		private MESSAGE() {
			// The class holds only constants, so any attempt to create it fails.
			throw new AssertionError();
		}
	}

}
