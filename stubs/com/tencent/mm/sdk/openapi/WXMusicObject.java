/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only: a music
 * message, played from its URL.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
	static final String KEY_MUSIC_URL = "wx_music_url";

	public String musicUrl;

	public void serialize(Bundle b) {
		b.putString(KEY_MUSIC_URL, musicUrl);
	}

	public void unserialize(Bundle b) {
		musicUrl = b.getString(KEY_MUSIC_URL);
	}
}
