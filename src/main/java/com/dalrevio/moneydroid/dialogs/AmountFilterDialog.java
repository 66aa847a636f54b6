/*
 * Lets the user pick an optional lower and upper amount bound and reports them to a listener. The
 * bounds live in static fields, so they survive between dialog instances and preset the fields and
 * checkboxes each time the dialog is built; null means no bound. A checkbox enables its field, and
 * tapping a field opens a NumbersDialog whose result is stored at once. OK normalises the pair
 * before calling onAmountFilterSet.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.util.MDC;

public class AmountFilterDialog extends Dialog {
	private static final String tag = AmountFilterDialog.class.getSimpleName();
	
	OnSetListener mAmountSetListener;
	/**
	 * Shared by every instance and kept for the life of the process.
	 */
	private static Long mLowerEnd = null;
	private static Long mUpperEnd = null;
	
	public interface OnSetListener {
		public void onAmountFilterSet(Long lowerEnd, Long upperEnd);
	}
		

	public AmountFilterDialog(Context ctx, OnSetListener amountsSetListener) {
		super(ctx);
		mAmountSetListener = amountsSetListener;
		// A no-op listener replaces null so OK can call it without a check.
		if(mAmountSetListener == null) mAmountSetListener = new OnSetListener() {
			public void onAmountFilterSet(Long lowerEnd, Long upperEnd) {
				// do nothing
			}
		};
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.dialog_amountfilter, null);

		final EditText from_et = (EditText) view.findViewById(R.id.dialog_amountFilter_from_et);
		final EditText to_et = (EditText) view.findViewById(R.id.dialog_amountFilter_to_et);
		final CheckBox from_cb = (CheckBox) view.findViewById(R.id.dialog_amountFilter_from_cb);
		final CheckBox to_cb = (CheckBox) view.findViewById(R.id.dialog_amountFilter_to_cb);
		
		final NumbersDialog nd_from = new NumbersDialog(getContext());
		nd_from.setOnAmountSetListener(new NumbersDialog.OnAmountSetListener() {
			public void onAmountSet(long amount) {
				from_et.setText(MDC.formatCurrency(amount));
				// Stored immediately, so Cancel does not undo a picked value.
				mLowerEnd = amount;
			}
		});
		final NumbersDialog nd_to = new NumbersDialog(getContext());
		nd_to.setOnAmountSetListener(new NumbersDialog.OnAmountSetListener() {
			public void onAmountSet(long amount) {
				to_et.setText(MDC.formatCurrency(amount));
				mUpperEnd = amount;
			}
		});
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.dialog_amountFilter_from_et:
					nd_from.show();
					break;
				case R.id.dialog_amountFilter_to_et:
					nd_to.show();
					break;
				case R.id.dialog_amountFilter_cancel_bt:
					dismiss();
					break;
				// OK makes both bounds positive and orders them, e.g. -50 and 20 become 50 and 20,
				// then are swapped to 20 and 50; either bound may still be null.
				case R.id.dialog_amountFilter_ok_bt:
					// ensure absolute values
					if(mLowerEnd != null)
						mLowerEnd = Math.abs(mLowerEnd);
					if(null != mUpperEnd)
						mUpperEnd = Math.abs(mUpperEnd);
					
					// check if bounds are okay
					if(mLowerEnd != null && mUpperEnd != null &&
							mLowerEnd.compareTo(mUpperEnd) > 0)
						swapValues();
					
					mAmountSetListener.onAmountFilterSet(mLowerEnd, mUpperEnd);
					dismiss();
					break;
				}
			}
		};
		CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.getId() == R.id.dialog_amountFilter_from_cb) {
					// Unchecking clears the bound; checking keeps the current value, which stays
					// null until a number is picked.
					mLowerEnd = isChecked ? mLowerEnd : null;
					from_et.setEnabled(isChecked);
				} else if (buttonView.getId() == R.id.dialog_amountFilter_to_cb) {
					mUpperEnd = isChecked ? mUpperEnd : null;
					to_et.setEnabled(isChecked);
				}
			}
		};
		Button bt = (Button) view.findViewById(R.id.dialog_amountFilter_ok_bt);
		bt.setOnClickListener(clickListener);
		Button bt1 = (Button) view.findViewById(R.id.dialog_amountFilter_cancel_bt);
		bt1.setOnClickListener(clickListener);
		from_et.setOnClickListener(clickListener);
		// Enabled state is also set here because setChecked below calls the listener only when the
		// checked state changes.
		from_et.setEnabled(mLowerEnd != null);
		from_et.setText(mLowerEnd == null ? "" : MDC.formatCurrency(mLowerEnd));
		to_et.setOnClickListener(clickListener);
		to_et.setEnabled(mUpperEnd != null);
		to_et.setText(mUpperEnd == null ? "" : MDC.formatCurrency(mUpperEnd));
		from_cb.setOnCheckedChangeListener(checkedListener);
		from_cb.setChecked(mLowerEnd != null);
		to_cb.setOnCheckedChangeListener(checkedListener);
		to_cb.setChecked(mUpperEnd != null);

		setContentView(view);
		setTitle(getContext().getString(R.string.menu_amountFilter));
	}

	private void swapValues() {
		Long tmp = mLowerEnd;
		mLowerEnd = mUpperEnd;
		mUpperEnd = tmp;
	}
}
