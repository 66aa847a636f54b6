/*
 * Opens the about, release-notes, manual, Get-Pro, feedback, hint and wait dialogs from the main
 * activity and checks their text, their buttons, and the intents or pages they lead to. Dialog
 * contents are read through SettingsTestBase helpers or by walking a dialog's view tree. Most
 * tests first dismiss the dialogs shown at start so that the newest dialog is the one under test.
 * Locale changes are undone in a finally block because the default locale is shared by the whole
 * JVM.
 */
package com.dalrevio.moneydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.MoneyDroid;
import com.dalrevio.moneydroid.dialogs.WaitDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/** About, release notes, manual, Get-Pro, feedback and hint dialogs */
public class DialogsTest extends SettingsTestBase {

	/**
	 * Depth-first search of the view tree for the first WebView. Returns null when there is none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	/** Opens the manual from the menu and returns the asset page it loads */
	private String openManual() throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_manual);
		assertTrue(dialogText().contains("Manual"));
		// The page is taken from the WebView's last loaded URL, because the dialog's text views do
		// not show it.
		String url = shadowOf(webView(dialog().getWindow().getDecorView())).getLastLoadedUrl();
		// Stripping the asset prefix turns the URL into an asset path, for example "manual.html".
		InputStream in = main.getAssets().open(url.replace("file:///android_asset/", ""));
		// The "\A" delimiter makes next() return the whole stream. Prefixing the URL lets a single
		// string check both the file name and its content.
		return url + new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void aboutShowsVersionAndReleaseNotesWithFeedback() {
		main = startMain();
		dismissDialogs();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		assertTrue(dialogText(), dialogText().contains("About MoneyDroid") && dialogText().contains("Version 1.0"));
		// Neutral on the about dialog opens the release notes. Positive there starts the feedback
		// mail checked below.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(dialogText().contains(main.getString(R.string.app_release_notes)));
		press(DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(main.getString(R.string.app_mail_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void manualShowsTheEnglishOrGermanPage() throws Exception {
		main = startMain();
		dismissDialogs();
		String page = openManual();
		assertTrue(page.startsWith("file:///android_asset/manual.html") && page.contains("<h2>Preferences</h2>"));
		Locale before = Locale.getDefault();
		try {
			// With a German default locale the manual must load the _de page and its German
			// heading.
			Locale.setDefault(Locale.GERMAN);
			page = openManual();
			assertTrue(page.startsWith("file:///android_asset/manual_de.html") && page.contains("<h2>Einstellungen</h2>"));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void getProDialogOpensTheManual() {
		main = startMain();
		dismissDialogs();
		// Import is a pro feature, so this menu item brings up the Get-Pro dialog.
		shadowOf(main).clickMenuItem(R.id.menu_importFile);
		assertTrue(dialogText().contains(main.getString(R.string.global_pro_needed)));
		press(DialogInterface.BUTTON_NEUTRAL);
		// Neutral on Get-Pro opens a dialog that holds a WebView, meaning the manual.
		assertTrue(webView(dialog().getWindow().getDecorView()) != null);
	}

	@Test
	public void returningAfterAMonthShowsAHintAndTheFeedbackDialog() {
		// Puts the last feedback check 31 days back, past a month, so the next return to the app
		// triggers the prompt.
		App.getPrefs().edit().putLong("feedback_last_check", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit();
		ActivityController<MoneyDroid> c = Robolectric.buildActivity(MoneyDroid.class).setup();
		waitForLoad();
		dismissDialogs();
		// Leaves and comes back to the same activity instead of starting a new one, so the return
		// path runs.
		c.pause().stop().restart().start().resume();
		waitForLoad();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The hint is the second-to-last dialog shown and the feedback dialog is the last.
		String hint = texts(shown.get(shown.size() - 2).getWindow().getDecorView()).toString();
		assertTrue(hint, hint.contains("Hint") && hint.contains("Hints left: "));
		assertTrue(dialogText().contains("Feedback") && dialogText().contains("Rate it in the store"));
	}

	@Test
	public void waitDialogShownAgainWithItsIdIsDismissedByIt() {
		main = startMain();
		dismissDialogs();
		// The same id is shown twice. The single dismiss below must close every dialog that was
		// opened under it.
		WaitDialog.show(main, null, 5);
		WaitDialog.show(main, null, 5);
		WaitDialog.dismiss(5);
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}
}
