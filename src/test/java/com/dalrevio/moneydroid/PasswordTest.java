/*
 * Checks the password preference and the lock it places on MoneyDroid. The setting itself opens
 * the Get Pro prompt, so the test shows PasswordDialog directly. A stored password makes the main
 * screen ask for it when it starts, ask again after a wrong entry, let the user in after the right
 * one, and finish on cancel. Preferences are written straight into App.getPrefs before the
 * activity is built.
 */
package com.dalrevio.moneydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.MoneyDroid;
import com.dalrevio.moneydroid.dialogs.PasswordDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The password setting and the lock it puts on the main screen */
public class PasswordTest extends SettingsTestBase {

	/**
	 * Writes into the field of whatever dialog() currently returns, which after a failed attempt
	 * is the newly opened dialog.
	 */
	private static void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	@Test
	public void passwordSettingIsProAndStoresAMatchingPassword() {
		openPrefs();
		click("password");
		assertGetPro();
		// behind the check
		new PasswordDialog(prefs, true, null).show();
		type(R.id.password1_et, "1234");
		type(R.id.password2_et, "123");
		// While the two entries differ, the positive button stays disabled.
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		type(R.id.password2_et, "1234");
		press(DialogInterface.BUTTON_POSITIVE);
		// The password is stored as typed, under the key password_string.
		assertEquals("1234", App.getPrefs().getString("password_string", ""));
		assertEquals(prefs.getString(R.string.prefs_password_hint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mainAsksForThePasswordUntilItIsRight() {
		// Setting password to true and storing a password string turn the lock on before
		// MoneyDroid is built.
		App.getPrefs().edit().putBoolean("password", true).putString("password_string", "1234").putInt("version_code", 1).commit();
		ActivityController<MoneyDroid> c = Robolectric.buildActivity(MoneyDroid.class).setup();
		waitForLoad();
		AlertDialog asked = dialog();
		assertTrue(dialogText().contains("Password"));
		type(R.id.password1_et, "0000");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		// A wrong password shows Failed and opens a new dialog instead of reusing the old one.
		assertNotSame(asked, dialog());
		assertTrue(dialog().isShowing());
		type(R.id.password1_et, "1234");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		assertFalse(c.get().isFinishing());
		AlertDialog last = dialog();
		// After recreate, the latest dialog is still the one closed earlier, so an unlocked screen
		// does not ask again.
		c.recreate();
		waitForLoad();
		assertSame(last, dialog());
	}

	@Test
	public void cancelLeavesTheApp() {
		App.getPrefs().edit().putBoolean("password", true).putString("password_string", "1234").putInt("version_code", 1).commit();
		MoneyDroid main = Robolectric.buildActivity(MoneyDroid.class).setup().get();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}
}
