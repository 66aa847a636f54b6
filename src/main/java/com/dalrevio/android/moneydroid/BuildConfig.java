package com.dalrevio.android.moneydroid;

public final class BuildConfig {
	public final static boolean DEBUG = true;

}
