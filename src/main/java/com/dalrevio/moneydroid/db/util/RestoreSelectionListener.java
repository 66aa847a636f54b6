/*
 * Click handler for the list of backup names shown by DbManager.restoreSqliteDatabaseUI. Tapping
 * an entry opens a second dialog asking for confirmation. Its Yes button gets a
 * RestoreConfirmListener carrying the directory, the name array and the tapped index, and its
 * Cancel button only closes it. Nothing is restored until Yes is pressed.
 */
package com.dalrevio.moneydroid.db.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalrevio.android.moneydroid.R;

import java.io.File;

class RestoreSelectionListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final File sdPath;
	private final String[] backupFileNames;

	RestoreSelectionListener(Context context, File file, String[] fileNames) {
		this.context = context;
		sdPath = file;
		backupFileNames = fileNames;
	}

	public void onClick(final DialogInterface d, final int pos) {
		// restore database after confirmation
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.global_are_you_sure);
		b.setPositiveButton(R.string.global_yes,
				new RestoreConfirmListener(this, sdPath, backupFileNames, pos, context));
		b.setNeutralButton(R.string.global_cancel, new RestoreCancelListener(this));
		AlertDialog confirmation = b.create();
		confirmation.show();
	}
}
