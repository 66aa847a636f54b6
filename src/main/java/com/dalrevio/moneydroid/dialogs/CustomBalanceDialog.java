/*
 * Shows the running balance at the end of a day the user picks. show opens a date picker; its
 * callback sets a calendar to 23:59:59 of the chosen day, asks the database helper for the balance
 * and shows it in an alert built from the shared builder. build gives that builder its icon, title
 * and OK button once, from the constructor.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.util.MDC;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CustomBalanceDialog {
	Context context;
	AlertDialog.Builder b;
	SimpleDateFormat sdf;

	public CustomBalanceDialog(Context context, SimpleDateFormat sdf) {
		this.context = context;
		// A null format falls back to the pattern stored in the date_format_default_ISO8601 string
		// resource.
		this.sdf = sdf == null ? new SimpleDateFormat(
				context.getString(R.string.date_format_default_ISO8601)) : sdf;
		b = new AlertDialog.Builder(context);
		build();
	}

	private void build() {
		b.setIcon(R.drawable.ic_dialog_menu_generic);
		b.setTitle(R.string.main_running_balance_title);

		// Every case is empty; the alert closes by itself after a button click.
		DialogInterface.OnClickListener OnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		b.setNeutralButton(R.string.global_ok, OnClickListener);
	}

	public void show() {
		Calendar cal = Calendar.getInstance();

		DatePickerDialog dp = new DatePickerDialog(context,
				new DatePickerDialog.OnDateSetListener() {
					// Lets each picker open at most one balance alert, even if onDateSet is
					// delivered more than once.
					boolean fired = false;

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						if (fired == false) {
							fired = true;
							// The picker's month is zero-based like Calendar's, so it passes
							// straight through.
							cal.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
							long amount = App.getDbHelper().getRunningBalance(
									cal, true);

							ScrollView sv = new ScrollView(context);
							TextView tv = new TextView(context);
							tv.setText(String.format(
									context.getString(R.string.main_customBalance_text),
									sdf.format(cal.getTime()), MDC.formatCurrency(amount)));

							sv.addView(tv);
							tv.setPadding(10, 10, 10, 10);
							tv.setGravity(Gravity.CENTER);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
							
							// Each balance replaces the builder's view before a new alert is
							// created from the builder.
							b.setView(sv);
							b.create().show();
						}
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		dp.show();
	}
}
