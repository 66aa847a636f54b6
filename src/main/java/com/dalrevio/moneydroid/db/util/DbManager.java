/*
 * Copies the app's SQLite file into timestamped or fixed-name files in the backup directory, zips
 * them, and can copy a chosen backup back over the live database file. It also writes CSV and
 * per-account QIF exports and hands files to an email chooser. The static entry points autosave
 * and checkForNewVersion reach getZippedBackup, directly or through safetyBackup, and
 * getZippedBackup runs saveSqliteDatabase and then ZipUtil. The UI and confirmation methods only
 * build dialogs, so their work runs inside click listeners after the user presses a button. Export
 * progress is kept in the default SharedPreferences under csv_export_id and qif_export_id, and
 * lastSavedFile carries the latest backup path to the autosave notification.
 */
package com.dalrevio.moneydroid.db.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.Item;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.db.FileImporter;
import com.dalrevio.moneydroid.db.FileManager;
import com.dalrevio.moneydroid.dialogs.AboutDialog;
import com.dalrevio.moneydroid.dialogs.Dialogs;
import com.dalrevio.moneydroid.dialogs.Hints;
import com.dalrevio.moneydroid.util.Listeners;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.T;
import com.dalrevio.moneydroid.util.ZipUtil;
import com.dalrevio.moneydroid.views.StatusbarNotification;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backup, restore, CSV/QIF export and import of the app's SQLite database. Static methods take a
 * Context per call. Instance methods use the Context given to the latest getInstance call and
 * build dialogs on it.
 */
public class DbManager {

	/**
	 * Path of the most recent copy written by saveSqliteDatabase, which is the uncompressed .db
	 * path and not the zip. Autosave puts it into its success notification, so it only holds a
	 * useful value after a successful save in this process.
	 */
	public static String lastSavedFile = "";
	/**
	 * Single shared instance handed out by getInstance, created on its first call.
	 */
	private static DbManager mInstance = null;
	private static final String BACKUP_AUTOSAVE_PREFIX = "auto.";
	private static final String BACKUP_SAFETY_PREFIX = "safety.";
	private static final String BACKUP_SUFFIX = ".db";
	private static final String CSV_SUFFIX = ".csv";
	private static final String QIF_SUFFIX = ".qif";
	private static final String CSV_ACCOUNT = "Account";
	private static final String CSV_CATEGORY = "Category";
	private static final String CSV_CYCLE = "Cycle";
	private static final String CSV_NOTE = "Note";
	private static final String CSV_AMOUNT = "Amount";
	private static final String CSV_PAYEE = "Payee";
	private static final String CSV_DATE = "Date";
	private static final String BREAK = "\n";
	private static final String NL = "\n";
	/**
	 * Default for csv_export_id and qif_export_id before any export has stored a mark; it is
	 * passed to getItems as the starting id.
	 */
	private static final int ALL = -1;
	private static final String DB_NAME = "moneydroid";
	private static final String tag = DbManager.class.getSimpleName();
	/**
	 * Replaced on every getInstance call, so all instance methods build their dialogs and toasts
	 * on the Context of the latest caller.
	 */
	private Context mContext;

	/**
	 * check if autosave is enabled and backup DB if interval has expired
	 * 
	 * @param context
	 */
	public static void autosave(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Autosave is off by default, so nothing happens until the preference is switched on.
		if (prefs.getBoolean("autosave", false)) {
			Calendar last = Calendar.getInstance();
			Calendar now = Calendar.getInstance();
			// last becomes the previous autosave time plus the interval in days. With no stored
			// time it is the epoch plus 7 days, so the first check always runs a backup. Example:
			// a last save on the 1st with interval 7 gives the 8th, and any call after that moment
			// makes a backup.
			last.setTimeInMillis(prefs.getLong("autosave_last", 0));
			// The interval is stored as a string; Integer.valueOf throws NumberFormatException if
			// it is not a whole number.
			last.add(
					Calendar.DAY_OF_MONTH,
					Integer.valueOf(prefs.getString("autosave_interval", "7")));
			if (last.before(now)) {
				File zippedBackup = DbManager.getZippedBackup(context, true,
						prefs.getBoolean("autosave_new", false), false);
				// The timestamp is only advanced after a zip was produced, so a failed backup is
				// tried again on the next call.
				if (zippedBackup != null) {
					prefs.edit().putLong("autosave_last", now.getTimeInMillis())
							.commit();
					boolean notify = prefs.getBoolean("autosave_notify", false);
					DropboxUtil dropboxUtil = DropboxUtil
							.getInstance(context);
					// With stored Dropbox credentials the zip is handed to uploadFile together
					// with the notify flag, and no notification is built here.
					if (dropboxUtil.userCredentialsExist()) {
						dropboxUtil.uploadFile(zippedBackup, notify);
					} else {
						// The notification text uses lastSavedFile, the path saveSqliteDatabase
						// recorded for the uncompressed copy.
						if (notify) {
							StatusbarNotification note = new StatusbarNotification(
									context);
							note.promptNotification(
									context.getString(R.string.prefs_db_autosave_ticker_success),
									context.getString(R.string.app_name_pro),
									context.getString(
											R.string.prefs_db_backup_in) + " "
											+ lastSavedFile);
						}
					}
				}
			}
		}
	}

	/**
	 * checks for new version, creates directories, makes a safety backup and
	 * shows the about dialog on first start or the release notes on update
	 * 
	 * @param activity
	 */
	public static void checkForNewVersion(Activity activity) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);

		// cVersion stays 0 if the package lookup fails; because the stored default is -1, a first
		// start still enters the block below.
		int cVersion = 0;
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);
			cVersion = pInfo.versionCode;
		} catch (Exception e) {
			MDLog.e(tag, "could not checkForNewVersion", e);
		}

		int storedVersion = prefs.getInt("version_code", -1);
		// Runs only when the installed versionCode is higher than the stored one. The stored value
		// is written at the end of this block, so it runs once per install or upgrade.
		if (cVersion > storedVersion) {
			MDLog.i(tag,
					String.format("found new version: %d (%d)", cVersion,
							storedVersion));

			createDirectories();
			// This backup is only taken when both versions are positive, which rules out a first
			// start and a failed version lookup.
			if (cVersion > 0 && storedVersion > 0) {
				DbManager.safetyBackup(activity);
			}
			// in case of update show new version dialog
			AboutDialog aboutDialog = new AboutDialog(activity);
			// -1 means no version was ever stored, as after a fresh install or cleared app data.
			if (storedVersion == -1) {

				/*
				 * Check first for backups before displaying welcome dialog.
				 */
				if (!check4Backups(activity)) {
					Hints.promptInitialHints(activity);
				}

				/*
				 * On first start set the locale default preferences.
				 */
				MDC.setLocaleDefaultPrefs();

				aboutDialog.show();
			} else {
				DbManager.safetyBackup(activity);
				aboutDialog.showReleaseNotes();

				Hints.resetHintCounter();
			}
			// save current version to preferences
			prefs.edit().putInt("version_code", cVersion).commit();
		}
	}

	/**
	 * Check if backups exist that are possible to restore at a clean start.
	 * If there are backups, ask user if a restore should be done and browse
	 * to the location.
	 * 
	 * @param activity
	 * @return true if there are backups, else false.
	 */
	private static boolean check4Backups(final Activity activity) {
		boolean hasBackups = false;
		File bDir = new File(FileManager.getBackupPath());
		// list() returns null when the directory is missing or unreadable; that case, like an
		// empty directory, counts as no backups. Any file counts, not only .db or zip files.
		String[] list = bDir.list();
		if (list != null && list.length > 0) {
			hasBackups = true;
			Map<Integer, Integer> buttons = new HashMap<Integer, Integer>();
			buttons.put(DialogInterface.BUTTON_POSITIVE, R.string.global_yes);
			buttons.put(DialogInterface.BUTTON_NEUTRAL, R.string.global_no);
			// The dialog is asynchronous: the method returns true at once, Yes later opens the
			// backup folder through FileManager.browseDirectory, and No does nothing.
			Dialogs.promptDialog(activity, R.string.dialog_initialRestore_title, R.string.dialog_initialRestore_text, true,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface d, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								FileManager.browseDirectory(activity,
										FileManager.getBackupPathFile());
								break;
							default:
								break;							
							}
						}
					}, buttons);
		}
		return hasBackups;
	}

	/**
	 * creates application directories
	 */
	public static void createDirectories() {
		File sdPath = Environment.getExternalStorageDirectory();
		// The CSV, QIF and backup directories are only created when the external storage root is
		// writable; otherwise nothing is created.
		if (sdPath.canWrite()) { // sdCard is writeable
			File csvDir = new File(FileManager.getCsvPath());
			csvDir.mkdirs();
			File qifDir = new File(FileManager.getQifPath());
			qifDir.mkdirs();
			File bDir = new File(FileManager.getBackupPath());
			bDir.mkdirs();
		}
	}

	/**
	 * get current DB file
	 * 
	 * @param context
	 * @return a File Object of the current DB
	 */
	public static File getDbFile(Context context) {
		// The file that DbOpenHelper opens by name; saveSqliteDatabase copies the same file.
		return context.getDatabasePath(DbManager.DB_NAME);
	}

	/**
	 * saves DB in new Zip-File
	 * 
	 * @param c
	 * @return backup File Object
	 */
	public static File getZippedBackup(Context c) {
		// Manual backup: not an autosave, written to a new timestamped file, not a safety backup.
		return getZippedBackup(c, false, true, false);
	}

	/**
	 * 
	 * saves DB and return its file as a zipped file
	 * 
	 * @param c
	 * @param isAutosave
	 * @param saveToNewFile
	 * @param isSafetyBackup
	 * @return null if no backup was done, else a zipped file
	 */
	public static File getZippedBackup(Context c, boolean isAutosave,
			boolean saveToNewFile, boolean isSafetyBackup) {
		File backup = saveSqliteDatabase(c, isAutosave, saveToNewFile,
				isSafetyBackup);
		// The .db copy is deleted only when zipping produced a file, so if zipping fails the
		// uncompressed copy stays in the backup directory and null is returned.
		File zipped = ZipUtil.zip(backup);
		if (backup != null && zipped != null) {
			backup.delete();
		}
		return zipped;
	}

	/**
	 * asks for confirmation to import file and then starts import
	 * 
	 * @param context
	 * @param file
	 * @param importListener
	 */
	public static void importFile(final Context context, final File file,
			final FileImporter.OnImportFinishedListener importListener) {
		// The FileImporter is created and started only for the positive button; every other button
		// leaves the file untouched. The finish listener is passed straight through to the
		// importer.
		Dialogs.promptConfirmDialog(context, context.getString(R.string.files_import_confirmation, file.getAbsolutePath()),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (DialogInterface.BUTTON_POSITIVE == which) {
							FileImporter fi = new FileImporter(context, file,
									importListener);
							fi.start();
						}
					}
				});
	}

	/**
	 * restores db file to device's db file
	 * 
	 * @param c
	 * @param backupFile
	 */
	public static boolean restoreDbFile(Context c, File backupFile) {
		File currentDB = getDbFile(c);
		boolean result;
		// Both the live database file and the chosen backup must exist; otherwise a toast is shown
		// and false is returned.
		if (currentDB.exists() && backupFile.exists()) {
			try {
				File unzippedBackup = null;
				// A zipped backup is unpacked first, and backupFile is switched to the unpacked
				// file so the copy and the toast both use it. The unpacked file is deleted once
				// the copy is done.
				if (ZipUtil.isZipFile(backupFile)) {
					unzippedBackup = ZipUtil.unzip(backupFile);
					backupFile = unzippedBackup;
				}
				FileChannel src = new FileInputStream(backupFile).getChannel();

				FileChannel dst = new FileOutputStream(currentDB).getChannel();
				// The live database file is overwritten byte for byte from offset 0 with the whole
				// source; the following toast asks the user to restart.
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
				if (unzippedBackup != null) {
					unzippedBackup.delete();
				}
				T.Toast(c,
						backupFile.getName() + " "
								+ c.getString(R.string.prefs_db_restored),
						true);
				T.Toast(c, R.string.prefs_db_restore_restart, true);
				result = true;
			} catch (IOException e) {
				T.Toast(c,
						c.getString(R.string.prefs_db_restore_copy_error),
						false);
				result = false;
			}
		} else {
			T.Toast(c, R.string.prefs_db_restore_dir_not_found, false);
			result = false;
		}
		return result;
	}

	/**
	 * restore database by choosing one from a dialog
	 * 
	 * @param context
	 */
	public static void restoreSqliteDatabaseUI(Context context) {
		File sdPath = FileManager.getBackupPathFile();
		try {
			if (!sdPath.canRead()) {
				T.Toast(context, R.string.prefs_db_restore_no_sd, true);
			} else {
				String[] fileList = sdPath.list();
				if (fileList != null) {
					ArrayList<String> backupFileList = new ArrayList<String>();
					// Walks the listing backwards, so the dialog shows names in the reverse of the
					// order File.list returned them. It accepts names ending in .db in any letter
					// case, and names that ZipUtil.isZipFile accepts.
					for (int i = fileList.length - 1; i > -1; i--) {
						if (fileList[i].toLowerCase().endsWith(BACKUP_SUFFIX)
								|| ZipUtil.isZipFile(fileList[i])) {
							backupFileList.add(fileList[i]);
						}
					}
					final String[] backupFileNames = backupFileList
							.toArray(new String[0]);
					if (backupFileList.isEmpty()) {
						T.Toast(context, context.getString(R.string.prefs_db_restore_no_files)
										+ " "
										+ sdPath.getAbsolutePath(), true);
					} else {

						AlertDialog.Builder b = new AlertDialog.Builder(
								context);
						b.setTitle(R.string.prefs_db_restore_sql_dialog_title);
						// Tapping a name only opens the confirmation built by
						// RestoreSelectionListener; the restore runs after Yes there.
						b.setItems(backupFileNames, 
								new RestoreSelectionListener(context, sdPath, backupFileNames));
						AlertDialog restoreDialog = b.create();

						restoreDialog.show();
					}
				} else {
					T.Toast(context,
							context.getString(R.string.prefs_db_restore_no_files)
									+ " " + sdPath.getAbsolutePath(), true);
				}
			}
		} catch (Exception e) {
			// Any exception here is logged only, and the user gets no toast.
			MDLog.e(tag, "restoreSqliteDatabase() " + e.toString());
		}
	}

	/**
	 * backup DB to a zipped safety backup file if safety backups are enabled
	 * 
	 * @param context
	 */
	public static void safetyBackup(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Safety backups are on by default. Each one goes to a new timestamped file with the
		// safety prefix and is zipped, and only the outcome is logged.
		if (prefs.getBoolean("safety_backups", true)) {
			final File backup = getZippedBackup(context, false, true, true);
			MDLog.i(tag,
					"Safety backup: " + (backup != null ? backup.getAbsolutePath() : "error"));
		}
	}

	/**
	 * backup database into a file (overwrite the newest or create a new file)
	 * 
	 * @param context
	 * @param isAutosave
	 * @param saveToNewFile
	 * @param isSafetyBackup
	 * @return File Object of the backup
	 */
	public static File saveSqliteDatabase(Context context, boolean isAutosave,
			boolean saveToNewFile, boolean isSafetyBackup) {
		File file;
		try {
			File sdPath = FileManager.getBackupPathFile();
			if (sdPath.canWrite()) {
				sdPath.mkdirs();
				File currentDB = getDbFile(context);
				// check if enough space is left on device
				if (!FileManager.enoughSpace(currentDB.length())) {
					T.Toast(context, R.string.error_file_2_no_space, true);
					return null;
				}

				Calendar c = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat(
						context.getString(R.string.backup_date_format_ISO8601));
				// The name is an optional "safety." prefix, then an optional "auto." prefix, then
				// an optional timestamp, then ".db". Example: an autosave without a new file gives
				// "auto." + "" + ".db" = "auto..db".
				String backupDBPath = (isSafetyBackup ? BACKUP_SAFETY_PREFIX : "")
						+ (isAutosave ? BACKUP_AUTOSAVE_PREFIX : "")
						+ (saveToNewFile ? sdf.format(c.getTime())
								: "")
						+ BACKUP_SUFFIX;
				// Collapses the double dot, so "auto..db" becomes "auto.db". These fixed names are
				// overwritten on each save, while timestamped names create a new file.
				backupDBPath = backupDBPath.replace("..", ".");
				file = new File(sdPath, backupDBPath);

				if (currentDB.exists() && sdPath.exists()) {
					FileChannel src = new FileInputStream(currentDB)
							.getChannel();
					// FileOutputStream truncates an existing file of the same name, which is how a
					// fixed-name backup is replaced.
					FileChannel dst = new FileOutputStream(file).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					// Autosaves are silent. Manual and safety backups toast the path, and safety
					// ones add a marker in front.
					if (!isAutosave) {
						String safety = "";
						if (isSafetyBackup) {
							safety = "(" + context.getString(R.string.prefs_db_backup_safety) + ") ";
						}
						T.Toast(context,
								safety
										+ context.getString(R.string.prefs_db_backup_in)
										+ " " + file.getAbsolutePath(), true);
					}
					lastSavedFile = file.getAbsolutePath();
				} else {
					T.Toast(context, R.string.prefs_db_restore_dir_not_found,
							false);
					file = null;
				}
			} else {
				T.Toast(context, R.string.prefs_db_restore_no_sd, false);
				file = null;
			}
		} catch (Exception e) {
			// Any exception, including one from the copy, is logged and toasted, and null is
			// returned.
			MDLog.e(tag, "saveDatabase() " + e.toString());
			T.Toast(context, R.string.prefs_db_backup_sql_failure, true);
			file = null;
		}
		return file;
	}

	/**
	 * get the DB-manager instance
	 * 
	 * @param c
	 * @return DB-manager instance
	 */
	public static synchronized DbManager getInstance(Context c) {
		// Created lazily under the class lock. Each call hands in its own Context, so dialogs are
		// built on the caller's live window and not on an Activity that has since been destroyed.
		if (mInstance == null) {
			mInstance = new DbManager(c);
		}
		mInstance.mContext = c;
		return mInstance;
	}

	/**
	 * create a new DB-manager with context
	 * 
	 * @param ctx
	 */
	public DbManager(Context ctx) {
		mContext = ctx;
	}

	/**
	 * after confirmation delete all files in the backup directory
	 */
    public void clearBackups() {
        // The listener deletes every entry in the backup directory; File.delete fails on non-empty
        // subdirectories, and those are skipped. "Done" is shown even if some deletions failed,
        // and "failed" only when the directory cannot be listed or written.
        Dialogs.promptFastConfirmDialog(mContext, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                File backupDir = FileManager.getBackupPathFile();
                File[] list = backupDir.listFiles();
                if (list != null && backupDir.canWrite()) {
                    for (File f : list) {
                        final boolean deleted = f.delete();
                        if (deleted) {
                            MDLog.i(tag, "deleted: " + f.getAbsolutePath());
                        }
                    }
                    T.Toast(mContext, R.string.global_done, false);
                } else {
                    T.Toast(mContext, R.string.global_failed, true);
                }
            }
        });
    }

	/**
	 * after confirmation create the tables and insert the default entries
	 */
	public void createDefaultEntries() {
		AlertDialog createDialog = new AlertDialog.Builder(mContext).setTitle(
				R.string.global_are_you_sure).setPositiveButton(
				R.string.global_yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface d, int arg1) {
						d.dismiss();
						// Defaults are inserted only when createTables reports success; a failure
						// shows the same message as a failed delete.
						if (App.getDbHelper().createTables()) {
							App.getDbHelper().insertDefaults();
							T.Toast(mContext, R.string.global_done,
									false);
						} else {
							T.Toast(mContext, R.string.prefs_db_delete_failure,
									true);
						}
					}
				}).setNeutralButton(R.string.global_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface d, int arg1) {
						d.dismiss();
					}
				}).create();
		createDialog.show();
	}

	/**
	 * after confirmation drop all tables and recreate them empty
	 */
	public void deleteDB() {
        Dialogs.promptFastConfirmDialog(mContext, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // createTables runs only after a successful drop, and the restart toast follows
                // the success message.
                if (App.getDbHelper().dropTables()) {
                    App.getDbHelper().createTables();
                    T.Toast(mContext, R.string.prefs_db_delete_success,
                            false);
                    T.Toast(mContext,
                            R.string.prefs_db_restore_restart, true);
                } else {
                    T.Toast(mContext, R.string.prefs_db_delete_failure,
                            true);
                }
            }
        });
	}

	/**
	 * start export of all database entries or only new entries
	 * 
	 * @param exportNewEntries
	 *            true to export only new entries
	 * @return absolute path of the CSV file on success, else null
	 */
	public String exportCSV(boolean exportNewEntries) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		List<Item> items = null;
		int lastId = 0;
		int newId = 0;
		final HashMap<Integer, MDAccount> accountMap;

		// In new-entries mode, the start id comes from csv_export_id (-1 before any export), and
		// newId is the current last row id, which becomes the next start. In full mode newId stays
		// 0.
		if (exportNewEntries) {
			lastId = prefs.getInt("csv_export_id", ALL);
			items = App.getDbHelper().getItems(null, lastId);
			newId = App.getDbHelper().getLastRowId();
			accountMap = App.getDbHelper().getOptimizedAccountMap();
		} else {
			items = App.getDbHelper().getItems();
			accountMap = App.getDbHelper().getOptimizedAccountMap();
		}

		MDLog.i(tag, "Entries exported till id: " + newId);

		StringBuilder sb = new StringBuilder();
		String dateFormat = prefs.getString("csv_date_format",
				mContext.getString(R.string.date_format_default_ISO8601));
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String CSV_SEPARATOR = prefs.getString("csv_separator", ",");
		// The stored separator value SPACE stands for a literal space character.
		if (CSV_SEPARATOR.equals("SPACE")) {
			CSV_SEPARATOR = " ";
		}

		// Amounts get a comma decimal mark when decimal_seperator, or its resource default, equals
		// ",".
		boolean isComma = prefs
				.getString(
						"decimal_seperator",
						mContext.getString(R.string.default_csv_seperator))
				.equals(",");

		/*
		 * create header
		 */
		sb.append(CSV_ACCOUNT).append(CSV_SEPARATOR).append(CSV_CATEGORY)
				.append(CSV_SEPARATOR).append(CSV_CYCLE).append(CSV_SEPARATOR)
				.append(CSV_NOTE).append(CSV_SEPARATOR).append(CSV_AMOUNT)
				.append(CSV_SEPARATOR).append(CSV_DATE).append(CSV_SEPARATOR)
				.append(CSV_PAYEE).append(NL);

		// Each field is wrapped in double quotes and joined with the separator, and each row ends
		// with "\n" in header order.
		for (Item item : items) {
			// The account name comes from the account map, looked up by the item's account id.
			sb.append("\"").append(accountMap.get(item.getAccountId()).getName())
					.append("\"").append(CSV_SEPARATOR);

			sb.append("\"").append(item.getCategory().getName()).append("\"")
					.append(CSV_SEPARATOR);

			// A missing cycle name is written as an empty quoted field; the item object itself is
			// changed.
			if (item.getCycleName() == null) {
				item.setCycleName("");
			}

			sb.append("\"").append(item.getCycleName()).append("\"");
			sb.append(CSV_SEPARATOR);

			// Double quotes inside the note and the payee become single quotes, so they cannot end
			// the quoted field early.
			sb.append("\"")
					.append(item.getNote().replaceAll("\"", "'"))
					.append("\"").append(CSV_SEPARATOR);

			// Amounts are stored in cents: 1250 becomes "12.5", or "12,5" in comma mode, and -300
			// becomes "-3.0".
			String amount = String.valueOf(((float) item.getAmount() / 100));
			if (isComma) {
				amount = amount.replace(".", ",");
			}
			sb.append("\"").append(amount).append("\"").append(CSV_SEPARATOR);
			sb.append("\"").append(sdf.format(item.getDate()))
					.append("\"").append(CSV_SEPARATOR);
			sb.append("\"")
					.append(item.getPayee().replaceAll("\"", "'")).append("\"");
			sb.append(NL);
		}
		File file;
		try {
			String exportCSVPath;
			File sdPath = Environment.getExternalStorageDirectory();
			if (sdPath.canWrite()) { // sdCard is writeable
				File sdSubdir = new File(FileManager.getCsvPath());
				sdSubdir.mkdirs();
				Calendar c = Calendar.getInstance();
				SimpleDateFormat sdf1 = new SimpleDateFormat(
						mContext.getString(R.string.backup_date_format_ISO8601));
				// The file name is an optional "new_" prefix, then a timestamp, then ".csv"; two
				// exports with the same formatted timestamp write to the same file.
				exportCSVPath = (exportNewEntries ? "new_" : "")
						+ sdf1.format(c.getTime()) + CSV_SUFFIX;
				file = new File(sdSubdir, exportCSVPath);
				if (sdSubdir.exists()) { // directory exists or created
					Writer out = new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(file), "UTF-8"));
					out.write(sb.toString());
					out.close();
					// The export mark is saved only after the file was written. After a full
					// export it is set to newId, which is 0 in that mode.
					prefs.edit().putInt("csv_export_id", newId).commit();
					if (exportNewEntries) {
						// The count shown is newId minus lastId; for example, marks 30 and 45
						// report 15.
						T.Toast(mContext, (newId - lastId) + " "
										+ mContext.getString(R.string.prefs_db_xentries_exportedto)
										+ " " + sdSubdir + "/" + exportCSVPath, true);
					} else {
						T.Toast(mContext,
										mContext.getString(R.string.prefs_db_backup_in) + " " + sdSubdir + "/"
												+ exportCSVPath,
										true);
					}
				} else {
					T.Toast(mContext,
							R.string.prefs_db_restore_dir_not_found, false);
					file = null;
				}
			} else {
				T.Toast(mContext, R.string.prefs_db_restore_no_sd, false);
				file = null;
			}
		} catch (Exception e) {
			// Any exception returns null with a failure toast, and the mark is not advanced if the
			// write threw before the commit.
			file = null;
			MDLog.e(tag, "saveDatabase() " + e.toString());
			T.Toast(mContext, R.string.prefs_db_backup_sql_failure, true);
		}
		return file != null ? file.getAbsolutePath() : null;
	}

	/**
	 * prompt user if the CSV export should be sent via email, only saved or
	 * cancelled
	 * 
	 * @param exportNewEntries
	 */
	public void exportCsvUI(final boolean exportNewEntries) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Yes exports and opens the email chooser, No only exports, and Cancel does
				// nothing; the dialog is dismissed in every case.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// If the export returns null, the array holds a null path; sendFilesViaEmail
					// catches the resulting NullPointerException and still opens the chooser.
					sendFilesViaEmail(new String[] { exportCSV(exportNewEntries) },
							mContext.getString(R.string.prefs_db_csv_export_email_subject),
							mContext.getString(R.string.prefs_db_csv_export_email_text));
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					exportCSV(exportNewEntries);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		};
		promptAlertDialog(listener, R.string.prefs_db_csv_export_title,
				R.string.prefs_db_csv_export_dialog_text);
	}

	/**
	 * start export of database and prompt to send database via email
	 * 
	 * @param c
	 * @param isAutosave
	 * @param saveToNewFile
	 * @param onOperationFinishedListener
	 */
	public void exportDBBackup(final Context c, final boolean isAutosave,
                               final boolean saveToNewFile, final Listeners.OnFileOperationFinishedListener onOperationFinishedListener) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				boolean sendFile = false;
				switch (which) {
				// Yes sets sendFile and falls through to the break. Every button, Cancel included,
				// then makes the backup below.
				case DialogInterface.BUTTON_POSITIVE:
					sendFile = true;
				case DialogInterface.BUTTON_NEUTRAL:
				default:
					break;
				}

				// do SQLite backup
				File zippedBackup = getZippedBackup(c, isAutosave, saveToNewFile, false);
				// Only Yes with a successful zip opens the email chooser; the listener receives
				// the zip, or null, after any button.
				if (zippedBackup != null && sendFile) {
					sendFilesViaEmail(new String[] { zippedBackup.getAbsolutePath() },
							String.format(mContext.getString(R.string.prefs_db_backup_email_subject), zippedBackup.getName()),
							String.format(mContext.getString(R.string.prefs_db_backup_email_subject), zippedBackup.getName()));
				}
				if (onOperationFinishedListener != null) {
					onOperationFinishedListener.OnOperationFinished(zippedBackup);
				}
				dialog.dismiss();
			}
		};
		promptAlertDialog(listener, R.string.prefs_db_backup_sql_title,
				R.string.prefs_db_backup_dialog_text);
	}

	/**
	 * start export of all database entries or only new entries to one QIF
	 * file per account and save to SD card
	 * 
	 * @param exportNewEntries
	 * @return absolute paths of the written QIF files
	 */
	public String[] exportQif(boolean exportNewEntries) {
		List<MDAccount> accounts = App.getDbHelper().getAccounts(null, null, false);
		StringBuffer sb;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		List<Item> items = null;
		int lastId = 0;
		int newId = 0;
		if (exportNewEntries) {
			lastId = prefs.getInt("qif_export_id", ALL);
			items = App.getDbHelper().getItems(null, lastId);
			newId = App.getDbHelper().getLastRowId();
		} else {
			items = App.getDbHelper().getItems();
		}
		String[] qifArray = null;
		List<String> files = new ArrayList<String>();
		File file = null;
		StringBuffer exportQIF = new StringBuffer();
		String dateFormat = prefs.getString("csv_date_format",
				mContext.getString(R.string.date_format_default_ISO8601));
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

		boolean isComma = prefs
				.getString(
						"decimal_seperator",
						mContext.getString(R.string.default_csv_seperator))
				.equals(",");
		// Writes one file per account. Each file begins with "!Type:" plus the account's QIF type
		// and holds only that account's items, so an account without items still gets a file with
		// just the header line.
		for (int j = 0; j < accounts.size(); j++) {
			sb = new StringBuffer();

			sb.append("!Type:" + accounts.get(j).getQifType());
			// The whole item list is scanned once for each account.
			for (Item i : items) {
				if (i.getAccountId() == accounts.get(j).getId()) {
					String amount = String.valueOf(((float) i.getAmount() / 100));
					// A null cycle name becomes a single space, so the trim test below treats it
					// as empty.
					if (i.getCycleName() == null) {
						i.setCycleName(" ");
					}
					if (isComma) {
						amount = amount.replace(".", ",");
					}
					// Each record writes a D line for the date (in the CSV date format), then T
					// for the amount, P for the payee, L for the category and M for the memo, and
					// ends with "^".
					sb.append(NL + "D" + sdf.format(i.getDate()));
					sb.append(NL + "T" + amount);
					sb.append(NL + "P" + i.getPayee());
					sb.append(NL + "L" + i.getCategory().getName());
					sb.append(NL + "M");

					// The memo is the cycle name, a space and the note when a cycle is set;
					// otherwise it is the note alone.
					if (!i.getCycleName().trim().equals("")) {
						sb.append(i.getCycleName() + " " + i.getNote());
					} else {
						sb.append(i.getNote());
					}
					sb.append(NL + "^");
				}
			}

			try {
				String exportQIFPath;
				File sdPath = Environment.getExternalStorageDirectory();
				if (sdPath.canWrite()) { // sdCard is writeable
					File sdSubdir = new File(FileManager.getQifPath());
					sdSubdir.mkdirs();
					Calendar c = Calendar.getInstance();
					SimpleDateFormat sdf1 = new SimpleDateFormat(mContext.getString(R.string.backup_date_format_ISO8601));
					// The name is the optional "new_" prefix, then the timestamp, "_", the account
					// name and ".qif".
					exportQIFPath = (exportNewEntries ? "new_" : "")
							+ sdf1.format(c.getTime()) + "_"
							+ accounts.get(j).getName() + QIF_SUFFIX;
					file = new File(sdSubdir, exportQIFPath);
					if (sdSubdir.exists()) { // directory exists or created
						Writer out = new BufferedWriter(
								new OutputStreamWriter(new FileOutputStream(
										file), "UTF-8"));
						out.write(sb.toString());
						out.close();
						// The mark is written after each account's file with the same newId, so it
						// is already advanced if a later account fails.
						prefs.edit().putInt("qif_export_id", newId).commit();
						if (exportNewEntries) {
							T.Toast(mContext,
											(newId - lastId)
											+ " "
											+ mContext.getString(R.string.prefs_db_xentries_exportedto)
											+ " " + sdSubdir + "/" + exportQIFPath, true);
						} else {
							T.Toast(mContext,
											mContext.getString(R.string.prefs_db_backup_in) + " " + sdSubdir + "/" + exportQIFPath,
											true);
						}
						// Only files that were written are returned; the array is empty when none
						// could be written.
						files.add(file.getAbsolutePath());
					} else {
						T.Toast(mContext, R.string.prefs_db_restore_dir_not_found, false);
						file = null;
					}
				} else {
					T.Toast(mContext, R.string.prefs_db_restore_no_sd, false);
					file = null;
				}
			} catch (Exception e) {
				// A failure for one account is logged and toasted, and the loop continues with the
				// next account.
				file = null;
				MDLog.e(tag, "saveDatabase() " + e.toString());
				T.Toast(mContext, R.string.prefs_db_backup_sql_failure, true);
			}
		}
		qifArray = files.toArray(new String[0]);
		return qifArray;
	}

	/**
	 * prompt user if the QIF export should be sent via email, only saved or
	 * cancelled
	 * 
	 * @param exportNewEntries
	 */
	public void exportQifUI(final boolean exportNewEntries) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Same button mapping as the CSV prompt; Yes mails every QIF path that was
				// written.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					sendFilesViaEmail(exportQif(exportNewEntries),
							mContext.getString(R.string.prefs_db_qif_export_email_subject),
							mContext.getString(R.string.prefs_db_qif_export_email_text));
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					exportQif(exportNewEntries);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		};
		promptAlertDialog(listener, R.string.prefs_db_qif_export_title,
				R.string.prefs_db_qif_export_dialog_text);

	}

	/**
	 * import csv entries after showing dialog to choose a file
	 * 
	 * @param importListener
	 */
	public void importCsvUI(final FileImporter.OnImportFinishedListener importListener) {
		String[] fileList;
		try {
			File sdPath = Environment.getExternalStorageDirectory();
			// Readability is checked on the storage root. A null listing of the CSV directory
			// leads to the no-files toast.
			if (!sdPath.canRead()) {
				T.Toast(mContext, R.string.prefs_db_restore_no_sd, false);
			} else {
				final File sdSubdir = new File(FileManager.getCsvPath());
				fileList = sdSubdir.list();
				if (fileList != null) {
					ArrayList<String> backupFileList = new ArrayList<String>();
					// Keeps only names ending exactly in ".csv" (case-sensitive), in reverse
					// File.list order.
					for (int i = fileList.length - 1; i > -1; i--) {
						if (fileList[i].endsWith(CSV_SUFFIX)) {
							backupFileList.add(fileList[i]);
						}
					}
					if (backupFileList.isEmpty()) {
						T.Toast(mContext,
								mContext.getString(R.string.prefs_db_restore_no_files) + " "
										+ sdSubdir.getAbsolutePath(), true);
					} else {
						final String[] backupFileNames = backupFileList
								.toArray(new String[0]);

						ScrollView sv = new ScrollView(mContext);
						sv.setPadding(10, 10, 10, 10);
						TextView tv = new TextView(mContext);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
						tv.setGravity(Gravity.CENTER);
						tv.setText(R.string.prefs_db_csv_import_text);
						sv.addView(tv);

						AlertDialog.Builder b = new AlertDialog.Builder(mContext);
						b.setTitle(R.string.prefs_db_import_dialog_title);
						b.setItems(backupFileNames,
								new DialogInterface.OnClickListener() {

									// Picking a file first asks for confirmation here, and
									// importFile then asks a second time before the FileImporter
									// starts.
									public void onClick(final DialogInterface d,
                                                        final int pos) {
										DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface d,
                                                                final int button) {
												// remove dialog!
												d.dismiss();

												switch (button) {
												case DialogInterface.BUTTON_POSITIVE:

													// import chosen file
													File backupFile = new File(sdSubdir,
															backupFileNames[pos]);
													// The directory is checked again at confirm time,
													// since it could have been removed while the dialogs
													// were open.
													if (sdSubdir.exists()) {
														importFile(mContext, backupFile, importListener);
													} else {
														T.Toast(mContext, R.string.prefs_db_restore_dir_not_found, false);
													}
												default:
													break;
												}
											}
										};
										Dialogs.promptConfirmDialog(mContext,
												confirmListener);
									}
								});
						AlertDialog restoreQifDialog = b.create();

						restoreQifDialog.show();
					}
				} else {
					T.Toast(mContext,
							mContext.getString(R.string.prefs_db_restore_no_files) + " "
									+ sdSubdir.getAbsolutePath(), true);
				}
			}
		} catch (Exception e) {
			// Exceptions are logged only, and no toast is shown.
			MDLog.e(tag, "importCSV() " + e.toString());
		}
	}

	/**
	 * invoke a dialog to choose a QIF file and then start import
	 * 
	 * @param importListener
	 */
	public void importQifUI(final FileImporter.OnImportFinishedListener importListener) {
		String[] fileList;
		try {
			File sdPath = Environment.getExternalStorageDirectory();
			if (!sdPath.canRead()) {
				T.Toast(mContext, R.string.prefs_db_restore_no_sd, false);
			} else {
				final File sdSubdir = new File(FileManager.getQifPath());
				fileList = sdSubdir.list();
				if (fileList != null) {
					ArrayList<String> backupFileList = new ArrayList<String>();
					for (int i = fileList.length - 1; i > -1; i--) {
						// Keeps only names ending in ".qif". Unlike the CSV chooser, selecting a
						// file goes straight to importFile's single confirmation.
						if (fileList[i].endsWith(QIF_SUFFIX)) {
							backupFileList.add(fileList[i]);
						}
					}
					if (backupFileList.isEmpty()) {
						T.Toast(mContext,
								mContext.getString(R.string.prefs_db_restore_no_files) + " "
										+ sdSubdir.getAbsolutePath(), true);
					} else {
						final String[] backupFileNames = backupFileList
								.toArray(new String[0]);

						ScrollView sv = new ScrollView(mContext);
						sv.setPadding(10, 10, 10, 10);
						TextView tv = new TextView(mContext);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
						tv.setGravity(Gravity.CENTER);
						tv.setText(R.string.prefs_db_csv_import_text);
						sv.addView(tv);

						AlertDialog.Builder b = new AlertDialog.Builder(mContext);
						b.setTitle(R.string.prefs_db_import_dialog_title);
						b.setItems(backupFileNames,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface d, int pos) {
										// import chosen file
										File backupFile = new File(sdSubdir,
												backupFileNames[pos]);
										if (sdSubdir.exists()) {
											importFile(mContext, backupFile, importListener);
										} else {
											T.Toast(mContext, R.string.prefs_db_restore_dir_not_found, false);
										}
									}
								});
						AlertDialog restoreQifDialog = b.create();

						restoreQifDialog.show();
					}
				} else {
					T.Toast(mContext,
							mContext.getString(R.string.prefs_db_restore_no_files) + " "
									+ sdSubdir.getAbsolutePath(), true);
				}
			}
		} catch (Exception e) {
			MDLog.e(tag, "importCSV() " + e.toString());
		}
	}

	/**
	 * small template method to prompt an alert dialog
	 * 
	 * @param listener
	 * @param title
	 * @param message
	 */
	public void promptAlertDialog(DialogInterface.OnClickListener listener,
			int title, int message) {
		// All three buttons share one listener, which tells them apart by its which argument:
		// negative is No, positive is Yes and neutral is Cancel.
		AlertDialog adb = new AlertDialog.Builder(mContext).setTitle(title)
				.setMessage(message)
				.setNegativeButton(R.string.global_no, listener)
				.setPositiveButton(R.string.global_yes, listener)
				.setNeutralButton(R.string.global_cancel, listener).create();
		adb.show();
	}

	/**
	 * send files per mail
	 * 
	 * @param absoluteFilePaths
	 * @param subject
	 * @param text
	 */
	public boolean sendFilesViaEmail(String[] absoluteFilePaths, String subject,
			String text) {
        // Delegates with an empty mailTo.
        return sendFilesViaEmail(absoluteFilePaths, subject, text, "");
	}

    /**
     * send files per mail
     *
     * @param absoluteFilePaths
     * @param subject
     * @param text
     * @param mailTo            an alternative e-mail destination
     */
    public boolean sendFilesViaEmail(String[] absoluteFilePaths, String subject,
                                     String text, String mailTo) {
        boolean sentEmail = false;
        // With a null array, no intent is started and false is returned.
        if (absoluteFilePaths != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailTo});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            ArrayList<Uri> uris = new ArrayList<Uri>();
            try {
                for (String file : absoluteFilePaths) {
                    File fileIn = new File(file);
                    Uri u = Uri.fromFile(fileIn);
                    uris.add(u);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The MIME type is text/csv for every attachment set, including zip and QIF files.
            intent.setType("text/csv");
            mContext.startActivity(Intent
                    .createChooser(intent, "Email"));
            // true only means the chooser was started, not that a mail was sent.
            sentEmail = true;
        }
        return sentEmail;
    }
}
