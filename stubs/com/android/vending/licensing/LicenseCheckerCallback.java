// Stand-in for Google's old licence library
// (com.android.vending.licensing.LicenseCheckerCallback), written for this project. It declares
// exactly the three methods the project implements. The stand-in LicenseChecker only ever calls
// dontAllow().
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	/**
	 * Why a check could not be made. The project names no constant and the stand-in never
	 * reports one, so none is defined.
	 */
	enum ApplicationErrorCode {
	}

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);
}
