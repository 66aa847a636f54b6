/*
 * Checks CSV and QIF export and import, started from the settings screen, from MoneyDroid's menu,
 * from FileImporter directly and from intents sent by other apps. Each pro entry point is first
 * tapped to confirm the Get Pro prompt. The action itself is then run by calling DbManager,
 * ImportUtil or FileImporter as the gated code would. Exports are read back from the folders
 * FileManager names. Imports are followed through the file chooser and its confirmation dialogs
 * until the entries' notes, amounts and accounts can be compared.
 */
package com.dalrevio.moneydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ListView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.FileExplorerActivity;
import com.dalrevio.moneydroid.activities.MoneyDroid;
import com.dalrevio.moneydroid.beans.Item;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.db.FileImporter;
import com.dalrevio.moneydroid.db.FileManager;
import com.dalrevio.moneydroid.db.ImportUtil;
import com.dalrevio.moneydroid.db.util.DbManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** CSV and QIF export and import, import through the file explorer and from another app */
public class ImportExportTest extends SettingsTestBase {

	private static void clearEntries() {
		// Removes entries one by one by id, so an export made earlier can be imported into an
		// empty table.
		for (Item i : App.getDbHelper().getItems()) App.getDbHelper().removeItemFromTable(i.getId());
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/** The newest file in a folder */
	private static File newest(String dir) {
		File[] files = new File(dir).listFiles();
		// Files sort by path name, so the last one is the newest only while export names sort by
		// their time.
		Arrays.sort(files);
		return files[files.length - 1];
	}

	/** Picks the file ending so from the chooser list, then Yes on each confirmation */
	private static void pickAndConfirm(String end, int confirmations) {
		ListView lv = dialog().getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			// Clicks every row whose label has that ending, not only the first.
			if (lv.getAdapter().getItem(i).toString().endsWith(end)) lv.performItemClick(null, i, 0);
		}
		waitForLoad();
		// CSV import is confirmed twice; QIF is confirmed once and then asks for an account.
		for (int i = 0; i < confirmations; i++) press(DialogInterface.BUTTON_POSITIVE);
		waitForLoad();
	}

	@Test
	public void csvExportWritesHeaderAndARowPerEntry() throws Exception {
		openPrefs();
		addEntry("rent", -50000);
		click("csv_export");
		press(DialogInterface.BUTTON_NEGATIVE);
		String[] lines = read(newest(FileManager.getCsvPath()).getPath()).split("\n");
		// -50000 cents is written as -500.0 next to the quoted note; two lines means the header
		// plus the one entry, since split drops trailing empty strings.
		assertEquals("Account,Category,Cycle,Note,Amount,Date,Payee", lines[0]);
		assertEquals(2, lines.length);
		assertTrue(lines[1], lines[1].contains("\"rent\",\"-500.0\""));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to"));
	}

	@Test
	public void csvExportNewIsProAndTakesOnlyNewEntries() throws Exception {
		openPrefs();
		click("csv_export_new");
		assertGetPro();
		// Runs the export behind the pro check directly; the second export with true takes only
		// what was added since the first, which the toast's leading "1 " counts.
		DbManager dbm = new DbManager(prefs);
		addEntry("old", 100);
		dbm.exportCsvUI(true);
		press(DialogInterface.BUTTON_NEGATIVE);
		addEntry("new", 200);
		dbm.exportCsvUI(true);
		press(DialogInterface.BUTTON_NEGATIVE);
		String csv = read(newest(FileManager.getCsvPath()).getPath());
		assertTrue(csv, csv.contains("\"new\"") && !csv.contains("\"old\""));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 "));
	}

	@Test
	public void qifExportIsProAndWritesAFilePerAccount() throws Exception {
		openPrefs();
		click("qif_export");
		assertGetPro();
		click("qif_export_new");
		assertGetPro();
		addEntry("rent", -50000);
		addEntry("phone", -2000, 1);
		new DbManager(prefs).exportQifUI(false);
		press(DialogInterface.BUTTON_NEGATIVE);
		List<MDAccount> accounts = App.getDbHelper().getAccounts(null, null, false);
		// One .qif per account, so the file count equals the account count.
		assertEquals(accounts.size(), new File(FileManager.getQifPath()).list().length);
		String qif = qif(accounts.get(0).getName());
		assertTrue(qif, qif.startsWith("!Type:") && qif.contains("\nT-500.0\n") && qif.contains("\nMrent\n^"));
		qif = qif(accounts.get(1).getName());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The phone entry is expected in the second account's file, dated today as D followed by
		// yyyy-MM-dd.
		assertTrue(qif, qif.contains("\nD" + today + "\nT-20.0\n"));
	}

	private static String qif(String account) throws Exception {
		// Picks the file whose name ends in _ plus the account name plus .qif, taking the first
		// that matches.
		return read(FileManager.getQifPath() + "/" + new File(FileManager.getQifPath()).list(
				(d, n) -> n.endsWith("_" + account + ".qif"))[0]);
	}

	@Test
	public void csvImportIsProAndBringsTheExportBack() {
		openPrefs();
		addEntry("rent", -50000);
		new DbManager(prefs).exportCSV(false);
		clearEntries();
		click("csv_import");
		assertGetPro();
		// A null listener, as the gated settings tap would pass; the chooser then takes the .csv
		// and both confirmations are accepted.
		new DbManager(prefs).importCsvUI(null);
		pickAndConfirm(".csv", 2);
		assertEquals("[rent]", notes().toString());
		assertEquals(-50000, App.getDbHelper().getItems().get(0).getAmount());
		assertEquals("1 entries imported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qifImportIsProAndGoesIntoTheChosenAccount() {
		openPrefs();
		addEntry("rent", -50000);
		new DbManager(prefs).exportQif(false);
		clearEntries();
		click("qif_import");
		assertGetPro();
		new DbManager(prefs).importQifUI(null);
		pickAndConfirm("_" + App.getDbHelper().getAccounts(null, null, false).get(0).getName() + ".qif", 1);
		// Row 1 of the account list chooses the second account, where the imported entry has to
		// land.
		dialog().getListView().performItemClick(null, 1, 0);
		waitForLoad();
		Item i = App.getDbHelper().getItems().get(0);
		assertEquals(-50000, i.getAmount());
		assertEquals(App.getDbHelper().getAccounts(null, null, false).get(1).getId(), i.getAccountId());
	}

	@Test
	public void importFileIsProAndTheExplorerPicksAFileForMain() {
		openPrefs();
		click("import_file");
		assertGetPro();
		shadowOf(main).clickMenuItem(R.id.menu_importFile);
		assertGetPro();
		addEntry("rent", -50000);
		new DbManager(prefs).exportCSV(false);
		clearEntries();
		// behind the check: the explorer opens on the MoneyDroid folder
		FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class,
				new Intent(main, FileExplorerActivity.class)).setup().get();
		ListView lv = explorer.getListView();
		// Opens the CSV folder by its name, then row 1 of that folder's list is clicked as the
		// file to import.
		for (int i = lv.getCount() - 1; i >= 0; i--) if ("CSV".equals(((File) lv.getAdapter().getItem(i)).getName())) lv.performItemClick(null, i, 0);
		lv.performItemClick(null, 1, 0);
		// The explorer's result reaches MoneyDroid with FileExplorerActivity.REQUEST_CODE, as if
		// MoneyDroid had started it.
		shadowOf(main).callOnActivityResult(FileExplorerActivity.REQUEST_CODE, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
		waitForLoad();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[rent]", notes().toString());
		assertEquals("#: 1", text(main, R.id.main_number));
	}

	@Test
	public void importOfAnUnknownFileTypeIsRefused() throws Exception {
		openPrefs();
		File txt = new File(FileManager.getMoneyDroidPathFile(), "notes.txt");
		// An empty file is enough: what is refused is the .txt type.
		new FileOutputStream(txt).close();
		shadowOf(prefs).callOnActivityResult(FileExplorerActivity.REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(txt)));
		assertEquals(prefs.getString(R.string.prefs_db_import_error_filetype), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileFromAnotherAppIsProAndImportsOnce() throws Exception {
		addEntry("rent", -50000);
		String csv = new DbManager(RuntimeEnvironment.getApplication()).exportCSV(false);
		clearEntries();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(csv)));
		// Checks that the manifest routes a VIEW of such a file to MoneyDroid.
		assertEquals(MoneyDroid.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		MoneyDroid main = startMain(view);
		assertGetPro();
		// Once the Pro prompt has been shown, the intent is replaced by ACTION_MAIN, so the view
		// request is consumed once.
		assertEquals(Intent.ACTION_MAIN, main.getIntent().getAction());
		main.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(csv))));
		assertGetPro();
		// behind the check
		Field f = MoneyDroid.class.getDeclaredField("OnImportFinishedListener");
		f.setAccessible(true);
		ImportUtil.importFileFromIntent(main, view, (FileImporter.OnImportFinishedListener) f.get(main));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[rent]", notes().toString());
		assertEquals("#: 1", text(main, R.id.main_number));
	}

	private static File write(String name, String text) throws Exception {
		File f = new File(FileManager.getCsvPath(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void csvImportSkipsRowsWithABadDateOrAmountAndABadFileIsNoSuccess() throws Exception {
		main = startMain();
		addEntry("good", -50000);
		String csv = read(new DbManager(main).exportCSV(false));
		clearEntries();
		String row = csv.split("\n")[1], today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Two extra copies of the exported row, one with the date replaced by text and one with
		// the amount; only the original imports, and both bad rows count in "Failed: 2x".
		new FileImporter(main, write("rows.csv", csv + row.replace(today, "someday") + "\n" + row.replace("-500.0", "lots") + "\n")).start();
		waitForLoad();
		assertEquals("[good]", notes().toString());
		assertTrue(ShadowToast.showedToast("1 entries imported") && ShadowToast.showedToast("Failed: 2x"));
		// A file whose header does not match must not end with a "0 entries imported" success
		// toast.
		new FileImporter(main, write("bad.csv", "a,b\n1,2\n")).start();
		waitForLoad();
		assertFalse(ShadowToast.showedToast("0 entries imported"));
	}

	@Test
	public void qifImportOfAnEmptyFileFailsAndACategoryWithABareCommaHasNoNote() throws Exception {
		main = startMain();
		new FileImporter(main, write("empty.qif", "")).start();
		// Even an empty QIF asks for an account first (row 0); the import then shows the global
		// error.
		dialog().getListView().performItemClick(null, 0, 0);
		waitForLoad();
		assertTrue(ShadowToast.showedToast(main.getString(R.string.global_error)));
		// T-12.50 becomes -1250 cents, and "Food," gives category Food with an empty note, not
		// null, so the joined string ends in a space.
		new FileImporter(main, write("comma.qif", "!Type:Cash\nD2024-03-05\nT-12.50\nLFood,\n^\n")).start();
		dialog().getListView().performItemClick(null, 0, 0);
		waitForLoad();
		Item i = App.getDbHelper().getItems().get(0);
		assertEquals("Food -1250 ", i.getCategory().getName() + " " + i.getAmount() + " " + i.getNote());
	}

	@Test
	public void aFileFromAContentUriIsImported() throws Exception {
		main = startMain();
		addEntry("rent", -50000);
		String csv = new DbManager(main).exportCSV(false);
		clearEntries();
		Uri uri = Uri.parse("content://com.example.files/document/7");
		RoboCursor name = new RoboCursor();
		name.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
		name.setResults(new Object[][] {{"export.csv"}});
		// The resolver gets a display-name cursor and the CSV's bytes for the content URI, so the
		// import finds the .csv ending through the cursor and the data through the stream, with no
		// file path.
		shadowOf(main.getContentResolver()).setCursor(uri, name);
		shadowOf(main.getContentResolver()).registerInputStream(uri, new FileInputStream(csv));
		ImportUtil.importFileFromIntent(main, new Intent(Intent.ACTION_VIEW, uri), null);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[rent]", notes().toString());
	}
}
