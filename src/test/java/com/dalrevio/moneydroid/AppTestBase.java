package com.dalrevio.moneydroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.moneydroid.activities.MoneyDroid;
import com.dalrevio.moneydroid.db.DbHelper;
import com.dalrevio.moneydroid.util.MDC;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Host set-up shared by the tests and the start: a phone with a mounted SD card with free space,
 * the app's static singletons cleared between runs, and errors on other threads collected
 * instead of ending the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Throwables that reached App's uncaught-exception handler during the test */
	protected final List<Throwable> threadErrors = new ArrayList<Throwable>();

	/** The JVM's locale, which the language setting changes for the whole process */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUpDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				threadErrors.add(e);
			}
		});
	}

	@After
	public void clearStatics() throws Exception {
		App.getDbHelper().close();
		setStatic("com.dalrevio.android.moneydroid.App", "prefs", null);
		setStatic("com.dalrevio.android.moneydroid.App", "mDbH", null);
		setStatic("com.dalrevio.moneydroid.db.DbHelper", "mInstance", null);
		setStatic("com.dalrevio.moneydroid.db.util.DbManager", "mInstance", null);
		setStatic("com.dalrevio.moneydroid.db.util.DropboxUtil", "mInstance", null);
		setStatic("com.dalrevio.moneydroid.dialogs.Dialogs", "mGetProDialog", null);
		setStatic("com.dalrevio.moneydroid.dialogs.Hints", "mHintCounter", -1);
		setStatic("com.dalrevio.moneydroid.dialogs.AmountFilterDialog", "mLowerEnd", null);
		setStatic("com.dalrevio.moneydroid.dialogs.AmountFilterDialog", "mUpperEnd", null);
		setStatic("com.dalrevio.moneydroid.beans.Budget", "mCheckFlag", true);
		Locale.setDefault(locale);
		MDC.refreshNumberFormat();
		if (!threadErrors.isEmpty()) {
			throw new AssertionError("error on another thread", threadErrors.get(0));
		}
	}

	private static void setStatic(String cls, String name, Object value) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs what is posted to the main looper */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts MoneyDroid as the launcher does and waits until its data is loaded */
	protected MoneyDroid startMain() {
		return startMain(new Intent(Intent.ACTION_MAIN));
	}

	protected MoneyDroid startMain(Intent intent) {
		ActivityController<MoneyDroid> c = Robolectric.buildActivity(MoneyDroid.class, intent).setup();
		waitForLoad();
		return c.get();
	}

	/** Lets background loads finish and their messages reach the handlers */
	protected static void waitForLoad() {
		for (int i = 0; i < 20; i++) {
			idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
		idle();
	}

	/**
	 * Runs work on another thread inside a database transaction that it keeps open ms milliseconds
	 * more, as a long write does; returns once the transaction holds the database.
	 */
	protected static Thread holdDatabase(final Runnable work, final long ms) throws Exception {
		Method getDb = DbHelper.class.getDeclaredMethod("getDb");
		getDb.setAccessible(true);
		final SQLiteDatabase db = (SQLiteDatabase) getDb.invoke(App.getDbHelper());
		final CountDownLatch held = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				db.beginTransaction();
				work.run();
				held.countDown();
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		});
		t.start();
		held.await();
		return t;
	}

	/** Milliseconds that the UI thread spends in r */
	protected static long millis(Runnable r) {
		long start = System.nanoTime();
		r.run();
		return (System.nanoTime() - start) / 1000000;
	}

	/** Dismisses every dialog that is showing */
	protected static void dismissDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) d.dismiss();
		}
		idle();
	}

	/** The texts of the visible TextViews below v, in view order */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
