/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only. A request
 * travels as intent extras: its type, its transaction and the fields of its subclass.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();

	void toBundle(Bundle b) {
		b.putInt(WXAPIFactory.KEY_TYPE, getType());
		b.putString(WXAPIFactory.KEY_TRANSACTION, transaction);
	}

	void fromBundle(Bundle b) {
		transaction = b.getString(WXAPIFactory.KEY_TRANSACTION);
	}
}
