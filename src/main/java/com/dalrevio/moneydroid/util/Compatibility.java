package com.dalrevio.moneydroid.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.dalrevio.android.moneydroid.App;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class provides Methods for dealing with
 * problems related to different Android Api-Levels
 * @see android.os.Build.VERSION#SDK_INT
 */
public class Compatibility {
	public static final int DEFAULT_LONG_PRESS = 1000;
	private static long lastKeyDown;
	public final static String tag = Compatibility.class.getSimpleName();

	/**
	 * used method for api 5+
	 */
	public static Method methodLongPress;

	// pre-initiliaze method and catch potential NoSuchMethod-Exception
	static {
		try {
			// Looked up once by reflection. If it is absent the field stays null, and
			// isLongPressed uses the timing fallback.
			methodLongPress = KeyEvent.class.getMethod("isLongPress");
		} catch (NoSuchMethodException e) {
			MDLog.i(tag, "isLongPress isn't available in this devices api");
		}
	}

	/** dynamically calculate nav-bar icons */
	@SuppressLint("NewApi")
	public static int getNumberOfActionIcons() {
		int icons = 2;
		DisplayMetrics metrics = App.getContext().getResources()
				.getDisplayMetrics();
		// Width in dp. For example, 1080 px at density 3 is 360 dp, which gives 3 icons.
		float dpWidth = metrics.widthPixels / metrics.density;
		if (dpWidth >= 600)
			icons = 5;
		else if (dpWidth >= 500)
			icons = 4;
		else if (dpWidth >= 360)
			icons = 3;
		
		// one more on devices with a hardware menu key, which need no overflow button
		if(isAtLeastApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
			if(ViewConfiguration.get(App.getContext()).hasPermanentMenuKey())
				icons++;
		} else{
			//workaround for older versions
			icons++;
		}
		
		
		return icons;
	}

	/**
	 * If the phone's api matches or exceeds the needed level.
	 * 
	 * @param minApiLevel
	 * @see Build.VERSION_CODES
	 */
	public static boolean isAtLeastApi(final int minApiLevel) {
		return Build.VERSION.SDK_INT >= minApiLevel;
	}

	/**
	 * If a KeyEvent was an long click.
	 * <p>
	 * For api 5+ this can be done with
	 * {@link KeyEvent#isLongPress()} but api 4 needs a workaround
	 * implementation
	 * 
	 * @param event
	 *            the KeyEvent to check
	 * @return true if long-click
	 */
	public static boolean isLongPressed(KeyEvent event) {
		boolean result = false;

		if (methodLongPress == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			MDLog.i(tag, "Your device runs in "
					+ "compatibility mode with api level "
					+ Build.VERSION.SDK_INT);
			long diff = event.getEventTime() - event.getDownTime();
			// Both bounds are exclusive. Only a hold of more than 1000 ms and less than 2000 ms
			// counts.
			if (diff > DEFAULT_LONG_PRESS && diff < 2 * DEFAULT_LONG_PRESS)
				result = true;
		} else
			try {
				// Any reflection exception is printed and the result stays false.
				result = (Boolean) methodLongPress.invoke(event);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		return result;
	}

	/** own copy of {@link #isLongPressed(android.view.KeyEvent)} for api 4 */
	public static boolean isLongPressedForApi4(KeyEvent event) {
		boolean result = false;
		// Uses wall-clock time, not event times. lastKeyDown is static and shared by all keys, so
		// an UP is measured against the most recent DOWN of any key.
		long time = System.currentTimeMillis();
		switch (event.getAction()) {

		case KeyEvent.ACTION_DOWN:
			lastKeyDown = time;
			MDLog.e(tag, "down: eventtime:" + event.getEventTime()
					+ "   downtime:" + event.getDownTime());
			break;
		case KeyEvent.ACTION_UP:
			long dif = (time - lastKeyDown);
			MDLog.e(tag, "up: eventtime:" + event.getEventTime() + "   dif:"
					+ dif);

			// Window is more than 1000 ms and less than 3000 ms, both exclusive.
			if (dif > DEFAULT_LONG_PRESS && dif < DEFAULT_LONG_PRESS * 3)
				result = true;
			break;

		// ACTION_MULTIPLE and any other action return false.
		case KeyEvent.ACTION_MULTIPLE:
			break;
		}
		return result;
	}

}
