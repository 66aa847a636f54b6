/*
 * Edits a recurring Cycle: a period amount changed with minus and plus buttons within 1 to 99, and
 * spinners for the period unit, the rate unit and 1 to 60 repetitions. Every widget change is
 * written straight into mCycle, while setCycle pushes a given Cycle into both mCycle and the
 * widgets. getCycle returns a clone in which the dialog's own biweekly and quarterly units are
 * turned into week and month counts. The layout and listeners are set up in the constructor rather
 * than in onCreate.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.Cycle;
import com.dalrevio.moneydroid.util.MDLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CycleDialog extends Dialog {
	public static final int REQUEST_CODE_CYCLE = 27;

	// further Spinner spiel
	public static final int SPINNER_POSITION_DAYS = 0;
	public static final int SPINNER_POSITION_WEEKS = 1;
	public static final int SPINNER_POSITION_BIWEEKLY = 2;
	public static final int SPINNER_POSITION_MONTHS = 3;
	public static final int SPINNER_POSITION_QUARTALS = 4;
	public static final int SPINNER_POSITION_YEARS = 5;

	private static final String tag = CycleDialog.class.getSimpleName();

	// following are internal, I don't want to leak them to the outside
	private static final int CALENDAR_BIWEEKLY = -2;
	/**
	 * Both pseudo-units are negative, so they never equal a Calendar field constant, all of which
	 * are zero or more.
	 */
	private static final int CALENDAR_QUARTERLY = -1;

	/**
	 * Built on the first lookup in getPeriodUnitPosition and shared by all instances.
	 */
	private static Map<Integer, Integer> mUnitPositionMap = null;

	// mCycle is constantly updated via spinner and button clicks, do not return
	// this object! Create a copy beforehand
	private Cycle mCycle = new Cycle();

	View.OnClickListener OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Minus and plus change the amount by one; the set button only dismisses the dialog,
			// leaving the result for getCycle.
			if (view.getId() == R.id.dialog_cycle_period_minus_bt) {
				addToPeriod(-1);
			} else if (view.getId() == R.id.dialog_cycle_period_plus_bt) {
				addToPeriod(1);
			} else if (view.getId() == R.id.dialog_cycle_set_bt) {
				dismiss();
			}
		}
	};
	AdapterView.OnItemSelectedListener OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The position maps to a Calendar field, or to a pseudo-unit for biweekly and
			// quarterly; an unknown position falls back to days.
			int unit, ratePeriodAmount = 1;

			switch (position) {
			case SPINNER_POSITION_DAYS:
				unit = Calendar.DAY_OF_MONTH;
				break;
			case SPINNER_POSITION_WEEKS:
				unit = Calendar.WEEK_OF_YEAR;
				break;
			case SPINNER_POSITION_BIWEEKLY:
				unit = CALENDAR_BIWEEKLY;
				break;
			case SPINNER_POSITION_MONTHS:
				unit = Calendar.MONTH;
				break;
			case SPINNER_POSITION_QUARTALS:
				unit = CALENDAR_QUARTERLY;
				break;
			case SPINNER_POSITION_YEARS:
				unit = Calendar.YEAR;
				break;
			default:
				unit = Calendar.DAY_OF_MONTH;
				break;
			}

			// A callback that only reports the unit mCycle already holds, as the layout after
			// setCycle does, changes nothing, so a loaded rate is kept.
			if (parent.getId() == R.id.dialog_cycle_period_sp && unit != mCycle.getPeriodUnit()) {
				mCycle.setPeriodUnit(unit);

				// Keeps the rate spinner on the same unit as the period; the selection change then
				// comes back through this listener for the rate spinner.
				Spinner rateSpinner = (Spinner) findViewById(R.id.dialog_cycle_rate_sp);
				rateSpinner.setSelection(position);
			} else if (parent.getId() == R.id.dialog_cycle_rate_sp && unit != mCycle.getRatePeriodUnit()) {
				mCycle.setRatePeriodUnit(unit);
				// The rate amount is reset to 1 on every new rate unit choice.
				mCycle.setRatePeriodAmount(ratePeriodAmount);

			} else if (parent.getId() == R.id.dialog_cycle_repeat_sp) {
				// Positions start at 0 for one repetition, so position p means p + 1 repetitions;
				// setRepetitions reverses this with repetitions - 1.
				mCycle.setRepetitions(position + 1);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	private final Context mContext;

	public CycleDialog(Context cxt) {
		super(cxt);

		mContext = cxt;

		Window w = getWindow();
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		// Content is set here, so findViewById works below and in every setter from construction
		// on.
		setContentView(R.layout.dialog_cycle);
		setTitle(R.string.dialog_cycle_dialog_title);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_menu_refresh);

		Button minusButton = (Button) findViewById(R.id.dialog_cycle_period_minus_bt);
		minusButton.setOnClickListener(OnClickListener);
		Button plusButton = (Button) findViewById(R.id.dialog_cycle_period_plus_bt);
		plusButton.setOnClickListener(OnClickListener);
		Button setButton = (Button) findViewById(R.id.dialog_cycle_set_bt);
		setButton.setOnClickListener(OnClickListener);

		fillRepeatSpinner();

		Spinner periodSpinner = (Spinner) findViewById(R.id.dialog_cycle_period_sp);
		periodSpinner.setOnItemSelectedListener(OnItemSelectedListener);
		Spinner rateSpinner = (Spinner) findViewById(R.id.dialog_cycle_rate_sp);
		rateSpinner.setOnItemSelectedListener(OnItemSelectedListener);
		Spinner repeatSpinner = (Spinner) findViewById(R.id.dialog_cycle_repeat_sp);
		repeatSpinner.setOnItemSelectedListener(OnItemSelectedListener);

		repeatSpinner.setSelection(0);
		addToPeriod(0); // initialize button enabled status, set amount
	}

	/**
	 * Reads the current text, adds delta and writes the result back through setPeriodAmount, which
	 * also stores it in mCycle. With "2" and delta -1 the value becomes 1 and minus is disabled;
	 * at 99 plus is disabled, so stepping stays within 1 to 99.
	 */
	private void addToPeriod(int delta) {
		EditText et = (EditText) findViewById(R.id.dialog_cycle_period_et);
		int newValue = Integer.valueOf(et.getText().toString()) + delta;

		if (newValue <= 1) {
			setCountButtonEnabled(R.id.dialog_cycle_period_minus_bt, false);
		} else {
			setCountButtonEnabled(R.id.dialog_cycle_period_minus_bt, true);
		}

		if (newValue >= 99) {
			setCountButtonEnabled(R.id.dialog_cycle_period_plus_bt, false);
		} else {
			setCountButtonEnabled(R.id.dialog_cycle_period_plus_bt, true);
		}

		et.setText(String.valueOf(newValue));
		setPeriodAmount(newValue);
	}

	private void fillRepeatSpinner() {
		Spinner repeatSpinner = (Spinner) findViewById(R.id.dialog_cycle_repeat_sp);
		// Sixty labels, one count followed by the "times" text, with position i holding i + 1.
		CharSequence[] entries = new CharSequence[60];
		String times = mContext.getString(R.string.dialog_cycle_repeat_times);

		for (int i = 0; i < entries.length; i++) {
			entries[i] = new StringBuilder(String.valueOf(i + 1)).append(" ")
					.append(times).toString();
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				mContext, android.R.layout.simple_spinner_item, entries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		repeatSpinner.setAdapter(adapter);
	}

	/**
	 * Works on a clone so mCycle keeps its pseudo-units for further edits. A biweekly amount of 3
	 * becomes 6 of WEEK_OF_YEAR, and a quarterly amount of 2 becomes 6 of MONTH. The rate fields
	 * are converted the same way, independently of the period.
	 */
	public Cycle getCycle() {
		Cycle c = (Cycle) mCycle.clone();

		// convert biweekly and quarterly into something Android can deal with
		if (c.getPeriodUnit() == CALENDAR_BIWEEKLY) {
			c.setPeriodAmount(c.getPeriodAmount() * getUnitFactor(CALENDAR_BIWEEKLY));
			c.setPeriodUnit(Calendar.WEEK_OF_YEAR);
		}

		if (c.getPeriodUnit() == CALENDAR_QUARTERLY) {
			c.setPeriodAmount(c.getPeriodAmount() * getUnitFactor(CALENDAR_QUARTERLY));
			c.setPeriodUnit(Calendar.MONTH);
		}

		if (c.getRatePeriodUnit() == CALENDAR_BIWEEKLY) {
			c.setRatePeriodAmount(c.getRatePeriodAmount() * getUnitFactor(CALENDAR_BIWEEKLY));
			c.setRatePeriodUnit(Calendar.WEEK_OF_YEAR);
		}

		if (c.getRatePeriodUnit() == CALENDAR_QUARTERLY) {
			c.setRatePeriodAmount(c.getRatePeriodAmount() * getUnitFactor(CALENDAR_QUARTERLY));
			c.setRatePeriodUnit(Calendar.MONTH);
		}

		return c;
	}

	/**
	 * For an unmapped unit, get returns null and unboxing it throws; setPeriodUnit and
	 * setRatePeriodUnit catch that and log it, leaving the spinner where it was.
	 */
	private int getPeriodUnitPosition(int periodUnit) {
		if (mUnitPositionMap == null) {
			mUnitPositionMap = new HashMap<Integer, Integer>();
			mUnitPositionMap.put(Calendar.DAY_OF_MONTH,
					CycleDialog.SPINNER_POSITION_DAYS);
			mUnitPositionMap.put(Calendar.WEEK_OF_YEAR,
					CycleDialog.SPINNER_POSITION_WEEKS);
			mUnitPositionMap.put(CycleDialog.CALENDAR_BIWEEKLY,
					CycleDialog.SPINNER_POSITION_BIWEEKLY);
			mUnitPositionMap.put(Calendar.MONTH,
					CycleDialog.SPINNER_POSITION_MONTHS);
			mUnitPositionMap.put(CycleDialog.CALENDAR_QUARTERLY,
					CycleDialog.SPINNER_POSITION_QUARTALS);
			mUnitPositionMap.put(Calendar.YEAR,
					CycleDialog.SPINNER_POSITION_YEARS);
		}

		return mUnitPositionMap.get(periodUnit);
	}

	/**
	 * Number of base units in one pseudo-unit: 2 weeks per biweekly step, 3 months per quarter, 1
	 * for real Calendar units.
	 */
	private int getUnitFactor(int periodUnit) {
		int factor = 1;

		if (periodUnit == CALENDAR_BIWEEKLY) {
			factor = 2;
		}
		if (periodUnit == CALENDAR_QUARTERLY) {
			factor = 3;
		}

		return factor;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// components are instantiated and found in the constructor
		MDLog.d(tag, "onCreateDialog");
	}

	/**
	 * isEnabled is unboxed, so it must not be null.
	 */
	private void setCountButtonEnabled(int buttonId, Boolean isEnabled) {
		Button bt = (Button) findViewById(buttonId);
		bt.setEnabled(isEnabled);

	}

	/**
	 * A null cycle loads the defaults of a new Cycle. mCycle is replaced before the setters run,
	 * so each setter writes into the loaded cycle while it moves its widget.
	 */
	public void setCycle(Cycle c) {
		if (c == null) {
			c = new Cycle();
		}

		show();
		MDLog.d(tag, "setCycle");

		mCycle = (Cycle) c.clone();

		setPeriodAmount(c.getPeriodAmount());
		setPeriodUnit(c.getPeriodUnit());
		setRatePeriodAmount(c);
		setRatePeriodUnit(c.getRatePeriodUnit());
		setRepetitions(c.getRepetitions());

		// The dialog is hidden again here, so the caller has to show it to display the loaded
		// values.
		hide();
	}

	/**
	 * Updates both the model and the text field; addToPeriod reads the field back, which keeps the
	 * two in step.
	 */
	private void setPeriodAmount(int periodAmount) {
		mCycle.setPeriodAmount(periodAmount);

		EditText et = (EditText) findViewById(R.id.dialog_cycle_period_et);
		et.setText(String.valueOf(periodAmount));
	}

	private void setPeriodUnit(int periodUnit) {
		mCycle.setPeriodUnit(periodUnit);

		Spinner sp = (Spinner) findViewById(R.id.dialog_cycle_period_sp);

		try {
			int pos = getPeriodUnitPosition(periodUnit);
			sp.setSelection(pos);
		} catch (Exception e) {
			MDLog.e(tag, "could not find period unit in spinner", e);
		}
	}

	private void setRatePeriodAmount(Cycle c) {
		mCycle.setRatePeriodAmount(c.getRatePeriodAmount());
	}

	private void setRatePeriodUnit(int ratePeriodUnit) {
		mCycle.setRatePeriodUnit(ratePeriodUnit);

		Spinner sp = (Spinner) findViewById(R.id.dialog_cycle_rate_sp);

		try {
			int pos = getPeriodUnitPosition(ratePeriodUnit);
			sp.setSelection(pos);
		} catch (Exception e) {
			MDLog.e(tag, "could not find rate period unit in spinner", e);
		}
	}

	private void setRepetitions(int repetitions) {
		mCycle.setRepetitions(repetitions);

		Spinner sp = (Spinner) findViewById(R.id.dialog_cycle_repeat_sp);
		// Converts the 1-based count into the 0-based spinner position.
		sp.setSelection(repetitions - 1);
	}
}
