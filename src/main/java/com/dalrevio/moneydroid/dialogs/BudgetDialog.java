/*
 * Shows a budget alarm as an alert dialog: show fills a layout from the held Budget through
 * parseData, then creates and shows the dialog. A budget must be given by the constructor or
 * setBudget before show, as parseData reads it without a null check.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.Budget;
import com.dalrevio.moneydroid.util.MDC;

import java.text.SimpleDateFormat;

public class BudgetDialog {
	
	Context context;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private Budget budget;

	public BudgetDialog(Context context) {
		this.context = context;
		this.builder = new AlertDialog.Builder(context);
		this.builder.setIcon(R.drawable.bell);
		this.builder.setTitle(R.string.budget_alarm_title);
	}
	
	public BudgetDialog(Context context, Budget b) {
		this(context);
		this.budget = b;
	}
	
	public Budget getBudget() {
		return budget;
	}
	
	private void parseData() {
		// The date pattern comes from the date_format preference, with the ISO 8601 resource as
		// default.
		SimpleDateFormat sdf = new SimpleDateFormat(
				PreferenceManager.getDefaultSharedPreferences(this.context)
					.getString("date_format",
							this.context.getString(R.string.date_format_default_ISO8601)));
		
		View view = LayoutInflater.from(this.context)
			.inflate(R.layout.dialog_budget, null);
		
		// The alert share is multiplied by 100 and concatenated as a float, e.g. 0.5 gives
		// "50.0%".
		String text = String.format(
			this.context.getString(R.string.budget_alert_reached),
				this.budget.getAlertAt() * 100.0f + "%", 
				MDC.formatCurrency(this.budget.getAmount()));
		
		// set data
		TextView tv = (TextView) view.findViewById(R.id.dialog_budget_category_tv);
		tv.setText(this.budget.getCategoryName());
		tv = (TextView) view.findViewById(R.id.dialog_budget_limit_tv);
		tv.setText(this.context.getString(R.string.budget_limit) + ": " +
			MDC.formatCurrency(this.budget.getLimit()));
		tv = (TextView) view.findViewById(R.id.dialog_budget_color_tv);
		tv.setBackgroundColor(this.budget.getCategoryColor());
		tv = (TextView) view.findViewById(R.id.dialog_budget_period_tv);
		tv.setText(		
			sdf.format(this.budget.getStartDate().getTime()) + " - " +
			sdf.format(this.budget.getEndDate().getTime()));
		tv = (TextView) view.findViewById(R.id.dialog_budget_text_tv);
		tv.setText(text);
		Button ok = (Button) view.findViewById(R.id.dialog_budget_ok_bt);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dialog is assigned in show before the view can be clicked, so it is set by the
				// time this runs.
				dialog.dismiss();
			}
		});
				
		this.builder.setView(view);
	}
	
	public void setBudget(Budget budget) {
		this.budget = budget;
	}

	public void show() {
		// Each show inflates a new view and sets it on the same builder, so the dialog reflects
		// the budget at that moment.
		parseData();
		dialog = builder.create();
		dialog.show();
	}
}
