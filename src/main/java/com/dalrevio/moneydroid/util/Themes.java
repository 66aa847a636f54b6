package com.dalrevio.moneydroid.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Values of the current theme
 */
public class Themes {

	/**
	 * @return the theme's list item height in pixels (64dp when the theme doesn't set it)
	 */
	public static float getListPreferredItemHeightDimension(Context ctx) {
		TypedValue v = new TypedValue();
		if (ctx.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, v, true)) {
			return v.getDimension(ctx.getResources().getDisplayMetrics());
		}
		return 64 * ctx.getResources().getDisplayMetrics().density;
	}

	private Themes() {
		throw new AssertionError();
	}

} // endof class
