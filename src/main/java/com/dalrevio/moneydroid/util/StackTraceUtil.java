package com.dalrevio.moneydroid.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns a Throwable into text for the log
 */
public class StackTraceUtil {

	/**
	 * @return the whole stack trace, causes included; "" for null
	 */
	public static String getStackTrace(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	private StackTraceUtil() {
		throw new AssertionError();
	}

} // endof class
