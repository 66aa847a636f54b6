/*
 * Feeds a list view with MDCategory rows showing the name, the amount with its entry count, a
 * hidden marker, the default sign and a gradient in the category's colour. addRowNumber writes row
 * numbers into the categories themselves whenever a list comes in through the constructor or
 * setCategories. In checkbox mode each row shows an on/off image from the category's displayed
 * flag instead of its number. The list is shared by reference, so removeCategory and setHidden
 * change the caller's objects and then redraw.
 */
package com.dalrevio.moneydroid.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.views.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
	private static final String tag = "CategoryAdapter";

	private List<MDCategory> categories = new ArrayList<MDCategory>();

	private String currency = "";
	private String hiddenString = "";

	private LayoutInflater inflater;

	/**
	 * Word appended after the occurrence count, read from resources once in the constructor.
	 */
	private String entries;

	private boolean showCheckBoxes = false;

	public CategoryAdapter(Context ctx) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		hiddenString = ctx.getString(R.string.category_hidden);
		entries = ctx.getString(R.string.category_entries);
	}

	public CategoryAdapter(Context ctx, List<MDCategory> categories) {
		this(ctx);
		this.categories = categories;
		addRowNumber();
	}

	public void addCategory(MDCategory Category) {
		categories.add(Category);
	}

	/**
	 * Numbers from 1 in list order, so three categories get 1, 2 and 3; addCategory and
	 * removeCategory do not renumber.
	 */
	void addRowNumber() {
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
		// A null list from setCategories is caught and logged here, giving 0 rows.
		try {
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

		if (position >= categories.size()) {
			position = 0;
		}

		final MDCategory cat = categories.get(position);

		final ViewHolder h;
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.list_category, parent, false);

			h = new ViewHolder();
			h.displayed = (ImageView) v.findViewById(R.id.list_category_displayed_iv);
			h.name = (TextView) v.findViewById(R.id.list_category_name_tv);
			h.occurrence = (TextView) v.findViewById(R.id.list_category_occurrence_tv);
			h.removed = (TextView) v.findViewById(R.id.list_category_removed_tv);
			h.rowNumber = (TextView) v.findViewById(R.id.list_category_row_tv);
			h.sign = (TextView) v.findViewById(R.id.list_category_sign_tv);
			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}

		// Checkbox mode hides the number but keeps its space, since an INVISIBLE view still takes
		// part in layout.
		if (isShowCheckBoxes()) {
			h.rowNumber.setVisibility(View.INVISIBLE);
			if (cat.isDisplayed()) {
				h.displayed.setImageResource(R.drawable.btn_on);
			} else {
				h.displayed.setImageResource(R.drawable.btn_off);
			}
		} else {
			// A recycled row may come from checkbox mode: show its number again and clear the image.
			h.rowNumber.setVisibility(View.VISIBLE);
			h.displayed.setImageDrawable(null);
			h.rowNumber.setText("#" + cat.getRowNumber());
		}
		h.name.setText(cat.getName());

		v.setBackgroundDrawable(ViewUtil.createGradientDrawable(cat.getColor(), ViewUtil.GRADIENT_TL_BR));

		// Reads as the formatted amount, the word "in", the occurrence count and the localised
		// entries word.
		h.occurrence.setText(MDC.formatCurrency(cat.getAmount()) + " in " + cat.getOccurrence() + " " + entries);
		// Set on every bind, and empty for visible categories, so a reused row never keeps the
		// marker.
		h.removed.setText(cat.isHidden() ? hiddenString : "");

		// Only a positive default sign shows a green plus; zero and negative signs show a red
		// minus.
		if (cat.getDefaultSign() > 0) {
			h.sign.setText("+");
			h.sign.setTextColor(0xff3fe913);
		} else {
			h.sign.setText("-");
			h.sign.setTextColor(Color.RED);
		}
		return v;
	}

	public boolean isShowCheckBoxes() {
		return showCheckBoxes;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void removeCategory(int position) {
		getCategories().remove(position);
		refresh();
	}

	/**
	 * Sets the filtered flag on every category, then redraws once.
	 */
	public void setAllSelected(boolean b) {
		for (int i = 0; i < categories.size(); i++) {
			categories.get(i).setFiltered(b);
		}
		notifyDataSetChanged();
	}

	public void setCategories(List<MDCategory> categories) {
		this.categories = categories;
		addRowNumber();
		notifyDataSetChanged();
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Changes the hidden flag on the shared category object, so the marker updates at once and the
	 * caller's list sees the change too.
	 */
	public void setHidden(int position, boolean isRemoved) {
		final MDCategory category = getCategories().get(position);
		category.setHidden(isRemoved);
		notifyDataSetChanged();
	}

	public void setShowCheckBoxes(boolean showCheckBoxes) {
		// Not redrawn here; a refresh() must follow before rows switch between number and image.
		this.showCheckBoxes = showCheckBoxes;
	}

	static class ViewHolder {
		TextView name;
		TextView occurrence;
		TextView removed;
		ImageView displayed;
		TextView rowNumber;
		TextView sign;
	}
}
