/*
 * Renders budgets as rows with a spending bar, a period bar, and the category's name, colour and
 * alert bell. The constructor first measures the screen to fix mBarWidth, then builds a date
 * formatter from the "date_format" preference. getView scales both bars against that one width, so
 * the bars in every row line up. The spent fraction sets the bar's width, its end colour through
 * getBarColor, and the amount/limit text; setBudgets swaps the list and redraws.
 */
package com.dalrevio.moneydroid.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.Budget;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.Screen;
import com.dalrevio.moneydroid.views.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BudgetAdapter extends BaseAdapter {
	private static final String tag = "BudgetAdapter";
	/** Line width change ratio.
	 *  Share of the shorter screen side which is taken as the bar width.
	 */
	private float BAR_SCREEN_RELATION = 0.90f;


	/**
	 * Full bar width in pixels, fixed once by getScreenSize in the constructor; both bars in every
	 * row are measured against it.
	 */
	private int mBarWidth = 0;
	/**
	 * An immutable empty list, so getCount stays 0 until setBudgets or the second constructor
	 * supplies a list.
	 */
	private List<Budget> mBudgets = Collections.emptyList();

	private String currency = "";

	private LayoutInflater inflater;

	SimpleDateFormat sdf = null;


	public BudgetAdapter(Context ctx) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		getScreenSize(ctx);
		// The pattern comes from the date_format preference and defaults to the app's ISO 8601
		// string resource; getView formats each row's start and end dates with it.
		final String dateFormat = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"date_format", ctx.getString(R.string.date_format_default_ISO8601));
		sdf = new SimpleDateFormat(dateFormat);
	}

	public BudgetAdapter(Context ctx, List<Budget> budgets, HashMap<Integer, MDCategory> categoryMap) {
		this(ctx);
		mBudgets = budgets;
	}

	/**
	 * Later checks override earlier ones. The result is green up to 0.5, the yellower tone below
	 * 0.75, yellow below 0.85, orange from 0.85 through 0.95 and red above 0.95; for example, 0.6
	 * ends yellower and 0.9 ends orange.
	 */
	private int getBarColor(float spentPercent) {
		int transparency = 0xaa; //-> changes transparency of the indicator bar
		int color = 0;

		if (spentPercent < 0.85)
			color = Color.argb(transparency, 0xf4, 0xb0, 0x1d); //yellow

		if (spentPercent < 0.75)
			color = Color.argb(transparency, 0xf4, 0xdd, 0x1d); // yellower

		if (spentPercent <= 0.5)
			color = Color.argb(transparency, 0x0, 0xff, 0x0); // green

		if (spentPercent >= 0.85)
			color = Color.argb(transparency, 0xf3, 0x61, 0x0); // orange

		if (spentPercent > 0.95)
			color = Color.argb(transparency, 0xff, 0x0, 0x0); // red

		return color;
	}

	public Budget getBudget(int position) {
		return getBudgets().get(position);
	}

	public List<Budget> getBudgets() {
		return mBudgets;
	}

	@Override
	public int getCount() {
		int size = 0;
		try {
			// A failure while sizing the list is logged and counted as 0 rows.
			size = getBudgets().size();
		} catch (Exception e) {
			MDLog.e(tag, "getCount() " + e.toString());
		}
		return size;
	}

	public String getCurrency() {
		return currency;
	}

	@Override
	public Budget getItem(int position) {
		return getBudgets().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void getScreenSize(Context ctx){
		// get screen size
		Screen screen = new Screen(ctx);

		// get bar proportional width depending on screen size
		mBarWidth = screen.getShorterSide(BAR_SCREEN_RELATION);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= mBudgets.size()) {
			position = 0;
		}

		final Budget budget = mBudgets.get(position);

		final ViewHolder h;
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.list_budget, parent, false);
			h = new ViewHolder();
			h.percentBarBG = (TextView) v.findViewById(R.id.list_budget_percentage_bar_bg_tv);
			h.percentBar = (TextView) v.findViewById(R.id.list_budget_percentage_bar_tv);
			h.categoryColor = (ImageView) v.findViewById(R.id.list_budget_color_iv);
			h.categoryName = (TextView) v.findViewById(R.id.list_budget_name_tv);
			h.period = (TextView) v.findViewById(R.id.list_budget_period_tv);
			h.timeBar = (TextView) v.findViewById(R.id.list_budget_time_bar_tv);
			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}

		// Visibility and typefaces are reset on every bind so that a recycled row starts from the
		// plain state.
		h.categoryColor.setVisibility(View.VISIBLE);
		h.percentBarBG.setTypeface(null, Typeface.NORMAL);
		h.period.setTypeface(null, Typeface.NORMAL);
		h.categoryName.setTypeface(null, Typeface.NORMAL);

		final int categoryColor = budget.getCategoryColor();
		h.categoryColor.setBackgroundDrawable(ViewUtil.createGradientDrawable(categoryColor, ViewUtil.GRADIENT_TL_BR, 0.4f));
		h.categoryName.setText(budget.getCategoryName());

		h.period.setText(sdf.format(budget.getStartDate().getTime()) + " - " +
				sdf.format(budget.getEndDate().getTime()));

		// A fraction of 0.4567 becomes 4567 and is shown as 45.67%, keeping two decimals.
		final int percent = Math.round(budget.getPercentage() * 10000);
		final String budgetTotalStr = MDC.formatCurrency(budget.getAmount()) + "/" +
				MDC.formatCurrency(budget.getLimit()) + " (" + percent/(float)100 + "%)";

		h.percentBarBG.setWidth(mBarWidth);
		h.percentBarBG.setText(budgetTotalStr);

		// calculate the bar width in proportion to screen width
		int pbw = 0;
		// With a 648-pixel bar and 0.4567 spent, the filled part is (int)295.9 = 295 pixels.
		pbw = (int)(budget.getPercentage() * mBarWidth);

		if (pbw == 0){
			pbw = 1; // keep a minimal bar
		}
		h.percentBar.setBackgroundDrawable(ViewUtil.createGradientDrawable(0xff3fe913, getBarColor(budget.getPercentage()), ViewUtil.GRADIENT_LR, 5f));
		h.percentBar.setWidth(pbw);

		// mark how much of the budget period has already passed
		h.timeBar.setWidth((int)(budget.getPeriodPercentage() * mBarWidth));
		// The bell is cleared explicitly in the other case, because a recycled row may still hold
		// one.
		if (budget.hasAlert())
			h.categoryColor.setImageResource(R.drawable.bell);
		else
			h.categoryColor.setImageDrawable(null);

		return v;
	}

	public void setBudgets(List<Budget> budgets) {
		// A null list is ignored, and the current rows stay.
		if (budgets != null) {
			mBudgets = budgets;
			notifyDataSetChanged();
		}
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}


	static class ViewHolder {
		TextView percentBarBG;
		TextView percentBar;
		ImageView categoryColor;
		TextView categoryName;
		TextView period;
		TextView timeBar;
	}
}
