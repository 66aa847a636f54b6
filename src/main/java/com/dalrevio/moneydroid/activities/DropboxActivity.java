/*
 * Links the app to a Dropbox app folder and uploads one local file. buildSession creates an
 * AndroidAuthSession from the app key pair and adds the access token stored in preferences when
 * both parts are present. onCreate calls init to set the context and build the API object. When
 * the activity resumes after a successful sign-in, onResume completes authentication, saves the
 * new token through storeKeys and runs uploadFile on a worker thread. clearKeys writes empty
 * strings, which buildSession then treats as having no token.
 */
package com.dalrevio.moneydroid.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;
import com.dalrevio.moneydroid.util.Str;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DropboxActivity extends Activity {
	// Initialize constants
    private final static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private final static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    private final static String PREF_KEY = "dropbox_pref_token_key";
    private final static String PREF_SECRET = "dropbox_pref_token_secret";
    
    // Security
    final static private Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
    final static private String tag = DropboxActivity.class.getSimpleName();

   // Members
    private DropboxAPI<AndroidAuthSession> mDBApi;
    private Context context;
    
	
    // Builds the auth session, reusing stored tokens if present
	private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
    	AccessTokenPair keys = getStoredKeys();
        AndroidAuthSession session;
        
        // A token is attached only when Str.isEmpty rejects neither part. Otherwise the session
        // has no token and the user must sign in.
        if (!Str.isEmpty(keys.key) && !Str.isEmpty(keys.secret)) {
        	AccessTokenPair accessToken = new AccessTokenPair(keys.key, keys.secret);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
	    } else {
	    	session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
	    }
        return session;
    }
	
	/**
	 * Writes empty values rather than removing the keys, which getStoredKeys and buildSession
	 * handle as "no token".
	 */
	private void clearKeys() {
		PrefUtil.setStringPref(context, PREF_KEY, "");
		PrefUtil.setStringPref(context, PREF_SECRET, "");
    }
	
	private AccessTokenPair getStoredKeys() {
		String key = PrefUtil.getStringPref(PREF_KEY);
		String secret = PrefUtil.getStringPref(PREF_SECRET);
        AccessTokenPair atp = new AccessTokenPair(key, secret);
        MDLog.i(tag, "get Keys");
        return atp;
    }
	
	/**
	 * Must run before any other method here, because it sets the context used for preference
	 * writes and creates mDBApi.
	 */
	public void init(Context c) {
		context = c;
		
        // We create a new AuthSession so that we can use the Dropbox API.
        AndroidAuthSession session = buildSession();
        mDBApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this);
        
        // Check Authentication
        if (!mDBApi.getSession().authenticationSuccessful()) {
            MDLog.i(tag, "not yet authenticated, starting authentication...");
		}
    }

	@Override
    protected void onResume() {
        super.onResume();

        // authenticationSuccessful is true when the user returns from the Dropbox sign-in flow.
        // finishAuthentication throws IllegalStateException otherwise, which is caught below.
        if (mDBApi.getSession().authenticationSuccessful()) {
            try {
                // Required to complete auth, sets the access token on the session
                mDBApi.getSession().finishAuthentication();
                AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
                MDLog.i(tag, "Dropbox authentication successful");
                // Saving the token lets the next buildSession skip the sign-in step.
                storeKeys(tokens.key, tokens.secret);
                
                // The upload goes over the network, which the main thread may not use.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        uploadFile();
                    }
                }).start();

            } catch (IllegalStateException e) {
                MDLog.i("DbAuthLog", "Error authenticating", e);
            }
        }
    }
	
    private void storeKeys(String key, String secret) {
    	PrefUtil.setStringPref(context, PREF_KEY, key);
    	PrefUtil.setStringPref(context, PREF_SECRET, secret);
    	MDLog.i(tag, "store Keys");
    }
	
	public void uploadFile() {
        FileInputStream inputStream = null;
        try {
            File file = new File("/sdcard/MoneyDroid/QIF/Sample.qif");
            inputStream = new FileInputStream(file);
            // Uploads the file's full length to "/testing.txt" in the app folder, with no parent
            // revision and no progress listener.
            DropboxAPI.Entry response = mDBApi.putFile("/testing.txt", inputStream,
                    file.length(), null, null);
            MDLog.i("DbExampleLog", "The uploaded file's rev is: " + response.rev);
        } catch (DropboxUnlinkedException e) {
            // User has unlinked, ask them to link again here.
            MDLog.e("DbExampleLog", "User has unlinked.");
        } catch (DropboxException e) {
            MDLog.e("DbExampleLog", "Something went wrong while uploading.");
        } catch (FileNotFoundException e) {
            MDLog.e("DbExampleLog", "File not found.");
        } finally {
            // The stream is closed in finally so it is released on every failure path. A failure
            // during close is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
        }
    }

}
