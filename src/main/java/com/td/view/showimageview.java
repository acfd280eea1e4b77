/*
 * Loads one picture and shows it as a preview. The picture comes either from a content Uri in the
 * launching intent or from a named file in the camera cache folder, and is downsampled and
 * JPEG-compressed. When the user confirms, it is uploaded in the background and the screen returns
 * to the caller. onCreate fills mBitmap and the shared static bmInputStream, and the upload task
 * later reads that stream, so it must be built before OnOK runs. Every exit sets result code
 * UPLOAD_IMAGE_CODE, but only a finished upload adds the upload_code extra.
 */
package com.td.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.UploadFile;
import com.td.utils.PictureUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class showimageview extends BaseActivity {
	private static final int UPLOAD_IMAGE_CODE = 1005;
	private int chooseintent = 0;
	private String FilePath;
	private Bitmap mBitmap;
	/**
	 * Static and shared by the helpers: compressImage overwrites it with its own JPEG bytes, and
	 * onCreate then replaces it with the stream that UploadVoice sends.
	 */
	private static InputStream bmInputStream;
	private ImageView preview;
	private String uploadurl;
	private String Psession;
	private String q_uid;
	private String FileName;
	private String type;
	private String file_not_exist;
	public static String FirstFolder = "TongDa/WeiXun";
	private static final String ALBUM_PATH = Environment .getExternalStorageDirectory() + File.separator +FirstFolder+ File.separator;
	/**
	 * Folder on external storage where chooseintent 2 expects the named file; the path is fixed
	 * once, when the class loads.
	 */
	private static final File PHOTO_DIR = new File(ALBUM_PATH
			+ "ASoohue/CameraCache");
    private ProgressDialog mpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showimageview);
		file_not_exist=getString(R.string.file_not_exist);
		preview = (ImageView) findViewById(R.id.imageView1);
		Intent intent = getIntent();
		chooseintent = intent.getIntExtra("chooseintent", 0);
		uploadurl = intent.getStringExtra("uploadurl");
		Psession = intent.getStringExtra("Psession");
		q_uid = intent.getStringExtra("q_uid");
		type = intent.getStringExtra("type");
		InitProgress();
		// chooseintent 1 resolves the intent's data Uri to a file path, and 2 reads FileName from
		// PHOTO_DIR. Any other value loads nothing, so mBitmap stays null and OK or Back simply
		// finish.
		if (chooseintent == 1) {
			Uri originalUri = intent.getData();
			
			FilePath = PictureUtils.getPath(showimageview.this, originalUri);
			// getExtensionName returns the whole path when there is no usable dot, and such files
			// fall to the JPEG branch below.
			String extension= getExtensionName(FilePath);
			mBitmap = getimage(FilePath);
			if (mBitmap == null) {
				bmInputStream = null;
			} else if(extension!=null&&extension.equalsIgnoreCase("png"))
			{
				// PNG sources are re-encoded as PNG; every other type becomes JPEG capped near 100
				// KB.
				bmInputStream = Bitmap2PngInputStream(mBitmap);
			}else{
				bmInputStream = Bitmap2InputStream(mBitmap);
			}
			preview.setImageBitmap(mBitmap);
		} else if (chooseintent == 2) {
			FileName = getIntent().getStringExtra("FileName");
			File f = new File(PHOTO_DIR, FileName);
			if (f.exists()) {
				FilePath = PHOTO_DIR + "/" + FileName;
				mBitmap = getimage(FilePath);
				bmInputStream = mBitmap == null ? null : Bitmap2InputStream(mBitmap);
				preview.setImageBitmap(mBitmap);
			} else {
				Toast.makeText(showimageview.this, file_not_exist,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * With a loaded picture, frees the bitmap and clears the preview before returning the result
	 * code with an empty intent. With no picture it finishes without setting any result.
	 */
	public void Back(View view) {
		if (mBitmap == null) {
			finish();
		} else {
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
				preview.setImageBitmap(mBitmap);
			}
			Intent intent = new Intent();
			setResult(UPLOAD_IMAGE_CODE, intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports the back key as handled and sends other keys to the superclass; only a first,
		// non-repeated back press sets the result and finishes.
		boolean key = keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			Intent intent = new Intent();
			setResult(UPLOAD_IMAGE_CODE, intent);
			finish();
		}
		return key;
	}

	/**
	 * With nothing loaded it returns at once without upload_code. Otherwise the spinner stays up
	 * until UploadVoice finishes the activity.
	 */
	public void OnOK(View view) {
		if (mBitmap == null) {
			Intent intent = new Intent();
			setResult(UPLOAD_IMAGE_CODE, intent);
			finish();
		} else {
			mpDialog.show();
			new UploadVoice().execute();
		}
	}

	private class UploadVoice extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			// type chooses between the two upload calls. The task returns "OK" whatever those
			// calls do, so once it runs the caller always receives upload_code OK.
			if (type.equals("message")) {
				UploadFile.uploadImage2(uploadurl, Psession, q_uid,
						bmInputStream, FilePath);
			} else {
				UploadFile.uploadImage3(uploadurl, Psession, q_uid,
						bmInputStream, FilePath);
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			mpDialog.cancel();
			Intent intent = new Intent();
			intent.putExtra("upload_code", "OK");
			setResult(UPLOAD_IMAGE_CODE, intent);
			showimageview.this.finish();
			super.onPostExecute(result);
		}

	}
	
	private void InitProgress() {
		String sending_please_wait=getString(R.string.sending_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(sending_please_wait);
		mpDialog.setIndeterminate(false);
	}

	/**
	 * Reads only the bounds first, then decodes with an inSampleSize taken from the longer side
	 * against 480x800. Example: 1920x1080 is landscape and wider than 480, so be = (int)(1920/480)
	 * = 4; 1080x2400 gives (int)(2400/800) = 3; a square image matches neither branch and stays at
	 * 1. Returns null when the full decode fails.
	 */
	public static Bitmap getimage(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		if (bitmap == null)
			return null;
		return compressImage(bitmap);// 压缩好比例大小后再进行质量压缩
	}

	public static Bitmap compressImage(Bitmap mBitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		mBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		// The first loop pass re-encodes at quality 100 and only then drops to 90, so quality runs
		// 100, 100, 90, 80 and so on. It stops once the byte count is below 101 × 1024.
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			mBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		// Writes the static bmInputStream as a side effect, then decodes those bytes back so the
		// returned bitmap carries the JPEG quality loss.
		bmInputStream = new ByteArrayInputStream(baos.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(bmInputStream, null, null);// 把ByteArrayInputStream数据生成图片
		System.out.println(bitmap.getHeight());
		System.out.println(bitmap.getWidth());
		return bitmap;
	}

	public static InputStream Bitmap2InputStream(Bitmap mBitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		mBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			mBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}

	public static InputStream Bitmap2PngInputStream(Bitmap mBitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 70;
		// PNG is lossless, so Bitmap.compress ignores the quality value 70, and no size cap
		// applies here.
		mBitmap.compress(Bitmap.CompressFormat.PNG, options, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}

/**
 * Returns the text after the last dot, so "a/b.png" gives "png". With no dot, a trailing dot or an
 * empty string, the input itself is returned, and null gives null.
 */
public static String getExtensionName(String filename) { 
	if ((filename != null) && (filename.length() > 0)) { 
	int dot = filename.lastIndexOf('.'); 
	if ((dot >-1) && (dot < (filename.length() - 1))) { 
	return filename.substring(dot + 1); 
	} 
	} 
	return filename; 
	}
	/**
	 * Uses the same sampling as getimage, but returns the JPEG bytes directly as a stream instead
	 * of a bitmap and leaves bmInputStream untouched.
	 */
	public static InputStream getPressedImageInputStream(String path) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		bitmap = BitmapFactory.decodeFile(path, newOpts);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}
}
