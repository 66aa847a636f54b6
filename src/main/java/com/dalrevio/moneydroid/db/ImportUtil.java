/*
 * Brings a file into the import flow. browseForFile asks the system for a text document.
 * importFileFromIntent turns the returned intent into a local path and hands it to
 * DbManager.importFile. getDateFormatFromResourceList picks a date pattern that fits a sample date
 * taken from an import file. A content URI is first copied into the app cache so the import reads
 * a plain file.
 */
package com.dalrevio.moneydroid.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.db.util.DbManager;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImportUtil {

	final static String tag = QifImporter.class.getSimpleName();
	/**
	 * The chooser started by browseForFile returns its result with this code.
	 */
	public static final int REQUEST_CODE = 61969459;

	public static void browseForFile(Activity activity) {
		Intent intent = new Intent();
		intent.setType("text/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(Intent.createChooser(intent, activity.getText(R.string.prefs_db_import_file_title)), REQUEST_CODE);
	}

	/**
	 * Tries the user's saved pattern first, unless the preference starts with ?, then each pattern
	 * of the resource array in order. It returns the first pattern whose lenient parse of
	 * parseDate succeeds, or null when none does. parse reads from the start and may stop early,
	 * so a pattern that fits only the leading part of the date also counts, and array order
	 * decides between several fits.
	 */
	public static SimpleDateFormat getDateFormatFromResourceList(Context context, String parseDate) {
		SimpleDateFormat dateFormat;
		String[] dateFormats;
		Resources res = context.getResources();
		dateFormats = res.getStringArray(R.array.import_date_format_ISO8601l_values);

		String userSelectedFormat = PrefUtil.getStringPref("import_date_format");

		// check eventually user selected a date format. If that one is valid,
		// return it
		if (!userSelectedFormat.startsWith("?")) {
			dateFormat = new SimpleDateFormat(userSelectedFormat);
			dateFormat.setLenient(true);
			try {
				@SuppressWarnings("unused")
				Date date = dateFormat.parse(parseDate);
				MDLog.i(tag, "Selected format correct for " + parseDate + ": " + userSelectedFormat);
				return dateFormat; // exit early if the user supplied format is correct
			} catch (ParseException e) {
				MDLog.i(tag, "Wrong date format selected " + parseDate + ": " + userSelectedFormat);
			}
		}

		for (String inFormat : dateFormats) {
			dateFormat = new SimpleDateFormat(inFormat);
			dateFormat.setLenient(true);
			try {
				@SuppressWarnings("unused")
				Date date = dateFormat.parse(parseDate);
				MDLog.i(tag, "Right date format found for " + parseDate + ": " + inFormat);
				return dateFormat; // return if the date format is correct
			} catch (ParseException pe) {
				MDLog.i(tag, "Wrong date format for " + parseDate + ": " + inFormat);
			}
		}
		return null;
	}

	public static void importFileFromIntent(final Activity act, Intent intent, FileImporter.OnImportFinishedListener onFinishedListener) {
		final String path;
		try {
			Uri uri = intent.getData();
			// Without data, the URI comes from EXTRA_STREAM; missing extras throw and end in the
			// catch below.
			if (uri == null) uri = Uri.parse(intent.getExtras().get(Intent.EXTRA_STREAM).toString());
			if ("content".equals(uri.getScheme())) {
				// A content URI names no file: its stream is copied into the cache under the name
				// the provider shows, kept inside that folder, so the ending still picks the import.
				Cursor c = act.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
				// When the provider gives no row or no cursor, the last path segment serves as the
				// name.
				File copy = new File(FileManager.getCacheDir(), new File(c != null && c.moveToFirst() ? c.getString(0) : uri.getLastPathSegment()).getName());
				if (c != null) c.close();
				InputStream in = act.getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(copy);
				byte[] buffer = new byte[8192];
				// Each pass writes only the n bytes read, so the last partial buffer is copied
				// exactly.
				for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
				in.close();
				out.close();
				path = copy.getPath();
			} else path = uri.getPath();
		} catch (Exception e) {
			// Any failure toasts and returns before rotation is locked, so nothing needs undoing.
			e.printStackTrace();
			Toast.makeText(act, "Invalid file", Toast.LENGTH_LONG).show();
			return;
		}

		// Rotation stays locked for the whole import. Only the default listener below unlocks it,
		// so with a caller-supplied listener it stays locked unless that listener unlocks it.
		MDC.setAutoRotation(act, false);
		if (onFinishedListener == null) {
			onFinishedListener = new FileImporter.OnImportFinishedListener() {

				@Override
				public void OnImportFinished(int result, String msg) {
					Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
					MDC.setAutoRotation(act, true);
				}
			};
		}
		DbManager.importFile(act, new File(path), onFinishedListener);
	}
}
