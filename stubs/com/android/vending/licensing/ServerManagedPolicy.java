// Stand-in for Google's old licence library (com.android.vending.licensing.ServerManagedPolicy),
// written for this project. It only has to be built and handed to a licence checker; it stores
// nothing, and the stand-in checkers refuse regardless of it.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
