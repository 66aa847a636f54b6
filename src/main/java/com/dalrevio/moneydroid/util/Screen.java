package com.dalrevio.moneydroid.util;

import android.content.Context;

public class Screen {
	
	final float DENSITY;
	Context context;

	public Screen(Context ctx) {
		this.context = ctx;
		// Density is read once here. Screen sizes are read again on every call.
		this.DENSITY = context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Get the longer side (width vs height) of the display
	 * 
	 * @param percentage
	 *            the fraction of the side to return
	 * @return the scaled longer side in pixels
	 */
	public int getLongerSide(float percentage) {
		int result;
		// Both sides scale by the same fraction, so the comparison matches the raw sizes.
		int w = getScreenWidth(percentage);
		int h = getScreenHeight(percentage);
		
		if (w > h) {
			result = w;
		} else {
			result = h;
		}
		
		return result;
	}

	public int getPixels(int dipValue) {
		// Rounds to the nearest pixel. Example: 3 dip at density 1.5 gives 4.5 + 0.5, so 5.
		return (int) (dipValue * DENSITY + 0.5f);
	}


	public int getScreenHeight(float percent) {
		// Here percent is a fraction, 0.5 for half.
		return (int) (context.getResources().getDisplayMetrics().heightPixels * percent);
	}
	public int getScreenHeight(int percent) {
		// Whole-number percent. Multiplying first keeps the remainder: 1280 px at 50 gives 640.
		return context.getResources().getDisplayMetrics().heightPixels * percent / 100;
	}


	public int getScreenWidth(float percent) {
		return (int) (context.getResources().getDisplayMetrics().widthPixels * percent);
	}
	public int getScreenWidth(int percent) {
		return context.getResources().getDisplayMetrics().widthPixels * percent / 100;
	}

	
	/**
	 * Get the shorter side (width vs height) of the display
	 * 
	 * @param percentage
	 *            the fraction of the side to return
	 * @return the scaled shorter side in pixels
	 */
	public int getShorterSide(float percentage) {
		int result;
		int w = getScreenWidth(percentage);
		int h = getScreenHeight(percentage);
		
		if (w < h) {
			result = w;
		} else {
			result = h;
		}
		
		return result;
	}
}
