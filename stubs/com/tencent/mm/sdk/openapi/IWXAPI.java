/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only. The WeChat
 * app is the host: requests and answers go to its package as intents, and its broadcasts come back
 * through handleIntent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	boolean sendResp(BaseResp resp);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
