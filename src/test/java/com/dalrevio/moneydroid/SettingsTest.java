/*
 * Opens the settings screen over the main screen and checks summaries, stored values and result
 * codes. It also checks how MoneyDroid reacts when those codes are handed back through
 * receiveResult. The tests read prefs, main and prefsIntent after openPrefs. Each preference is
 * changed with setValue or setChecked, and waitForLoad runs before the stored values, toasts or
 * result code are read.
 */
package com.dalrevio.moneydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.AccountActivity;
import com.dalrevio.moneydroid.activities.AccountListActivity;
import com.dalrevio.moneydroid.activities.CategoryActivity;
import com.dalrevio.moneydroid.activities.CategoryListActivity;
import com.dalrevio.moneydroid.activities.EvaluationActivity;
import com.dalrevio.moneydroid.activities.Preferences;
import com.dalrevio.moneydroid.util.MDLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/** The settings screen, its results on the main screen, the manage items, logs, hints and language */
public class SettingsTest extends SettingsTestBase {

	@Test
	public void settingsOpenWithSummariesAndMainFollowsTheirResults() {
		openPrefs();
		assertEquals("US dollar (USD)", prefs.findPreference("currency").getSummary());
		assertEquals("Back up every 7 days", prefs.findPreference("autosave_interval").getSummary());
		((ListPreference) prefs.findPreference("currency")).setValue("EUR");
		waitForLoad();
		assertEquals("Euro (EUR)", prefs.findPreference("currency").getSummary());
		// Changing the currency sets result code 1; once main receives it, the total is redrawn
		// with the euro sign.
		assertEquals(1, shadowOf(prefs).getResultCode());
		shadowOf(main).receiveResult(prefsIntent, 1, null);
		waitForLoad();
		assertTrue(text(main, R.id.main_total), text(main, R.id.main_total).contains("€"));

		((CheckBoxPreference) prefs.findPreference("balance_type_running_today")).setChecked(true);
		waitForLoad();
		// Ticking running today clears the month balance type, so only one type stays set.
		assertFalse(App.getPrefs().getBoolean("balance_type_month", true));
		// A balance type change sets code 3, and main answers it by finishing and starting an
		// ACTION_MAIN intent.
		assertEquals(3, shadowOf(prefs).getResultCode());
		shadowOf(main).receiveResult(prefsIntent, 3, null);
		assertTrue(main.isFinishing());
		assertEquals(Intent.ACTION_MAIN, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void evaluationOpensTheSettingsToo() {
		EvaluationActivity eval = Robolectric.buildActivity(EvaluationActivity.class).setup().get();
		shadowOf(eval).clickMenuItem(R.id.menu_preferences);
		assertEquals(Preferences.class.getName(), shadowOf(eval).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void balanceTypesKeepOneChecked() {
		openPrefs();
		// dialogsOnTap returns how many dialogs a single tap added, so the two taps are compared
		// by that difference, not by an absolute total.
		int asked = dialogsOnTap("remember_period");
		// Left and opened again, only the open screen answers a change and stores the type ticked
		prefsController.pause().stop().destroy();
		openPrefs();
		assertEquals(asked, dialogsOnTap("remember_period"));
		CheckBoxPreference runningMonth = (CheckBoxPreference) prefs.findPreference("balance_type_running_month");
		runningMonth.setChecked(true);
		waitForLoad();
		assertTrue(App.getPrefs().getBoolean("balance_type_running_month", false));
		assertFalse(App.getPrefs().getBoolean("balance_type_month", true));
		assertFalse(App.getPrefs().getBoolean("balance_type_running_today", true));
		// Unticking the only checked type is refused, and the box stays checked.
		runningMonth.setChecked(false);
		waitForLoad();
		assertTrue(runningMonth.isChecked());
	}

	private int dialogsOnTap(String key) {
		// Dialogs are counted before and after the click, so dialogs left over from earlier steps
		// do not affect the result.
		int before = ShadowDialog.getShownDialogs().size();
		click(key);
		return ShadowDialog.getShownDialogs().size() - before;
	}

	@Test
	public void accountAndCategoryItemsOpenTheirScreens() {
		openPrefs();
		// screens and keys are parallel arrays: index i pairs a preference key with the activity
		// it must start.
		Class<?>[] screens = {AccountActivity.class, AccountListActivity.class, CategoryActivity.class, CategoryListActivity.class};
		String[] keys = {"account_new", "accounts", "category_new", "categories"};
		for (int i = 0; i < keys.length; i++) {
			click(keys[i]);
			assertEquals(screens[i].getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void sendLogsSharesTheZippedLog() {
		openPrefs();
		click("send_logs");
		Intent chooser = shadowOf(prefs).getNextStartedActivity();
		// The share goes through a chooser whose EXTRA_INTENT holds the send intent, with the
		// files in EXTRA_STREAM.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertTrue(files.get(0).getPath().endsWith(".zip"));
		// The zip must exist at that path and must not be empty.
		assertTrue(new File(files.get(0).getPath()).length() > 0);
	}

	@Test
	public void deleteLogsEmptiesTheLogWithoutGetPro() {
		openPrefs();
		click("delete_logs");
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// The check requires only that the log be under 1000 bytes after the delete.
		assertTrue(MDLog.getLogFile().length() < 1000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void resetHintCounterGivesAllHintsBack() {
		App.getPrefs().edit().putInt("hint_counter", 24).commit();
		openPrefs();
		click("reset_hint_counter");
		assertEquals(0, App.getPrefs().getInt("hint_counter", -1));
		// The toast reports the 24 hints counted before the reset, while the stored counter drops
		// to 0.
		assertEquals("Hints left: 24", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void languageSwitchesAfterTheRestart() {
		// The default locale is saved here and restored in finally because the switch changes it
		// for the whole JVM.
		Locale before = Locale.getDefault();
		try {
			openPrefs();
			((ListPreference) prefs.findPreference("language")).setValue("de");
			((CheckBoxPreference) prefs.findPreference("use_custom_language")).setChecked(true);
			waitForLoad();
			assertEquals(prefs.getString(R.string.prefs_db_restore_restart), ShadowToast.getTextOfLatestToast());
			// Main receives whatever result code the language change set on prefs; it then
			// switches the default language to German and finishes.
			shadowOf(main).receiveResult(prefsIntent, shadowOf(prefs).getResultCode(), null);
			assertEquals("de", Locale.getDefault().getLanguage());
			assertTrue(main.isFinishing());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void upHandsTheChangesBackLikeBack() {
		openPrefs();
		((ListPreference) prefs.findPreference("currency")).setValue("EUR");
		waitForLoad();
		// android.R.id.home is the Up button, which must finish the screen with
		// RESULT_PREFS_CHANGED just as Back does.
		shadowOf(prefs).clickMenuItem(android.R.id.home);
		assertTrue(prefs.isFinishing());
		assertEquals(Preferences.RESULT_PREFS_CHANGED, shadowOf(prefs).getResultCode());
	}
}
