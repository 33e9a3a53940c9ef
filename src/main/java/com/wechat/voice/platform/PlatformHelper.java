package com.wechat.voice.platform;

import android.content.Context;

/**
 * Process-wide holder for the context and the platform name the app starts with.
 */
public class PlatformHelper {
	private static PlatformHelper instance = null;
	private Context mContext;
	private String mPlatform;

	public static PlatformHelper getInstance() {
		if (instance == null) {
			instance = new PlatformHelper();
		}
		return instance;
	}

	public void init(Context context, String platform) {
		mContext = context;
		mPlatform = platform;
	}
}
