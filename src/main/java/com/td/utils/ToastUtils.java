/*
 * Shows a short toast; the caller must be on a thread that has a Looper, as Toast requires.
 */
package com.td.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 短时提示。
 */
public class ToastUtils {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
