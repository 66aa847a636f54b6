// Stand-in for Google's old licence library (com.android.vending.licensing.AESObfuscator),
// written for this project. It only has to be built and handed to ServerManagedPolicy; it
// obfuscates nothing.
package com.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
