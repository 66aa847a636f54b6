// Stand-in for Dropbox's old Android SDK (com.dropbox.client2.ProgressListener), written for this
// project. The stand-in DropboxAPI calls onProgress(bytes, total) while copying, at most once per
// progressInterval() milliseconds, and always once at the end with (total, total).
package com.dropbox.client2;

public abstract class ProgressListener {

	/**
	 * Called with the bytes copied so far and the total number of bytes.
	 */
	public abstract void onProgress(long bytes, long total);

	/**
	 * The least time in milliseconds between two onProgress calls.
	 */
	public long progressInterval() {
		return 500;
	}
}
