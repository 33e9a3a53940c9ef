/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written from this app's calls only: app data,
 * with a file given by its bytes or its path.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
	public String filePath;
	public byte[] fileData;

	public void serialize(Bundle b) {
		b.putString("wx_ext_info", extInfo);
		b.putString("wx_file_path", filePath);
		b.putByteArray("wx_file_data", fileData);
	}

	public void unserialize(Bundle b) {
		extInfo = b.getString("wx_ext_info");
		filePath = b.getString("wx_file_path");
		fileData = b.getByteArray("wx_file_data");
	}
}
