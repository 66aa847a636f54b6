/*
 * Drives the preferences screen, using SettingsTestBase helpers, through backup, restore, database
 * reset, default entries, clearing backups and autosave. Each test checks the effects: the files
 * in the backup folder, toasts, intents that were started, result codes and the rows left in the
 * database. The file explorer is built from the intent that prefs started. For restore, its result
 * intent is fed back through receiveResult using the saved explorerIntent. One test rewrites the
 * database file to an older schema to check the upgrade steps.
 */
package com.dalrevio.moneydroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.ActionMode;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.FileExplorerActivity;
import com.dalrevio.moneydroid.activities.MoneyDroid;
import com.dalrevio.moneydroid.db.FileManager;
import com.dalrevio.moneydroid.db.util.DbManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

/** Backup, restore, the file explorer's delete, database items and autosave */
public class BackupTest extends SettingsTestBase {

	/**
	 * Creates an empty file in the backup folder. Closing the stream at once leaves a zero-length
	 * file.
	 */
	private static File backupFile(String name) throws Exception {
		File f = new File(FileManager.getBackupPathFile(), name);
		new FileOutputStream(f).close();
		return f;
	}

	private Intent explorerIntent;

	/** Taps restore_sql and opens the file explorer it starts */
	private FileExplorerActivity openRestore() {
		click("restore_sql");
		// Kept in a field so restore can later send the explorer's result back as the answer to
		// this exact request.
		Intent i = explorerIntent = shadowOf(prefs).getNextStartedActivityForResult().intent;
		assertEquals(FileManager.getBackupPath(), i.getStringExtra("root_dir"));
		return Robolectric.buildActivity(FileExplorerActivity.class, i).setup().get();
	}

	@Test
	public void backupZipsTheDatabaseAndYesSendsIt() {
		openPrefs();
		click("backup_sql");
		press(DialogInterface.BUTTON_POSITIVE);
		String[] backups = FileManager.getBackupPathFile().list();
		// Exactly one file must exist, so the backup folder is expected to start empty.
		assertEquals(1, backups.length);
		assertTrue(backups[0].endsWith(".db.zip"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to"));
		// The started activity wraps the send intent in EXTRA_INTENT, and its EXTRA_STREAM must
		// point at the backup just written.
		Intent send = shadowOf(prefs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(backups[0], new File(files.get(0).getPath()).getName());
	}

	@Test
	public void backupWithoutFreeSpaceIsRefused() {
		openPrefs();
		// Free space drops to zero only after prefs is open, so only the backup's own space check
		// sees it.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		click("backup_sql");
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(prefs.getString(R.string.error_file_2_no_space), ShadowToast.getTextOfLatestToast());
		// The refused backup must leave no file, not even a partial one.
		assertEquals(0, FileManager.getBackupPathFile().list().length);
	}

	@Test
	public void restorePutsTheBackupBackAndAsksForRestart() {
		openPrefs();
		addEntry("kept", 100);
		// The backup holds only "kept". "lost" is added afterwards and should vanish once the
		// restore runs.
		DbManager.getZippedBackup(prefs);
		addEntry("lost", 200);
		FileExplorerActivity explorer = openRestore();
		// Position 1 is the first file. The list has one more row than there are backups, as the
		// other explorer tests show: 2 rows for one file, 1 for none.
		explorer.getListView().performItemClick(null, 1, 0);
		assertTrue(explorer.isFinishing());
		// Hands the explorer's chosen file back to prefs as the result of the request stored by
		// openRestore.
		shadowOf(prefs).receiveResult(explorerIntent, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
		waitForLoad();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialogText().contains(prefs.getString(R.string.prefs_db_restore_restart)));
		assertEquals("[kept]", notes().toString());
	}

	@Test
	public void longPressDeleteRemovesTheFileFromDiskAndList() throws Exception {
		File old = backupFile("old.db.zip");
		openPrefs();
		FileExplorerActivity explorer = openRestore();
		ListView lv = explorer.getListView();
		assertEquals(2, lv.getCount());
		// The row view is built through the adapter because the long-click listener is called
		// directly, not by a touch.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(1, null, lv), 1, 0);
		// The explorer keeps its action mode in a private field, so reflection is the only way to
		// reach the mode and its menu.
		Field f = FileExplorerActivity.class.getDeclaredField("mActionMode");
		f.setAccessible(true);
		ActionMode mode = (ActionMode) f.get(explorer);
		assertEquals("old.db.zip", mode.getTitle());
		((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().getItem(0), 0);
		assertFalse(old.exists());
		assertEquals(1, lv.getCount());
	}

	@Test
	public void deleteDbEmptiesTheTables() {
		openPrefs();
		addEntry("gone", 100);
		click("delete_db");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(notes().isEmpty());
		assertTrue(App.getDbHelper().getAccounts(null, null, false).isEmpty());
		assertEquals(prefs.getString(R.string.prefs_db_restore_restart), ShadowToast.getTextOfLatestToast());
		// A result of 3 is what this action reports to the caller. The default-entries test
		// expects 2.
		assertEquals(3, shadowOf(prefs).getResultCode());
	}

	@Test
	public void defaultEntriesComeBackAndMainReloads() {
		openPrefs();
		// Starts from empty tables so any account or category found afterwards must come from the
		// default entries.
		App.getDbHelper().dropTables();
		App.getDbHelper().createTables();
		click("create_default_entries");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(App.getDbHelper().getAccounts(null, null, false).isEmpty());
		assertFalse(App.getDbHelper().getCategories(false).isEmpty());
		assertEquals(2, shadowOf(prefs).getResultCode());
		addEntry("new", 100);
		// Sends prefs' result code 2 to main. Main must then reload and count the one entry added
		// after the defaults.
		shadowOf(main).receiveResult(prefsIntent, 2, null);
		waitForLoad();
		assertEquals("#: 1", text(main, R.id.main_number));
	}

	@Test
	public void clearBackupsEmptiesTheFolder() throws Exception {
		backupFile("a.db.zip");
		backupFile("b.db.zip");
		openPrefs();
		click("clear_backups");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, FileManager.getBackupPathFile().list().length);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autosaveIsProAndLeavingTheAppWritesTheBackup() {
		openPrefs();
		click("autosave");
		// Autosave needs the pro version, so the tap shows Get-Pro and the preference stays false.
		assertGetPro();
		assertFalse(App.getPrefs().getBoolean("autosave", true));
		// behind the check the box stays on
		App.getPrefs().edit().putBoolean("autosave", true).commit();
		ActivityController<MoneyDroid> c = Robolectric.buildActivity(MoneyDroid.class).setup();
		// Taking the activity all the way to destroy triggers the autosave, which leaves exactly
		// auto.db.zip and stamps autosave_last.
		c.pause().stop().destroy();
		assertArrayEquals(new String[] {"auto.db.zip"}, FileManager.getBackupPathFile().list());
		assertTrue(App.getPrefs().getLong("autosave_last", 0) > 0);
	}
	/** A file of version 15 (Cycles with creation_time, Items without created) steps up to the latest */
	@Test
	public void anOldDatabaseIsUpgradedWhenOpened() {
		openPrefs();
		String path = DbManager.getDbFile(prefs).getPath();
		// The helper is closed so the file can be rewritten and its version lowered behind its
		// back.
		App.getDbHelper().close();
		SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, 0);
		old.execSQL("DROP TABLE Cycles");
		old.execSQL("CREATE TABLE Cycles (id integer primary key, cycle_name text, cycle_amount long, category_id integer, "
				+ "rate_period_amount integer, rate_period_unit integer, period_amount integer, period_unit integer, repeat integer, creation_time long)");
		old.execSQL("DROP TABLE Items");
		old.execSQL("CREATE TABLE Items (id integer primary key, account_id integer, note text, category_id integer, amount long, "
				+ "payee text, is_transfer integer, is_paid integer, cycle_id integer, time long)");
		old.execSQL("INSERT INTO Cycles VALUES (1, 'Rent', 100, 1, 1, 2, 1, 2, 2, 0)");
		old.execSQL("INSERT INTO Items VALUES (1, 1, 'Rent', 1, 100, '', 0, 1, 1, 1000)");
		// Version 15 with the old Cycles and Items layouts. The next getItemCount reopens the file
		// and runs every upgrade step from 15.
		old.setVersion(15);
		old.close();
		App.getPrefs().edit().putBoolean("show_running_balance", true).commit();
		assertEquals(1, App.getDbHelper().getItemCount());
		App.getDbHelper().close();
		old = SQLiteDatabase.openDatabase(path, null, 0);
		Cursor c = old.rawQuery("SELECT repeat, created FROM Cycles", null);
		c.moveToFirst();
		// Expected results: repeat 2 becomes 3, and created is 1000, taken from the cycle's item
		// time rather than its creation_time of 0. Because show_running_balance was on,
		// balance_type_running_today is set.
		assertEquals("3 1000 true", c.getInt(0) + " " + c.getLong(1) + " " + App.getPrefs().getBoolean("balance_type_running_today", false));
		c.close();
		// a file of version 16 gets the balance-type step
		old.setVersion(16);
		old.close();
		App.getPrefs().edit().putBoolean("show_running_balance", false).commit();
		App.getDbHelper().getItemCount();
		assertTrue(App.getPrefs().getBoolean("balance_type_month", false));
	}

	@Test
	public void explorerShowsAFolderThatCannotBeListedAsEmpty() throws Exception {
		openPrefs();
		File backups = FileManager.getBackupPathFile();
		for (File f : backups.listFiles()) f.delete();
		// A file where the folder was: listing it gives null, as for a folder that cannot be read
		backups.delete();
		// A plain file now sits at the folder's path. listFiles on it returns null, and the
		// explorer must still show its single extra row.
		new FileOutputStream(backups).close();
		FileExplorerActivity explorer = openRestore();
		assertEquals(1, explorer.getListView().getCount());
	}
}
