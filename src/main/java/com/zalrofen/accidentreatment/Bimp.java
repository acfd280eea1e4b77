/*
 * Shared static state for photo picking, plus two helpers that shrink bitmaps. Other screens read
 * and clear the seven static lists, so the lists outlive any one activity and keep their contents
 * until cleared. revitionImageSize decodes a file in two passes, size first and then pixels;
 * decodeSampledBitmapFromResource rescales a bitmap that is already in memory.
 */
package com.zalrofen.accidentreatment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 选照片的共用状态和图片缩放。picked1 到 picked7 是相册里选中的照片路径，按照片类别分开存放
 * （ImageGridActivity 的 requestCode 为 1 到 7）。
 */
public class Bimp {

	/** 相册选图时长边最多解码到这么多像素 */
	private static final int MAX_SIDE = 1000;

	/**
	 * List n holds the paths for photo category n; ImageGridAdapter and TestPicActivity pick the
	 * list with a switch over 1 to 7.
	 */
	public static List<String> picked1 = new ArrayList<String>();
	public static List<String> picked2 = new ArrayList<String>();
	public static List<String> picked3 = new ArrayList<String>();
	public static List<String> picked4 = new ArrayList<String>();
	public static List<String> picked5 = new ArrayList<String>();
	public static List<String> picked6 = new ArrayList<String>();
	public static List<String> picked7 = new ArrayList<String>();

	/**
	 * 按路径读出一张照片，大图按 2 的倍数缩小，长边不超过 MAX_SIDE。
	 *
	 * @throws IOException 文件读不到时
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only width and height and allocates no pixels, which is why the
		// file is opened twice.
		options.inJustDecodeBounds = true;
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		int sample = 1;
		// Example: for a 4000 × 3000 photo, 4000/1 and 4000/2 are above 1000, and the loop stops
		// at sample 4 since 4000/4 = 1000, decoding about 1000 × 750. Bounds that could not be
		// read skip the loop.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		in = new BufferedInputStream(new FileInputStream(path));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * 把图片等比缩小到 reqWidth × reqHeight 以内；本来就不大于它时原样返回。
	 */
	public static Bitmap decodeSampledBitmapFromResource(Bitmap bitmap, int reqWidth, int reqHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Returns the same bitmap object when it already fits.
		if (width <= reqWidth && height <= reqHeight) {
			return bitmap;
		}
		// The smaller ratio keeps the aspect ratio and fits both sides: 2000 × 1000 into 500 × 500
		// gives min(0.25, 0.5) = 0.25, so 500 × 250.
		float scale = Math.min((float) reqWidth / width, (float) reqHeight / height);
		// Math.max(1, …) stops a very thin image from rounding to a zero side, which
		// createScaledBitmap rejects.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)), true);
	}
}
