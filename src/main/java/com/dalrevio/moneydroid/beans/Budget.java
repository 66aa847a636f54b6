/*
 * Tracks one spending budget: an amount spent against a limit within a date period, plus an alert
 * threshold. The period runs from a midnight start date to an end date derived from a unit and a
 * count. Two fractions are kept: spent over limit (percentage) and time elapsed over the period
 * (periodPercentage). The static updateBudgets rolls expired periods forward and
 * checkBudgetsAlarms shows a dialog for each budget whose spent fraction has reached its
 * threshold, and both mark the budgets they touch as changed.
 */
package com.dalrevio.moneydroid.beans;

import android.content.Context;

import com.dalrevio.moneydroid.dialogs.BudgetDialog;
import com.dalrevio.moneydroid.util.Cal;

import java.util.Calendar;
import java.util.List;

public class Budget {

	private static final String tag = Budget.class.getSimpleName();
	
	public static boolean getCheckFlag() {
		return mCheckFlag;
	}
	public static void setCheckFlag(boolean flag) {
		mCheckFlag = flag;
	}
	private static boolean mCheckFlag = true;
	
	
	private int id = -1;
	private int categoryId = -1;
	private String categoryName = "";
	private int categoryColor = 0;
	private long amount = 0;
	private long limit = 0;
	private Calendar startDate = Calendar.getInstance();
	private Calendar endDate = Calendar.getInstance();
	private int periodAmount = 1;
	private int periodUnit = -1;
	/**
	 * Compared with percentage, so 1 means the full limit; hasAlert treats only -1 as no alert,
	 * while checkBudgetsAlarms skips any value of 0 or below.
	 */
	private float alertAt = 0;
	private float percentage = 0;
	/**
	 * Elapsed share of the period: 0 at startDate and about 1 at endDate, going below 0 or above 1
	 * outside it.
	 */
	private float periodPercentage = 0;
	private Calendar alertTime = Calendar.getInstance();
	private boolean changed = false;
	
	
	
	/**
	 * Every budget whose percentage has reached a positive alertAt gets its own dialog on each
	 * call, and its alertTime becomes one day from now; alertTime is set here but not read.
	 */
	public static void checkBudgetsAlarms(Context c, List<Budget> mBudgets) {
		
		Calendar today = Calendar.getInstance();
		Cal.setStartOfDay(today);
		
		Calendar time;
		BudgetDialog bd;
		for ( int i = 0; i < mBudgets.size(); i++ ) {
			Budget b = mBudgets.get(i);
			if ( b.getAlertAt() <= 0 )
				continue;
			if (b.getPercentage() >= b.getAlertAt()) {
				bd = new BudgetDialog(c, mBudgets.get(i));
				bd.show();
				time = Calendar.getInstance();
				time.add(Calendar.DATE, 1);
				mBudgets.get(i).setAlertTime( time );
			}
		}
	}
	
	
	
	
	/**
	 * A budget idle for several periods is advanced one period per pass until its end is no longer
	 * before today's midnight; the result is true if any budget moved.
	 */
	public static boolean updateBudgets(List<Budget> mBudgets) {
		Calendar today = Calendar.getInstance();
		Cal.setStartOfDay(today);
		boolean result = false;
		for ( int i = 0; i < mBudgets.size(); i++ ) {
			Budget b = mBudgets.get(i);
			while ( b.getEndDate().before(today) ) {
				// Passing the end, e.g. 31 Mar 23:59:59.999, makes setStartDate land on 1 Apr
				// 00:00 and recompute the end, which lets the loop advance; if Calendar.add
				// rejects the unit, the end equals the new start, so it still moves a day per
				// pass.
				b.setStartDate( b.getEndDate().getTimeInMillis(), true ); //skip to next
				b.setChanged();
				// The millisecond overload does not mark the budget changed, hence the explicit
				// setChanged above.
				b.setAlertTime(0);
				result = true;
			}
		}
	return result;
	}
	
	
	/**
	 * Example: start 1 Mar 00:00, unit Calendar.MONTH, amount 1 gives 1 Apr, minus a day gives 31
	 * Mar, then 23:59:59.999, the last millisecond of the period.
	 */
	public void calcEndDate() {
		endDate.setTimeInMillis( startDate.getTimeInMillis() );
		// If Calendar.add rejects periodUnit (it is -1 until set), the exception is swallowed and
		// endDate stays equal to startDate.
		try {
			endDate.add(this.periodUnit, this.periodAmount);
			endDate.add(Calendar.DATE, -1);
			endDate.set(Calendar.HOUR_OF_DAY, 23);
			endDate.set(Calendar.MINUTE, 59);
			endDate.set(Calendar.SECOND, 59);
			endDate.set(Calendar.MILLISECOND, 999);
		} catch (IllegalArgumentException iae) {
		}
		
		calcPercentage();
	}
	
	
	
	/**
	 * Time since start over period length: a 31-day period at its midpoint gives 0.5. Being float
	 * division, an end equal to the start yields NaN or infinity instead of an exception.
	 */
	public float calcPercentage() {
		long start = startDate.getTimeInMillis();
		long end = endDate.getTimeInMillis();
		long now = Calendar.getInstance().getTimeInMillis();
		
		float f = (now - start) / (float) (end - start);
		try {
			periodPercentage = f;
		} catch (Exception e) {
			
		}
		return periodPercentage;
	}


	public float getAlertAt() {
		return alertAt;
	}


	public Calendar getAlertTime() {
		return alertTime;
	}


	public long getAmount() {
		return amount;
	}


	public int getCategoryColor() {
		return categoryColor;
	}


	public int getCategoryId() {
		return categoryId;
	}


	public String getCategoryName() {
		return categoryName;
	}


	public Calendar getEndDate() {
		return endDate;
	}


	public int getId() {
		return id;
	}


	public long getLimit() {
		return limit;
	}


	public float getPercentage() {
		return percentage;
	}
	
	
	public int getPeriodAmount() {
		return periodAmount;
	}
	
	
	/**
	 * Rounded to whole days, so a 1 Mar 00:00 to 31 Mar 23:59:59.999 period gives 31, also across
	 * a daylight saving change.
	 */
	public int getPeriodDays() {
		if ( endDate.getTimeInMillis() <= startDate.getTimeInMillis() )
			calcEndDate();
		float days = (endDate.getTimeInMillis() - startDate.getTimeInMillis() )
				/ 86400000f;
		return Math.round(days);
	}
	
	
	public float getPeriodPercentage() {
		return periodPercentage;
	}


	public int getPeriodUnit() {
		return periodUnit;
	}


	public Calendar getStartDate() {
		return startDate;
	}
	
	
	public boolean hasAlert() {
		return alertAt != -1;
	}


	public boolean hasChanged() {
		return changed;
	}


	public void setAlertAt(float alertAt) {
		this.alertAt = alertAt;
	}


	public void setAlertTime(Calendar alertTime) {
		this.alertTime = alertTime;
		setChanged();
	}
	
	
	public void setAlertTime(long alertTime) {
		this.alertTime.setTimeInMillis(alertTime);
	}


	/**
	 * With a non-zero limit, percentage becomes amount/limit rounded to four decimals: 2500 of
	 * 3000 gives 8333.33, rounded to 8333, stored as 0.8333. A zero limit keeps the old value, and
	 * setLimit alone does not recompute it, so set the limit first.
	 */
	public void setAmount(long amount) {
		this.amount = amount;
		if ( limit != 0 ) {
			int temp = (int) Math.round(amount * 10000.0 / limit);
			this.setPercentage( (float) ( temp / 10000.0 ) );
		}
	}


	public void setCategoryColor(int categoryColor) {
		this.categoryColor = categoryColor;
	}


	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}


	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}


	public void setChanged() {
		this.changed = true;
	}


	public void setChanged(boolean changed) {
		this.changed = changed;
	}


	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
	}


	public void setId(int id) {
		this.id = id;
	}


	public void setLimit(long limit) {
		this.limit = limit;
	}


	private void setPercentage(float percentage) {
		this.percentage = percentage;
	}


	public void setPeriodAmount(int periodAmount) {
		this.periodAmount = periodAmount < 1 ? 1 : periodAmount;
	}


	public void setPeriodPercentage(float periodPercentage) {
		this.periodPercentage = periodPercentage;
	}


	public void setPeriodUnit(int periodUnit) {
		this.periodUnit = periodUnit;
	}

	
	public void setStartDate( Calendar startDate ,boolean calcEnd) {
		setStartDate( startDate.getTimeInMillis(), calcEnd );
	}
	
	
/**
 * The one-hour shift before truncating means an end stamp such as 31 Mar 23:59:59.999 becomes 1
 * Apr 00:00, while times before 23:00 stay on their own day.
 */
public void setStartDate(long startDate, boolean calcEnd) {
		
		this.startDate.setTimeInMillis(startDate);
			this.startDate.add(Calendar.HOUR_OF_DAY, 1);
		
		//make sure the date is the beginning of the day
		this.startDate.set(Calendar.HOUR_OF_DAY, 0);
		this.startDate.set(Calendar.MINUTE, 0);
		this.startDate.set(Calendar.SECOND, 0);
		this.startDate.set(Calendar.MILLISECOND, 0);

		//recalculate endDate
		if (calcEnd)
			this.calcEndDate();
	}
}
