/*
 * Groups three callback interfaces: one method per balance type, a dialog result carrying its id
 * and selected option, and a finished file operation.
 */
package com.dalrevio.moneydroid.util;

import java.io.File;
import java.util.Calendar;

public class Listeners {

	public static interface BalanceType {
		public void is1MonthBalance(int[] balanceDate);

		public void is2TodayRunningBalance();

		public void is3MonthRunningBalance(Calendar newBalanceDate);
	}

	public static interface OnDialogFinishedListener {
		public void OnDialogFinished(int dialogId, String selectedOption);

	}

	public interface OnFileOperationFinishedListener {
		public void OnOperationFinished(File f);
	}

}
