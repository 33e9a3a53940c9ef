/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only: WeChat asks
 * the app to show a message.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class ShowMessageFromWX {
	public static final int TYPE = 4;

	public static class Req extends BaseReq {
		public WXMediaMessage message;

		Req(Bundle b) {
			fromBundle(b);
			message = WXMediaMessage.fromBundle(b);
		}

		public int getType() {
			return TYPE;
		}
	}
}
