// Stand-in for AndroidPit's licensing library (de.androidpit.licensing.AndroidPitLicenseChecker),
// written for this project. There is no licence server: checkAccess() always refuses by calling
// callback.dontAllow() at once on the calling thread, and onDestroy() does nothing.
package de.androidpit.licensing;

import android.content.Context;

import com.android.vending.licensing.Policy;

public class AndroidPitLicenseChecker {

	public AndroidPitLicenseChecker(Context context, String packageName, String androidPitPublicKey,
			Policy googlePolicy, String googlePublicKey) {
	}

	/**
	 * Always refuses: calls callback.dontAllow().
	 */
	public synchronized void checkAccess(IAndroidPitLicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	/**
	 * Nothing to release.
	 */
	public synchronized void onDestroy() {
	}
}
