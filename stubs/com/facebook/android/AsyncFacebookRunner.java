/*
 * Stand-in for the Facebook Android SDK (com.facebook.android), a service that is not rebuilt
 * here: a request runs on its own thread, reports upload progress over the bytes it is given and
 * answers as the graph API does, with the id of the new object, or with an error when the session
 * is not valid.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

public class AsyncFacebookRunner {
	private static final int CHUNK = 8192;
	private final Facebook fb;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				if (!fb.isSessionValid()) {
					listener.onFacebookError(new FacebookError("no valid session for " + graphPath), state);
					return;
				}
				int total = 0;
				int hash = graphPath.hashCode();
				for (String key : parameters.keySet()) {
					if (parameters.get(key) instanceof byte[]) {
						byte[] data = (byte[]) parameters.get(key);
						total += data.length;
						hash = 31 * hash + Arrays.hashCode(data);
					}
				}
				Util.UploadDataProgress progress = fb.getUploadDataProgress();
				for (int sent = 0; progress != null && sent < total;) {
					sent = Math.min(total, sent + CHUNK);
					progress.progress(total, sent);
				}
				listener.onComplete("{\"id\":\"" + Integer.toHexString(hash) + "\"}", state);
			}
		}.start();
	}
}
