/*
 * Launches the system camera with an output file in a fixed directory, and returns that file's
 * generated name. The camera app writes the photo, not this class.
 */
package com.td.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * 拍照：照片存放在存储卡的 TongDa/Photo 目录。
 */
public class TakePhotoUtils {

	/** 照片目录，以分隔符结尾，可直接接文件名 */
	public static final String SDPATH = Environment.getExternalStorageDirectory()
			+ File.separator + "TongDa" + File.separator + "Photo" + File.separator;

	/** 照片目录 */
	public static final File PHOTO_DIR = new File(SDPATH);

	/**
	 * 打开相机，照片写到 SDPATH 下以当前毫秒数命名的 jpg 文件，结果按 requestCode 回到 activity。
	 *
	 * @return 照片的文件名，如 1700000000000.jpg
	 */
	public static String doTakePhoto(Activity activity, int requestCode) {
		if (!PHOTO_DIR.exists()) {
			PHOTO_DIR.mkdirs();
		}
		String fileName = System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PHOTO_DIR, fileName)));
		activity.startActivityForResult(intent, requestCode);
		// The name is returned as soon as the camera starts, before any photo exists; the file
		// appears only if the camera activity saves one.
		return fileName;
	}
}
