/*
 * Supplies account rows to a spinner through the spinner_category layout: the name, the total
 * coloured by its sign, an occurrence badge and a gradient in the account's colour. The adapter
 * keeps the caller's list by reference, and addAcount, removeAccount, setAccounts and setCurrency
 * each redraw through refresh(). The currency string is read once from the "currency" preference,
 * defaults to "$", and can be replaced with setCurrency.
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
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.views.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountSpinnerAdapter extends BaseAdapter {
	private static final String tag = "AccountSpinnerAdapter";

	private List<MDAccount> accounts = new ArrayList<MDAccount>();

	private String currency = "";

	private LayoutInflater inflater;

	public AccountSpinnerAdapter(Context ctx) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		currency = PreferenceManager.getDefaultSharedPreferences(ctx).getString("currency", "$");
	}

	public AccountSpinnerAdapter(Context ctx, List<MDAccount> accounts) {
		this(ctx);
		this.accounts = accounts;
	}

	public void addAcount(MDAccount Account) {
		accounts.add(Account);
		refresh();
	}

	public MDAccount getAccount(int position) {
		return getAccounts().get(position);
	}

	public List<MDAccount> getAccounts() {
		return accounts;
	}

	@Override
	public int getCount() {
		int size = 0;
		// Guards against a null list set through setAccounts: the failure is logged and the
		// spinner shows no rows.
		try {
			size = getAccounts().size();
		} catch (Exception e) {
			MDLog.e(tag, "getCount() " + e.toString());
		}
		return size;
	}

	public String getCurrency() {
		return currency;
	}

	@Override
	public MDAccount getItem(int position) {
		return getAccounts().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids equal positions and shift after removeAccount.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions beyond the end of the list fall back to the first account.
		if (position >= accounts.size()) {
			position = 0;
		}

		MDAccount acc = accounts.get(position);

		final ViewHolder h;
		View v = convertView;
		// Views are found once per inflated row and kept in the tag's ViewHolder for reuse.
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

		h.name.setText(acc.getName());
		h.amount.setText(MDC.formatCurrency(acc.getTotal()));
		// Negative totals turn red; zero and positive totals use the opaque green 0xff3fe913.
		h.amount.setTextColor(acc.getTotal() < 0 ? Color.RED : 0xff3fe913);
		// Occurrence 3 shows as a tab, then "3x", then another tab.
		h.rowNumber.setText("\t" + acc.getOccurrence() + "x\t");
		h.rowNumber.setBackgroundDrawable(ViewUtil.createGradientDrawable(acc.getColor(), ViewUtil.GRADIENT_TL_BR));

		return v;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void removeAccount(int position) {
		getAccounts().remove(position);
		refresh();
	}

	public void setAccounts(List<MDAccount> accounts) {
		this.accounts = accounts;
		refresh();
	}

	public void setCurrency(String currency) {
		this.currency = currency;
		refresh();
	}

	static class ViewHolder {
		TextView name;
		TextView amount;
		TextView rowNumber;
	}
}
