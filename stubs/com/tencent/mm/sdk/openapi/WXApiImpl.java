/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only. It finds
 * the WeChat app in the device's package manager and sends it each request or answer as one
 * broadcast whose extras carry the message.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

class WXApiImpl implements IWXAPI {
	private final Context context;
	private String appId;

	WXApiImpl(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	public boolean registerApp(String appId) {
		this.appId = appId;
		Bundle b = new Bundle();
		b.putInt(WXAPIFactory.KEY_TYPE, 0);
		return send(b);
	}

	public boolean isWXAppInstalled() {
		return wechatInfo() != null;
	}

	public boolean isWXAppSupportAPI() {
		PackageInfo info = wechatInfo();
		return info != null && info.versionCode >= WXAPIFactory.MIN_SUPPORTED_VERSION;
	}

	public boolean sendReq(BaseReq req) {
		Bundle b = new Bundle();
		req.toBundle(b);
		return send(b);
	}

	public boolean sendResp(BaseResp resp) {
		Bundle b = new Bundle();
		resp.toBundle(b);
		return send(b);
	}

	/**
	 * Rebuilds what WeChat sent from the broadcast's extras: a show request goes to onReq, a send
	 * result to onResp. Anything else is not handled.
	 */
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		Bundle b = intent.getExtras();
		if (b == null) {
			return false;
		}
		switch (b.getInt(WXAPIFactory.KEY_TYPE)) {
		case ShowMessageFromWX.TYPE:
			handler.onReq(new ShowMessageFromWX.Req(b));
			return true;
		case SendMessageToWX.TYPE:
			handler.onResp(new SendMessageToWX.Resp(b));
			return true;
		default:
			return false;
		}
	}

	private PackageInfo wechatInfo() {
		try {
			return context.getPackageManager().getPackageInfo(WXAPIFactory.WECHAT_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private boolean send(Bundle message) {
		if (!isWXAppInstalled()) {
			return false;
		}
		Intent intent = new Intent(WXAPIFactory.ACTION_APP_MESSAGE);
		intent.setPackage(WXAPIFactory.WECHAT_PACKAGE);
		intent.putExtras(message);
		intent.putExtra(WXAPIFactory.KEY_APP_ID, appId);
		intent.putExtra(WXAPIFactory.KEY_APP_PACKAGE, context.getPackageName());
		context.sendBroadcast(intent);
		return true;
	}
}
