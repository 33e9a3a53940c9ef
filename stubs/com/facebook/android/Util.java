/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): the upload progress callback.
 */
package com.facebook.android;

public final class Util {
	public interface UploadDataProgress {
		void progress(int totalBytes, int transferedBytes);
	}
}
