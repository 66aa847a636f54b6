package com.dalrevio.android.moneydroid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.dalrevio.moneydroid.db.DbHelper;
import com.dalrevio.moneydroid.dialogs.Dialogs;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;

import java.util.Locale;

/**
 * Application subclass whose static accessors only work after onCreate has run init; before that
 * the context is null.
 */
public class App extends Application {

	/** Logging tag */
	public static final String tag = App.class.getSimpleName();

	/** Pro version? */
	public static final boolean IS_PRO_VERSION = false;

	/** RIM version? */
	public static final boolean IS_RIM_VERSION = false;

	/** Check for a license? */
	public static final boolean CHECK_4_LICENSE = false;

	/**
	 * 30 days, 24 hours, 60 mins, 60 secs, 1000 milliseconds in a second - set in millisecond
	 */
	public static final long FEEDBACK_DELAY = 1000L * 60 * 60 * 24 * 30;

	/** half year */
	public static final long FEEDBACK_REDELAY = FEEDBACK_DELAY * 6;

	public static final int MAX_HINTS = 24;

	private static DbHelper mDbH;

	private static Context mContext;

	private static SharedPreferences prefs;

	/**
	 * Called when the application is starting, before any other application
	 * objects have been created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		MDLog.d(tag, "onCreate", false);
		init(this);
	}

	public App() {
		MDLog.d(tag, "constructor", false);
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Fetches the helper from DbHelper.getInstance on every call and overwrites mDbH with it, so
	 * callers always get what getInstance returns now.
	 */
	public static DbHelper getDbHelper() {
		mDbH = DbHelper.getInstance(mContext);
		return mDbH;
	}

	/**
	 * @return Preferences object. If it doesn't exist from the beginning or has been reset, it's created again
	 */
	public static SharedPreferences getPrefs() {
		// Cached after the first call; needs getContext, so it must not run before onCreate.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		}
		return prefs;
	}

	private static void init(Context c) {
		// The application context is kept, so the static field is not tied to any activity's
		// lifetime.
		mContext = c.getApplicationContext();
		mDbH = getDbHelper();
		checkLocale(c);

		// Replaces the default handler for every thread, so any uncaught exception ends the
		// process with exit status 1 after the database is closed.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				MDLog.e(tag, "Error in thread: " + thread.getName(), ex);
				// an IllegalStateException is not flagged as a force close
				if (!(ex instanceof IllegalStateException)) {
					PrefUtil.setBooleanPref("fc_occured", true);
				}
				// close open DB connection
				mDbH.close();
				System.exit(1);
			}

		});
	}

	/**
	 * Returns true only when either flag is set; otherwise it shows the upgrade dialog and returns
	 * false. With both constants false it always shows the dialog.
	 */
	public static boolean isProFeatureOrAlert(Context c) {
		boolean condition = IS_PRO_VERSION || IS_RIM_VERSION;
		if (condition) {
			return true;
		} else { // it's a lite version
			Dialogs.showGetProDialog(c);
		}
		return false;
	}

	public static int getAppIcon() {
		if (IS_PRO_VERSION || IS_RIM_VERSION) {
			return R.drawable.icon;
		} else {
			return R.drawable.icon;
		}
	}

	/**
	 * Runs only when use_custom_language is set, with "en" as the fallback. The JVM default locale
	 * changes for the whole process, and the number format is refreshed afterwards so amounts
	 * follow the new language.
	 */
	public static void checkLocale(Context c) {
		if (PrefUtil.isTrue("use_custom_language", false)) {
			String lang = PrefUtil.getStringPref("language", "en");
			MDLog.i(tag, "Forcing language to: " + lang);
			Configuration config = c.getResources().getConfiguration();
			Locale newLocale = new Locale(lang);
			Locale.setDefault(newLocale);
			config.locale = newLocale;
			c.getResources().updateConfiguration(config, c.getResources().getDisplayMetrics());
			MDC.refreshNumberFormat();
		}
	}

	public static boolean check4License() {
		return CHECK_4_LICENSE;
	}

}
