package com.dalrevio.moneydroid.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.dialogs.Dialogs;
import com.dalrevio.moneydroid.util.MDLog;

public class AndroidMarketLicense
{
    // placeholder salt
    private static final byte[] SALT                = new byte[] { 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0 };
    private static final String GOOGLE_BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnsATF+t67uJddK0h8XFD0Aqi/UvDRJtycmQ9lp88JOKMzfqEIBdiPrkkzzjgZyXmLSpLzbOr3SQjuwOAuTEqzKuAVQe6GDCKRK2AJWVzNifNlSFOj6DFz2K9Qf9gYQPtY/mm7S5ouS3q1hByLZ++QOxMFjrtQmPcSRF2VcT6eWcAPoJ1Qdhs0KnApxZdHGJjQJJ9gQjvN6ntamTnA1Kdtof7tmowflq69xRnJBP7qkL9xKBEkCTKMkulqzhfgRNtei2DuxcfvzNU8w++l8J8TyRcSm9C96MF/qa6roeEpcvuSu4ysc18rf1N9XB+x+IIxq3GN7P/TjwORnh5RF6xPQIDAQAB+t67uJddK0h8XFD0Aqi/UvDRJtycmQ9lp88JOKMzfqEIBdiPrkkzzjgZyXmLSpLzbOr3SQjuwOAuTEqzKuAVQe6GDCKRK2AJWVzNifNlSFOj6DFz2K9Qf9gYQPtY/mm7S5ouS3q1hByLZ++QOxMFjrtQmPcSRF2VcT6eWcAPoJ1Qdhs0KnApxZdHGJjQJJ9gQjvN6ntamTnA1Kdtof7tmowflq69xRnJBP7qkL9xKBEkCTKMkulqzhfgRNtei2DuxcfvzNU8w++l8J8TyRcSm9C96MF/qa6roeEpcvuSu4ysc18rf1N9XB+x+IIxq3GN7P/TjwORnh5RF6xPQIDAQAB";
    private static final String tag = "MarketLicense";
    /**
     * Static, so every instance shares and overwrites this one object, and listeners receive this
     * same instance.
     */
    private static final UniversalLicenseResult _result       = new UniversalLicenseResult();
    
    private Context                 context;
    private LicenseChecker          mChecker;
    private LicenseCheckerCallback  mLicenseCheckerCallback;
    
    OnQuitListener OnQuitListener;
    public interface OnQuitListener {
        public void onQuit(UniversalLicenseResult result);
    }
    
    /**
     * @param ctx Context of calling activity
     * @param OnQuitListener Respond to quit request
     */
    public AndroidMarketLicense (Context ctx, OnQuitListener OnQuitListener)
    {
        context = ctx;
        this.OnQuitListener = OnQuitListener;
        // handleMessage fetches the default preferences again before it reads the flag.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        
        mChecker = new LicenseChecker(context, new ServerManagedPolicy(context, 
                new AESObfuscator(SALT, context.getPackageName(), deviceId)), GOOGLE_BASE64_PUBLIC_KEY );
        // The check starts as soon as the object is built; no separate start call exists.
        doCheck();
    }
    
    private void doCheck()
    {
        Thread thread = new Thread(new Runnable() {
            
            @Override
            public void run()
            {
                // Gives the worker thread a Looper, which Android requires before a Handler can be
                // created on that thread.
                Looper.prepare();
                mChecker.checkAccess(mLicenseCheckerCallback);
            }
        });
        
        thread.start();
    }
    
    public void onDestroy()
    {
        // UniversalLicenseChecker calls this before starting a new check and after comparing
        // results.
        mChecker.onDestroy();
    }
    
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {
        public void allow()
        {
            MDLog.i (tag, "MoneyDroid Pro license check positive");
            // Should allow access.

            prefs.edit().putBoolean("license", true).commit();
            // The flag is committed before the message is posted, so handleMessage reads this
            // outcome.
            _result.setResultAllow();
            // The callback may run off the constructing thread; posting here moves the dialog and
            // the listener call onto the handler's thread.
            handler.sendEmptyMessage(0);
            return;
        }
        
        public void applicationError(ApplicationErrorCode errorCode)
        {
            // The error code's string form is put into the localized message template.
            String result = String.format(context.getString(R.string.application_error), errorCode);
            MDLog.e(tag, result);
            // This is a polite way of saying the developer made a mistake
            // while setting up or calling the license checker library.
            // Please examine the error code and fix the error.
            
            prefs.edit().putBoolean("license", false).commit();
            _result.setResultError();
            handler.sendEmptyMessage(0);
            return;
        }
        
        public void dontAllow()
        {
            MDLog.i (tag, "MoneyDroid Pro license check negative");
            // Should not allow access.
            
            prefs.edit().putBoolean("license", false).commit();
            
            MDLog.e(tag, "license denied");
            _result.setResultDeny();
            handler.sendEmptyMessage(0);
            return;
        }
    }
    
    /**
     * Built by a field initializer, so it binds to the Looper of the thread running the
     * constructor, and the dialog is shown there; the message's contents are ignored.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The default true only applies when the key is absent; each callback commits the flag
            // first, so a denial or an application error leads here to the dialog.
            if (!prefs.getBoolean("license", true)) Dialogs.showLicenseCheckFailedDialog(context);
            
            // Called after allow, deny and error alike; the listener tells them apart through the
            // result.
            OnQuitListener.onQuit(_result);
        }
    };
    
    SharedPreferences prefs;
}
