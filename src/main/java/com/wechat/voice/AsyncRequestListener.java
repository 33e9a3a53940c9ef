package com.wechat.voice;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the Facebook runner's answer into a JSON object. An error answer, an answer that is not
 * JSON, and a network failure all end in onFacebookError.
 */
public abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener {

	public abstract void onComplete(JSONObject json, Object state);

	public abstract void onFacebookError(FacebookError e);

	public void onComplete(String response, Object state) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("error")) {
				onFacebookError(new FacebookError(json.getJSONObject("error").optString("message")));
			} else {
				onComplete(json, state);
			}
		} catch (JSONException e) {
			onFacebookError(new FacebookError(e.getMessage()));
		}
	}

	public void onIOException(IOException e, Object state) {
		onFacebookError(new FacebookError(e.getMessage()));
	}

	public void onFacebookError(FacebookError e, Object state) {
		onFacebookError(e);
	}
}
