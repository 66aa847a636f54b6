/*
 * Drives the Dropbox part of the Preferences screen under Robolectric against a fresh temporary
 * MoneyDroidApp folder. Before the activity is built, the folder is set as a system property, and
 * the property is cleared after each test. The account name, the space figures and the backup
 * listing the screen shows can then be checked against real files. logIn is the shared step: it
 * confirms the Pro prompt, then does by reflection what the gated tap does, and runs a
 * pause/resume cycle. remoteBackups polls that folder's Backups directory for uploaded zips, and
 * restores are followed through FileExplorerActivity and its result.
 */
package com.dalrevio.moneydroid;

import static com.dalrevio.moneydroid.WidgetsTest.addEntry;
import static com.dalrevio.moneydroid.WidgetsTest.proAsked;
import static com.dalrevio.moneydroid.WidgetsTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.FileExplorerActivity;
import com.dalrevio.moneydroid.activities.Preferences;
import com.dalrevio.moneydroid.db.FileManager;
import com.dalrevio.moneydroid.db.util.DropboxUtil;
import com.dalrevio.moneydroid.util.MDC;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Dropbox from the settings, against the stand-in whose app folder is a temporary directory.
 */
public class DropboxTest extends AppTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Root whose name the screen is expected to show as the account name and whose total space it
	 * shows as the maximum.
	 */
	File folder;
	ActivityController<Preferences> settings;
	Preferences p;

	@Before
	public void openSettings() throws Exception {
		folder = tmp.newFolder("MoneyDroidApp");
		// Set before buildActivity so the screen is created with this root already in place.
		System.setProperty("dropbox.stub.root", folder.getPath());
		settings = Robolectric.buildActivity(Preferences.class).setup();
		p = settings.get();
	}

	@After
	public void dropRoot() {
		// Clearing the property stops a later test in the same JVM from seeing a root that
		// TemporaryFolder has already deleted.
		System.clearProperty("dropbox.stub.root");
	}

	/**
	 * dropbox_login is pro: the tap asks for Pro. Behind the check the code sets mUseDropbox and
	 * calls logIn(); on the return from the sign-in Preferences.onResume finishes it.
	 */
	void logIn() throws Exception {
		tap(p, "dropbox_login");
		assertTrue(proAsked());
		// getDeclaredField finds only fields declared on Preferences itself, and setAccessible
		// lifts the private access so the flag can be set from here.
		Field useDropbox = Preferences.class.getDeclaredField("mUseDropbox");
		useDropbox.setAccessible(true);
		useDropbox.set(p, true);
		DropboxUtil.getInstance(p).logIn();
		settings.pause().resume();
		// Lets the work started on resume post its results, so callers can assert on summaries as
		// soon as logIn returns.
		waitForLoad();
	}

	String summary(String key) {
		// String.valueOf turns a null summary into the text "null" instead of throwing, so a
		// missing summary still shows up in an assertion message.
		return String.valueOf(p.findPreference(key).getSummary());
	}

	/** The backups in the app folder's Backups/, after waiting up to tries half-seconds for one */
	File[] remoteBackups(int tries) {
		// Only the name of the local backup directory is reused, so the remote path is the root
		// plus that name, the same Backups folder that logInShowsTheAccountOfTheFolder fills.
		File backups = new File(folder, FileManager.getBackupPathFile().getName());
		FilenameFilter zips = (dir, name) -> name.endsWith(".db.zip");
		// Loops while the directory is missing (list gives null) or holds no zip, at most tries
		// times; with tries 0 the loop is skipped, which backupSqlUploadsOnlyWhileLoggedIn uses to
		// check at once that nothing arrived.
		for (int i = 0; i < tries && (backups.list(zips) == null || backups.list(zips).length == 0); i++) {
			waitForLoad();
		}
		// Runs even when a zip was found straight away or the loop was skipped, so every call
		// waits at least once.
		waitForLoad();
		// A missing directory gives an empty array rather than null, so callers can index and
		// count directly.
		return backups.listFiles(zips) == null ? new File[0] : backups.listFiles(zips);
	}

	@Test
	public void logInShowsTheAccountOfTheFolder() throws Exception {
		// newFolder with two names creates Backups inside MoneyDroidApp; the file's 2048 bytes are
		// its only content, so used space must read as 2048 bytes formatted.
		Files.write(new File(tmp.newFolder("MoneyDroidApp", "Backups"), "old.db.zip").toPath(), new byte[2048]);
		logIn();
		// No toast means signing in produced no message.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertFalse(App.getPrefs().getString("dropbox_pref_token_key", "").isEmpty());
		assertFalse(App.getPrefs().getString("dropbox_pref_token_secret", "").isEmpty());
		assertEquals(p.getString(R.string.prefs_dropbox_loggedin_title), p.findPreference("dropbox_login").getTitle());
		assertEquals(folder.getName(), summary("dropbox_account_name"));
		// getTotalSpace is the size of the partition that holds the temporary folder.
		assertEquals(MDC.humanReadableByteCount(folder.getTotalSpace(), false), summary("dropbox_max_space"));
		assertEquals(MDC.humanReadableByteCount(2048, false), summary("dropbox_used_space"));
		assertTrue(p.findPreference("dropbox_backup").isEnabled());
		assertTrue(p.findPreference("dropbox_restore").isEnabled());
	}

	@Test
	public void backupLandsInTheFolder() throws Exception {
		logIn();
		tap(p, "dropbox_backup");
		File[] remote = remoteBackups(40);
		assertEquals(1, remote.length);
		// The local backup of the same name; comparing bytes shows the upload copied it unchanged.
		File local = new File(FileManager.getBackupPathFile(), remote[0].getName());
		assertTrue(local.getName().endsWith(".db.zip"));
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(remote[0].toPath()));
		Context ctx = p.getApplicationContext();
		// Inflates the first posted notification's RemoteViews into a throwaway parent so its
		// views can be read; a hidden progress bar plus the finished text show the upload
		// notification reached its end state.
		View note = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0).contentView.apply(ctx, new FrameLayout(ctx));
		assertEquals(View.GONE, note.findViewById(R.id.status_progress).getVisibility());
		assertEquals(local.getName(), texts(note).get(0));
		assertTrue(texts(note).contains(p.getString(R.string.notification_upload_finished)));
	}

	@Test
	public void restoreBringsBackDeletedEntries() throws Exception {
		// Amount -4321 with its id kept, so the same row can be looked up after the restore.
		long id = addEntry(1, 1, -4321, System.currentTimeMillis());
		logIn();
		tap(p, "dropbox_backup");
		String name = remoteBackups(40)[0].getName();
		// Deleting after the upload leaves the remote backup as the only copy; the count of 0
		// shows the table held nothing else.
		App.getDbHelper().removeItemFromTable((int) id);
		assertEquals(0, App.getDbHelper().getItemCount());

		tap(p, "dropbox_restore");
		waitForLoad();
		// The explorer is built from the very intent the restore started, so it lists what the
		// restore asked for, here just the one uploaded zip.
		Intent pick = shadowOf(p).getNextStartedActivity();
		FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, pick).setup().get();
		assertEquals(Arrays.asList(name), texts(explorer.getListView()));
		explorer.getListView().performItemClick(null, 0, 0);
		// Returns the explorer's result to the settings screen, matched against the same intent
		// that requested it.
		shadowOf(p).receiveResult(pick, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		waitForLoad();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the restore that the dialog's positive button posts.
		idle();
		assertEquals(-4321, App.getDbHelper().getItem(id).getAmount());
		// After a successful restore a dialog asks for a restart.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(p.getString(R.string.prefs_db_restore_restart)));
	}

	@Test
	public void logOutClearsTheKeysAndDisablesBackupAndRestore() throws Exception {
		logIn();
		tap(p, "dropbox_login");
		assertTrue(proAsked());
		// Behind the check the second tap logs out and shows the account's state
		DropboxUtil.getInstance(p).logOut();
		// Both methods are private; invoking them with the freshly checked credentials refreshes
		// the title, the enabled state and the account summary.
		Method loggedIn = Preferences.class.getDeclaredMethod("setDropboxLoggedIn", boolean.class);
		Method accountInfo = Preferences.class.getDeclaredMethod("setDropboxAccountInfo");
		loggedIn.setAccessible(true);
		accountInfo.setAccessible(true);
		loggedIn.invoke(p, DropboxUtil.getInstance(p).userCredentialsExist());
		accountInfo.invoke(p);
		waitForLoad();
		// The default here is null, so "" proves logout stores empty strings rather than removing
		// the keys.
		assertEquals("", App.getPrefs().getString("dropbox_pref_token_key", null));
		assertEquals("", App.getPrefs().getString("dropbox_pref_token_secret", null));
		assertEquals(p.getString(R.string.prefs_dropbox_loggedout_title), p.findPreference("dropbox_login").getTitle());
		assertFalse(p.findPreference("dropbox_backup").isEnabled());
		assertFalse(p.findPreference("dropbox_restore").isEnabled());
		assertEquals("", summary("dropbox_account_name"));
		// Logging in again, on another account's folder, shows that account
		System.setProperty("dropbox.stub.root", tmp.newFolder("OtherAccount").getPath());
		logIn();
		assertEquals("OtherAccount", summary("dropbox_account_name"));
	}

	@Test
	public void backupSqlUploadsOnlyWhileLoggedIn() throws Exception {
		tap(p, "backup_sql");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// One local file and no remote zip: without a login the backup stays on the device.
		assertEquals(1, FileManager.getBackupPathFile().list().length);
		assertEquals(0, remoteBackups(0).length);

		logIn();
		tap(p, "backup_sql");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// After login the same action also uploads, seen as exactly one zip in the remote folder.
		assertEquals(1, remoteBackups(40).length);
	}
	@Test
	public void aFailedRestoreListStillClosesTheWait() throws Exception {
		logIn();
		// With the credentials gone, the listing that restore starts fails; the assertions require
		// its ProgressDialog to be dismissed anyway.
		DropboxUtil.getInstance(p).logOut();
		tap(p, "dropbox_restore");
		waitForLoad();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void waitDialogClosesWhenTheAccountCannotBeFetched() throws Exception {
		// A file where the app folder should be: the account fetch fails
		System.setProperty("dropbox.stub.root", tmp.newFile("taken").getPath());
		logIn();
		// Another pause/resume repeats the account fetch against the unusable root.
		settings.pause().resume();
		tap(p, "dropbox_screen_title");
		waitForLoad();
		// Every dialog shown so far is checked, not only the latest, so no earlier wait dialog may
		// still be showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
	}
}
