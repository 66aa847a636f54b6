/*
 * Yes button of the restore confirmation built by RestoreSelectionListener. It closes the dialog,
 * resolves the chosen name at the stored index against the backup directory, and passes that file
 * to DbManager.restoreDbFile without using its result.
 */
package com.dalrevio.moneydroid.db.util;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

class RestoreConfirmListener implements DialogInterface.OnClickListener {
	private final File sdPath;
	private final String[] backupFileNames;
	private final int pos;
	private final Context context;
	final RestoreSelectionListener outerListener;

	RestoreConfirmListener(RestoreSelectionListener o, File file, String[] fileNames, int position, Context context) {
		outerListener = o;
		sdPath = file;
		backupFileNames = fileNames;
		pos = position;
		this.context = context;
	}

	public void onClick(DialogInterface d, int arg1) {
		d.dismiss();
		// Restore entries
		File backupFile = new File(sdPath, backupFileNames[pos]);
		DbManager.restoreDbFile(context, backupFile);
	}
}
