/*
 * Drives the store checkers from static state, holding at most one checker per store. check()
 * destroys any earlier checkers and starts the AndroidPit check. Its listener stores the result
 * and calls compareLicenses, which shows the failure dialog only for a denial and then destroys
 * the checkers. The Google check, when started, hands over to the AndroidPit check only after a
 * denial.
 */
package com.dalrevio.moneydroid.licensing;

import android.content.Context;

import com.dalrevio.moneydroid.dialogs.Dialogs;
import com.dalrevio.moneydroid.util.MDLog;

/**
 * Runs the AndroidPit license check and shows a dialog when access is denied.
 */
public class UniversalLicenseChecker
{
    public static final String tag = UniversalLicenseChecker.class.getSimpleName();
    
    private static AndroidPitLicense  androidPitLicense;
    private static AndroidMarketLicense googleLicense;
    
    private static UniversalLicenseResult googleResult = new UniversalLicenseResult();
    /**
     * Holds the AndroidPit checker's shared static result object once its listener runs.
     */
    private static UniversalLicenseResult androidPitResult = new UniversalLicenseResult();
    
    public static void check(final Context context)
    {
        MDLog.i(tag, "checking for license");
        // Releases checkers left from an earlier call before replacing them.
        onDestroy();
        
        checkAndroidPitLicense(context);
    }
    
    
    private static void checkAndroidPitLicense(final Context context)
    {
        try
        {
            androidPitLicense = new AndroidPitLicense(context, new AndroidPitLicense.OnQuitListener() {
                
                @Override
                public void onQuit(UniversalLicenseResult result)
                {
                    // Reached only after a denial or an application error, because the AndroidPit
                    // handler skips the listener after an allow.
                    androidPitResult = result;
                    compareLicenses(context);
                }
            });
        }
        catch (Exception e)
        {
            // A failure while building the checker is only printed; no result is stored and no
            // dialog is shown.
            e.printStackTrace();
        }
    }
    
    private static void checkGoogleLicense(final Context context)
    {
        try
        {
            googleLicense = new AndroidMarketLicense(context, new AndroidMarketLicense.OnQuitListener() {
                
                @Override
                public void onQuit(UniversalLicenseResult result)
                {
                    googleResult = result;
                    // An allow or an error ends the chain here; only a denial falls through to the
                    // AndroidPit check.
                    if (googleResult.isResultDenied()) checkAndroidPitLicense(context);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private static void compareLicenses(Context context)
    {
        //every denial finally ends up here. as androidpit license test is the last one, the action is determined based on it's results.
        if (androidPitResult.isResultDenied())
        {
            // AndroidPit denied access.
            Dialogs.showLicenseCheckFailedDialog(context);
        }
        
        //destroy all clients
        onDestroy();
    }
    
    /**
     * Either field may still be null if its check was never started; both are null-checked.
     */
    public static void onDestroy()
    {
        if (googleLicense != null) googleLicense.onDestroy();
        if (androidPitLicense != null) androidPitLicense.onDestroy();
    }
}
