/*
 * Stand-in for the WeChat SDK's MMSkinFactory (com.tencent.mm.sdk.uikit), written from this app's
 * calls only. A skin is an installed package whose resources override the app's by name; the
 * chosen skin is kept in preferences. Without one, the app's own resources are used.
 */
package com.tencent.mm.sdk.uikit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.tencent.mm.sdk.MMAppMgr;

public class MMSkinFactory implements LayoutInflater.Factory {
	private static final String KEY_SKIN = "used_skin";

	private Context context;
	private String usedSkin;
	private Resources skinRes;

	public MMSkinFactory(Context context) {
		this.context = context;
		usedSkin = MMAppMgr.getSharedPreferences(context, 0).getString(KEY_SKIN, "");
		updateSkinRes();
	}

	/** Views are built the usual way; only the look-ups below are skinned. */
	public View onCreateView(String name, Context c, AttributeSet attrs) {
		return null;
	}

	public Drawable getDrawable(int id) {
		int skinId = skinId(id);
		return skinId != 0 ? skinRes.getDrawable(skinId) : context.getResources().getDrawable(id);
	}

	public ColorStateList getColor(int id) {
		int skinId = skinId(id);
		return skinId != 0 ? skinRes.getColorStateList(skinId) : context.getResources().getColorStateList(id);
	}

	public String getUsedSkin() {
		return usedSkin;
	}

	public void setUsedSkin(String pkgName) {
		usedSkin = pkgName;
		MMAppMgr.getSharedPreferences(context, 0).edit().putString(KEY_SKIN, pkgName).commit();
		updateSkinRes();
	}

	public void updateSkinRes() {
		skinRes = null;
		if (usedSkin == null || usedSkin.equals("")) {
			return;
		}
		try {
			skinRes = context.getPackageManager().getResourcesForApplication(usedSkin);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MMSkinFactory", "skin not installed: " + usedSkin);
		}
	}

	public void release() {
		skinRes = null;
	}

	/** The skin's resource of the same type and name, or 0. */
	private int skinId(int id) {
		if (skinRes == null) {
			return 0;
		}
		Resources own = context.getResources();
		return skinRes.getIdentifier(own.getResourceEntryName(id), own.getResourceTypeName(id), usedSkin);
	}
}
