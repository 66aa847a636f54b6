/*
 * Imports a chosen file into the app's database, picking by extension between a QIF import, a CSV
 * import and a whole-database restore from a .db or .zip file. start() dispatches: the QIF and CSV
 * imports run on worker threads behind a non-cancelable progress dialog, and a confirmation dialog
 * gates the restore. The workers report progress and results by posting Messages to importHandler,
 * which updates the dialog, shows toasts and hands a return code and error text to the optional
 * OnImportFinishedListener. Each worker thread is a field and a Thread can be started once, so one
 * instance serves one import.
 */
package com.dalrevio.moneydroid.db;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.adapter.AccountAdapter;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.db.util.DbManager;
import com.dalrevio.moneydroid.dialogs.Dialogs;
import com.dalrevio.moneydroid.util.ImportListener;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.Str;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileImporter {
	
	static final String tag = FileImporter.class.getSimpleName();
	/**
	 * Values for Message.what handled by importHandler. SUCCESS also doubles as return code 0 for
	 * the listener, while a failed QIF or CSV import reports 1 and a failed restore reports
	 * FAILURE (-1).
	 */
	public final static int	SUCCESS	= 0,
								UPDATE	= 1,
								FAILURE	= -1,
								FINISH = 3;
	public final static String ERRORS = "errors"; 
	/**
	 * start() replaces this with the object promptAccountIdDialog returns, which receives the
	 * chosen account's id and name only when a row is tapped; qifImportThread reads the field when
	 * it runs.
	 */
	MDAccount importAccount = new MDAccount();
	Context mContext;
    private DbHelper mDbH;
	private File mImportFile;
	private OnImportFinishedListener OnImportFinishedListener = null;
    
    /**
     * Field initializers, including importHandler, run before this body, so the handler binds to
     * the constructing thread; pd is built here so it exists before any worker posts a message.
     */
    public FileImporter(Context mContext, File importFile)
    {
        this.mContext 	= mContext;
        this.mImportFile = importFile;
        
        dialogMessage 	= mContext.getString(R.string.prefs_db_csv_import_progress_text);
        pd 				= getProgressDialog();
        mDbH			= App.getDbHelper();
    }
    
    public FileImporter(Context mContext, File importFile, OnImportFinishedListener listener) {
    	this(mContext, importFile);
    	setOnImportFinishedListener(listener);
    }
    
    /**
     * Does nothing when no listener is set, so the result is then dropped.
     */
    private void finish(int returnCode, String message) {
    	if (OnImportFinishedListener != null) {
    		OnImportFinishedListener.OnImportFinished(returnCode, message);
    	}
	}
    
    File getImportFile() {
    	return mImportFile;
    }
    
    OnImportFinishedListener getOnImportFinishedListener() {
		return OnImportFinishedListener;
	}
    
    /**
     * Handed to QifImporter so its final message and its progress both pass through importHandler
     * and reach the dialog on the handler's thread.
     */
    ImportListener importListener = new ImportListener() {
    	@Override
    	public void finished(Message msg) {
    		importHandler.sendMessage(msg);
    	}
    	@Override
    	public void updateProgress(int progress) {
    		updateProgressDialog(progress);
    	}
    };
    
    /**
     * Non-cancelable, so the back button cannot close it while an import runs; it is closed by
     * handler messages or by the CSV worker.
     */
    private ProgressDialog getProgressDialog() {
    	ProgressDialog pd = new ProgressDialog(mContext);
    	pd.setIndeterminate(true);
    	pd.setCancelable(false);
    	pd.setTitle(R.string.global_working);
    	return pd;
    }
    
    /**
     * Started from the account picker's click handler, not from start(); a second start() on the
     * same Thread would throw IllegalThreadStateException.
     */
    Thread qifImportThread 	= new Thread(new Runnable(){
        public void run(){
        	// Gives this worker a Looper, which Android needs before a Toast or Handler can be
        	// created on the thread.
        	Looper.prepare();
        	StringBuilder errors = new StringBuilder();
            Message msg = new Message();
            // Success posts FINISH with arg1 0; failure posts FAILURE with arg1 1, so the handler
            // toasts the error text and then falls through to FINISH, passing 1 to the listener.
            if (QifImporter.importQIF(mContext, getImportFile(), importAccount, importListener, errors))
            {
            	msg.arg1 = SUCCESS;
                msg.obj = errors.toString();
                msg.what = FINISH;
            }
            else
            {
                msg.arg1 = 1;
                msg.obj = errors.toString();
                msg.what = FAILURE;
            }
            importHandler.sendMessage(msg);
        }
    });
    /**
     * Two messages reach the handler: importCSV's own result (what = SUCCESS, arg1 = row count)
     * and then FINISH from here. On failure only FINISH comes, and the listener receives return
     * code 1.
     */
    Thread csvImportThread 	= new Thread(new Runnable(){
        public void run(){
        	// importCSV itself creates toasts on an empty file or an undetected date format, which
        	// needs the Looper prepared here.
        	Looper.prepare();
        	StringBuilder errors = new StringBuilder();
            Message msg = new Message();
            if (importCSV(getImportFile(), errors)) {
                pd.dismiss();
                msg.arg1 = SUCCESS;
                msg.obj = errors.toString();
            } else {
                msg.arg1 = 1;
                msg.obj = errors.toString();
            }
            msg.what = FINISH;
            importHandler.sendMessage(msg);
        }
    });
    String dialogMessage;
    ProgressDialog pd;
    String resultMessage = "";
    /**
     * Built without a Looper argument, so it uses the Looper of the thread constructing the
     * FileImporter; that thread must have one, and every case below runs there.
     */
    Handler importHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            	case UPDATE: // update progress
            		// dialogMessage is the progress text resource formatted with arg1, which for
            		// CSV is the 1-based row number.
            		pd.setMessage(String.format(dialogMessage, msg.arg1));
            		break;
            	// No break: after the two error toasts, control continues into the FINISH
            	// handling.
            	case FAILURE: // shows the error, then finishes
            		Toast(R.string.global_error, false);
            		Toast((String) msg.obj, true);
                case FINISH:
            		pd.dismiss();
            		finish (msg.arg1, (String) msg.obj);
            		break;
                // Posted only by importCSV after its loop: arg1 is the number of inserted rows and
                // arg2 the number of rows counted as errors, 0 when none.
                case SUCCESS: // insertion success after reading CSV
                {
                    pd.dismiss();
                    Toast(msg.arg1+" "+mContext.getString(R.string.prefs_db_csv_import_xitems), true);
                    if (msg.arg2 > 0) {
                    	Toast(mContext.getString(R.string.global_failed) + ": " + msg.arg2 + "x", true);
                    	if (!Str.isEmpty((String)msg.obj))
                    		Toast((String)msg.obj, true);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Dispatches on the lowercased extension. QIF and CSV take a safety backup first; QIF then
     * waits for an account choice, while CSV starts its thread at once. An unknown extension only
     * shows a toast and never calls the listener.
     */
    public void start() {
   		DbManager.createDirectories();
        // start appropriate import threads if the file seems ok
        if(mImportFile.getName().toLowerCase().endsWith(".qif"))
        {
        	DbManager.safetyBackup(mContext);
        	// Returns before the user chooses; if the picker is closed without a choice, no import
        	// runs and the listener is not called.
        	importAccount = promptAccountIdDialog();
        }
        else if(mImportFile.getName().toLowerCase().endsWith(".csv"))
        {
        	DbManager.safetyBackup(mContext);
       		csvImportThread.start();
       		pd.show();
        }
        else if(mImportFile.getName().toLowerCase().endsWith(".db") || mImportFile.getName().toLowerCase().endsWith(".zip"))
        {
        	// The shared database helper is closed before the backup and the overwrite. Cache
        	// clearing and the listener call happen for any button, with FAILURE unless the
        	// positive button was pressed and restoreDbFile returned true.
        	Dialogs.promptConfirmDialog(mContext, R.string.prefs_db_restore_sql_confirm_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	int result = FAILURE;
                	if (which == DialogInterface.BUTTON_POSITIVE) {
                    	App.getDbHelper().close();
                    	DbManager.safetyBackup(mContext);
                        if (DbManager.restoreDbFile(mContext, mImportFile)) {
                        	result = SUCCESS;
                        	Dialogs.promptRestartDialog(mContext);
                        }
                	}
                	FileManager.clearCacheDirsThread();
                	finish(result, "");
                }
            });
        }
        else
        	Toast(R.string.prefs_db_import_error_filetype, true);
    }
    
    /**
     * Shows a toast; true selects LENGTH_LONG, false LENGTH_SHORT.
     */
    private void Toast(int resId, boolean length_long) {
    	Toast.makeText(mContext, resId, length_long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
    
    private void Toast(String msg, boolean length_long) {
    	Toast.makeText(mContext, msg, length_long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Lists the database accounts and returns at once with an empty MDAccount. Tapping a row
     * copies that account's id and name into the returned object, then shows the progress dialog
     * and starts qifImportThread, which reads it through importAccount.
     */
    private MDAccount promptAccountIdDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final AccountAdapter adapter = new AccountAdapter(mContext, mDbH.getAccounts(null, null, true));
        final MDAccount result = new MDAccount();
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MDAccount account = adapter.getAccount(which);
                result.setId(account.getId());
                result.setName(account.getName());
                pd.show();
                qifImportThread.start();
            }
        });
        builder.setTitle(R.string.prefs_db_import_selectaccount);
        builder.create().show();
        return result;
    }
    
    /**
     * Import CSV into db
     */
    @SuppressWarnings("unused")
	private boolean importCSV(File csv, StringBuilder errors)
    {
        // Returns true once the loop ends, including when a failed category or account insert
        // stops it early; false on a null file, an unrecognised header, no data row, an undetected
        // date format or any exception. It runs on the CSV worker and reports through
        // importHandler.
        boolean ret                     = false;
        if (csv == null) return ret;
        String line                     = null;
        String sCat                     = null;
        String sAcc                     = null;
        String sAmount                  = null;
        String sPayee					= null;
        String sNote					= null;
        String sDate                    = null;
        int count                    	= 0;
        int errCount					= 0;
        SimpleDateFormat sdf            = null;
        ContentValues cv                = new ContentValues();
        // Name-to-id maps; a name missing from them is inserted into the database and both maps
        // reloaded.
        HashMap<String, Integer> accMap = mDbH.getAccountNameMap();
        HashMap<String, Integer> catMap = mDbH.getCategoryNameMap();
        Calendar cal                    = Calendar.getInstance();
        Message msg						= new Message();
        BufferedReader buf				= null;
		try {
			FileInputStream fstream 	= new FileInputStream(csv);
			buf 						= new BufferedReader(new InputStreamReader(fstream));
			// A second reader over the same file, used only to fetch the first data row for date
			// detection while buf stays just past the header.
			BufferedReader tmp_buf 		= new BufferedReader(new InputStreamReader(new FileInputStream(csv)));
			line 						= "";
			
			// check first line
			try {
				line = buf.readLine();
			} catch (IOException e){
				e.printStackTrace();
			}
			// An empty file leaves line null, so toLowerCase throws here and the final catch for
			// Exception turns the import into false.
			String header				= line.toLowerCase();
			String[] separators			= mContext.getResources().getStringArray(R.array.csv_separator_values);
			String sep					= "";
			String[] quot				= {"", "'", "\""};
			String expectedHeaderStart	= "%qAccount%q%s%qCategory%q%s%qCycle%q%s%qNote%q%s%qAmount%q%s%qDate%q";
			boolean headerOk			= false;
			// Tries no quote, single quote, then double quote; the break leaves only the inner
			// loop, and the outer condition ends the search once a match is found.
			for (int quotCount = 0; quotCount < quot.length && !headerOk; quotCount++)
			for (int sepCount = 0; sepCount < separators.length; sepCount++) {
				if (separators[sepCount].equals("SPACE")) separators[sepCount] = " ";
				// With a double quote and ',' this gives
				// "account","category","cycle","note","amount","date"; the header only has to
				// start with it, so trailing columns such as payee are allowed.
				String compHdr = expectedHeaderStart.toLowerCase().replaceAll("%q", quot[quotCount]).replaceAll("%s", separators[sepCount]);
				if (header.startsWith(compHdr)) {
					headerOk = true;
					sep = separators[sepCount];
					break;
				}
			}
			if (!headerOk) {
				errors.append("\n" + mContext.getString(R.string.error_csv_1));
				return false;
			}
			
			// read a second line to get time format
			try {
				// Skips the header and keeps the first data row, or null when the file has none.
				line = tmp_buf.readLine();
				line = tmp_buf.readLine();
				tmp_buf.close();
			} catch (IOException e){
				e.printStackTrace();
			}
			SimpleDateFormat sdfCompare = new SimpleDateFormat();
			if (line == null) {
				Toast(R.string.prefs_db_csv_import_error_emptyfile, true);
				return false;
			}
			// Split treats sep as a regular expression. The date sits at index 5, and a row with
			// fewer columns throws here, ending the import as false.
			String[] lineSplit = line.replaceAll("\"", "").split(sep);
			sDate = lineSplit[5];
			// Quotes were already removed above, so the value reaches parseEscaped without
			// enclosing quotes.
			String sDateCheck = parseEscaped(sDate);
			// This one sample fixes the format for every row; rows in another format fail to parse
			// below and count as errors.
			sdf = ImportUtil.getDateFormatFromResourceList(mContext, sDateCheck);
			if (sdf == null) {
				Toast(R.string.prefs_db_csv_import_error_sdf, true);
				return false;
			}
			
        	List<String> importLines = new ArrayList<String>();
			// we'll read the file line by line
			while ((line = buf.readLine()) != null) {
				importLines.add(line);
			}
			for (int i = 0; i < importLines.size(); i++) {
				// Posts the 1-based row number; a retried row posts the same number again.
				updateProgressDialog(i+1);
				line = importLines.get(i);
				// Lines under 5 characters are skipped and not counted as errors.
				if (line.length() < 5) continue; // skip too short lines
				
				// process the line according to the expected parameter order from above
				String[] fieldValues = line.replaceAll("\"", "").split(sep);
				try {
					sCat 		= fieldValues[1];
					sAcc		= fieldValues[0];
					sAmount 	= fieldValues[4].replace(",", ".");
					sNote		= fieldValues[3];
					sDate		= fieldValues[5];
				} catch(ArrayIndexOutOfBoundsException e) {
					MDLog.i(tag, "Error: Invalid csv row");
					errCount++;
					continue;
				}
				// String.split drops trailing empty fields, so an empty final payee leaves 6
				// fields and gives ""; any count other than 7 also gives "".
				try {
					//payee can be empty sometimes
					sPayee = fieldValues.length == 7 ? fieldValues[6] : "";
				} catch (IndexOutOfBoundsException e) {
					MDLog.e(tag, "IndexOutOfBoundsException - no payee field");
					sPayee = "";
				}

				try{
					// An unknown name makes get return null and intValue throw; that exception is
					// how a missing category is detected.
					cv.put("category_id", catMap.get(sCat).intValue());
				} catch(NullPointerException e){
					MDLog.i(tag, "Unknown data, trying to add category... ");
					long newCategoryId = mDbH.insertCategory(sCat, MDC.getRandomColor(), false, -1);
					cv.put("category_id", newCategoryId);
					// A failed insert stops the loop, yet the method still returns true with the
					// rows inserted so far.
					if (newCategoryId != -1) {
						MDLog.i(tag, "Category successfully added!");
					} else {
						MDLog.e(tag, "Could not add Category!");
						errors.append("\n" + "Could not add Category!");
						break;//if error occured
					}
					// reload the maps
					accMap = mDbH.getAccountNameMap();
					catMap = mDbH.getCategoryNameMap();
					// Steps back so the same row runs again with the new category in the map; the
					// account check follows on that retry.
					i--; // retry
					continue;
				}

				try{
					cv.put("account_id", accMap.get(sAcc).intValue());
				} catch(NullPointerException e){
					MDLog.i(tag, "Unknown data, trying to add account... "+e.getMessage());
					long newAccountId = mDbH.insertAccount(new MDAccount(sAcc, MDC.getRandomColor(), "", "Cash"));
					cv.put("account_id", newAccountId);
					if (newAccountId != -1) {
						MDLog.i(tag, "Account successfully added!");
					} else {
						MDLog.e(tag, "Could not add Account!");
						errors.append("\n" + "Could not add Account!");
						break;//if error occured
					}
					// reload the maps
					accMap = mDbH.getAccountNameMap();
					catMap = mDbH.getCategoryNameMap();
					// Retries the same row with reloaded maps; the account lookup runs only after
					// the category lookup succeeds. A failed insert stops the loop, as above.
					i--; // retry
					continue;
				} 
				
				float tempAmount = 0;
				// A row with an unparsable amount is skipped and counted as an error.
				try {tempAmount = Float.parseFloat(sAmount);} 
				catch (NumberFormatException e) { errCount++; continue; }
				
				try {
					// The parsed date is kept but the hour is forced to 13; an unparsable date
					// counts as an error and skips the row.
					cal.setTime(sdf.parse(sDate));
					cal.set(Calendar.HOUR_OF_DAY, 13);
				} catch (ParseException e) { MDLog.e(tag, "time parsing failed"); errCount++; continue; }
				int amount = 0;
				// Converts to cents, moving half a cent away from zero before truncation: 0.125
				// gives 12.5 + 0.5 = 13, -1.25 gives -125.5, truncated to -125, and 0 takes the
				// else branch and still yields 0.
				if (tempAmount > 0) amount = (int)((100*tempAmount)+0.5);
				else amount = (int)((100*tempAmount)-0.5);
				cv.put("amount", amount);
				// cv is reused for all rows; every path reaching insertItem has set all six
				// columns, so no value carries over from an earlier row.
				cv.put("payee", sPayee);
				try {
					cv.put("time", cal.getTimeInMillis());
					cv.put("note", sNote);
					// A NullPointerException is logged but neither counted nor reported; any other
					// exception adds to errCount.
					mDbH.insertItem(cv);
					count++;
				} catch (NullPointerException e) {
					MDLog.e(tag, "NullPointerException "+e.getLocalizedMessage());
				} catch (Exception e) {
					errCount++;
					e.printStackTrace();
				}
            }
        ret = true;
        msg.what = SUCCESS;
        msg.arg1 = count;
        // arg2 stays 0 without errors, so the handler skips the failure toast.
        if (errCount > 0) msg.arg2 = errCount;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DbManager.class .getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DbManager.class .getName()).log(Level.SEVERE, null, ex);        	
        } catch (Exception ex) {
            Logger.getLogger(DbManager.class .getName()).log(Level.SEVERE, null, ex);
        } finally
        {
	        // This runs on every exit, including the early returns and exceptions above; only a
	        // finished import sends its count, since msg.what would otherwise stay at its default 0,
	        // which equals SUCCESS.
	        if (ret) importHandler.sendMessage(msg);
	        if (buf != null) try { buf.close(); } catch (IOException e) { }
        }
        
        return ret; // always false if we land in an exception...
    }
    
    /**
     * Removes one pair of enclosing double quotes when the value both starts and ends with one, so
     * "a,b" in quotes becomes a,b; a lone quote character throws, since substring(1, 0) is
     * invalid.
     */
    private String parseEscaped(String str) {
    	if (str.startsWith("\"") && str.endsWith("\"")) str = str.substring(1, str.length()-1);
    	str = str.replaceAll("\\\"", "\"");
    	return str;
    }
    
    /**
     * Callback for the result of an import
     */
    public interface OnImportFinishedListener { 
    	/**
    	 * returnCode is 0 on success and 1 or -1 on failure depending on the path; message carries
    	 * the collected error text, empty for a restore.
    	 */
    	public void OnImportFinished(int returnCode, String message);
	}

	void setOnImportFinishedListener(OnImportFinishedListener onCsvImportCommitedListener) {
		this.OnImportFinishedListener = onCsvImportCommitedListener;
	}

	/**
	 * Can be called from a worker thread: the dialog text changes only when importHandler handles
	 * the UPDATE message on its own thread.
	 */
	private void updateProgressDialog(int process) {
		Message msg = new Message();
		msg.arg1 = process;
		msg.what = UPDATE;
		importHandler.sendMessage(msg);
	}

}
