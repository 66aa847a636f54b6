/*
 * Holds three budget amounts as plain long values with getters and setters. getDate stores
 * nothing: on each call it formats the current time as an abbreviated month name in the default
 * locale.
 */
package com.dalrevio.moneydroid.adapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BudgetSum {
	private long spentAmount;
	private long unusedAmount;
	private long usedAmount;

	private SimpleDateFormat sdf = new SimpleDateFormat("MMM");

	public String getDate() {
		return sdf.format(Calendar.getInstance().getTime());
	}

	public long getSpentAmount() {
		return spentAmount;
	}

	public long getUnusedAmount() {
		return unusedAmount;
	}

	public long getUsedAmount() {
		return usedAmount;
	}

	public void setSpentAmount(long spentAmount) {
		this.spentAmount = spentAmount;
	}

	public void setUnusedAmount(long unusedAmount) {
		this.unusedAmount = unusedAmount;
	}

	public void setUsedAmount(long usedAmount) {
		this.usedAmount = usedAmount;
	}
}
