/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only. A message
 * and its media object travel as intent extras.
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public interface IMediaObject {
		void serialize(Bundle b);

		void unserialize(Bundle b);
	}

	/**
	 * The thumbnail travels as PNG bytes. A null bitmap leaves the message without one.
	 */
	public void setThumbImage(Bitmap bitmap) {
		if (bitmap == null) {
			thumbData = null;
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		thumbData = out.toByteArray();
	}

	void toBundle(Bundle b) {
		b.putString("wx_title", title);
		b.putString("wx_description", description);
		b.putByteArray("wx_thumb_data", thumbData);
		if (mediaObject != null) {
			mediaObject.serialize(b);
		}
	}

	static WXMediaMessage fromBundle(Bundle b) {
		WXMediaMessage message = new WXMediaMessage();
		message.title = b.getString("wx_title");
		message.description = b.getString("wx_description");
		message.thumbData = b.getByteArray("wx_thumb_data");
		message.mediaObject = b.containsKey(WXMusicObject.KEY_MUSIC_URL) ? new WXMusicObject() : new WXAppExtendObject();
		message.mediaObject.unserialize(b);
		return message;
	}
}
