/*
 * Shows one picture with pinch zoom through PhotoViewAttacher. The picture is either a bundled
 * resource or an image fetched over HTTP with a session cookie. onCreate picks the source. In the
 * network case, LoadPicture downloads the bytes, decode shrinks them, and onPostExecute puts
 * either the bitmap or a placeholder into the view. attacher.update() follows each image change so
 * the zoom state matches the new drawable.
 */
package com.td.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 查看一张图片，可双指缩放。
 * Extras："picurl" 图片的完整地址，"filename" 显示在标题上的文件名，
 * "Psession" 会话（不传时用登录时保存的会话）；
 * 或者 "isFromPhotoExample" = true 与 "photo_id"（图片资源 id），显示应用自带的示例图片。
 */
public class imageview extends BaseActivity {

	/** 图片的长边最多解码到这么多像素 */
	private static final int MAX_SIDE = 2048;

	private ImageView imageView;
	private PhotoViewAttacher attacher;
	private String Psession;
	private String phpsessidName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_viewer);
		imageView = (ImageView) findViewById(R.id.picture_viewer_image);
		imageView.setContentDescription("图片");
		((Button) findViewById(R.id.picture_viewer_back)).setText("返回");
		TextView title = (TextView) findViewById(R.id.picture_viewer_title);
		attacher = new PhotoViewAttacher(imageView);

		Intent intent = getIntent();
		title.setText(intent.getStringExtra("filename"));
		if (intent.getBooleanExtra("isFromPhotoExample", false)) {
			// A missing photo_id falls back to the empty placeholder image.
			imageView.setImageResource(intent.getIntExtra("photo_id", R.mipmap.empty_photo));
			attacher.update();
			return;
		}

		phpsessidName = getString(R.string.sessid_name);
		Psession = intent.getStringExtra("Psession");
		// A session passed in the intent takes priority over the one saved at login.
		if (Psession == null) {
			Psession = getSharedPreferences("login", MODE_PRIVATE).getString("Psession", "");
		}
		mpDialog.setMessage("正在加载...");
		mpDialog.show();
		new LoadPicture().execute(intent.getStringExtra("picurl"));
	}

	public void onBack(View view) {
		finish();
	}

	/** 带着会话取图片；取不到或不是图片时为 null */
	private class LoadPicture extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet(params[0]);
				get.setHeader("Cookie", phpsessidName + "=" + Psession);
				HttpResponse response = httpClient.execute(get);
				// A non-200 answer is treated the same as a failed load.
				if (response.getStatusLine().getStatusCode() != 200) {
					return null;
				}
				return decode(EntityUtils.toByteArray(response.getEntity()));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// The per-call client is shut down on every path, including the early returns.
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			mpDialog.dismiss();
			if (bitmap == null) {
				imageView.setImageResource(R.mipmap.empty_photo);
				Toast.makeText(imageview.this, "图片加载失败！", Toast.LENGTH_SHORT).show();
			} else {
				imageView.setImageBitmap(bitmap);
			}
			attacher.update();
		}
	}

	/** 大图按 2 的倍数缩小，长边不超过 MAX_SIDE */
	private static Bitmap decode(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the width and height are read into options; no pixels
		// are allocated yet.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		// The sample doubles until the long side fits. For example, a 5000x3000 image gives 5000,
		// then 2500, then 1250, so sample is 4 and the result is about 1250x750. Bytes that are
		// not an image report a width of -1, so the loop ends at 1 and the second decode returns
		// null.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
