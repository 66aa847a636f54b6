/*
 * Feeds a list of File objects to an Android list view as one text row per file, with an icon
 * chosen by whether the entry is the up-directory marker, a directory or a plain file. The
 * constructor reads screen metrics once, and getView reuses rows through a ViewHolder tag.
 * setFiles and remove change the list and notify observers.
 */
package com.dalrevio.moneydroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.db.FileManager;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.Screen;
import com.dalrevio.moneydroid.util.Themes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends BaseAdapter {
	static class ViewHolder {
		TextView file;
	}

	private static final int ICON_DIR = R.drawable.directory;
	private static final int ICON_FILE = R.drawable.file;
	private static final int ICON_UP = android.R.drawable.ic_menu_revert;
	private static final String tag = FileAdapter.class.getSimpleName();
	private float mDensity;
	private LayoutInflater mInflater;

	private int mTvHeight = 10;
	private int mMinWidth = 0;
	private List<File> mFiles = new ArrayList<File>();

	public FileAdapter(Context ctx) {
		mDensity = ctx.getResources().getDisplayMetrics().density;
		mTvHeight = (int) Themes.getListPreferredItemHeightDimension(ctx);
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMinWidth = new Screen(ctx).getScreenWidth(100);
	}

	public int getCount() {
		return mFiles.size();
	}

	public List<File> getFiles() {
		return mFiles;
	}

	public Object getItem(int position) {
		return mFiles.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so callers must identify entries by position.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A row is inflated only when no recycled view is given; the holder stored in the tag
		// avoids repeating findViewById on reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			holder = new ViewHolder();
			holder.file = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		File f = mFiles.get(position);
		int icon;
		// The up-directory check comes first, so that entry gets the revert icon even if it is
		// also a directory.
		if (FileManager.isUpDir(f)) {
			icon = ICON_UP;
		} else if (f.isDirectory()) {
			icon = ICON_DIR;
		} else {
			icon = ICON_FILE;
		}
		holder.file.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		// Converts 5dp to pixels with rounding; at density 1.5 this gives (int)(7.5 + 0.5) = 8.
		final int dp5 = (int) (5 * mDensity + 0.5f);
		holder.file.setCompoundDrawablePadding(dp5);

		holder.file.setText(f.getName());
		holder.file.setMinimumWidth(mMinWidth);

		return convertView;
	}

	public void remove(int index) {
		// Index 0 is rejected along with out-of-range indices, and observers are notified in every
		// case.
		if (index < mFiles.size() && index > 0) {
			mFiles.remove(index);
		} else {
			MDLog.e(tag, "Tried OutOfBounds deletion");
		}
		notifyDataSetChanged();
	}

	public void setFiles(List<File> files) {
		// Stores the caller's list itself, so getFiles returns that same list.
		mFiles = files;
		notifyDataSetChanged();
	}
}
