/*
 * Stand-in for the WeChat SDK's log (com.tencent.mm.sdk.platformtools.Log), written from this
 * app's calls only: it writes to the Android log.
 */
package com.tencent.mm.sdk.platformtools;

public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
