/*
 * Single helper that scales a bitmap by separate horizontal and vertical factors.
 */
package com.td.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 图片处理。
 */
public class MyBitmapUtils {

	/** 把图片缩放成 newWidth x newHeight（宽、高各自按比例拉伸） */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		Matrix matrix = new Matrix();
		// Example: 200x100 to 100x100 scales x by 0.5 and y by 1, which changes the aspect ratio.
		matrix.postScale(((float) newWidth) / width, ((float) newHeight) / height);
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}
}
