package com.td.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 放 Fragment 的页面的基类（support 库的 FragmentActivity）：和 BaseActivity 一样用用户选的主题。
 */
public class BaseActivity2 extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(PreferenceHelper.getTheme(this));
		super.onCreate(savedInstanceState);
	}
}
