/*
 * Finds the app's folder on external storage and its Backups, CSV, QIF, log and tmp subfolders,
 * and cleans, copies into and checks free space for them. Getters returning a String only build a
 * path, while those returning a File also create the folder, and getPublicCacheDir builds on
 * getMoneyDroidPathFile. clearCacheDirs sweeps three caches through the recursive clearFolder.
 * copyToPublicCache first asks enoughSpace, which compares getAvailableSpaceInBytes with the
 * request plus a fixed reserve.
 */
package com.dalrevio.moneydroid.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.FileExplorerActivity;
import com.dalrevio.moneydroid.util.Compatibility;
import com.dalrevio.moneydroid.util.MDLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class FileManager {

	private static final String tag = FileManager.class.getSimpleName();
	/**
	 * minimum amount of free space in bytes when using external storage
	 */
	public static final long MINIMUM_FREE_BYTES = 5000000;
	private static final String PUBLIC_CACHE_DIR = "tmp";
	private static final boolean USE_INTERAL_CACHE_DIR = true;
	private static final String BACKUP_SUBDIR = "Backups";
	private static final String CSV_SUBDIR = "CSV";
	private static final String QIF_SUBDIR = "QIF";
	private static final String LOG_SUBDIR = "log";
	private static final String MONEYDROID_DIR = "MoneyDroid";

	/**
	 * Opens the file explorer on a real folder given by absolute path; the choice comes back to
	 * the activity's onActivityResult under FileExplorerActivity.REQUEST_CODE.
	 */
	public static void browseDirectory(Activity activity, File root) {
		Intent intent = new Intent(activity, FileExplorerActivity.class);
		intent.putExtra("is_virtual", false);
		intent.putExtra("root_dir", root.getAbsolutePath());
		activity.startActivityForResult(intent, FileExplorerActivity.REQUEST_CODE);
	}

	/**
	 * Internal and external app caches are emptied whatever their age, while the public tmp folder
	 * keeps anything changed within the last day. The external cache is read only from API 8, and
	 * a null folder there adds 0. The result counts deleted files, not folders.
	 */
	@SuppressLint("NewApi")
	public static int clearCacheDirs() {
		int deletedFiles = 0;
		deletedFiles += clearFolder(App.getContext().getCacheDir(), 0);
		if (Compatibility.isAtLeastApi(8))
			deletedFiles += clearFolder(App.getContext().getExternalCacheDir(), 0);
		deletedFiles += clearFolder(getPublicCacheDir(), 1);
		return deletedFiles;
	}

	public static void clearCacheDirsThread() {
		// Runs the sweep on a new background thread and only logs the count, so the caller is not
		// blocked and gets no result.
		new Thread(new Runnable() {

			@Override
			public void run() {
				MDLog.i(tag, FileManager.clearCacheDirs() + " cached files deleted");
			}

		}).start();
	}

	public static int clearFolder(File folder) {
		return clearFolder(folder, 0);
	}

	/**
	 * Recurses into each subfolder before testing it, so its contents go first and the folder
	 * itself is removed only if it is then empty and old enough. The cutoff is now minus
	 * daysToKeep days: with 1, anything last changed over 86,400,000 ms ago goes. A null or
	 * non-folder gives 0, and any exception, such as listFiles returning null, ends the sweep with
	 * the count so far.
	 */
	public static int clearFolder(File folder, int daysToKeep) {
		int deletedFiles = 0;
		Calendar now = Calendar.getInstance();
		if (folder == null || !folder.isDirectory()) return deletedFiles;
		try {
			for (File child : folder.listFiles()) {
				if (child.isDirectory()) deletedFiles += clearFolder(child, daysToKeep);
				// The long literal makes the product a long, so large day counts cannot overflow
				// int.
				if (child.lastModified() < now.getTimeInMillis() - daysToKeep * 86400000l) {
					// only files are counted, not directories
					boolean wasDirectory = child.isDirectory();
					if (child.delete()) {
						if (!wasDirectory) deletedFiles++;
					}
				}
			}
		} catch (Exception e) {
			MDLog.e(tag, String.format("Failed to clean the cache, error %s", e.getMessage()));
		}
		return deletedFiles;
	}

	public static boolean enoughSpace(long pSizeBytes) {
		boolean bSufficient = false;
		// A 1,000,000-byte request needs at least 6,000,000 bytes free, because the 5,000,000-byte
		// reserve is added.
		if (getAvailableSpaceInBytes() >= (MINIMUM_FREE_BYTES + pSizeBytes)) {
			bSufficient = true;
		} else {
			MDLog.e(tag, R.string.error_file_2_no_space);
		}
		return bSufficient;
	}

	/**
	 * Copies into the public tmp folder under the same name, replacing any file already there.
	 * Returns null when the input is missing, unreadable or larger than the free space allows, or
	 * when the copy fails. The copy goes character by character through the platform default
	 * charset.
	 */
	public static File copyToPublicCache(File inputFile) {
		File outputFile = null;
		if (inputFile == null || !inputFile.exists() || !inputFile.canRead()) return outputFile;
		// The tmp folder is created here, before the space check, so it exists even when null is
		// returned.
		outputFile = new File(getPublicCacheDir(), inputFile.getName());
		if (!enoughSpace(inputFile.length())) {
			return null;
		} else {
			FileReader in = null;
			FileWriter out = null;
			try {
				in = new FileReader(inputFile);
				out = new FileWriter(outputFile);
				int c;

				while ((c = in.read()) != -1)
					out.write(c);
				in.close();
				out.close();
			} catch (FileNotFoundException e) {
				MDLog.e(tag, "cound not find file to copy", e);
				outputFile = null;
			} catch (IOException e) {
				MDLog.e(tag, "cound not copy file", e);
				outputFile = null;
			} finally {
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
				}
			}
		}
		return outputFile;
	}

	/**
	 * A plain file gives 1. A folder gives its deleted files from clearFolder, plus 1 if the
	 * folder itself is then removed. Null or a missing path gives 0.
	 */
	public static int delete(File file) {
		if (file != null) {
			if (file.isDirectory()) {
				int result = clearFolder(file);
				if (file.delete()) result++;
				return result;
			} else if (file.isFile()) {
				if (file.delete()) {
					return 1;
				}
			}
		}
		return 0;
	}

	public static String getBackupPath() {
		// Only builds the path and creates nothing, unlike getBackupPathFile; File.getPath drops
		// the trailing separator.
		File backup = new File(getMoneyDroidPath() + File.separator + FileManager.BACKUP_SUBDIR + File.separator);
		return backup.getPath();
	}

	public static File getBackupPathFile() {
		File backupDir = new File(getBackupPath());
		backupDir.mkdirs();
		return backupDir;
	}

	public static File getCacheDir() {
		Context ctx = App.getContext();
		return ctx.getCacheDir();
	}

	public static String getCsvPath() {
		File csv = new File(getMoneyDroidPath() + File.separator + FileManager.CSV_SUBDIR + File.separator);
		return csv.getPath();
	}

	public static String getLogPath() {
		return getMoneyDroidPath() + File.separator + LOG_SUBDIR;
	}

	public static String getMoneyDroidPath() {
		File moneydroid = new File(Environment.getExternalStorageDirectory() + File.separator + MONEYDROID_DIR + File.separator);
		return moneydroid.getPath();
	}

	public static File getMoneyDroidPathFile() {
		File moneyDroidDir = new File(getMoneyDroidPath());
		moneyDroidDir.mkdirs();
		return moneyDroidDir;
	}

	public static File getPublicCacheDir() {
		File tmpDir = new File(FileManager.getMoneyDroidPathFile(), PUBLIC_CACHE_DIR);
		tmpDir.mkdirs();
		return tmpDir;
	}

	public static String getQifPath() {
		File qif = new File(getMoneyDroidPath() + File.separator + FileManager.QIF_SUBDIR + File.separator);
		return qif.getPath();
	}

	public static boolean isUpDir(File selectedFile) {
		// The up entry is virtual: it carries the localized up label as its name and must not
		// exist on disk, so a real file of that name is not taken for it.
		return (selectedFile.getName().equals(App.getContext().getString(R.string.files_up)) && !selectedFile.exists());

	}

	/**
	 * Returns the amount of available space in bytes on SDcard
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableSpaceInBytes() {

		StatFs stat;
		stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

		// Both values are widened before multiplying, since for example 1,000,000 blocks of 4096
		// bytes is beyond the int range.
		long availableSpaceInBytes = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
		return availableSpaceInBytes;
	}
}
