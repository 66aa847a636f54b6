/*
 * A screen for creating or editing a budget: a signed limit, a period length and unit, a start
 * date, an alert percentage and a category. onCreate wires the views, switches to edit mode when
 * the intent carries extras, shows the date, then loads categories on a background thread that
 * posts to the handler to fill the category spinner. Listeners and dialogs write the user's
 * choices into the shared budget object and the sign and time fields. submit normalizes that
 * budget and inserts or updates it through App.getDbHelper(), returning its id with RESULT_OK.
 */
package com.dalrevio.moneydroid.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.adapter.CategorySpinnerAdapter;
import com.dalrevio.moneydroid.beans.Budget;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.dialogs.NumbersDialog;
import com.dalrevio.moneydroid.util.Cal;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.SimpleGestureFilter;
import com.dalrevio.moneydroid.util.T;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class BudgetActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {
	static final String tag = BudgetActivity.class.getSimpleName();
	Context context;
	SharedPreferences prefs;
	NumbersDialog nd;
	SimpleDateFormat sdf;
	Budget budget = new Budget();
	List<MDCategory> categories = Collections.emptyList();
	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch views; it hides the progress indicator for every message, not only category updates.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_CATEGORIES:
				fillSpinner();
				break;
			}
			setProgressBarIndeterminateVisibility(false);
		}
	};
	/**
	 * Becomes MODE_EDIT_BUDGET only in getIntentData, and only when the intent has any extras at
	 * all.
	 */
	int mode = MODE_NEW_BUDGET;
	public static final int REQUEST_CODE = 29;
	public static final int MODE_NEW_BUDGET = 0;
	public static final int MODE_EDIT_BUDGET = 1;
	static final int MESSAGE_UPDATE_CATEGORIES = 2;
	private static final int DIALOG_DATE = 1;
	public static final String EXTRA_BUDGET_ID = "budgetId";

	/**
	 * Listener for clicks in views.
	 */
	View.OnClickListener OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.budget_ok_bt) {
				submit();
			} else if (v.getId() == R.id.budget_cancel_bt) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else if (v.getId() == R.id.budget_sign_bt) {
				toggleSign();
			} else if (v.getId() == R.id.budget_date_bt) {
				removeDialog(DIALOG_DATE);
				showDialog(DIALOG_DATE);
			} else if (v.getId() == R.id.budget_limit_et) {
				// The sign listener lets the dialog flip the budget's sign as well as set the
				// amount.
				nd = new NumbersDialog(context, OnLimitSetListener,
						OnSignSetListener);
				// The limit is kept signed, so its magnitude is re-signed with the current sign
				// button state before the dialog shows it.
				nd.setAmount(Math.abs(budget.getLimit()) * sign);
				nd.show();
			} else if (v.getId() == R.id.budget_period_et) {
				nd = new NumbersDialog(context, OnPeriodAmountSetListener, null);
				nd.setAmount(Math.abs(budget.getPeriodAmount()));
				nd.setDigitsOnly(true);
				nd.show();
			} else if (v.getId() == R.id.budget_date_minus_bt) {
				addToSelectedDate(-1);
			} else if (v.getId() == R.id.budget_date_plus_bt) {
				addToSelectedDate(1);
			}
		}
	};
	/**
	 * True until the first setDateButtonText call, which uses it to skip a category reload that
	 * onCreate will start itself.
	 */
	boolean onCreate = true;
	/**
	 * Listener for changes in date widget.
	 */
	private DatePickerDialog.OnDateSetListener OnDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			setDateButtonText(c.getTimeInMillis());
		}
	};
	/**
	 * Listener for changes in spinners.
	 */
	AdapterView.OnItemSelectedListener OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> av, View v, int index, long id) {
			if (av.getId() == R.id.budget_percent_sp) {
				float percent = -1;
				if (index != 0) {
					// Item 0 is "---" and item i is (101 - i)%, so index 1 gives 1.0, index 75
					// gives 0.26 and index 100 gives 0.01; -1 means no alert.
					percent = (100 - index + 1) / 100.0f;
				}
				budget.setAlertAt(percent);
			} else if (av.getId() == R.id.budget_period_unit_sp) {
				int unit;
				try {
					// The value array is indexed in step with the period_unit entries shown in the
					// spinner; a non-numeric value is logged and toasted and the budget keeps its
					// old unit.
					unit = Integer.valueOf(getResources().getStringArray(
							R.array.period_unit_values)[index]);
					budget.setPeriodUnit(unit);
				} catch (NumberFormatException e) {
					MDLog.e(tag, e.getLocalizedMessage());
					T.Toast(context, R.string.global_error, true);
				}
			} else if (av.getId() == R.id.budget_category_sp) {
				MDCategory c = (MDCategory) av.getAdapter().getItem(index);
				budget.setCategoryId(c.getId());
			}
		}

		public void onNothingSelected(AdapterView<?> av) {
			// do nothing
		}
	};
	/**
	 * Listener for limit amount dialog.
	 */
	NumbersDialog.OnAmountSetListener OnLimitSetListener = new NumbersDialog.OnAmountSetListener() {
		@Override
		public void onAmountSet(long limit) {
			EditText et = (EditText) findViewById(R.id.budget_limit_et);
			// Amounts are in hundredths: 1250 shows as "12.5". Only the magnitude comes from the
			// dialog; the stored sign follows the sign button.
			et.setText(Math.abs(limit) / 100f + "");
			budget.setLimit(sign * Math.abs(limit));
		}
	};
	/**
	 * Listener for period amount dialog.
	 */
	NumbersDialog.OnAmountSetListener OnPeriodAmountSetListener = new NumbersDialog.OnAmountSetListener() {
		@Override
		public void onAmountSet(long periodAmount) {
			// A period shorter than one unit is raised to 1, so 0 or a negative entry becomes 1.
			if (periodAmount < 1) {
				periodAmount = 1;
			}
			EditText et = (EditText) findViewById(R.id.budget_period_et);
			et.setText(periodAmount + "");
			budget.setPeriodAmount((int) periodAmount);
		}
	};
	NumbersDialog.OnSignSetListener OnSignSetListener = new NumbersDialog.OnSignSetListener() {
		@Override
		public void onSignSet(long amount) {
			setSign(amount);
		}
	};
	/**
	 * Always -1 or 1, starting negative. time holds the selected day in milliseconds and stays -1
	 * until setDateButtonText first runs.
	 */
	int sign = -1;
	long time = -1;
	private SimpleGestureFilter gestureDetector;
	Runnable updateCategoriesRunnable = new Runnable() {

		@Override
		public synchronized void run() {
			categories = App.getDbHelper().getCategoriesWithStats(null,
					getSelectedDate(), true, false);
			Message msg = new Message();
			msg.what = MESSAGE_UPDATE_CATEGORIES;
			handler.sendMessage(msg);
		}
	};
	Thread updateCategoriesThread = new Thread(updateCategoriesRunnable);

	private void addBudget() {
		// A return of -1 means the insert failed; the screen then stays open so the user can
		// retry.
		long id = App.getDbHelper().insertBudget(budget);
		if (id != -1) {
			T.Toast(context, R.string.budget_added, false);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_BUDGET_ID, id);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			T.Toast(context, R.string.global_failed, true);
		}
	}

	public void addToSelectedDate(int days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Calendar.add rolls over months and years, e.g. Jan 31 plus 1 becomes Feb 1, and that
		// month change makes setDateButtonText reload categories.
		c.add(Calendar.DAY_OF_MONTH, days);
		setDateButtonText(c.getTimeInMillis());
	}

	// Gesture detection
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// The filter sees every touch before normal dispatch, so swipes register over child views
		// while the views still receive the event.
		gestureDetector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	private void fillSpinner() {
		Spinner cs = (Spinner) findViewById(R.id.budget_category_sp);
		try {
			// A new adapter is set on each load, so the selection is restored afterwards by
			// matching the budget's category id; with no match the spinner keeps its own default.
			CategorySpinnerAdapter ca = new CategorySpinnerAdapter(this,
					categories);
			cs.setAdapter(ca);
			// set spinner item based on budget category
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i).getId() == budget.getCategoryId()) {
					cs.setSelection(i);
					break;
				}
			}
		} catch (NullPointerException e) {
			MDLog.e(tag, "NullPointerException " + e.getMessage());
		}
	}

	private void getCurrentBudget() {
		Calendar today = Cal.getStartOfToday();
		// Applies the sign button to the limit, so the stored limit is negative unless "+" is
		// shown.
		budget.setLimit(sign * Math.abs(budget.getLimit()));
		budget.setStartDate(time, true);
		// make sure budget end date is at earliest today
		while (budget.getEndDate().before(today)) {
			// Each pass starts the next period where the current one ends, rolling a past start
			// date forward until the period's end is today or later.
			budget.setStartDate(budget.getEndDate().getTimeInMillis(), true);
		}
		// Resets alert time to 0 on every save, for new and edited budgets alike.
		budget.setAlertTime(0);
	}

	/**
	 * Gets all the data given by intent.
	 */
	private void getIntentData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mode = MODE_EDIT_BUDGET;
			int budgetId = extras.getInt(EXTRA_BUDGET_ID);
			// The id is read as an int; in edit mode the loaded budget replaces the default empty
			// one before setCurrentBudget copies it into the views.
			budget = App.getDbHelper().getBudget(budgetId);
		}
	}

	public int[] getSelectedDate() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Month is zero-based, as Calendar gives it; the pair selects which month's category stats
		// are loaded.
		return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) };
	}

	/**
	 * Gets the data for spinners from database.
	 */
	public void getSpinnerData() {
		// Hidden again by the handler once the load posts its message.
		setProgressBarIndeterminateVisibility(true);
		// A Thread object can be started only once, so later loads start a new one on the same
		// runnable. Its run() is synchronized: a load asked for while one is still running runs
		// after it, and the spinner is refreshed after each.
		if (updateCategoriesThread.getState() != Thread.State.NEW) {
			updateCategoriesThread = new Thread(updateCategoriesRunnable);
		}
		updateCategoriesThread.start();
	}

	/**
	 * Sets OnClickListeners and fills the percent and period unit spinners.
	 */
	private void initViews() {
		// add listeners
		Button bt = (Button) findViewById(R.id.budget_date_bt);
		bt.setOnClickListener(OnClickListener);
		bt = (Button) findViewById(R.id.budget_ok_bt);
		bt.setOnClickListener(OnClickListener);
		bt = (Button) findViewById(R.id.budget_cancel_bt);
		bt.setOnClickListener(OnClickListener);
		bt = (Button) findViewById(R.id.budget_date_minus_bt);
		bt.setOnClickListener(OnClickListener);
		bt = (Button) findViewById(R.id.budget_date_plus_bt);
		bt.setOnClickListener(OnClickListener);
		bt = (Button) findViewById(R.id.budget_sign_bt);
		bt.setOnClickListener(OnClickListener);
		EditText et = (EditText) findViewById(R.id.budget_limit_et);
		et.setOnClickListener(OnClickListener);
		et = (EditText) findViewById(R.id.budget_period_et);
		et.setOnClickListener(OnClickListener);
		// add listeners
		Spinner sp = (Spinner) findViewById(R.id.budget_category_sp);
		sp.setOnItemSelectedListener(OnItemSelectedListener);
		// fill percent spinner
		sp = (Spinner) findViewById(R.id.budget_percent_sp);
		ArrayList<CharSequence> percent = new ArrayList<CharSequence>();
		percent.add("---");
		// Builds "100%" down to "1%" after "---", giving 101 items; the percent listener and
		// setCurrentBudget both rely on this order.
		for (int i = 100; i > 0; i--) {
			percent.add(i + "%");
		}
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				context, android.R.layout.simple_spinner_item, percent);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(OnItemSelectedListener);
		// period unit
		sp = (Spinner) findViewById(R.id.budget_period_unit_sp);
		sp.setOnItemSelectedListener(OnItemSelectedListener);
		adapter = ArrayAdapter.createFromResource(context,
				R.array.period_unit, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		// New budgets start as negative limits.
		setSign(-1);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		gestureDetector = new SimpleGestureFilter(this, this);
		getActionBar().setDisplayOptions(
				ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_SHOW_TITLE);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.budget);
		// Views must be wired before getIntentData and setCurrentBudget write into them.
		initViews();
		getIntentData();
		switch (mode) {
		// A new budget starts today; an edited one shows its stored start date.
		case MODE_NEW_BUDGET:
			Calendar c = Calendar.getInstance();
			setDateButtonText(c.getTimeInMillis());
			break;
		case MODE_EDIT_BUDGET:
			Button bt = (Button) findViewById(R.id.budget_ok_bt);
			bt.setText(R.string.form_update_bt);
			setCurrentBudget();
			break;
		}
		// The categories' stats are for the month of the date that the switch has just set.
		getSpinnerData();
	}

	/**
	 * Activity calls this only the first time a dialog id is shown; the date picker is removed
	 * before each showDialog, so it is built again on the date selected now.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Calendar c = Calendar.getInstance();
		// The picker opens on the currently selected day held in time.
		c.setTimeInMillis(time);
		switch (id) {
		case DIALOG_DATE:
			dialog = new DatePickerDialog(this, OnDateSetListener,
					c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_budget, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_today) {
			setDateButtonText(Calendar.getInstance().getTimeInMillis());
		} else if (id == R.id.menu_date) {
			removeDialog(DIALOG_DATE);
			showDialog(DIALOG_DATE);
		} else if (id == R.id.menu_save) {
			submit();
		} else if (id == android.R.id.home || id == R.id.menu_cancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		// Every item, handled or not, is reported as consumed.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onSwipe(int direction) {
		switch (direction) {
		// Swipes reuse the click handler, so a left swipe moves one day forward and a right swipe
		// one day back.
		case SimpleGestureFilter.SWIPE_LEFT:
			// next day
			OnClickListener.onClick(findViewById(R.id.budget_date_plus_bt));
			break;
		case SimpleGestureFilter.SWIPE_RIGHT:
			// previous day
			OnClickListener.onClick(findViewById(R.id.budget_date_minus_bt));
			break;
		}
	}

	public void onDoubleTap() {
	}

	private void setCurrentBudget() {
		// Any positive limit shows "+"; zero or negative shows "-".
		setSign(budget.getLimit());
		// set data
		EditText et = (EditText) findViewById(R.id.budget_limit_et);
		et.setText(Math.abs(budget.getLimit()) / 100f + "");
		et = (EditText) findViewById(R.id.budget_period_et);
		et.setText(budget.getPeriodAmount() + "");
		setDateButtonText(budget.getStartDate().getTimeInMillis());
		Spinner sp = (Spinner) findViewById(R.id.budget_percent_sp);
		if (budget.getAlertAt() <= 0) {
			sp.setSelection(0);
		} else {
			try {
				// Inverse of the percent mapping: with 101 items and alertAt 0.25 this selects 101
				// - 25 = 76, the "25%" item; truncation still lands on the right item when the
				// product falls slightly under the whole number.
				sp.setSelection((int) (sp.getCount() - budget.getAlertAt()
						* 100));
			} catch (IndexOutOfBoundsException e) { // really do nothing
			} catch (Exception e) {
				sp.setSelection(0);
			}
		}
		sp = (Spinner) findViewById(R.id.budget_period_unit_sp);
		int unit;
		String[] units = getResources().getStringArray(
				R.array.period_unit_values);
		// Selects the first entry whose numeric value equals the budget's period unit; with no
		// match the spinner keeps its current item.
		for (int i = 0; i < units.length; i++) {
			try {
				unit = Integer.valueOf(units[i]);
				if (budget.getPeriodUnit() == unit) {
					sp.setSelection(i);
					break;
				}
			} catch (NumberFormatException e) {
				MDLog.e(tag, e.getLocalizedMessage());
				T.Toast(context, R.string.global_error, true);
			}
		}
	}

	/*
	 * Sets date button text, sets global reference to start date and changes
	 * title.
	 */
	private void setDateButtonText(long time) {
		Button date_bt = (Button) findViewById(R.id.budget_date_bt);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// The parameter shadows the field; from here it holds the selected day moved to its start,
		// while this.time still holds the previous date until it is replaced below.
		time = Cal.setStartOfDay(cal).getTimeInMillis();
		String dateText = Cal.getDateText(cal, true);
		date_bt.setText(dateText);
		setTitle(dateText);
		// if month has changed, update spinner data
		Calendar oldDate = Calendar.getInstance();
		// On the first call the old time is -1, but the onCreate flag skips the comparison then.
		oldDate.setTimeInMillis(this.time);
		this.time = time;
		// The first call skips the reload because onCreate requests the category data right
		// after it. Later calls reload only when the month or year changes, since categories are
		// loaded per month.
		if (!onCreate && (cal.get(Calendar.MONTH) != oldDate.get(Calendar.MONTH) || cal
				.get(Calendar.YEAR) != oldDate.get(Calendar.YEAR))) {
			getSpinnerData();
		}
		onCreate = false;
	}

	/**
	 * Only the sign of the argument matters, so a limit amount or ±1 can be passed.
	 */
	private void setSign(long sign) {
		Button bt = (Button) findViewById(R.id.budget_sign_bt);
		if (sign > 0) {
			this.sign = 1;
			bt.setText("+");
			// green
			bt.setTextColor(MDC.GREEN);
		} else {
			this.sign = -1;
			bt.setText("-");
			// red
			bt.setTextColor(Color.RED);
		}
	}

	/**
	 * Decides if inserting new budget or editing existing record.
	 */
	private void submit() {
		// Normalizing first means insert and update both store the signed limit and the
		// rolled-forward start date.
		getCurrentBudget();
		switch (mode) {
		case MODE_NEW_BUDGET:
			addBudget();
			break;
		case MODE_EDIT_BUDGET:
			updateBudget();
			break;
		}
	}

	private void toggleSign() {
		// Flips between 1 and -1, updating the button text and colour.
		setSign(sign * -1);
	}

	private void updateBudget() {
		// On success the edited budget's id is returned with RESULT_OK; on failure the screen
		// stays open.
		if (App.getDbHelper().updateBudget(budget)) {
			T.Toast(context, R.string.budget_updated, false);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_BUDGET_ID, budget.getId());
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			T.Toast(context, R.string.global_failed, true);
		}
	}
}
