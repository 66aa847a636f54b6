package com.dalrevio.moneydroid.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.moneydroid.db.FileManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Just a small class to log data and error messages into android logcat
 * 
 */
public class MDLog {
	/**
	 * Internal TAG for logging
	 */
	private static final String	TAG		= MDLog.class.getSimpleName();
	
	/**
	 * Private directory used by log
	 */
	private static String			PATH_LOG	= "log";
	
	/**
	 * SimpleDateFormat used by log, e.g. 09.10.10 09:13:24
	 */
	private static final SimpleDateFormat	SDF			= new SimpleDateFormat("dd.MM.yy HH:mm:ss");
	// =================================================
	// GLOBAL FILENAME VARIABLES
	// =================================================
	/**
	 * Filename for log-file
	 */
	private static final String			FILE_LOG		= "moneydroid.log";
	
	/**
	 * StringBuilder used by log
	 */
	private static StringBuilder			log			= new StringBuilder();
	
	/**
	 * These Strings are printed out before d/e/i messages.
	 */
	private static String					E			= "E: ";
	private static String					I			= "I: ";
	private static String					D			= "D: ";
	
	// =================================================
	// STATIC VARIABLES
	// =================================================
	/** Whether app is debuggable **/
	private static Boolean				debuggable	= null;
	
	/**
	 * File used by log
	 */
	private static File					mLogFile	= null;
	
	/**
	 * Write (collect) a debug-level message in the log
	 * 
	 * @param tag
	 *        The tag for logging, i.e. the Class's name
	 * @param message
	 *        The log-message
	 */
	public static boolean d(String tag, String message) {
		return d(tag, message, true);
	}
	
	/**
	 * With saveLog false the message reaches logcat only, and true is returned.
	 */
	public static boolean d(String tag, String message, boolean saveLog) {
		Log.d(tag, message);
		return saveLog ? log(tag, D, message) : true;
	}
	
	/**
	 * Write (collect) an error-level message in the log
	 * 
	 * @param tag
	 *        The tag for logging, i.e. the Class's name
	 * @param message
	 *        The log-message
	 */
	public static boolean e(String tag, String message) {
		Log.e(tag, message);
		return log(tag, E, message);
	}
	
	/**
	 * Write (collect) an error-level message in the log
	 * 
	 * @param tag
	 *        The tag for logging, i.e. the Class's name
	 * @param message
	 *        The log-message id; important: not the actual text
	 */
	public static boolean e(String tag, int message) {
		// The id is resolved through the app context before logging.
		Log.e(tag, App.getContext().getString(message));
		return log(tag, E, App.getContext().getString(message));
	}
	
	/**
	 * Write (collect) an error-level message in the log, also tracing back the stack-trace
	 * 
	 * @param TAG
	 *        The tag for logging, i.e. the Class's name
	 * @param msg
	 *        The log-message
	 * @param t
	 *        The Throwable where the error happened
	 */
	public static boolean e(String TAG, String msg, Throwable t) {
		Log.e(TAG, msg, t);
		// The && stops early: when the message line fails to save, the stack trace is left out of
		// buffer and file. Logcat still has it.
		return log(TAG, E, msg) && log(TAG, E, StackTraceUtil.getStackTrace(t));
	}
	
	/**
	 * Just a helping method to produce a nice date string
	 */
	private static String getDate() {
		return SDF.format(Calendar.getInstance().getTime());
	}
	
	/**
	 * Get the whole log, i.e. everything that happened since the last restart
	 * 
	 * @return The log with e/i- prefix
	 */
	public static String getLog() {
		return log.toString();
	}
	
	/**
	 * Return the log file
	 * where all log data is saved to
	 * 
	 * @return the log file
	 */
	public static File getLogFile() {
		// Set here or by the first saved line, so getLogFilePath and resetLog need no prior log call.
		if (mLogFile == null)
			mLogFile = new File(App.getContext().getDir(PATH_LOG, Context.MODE_PRIVATE), FILE_LOG);
		return mLogFile;
	}

	/**
	 * Get the path to the log file
	 * 
	 * @return log file's absolute path
	 */
	public static String getLogFilePath() {
		return getLogFile().getAbsolutePath();
	}
	
	/**
	 * Write (collect) an info-level message in the log
	 * 
	 * @param tag
	 *        The tag for logging, i.e. the Class's name
	 * @param message
	 *        The log-message
	 */
	public static boolean i(String tag, String message) {
		Log.i(tag, message);
		return log(tag, I, message);
	}
	
	/**
	 * Write (collect) an info-level message in the log, also tracing back the stack-trace
	 * 
	 * @param tag
	 *        The tag for logging, i.e. the Class's name
	 * @param msg
	 *        The log-message
	 * @param t
	 *        The Throwable where the error happened
	 */
	public static boolean i(String tag, String msg, Throwable t) {
		Log.i(tag, msg, t);
		return log(tag, I, msg) && log(tag, I, StackTraceUtil.getStackTrace(t));
	}
	
	/**
	 * Check if debug mode is on (or not)
	 * 
	 * @return true if on
	 */
	private static boolean isDebuggable() {
		if (debuggable == null)
			debuggable = (0 != (App.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		
		return debuggable;
	}
	
	/**
	 * Every entry goes to logcat, to the in-memory buffer and to the file. The buffer is kept
	 * since process start and is never trimmed here. This method and saveLine both lock on the
	 * class, so buffer and file keep the same order. The shared SimpleDateFormat, which is not
	 * thread-safe, is only used under this lock.
	 */
	private synchronized static boolean log(String pTag, String level, String message) {
		boolean success;
		StringBuilder tmpLog = new StringBuilder();
		// Each entry starts with a newline, so the file's first line is empty.
		tmpLog.append("\n").append(level).append(getDate()).append(" ").append(pTag).append(": ").append(message);
		
		log.append(tmpLog.toString());
		success = saveLine(tmpLog.toString());
		
		return success;
	}
	
	/**
	 * Delete and recreate the log-file
	 * 
	 * @return whether successful or not
	 */
	public static boolean resetLog() {
		boolean success;
		getLogFile().delete();
		
		try {
			mLogFile.createNewFile();
			success = true;
		} catch (IOException e) {
			Log.e(TAG, "could not create log file");
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Update the log-file
	 * 
	 * @param line
	 *        the new log-line to be appended
	 * @return whether successful or not
	 */
	private synchronized static boolean saveLine(String line) {
		boolean success = false;
		
		try {
			if (mLogFile == null) {
				File logDir = App.getContext().getDir(PATH_LOG, Context.MODE_PRIVATE);
				mLogFile = new File(logDir, FILE_LOG);
			}
			
			// only use when there's more than 5MB free space available
			if (FileManager.getAvailableSpaceInBytes() >= FileManager.MINIMUM_FREE_BYTES) {
				// Recreates the file if resetLog or anything else deleted it. Does nothing if the
				// file exists.
				mLogFile.createNewFile();
				
				if (mLogFile.canWrite()) {
					BufferedWriter bw;
					// Opened in append mode and closed again for every line.
					bw = new BufferedWriter(new FileWriter(mLogFile, true));
					bw.append(line);
					bw.flush();
					bw.close();
				}
				success = true;
			}
		} catch (IOException e) {
			Log.e(TAG, "could not save log");
		}
		
		return success;
	}
}
