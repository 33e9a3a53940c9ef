/*
 * Stand-in for the WeChat SDK's MMAppMgr (com.tencent.mm.sdk), written from this app's calls only:
 * the app's shared preferences, and whether one of its screens is in front.
 */
package com.tencent.mm.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class MMAppMgr {
	private static boolean active = false;

	public static SharedPreferences getSharedPreferences(Context context, int mode) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", mode);
	}

	public static void activate(boolean isActive) {
		active = isActive;
	}
}
