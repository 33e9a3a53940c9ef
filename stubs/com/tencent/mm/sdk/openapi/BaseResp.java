/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only. An answer
 * travels as intent extras: its type, its transaction, its error code and the fields of its
 * subclass.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseResp {
	public String transaction;
	public int errCode;

	public abstract int getType();

	void toBundle(Bundle b) {
		b.putInt(WXAPIFactory.KEY_TYPE, getType());
		b.putString(WXAPIFactory.KEY_TRANSACTION, transaction);
		b.putInt(WXAPIFactory.KEY_ERR_CODE, errCode);
	}

	void fromBundle(Bundle b) {
		transaction = b.getString(WXAPIFactory.KEY_TRANSACTION);
		errCode = b.getInt(WXAPIFactory.KEY_ERR_CODE);
	}
}
