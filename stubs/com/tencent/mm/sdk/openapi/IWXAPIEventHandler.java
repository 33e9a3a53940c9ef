/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
