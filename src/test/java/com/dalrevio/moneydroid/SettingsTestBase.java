package com.dalrevio.moneydroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.Preference;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.MoneyDroid;
import com.dalrevio.moneydroid.activities.Preferences;
import com.dalrevio.moneydroid.beans.Item;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The main screen and the settings screen opened from its menu, with the settings' dialogs */
public abstract class SettingsTestBase extends AppTestBase {

	protected MoneyDroid main;
	protected Preferences prefs;
	protected Intent prefsIntent;
	protected ActivityController<Preferences> prefsController;

	/** Starts the app and opens the settings from the menu as a user does */
	protected Preferences openPrefs() {
		main = startMain();
		dismissDialogs();
		shadowOf(main).clickMenuItem(R.id.menu_preferences);
		prefsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		prefsController = Robolectric.buildActivity(Preferences.class, prefsIntent).setup();
		prefs = prefsController.get();
		waitForLoad();
		return prefs;
	}

	/** A tap on the preference with this key */
	protected void click(String key) {
		Preference p = prefs.findPreference(key);
		p.performClick(prefs.getPreferenceScreen());
		waitForLoad();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String dialogText() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the latest dialog */
	protected static void press(int which) {
		dialog().getButton(which).performClick();
		waitForLoad();
	}

	protected static void assertGetPro() {
		assertTrue(dialogText(), dialogText().contains(RuntimeEnvironment.getApplication().getString(R.string.global_pro_needed)));
		dismissDialogs();
	}

	/** An entry of today in the first account and category */
	protected static void addEntry(String note, int cents) {
		addEntry(note, cents, 0);
	}

	/** An entry of today in the account at this place of the account list, first category */
	protected static void addEntry(String note, int cents, int account) {
		ContentValues cv = new ContentValues();
		cv.put("note", note);
		cv.put("payee", "");
		cv.put("amount", cents);
		cv.put("time", System.currentTimeMillis());
		cv.put("account_id", App.getDbHelper().getAccounts(null, null, false).get(account).getId());
		cv.put("category_id", App.getDbHelper().getCategories(false).get(0).getId());
		App.getDbHelper().insertItem(cv);
	}

	protected static List<String> notes() {
		List<String> out = new ArrayList<String>();
		for (Item i : App.getDbHelper().getItems()) out.add(i.getNote());
		return out;
	}
}
