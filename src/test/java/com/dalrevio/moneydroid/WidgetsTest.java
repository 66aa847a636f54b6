/*
 * Tests the home-screen widgets and the status-bar summary by writing entries and preferences
 * straight into the app, placing widgets through the shadowed AppWidgetManager, and reading back
 * their RemoteViews as text lists. Pro-gated preferences are first tapped to show that the Get-Pro
 * dialog appears, then their stored values are written directly so the code behind the check can
 * run. A widget refresh is either the APPWIDGET_UPDATE sent by createWidget, a
 * Widget2x1.ACTION_WIDGET_RECEIVER broadcast followed by idle(), or pausing MoneyDroid. The nested
 * shadow is registered through @Config, so provider-wide updates reach every widget placed here.
 */
package com.dalrevio.moneydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RemoteViews;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.MoneyDroid;
import com.dalrevio.moneydroid.activities.Preferences;
import com.dalrevio.moneydroid.views.StatusbarNotification;
import com.dalrevio.moneydroid.views.Widget2x1;
import com.dalrevio.moneydroid.views.Widget4x1;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Home-screen widgets and the status-bar summary, on entries made here (accounts: 1 Cash, 3 Bank).
 */
@Config(shadows = WidgetsTest.ShadowWidgets.class)
public class WidgetsTest extends AppTestBase {

	/** On a phone updateAppWidget(ComponentName, views) updates every placed widget of the provider */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Replaces each placed widget of the provider, one id at a time, so getViewFor(id)
			// returns the new views for both the 2x1 and the 4x1.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * JUnit builds a fresh instance for each test, so these fields are set up again every time;
	 * widgets is the shadow of the single AppWidgetManager of the application.
	 */
	final Context ctx = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));

	/**
	 * Writes only account, category, amount and time, and returns the id that insertItem gives the
	 * new row.
	 */
	static long addEntry(int accountId, int categoryId, long amount, long time) {
		ContentValues cv = new ContentValues();
		cv.put("account_id", accountId);
		cv.put("category_id", categoryId);
		cv.put("amount", amount);
		cv.put("time", time);
		return App.getDbHelper().insertItem(cv);
	}

	/** Taps the preference with this key in the list of the screen, or sub-screen, that holds it */
	static void tap(Preferences p, String key) {
		// A key found nowhere fails the test at once, instead of the test later reading a screen
		// that never changed.
		if (!tapIn(p.getPreferenceScreen(), key)) throw new AssertionError("no preference " + key);
		idle();
	}

	/**
	 * Searches depth-first through the root adapter of the screen and of every nested
	 * PreferenceScreen. The key is checked before descending, so a sub-screen whose own key
	 * matches is tapped itself. The view and id passed to onItemClick are null and 0; only the
	 * position is used to find the item.
	 */
	private static boolean tapIn(PreferenceScreen s, String key) {
		ListAdapter a = s.getRootAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
				s.onItemClick(null, null, i, 0);
				return true;
			}
			if (a.getItem(i) instanceof PreferenceScreen && tapIn((PreferenceScreen) a.getItem(i), key)) return true;
		}
		return false;
	}

	/** True if the Get-Pro dialog shows; closes it */
	static boolean proAsked() {
		boolean asked = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// |= keeps the result true once any dialog still showing holds the Get-Pro text; every
			// shown dialog is checked, because another dialog may have been opened later.
			asked |= d.isShowing() && texts(d.getWindow().getDecorView())
					.contains(d.getContext().getString(R.string.global_pro_needed));
		}
		// Dismisses the dialogs even when none asked for pro, so the next step starts with a clear
		// screen.
		dismissDialogs();
		return asked;
	}

	List<String> notificationTexts() {
		List<Notification> all = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Returns null when nothing has been posted. Otherwise it inflates the first
		// notification's content view into a throwaway FrameLayout so that its texts can be read.
		return all.isEmpty() ? null : texts(all.get(0).contentView.apply(ctx, new FrameLayout(ctx)));
	}

	String today() {
		// Uses the same date_format preference, with the same dd/MM/yyyy default, that the
		// widgets' date line is compared against.
		return new SimpleDateFormat(App.getPrefs().getString("date_format", "dd/MM/yyyy")).format(Calendar.getInstance().getTime());
	}

	@Test
	public void widgetsShowTheChosenAccountsAndOpenMoneyDroid() {
		startMain();
		dismissDialogs();
		long now = System.currentTimeMillis();
		addEntry(1, 1, -1234, now);
		addEntry(3, 1, 50000, now);
		// Tapping widget_account in a freshly built settings screen must stop at the pro check, so
		// the choice is stored by hand below.
		tap(Robolectric.buildActivity(Preferences.class).setup().get(), "widget_account");
		assertTrue(proAsked());
		// Behind the check the account dialog stores the choice so
		App.getPrefs().edit().putInt("custom_accounts_count", 1).putInt("custom_accounts0", 1)
				.putString("widget_account_name", "Cash").commit();

		// Placing a widget sends it APPWIDGET_UPDATE with its id
		int w2 = widgets.createWidget(Widget2x1.class, R.layout.widget2x1);
		int w4 = widgets.createWidget(Widget4x1.class, R.layout.widget4x1);
		// Confirms the database total of account 1 before the widgets are compared, so a wrong
		// widget text points at the widget code rather than the data.
		assertEquals(-1234, App.getDbHelper().getAccounts(new int[] { 1 }, null, true).get(0).getTotal());
		// Only Cash is chosen, so the widget shows the date, a total of -1234 cents as -$12.34,
		// and a single account row.
		assertEquals(Arrays.asList(today(), "-$12.34", "Cash:", "-$12.34"), texts(widgets.getViewFor(w2)));
		assertEquals(texts(widgets.getViewFor(w2)), texts(widgets.getViewFor(w4)));

		App.getPrefs().edit().putInt("custom_accounts_count", 0).commit();
		ctx.sendBroadcast(new Intent(Widget2x1.ACTION_WIDGET_RECEIVER));
		idle();
		// With no accounts chosen, every account is shown: the total is 50000 - 1234 = 48766
		// cents, shown as $487.66, followed by the three names and their amounts of $500.00,
		// -$12.34 and $0.00.
		assertEquals(Arrays.asList(today(), "$487.66", "Bank:", "Cash:", "Credit card:", "$500.00", "-$12.34", "$0.00"),
				texts(widgets.getViewFor(w4)));

		// Clicking the root of the 2x1 fires its pending intent; the next activity started from
		// the application must be MoneyDroid.
		widgets.getViewFor(w2).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MoneyDroid.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void widgetsHideTheRowsOfAccountsNoLongerChosen() {
		int w2 = widgets.createWidget(Widget2x1.class, R.layout.widget2x1);
		int w4 = widgets.createWidget(Widget4x1.class, R.layout.widget4x1);
		// Before any choice is made, the 4x1 has eight texts: the date, the total, three account
		// names and three amounts.
		assertEquals(8, texts(widgets.getViewFor(w4)).size());
		App.getPrefs().edit().putInt("custom_accounts_count", 1).putInt("custom_accounts0", 1).commit();
		ctx.sendBroadcast(new Intent(Widget2x1.ACTION_WIDGET_RECEIVER));
		idle();
		// No entries exist in this test, so both the total and the Cash row read $0.00. The 4x1
		// must then drop the rows of the accounts that are no longer chosen.
		assertEquals(Arrays.asList(today(), "$0.00", "Cash:", "$0.00"), texts(widgets.getViewFor(w2)));
		assertEquals(texts(widgets.getViewFor(w2)), texts(widgets.getViewFor(w4)));
	}

	@Test
	public void runningBalanceCountsEarlierMonths() {
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		addEntry(1, 1, 10000, lastMonth.getTimeInMillis());
		addEntry(1, 1, -2500, System.currentTimeMillis());
		App.getPrefs().edit().putInt("custom_accounts_count", 1).putInt("custom_accounts0", 1).commit();
		int w = widgets.createWidget(Widget2x1.class, R.layout.widget2x1);
		// Without the running balance, only this month counts: -2500 cents, shown as -$25.00.
		assertEquals("-$25.00", texts(widgets.getViewFor(w)).get(1));

		// widget_running_balance is pro: stored as the check box stores it behind the check
		App.getPrefs().edit().putBoolean("widget_running_balance", true).commit();
		ctx.sendBroadcast(new Intent(Widget2x1.ACTION_WIDGET_RECEIVER));
		idle();
		// With the running balance, last month's 10000 is added: 10000 - 2500 = 7500, shown as
		// $75.00.
		assertEquals("$75.00", texts(widgets.getViewFor(w)).get(1));
	}

	@Test
	public void leavingMoneyDroidRefreshesWidgetsAndStatusBar() {
		App.getPrefs().edit().putBoolean("show_status_bar", true).commit();
		int w2 = widgets.createWidget(Widget2x1.class, R.layout.widget2x1);
		int w4 = widgets.createWidget(Widget4x1.class, R.layout.widget4x1);
		ActivityController<MoneyDroid> main = Robolectric.buildActivity(MoneyDroid.class, new Intent(Intent.ACTION_MAIN)).setup();
		waitForLoad();
		dismissDialogs();
		long id = addEntry(1, 1, -1234, System.currentTimeMillis());
		// An entry written straight to the database does not refresh the widgets on its own.
		assertFalse(texts(widgets.getViewFor(w2)).contains("-$12.34"));

		// Pausing the main screen is the trigger under test; idle() lets the refresh that it posts
		// run.
		main.pause();
		idle();
		assertEquals(-1234, App.getDbHelper().getItem(id).getAmount());
		assertTrue(texts(widgets.getViewFor(w2)).contains("-$12.34"));
		assertTrue(texts(widgets.getViewFor(w4)).contains("-$12.34"));
		// The summary lists the account label, today in ISO 8601 form, the prediction label and
		// then the amounts, so the -1234 entry appears in several columns.
		assertEquals(Arrays.asList("All ", new SimpleDateFormat(ctx.getString(R.string.date_format_default_ISO8601))
				.format(Calendar.getInstance().getTime()), ctx.getString(R.string.notification_prediction),
				"$0.00", "-$12.34", "-$12.34", "-$12.34"), notificationTexts());
	}

	@Test
	public void statusBarIsProAndShowsTheMonthWithPrediction() {
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		tap(p, "show_status_bar");
		assertTrue(proAsked());
		// The default passed here is true, so the assertion passes only when false is stored; the
		// tap must not switch the summary on.
		assertFalse(App.getPrefs().getBoolean("show_status_bar", true));
		assertEquals(null, notificationTexts());

		// Behind the check the box stores show_status_bar, and the code posts the summary
		Calendar now = Calendar.getInstance();
		int predicted = App.getDbHelper().insertCategory("Lunch", 0, true, -1);
		// Spends 100 cents for each day of the month so far, a daily rate of exactly $1.
		addEntry(1, predicted, -100 * now.get(Calendar.DAY_OF_MONTH), now.getTimeInMillis());
		addEntry(3, App.getDbHelper().insertCategory("Bonus", 0, false, 1), 20000, now.getTimeInMillis());
		App.getPrefs().edit().putBoolean("widget_include_prediction", true).commit();
		new StatusbarNotification(p).updateNotification();
		// Texts 3 and 4 are the 20000 Bonus income, shown as $200.00, and the Lunch prediction,
		// which the test expects to be $1 for every day of the month; in a 30-day month that is
		// -$30.00.
		assertEquals(Arrays.asList("$200.00", "-$" + now.getActualMaximum(Calendar.DAY_OF_MONTH) + ".00"),
				notificationTexts().subList(3, 5));
		View view = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0).contentView.apply(ctx, new FrameLayout(ctx));
		// With widget_include_prediction true, the prediction icon must have been created from the
		// btn_on drawable.
		assertEquals(R.drawable.btn_on, shadowOf(((ImageView) view.findViewById(R.id.notification_prediction_iv)).getDrawable()).getCreatedFromResId());

		tap(p, "show_status_bar");
		assertTrue(proAsked());
		assertFalse(App.getPrefs().getBoolean("show_status_bar", true));
		// Tapping the preference again only shows the pro dialog again, so the summary is removed
		// directly, as the code behind the check would do.
		new StatusbarNotification(p).remove();
		assertEquals(null, notificationTexts());
	}
}
