/*
 * Lets the user pick a start date and an end date with two DatePickers in an AlertDialog. The
 * pickers open on startCal and endCal, which default to now and can be replaced by setStartDates
 * or adjusted by setStartDays before show. OK writes the picked dates into those same Calendar
 * objects, with start at 00:00:00 and end at 23:59:59, and passes them to OnDateSetListener.
 * Cancel does nothing.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.dalrevio.android.moneydroid.R;

import java.util.Calendar;

public class PeriodDialog {
	private Calendar endCal = Calendar.getInstance();
	OnDateSetListener OnDateSetListener;
	private Calendar startCal = Calendar.getInstance();
	Context context;

	public PeriodDialog(Context context, OnDateSetListener OnDateSetListener) {
		this.context = context;
		this.OnDateSetListener = OnDateSetListener;
	}

	/**
	 * Copies the given calendars, so later picks leave the caller's objects unchanged; a null
	 * argument keeps the current value.
	 */
	public void setStartDates(Calendar start, Calendar end) {
		if (start != null) 
			startCal = (Calendar) start.clone();
		if (end != null) 
			endCal = (Calendar) end.clone();
	}

	/**
	 * Moves only the day of month. start takes the given day and then steps back one month, and
	 * end takes its given day within its current month. With today in March and both days set to
	 * 5, start becomes 5 February and end becomes 5 March.
	 */
	public void setStartDays(Calendar start, Calendar end) {
		if (start != null) {
			startCal.set(Calendar.DAY_OF_MONTH, start.get(Calendar.DAY_OF_MONTH));
			startCal.add(Calendar.MONTH, -1);
		}
		if (end != null) 
			endCal.set(Calendar.DAY_OF_MONTH, end.get(Calendar.DAY_OF_MONTH));
	}
	
	public void show() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_period, null);
		final DatePicker startDP = (DatePicker) view.findViewById(R.id.dialog_period_start_dp);
		final DatePicker endDP = (DatePicker) view.findViewById(R.id.dialog_period_end_dp);
		// These alias the fields, so OK changes the stored calendars and a later show opens on the
		// last picked dates.
		final Calendar start = startCal;
		final Calendar end = endCal;
		
		if (start != null) 
			startDP.init(start.get(Calendar.YEAR),
				start.get(Calendar.MONTH),
				start.get(Calendar.DAY_OF_MONTH), null);
		if (end != null) 
			endDP.init(end.get(Calendar.YEAR),
				end.get(Calendar.MONTH),
				end.get(Calendar.DAY_OF_MONTH), null);

		b.setView(view);
		b.setTitle(R.string.menu_period);

		DialogInterface.OnClickListener OnClickListener = 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						start.set(startDP.getYear(), startDP.getMonth(), startDP.getDayOfMonth(), 0, 0, 0);
						end.set(endDP.getYear(), endDP.getMonth(), endDP.getDayOfMonth(), 23, 59, 59);
						OnDateSetListener.onDateSet(start, end);
						break;
					default: 
					}
				}
			};
		b.setNeutralButton(R.string.global_cancel, OnClickListener);
		b.setPositiveButton(R.string.global_ok, OnClickListener);
		b.create();
		b.show();
	}

	public interface OnDateSetListener {
		public void onDateSet(Calendar start, Calendar end);
	}

}
