// Stand-in for AndroidPit's licensing library
// (de.androidpit.licensing.IAndroidPitLicenseCheckerCallback), written for this project. It
// declares exactly the three methods the project implements. The stand-in
// AndroidPitLicenseChecker only ever calls dontAllow().
package de.androidpit.licensing;

public interface IAndroidPitLicenseCheckerCallback {

	void allow();

	void dontAllow();

	void applicationError(AndroidPitLicenseCheckCode errorCode);
}
