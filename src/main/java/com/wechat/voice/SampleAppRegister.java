/*
 * Registers the app id with the IWXAPI SDK each time this receiver gets a broadcast, whatever the
 * intent holds, creating a fresh API object on every call and then logging.
 */
package com.wechat.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class SampleAppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// register the app with WeChat
		IWXAPI api = WXAPIFactory.createWXAPI(context, Constants.APP_ID, false);
		api.registerApp(Constants.APP_ID);
		Log.e("AudioRecord", "Register");
	}
}
