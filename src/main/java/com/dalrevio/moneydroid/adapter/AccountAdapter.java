/*
 * Feeds a list view with MDAccount rows: each row shows the occurrence count and name, the
 * description, the formatted total and a gradient background in the account's colour. The adapter
 * keeps the caller's list by reference, so setAccounts, addAccount and removeAccount change that
 * list directly. setAccounts and removeAccount redraw at once, while addAccount waits for
 * refresh(). When showCheckBoxes is on, getView also picks an on or off image from each account's
 * displayed flag, which setAllSelected sets for every account.
 */
package com.dalrevio.moneydroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.views.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends BaseAdapter {

	private static final String tag = AccountAdapter.class.getSimpleName();
	/**
	 * Starts empty so getCount() returns 0 before any list is set. addAccount can add to it.
	 */
	private List<MDAccount> accounts = new ArrayList<MDAccount>();

	private LayoutInflater inflater;

	/**
	 * Only read in getView and not redrawn by its setter, so a refresh() must follow before the
	 * images change.
	 */
	private boolean showCheckBoxes = false;

	public AccountAdapter(Context ctx) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public AccountAdapter(Context ctx, List<MDAccount> accounts) {
		this(ctx);
		this.accounts = accounts;
	}

	public void addAccount(MDAccount Account) {
		accounts.add(Account);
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
		// A null list passed to setAccounts makes size() throw; the exception is logged and the
		// list view sees 0 rows.
		try {
			size = getAccounts().size();
		} catch (Exception e) {
			MDLog.e(tag, "getCount() " + e.toString());
		}
		return size;
	}

	public List<MDAccount> getFilteredAccounts() {
		return accounts;
	}

	@Override
	public MDAccount getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift when removeAccount deletes an earlier row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end of the list is redirected to the first account.
		if (position >= accounts.size()) {
			position = 0;
		}

		MDAccount account = accounts.get(position);

		final ViewHolder h;
		View v = convertView;
		// Only a freshly inflated row looks up its views; the holder kept in the tag lets recycled
		// rows skip findViewById.
		if (v == null) {
			v = inflater.inflate(R.layout.list_account, parent, false);

			h = new ViewHolder();
			h.name = (TextView) v.findViewById(R.id.list_account_name);
			h.desc = (TextView) v.findViewById(R.id.list_account_description);
			h.total = (TextView) v.findViewById(R.id.list_account_total);
			h.displayed = (ImageView) v.findViewById(R.id.list_account_displayed_iv);
			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}
		// Occurrence 4 and name Cash give "4x Cash".
		h.name.setText(account.getOccurrence() + "x " + account.getName());
		h.desc.setText(account.getDescription());

		if (showCheckBoxes) {
			if (account.isDisplayed()) {
				h.displayed.setImageResource(R.drawable.btn_on);
			} else {
				h.displayed.setImageResource(R.drawable.btn_off);
			}
		}

		h.total.setText(MDC.formatCurrency(account.getTotal()));
		v.setBackgroundDrawable(ViewUtil.createGradientDrawable(account.getColor(), ViewUtil.GRADIENT_TL_BR, 0.5f));

		return v;
	}

	public boolean isShowCheckBoxes() {
		return showCheckBoxes;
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

	public void setAllSelected(boolean b) {
		for (int i = 0; i < accounts.size(); i++) {
			accounts.get(i).setDisplayed(b);
		}
		notifyDataSetChanged();
	}

	public void setShowCheckBoxes(boolean showCheckBoxes) {
		this.showCheckBoxes = showCheckBoxes;
	}

	static class ViewHolder {
		TextView name;
		TextView desc;
		TextView total;
		CheckBox checkbox;
		ImageView displayed;
	}
}
