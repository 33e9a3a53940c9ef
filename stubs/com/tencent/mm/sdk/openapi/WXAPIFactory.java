/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only. It names
 * the intents that pass between the app and the WeChat app, which is the host here.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	/** The WeChat app's package, which receives every request and answer. */
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	/** Sent to WeChat: a registration, a request or an answer, told apart by KEY_TYPE. */
	public static final String ACTION_APP_MESSAGE = "com.tencent.mm.sdk.openapi.ACTION_APP_MESSAGE";
	/** Sent by WeChat to the app's receivers. */
	public static final String ACTION_REGISTER = "com.tencent.mm.sdk.openapi.ACTION_REGISTER";
	public static final String ACTION_GET_MESSAGE = "com.tencent.mm.sdk.openapi.ACTION_GET_MESSAGE";
	public static final String ACTION_SEND_RESULT = "com.tencent.mm.sdk.openapi.ACTION_SEND_RESULT";
	public static final String ACTION_SHOW_MESSAGE = "com.tencent.mm.sdk.openapi.ACTION_SHOW_MESSAGE";
	/** The extras that carry a message. A registration has the type 0. */
	public static final String KEY_TYPE = "wx_type";
	public static final String KEY_TRANSACTION = "wx_transaction";
	public static final String KEY_ERR_CODE = "wx_err_code";
	public static final String KEY_APP_ID = "wx_app_id";
	public static final String KEY_APP_PACKAGE = "wx_app_package";
	/** The oldest WeChat version code that takes these messages. */
	public static final int MIN_SUPPORTED_VERSION = 100;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApiImpl(context, appId);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApiImpl(context, appId);
	}
}
