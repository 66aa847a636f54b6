/*
 * Callback for an import that reports progress values and a finishing Message.
 */
package com.dalrevio.moneydroid.util;

import android.os.Message;

public interface ImportListener {
	void finished(Message msg);
	void updateProgress(int progress);
}
