// Stand-in for Google's old licence library (com.android.vending.licensing.LicenseChecker),
// written for this project. There is no licence server: checkAccess() always refuses by calling
// callback.dontAllow() at once on the calling thread, and onDestroy() does nothing.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/**
	 * Always refuses: calls callback.dontAllow().
	 */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	/**
	 * Nothing to release.
	 */
	public synchronized void onDestroy() {
	}
}
