package com.dalrevio.moneydroid.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.Item;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.util.Cal;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;
import com.dalrevio.moneydroid.util.Str;
import com.dalrevio.moneydroid.util.T;
import com.dalrevio.moneydroid.views.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Shows Item rows and keeps two lists: mBaseItems, the full set, and mItems, the rows left visible
 * by filter() or showAllItems(). mIn and mOut hold the income and expense totals from the last
 * balance pass.
 */
public class ItemAdapter extends BaseAdapter {
	static class ViewHolder {
		TextView account;
		TextView amount;
		CheckBox batchBox;
		TextView category;
		TextView color;
		TextView date;
		TextView note;
		ImageView openIcon;
		TextView rowNumber;
		ImageView transferIcon;
	}

	private static final String tag = ItemAdapter.class.getSimpleName();
	private static final int MONTH = 1;

	private static final int YEAR = 0;

	private static final int COLOR_BG = Color.argb(34, 204, 204, 204);
	/**
	 * Same RGB as the text color of non-negative amounts, at alpha 136.
	 */
	private static final int COLOR_SELECTED = Color.argb(136, Color.red(MDC.GREEN),
			Color.green(MDC.GREEN), Color.blue(MDC.GREEN));
	private static Bitmap mButtonOn  = null;
	private static Bitmap mButtonOff = null;
	private Context mContext;
	private HashMap<Integer, MDAccount> mAccountMap = new HashMap<Integer, MDAccount>();
	private List<Item> mBaseItems = new ArrayList<Item>();

	private long mIn = 0;
	private LayoutInflater mInflater;
	private Long mLowerEnd = null;
	private Long mUpperEnd = null;
	private boolean inBatchMode = false;
	private List<Item> mItems = new ArrayList<Item>();

	private int[] mLastDate = null;
	private long mOut = 0;

	private String mFilterText = "";
	
	private SimpleDateFormat mSdf;

	/**
	 * The checkbox tag holds the row's position in mItems, so the change lands on the item shown
	 * in that row.
	 */
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mItems.get((Integer) buttonView.getTag()).setChecked(isChecked);
		}
	};

	public ItemAdapter(Context ctx) {
		mContext = ctx;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setSdf(new SimpleDateFormat(ctx.getString(R.string.date_format_default_ISO8601)));
	}

	/**
	 * Create a new ItemAdapter instance.
	 * @param ctx
	 * @param items
	 * @param accountMap
	 */
	public ItemAdapter(Context ctx, List<Item> items, HashMap<Integer, MDAccount> accountMap) {
		this(ctx);
		mBaseItems = items;
		mItems = new ArrayList<Item>(items);
		mAccountMap = accountMap;
	}

	/**
	 * Add an item to this adapter.
	 * @param item
	 */
	public void addItem(Item item) {
		mItems.add(item);
		mBaseItems.add(item);
		refresh();
	}

	/**
	 * Counts only visible items dated strictly before the end of today. Non-negative amounts go to
	 * income and negative ones to expenses, so mOut is zero or below. Transfers are counted here,
	 * whatever the include_transfers setting.
	 */
	public void calcIncomeAndExpencesTillToday() {
		if (mItems != null) {
			Calendar endOfToday = Cal.getEndOfToday();
			long tempIn = 0, tempOut = 0;
			for (Item i : mItems) {
				// skip items dated after the end of today
				if (endOfToday != null && i.getCalendar().before(endOfToday) == false) {
					continue;
				}
				if (i.getAmount() < 0) {
					tempOut += i.getAmount();
				} else {
					tempIn += i.getAmount();
				}
			}
			mIn = tempIn;
			mOut = tempOut;
		}
	}

	/**
	 * Checks only the visible items; items hidden by a filter keep their state.
	 */
	public void checkAll() {
		for (Item i : mItems) {
			i.setChecked(true);
		}
		refresh();
	}

	/**
	 * Unchecks every base item, including those hidden by a filter.
	 */
	public void checkNone() {
		for (Item i : mBaseItems) {
			i.setChecked(false);
		}
		refresh();
	}

	public void deselectAll() {
		for (Item i : mItems)
			i.setSelected(false);
		refresh();
	}

	/**
	 * Compares absolute amounts against inclusive bounds; a null bound is not applied. Once either
	 * bound is set, transfers are always dropped. Example: bounds 10 and 50 keep -30 and 50 but
	 * drop 60 and 5.
	 */
	private List<Item> filterByAmount(List<Item> items, Long lowerEnd, Long upperEnd) {
		if (lowerEnd == null && upperEnd == null)
			return items;
		List<Item> result = new ArrayList<Item>();
		boolean useLower = lowerEnd != null;
		boolean useUpper = upperEnd != null;
		int lower = (lowerEnd == null) ? 0 : lowerEnd.intValue();
		int upper = (upperEnd == null) ? 0 : upperEnd.intValue();

		for (int i = 0; i < items.size(); i++) {
			if ( (useLower && Math.abs(items.get(i).getAmount()) < lower) ||
				 (useUpper && Math.abs(items.get(i).getAmount()) > upper) ||
				 (items.get(i).isTransfer())
			) {
				continue;
			}
			result.add(items.get(i));
		}

		return result;
	}
	
	/**
	 * Set lower and upper ends of the amount filter range. Either end may be null, in which case it is ignored.
	 * Does not actually do any filtering, to update the values to show up in the current filter call
	 * {@link ItemAdapter#filter()}. Set both values to null to deactivate the amount filter prior to filtering.
	 * Any Item with an amount outside of the amount range defined by lowerEnd and upperEnd is filtered out when
	 * {@link ItemAdapter#filter()} is called.
	 * @param lowerEnd
	 * @param upperEnd
	 */
	public void setAmountFilterValues(Long lowerEnd, Long upperEnd) {
		mLowerEnd = (lowerEnd == null) ? null : lowerEnd.longValue();
		mUpperEnd = (upperEnd == null) ? null : upperEnd.longValue();
	}
	
	/**
	 * Remove the previously set amount filter (if any). To take effect, {@link ItemAdapter#filter()} needs to be called.
	 */
	public void clearAmountFilter() { mLowerEnd = null; mUpperEnd = null; }

	/**
	 * Precondition: items of one month must sit together, because the scan stops at the first
	 * non-matching item after a match. Row numbers restart at 1, and mIn/mOut are recomputed over
	 * the kept items; transfers count only when include_transfers is set. A null date keeps all
	 * items. The date is also stored for the next filter() call.
	 */
	private List<Item> filterByDate(List<Item> items, int[] date) {
		mLastDate = date;
		List<Item> allItems = items;
		int from = -1;
		int to = -1;
		long tempIn = 0;
		long tempOut = 0;

		int rowNumber = 1;

		boolean includeTransfers = PrefUtil.isTrue("include_transfers", false);

		resetBalance();

		if (date == null) { // show all items
			to = items.size();
			for (int i = 0; i < to; i++) {
				// item values
				final long value = items.get(i).getAmount();
				// don't include this balance if the item is a transfer,
				// unless the user wants to see transfers in the balance
				items.get(i).setRowNumber(rowNumber++);
				if (!items.get(i).isTransfer() || includeTransfers) {
					if (value >= 0)
						tempIn += value;
					else
						tempOut += value;
				}
			}
		} else { // filter by date
			int max = items.size();
			for (int i = 0; i < max; i++) {
				// date[YEAR] is index 0 and date[MONTH] index 1, matching the [year, month] order
				// expected by setDateFilter.
				if (items.get(i).getMonth() == date[MONTH] &&
					items.get(i).getYear()  == date[YEAR]
				   ) {
					if (from == -1)
						from = i;
					if (to == -1)
						to = max;
					// item values
					final long value = items.get(i).getAmount();
					// don't include this balance if the item is a transfer,
					// unless the user wants to see transfers in the balance
					items.get(i).setRowNumber(rowNumber++);
					if (!items.get(i).isTransfer() || includeTransfers) {
						if (value >= 0)
							tempIn += value;
						else
							tempOut += value;
					}
				} else {
					if (from != -1) {
						to = i;
						break;
					}
				}
				if (to == -1) {
					to = max;
				}
			}

			// No match gives a new empty list. Otherwise the result is a view over the copy made in
			// filter().
			if (from == -1) {
				items = new ArrayList<Item>();
			} else
				items = items.subList(from, to);
			// The toast only appears when the list passed in is empty, not when the chosen month
			// has no items.
			if (allItems.isEmpty()) {
				try {
					T.Toast(mContext, R.string.main_no_entries);
				} catch (Exception e) {
					MDLog.d(tag, "filterItems() error" + from + ", " + to);
				}
			}
		}
		
		//set final in/outgo
		mIn = tempIn;
		mOut = tempOut;
		return items;
	}

	/**
	 * A non-empty query is also stored as the active text filter. Matching ignores case and checks
	 * note, payee and cycle name. When nothing matches, a toast is shown and an empty list is
	 * returned.
	 */
	private List<Item> filterByText (List<Item> items, String query) {
		List<Item> filtered;
		if (Str.isEmpty(query)) {
			// query string is not set or empty -> no filtering
			return items;
		} else {
			setTextFilter(query);
			query = query.toLowerCase(); // be case insensitive
			filtered = new ArrayList<Item>();
			for (Item i : items) {
				// check if item contains the query string in 
				// note, payee or cycle-name
				if (i.getNote().toLowerCase().contains(query) || 
					i.getPayee().toLowerCase().contains(query) ||
					i.getCycleName().toLowerCase().contains(query)
				   ){
					filtered.add(i);
				}
			}
			if (filtered.isEmpty()) {
				T.Toast(mContext, R.string.main_search_nothingFound);
			}

			return filtered;
		}
	}

	public HashMap<Integer, MDAccount> getAccountMap() {
		return mAccountMap;
	}

	private Bitmap getButtonOff() {
		if (mButtonOff == null) {
			BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.btn_star_big_off);
		}
		return mButtonOff;
	}

	private Bitmap getButtonOn() {
		if (mButtonOn == null) {
			BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.btn_star_big_on);
		}
		return mButtonOn;
	}

	public int getCount() {
		int res = 0;
		try {
			res = mItems.size();
		} catch (Exception e) {
			MDLog.e(tag, "getCount() " + e.toString());
		}
		return res;
	}

	public List<Item> getFilteredItems() {
		return mItems;
	}

	public long getIn() {
		return mIn;
	}

	public Item getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public List<Item> getItems() {
		return mItems;
	}

	public long getOut() {
		return mOut;
	}

	public SimpleDateFormat getSdf() {
		return mSdf;
	}

	public int[] getSelectedEntriesArray() {
		List<Integer> list = getSelectedEntriesList();
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	/**
	 * Scans base items, so checked items hidden by a filter are included. Returns item ids, not
	 * positions.
	 */
	public ArrayList<Integer> getSelectedEntriesList() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (Item i : mBaseItems) { // iterate over all items and add checked
									// ones
			if (i.isChecked()) { // to list
				list.add(i.getId());
			}
		}
		return list;
	}

	/**
	 * Sum up all values of this adapter. (in+out) The result is the current cash on your account.
	 * @return the sum of in and out
	 */
	public long getSum() {
		return mIn + mOut;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A position past the end shows row 0 instead.
		if (position >= mItems.size()) {
			position = 0;
		}

		Item i = mItems.get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, parent, false);
			holder = new ViewHolder();
			holder.amount = (TextView) convertView.findViewById(R.id.list_item_amount);
			holder.color = (TextView) convertView.findViewById(R.id.list_item_color);
			holder.date = (TextView) convertView.findViewById(R.id.list_item_date);
			holder.category = (TextView) convertView.findViewById(R.id.list_item_category);
			holder.note = (TextView) convertView.findViewById(R.id.list_item_note);
			holder.rowNumber = (TextView) convertView.findViewById(R.id.list_item_row);
			holder.account = (TextView) convertView.findViewById(R.id.list_item_account_color);
			holder.transferIcon = (ImageView) convertView.findViewById(R.id.list_item_transfer_icon);
			holder.openIcon = (ImageView) convertView.findViewById(R.id.list_item_open_icon);
			holder.batchBox = (CheckBox) convertView.findViewById(R.id.list_item_batch_cb);
			holder.batchBox.setOnCheckedChangeListener(onCheckedChangeListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.amount.setText(MDC.formatCurrency(i.getAmount()));
		if (i.getAmount() < 0) {
			holder.amount.setTextColor(Color.RED);
		} else {
			holder.amount.setTextColor(MDC.GREEN);
		}
		holder.date.setText(mSdf.format(i.getCalendar().getTime()));
		if (i.isTransfer()) {
			holder.transferIcon.setVisibility(View.VISIBLE);
			holder.category.setText("");
		} else {
			holder.transferIcon.setVisibility(View.GONE);
			holder.category.setText(i.getCategory().getName());
		}
		if (i.isPaid()) {
			holder.openIcon.setVisibility(View.GONE);
		} else {
			holder.openIcon.setVisibility(View.VISIBLE);
		}
		holder.color.setBackgroundDrawable(ViewUtil.createGradientDrawable(
												i.getCategory().getColor(),
												ViewUtil.GRADIENT_TL_BR, 0.4f, 5));
		// A missing account, or a failed lookup, falls back to a default MDAccount for the color
		// strip.
		MDAccount acc;
		try {
			acc = mAccountMap.get(i.getAccountId());
		} catch (Exception e) {
			acc = new MDAccount();
			MDLog.e(tag, "Could not find Account " + e.getMessage());
		}
		if (acc == null) {
			acc = new MDAccount();
		}
		holder.account.setBackgroundDrawable(ViewUtil.createGradientDrawable(
												acc.getColor(),
												ViewUtil.GRADIENT_LR, 0.6f, 5));

		// add cycle name and note if there's a cycle, otherwise only note
		if (i.getCycleId() > 0) {
			holder.note.setText(i.getCycleName() + " " + i.getNote());
		} else {
			holder.note.setText(i.getNote());
		}

		// append payee if there's one
		if (!i.getPayee().equals("")) {
			holder.note.append(" - " + i.getPayee());
		}

		if (isInBatchMode()) {
			holder.batchBox.setVisibility(View.VISIBLE);
			// The tag must be set before setChecked, because setChecked fires the listener that
			// reads it. Otherwise a recycled view would update the item of its previous row.
			holder.batchBox.setTag(position);
			holder.batchBox.setChecked(i.isChecked());
			if (i.isChecked()) {
			}
		} else {
			holder.batchBox.setVisibility(View.GONE);
		}
		
		holder.rowNumber.setText("#" + i.getRowNumber());

		// Selection takes priority over striping; even row numbers get the light tint and odd ones
		// stay transparent.
		if (i.isSelected()) // active
			convertView.setBackgroundColor(COLOR_SELECTED);
		 else if (i.getRowNumber()%2 == 0) // even number
			convertView.setBackgroundColor(COLOR_BG);
		 else // uneven number
			convertView.setBackgroundColor(Color.TRANSPARENT);

		return convertView;
	}

	public boolean isInBatchMode() {
		return inBatchMode;
	}

	/**
	 * Refresh this adapter's content. Call after each modification e.g. after
	 * adding, changing or deleting Items.
	 */
	public synchronized void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Remove the Item at the given position from the adapters content.
	 * @param position
	 */
	public void removeItem(int position) {
		// mItems is always a copy, so the item is also removed from the base list and stays gone
		// after the next filter().
		mBaseItems.remove(mItems.remove(position));
		refresh();
	}

	/**
	 * Set the balance value amount to zero.
	 */
	private void resetBalance() { mIn = 0; mOut = 0; }

	/**
	 * Clears every visible selection first; in batch mode no row ends up selected.
	 */
	public void select(int position) {
		deselectAll();
		if (!isInBatchMode())
			getItem(position).setSelected(true);
		refresh();
	}

	public void setAccountMap(HashMap<Integer, MDAccount> accountMap) {
		mAccountMap = accountMap;
		refresh();
	}

	/**
	 * Set the base Items to the given List.
	 * @param items
	 */
	public synchronized void setBaseItems(List<Item> items) {
		if (items != null)
			mBaseItems = items;
		refresh();
	}


	/**
	 * Set the date format.
	 * @param format <code>String</code> containing the String representation of a {@link SimpleDateFormat}
	 */
	public void setDateFormat(String format) {
		try {
			setSdf(new SimpleDateFormat(format));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		refresh();
	}

	public void setIn(int in) {
		mIn = in;
	}

	public void setInBatchMode(boolean inBatchMode) {
		// XOR is true only when the mode really changes, so repeated calls with the same value do
		// not redraw.
		boolean changed = this.inBatchMode ^ inBatchMode;
		this.inBatchMode = inBatchMode;
		if (changed) {
			refresh();
		}
	}

	public void setOut(int out) {
		mOut = out;
	}

	public void setSdf(SimpleDateFormat sdf) {
		mSdf = sdf;
	}

	public void showAllItems() {
		mItems = new ArrayList<Item>(mBaseItems);
		refresh();
	}

	public void toggleChecked(final Activity a, final int position) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The toggle and the notify both run on the UI thread through runOnUiThread.
				a.runOnUiThread(new Runnable() {
					public void run() {
						mItems.get(position).toggleChecked();
						notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/**
	 * Apply all filters to the original item set.
	 */
	public void filter() {
		// Works on a copy so the base list is not cut down. Text and amount filters run first and
		// date runs last, so row numbers and mIn/mOut reflect only the items left after all three.
		mItems = new ArrayList<Item>(mBaseItems);
		mItems = filterByText(mItems, getTextFilter());
		mItems = filterByAmount(mItems, mLowerEnd, mUpperEnd);
		mItems = filterByDate(mItems, mLastDate);
	}

	/**
	 * Set the date filter month and year to the given values. Note: Does not actually filter, call {@link #filter()} to do that.
	 * @param date The date to use as filter value in the format [year, month].
	 */
	public void setDateFilter(int[] date) { mLastDate = date; }

	/**
	 * Get the text filter (if any).
	 * @return The text used as the active text filter.
	 */
	public String getTextFilter() { return mFilterText; }

	/**
	 * Set the text used as filter string. Is not yet applied to the items.
	 * Call {@link #filter()} to apply the text filter.
	 * @param filterText the text to use as filter (use empty String or null to clear the filter)
	 */
	public void setTextFilter(String filterText) { mFilterText = filterText == null ? "" : filterText; }
	
	/**
	 * Removes a previously set text filter. Call {@link #filter()} to apply the change.
	 */
	public void clearTextFilter() { mFilterText = ""; }
	
	/**
	 * Checks if a text filter has been set.
	 * @return true if a non-empty String has been set, otherwise false
	 */
	public boolean hasTextFilter() { return !Str.isEmpty(mFilterText); }

	/**
	 * Whether an amount filter has been applied or not.
	 * @return true, if at least one boundary has been set, otherwise false. 
	 */
	public boolean hasAmountFilter() { return mLowerEnd != null || mUpperEnd != null; }
}
