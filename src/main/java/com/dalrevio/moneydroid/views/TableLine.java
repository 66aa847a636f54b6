/*
 * Draws a thin rule for table layouts: a TextView with the table_line background and a height of 5
 * that either fills its TableRow's width or wraps its content. It also provides margin constants
 * and a helper that gives any TextView right-aligned layout params.
 */
package com.dalrevio.moneydroid.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.util.MDC;

public class TableLine extends TextView {
	/**
	 * Holds the width mode that setWrapWidth applied last.
	 */
	private boolean mIsWrapped = false;
	// Static
	// ////////////////////////////////////////////////////////////////////////
	public static final int MARGIN_SUM_LINE_TOP = 5;
	public static final int MARGIN_SUM_RIGHT = 6;
	public static final int MARGIN_CHART_LEFT = 3;
	public static final int MARGIN_CHART_RIGHT = 5;

	public static void setRightAligned(TextView tv) {
		tv.setLayoutParams(MDC.getParams(false, false, Gravity.RIGHT, 0, MARGIN_SUM_LINE_TOP, MARGIN_SUM_RIGHT, 3));
	}

	// Non Static
	// ////////////////////////////////////////////////////////////////////////
	public TableLine(Context context) {
		super(context);
		setBackgroundResource(R.drawable.table_line);
		setHeight(5);
		// Starts in fill-parent mode because mIsWrapped defaults to false.
		setWrapWidth(mIsWrapped);
	}
	
	public TableLine(Context context, boolean isWrapped) {
		// Runs the full setup first, then replaces the layout params with the requested width
		// mode.
		this(context);
		this.setWrapWidth(isWrapped);
	}

	public void setWrapWidth(boolean isWrapped) {
		mIsWrapped = isWrapped;
		// Each call installs new TableRow params and drops any set before, including margins.
		this.setLayoutParams(new TableRow.LayoutParams(isWrapped ? TableRow.LayoutParams.WRAP_CONTENT : TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));		
	}
}
