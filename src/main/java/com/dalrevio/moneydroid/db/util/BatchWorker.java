/*
 * Runs bulk delete and bulk update on rows chosen by id through the app-wide DbHelper from App,
 * then tells the user with a toast. delete relies on removeItemsFromTable and reports the count it
 * returns. update builds one id filter joined with OR and switches to one update per id when that
 * filter gets long.
 */
package com.dalrevio.moneydroid.db.util;

import android.content.ContentValues;
import android.content.Context;
import android.widget.Toast;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.db.DbHelper;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.T;

import java.util.ArrayList;
import java.util.List;

public class BatchWorker {

	private static final String tag = BatchWorker.class.getSimpleName();

	/**
	 * The count returned by removeItemsFromTable is put into the localized message, which is
	 * logged and then shown through T.Toast.
	 */
	public static void delete(Context context, ArrayList<Integer> Ids) {

		String msg = String.format(
				context.getString(R.string.main_batch_x_deleted),
				App.getDbHelper().removeItemsFromTable(Ids));

		MDLog.i(tag, msg);
		T.Toast(context, msg, true);
	};

	public static void update(Context context, List<Integer> IDs,
			ContentValues cv) {

		// Null arguments or an empty id list end the call before any database work. The failure
		// toast appears only when a context exists to show it.
		if (context == null || IDs == null || cv == null || IDs.size() < 1) {
			MDLog.e(tag, "update(): invalid argument passed");
			if (context != null) {
				Toast.makeText(context, R.string.global_failed, Toast.LENGTH_LONG)
						.show();
			}

			return;
		}

		DbHelper dbH = App.getDbHelper();

		// For IDs [3, 7] the loop below builds "id='3' OR id='7'".
		StringBuilder where = new StringBuilder();
		where.append("id").append("=").append("\'")
				.append(IDs.get(0)).append("\'");

		for (int i = 1; i < IDs.size(); i++) {

			where.append(" OR ")
					.append("id")
					.append("=")
					.append("\'")
					.append(IDs.get(i))
					.append("\'");
		}

		String str_where = where.toString();

		// A filter of 900 characters or more is replaced by one update per id, each filtered by
		// "id = N".
		if (str_where.length() < 900) {
			// do only one query
			dbH.updateItem(cv, where.toString(), null);
		} else {
			// separately update each item
			for (Integer id : IDs) {
				dbH.updateItem(
						cv,
						String.format("%s = %d",
								"id", id), null);
			}
		}

		// The done toast appears whatever the updates did, since the results of updateItem are not
		// read.
		Toast.makeText(context, R.string.global_done, Toast.LENGTH_LONG)
				.show();
	}
}
