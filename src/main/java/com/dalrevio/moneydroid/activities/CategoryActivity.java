/*
 * Edits one category: its name, prediction flag, color and default sign. With no intent extras it
 * starts a new category with a random opaque color and sign -1. With extras it loads the stored
 * category by id and fills the views from it. The color dialog and the sign button write straight
 * into the held category. submit checks the name and color, then inserts when the id is below 1
 * and updates otherwise, finishing with RESULT_OK only on success.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.dialogs.ColorPickerDialogCircle;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.T;

/**
 * Creates a category when started without extras and edits the stored one when extras are present.
 */
public class CategoryActivity extends Activity {

	private Context context;

	static final String tag = "CategoryActivity";

	/**
	 * Key under which submit returns the new category's name to the caller.
	 */
	static final String EXTRA_CATEGORY_NAME = "name";

	/**
	 * Key used both for the id passed in to edit and for the new id returned after an insert.
	 */
	static final String EXTRA_CATEGORY_ID = "id";

	public final static int REQUEST_CODE = 23;

	TextView color_tv;

	/** Internal object of Category data */
	private MDCategory category = new MDCategory();

	View.OnClickListener OnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// All four buttons share one listener and are told apart by view id.
			if (v.getId() == R.id.category_colorpicker_ib) {
				cpd_circle.show();
			} else if (v.getId() == R.id.category_sign_bt) {
				toggleSign();
			} else if (v.getId() == R.id.category_bt_ok) {
				submit();
			} else if (v.getId() == R.id.category_bt_cancel) {
				setResult(RESULT_CANCELED);
				finish();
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
		setContentView(R.layout.category);
		ImageButton ib = (ImageButton) findViewById(R.id.category_colorpicker_ib);
		ib.setOnClickListener(OnClickListener);
		// The dialog must exist before getIntentData runs, because getIntentData sets its initial
		// color.
		cpd_circle = new ColorPickerDialogCircle(this, Color.LTGRAY, new ColorPickerDialogCircle.OnColorSetListener() {

			@Override
			public void onColorSet(int color) {
				// Updates both the held category and the preview swatch.
				setCategoryColor(color);
			}
		});
		color_tv = (TextView) findViewById(R.id.category_color_tv);
		findViewById(R.id.category_sign_bt).setOnClickListener(OnClickListener);
		findViewById(R.id.category_bt_ok).setOnClickListener(OnClickListener);
		findViewById(R.id.category_bt_cancel).setOnClickListener(OnClickListener);
		// Must stay last: it uses cpd_circle and color_tv, which are set up above.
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

	public void setCategoryColor(int color) {
		// The category object and the swatch are kept in step here, so submit always reads the
		// shown color.
		category.setColor(color);
		color_tv.setBackgroundColor(color);
	}

	private void getIntentData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The loaded category replaces the default one and carries its stored id, which sends
			// submit down the update path.
			category = App.getDbHelper().getCategory(extras.getInt(EXTRA_CATEGORY_ID));
			((EditText) findViewById(R.id.category_et)).setText(category.getName());
			((CheckBox) findViewById(R.id.category_prediction_cb)).setChecked(category.isShowPrediction());
			setCategoryColor(category.getColor());
			setSign(category.getDefaultSign());
		} else {
			// Each channel is (int)(random * 255), so 0 to 254. Color.rgb makes the color fully
			// opaque, so it is never 0 and passes the check in submit.
			category.setColor(Color.rgb((int) (Math.random() * 255), (int) (Math.random() * 255),
					(int) (Math.random() * 255)));
			setCategoryColor(category.getColor());
			setSign(-1);
		}
		// Opens the picker on the current color rather than on the LTGRAY it was created with.
		cpd_circle.setInitColor(category.getColor());
	}

	/** Only a positive value selects "+". Zero and negatives select "-". */
	private void setSign(long sign) {
		// The sign is stored as exactly 1 or -1 whatever value comes in, so toggleSign's multiply
		// by -1 always alternates.
		Button bt = (Button) findViewById(R.id.category_sign_bt);
		if (sign > 0) {
			category.setDefaultSign(1);
			bt.setText("+");
			// green
			bt.setTextColor(MDC.GREEN);
		} else {
			category.setDefaultSign(-1);
			bt.setText("-");
			// red
			bt.setTextColor(Color.RED);
		}
	}

	private void toggleSign() {
		// Example: a stored sign of 1 becomes -1 and shows "-". Because setSign stores only 1 or
		// -1, this never receives 0.
		setSign(category.getDefaultSign() * -1);
	}

	private void submit() {
		String name = ((EditText) findViewById(R.id.category_et)).getText().toString();
		boolean prediction = ((CheckBox) findViewById(R.id.category_prediction_cb)).isChecked();
		// Color 0 is refused alongside an empty name.
		if (name.length() == 0 || category.getColor() == 0) {
			T.Toast(context, R.string.category_values_missing, false);
			return;
		}
		// An id below 1 is treated as a category not yet stored.
		if (category.getId() < 1) {
			int id = App.getDbHelper().insertCategory(name, category.getColor(), prediction, category.getDefaultSign());
			// insertCategory reports failure with -1. The screen then stays open so the user can
			// retry.
			if (id != -1) {
				T.Toast(context, R.string.category_added, false);
				Intent intent = new Intent();
				intent.putExtra(EXTRA_CATEGORY_NAME, name);
				// The returned name and new id let the caller refer to the category just created.
				intent.putExtra(EXTRA_CATEGORY_ID, id);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				T.Toast(context, R.string.category_adding_failed, true);
			}
		} else {
			// Only name and prediction are copied here. The color and sign were already written
			// into category by setCategoryColor and setSign.
			category.setName(name);
			category.setShowPrediction(prediction);
			if (App.getDbHelper().updateCategory(category)) {
				T.Toast(context, R.string.category_altered, false);
				setResult(RESULT_OK);
				finish();
			} else {
				T.Toast(context, R.string.category_update_failed, true);
			}
		}
	}

}
