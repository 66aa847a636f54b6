/*
 * Static helpers for styling views. They build rounded two-color GradientDrawables, either from
 * two given colors or from one base color whose lighter and darker shades come from lightenColor.
 * They also remove a ListView's divider line.
 */
package com.dalrevio.moneydroid.views;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.widget.ListView;

public class ViewUtil {
	// Constants
	public static final int DELFAULT_GRADIENT_ALPHA = 170;
	public static final float DELFAULT_GRADIENT_RADIUS = 15f;
	/**
	 * With 0.3 the gradient runs from the base color times 1.3 to the base color times 0.7.
	 */
	public static final float DELFAULT_GRADIENT_COLOR_DIF = .3f;
	public static final Orientation GRADIENT_TL_BR = Orientation.TL_BR;
	public static final Orientation GRADIENT_RL = Orientation.RIGHT_LEFT;
	public static final Orientation GRADIENT_LR = Orientation.LEFT_RIGHT;
	public static final Orientation GRADIENT_TB = Orientation.TOP_BOTTOM;

	// Functions
	public static Drawable createGradientDrawable(int colorFrom, int colorTo, Orientation orientation, float edgeRadius) {
		GradientDrawable gd = new GradientDrawable(orientation, new int[] { colorFrom, colorTo });
		gd.setCornerRadius(edgeRadius);
		return gd;
	}

	/**
	 * The single-color overloads chain, and a missing color difference or corner radius takes the
	 * defaults above.
	 */
	public static Drawable createGradientDrawable(int color, Orientation orientation) {
		return createGradientDrawable(color, orientation, DELFAULT_GRADIENT_COLOR_DIF);
	}

	public static Drawable createGradientDrawable(int color, Orientation orientation, float colorDif) {
		return createGradientDrawable(color, orientation, colorDif, DELFAULT_GRADIENT_RADIUS);
	}

	public static Drawable createGradientDrawable(int color, Orientation orientation, float colorDif, float edgeRadius) {
		// Example: base (100,150,200) with colorDif 0.3 starts at (130,195,255), with blue capped
		// from 260, and ends at (70,105,140).
		GradientDrawable gd = new GradientDrawable(orientation, new int[] { lightenColor(color, 1 + colorDif), lightenColor(color, 1 - colorDif) });
		gd.setCornerRadius(edgeRadius);
		return gd;
	}

	public static void hideListViewDevider(ListView listView) {
		// With the divider drawable removed, rows are separated only by the 3-pixel gap set next.
		listView.setDivider(null);
		listView.setDividerHeight(3);
	}

	/**
	 * Scales red, green and blue by factor, truncates toward zero and caps at 255, keeping alpha
	 * as is. A factor above 1 lightens and one below 1 darkens; 200 with factor 1.3 gives 255.
	 */
	public static int lightenColor(int color, float factor) {
		float r = Color.red(color) * factor;
		float g = Color.green(color) * factor;
		float b = Color.blue(color) * factor;
		int ir = Math.min(255, (int) r);
		int ig = Math.min(255, (int) g);
		int ib = Math.min(255, (int) b);
		int ia = Color.alpha(color);
		return Color.argb(ia, ir, ig, ib);
	}
}
