// Stand-in for Google's old licence library (com.android.vending.licensing.Policy), written for
// this project. Only the type is needed: AndroidPitLicenseChecker and LicenseChecker take a
// Policy. The stand-in checkers never consult it.
package com.android.vending.licensing;

public interface Policy {
}
