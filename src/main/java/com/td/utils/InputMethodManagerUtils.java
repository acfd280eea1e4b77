/*
 * Hides the keyboard through the focused view's window token, which is why a focused view is
 * needed first.
 */
package com.td.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘。
 */
public class InputMethodManagerUtils {

	/** 收起页面上正在输入的那个框的软键盘；没有框在输入时什么也不做。 */
	public static void hideSoftInputFromWindow(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 hides the keyboard whether it was shown explicitly or implicitly.
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}
}
