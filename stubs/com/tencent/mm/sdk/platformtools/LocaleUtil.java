/*
 * Stand-in for the WeChat SDK's LocaleUtil (com.tencent.mm.sdk.platformtools), written from this
 * app's calls only: the chosen language is kept in preferences as "language_default" or a name
 * such as "zh_CN", and applied to the app's resources.
 */
package com.tencent.mm.sdk.platformtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleUtil {
	public static final String KEY_LANGUAGE = "language_key";

	public static String loadApplicationLanguage(SharedPreferences sp, Context context) {
		return sp.getString(KEY_LANGUAGE, "language_default");
	}

	public static Locale transLanguageToLocale(String language) {
		String[] parts = language.split("_");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	public static void updateApplicationResourceLocale(Context context, Locale locale) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
