/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only: WeChat asks
 * the app for content, and the app answers the request's transaction with a message.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class GetMessageFromWX {
	public static final int TYPE = 3;

	public static class Req extends BaseReq {
		public Req(Bundle b) {
			fromBundle(b);
		}

		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {
		public WXMediaMessage message;

		public int getType() {
			return TYPE;
		}

		void toBundle(Bundle b) {
			super.toBundle(b);
			message.toBundle(b);
		}
	}
}
