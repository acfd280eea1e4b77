/*
 * Keeps the chosen theme's style resource id in a private SharedPreferences file. On reading, the
 * value is checked against the three known theme styles, and anything else maps to red.
 */
package com.td.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.spiritxinxian.R;

/**
 * 保存用户选的界面主题（红、蓝、黑）。
 */
public class PreferenceHelper {

	private static final String PREFS_NAME = "theme";
	private static final String KEY_THEME = "theme";

	/**
	 * 当前主题的样式 id（R.style.AppTheme_*）。没有选过，或保存的值不是这三个主题之一
	 * （例如资源 id 在新版本里变了）时为默认的红色主题。
	 */
	public static int getTheme(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The default is already the red style, so a missing key passes the check below unchanged.
		int theme = prefs.getInt(KEY_THEME, R.style.AppTheme_Red);
		if (theme == R.style.AppTheme_Red || theme == R.style.AppTheme_Blue
				|| theme == R.style.AppTheme_Black) {
			return theme;
		}
		return R.style.AppTheme_Red;
	}

	public static void setTheme(Context context, int theme) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously before returning. Any int is stored here, and getTheme maps
		// unknown values to red later.
		prefs.edit().putInt(KEY_THEME, theme).commit();
	}
}
