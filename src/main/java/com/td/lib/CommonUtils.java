/*
 * Static checks on external storage state and free space, read from Environment on each call.
 */
package com.td.lib;

import android.os.Environment;

/**
 * 存储卡状态。
 */
public class CommonUtils {

	/** 录音等写文件前要求的最少剩余空间：1 MB */
	private static final long MIN_FREE_BYTES = 1024 * 1024;

	/** 存储卡已挂载（可写或只读） */
	public static boolean isSdCardAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** 存储卡只读 */
	public static boolean isSdCardReadOnly() {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	/** 存储卡还有至少 1 MB 可用空间 */
	public static boolean isSdCardStorageAvailable() {
		// getUsableSpace counts only the space this app may write, compared against 1048576 bytes.
		return Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_BYTES;
	}
}
