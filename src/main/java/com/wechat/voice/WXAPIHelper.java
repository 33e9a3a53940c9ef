/*
 * Sends WeChat SDK messages through a caller's IWXAPI and routes each send result back to the
 * caller that started it, matched by transaction id. sendMediaMessage sends the request and then
 * records the callback in a map held by the singleton. ResultReceiver rebuilds the response from a
 * broadcast, takes the matching callback out of the map and calls it with the error code.
 * responseMediaMessage only sends a reply and registers nothing.
 */
package com.wechat.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.util.HashMap;
import java.util.Map;

public final class WXAPIHelper {
	public static final int ERR_CODE_SUCCESS = -1;
	public static final int ERR_CODE_CANCEL = 0;
	private static WXAPIHelper instance = null;
	private Map<String, IOnSendEnd> callbackList = null;

	private WXAPIHelper() {
		callbackList = new HashMap<String, WXAPIHelper.IOnSendEnd>();
	}
	
	public static synchronized WXAPIHelper getInstance() {
		if (null == instance) {
			instance = new WXAPIHelper();
		}
		return instance;
	}

	public synchronized void sendMediaMessage (IWXAPI sender,
			WXMediaMessage message, String transaction, IOnSendEnd callback) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = transaction;
		req.message = message;
		sender.sendReq(req);
		addToList(transaction, callback);
	}

	public synchronized void responseMediaMessage (IWXAPI sender,
			WXMediaMessage message, String transaction) {
		GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
		resp.transaction = transaction;
		resp.message = message;
		sender.sendResp(resp);
	}

	private synchronized void addToList (String transaction, IOnSendEnd callback) {
		// A null transaction or callback is not stored, and a repeated transaction keeps the
		// earlier callback.
		if (null != transaction && null != callback && !callbackList.containsKey(transaction)) {
			callbackList.put(transaction, callback);
		}
	}

	private synchronized IOnSendEnd removeFromList (String transaction) {
		if (null != transaction && callbackList.containsKey(transaction)) {
			// Removing on lookup makes each callback run at most once.
			return callbackList.remove(transaction);
		}
		return null;
	}

	public static class ResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			SendMessageToWX.Resp response = new SendMessageToWX.Resp(intent.getExtras());
			Log.e("AudioRecord","ResultReceiver");
			IOnSendEnd callback = WXAPIHelper.getInstance().removeFromList(response.transaction);
			if (null != callback) {
				callback.onSendEnd(response.errCode);
			}			
			// The receiver then opens MyhellojniActivity with the same extras, whether or not a
			// callback matched.
			Intent intent_main = new Intent(context, MyhellojniActivity.class);
            intent_main.putExtras(intent);
            // Needed because a receiver's context is not an Activity.
            intent_main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent_main);
		}
	}
	
	public interface IOnSendEnd {
		void onSendEnd (int errCode);
	}
}
