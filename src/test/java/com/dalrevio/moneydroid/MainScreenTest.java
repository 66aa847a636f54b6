/*
 * Starts whichever activity the package's launch intent names and checks the first-start state of
 * an empty database. The welcome and about dialogs must be open. After they are dismissed, the
 * main screen must show one navigation item, zero in, out and total amounts, and no list rows.
 */
package com.dalrevio.moneydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.dalrevio.android.moneydroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends AppTestBase {

	@Test
	public void launcherShowsFirstStartDialogsThenAnEmptyMonthList() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The launcher activity is resolved through the package manager instead of being named, so
		// the test follows whichever class is registered to launch the app.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		waitForLoad();
		List<String> dialogs = new ArrayList<String>();
		// Only dialogs still showing are collected. Each is flattened to its visible texts so both
		// titles can be matched as substrings of the joined list, which also serves as the failure
		// message.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) dialogs.add(texts(d.getWindow().getDecorView()).toString());
		}
		assertTrue(dialogs.toString(), dialogs.toString().contains("Welcome to MoneyDroid"));
		assertTrue(dialogs.toString(), dialogs.toString().contains("About MoneyDroid"));
		dismissDialogs();
		assertEquals(1, a.getActionBar().getNavigationItemCount());
		assertTrue(texts(a.getWindow().getDecorView()).contains("All entries"));
		assertEquals("$0.00", text(a, R.id.main_in));
		assertEquals("$0.00", text(a, R.id.main_out));
		// Only the total's text is trimmed, so surrounding whitespace in that field does not fail
		// the comparison.
		assertEquals("$0.00", text(a, R.id.main_total).trim());
		assertEquals(0, ((ListView) a.findViewById(R.id.main_items_lv)).getCount());
	}
}
