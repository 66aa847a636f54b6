/*
 * Supplies MDCategory rows to a spinner through the shared spinner_category layout: the name, the
 * amount coloured by its sign, an occurrence badge and the category's gradient colour. Setting a
 * list through the constructor or setCategories numbers the categories from 1 in list order,
 * though the spinner row shows the occurrence count rather than that number. addCategory,
 * removeCategory and setRemoved redraw at once, while setCategories and setCurrency leave the
 * redraw to refresh(). The currency starts from the "currency" preference, with "$" as the
 * default.
 */
package com.dalrevio.moneydroid.adapter;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.views.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class CategorySpinnerAdapter extends BaseAdapter {
	private static final String tag = "CategorySpinnerAdapter";

	private List<MDCategory> categories = new ArrayList<MDCategory>();

	private String currency = "";

	private LayoutInflater inflater;

	public CategorySpinnerAdapter(Context ctx) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		currency = PreferenceManager.getDefaultSharedPreferences(ctx).getString("currency", "$");
	}

	public CategorySpinnerAdapter(Context ctx, List<MDCategory> categories) {
		this(ctx);
		this.categories = categories;
		addRowNumber();
	}

	public void addCategory(MDCategory Category) {
		categories.add(Category);
		refresh();
	}

	/**
	 * Writes 1-based positions into the categories, so the third one gets 3. The numbers live on
	 * the objects and are not recomputed by addCategory or removeCategory.
	 */
	final void addRowNumber() {
		final int size = categories.size();
		for (int i = 0; i < size; i++) {
			categories.get(i).setRowNumber(i + 1);
		}
	}

	public List<MDCategory> getCategories() {
		return categories;
	}

	public MDCategory getCategory(int position) {
		return getCategories().get(position);
	}

	public List<MDCategory> getCategorys() {
		return getCategories();
	}

	@Override
	public int getCount() {
		int size = 0;
		try {
			// Returns 0 and logs the exception if the list was set to null.
			size = getCategories().size();
		} catch (Exception e) {
			MDLog.e(tag, "getCount() " + e.toString());
		}
		return size;
	}

	public String getCurrency() {
		return currency;
	}

	public List<MDCategory> getFilteredCategorys() {
		return getCategories();
	}

	@Override
	public MDCategory getItem(int position) {
		return getCategories().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions past the end of the list fall back to the first category.
		if (position >= categories.size()) {
			position = 0;
		}

		final MDCategory cat = categories.get(position);

		final ViewHolder h;
		View v = convertView;
		// Only new rows look up their views; recycled rows reuse the ViewHolder kept in the tag.
		if (v == null) {
			v = inflater.inflate(R.layout.spinner_category, parent, false);

			h = new ViewHolder();
			h.name = (TextView) v.findViewById(R.id.spinner_category_name);
			h.amount = (TextView) v.findViewById(R.id.spinner_category_occurrence);
			h.rowNumber = (TextView) v.findViewById(R.id.spinner_category_row);
			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}
		h.name.setText(cat.getName());
		h.amount.setText(MDC.formatCurrency(cat.getAmount()));
		// Negative amounts are red; zero and positive amounts get the opaque green 0xff3fe913.
		h.amount.setTextColor(cat.getAmount() < 0 ? Color.RED : 0xff3fe913);
		// Occurrence 5 shows as a tab, then "5x", then another tab.
		h.rowNumber.setText("\t" + cat.getOccurrence() + "x\t");
		h.rowNumber.setBackgroundDrawable(ViewUtil.createGradientDrawable(cat.getColor(), ViewUtil.GRADIENT_TL_BR));

		return v;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void removeCategory(int position) {
		getCategories().remove(position);
		refresh();
	}

	public void setCategories(List<MDCategory> categories) {
		this.categories = categories;
		addRowNumber();
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Sets the hidden flag on the shared category object and redraws.
	 */
	public void setRemoved(int position, boolean isRemoved) {
		final MDCategory category = getCategories().get(position);
		category.setHidden(isRemoved);
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView name;
		TextView amount;
		TextView rowNumber;
	}
}
