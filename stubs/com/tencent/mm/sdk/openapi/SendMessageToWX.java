/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only: the app
 * sends a message to WeChat, and WeChat answers with the result.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class SendMessageToWX {
	public static final int TYPE = 2;

	public static class Req extends BaseReq {
		public WXMediaMessage message;

		public int getType() {
			return TYPE;
		}

		void toBundle(Bundle b) {
			super.toBundle(b);
			message.toBundle(b);
		}
	}

	public static class Resp extends BaseResp {
		public Resp(Bundle b) {
			fromBundle(b);
		}

		public int getType() {
			return TYPE;
		}
	}
}
