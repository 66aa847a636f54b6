/*
 * Cancel button of the restore confirmation: it only dismisses the dialog and keeps a reference to
 * the selecting listener.
 */
package com.dalrevio.moneydroid.db.util;

import android.content.DialogInterface;

class RestoreCancelListener implements DialogInterface.OnClickListener {
	final RestoreSelectionListener outerListener;

	RestoreCancelListener(RestoreSelectionListener o) {
		outerListener = o;
	}

	public void onClick(DialogInterface d, int arg1) {
		d.dismiss();
	}
}
