/*
 * Edits a single account: it either loads an existing account by the id extra or starts a blank
 * one with a random color, and on save it inserts or updates through the shared DbHelper. The
 * circle color picker writes each chosen color into the held MDAccount and the swatch, so on
 * submit the color comes from the held account, while name, description and QIF type are read
 * fresh from the views. Success finishes with RESULT_OK; the cancel item and Up finish with
 * RESULT_CANCELED.
 */
package com.dalrevio.moneydroid.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.dialogs.ColorPickerDialogCircle;
import com.dalrevio.moneydroid.util.T;

public class AccountActivity extends Activity {

	private Context context;

	static final String tag = "AccountActivity";

	static final String EXTRA_ACCOUNT_NAME = "name";

	static final String EXTRA_ACCOUNT_ID = "id";

	static final String EXTRA_ACCOUNT_COLOR = "color";

	static final String EXTRA_ACCOUNT_DESCRIPTION = "desc";

	public static final String COLOR_PICKER_CIRCLE = "circle";

	public static final String COLOR_PICKER_RECT = "rect";

	/**
	 * AccountListActivity matches this code in onActivityResult and reloads its list on RESULT_OK.
	 */
	public final static int REQUEST_CODE = 28;

	TextView color_tv;

	/** Internal object of Account data */
	private MDAccount account = new MDAccount();

	View.OnClickListener OnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.account_colorpicker_ib) {
				cpd_circle.show();
			}
		}
	};

	/** Color picker dialog */
	ColorPickerDialogCircle cpd_circle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.account);
		ImageButton ib = (ImageButton) findViewById(R.id.account_colorpicker_ib);
		ib.setOnClickListener(OnClickListener);
		// The light gray start color is replaced in getIntentData; each color the user picks goes
		// through setAccountColor.
		cpd_circle = new ColorPickerDialogCircle(this, Color.LTGRAY, new ColorPickerDialogCircle.OnColorSetListener() {

			@Override
			public void onColorSet(int color) {
				setAccountColor(color);
			}
		});
		color_tv = (TextView) findViewById(R.id.account_color_tv);
		Button bt_ok = (Button) findViewById(R.id.account_bt_ok);
		bt_ok.setOnClickListener(OnClickListener);
		Button bt_cancel = (Button) findViewById(R.id.account_bt_cancel);
		bt_cancel.setOnClickListener(OnClickListener);
		// Must run after cpd_circle and color_tv exist, because it sets the swatch and the
		// picker's initial color.
		getIntentData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_save_cancel, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			submit();
		} else if (item.getItemId() == R.id.menu_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}

	public void setAccountColor(int color) {
		account.setColor(color);
		color_tv.setBackgroundColor(color);
	}

	private void addAccount() {
		EditText accountEt = (EditText) findViewById(R.id.account_et);
		EditText descriptionEt = (EditText) findViewById(R.id.account_description_et);
		String name = accountEt.getText().toString();
		String description = descriptionEt.getText().toString();

		// An empty name or a color of 0 shows the missing-values toast instead of inserting;
		// Color.rgb sets alpha to 255, so a color built that way is never 0.
		if (name.length() > 0 && account.getColor() != 0) {
			MDAccount a = new MDAccount();
			a.setName(name);
			a.setDescription(description);
			a.setQifType(getQifType());
			a.setColor(account.getColor());
			// insertAccount reports failure as -1; any other value is the new row id, returned to
			// the caller as a long extra with the name.
			long id = App.getDbHelper().insertAccount(a);

			if (id != -1) {
				T.Toast(context, R.string.account_added, false);
				Intent intent = new Intent();
				intent.putExtra(EXTRA_ACCOUNT_NAME, name);
				intent.putExtra(EXTRA_ACCOUNT_ID, id);
				setResult(RESULT_OK, intent);
				finish();

			} else {
				T.Toast(context, R.string.account_adding_failed, true);
			}
		} else {
			T.Toast(context, R.string.account_values_missing, false);
		}
	}

	private void getIntentData() {
		Bundle extras = getIntent().getExtras();
		// Any extras bundle is read as editing: the account is fetched by the int id extra,
		// replacing the blank one, and the fields are filled from it.
		if (extras != null) {
			account = App.getDbHelper().getAccount(extras.getInt(EXTRA_ACCOUNT_ID));
			EditText et = (EditText) findViewById(R.id.account_et);
			et.setText(account.getName());
			EditText et1 = (EditText) findViewById(R.id.account_description_et);
			et1.setText(account.getDescription());
			// The color extra overwrites the loaded account's color, so the swatch and the
			// picker's initial color on the next line both use the extra.
			setAccountColor(extras.getInt(EXTRA_ACCOUNT_COLOR));
			cpd_circle.setInitColor(account.getColor());
			Spinner sp_qif = (Spinner) findViewById(R.id.account_qifType_sp);
			String[] types = context.getResources().getStringArray(R.array.qif_type_values);
			// Each index is selected in turn until the match; with no match the last entry stays
			// selected, e.g. three types and none equal leaves index 2.
			for (int i = 0; i < types.length; i++) {
				sp_qif.setSelection(i, true);
				if (types[i].equals(account.getQifType())) {
					break; // stop at the account's QIF type
				}
			}
		} else {
			// Each channel is (int)(random * 255), in 0..254, so a new account gets an opaque
			// random color.
			account.setColor(Color.rgb((int) (Math.random() * 255), (int) (Math.random() * 255),
					(int) (Math.random() * 255)));
			setAccountColor(account.getColor());
			cpd_circle.setInitColor(account.getColor());
		}
	}

	/**
	 * The spinner position indexes qif_type_values directly, so the spinner's entries and that
	 * array must line up one for one.
	 */
	private String getQifType() {
		return getResources().getStringArray(R.array.qif_type_values)[((Spinner) findViewById(R.id.account_qifType_sp))
				.getSelectedItemPosition()];
	}

	private void submit() {

		// An id below 1 means no row was loaded, so the account is inserted; otherwise the loaded
		// row is updated.
		if (account.getId() < 1) {
			addAccount();
		} else {
			updateAccount();
		}
	}

	private void updateAccount() {
		EditText accountEt = (EditText) findViewById(R.id.account_et);
		EditText descriptionEt = (EditText) findViewById(R.id.account_description_et);
		String name = accountEt.getText().toString();
		String desc = descriptionEt.getText().toString();
		if (name.length() > 0 && account.getColor() != 0) {
			// Updates the loaded id with the held color, which the picker may have changed, plus
			// the name, description and QIF type now in the views.
			if (App.getDbHelper().updateAccount(account.getId(), name, account.getColor(), desc,
					getQifType())) {
				T.Toast(context, R.string.account_altered, false);
				setResult(RESULT_OK);
				finish();
			} else {
				T.Toast(context, R.string.account_update_failed, true);
			}
		} else {
			T.Toast(context, R.string.account_values_missing, false);
		}
	}

}
