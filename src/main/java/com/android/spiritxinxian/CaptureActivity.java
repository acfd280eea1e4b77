// Stand-in for the camera QR-code scanner screen: no camera can be had here, so it reads the code
// from a picture file chosen from storage (MyFilePathChooser) with the zxing core library, and
// hands the text on to the meeting sign-in screen as the scanner did.
package com.android.spiritxinxian;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.td.lib.MyFilePathChooser;
import com.td.view.meetingSignInView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫描二维码（会议签到）。打开时先在存储卡上选一张二维码图片，读出其中的文字后，
 * 以 "scanningResult" 交给 meetingSignInView，然后关闭；取消选择或图片里没有二维码时直接关闭。
 */
public class CaptureActivity extends Activity {

	private static final int PICK_PICTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent intent = new Intent(this, MyFilePathChooser.class);
			intent.putExtra("isChooseFile", true);
			startActivityForResult(intent, PICK_PICTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_PICTURE) {
			return;
		}
		if (resultCode == RESULT_OK && data != null) {
			String text = decode(data.getStringExtra("path"));
			if (text == null) {
				Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, meetingSignInView.class);
				intent.putExtra("scanningResult", text);
				startActivity(intent);
			}
		}
		finish();
	}

	/** 图片中二维码的文字；不是图片或没有二维码时为 null */
	private String decode(String path) {
		if (path == null) {
			return null;
		}
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			options.inJustDecodeBounds = true;
			InputStream in = new BufferedInputStream(new FileInputStream(path));
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			int limit = Math.max(getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels);
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > limit) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = new BufferedInputStream(new FileInputStream(path));
			try {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result result = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
			return result.getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
