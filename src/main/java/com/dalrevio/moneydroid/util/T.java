package com.dalrevio.moneydroid.util;

import android.content.Context;
import android.widget.Toast;

import com.dalrevio.moneydroid.dialogs.Hints;

/**
 * MoneyDroid + Toast
 */
public class T {

	/**
	 * Show a new context related hint if the hint limit wasn't reached yet.
	 * To show a message regardless of the limit use #Toast
	 * @param ctx context used to show the toast
	 * @param msgId string resource of the message
	 * @param longTime show the toast a bit longer
	 * @see T#Toast(Context, String, boolean)
	 */
	public static void Hint(Context ctx, int msgId, boolean longTime){
		Hint(ctx, ctx.getString(msgId), longTime);
	}
	
	/**
	 * Show a new context related hint if the hint limit wasn't reached yet.
	 * To show a message regardless of the limit use #Toast
	 * @param ctx context used to show the toast
	 * @param message String the message shown
	 * @param longTime show the toast a bit longer
	 * @see T#Toast(Context, String, boolean)
	 */
	public static void Hint(Context ctx, String message, boolean longTime){
		// The counter rises before the toast is attempted, so a hint called off the UI thread
		// still uses up one of the allowed hints.
		if (Hints.showMoreHintsAllowed()) {
			Hints.increaseHintCounter();
			Toast(ctx, message, longTime);
		}
	}

	/**
	 * Fast toast activation with standard duration
	 * @param ctx context used to show the toast
	 * @param msgId string resource of the message
	 * @see T#Toast(Context, String, boolean)
	 */
	public static void Toast(Context ctx, int msgId) {
		Toast(ctx, ctx.getString(msgId), false);
	}
	/**
	 * Fast toast activation with overwritable duration
	 * @param ctx context used to show the toast
	 * @param msgId string resource of the message
	 * @param longTime show the toast a bit longer
	 * @see T#Toast(Context, String, boolean)
	 */
	public static void Toast(Context ctx, int msgId, boolean longTime){
		Toast(ctx, ctx.getString(msgId), longTime);
	}
	/**
	 * Fast toast activation with standard duration
	 * @param ctx context used to show the toast
	 * @param message the message show for user
	 * @see T#Toast(Context, String, boolean)
	 */
	public static void Toast(Context ctx, String message){
		Toast(ctx, message, false);
	}
	/**
	 * Convenience function of #Toast()
	 * 
	 * Show the toast only if the message was invoked in the main UI thread.
	 * @param ctx context used to show the toast
	 * @param message the message show for user
	 * @param longTime show the toast a bit longer
	 * @see android.widget.Toast#Toast(Context)
	 * @see android.widget.Toast#show()
	 * @see android.widget.Toast#LENGTH_LONG
	 */
	public static void Toast(Context ctx, String message, boolean longTime) {
		// Called from any other thread, no toast is shown. The message is only logged, and the
		// caller gets no signal.
		if (MDC.isUIThread()) {
			Toast.makeText(ctx, message, longTime ? Toast.LENGTH_LONG : default_toast_length).show();
		} else {
			MDLog.e("T", "tried toast in non UI thread");
			return;
		}
	}
	final private static int default_toast_length = Toast.LENGTH_SHORT; 

	private T() {
		throw new AssertionError();
	}
} // endof class
