/*
 * Shows a signature or seal picture from "picurl". The picture is fetched on creation with the
 * session saved at login, using HttpRequest.GetImageBitmap off the main thread. The result is then
 * set on the image view, or a failure toast is shown.
 */
package com.td.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;

/**
 * 查看表单上的签名或签章图片。
 * Extras："picurl" 图片的完整地址（带着登录时保存的会话去取）。
 */
public class signatureview extends BaseActivity {

	private ImageView signature;
	private String Psession;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signatureview);
		signature = (ImageView) findViewById(R.id.signature_image);
		Psession = getSharedPreferences("login", MODE_PRIVATE).getString("Psession", "");
		new LoadSignature().execute(getIntent().getStringExtra("picurl"));
	}

	public void OnBack(View view) {
		finish();
		// A custom exit animation is applied right after finish.
		overridePendingTransition(R.anim.my_alpha_action, R.anim.alpha_scale_rotate2);
	}

	/** 取不到或不是图片时为 null */
	private class LoadSignature extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			return new HttpRequest().GetImageBitmap(params[0], Psession);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// On failure, the image view keeps whatever the layout gives it.
			if (bitmap == null) {
				Toast.makeText(signatureview.this, "图片加载失败！", Toast.LENGTH_SHORT).show();
			} else {
				signature.setImageBitmap(bitmap);
			}
		}
	}
}
