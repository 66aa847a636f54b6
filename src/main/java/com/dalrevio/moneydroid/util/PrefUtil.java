package com.dalrevio.moneydroid.util;

import android.content.Context;

import com.dalrevio.android.moneydroid.App;

/**
 * A class to help with easy managing shared-preferences
 * 
 */
public class PrefUtil {

	/**
	 * All accessors read App.getPrefs(). A value stored under another type makes the getter throw
	 * ClassCastException.
	 */
	public static int getIntPref(String key, int defValue) {
		return App.getPrefs().getInt(key, defValue);
	}

	public static long getLongPref(String key, long defValue) {
		return App.getPrefs().getLong(key, defValue);
	}

	public static String getStringPref(String key) {
		// A missing key gives "", so prefEquals works on unset prefs.
		return App.getPrefs().getString(key, "");
	}

	public static String getStringPref(String key, String defaultString) {
		return App.getPrefs().getString(key, defaultString);
	}

	/**
	 * Returns a boxed Boolean, which callers unbox in conditions.
	 */
	public static Boolean isTrue(String key, boolean defValue) {
		return App.getPrefs().getBoolean(key, defValue);
	}

	public static Boolean getBooleanPref(String key, boolean defValue) {
		return App.getPrefs().getBoolean(key, defValue);
	}


	/**
	 * Check Pref from default shared prefs and compare to given value
	 * 
	 * 
	 * @return whether the preference is same as the given string
	 */
	public static boolean prefEquals(String pref, String value) {
		String prefValue = PrefUtil.getStringPref(pref);

		return prefValue.equals(value);
	}

	/**
	 * Put a boolean preference into shared prefs
	 * 
	 * @param key
	 *            pref name/key
	 * @param value
	 *            the boolean to transform to pref
	 */
	public synchronized static void setBooleanPref(String key, boolean value) {
		// commit() writes to disk synchronously and blocks the caller. All setters share the class
		// lock.
		App.getPrefs()
				.edit()
				.putBoolean(key, value)
				.commit();
	}

	/**
	 * Put an integer preference into shared prefs
	 * 
	 * @param key
	 *            pref name/key
	 * @param value
	 *            the integer to transform to pref
	 */
	public synchronized static void setIntPref(String key, int value) {
		App.getPrefs()
				.edit()
				.putInt(key, value)
				.commit();
	}

	/**
	 * Put a long preference into shared prefs
	 * 
	 * @param key
	 *            pref name/key
	 * @param value
	 *            the long to transform to pref
	 */
	public synchronized static void setLongPref(String key, long value) {
		App.getPrefs()
				.edit()
				.putLong(key, value)
				.commit();
	}

	public synchronized static void setStringPref(Context c, String key,
			String value) {
		App.getPrefs()
				.edit()
				.putString(key, value)
				.commit();
	}
	
	/**
	 * Put a String preference into shared prefs
	 * 
	 * @param key
	 *            pref name/key
	 * @param value
	 *            the String to transform to pref
	 */
	public synchronized static void setStringPref(String key, String value) {
		App.getPrefs()
				.edit()
				.putString(key, value)
				.commit();
	}

	private PrefUtil() { // Suppress default constructor for noninstantiability
		throw new AssertionError();
	}
}
