/*
 * Supplies MyFilePathChooser with a start folder, answers false to isChooseFile, and hands the
 * chosen folder's absolute path back to the calling screen.
 */
package com.td.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 选附件的保存文件夹。从 Intent 的 data（file:// 地址，如 /sdcard/TongDa）所指的目录开始，
 * 这个目录不存在时从存储卡根目录开始。选定后以 DOWNLOADPATHDIALOG_RESULT_CODE 和
 * "resultPath" 返回。
 */
public class DownloadPathDialog extends MyFilePathChooser {

	public static final int DOWNLOADPATHDIALOG_RESULT_CODE = 100;

	@Override
	protected File getStartDir() {
		Uri data = getIntent().getData();
		// An intent without data, or whose data has no path, skips straight to the storage root.
		if (data != null && data.getPath() != null) {
			File dir = new File(data.getPath());
			// A path naming a plain file or nothing falls back too.
			if (dir.isDirectory()) {
				return dir;
			}
		}
		return Environment.getExternalStorageDirectory();
	}

	@Override
	protected boolean isChooseFile() {
		return false;
	}

	@Override
	protected void deliverResult(File chosen) {
		Intent intent = new Intent();
		intent.putExtra("resultPath", chosen.getAbsolutePath());
		// The caller must check for 100 itself, since RESULT_OK is not used.
		setResult(DOWNLOADPATHDIALOG_RESULT_CODE, intent);
		finish();
	}
}
