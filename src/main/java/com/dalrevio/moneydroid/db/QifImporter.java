/*
 * Reads a QIF text file line by line and inserts each record under one given account, creating
 * categories by name as they appear. importQIF skips to the !Type: header and marks the reader
 * there, reads ahead to the first D line to choose a date pattern, then resets to the mark and
 * parses. Fields from D, T or $, P and L lines collect in one ContentValues until a ^ line stores
 * it. Progress and the result go to the ImportListener, and readable errors go to the caller's
 * log.
 */
package com.dalrevio.moneydroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.db.util.DbManager;
import com.dalrevio.moneydroid.util.ImportListener;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QifImporter {

	/**
	 * Read-ahead limit for mark: if the date look-ahead reads more characters than this, the later
	 * reset throws IOException and the import ends as a failure.
	 */
	static final int BUFFER_SIZE = 1000;
	static final String tag = QifImporter.class.getSimpleName();
	private static final String PATTERN_US = "#,##0.00";

	// columns of Qif file
	private static final String ITEMS_NOTE = "note";
	private static final String ITEMS_PAYEE = "payee";
	private static final String ITEMS_ACCOUNT_ID = "account_id";
	private static final String ITEMS_CATEGORY_ID = "category_id";
	private static final String ITEMS_DATE = "time";
	private static final String ITEMS_AMOUNT = "amount";

	private static final DecimalFormatSymbols DECIMAL_FORMAT_SYMBOLS_GERMANY = new DecimalFormatSymbols(Locale.GERMANY);
	private static final DecimalFormatSymbols DECIMAL_FORMAT_SYMBOLS_US = new DecimalFormatSymbols(Locale.US);
	/**
	 * Shared by every getAmount call and reset to 0 before each parse, so calls must not overlap.
	 */
	private static final ParsePosition parsePosition = new ParsePosition(0);

	/**
	 * With US symbols, 1,234.56 parses whole and yields 1234.56 before rounding. 12.5x stops at x,
	 * so the value stays 0 and only a log line marks it. A null parse result throws ParseException
	 * instead.
	 */
	private static int getAmount(DecimalFormat decimalFormat, String entry) throws ParseException {
		Number numberObject;
		float temp = 0f;

		parsePosition.setIndex(0);
		numberObject = decimalFormat.parse(entry, parsePosition);
		if (numberObject == null) {
			MDLog.e(tag, "Failed to parse: " + entry);
			throw new ParseException("Could not parse: " + entry, 0);
		}

		// has the whole sequence been parsed?
		if (parsePosition.getIndex() < entry.length()) {
			MDLog.e(tag, entry + " parsed OK but not entire input; parse position:" + parsePosition.getIndex() + ", parse result: " + numberObject);
		} else {
			temp = numberObject.floatValue();
		}
		return MDC.roundToCents(temp);
	}

	/**
	 * A null file, an account id below 1, a file without a !Type: header or D line, or no fitting
	 * date pattern return false, only appending to log without calling listener.finished. Caught
	 * I/O errors, a missing Unknown category and success report through finished with a Message.
	 * Its what is SUCCESS or FAILURE, arg1 is the record count, and arg2 is the error count when
	 * above 0.
	 */
	public static boolean importQIF(Context context, File importFile, MDAccount account, ImportListener listener, StringBuilder log) {
		Message message = new Message();
		message.what = FileImporter.FAILURE;
		int importedCount = 0;
		int errorCount = 0;
		int currentAccountId = 0;
		HashMap<String, Integer> categoryProperties = null;
		String noCategory = context.getString(R.string.files_unknown);
		// holds line data of QIF file
		String tempTransactionLine;
		// holds item elements
		ContentValues item = new ContentValues();

		if (importFile == null) {
			log.append("\n" + context.getString(R.string.error_file_1_no_file));
			return false;
		}
		if (account.getId() < 1) {
			log.append("\n" + context.getString(R.string.error_qif_1));
			return false;
		}

		currentAccountId = account.getId();
		DbHelper db = App.getDbHelper();
		// Maps category names to ids and is reloaded after each insertCategory, so later lines
		// find new names.
		categoryProperties = db.getCategoryNameMap();

		tempTransactionLine = new String();
		BufferedReader qifFileReader = null;

		try {
			FileInputStream qifFile = new FileInputStream(importFile);
			qifFileReader = new BufferedReader(new InputStreamReader(qifFile));
			qifFileReader.mark(BUFFER_SIZE);
			Calendar cal = Calendar.getInstance();

			// read first line
			tempTransactionLine = qifFileReader.readLine();

			// search for account structure and skip to transactions; an empty file goes on to the
			// date search below, which finds no D line
			if (tempTransactionLine != null && !tempTransactionLine.startsWith("!Type:")) {
				// A missing header at the top is only logged. The scan then moves to the first
				// !Type: line and marks just after it.
				MDLog.e(tag, context.getString(R.string.error_qif_2));
				log.append("\n" + context.getString(R.string.error_qif_2));
				do {
					if (tempTransactionLine.startsWith("!Type:")) {
						qifFileReader.mark(BUFFER_SIZE);
						break;
					}
					tempTransactionLine = qifFileReader.readLine();
				} while (tempTransactionLine != null);
				// no account structure found at all
				if (tempTransactionLine == null) {
					log.append("\n" + context.getString(R.string.error_qif_3));
					qifFileReader.close();
					qifFile.close();
					return false;
				}
			} else {
				qifFileReader.mark(BUFFER_SIZE);
			}

			// check the file, find one date line and determine the date format
			int lookAheadCount = 0;
			while (lookAheadCount < 200) {
				// Reads on until a line starting with D; reaching the end first stops the import
				// with error_qif_3.
				tempTransactionLine = qifFileReader.readLine();
				if (tempTransactionLine == null) {
					log.append("\n" + context.getString(R.string.error_qif_3));
					qifFileReader.close();
					qifFile.close();
					return false;
				}
				if (tempTransactionLine.startsWith("D")) break;
			}

			SimpleDateFormat dateFormatSelected = new SimpleDateFormat();
			if (tempTransactionLine == null) {
				log.append("\n" + context.getString(R.string.error_qif_5));
				return false;
			} else {
				// Drops the D tag, and the rest is the sample that fixes the pattern for every
				// date in the file.
				String parseDate = tempTransactionLine.substring(1);
				dateFormatSelected = ImportUtil.getDateFormatFromResourceList(context, parseDate);
				if (dateFormatSelected == null) {
					log.append("\n" + context.getString(R.string.error_qif_4));
					qifFileReader.close();
					qifFile.close();
					return false;
				}
			}

			// Rewinds to the mark just past the header, so the look-ahead lines are parsed again.
			qifFileReader.reset();

			// import setup
			DecimalFormat df = new DecimalFormat(PATTERN_US);
			// EU reads amounts with German symbols, dot for grouping and comma for decimals, so
			// 1.234,56 gives 1234.56; any other setting uses US symbols.
			if (PrefUtil.prefEquals("import_currency_format", "EU")) {
				df.setDecimalFormatSymbols(DECIMAL_FORMAT_SYMBOLS_GERMANY);
				MDLog.i(tag, "European currency format selected");
			} else {
				df.setDecimalFormatSymbols(DECIMAL_FORMAT_SYMBOLS_US);
				MDLog.i(tag, "American currency format selected");
			}
			listener.updateProgress(1);

			// The first pass treats this seeded line as an L line. The first record therefore gets
			// the Starting Balance category, created if missing, unless its own L line replaces
			// it.
			tempTransactionLine = "LStarting Balance";

			// line by line qif to db parsing
			do {
				item.put(ITEMS_ACCOUNT_ID, currentAccountId);
				int transactionLineCount = 0;
				// transaction elements - start after date element expected
				if (transactionLineCount < 200) {
					if (tempTransactionLine.startsWith("D")) {
						try {
							Date transactionDate = dateFormatSelected.parse(tempTransactionLine.substring(1));
							cal.setTime(transactionDate);
							// Stores the parsed date with its hour forced to 13. A failed parse
							// leaves the record without a time and counts one error.
							cal.set(Calendar.HOUR_OF_DAY, 13);
							item.put(ITEMS_DATE, cal.getTimeInMillis());
						} catch (ParseException pe) {
							MDLog.e(tag, "date parsing failed");
							log.append("\n" + context.getString(R.string.error_qif_6));
							errorCount++;
						}
					} else if (tempTransactionLine.startsWith("T") || tempTransactionLine.startsWith("$")) {
						// A failed amount is stored as 0 and counted as an error; if a record has
						// both T and $ lines, the later one wins.
						int amount = 0;
						try {
							amount = getAmount(df, tempTransactionLine.substring(1));
						} catch (ParseException e) {
							e.printStackTrace();
							log.append("currency parsing failed");
							errorCount++;
						}
						item.put(ITEMS_AMOUNT, amount);
					} else if (tempTransactionLine.startsWith("P")) {
						item.put(ITEMS_PAYEE, tempTransactionLine.substring(1));
					} else if (tempTransactionLine.startsWith("L")) {
						int categoryId;
						// An exact match with an existing name wins first, even when the name
						// holds a comma or colon.
						String tempCategoryLine = tempTransactionLine.substring(1);
						// check if category is already defined or otherwise
						// add category id
						if (categoryProperties.containsKey(tempCategoryLine)) {
							categoryId = categoryProperties.get(tempCategoryLine);
							item.put(ITEMS_CATEGORY_ID, categoryId);
							// check if category line contains a memo/note
						} else {
							// neither a category? - create a new one
							if (!tempCategoryLine.contains(",") && !tempCategoryLine.contains(":")) {
								categoryId = db.insertCategory(tempCategoryLine, MDC.getRandomColor(), false, -1);
								categoryProperties = db.getCategoryNameMap();
								item.put(ITEMS_CATEGORY_ID, categoryId);
								// check for a "," within the line - if so
								// expect a category, memo/note structure
							} else if (tempCategoryLine.contains(",")) {
								// The limit -1 keeps trailing empty parts. Food,weekly shop gives
								// category Food and note weekly shop, while Food, gives an empty
								// note rather than an index error. Text after a second comma is
								// dropped. A line with both a comma and a colon lands here.
								String[] tempCategory = tempCategoryLine.split(",", -1);
								String tempCategoryName = tempCategory[0];
								item.put(ITEMS_NOTE, tempCategory[1].trim());
								if (categoryProperties.containsKey(tempCategoryName)) {
									categoryId = categoryProperties.get(tempCategoryName);
								} else {
									categoryId = db.insertCategory(tempCategoryName, MDC.getRandomColor(), false, -1);
									categoryProperties = db.getCategoryNameMap();
								}
								item.put(ITEMS_CATEGORY_ID, categoryId);
								// or a ":" - assumption is here a split
								// category is used - e.g. lidl:vitamins
							} else {
								// Groceries:Fruit gives category Groceries and note Fruit, split
								// the same way as the comma case.
								String[] tempCategory = tempCategoryLine.split(":", -1);
								String tempCategoryName = tempCategory[0];
								item.put(ITEMS_NOTE, tempCategory[1].trim());
								if (categoryProperties.containsKey(tempCategoryName)) {
									categoryId = categoryProperties.get(tempCategoryName);
								} else {
									categoryId = db.insertCategory(tempCategoryName, MDC.getRandomColor(), false, -1);
									categoryProperties = db.getCategoryNameMap();
								}
								item.put(ITEMS_CATEGORY_ID, categoryId);
							}
						}
					}
				}
				// transaction is processed
				if (tempTransactionLine.startsWith("^")) {
					// The note defaults to empty, and a record without a category falls back to
					// the Unknown category, looked up first and created if missing.
					if (!item.containsKey(ITEMS_NOTE)) item.put(ITEMS_NOTE, "");

					int categoryId;
					// No category defined?
					if (!item.containsKey(ITEMS_CATEGORY_ID)) {
						// Does a category with that name exist?
						categoryId = db.getCategoryId(noCategory);
						// If not create a new category "Unknown"
						if (categoryId < 1) categoryId = db.insertCategory(context.getString(R.string.files_unknown), MDC.getRandomColor(), false, -1);
						// Still no category? => give up
						if (categoryId < 1) {
							// Reached when no Unknown category can be found or made: the record is
							// not stored and the import ends as a failure with the counts so far.
							message.arg1 = importedCount;
							if (errorCount > 0) message.arg2 = errorCount;
							listener.finished(message);
							return false;
						} else {
							categoryProperties = db.getCategoryNameMap();
							item.put(ITEMS_CATEGORY_ID, categoryId);
						}
					}

					// A failed insert counts an error, but the record still counts as imported and
					// the loop goes on.
					try {
						db.insertItem(item);
					} catch (Exception e) {
						MDLog.e(tag, "an error occured");
						log.append("\n" + context.getString(R.string.error_db_1));
						errorCount++;
					}
					importedCount++;
					listener.updateProgress(importedCount);
					// A fresh ContentValues keeps one record's fields from leaking into the next.
					item = new ContentValues();
				}
				// Lines after the last ^ never reach the database, since only ^ triggers an
				// insert.
				tempTransactionLine = qifFileReader.readLine();
			} while ((tempTransactionLine != null));
			message.what = FileImporter.SUCCESS;
			message.arg1 = importedCount;
			if (errorCount > 0) message.arg2 = errorCount;
			qifFileReader.close();
			qifFile.close();
			listener.finished(message);
			return true;
		} catch (FileNotFoundException ex) {
			// This and the I/O catch below fall through to report FAILURE with the counts so far;
			// only a missing file sets a message text.
			Logger.getLogger(DbManager.class.getName()).log(Level.SEVERE, null, ex);
			message.obj = "File not found!";
		} catch (IOException io) {
			Logger.getLogger(DbManager.class.getName()).log(Level.SEVERE, null, io);
		} finally {
			// Closing the reader also closes the file stream; a second close does nothing.
			if (qifFileReader != null) try { qifFileReader.close(); } catch (IOException e) { }
		}
		message.arg1 = importedCount;
		if (errorCount > 0) message.arg2 = errorCount;
		listener.finished(message);

		return false;
	}
}
