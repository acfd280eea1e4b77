/*
 * Fragment-hosting screens take the theme from PreferenceHelper, set in onCreate before the
 * superclass call so it applies from the start.
 */
package com.td.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 带 Fragment 的界面（微讯聊天里的表情面板）的基类：和 BaseActivity 一样用用户选的主题。
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(PreferenceHelper.getTheme(this));
		super.onCreate(savedInstanceState);
	}
}
