/*
 * Settings screen that loads its preferences from a resource, wires click handlers for action
 * entries such as backup, restore, CSV/QIF import and export, Dropbox login, log handling and the
 * account and category editors, and reacts to changed values. Every change ORs a flag into a
 * bitmask through setReturnResult, which is handed to setResult at once and again in onPause, so
 * the caller learns whether settings, the database or both changed. Dropbox work runs on worker
 * threads or through DropboxUtil and reports back through mDropboxHandler, which closes wait
 * dialogs, fills the account summaries or starts a file import. onCreate must load the preference
 * resource before initPreferences runs, because every helper looks preferences up by key.
 */
package com.dalrevio.moneydroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.dropbox.client2.DropboxAPI;
import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.adapter.AccountAdapter;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.db.FileImporter;
import com.dalrevio.moneydroid.db.FileManager;
import com.dalrevio.moneydroid.db.util.DbManager;
import com.dalrevio.moneydroid.db.util.DropboxUtil;
import com.dalrevio.moneydroid.dialogs.Dialogs;
import com.dalrevio.moneydroid.dialogs.Hints;
import com.dalrevio.moneydroid.dialogs.PasswordDialog;
import com.dalrevio.moneydroid.dialogs.WaitDialog;
import com.dalrevio.moneydroid.util.KEY;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.T;
import com.dalrevio.moneydroid.views.StatusbarNotification;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Preferences extends PreferenceActivity 
implements SharedPreferences.OnSharedPreferenceChangeListener{

	private static final String tag = Preferences.class.getSimpleName();

	public static final int REQUEST_CODE = 26;

	public static final String VALUE_CURRENCY_FORMAT_EU = "EU";
	public static final String VALUE_CURRENCY_FORMAT_US = "US";
	public static final String VALUE_EVAL_SORT_BY_AMOUNT = "sort_by_amount";
	public static final String VALUE_EVAL_SORT_BY_NAME = "sort_by_name";

	/**
	 * Bit flags ORed into returnResult; a caller can test each with &, and the combined value is
	 * 1|2 = 3.
	 */
	public static final int RESULT_PREFS_CHANGED = 1;

	public static final int RESULT_DB_CHANGED = 1<<1;
	public static final int RESULT_DB_AND_PREFS_CHANGED = RESULT_PREFS_CHANGED|RESULT_DB_CHANGED;

	public static final int HANDLER_WHAT_WAIT_DIALOG = 1;

	/**
	 * Created in onCreate and used by the click listener for backup, export, import and delete
	 * actions.
	 */
	private DbManager 		mDbm		= null;
	private DropboxUtil 	mDropboxUtil;
	/**
	 * Assigned in setSummaries, which onCreate reaches through initPreferences, so
	 * onSharedPreferenceChanged and showAccountListUI can read it later.
	 */
	private SharedPreferences    mPrefs;

	private Context       	mContext;
	private Activity       	mAct;

	/**
	 * Tracks the Dropbox login state as shown on screen: setDropboxLoggedIn writes it, the login
	 * click sets it before authentication starts, and it enables the Dropbox backup and restore
	 * entries.
	 */
	private boolean 		mUseDropbox;

	/**
	 * Bits are only added to this value while the activity lives; setReturnResult ORs them in and
	 * onPause reports the total.
	 */
	private int returnResult = 0;

	/**
	 * Built as a field of the activity, so messages are handled on the UI thread, where preference
	 * summaries and dialogs may be touched.
	 */
	Handler mDropboxHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			// The message code doubles as a wait dialog id. For example, the restore click shows a
			// dialog with id HANDLER_WHAT_BACKUP_LIST, and the list reply closes it here before
			// the switch runs.
			WaitDialog.dismiss(msg.what);
			
			switch (msg.what) {
			case DropboxUtil.HANDLER_WHAT_ACCOUNT_INFO:
				if(mDropboxUtil.isAccountFetched() ){
					setDropboxAccountInfo();
				}else{
					// The fetch failed, so setDropboxAccountInfo is skipped and the login wait
					// dialog must be closed here instead.
					WaitDialog.dismiss(DropboxUtil.DIALOG_WAIT_ID_LOGIN);
					T.Toast(mContext, R.string.global_connection_failed);
				}
				break;
			case DropboxUtil.HANDLER_WHAT_DOWNLOAD_FINISHED:
				if(msg.obj != null && msg.obj instanceof File) {
					// The downloaded file goes through the same importer as local files, ending in
					// the restart prompt.
					importFile((File)msg.obj);
				}else{
					MDLog.e(tag, "could not download file from Dropbox");
				}
				break;
			case DropboxUtil.HANDLER_WHAT_BACKUP_LIST:
				// The payload is passed on unchanged; showRemoteFileList decides how to read it.
				DropboxUtil.showRemoteFileList(mAct, msg.obj);
				break;
			case DropboxUtil.HANDLER_WHAT_WAIT_DIALOG:
				WaitDialog.dismiss(11);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Imports one file in the background. OnImportFinishedListener prompts for a restart when the
	 * import finishes.
	 */
	private void importFile(File f) {
		FileImporter fi = new FileImporter(mAct,f,OnImportFinishedListener);
		fi.start();
	}
	
	/**
	 * Started from onCreate and onResume so the network calls stay off the UI thread. Only the
	 * empty message crosses back; the handler then reads the fetched account from mDropboxUtil.
	 */
	Runnable mDropboxLoginRunnable = new Runnable() {

		@Override
		public void run() {
			mDropboxUtil.init();
			mDropboxUtil.getAccount();
			mDropboxHandler.sendEmptyMessage(DropboxUtil.HANDLER_WHAT_ACCOUNT_INFO);
		}
	};

	/**
	 * Shared by whole-file imports from Dropbox downloads and from the file explorer. It ignores
	 * method and msg and only asks the user to restart.
	 */
	FileImporter.OnImportFinishedListener OnImportFinishedListener = new FileImporter.OnImportFinishedListener() {

		@Override
		public void OnImportFinished(int method, String msg) {
			Dialogs.promptRestartDialog(mContext);
		}
	};

	/**
	 * Dispatches on the preference key. Only keys listed in setListener reach this listener, so a
	 * new branch also needs its key added there. Returning true marks each click as handled.
	 */
	Preference.OnPreferenceClickListener OnPreferenceClickListener = 
			new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference pref) {
			final String key = pref.getKey();
			if(key.equals("dropbox_screen_title")){
				//display a dialog while connecting to Dropbox servers
				if(mDropboxUtil.userCredentialsExist() 
						&& !mDropboxUtil.isAccountFetched()
						&& MDC.isOnline(mContext) ){
					// Id 679 is closed when code 11 arrives. The dialog is only shown while
					// stored credentials exist, the account is not yet fetched and the device is
					// online, which is when a fetch posting code 11 is expected.
					WaitDialog.show(
							mContext, null, DropboxUtil.DIALOG_WAIT_ID_LOGIN  
							);
				}
			}else{
			// This is a separate if, not part of the chain below, where no branch matches
			// "delete_logs".
			if(key.equals("delete_logs")){
				T.Toast(mContext,MDLog.resetLog() ? R.string.global_done : R.string.global_failed);
			}
			if(key.equals("send_logs")){
				// The dialog id returned by show is captured so the worker thread can close that
				// same dialog once sendLog returns.
				final int id = WaitDialog.show(mContext);
				Thread t = new Thread(new Runnable() {					
					@Override
					public void run() {
						MDC.sendLog(mContext);
						WaitDialog.dismiss(id);
					}
				});
				t.start();
			}else if(key.equals("dropbox_restore")){
				
				// The dialog id equals the code the backup list arrives with, so the handler's
				// first dismiss closes it.
				WaitDialog.show(mContext, null, DropboxUtil.HANDLER_WHAT_BACKUP_LIST);
				
				mDropboxUtil.retrieveBackupList(mDropboxHandler, DropboxUtil.HANDLER_WHAT_BACKUP_LIST);
				
			}else if(key.equals("dropbox_backup")){
				
				// Both zipping and upload run on the worker thread; no dialog is shown and no
				// result flag is set.
				Thread thread = new Thread(new Runnable(){
					@Override
					public void run() {
						mDropboxUtil.uploadFile( DbManager.getZippedBackup(mContext) , true);
					}
				});

				thread.start();
			}else if(key.equals("clear_backups")){
				mDbm.clearBackups();
			}else if(key.equals("category_new")){
				Intent intent = 
				new Intent(mAct,CategoryActivity.class);
				startActivityForResult(
					intent, 
					CategoryActivity.REQUEST_CODE);
			}else if(key.equals("categories")){
				startActivityForResult(
						new Intent(mAct,CategoryListActivity.class), 
						CategoryListActivity.REQUEST_CODE);
			}else if(key.equals("account_new")){
				startActivityForResult(
						new Intent(mAct,AccountActivity.class), 
						AccountActivity.REQUEST_CODE);
			}else if(key.equals("accounts")){
				startActivityForResult(
						new Intent(mAct,AccountListActivity.class), 
						AccountListActivity.REQUEST_CODE);
			}else if(key.equals("backup_sql")){		
				mDbm.exportDBBackup(mAct, false, true,
						DropboxUtil.getUploadListener(mDropboxUtil,true));
			}else if(key.equals("restore_sql")){

				// Both flags are set as soon as the browser opens, whether or not a backup is then
				// restored.
				FileManager.browseDirectory(mAct,FileManager.getBackupPathFile());
				returnResult = RESULT_DB_AND_PREFS_CHANGED;
				setReturnResult(RESULT_DB_AND_PREFS_CHANGED);
			}else if(key.equals("csv_export")){
				mDbm.exportCsvUI( false );
			}else if(key.equals("csv_export_new")){
				// Runs only when App.isProFeatureOrAlert returns true, as for every pro-gated
				// branch below.
				if(App.isProFeatureOrAlert(mContext) )
					mDbm.exportCsvUI( true );
			}else if(key.equals("csv_import")){
				if(App.isProFeatureOrAlert(mContext) ){
					// Rotation stays locked until the finish callback shows the report. The result
					// flags are set right after the import starts, not when it completes.
					MDC.setAutoRotation(mAct, false);
					mDbm.importCsvUI(new FileImporter.OnImportFinishedListener() {

						@Override
						public void OnImportFinished(int method, String msg) {
							Dialogs.promptDialog(mAct,
									R.string.global_report, msg, true, null);
							MDC.setAutoRotation(mAct, true);
						}
					});
					setReturnResult(RESULT_DB_AND_PREFS_CHANGED);
				}
			}else if(key.equals("qif_import")){
				if(App.isProFeatureOrAlert(mContext) ){
					MDC.setAutoRotation(mAct, false);
					mDbm.importQifUI(new FileImporter.OnImportFinishedListener() {

						@Override
						public void OnImportFinished(int method, String msg) {
							Dialogs.promptDialog(mAct,
									R.string.global_report, msg, true, null);
							MDC.setAutoRotation(mAct, true);
						}
					});
					setReturnResult(RESULT_DB_AND_PREFS_CHANGED);
				}
			}else if(key.equals("qif_export")){
				if(App.isProFeatureOrAlert(mContext) )
					mDbm.exportQifUI( false );
			}else if(key.equals("qif_export_new")){
				if(App.isProFeatureOrAlert(mContext) )
					mDbm.exportQifUI( true );
			}else if(key.equals("import_file")){
				if(App.isProFeatureOrAlert(mContext) )
					startActivityForResult(
							new Intent(mContext, FileExplorerActivity.class), 
							FileExplorerActivity.REQUEST_CODE);
			}else if(key.equals("delete_db")){
				mDbm.deleteDB();
				setReturnResult(RESULT_DB_AND_PREFS_CHANGED);
			}else if(key.equals("create_default_entries")){
				mDbm.createDefaultEntries();
				setReturnResult(RESULT_DB_CHANGED);
			}else if(key.equals("widget_account")){
				if(App.isProFeatureOrAlert(mContext) )
					showAccountListUI();
			}else if(key.equals("dropbox_login")
					&& App.isProFeatureOrAlert(mContext)){
				//only allow log in if we have a valid internet connection
				if(mUseDropbox){
					mDropboxUtil.logOut();
					setDropboxLoggedIn(mDropboxUtil.userCredentialsExist());
					setDropboxAccountInfo();
				}else if(MDC.isOnline(mContext)){
					MDLog.i(tag,"Trying Dropbox authentication...");						
					mUseDropbox = true;
					mDropboxUtil.logIn();
				}else{
					T.Toast(mContext,R.string.global_connection_failed);
				}
			}else if(key.equals("reset_hint_counter")) {
				Hints.resetHintCounter();
				Hints.showHintsLeft(mContext);
			}
			}

			return true;
		}
	};
	
	private void getLocale(){
			
	}
	
	/**
	 * Read by onPause to hand the accumulated flags to setResult.
	 */
	public int getReturnResult() {
		return returnResult;
	}
	
	/**
	 * The three account info entries only display data, so they are disabled. Backup and restore
	 * start out disabled because mUseDropbox is still false here; handler messages from the login
	 * thread are only processed after onCreate returns, and they then call setDropboxLoggedIn.
	 */
	private void initPreferences(){
		//add OnClickListeners to preferences that need an Action
		setListener();		
		setSummaries();	
		
		String[] disablePrefs = new String[]{
				"dropbox_account_name",
				"dropbox_max_space",
		        "dropbox_used_space"
		};
		for (String s : disablePrefs) {
			Preference pref = findPreference(s);
			pref.setEnabled(false);
		}
		//disable/enable dropbox stuff depending on login status
		Preference pref = findPreference("dropbox_backup");
		pref.setEnabled(mUseDropbox);

		pref = findPreference("dropbox_restore");
		pref.setEnabled(mUseDropbox);
		
	}

	@Override
	protected void onActivityResult(int request, int result, Intent i) {
		super.onActivityResult(request, result, i);
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
		switch (request) {
		case CategoryActivity.REQUEST_CODE:
			if(result == RESULT_OK){
				setReturnResult(RESULT_DB_CHANGED);
			}
			break;
		case CategoryListActivity.REQUEST_CODE:
			if(result == RESULT_OK){
				setReturnResult(RESULT_DB_CHANGED);
			}
			break;
		case FileExplorerActivity.REQUEST_CODE:
			if(result == RESULT_OK){
				setReturnResult(RESULT_DB_CHANGED);

				// The file explorer returns the chosen path as an EXTRA_STREAM extra. Its string
				// form is parsed back into a Uri, and getPath gives the local path.
				Uri uri = Uri.parse(i.getExtras().get(Intent.EXTRA_STREAM).toString());
				boolean isVirtual = i.getBooleanExtra("is_virtual", false);

				File importFile = new File(uri.getPath());

				// Virtual entries are first fetched by cacheFile; the handler then receives
				// HANDLER_WHAT_DOWNLOAD_FINISHED and imports the cached file. Local files are
				// imported directly.
				if(isVirtual) {
					mDropboxUtil.cacheFile(importFile, mDropboxHandler);
				}else{
					FileImporter fi = new FileImporter(mAct,importFile,OnImportFinishedListener);
					fi.start();
				}		

				
			
				MDLog.d(tag,"Received path: "+ uri.getPath());
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = this;
		mContext = this;
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.label_preferences);
		mDbm = new DbManager(mContext);
		mDropboxUtil = DropboxUtil.getInstance(mContext);
		getLocale();
		this.addPreferencesFromResource(R.layout.preferences);
		// Registered here and removed in onDestroy, so changes stay observed while the activity is
		// paused.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
		// With stored credentials, the account fetch starts at once. onResume only refetches when
		// mUseDropbox is true, which it is not on first start.
		if(mDropboxUtil.userCredentialsExist() ){
			new Thread(mDropboxLoginRunnable).start();
		}

		initPreferences();
		
		FileManager.clearCacheDirsThread();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Sets the result again so the caller gets the full flag set even if nothing changed since
		// the last setReturnResult.
		setResult(getReturnResult());
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( item.getItemId() == android.R.id.home) {
			// Up, like Back, reports the flags gathered by setReturnResult.
			finish();
		}
		return true;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mUseDropbox){			
			// Logged in if DropboxUtil.onResume reports success or a session already exists. A
			// fresh account fetch then updates the summaries through the handler.
			setDropboxLoggedIn(mDropboxUtil.onResume() || mDropboxUtil.isLoggedIn());
			new Thread(mDropboxLoginRunnable).start();			
		}
		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		setReturnResult(RESULT_PREFS_CHANGED);

		if( key.equals("widget_include_prediction") 
				&& App.isProFeatureOrAlert(mContext)
				&& mPrefs.getBoolean("show_status_bar", false) ) {
			new StatusbarNotification(mAct).updateNotification();
		}
		if( key.equals("remember_period") ){
			CheckBoxPreference cb = (CheckBoxPreference) findPreference("remember_period");
			if( ! App.isProFeatureOrAlert(mContext) && cb.isChecked() )
				cb.setChecked(false);
		}
		if(key.equals("widget_running_balance")){
			CheckBoxPreference cb = (CheckBoxPreference) findPreference("widget_running_balance");
			if( ! App.isProFeatureOrAlert(mContext) && cb.isChecked() )
				cb.setChecked(false);
		}
		if( key.equals("show_status_bar") 
				&&  App.isProFeatureOrAlert(mContext) ) {
			if( sharedPreferences.getBoolean("show_status_bar", false) ) {
				new StatusbarNotification(mAct).updateNotification();
			}else{
				new StatusbarNotification(mAct).remove();
			}
		}else if( key.equals("show_status_bar")
				&& sharedPreferences.getBoolean("show_status_bar", false) ) {
			// Pro-only option. Without pro, the box is unchecked again after the alert.
			((CheckBoxPreference) findPreference("show_status_bar")).setChecked(false);
		}
		if( key.equals("autosave") ){
			CheckBoxPreference cb = (CheckBoxPreference) findPreference("autosave");
			if( cb.isChecked() && !App.isProFeatureOrAlert(mContext) ){
				cb.setChecked(false);
			}			
		}
		if(key.equals("show_running_balance")){
			setReturnResult(RESULT_DB_CHANGED);
		}

		if(key.equals("password") && App.isProFeatureOrAlert(mContext) ){
			// Turning protection on opens PasswordDialog, and cancelling it unchecks the box.
			// Turning it off empties the stored password_string.
			if( sharedPreferences.getBoolean("password", false) ){
				new PasswordDialog(mContext,true,new PasswordDialog.OnCancelListener() {

					@Override
					public void onCancel(boolean isCanceled) {
						CheckBoxPreference cb = (CheckBoxPreference) findPreference("password");
						cb.setChecked(false);
					}
				} ).show();
			}
			else {
				mPrefs.edit().putString("password_string", "").commit();
			}
		}

		if(key.equals("theme") ){
			T.Toast(mContext, R.string.prefs_db_restore_restart, false);
		}
		if(key.equals("date_format") ){
			// The summary is built by MDC.parseDate from the new pattern and the current time.
			ListPreference list_pref = (ListPreference) findPreference(key);
			list_pref.setSummary( 
					MDC.parseDate(
							sharedPreferences.getString(key,"")
							,Calendar.getInstance()
							)
					);
		}
		if(key.equals("currency") ){
			
		}
		if(key.equals("item_sort") ){
			setReturnResult(RESULT_DB_CHANGED);
		}
		
		if( key.equals("use_custom_language") 
				|| key.equals("language") ){
			setReturnResult(RESULT_DB_AND_PREFS_CHANGED);
			T.Toast(mContext, R.string.prefs_db_restore_restart);
		}

		// Keeps the keys in KEY.BALANCE_TYPES working like radio buttons. anyIsChecked ORs each
		// box's state, and every box except the changed one is cleared. If the user unchecks the
		// only checked box, say B with A and C already off, nothing was checked, so B is checked
		// again.
		if( Arrays.asList(KEY.BALANCE_TYPES).contains(key) ){
			CheckBoxPreference cb = null;
			boolean anyIsChecked = false;
			//make sure one of the choices is active
			cb = (CheckBoxPreference) findPreference(key);
			for (String k : KEY.BALANCE_TYPES) {
				CheckBoxPreference cb_tmp = (CheckBoxPreference) findPreference(k);
				anyIsChecked |= cb_tmp.isChecked();
				if( ! k.equals(key) ) cb_tmp.setChecked(false);
				
			}						
			if( !anyIsChecked ){ 
				cb.setChecked(true);
			}
			setReturnResult(RESULT_DB_CHANGED);
		}
		
		// Runs after every change, so list summaries track their new entries.
		setSummaries();
	}

	private void setDropboxAccountInfo(){
		// Name and quotas stay empty strings unless an account is present and the session is
		// logged in, which blanks the summaries after logout.
		DropboxAPI.Account a = mDropboxUtil.getAccount();
		String name = "";
		String quota = "";
		String quotaNormal = "";

		if( a != null && mDropboxUtil.isLoggedIn() ){
			name = a.displayName;
			quota = MDC.humanReadableByteCount(a.quota,false);
			quotaNormal = MDC.humanReadableByteCount(a.quotaNormal,false);
		}else{
			MDLog.i(tag,"Could not retrieve valid Dropbox account information");
		}

		setDropboxLoggedIn( mDropboxUtil.isLoggedIn() );

		Preference pref = findPreference("dropbox_account_name");
		pref.setSummary(name);

		pref = findPreference("dropbox_max_space");
		pref.setSummary(quota);

		pref = findPreference("dropbox_used_space");
		pref.setSummary(quotaNormal);

		// Closes the login dialog whether or not data was found.
		WaitDialog.dismiss(DropboxUtil.DIALOG_WAIT_ID_LOGIN);
	}

	/**
	 * Keeps mUseDropbox, the login entry's title and summary, and the enabled state of backup and
	 * restore in step.
	 */
	private void setDropboxLoggedIn(boolean isLoggedIn){
		mUseDropbox = isLoggedIn;
		Preference pref = findPreference("dropbox_login");
		if( isLoggedIn ){
			pref.setTitle(R.string.prefs_dropbox_loggedin_title);
			pref.setSummary(R.string.prefs_dropbox_loggedin_summary);									
		}else{
			pref.setTitle(R.string.prefs_dropbox_loggedout_title);
			pref.setSummary(R.string.prefs_dropbox_loggedout_summary);
		}

		pref = findPreference("dropbox_restore");
		pref.setEnabled(mUseDropbox);

		pref = findPreference("dropbox_backup");
		pref.setEnabled(mUseDropbox);
	}

	/**
	 * Each key must exist in the loaded resource, or findPreference returns null and the loop
	 * throws.
	 */
	private void setListener(){
		String[] clickPrefs = new String[]{
				"delete_db",
				"create_default_entries",
				"backup_sql",
				"restore_sql",
				"csv_export",
				"csv_export_new",
				"csv_import",
				"qif_import",
				"widget_account",
				"qif_export",
				"qif_export_new",
				"import_file",
				"dropbox_login",
				"dropbox_screen_title",
				"clear_backups",
				"dropbox_backup",
				"dropbox_restore",
				"send_logs",
				"delete_logs",
				"reset_hint_counter",
				"account_new",
				"accounts",
				"category_new",
				"categories"
		};

		for (String s : clickPrefs) {
			Preference pref = findPreference(s);
			pref.setOnPreferenceClickListener(OnPreferenceClickListener);
		}
		
	}

	/**
	 * ORs in the new bits and publishes them at once. For example, RESULT_PREFS_CHANGED (1)
	 * followed by RESULT_DB_CHANGED (2) gives 3.
	 */
	public void setReturnResult(int result){
		returnResult |= result;
		setResult(returnResult);
	}

	
	/**
	 * Refreshes mPrefs and rewrites the summaries of list entries with their selected labels. The
	 * autosave interval falls back to "7" when unset.
	 */
	private void setSummaries(){
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mAct);
		String[] summaryPrefs = new String[]{
				"date_format",
				"currency",
				"item_sort",
				"eval_sort_by",
				"import_currency_format",
				"csv_date_format",
				"import_date_format",
				"csv_separator",
				"decimal_seperator"

		};
		for( String s : summaryPrefs ){			
			ListPreference list_pref = (ListPreference) findPreference(s);
			list_pref.setSummary( list_pref.getEntry() );
		}

		ListPreference list_pref = (ListPreference) findPreference("autosave_interval");
		String summary = getString(R.string.prefs_db_autosave_interval_summary);
		list_pref.setSummary( String.format(summary, mPrefs.getString("autosave_interval", "7")) );

				
		// Replaces the label set in the loop above with text built by MDC.parseDate.
		list_pref = (ListPreference) findPreference("date_format");
		list_pref.setSummary( 
				MDC.parseDate(
						App.getPrefs().getString("date_format","")
						,Calendar.getInstance()) 
				);
		
		Preference pref = findPreference("widget_account");
		pref.setSummary(getString(R.string.prefs_widget_summary) 
		+ " (" + mPrefs.getString("widget_account_name",
				getString(R.string.prefs_widget_all)) +")");
		
		pref = findPreference("restore_sql");
		pref.setSummary(String.format(getString(R.string.prefs_db_restore_sql_summary), FileManager.getBackupPath()));
	}
	
	/**
	 * Marks as displayed each account whose id is stored under custom_accounts0 to
	 * custom_accounts(count-1). With no saved count, only custom_accounts0 is read, defaulting to
	 * id 0.
	 */
	private void showAccountListUI(){
		final AccountAdapter ad = new AccountAdapter(mAct);
		final List<MDAccount> accounts = App.getDbHelper().getAccounts(null, null, true);
		if(! accounts.isEmpty() ){
			for(int i = 0; i < accounts.size(); i++){
				accounts.get(i).setDisplayed(false);
			}
			//load our saved accounts
			int[] savedAccounts = new int[mPrefs.getInt("custom_accounts_count",1)]; 
			for (int i = 0; i < savedAccounts.length; i++) {
				savedAccounts[i] = mPrefs.getInt("custom_accounts"+i, 0);
				for(int j = 0; j < accounts.size(); j++){
					if(accounts.get(j).getId() == savedAccounts[i]){
						accounts.get(j).setDisplayed(true);
					}
				}
			}
			
			ad.setAccounts(accounts);
			ad.setShowCheckBoxes(true);
			
			AlertDialog.Builder ab = new AlertDialog.Builder(mAct);
			ab.setTitle(R.string.menu_accounts);
			
			// A click only toggles the account's displayed flag. Choices are saved when the dialog
			// is cancelled.
			ab.setSingleChoiceItems(ad, 0, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ad.getAccount(which).toggleDisplayed();
						}
					});
			ab.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface arg0) {
							final List<MDAccount> accounts = ad.getAccounts();
							SharedPreferences.Editor e = mPrefs.edit();
							String accountNames = "";
							int count = 0;
							// Checked ids are written to consecutive slots. For ids 5, 7 and 9
							// with 5 and 9 checked, custom_accounts0=5, custom_accounts1=9 and the
							// count is 2. Older higher slots remain but are bounded out by the
							// count.
							for(int i = 0; i < accounts.size(); i++){
								if(accounts.get(i).isDisplayed()){
									e.putInt("custom_accounts"+count, accounts.get(i).getId());
									accountNames+= ","+ accounts.get(i).getName();
									count++;
								}
							}
							if(accountNames.length()>0){
								accountNames = accountNames.replaceFirst(",", "");
							}
							// With nothing picked, the first account is saved as the one picked.
							if( count == 0){
								e.putInt("custom_accounts0", accounts.get(0).getId());
								accountNames = accounts.get(0).getName();
								count = 1;
							}
							e.putInt("custom_accounts_count", count);
							MDLog.d(tag, "Count saved: "+ count);
							// When every account is picked, the widget label is the generic "all"
							// string instead of a name list.
							if( count == accounts.size()){
								e.putString("widget_account_name", getString(R.string.prefs_widget_all));
							}else{
								e.putString("widget_account_name", accountNames);
							}
							e.commit();
							if( mPrefs.getBoolean("show_status_bar", false) ) {
								new StatusbarNotification(mAct).updateNotification();
							}
						}
					});
			ab.create().show();
		}else{
			// Shown when the database holds no accounts, since there is nothing to choose.
			T.Toast(mContext, "Create an account first", false);
		}
	}
	

}
