/*
 * Keeps one shared Dropbox client for the app and uses it to link the account, list the remote
 * backup folder, download a backup into the local cache and upload a backup, overwriting the
 * remote copy. The access token pair lives in preferences: storeKeys saves it once login completes
 * in onResume, buildSession reads it back through getKeys, and clearKeys empties it on logOut.
 * Most methods need init() to have run first, because mDBApi stays null until then; only logIn and
 * uploadFile call init themselves. Network work runs on new threads, and listing and download
 * results come back as Handler messages.
 */
package com.dalrevio.moneydroid.db.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.FileExplorerActivity;
import com.dalrevio.moneydroid.db.FileManager;
import com.dalrevio.moneydroid.util.Listeners;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;
import com.dalrevio.moneydroid.util.Str;
import com.dalrevio.moneydroid.util.T;
import com.dalrevio.moneydroid.views.NotificationProgressbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropboxUtil {

	private final static String APP_KEY = "YOUR_APP_KEY";
	private final static String APP_SECRET = "YOUR_APP_SECRET";

	public static final int DIALOG_WAIT_ID_LOGIN = 679;

	/**
	 * Handler message codes: cacheFile always sends HANDLER_WHAT_DOWNLOAD_FINISHED, while
	 * retrieveBackupList sends whatever code its caller passes in.
	 */
	public static final int HANDLER_WHAT_BACKUP_LIST = 10;
	public static final int HANDLER_WHAT_ACCOUNT_INFO = 11;
	public static final int HANDLER_WHAT_DOWNLOAD_FINISHED = 12;
	public static final int HANDLER_WHAT_WAIT_DIALOG = 13;

	private static DropboxUtil mInstance;

	/**
	 * Preference keys for the token pair; clearKeys writes empty strings to them rather than
	 * removing them, and getKeys reads empty as absent.
	 */
	private static final String PREF_KEY_NAME = "dropbox_pref_token_key";
	private static final String PREF_SECRET_NAME = "dropbox_pref_token_secret";

	/**
	 * With app-folder access, every remote path used here is resolved inside the app's own Dropbox
	 * folder.
	 */
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

	/**
	 * The remote backup folder takes the same name as the last segment of the local backup
	 * directory, and is worked out once when the class loads.
	 */
	protected static final String BACKUP_SUBDIR = FileManager.getBackupPathFile().getName();

	private static final String tag = DropboxUtil.class.getSimpleName();
	private DropboxAPI.Account mAccount;
	/**
	 * Null until init() runs; the session inside it decides whether the account counts as linked.
	 */
	DropboxAPI<AndroidAuthSession> mDBApi;
	/**
	 * The first Context given to getInstance is kept for the singleton's lifetime, and later ones
	 * are ignored.
	 */
	private Context mContext;

	/*
	 * singleton, avoid direct instance
	 */
	private DropboxUtil(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized, so threads racing on the first call still share one instance.
	 */
	public static synchronized DropboxUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DropboxUtil(context);
		}
		return mInstance;
	}

	/**
	 * The returned listener starts a thread that calls uploadFile, which in turn starts its own
	 * thread for the transfer, so the init and link checks also stay off the caller's thread.
	 */
	public static Listeners.OnFileOperationFinishedListener getUploadListener(final DropboxUtil dropboxUtil,
			final boolean notify) {
		return new Listeners.OnFileOperationFinishedListener() {

			@Override
			public void OnOperationFinished(final File f) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						dropboxUtil.uploadFile(f, notify);
					}
				}).start();
			}

		};
	}

	/**
	 * obj is meant to be the msg.obj sent by retrieveBackupList; a failed listing sends no obj, so
	 * it is null here and only an error is logged.
	 */
	public static void showRemoteFileList(Activity activity, Object obj) {
		Intent fileExploreIntent = new Intent(activity, FileExplorerActivity.class);
		if (obj != null && obj instanceof ArrayList<?>) {
			@SuppressWarnings("unchecked")
			List<File> fileList = (ArrayList<File>) obj;
			ArrayList<String> pathList = new ArrayList<String>();
			for (File f : fileList) {
				pathList.add(f.getPath());
			}

			// The paths are remote Dropbox paths rather than local files, and the explorer gets
			// that flag together with them.
			fileExploreIntent.putExtra("is_virtual", true);
			fileExploreIntent.putStringArrayListExtra("file_list", pathList);
			activity.startActivityForResult(fileExploreIntent, FileExplorerActivity.REQUEST_CODE);
		} else {
			MDLog.e(tag, "could not get a valid file list from Dropbox");
		}
	}

	/**
	 * With a stored token pair the session starts out linked; without one it stays unlinked until
	 * logIn and onResume complete.
	 */
	private AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session;

		String[] stored = getKeys();
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
		}

		return session;
	}

	/**
	 * Downloads into the cache directory, keeping the remote path, so /Backups/a.db becomes
	 * <cacheDir>/Backups/a.db.
	 */
	public void cacheFile(final File remoteFile, final Handler handler) {
		final Runnable r = new Runnable() {
			public void run() {
				final Message msg = new Message();
				msg.what = HANDLER_WHAT_DOWNLOAD_FINISHED;
				MDLog.d(tag, "Trying to download: " + remoteFile);
				FileOutputStream outputStream = null;
				NotificationProgressbar progressbar = null;
				try {
					File cacheFile = new File(FileManager.getCacheDir(), remoteFile.getPath());

					// mkdirs creates every segment, the file name included, as a directory; delete
					// then removes that empty last one, so the parent directories exist and the
					// stream can create the file.
					cacheFile.mkdirs();
					cacheFile.delete();

					outputStream = new FileOutputStream(cacheFile);

					progressbar = new NotificationProgressbar(mContext,
							mContext.getString(R.string.notification_dowloading_backup), remoteFile.getName());
					progressbar.setFinishedText(R.string.notification_dowload_finished);
					progressbar.setIcon(NotificationProgressbar.getDownloadProgressIconId());

					// A null revision fetches the latest one; progress goes to the notification
					// while the bytes are written to the cache file.
					DropboxAPI.DropboxFileInfo info = mDBApi.getFile(remoteFile.getPath(), null, outputStream,
							progressbar.getProgressListener());
					progressbar.finished();
					MDLog.i(tag, "File downloaded: " + cacheFile);
					MDLog.i(tag, "The file's rev is: " + info.getMetadata().rev);
					msg.obj = cacheFile;

				} catch (DropboxException e) {
					MDLog.e(tag, "Something went wrong while downloading.");
					if (progressbar != null) progressbar.error();
				} catch (FileNotFoundException e) {
					// This catch must come before the IOException one, since FileNotFoundException
					// is a subclass of it.
					MDLog.e(tag, "File not found.");
				} catch (IOException e) {
					MDLog.e(tag, "Could not create file.");
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
						}
					}
				}

				// The message is sent on every path; obj holds the cache file only after a
				// successful download and is null otherwise.
				handler.sendMessage(msg);
			}
		};

		new Thread(r).start();
	}

	/**
	 * Shows a toast for the first setup problem found: a key or secret starting with CHANGE, or no
	 * activity that handles the db-<APP_KEY> URL scheme.
	 */
	private void checkAppKeySetup() {
		// Check to make sure that we have a valid app key
		if (APP_KEY.startsWith("CHANGE") || APP_SECRET.startsWith("CHANGE")) {
			showError("You must apply for an app key and secret from developers.dropbox.com, "
					+ "and add them to the app before trying it.");
			return;
		}

		// Check if the app has set up its manifest properly.
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		String scheme = "db-" + APP_KEY;
		String uri = scheme + "://" + 1 + "/test";
		testIntent.setData(Uri.parse(uri));
		PackageManager pm = mContext.getPackageManager();
		// No matching activity means the authentication redirect back into the app could not be
		// received.
		if (pm.queryIntentActivities(testIntent, 0).size() == 0) {
			showError("URL scheme in your app's " + "manifest is not set up correctly. You should have a "
					+ "com.dropbox.client2.android.AuthActivity with the " + "scheme: " + scheme);
		}
	}

	private void clearKeys() {
		PrefUtil.setStringPref(mContext, PREF_KEY_NAME, "");
		PrefUtil.setStringPref(mContext, PREF_SECRET_NAME, "");
	}

	/**
	 * The account is fetched once and then cached until logOut(). This returns null when offline
	 * or when the request fails, and the request runs on the calling thread.
	 */
	public DropboxAPI.Account getAccount() {
		if (mAccount != null) {
			return mAccount;
		}

		// On this path mAccount is still null, so null is returned.
		if (!MDC.isOnline(mContext)) {
			MDLog.i(tag, "no internet access for account retrieval");
			return mAccount;
		}

		try {
			// On failure mAccount stays null, so the next call tries the request again.
			mAccount = mDBApi.accountInfo();
		} catch (DropboxException e) {
			MDLog.e(tag, "Could not retrieve Dropbox account: " + e);
		}
		return mAccount;
	}

	/**
	 * Returns {key, secret}, or null when either is empty, so a half-stored pair counts as no
	 * credentials.
	 */
	private String[] getKeys() {
		String key = PrefUtil.getStringPref(PREF_KEY_NAME);
		String secret = PrefUtil.getStringPref(PREF_SECRET_NAME);

		if (Str.isEmpty(key) || Str.isEmpty(secret)) {
			return null;
		} else {
			String[] ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
			return ret;
		}

	}

	/**
	 * Only the first call builds the session and runs the setup check; later calls do nothing.
	 */
	public void init() {
		// We create a new AuthSession so that we can use the Dropbox API.
		if (mDBApi == null) {
			AndroidAuthSession session = buildSession();
			mDBApi = new DropboxAPI<AndroidAuthSession>(session);

			checkAppKeySetup();
		}
	}

	public boolean isAccountFetched() {
		return mAccount != null;
	}

	/**
	 * Needs init() first; mDBApi is null before that.
	 */
	public boolean isLoggedIn() {
		return mDBApi.getSession().isLinked();
	}

	/**
	 * Opens Dropbox's authentication flow; its outcome is only collected later, when the activity
	 * resumes and calls onResume.
	 */
	public void logIn() {
		init();
		try {
			// Start the remote authentication
			mDBApi.getSession().startAuthentication(mContext);

		} catch (Exception e) {
			MDLog.e(tag, "could not start Dropbox authentication", e);
			T.Toast(mContext, R.string.global_error);
		}
	}

	/**
	 * Needs init() first. Clearing mAccount makes the next getAccount fetch again for whichever
	 * account links next.
	 */
	public void logOut() {
		// Remove credentials from the session
		mDBApi.getSession().unlink();

		// Clear our stored keys
		clearKeys();
		mAccount = null;
	}

	/**
	 * This will be called within activity's {@link android.app.Activity.onResume()} method.
	 * 
	 * @return true if authentication was progressed successful, otherwise false
	 */
	public boolean onResume() {
		if (mDBApi == null) {
			MDLog.e(tag, "Dropbox not yet initialized");
			return false;
		}

		boolean ret = false;

		AndroidAuthSession session = mDBApi.getSession();
		// This is true only after the user has come back from a successful authentication flow.
		if (session.authenticationSuccessful()) {
			try {
				// Mandatory call to complete the auth
				session.finishAuthentication();

				// Store it locally in our app for later use
				TokenPair tokens = session.getAccessTokenPair();
				// Saving the pair lets buildSession start out linked the next time the client is
				// created.
				storeKeys(tokens.key, tokens.secret);
				MDLog.i(tag, "Dropbox account authenticated");
				ret = true;
			} catch (IllegalStateException e) {
				MDLog.i(tag, "Couldn't authenticate with Dropbox:" + e);
				T.Toast(mContext, R.string.global_connection_failed);
			}
		}
		return ret;
	}

	/**
	 * Runs on a new thread, and sends exactly one message with code what: obj holds the remote
	 * entries as File paths, or no obj when the listing fails.
	 */
	public void retrieveBackupList(final Handler handler, final int what) {
		final Runnable runnable = new Runnable() {
			public void run() {
				try {
					// Creates the folder so that listing works on first use; the exception is
					// ignored because the folder usually exists already.
					mDBApi.createFolder(DropboxUtil.BACKUP_SUBDIR);
				} catch (DropboxException e) {
				}

				try {
					// true asks for the folder's children, which fill entry.contents.
					DropboxAPI.Entry entry = mDBApi.metadata(File.separator + BACKUP_SUBDIR, 0, null, true, null);
					List<DropboxAPI.Entry> contents = entry.contents;
					List<File> fileList = new ArrayList<File>();
					for (DropboxAPI.Entry e : contents) {
						File f = new File(e.path);
						fileList.add(f);
					}
					Message msg = new Message();
					msg.what = what;
					msg.obj = fileList;
					handler.sendMessage(msg);
				} catch (DropboxException e) {
					e.printStackTrace();
					// The message still comes, without a list, so the caller's wait ends.
					handler.sendEmptyMessage(what);
				}
			}

		};

		new Thread(runnable).start();
	}

	/**
	 * Shows msg as a toast and also writes it to the error log.
	 */
	private void showError(String msg) {
		// Display the error to the user and log it
		T.Toast(mContext, msg, true);
		MDLog.e(tag, msg);
	}

	private void storeKeys(String key, String secret) {
		PrefUtil.setStringPref(mContext, PREF_KEY_NAME, key);
		PrefUtil.setStringPref(mContext, PREF_SECRET_NAME, secret);
	}

	/**
	 * The checks run on the calling thread and return quietly when the account is unlinked or the
	 * file is null or missing; only the transfer runs on a new thread.
	 */
	public void uploadFile(final File file, final boolean notify) {
		if (mDBApi == null) {
			init();
		}

		if (!isLoggedIn()) {
			MDLog.i(tag, "Dropbox not linked");
			return;
		}

		if (file == null || !file.exists()) {
			MDLog.e(tag, "no file to upload");
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {

				FileInputStream inputStream = null;
				NotificationProgressbar progressbar = new NotificationProgressbar(mContext,
						mContext.getString(R.string.notification_uploading_backup), file.getName());
				progressbar.setFinishedText(R.string.notification_upload_finished);
				progressbar.setIcon(NotificationProgressbar.getUploadProgressIconId());
				try {
					inputStream = new FileInputStream(file);

					// Uploads to <BACKUP_SUBDIR>/<name>, so /sdcard/x/backup.db goes to
					// <BACKUP_SUBDIR>/backup.db and replaces any earlier copy; with notify false
					// no progress listener is passed, but the notification is still created and
					// marked finished or failed.
					DropboxAPI.Entry newEntry = mDBApi.putFileOverwrite(DropboxUtil.BACKUP_SUBDIR + File.separator
							+ file.getName(), inputStream, file.length(), notify ? progressbar.getProgressListener()
							: null);
					progressbar.finished();
					MDLog.i(tag, "The uploaded file's rev is: " + newEntry.rev);
				} catch (DropboxUnlinkedException e) {
					// User has unlinked
					MDLog.e(tag, "User has unlinked.");
					progressbar.error();
				} catch (DropboxException e) {
					MDLog.e(tag, "Something went wrong while uploading.");
					progressbar.error();
				} catch (FileNotFoundException e) {
					MDLog.e(tag, "File not found.");
					progressbar.error();
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}).start();

	}

	/**
	 * Checks only the stored preferences, not whether the live session is linked.
	 */
	public boolean userCredentialsExist() {
		return getKeys() != null;
	}

}
