/*
 * One static helper that shows a titled message with a single confirm button whose null listener
 * simply dismisses the dialog.
 */
package com.td.lib;

import android.app.AlertDialog;
import android.content.Context;

import com.android.spiritxinxian.R;

/**
 * 提示对话框。
 */
public class DialogUtils {

	/** 显示只有“确定”按钮的提示框，点确定关闭 */
	public static void showDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.confirm, null)
				.show();
	}
}
