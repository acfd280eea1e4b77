/*
 * Sets the base chooser to start at the external storage root and pick files, then returns the
 * chosen file's absolute path to the caller under "file".
 */
package com.td.view;

import android.content.Intent;
import android.os.Environment;

import com.td.lib.MyFilePathChooser;

import java.io.File;

/**
 * 从存储卡上选一个文件（如要添加的附件），从存储卡根目录开始。
 * 点中文件后以 RESULT_OK 和 "file"（完整路径）返回；取消或返回键时不带数据返回。
 */
public class MyFileManager extends MyFilePathChooser {

	@Override
	protected File getStartDir() {
		return Environment.getExternalStorageDirectory();
	}

	@Override
	protected boolean isChooseFile() {
		return true;
	}

	@Override
	protected void deliverResult(File chosen) {
		Intent intent = new Intent();
		intent.putExtra("file", chosen.getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}
}
