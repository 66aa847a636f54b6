/*
 * Inserts a repeating cycle into the Cycles table on a background thread, then writes its
 * generated Items rows while a horizontal progress dialog is shown. The caller passes one
 * ContentValues array holding form, cycle and an optional second row. doInBackground hands them to
 * addCycleToTable, which stamps times, inserts the cycle and, for each repeat, either scales the
 * amount to one rate step or splits it over several. onPreExecute shows the dialog,
 * onProgressUpdate moves it, and onPostExecute dismisses it and notifies the public observable.
 */
package com.dalrevio.moneydroid.db.util;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.util.MDLog;

import java.util.Calendar;

public class InsertCycleTask extends AsyncTask<ContentValues[], Integer, Long> {
	private static final String tag = InsertCycleTask.class.getSimpleName();
	public static final int INVALID_ID = -1;

	private SQLiteDatabase mDb;

	private Context mContext;
	private ProgressDialog pd;
	public InsertCycleTaskObservable observable;

	public InsertCycleTask(Context c, SQLiteDatabase db) {
		observable = new InsertCycleTaskObservable();
		mContext = c;
		mDb = db;
		pd = new ProgressDialog(c);
	}

	/**
	 * Reads time, category_id, account_id, amount, payee and optional is_transfer from cv_form,
	 * and period and rate amounts, units (Calendar field constants for Calendar.add) and repeat
	 * from cv_cycle, which gets its timestamps written in place.
	 */
	private long addCycleToTable(ContentValues cv_form, ContentValues cv_cycle,
			ContentValues cv_to) {
		long cycleId = INVALID_ID;
		// Any exception in here, such as a missing key unboxed into an int or a bad Calendar
		// field, ends in INVALID_ID.
		try {
			Calendar now = Calendar.getInstance();
			long _now = now.getTimeInMillis();
			cv_cycle.put("created", _now);
			cv_cycle.put("modified", _now);
			cv_cycle.put("started", cv_form.getAsLong("time"));

			cycleId = mDb.insert("Cycles", "", cv_cycle);

			// SQLiteDatabase.insert returns -1 on failure, so entries are generated only for a
			// real row id.
			if (cycleId >= 1) {
				int p_amount = cv_cycle.getAsInteger("period_amount");
				int p_unit = cv_cycle.getAsInteger("period_unit");
				int rp_amount = cv_cycle.getAsInteger("rate_period_amount");
				int rp_unit = cv_cycle.getAsInteger("rate_period_unit");
				int repeat = cv_cycle.getAsInteger("repeat");

				Calendar dueDate = Calendar.getInstance();
				Calendar cRate = Calendar.getInstance();
				Calendar nextDue = Calendar.getInstance();

				dueDate
						.setTimeInMillis(cv_form.getAsLong("time"));
				cRate = (Calendar) dueDate.clone();
				nextDue = (Calendar) dueDate.clone();
				nextDue.add(p_unit, p_amount);
				Calendar lastDue = (Calendar) dueDate.clone();

				int categoryId = cv_form.getAsInteger("category_id");
				int accountId = cv_form.getAsInteger("account_id");
				float amount = cv_form.getAsInteger("amount");
				int isTransfer = 0;
				// A missing is_transfer unboxes null and throws; the catch logs it and keeps 0.
				try {
					isTransfer = cv_form
							.getAsInteger("is_transfer");
				} catch (Exception e) {
					MDLog
							.e(tag,
									"cycle: transfer DbConst.ID not present");
				}

				ContentValues cv_gen = new ContentValues();
				cv_gen.put("cycle_id", cycleId);
				cv_gen.put("category_id", categoryId);
				cv_gen.put("account_id", accountId);
				cv_gen.put("payee", cv_form
						.getAsString("payee"));
				cv_gen.put("is_transfer", isTransfer);
				cv_gen.put("created", _now);
				cv_gen.put("modified", _now);

				String rateNumberString = "";
				int rateNumber = 1;
				int rateCount;
				String repeatNumberString = "";
				int entries = 0;
				// Periods and rate steps that nextDue lies past the start
				int periods = 1, rateSteps = 0;
				int expectedEntryCount;
				int rateAmount;
				int sign = 1;
				if (amount < 0)
					sign = -1;
				// The sign is kept apart so the rounding below works on the magnitude and each
				// entry gets the original sign back.
				amount = Math.abs(amount);

				for (int i = 1; i <= repeat; i++) {
					float period = nextDue.getTimeInMillis()
							- lastDue.getTimeInMillis();
					// A copy steps forward to measure one rate step from lastDue, so cRate still holds
					// the next entry date; stepping back would clamp a 31st to an earlier day.
					Calendar rateEnd = (Calendar) cRate.clone();
					rateEnd.add(rp_unit, rp_amount);
					float ratePeriod = rateEnd.getTimeInMillis()
							- lastDue.getTimeInMillis();

					// A period shorter than one rate step gives one entry per repeat, scaled by
					// the ratio, e.g. a 7-day period against a 31-day rate step gives x = 4.43,
					// and an amount of 100 becomes 442.
					if (period < ratePeriod) {
						rateCount = 1;
						float x = ratePeriod / period;
						MDLog.d(tag, "factor: " + x);
						rateAmount = sign * (int) (amount * x);
						expectedEntryCount = repeat;
						if (repeat > 1) {
							repeatNumberString = "#" + i + "/" + repeat;
						}
					} else {
						// Otherwise the period is split into rounded rate steps, e.g. a year from
						// 1 January against a month step is 365 / 31 + 0.5 = 12 rates, and 1200
						// becomes 12 entries of 100.
						rateCount = (int) (period / ratePeriod + 0.5f);
						rateAmount = sign * (int) (amount / rateCount + 0.5f);
						expectedEntryCount = repeat * rateCount;
						rateNumber = 1;
						rateNumberString = "";
					}
					for (int j = 0; j < rateCount; j++) {
						cv_gen = new ContentValues(cv_gen);
						if (rateCount > 1)
							rateNumberString = "Rate " + rateNumber + "/"
									+ rateCount;
						if (repeat > 1)
							repeatNumberString = "#" + i + "/" + repeat;
						String space = (repeat > 1 && rateCount > 1) ? " - "
								: "";
						cv_gen.put("note", repeatNumberString
								+ space + rateNumberString);
						cv_gen.put("time", cRate
								.getTimeInMillis());
						cv_gen.put("amount", rateAmount);
						mDb.insert("Items", "", cv_gen);

						// When a second row is given, each entry gets a matching row under the
						// same cycle id, note and time but with the positive amount.
						if (null != cv_to) {
							cv_to.put("cycle_id", cycleId);
							cv_to.put("note", repeatNumberString
									+ space + rateNumberString);
							cv_to.put("time", cRate
									.getTimeInMillis());
							cv_to.put("amount", Math
									.abs(rateAmount));
							mDb.insert("Items", "", cv_to);
						}

						// Each date is counted from the start, as nextDue below, so a day clamped in
						// a short month (31st to 28th) does not carry over to the next entries.
						cRate = (Calendar) dueDate.clone();
						cRate.add(rp_unit, rp_amount * (entries + 1));
						rateNumber++;
						entries++;
						// Percent of expectedEntryCount done; in the scaled branch that count is
						// repeat, in the split branch repeat times rateCount.
						publishProgress(entries * 100 / expectedEntryCount);
					}
					lastDue = (Calendar) cRate.clone();
					if (period < ratePeriod)
						rateSteps++;
					else
						periods++;
					nextDue = (Calendar) dueDate.clone();
					nextDue.add(p_unit, p_amount * periods);
					nextDue.add(rp_unit, rp_amount * rateSteps);
				}
				publishProgress(100);
				pd.setProgress(100);
			} else {
				cycleId = INVALID_ID;
			}
		} catch (IllegalArgumentException iae) {
			MDLog.e(tag, "cycle table: IllegalArgumentException "
					+ iae.getMessage());
			cycleId = INVALID_ID;
		} catch (Exception e) {
			MDLog.e(tag, "cycle table: Exception " + e.getMessage());
			e.printStackTrace();
			cycleId = INVALID_ID;
		}
		return cycleId;
	}

	@Override
	protected Long doInBackground(ContentValues[]... values) {
		// Only the first array is used: index 0 form, 1 cycle, 2 optional second row, which may be
		// null.
		return addCycleToTable(values[0][0], values[0][1], values[0][2]);
	}

	@Override
	protected void onPostExecute(Long result) {
		try {
			pd.dismiss();
			// Observers get true whether the returned id is valid or INVALID_ID.
			observable.setValue(true);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(false);
		pd.setTitle(R.string.form_inserting_cycle);
		pd.setMessage(mContext.getString(R.string.form_please_wait));
		pd.show();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		pd.setProgress(progress[0]);
	}
}
