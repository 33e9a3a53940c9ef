/*
 * Stand-in for the Facebook Android SDK (com.facebook.android), a sign-in service that is not
 * rebuilt here: log-in completes at once with a local session of one hour, so the app's code runs.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;
	private Util.UploadDataProgress uploadDataProgress = null;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "-" + System.currentTimeMillis();
		accessExpires = System.currentTimeMillis() + 3600 * 1000L;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "3600");
		listener.onComplete(values);
	}

	/** authorize completes in place, so no activity result is awaited. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void registerUploadDataProgress(Util.UploadDataProgress progress) {
		uploadDataProgress = progress;
	}

	Util.UploadDataProgress getUploadDataProgress() {
		return uploadDataProgress;
	}
}
