package com.dalrevio.moneydroid.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public class BarView extends TextView {

	public BarView(Context context) {
		super(context);
	}

	/**
	 * Set the given color as a gradient background
	 * @param color the main color for the bar
	 */
	@Override
	public void setBackgroundColor(int color ) {
		Drawable drw = ViewUtil.createGradientDrawable(color, ViewUtil.GRADIENT_TL_BR, 0.3f, 5.0f);
		setBackgroundDrawable(drw);
	}
}
