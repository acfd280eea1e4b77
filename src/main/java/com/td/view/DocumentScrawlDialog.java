/*
 * Shows a dialog-styled pen canvas where the user draws a signature, then saves it as a PNG and
 * uploads it to the OA server. The "type" extra picks the mode. With "write" it uploads a
 * countersignature carrying task, order and key ids; with any other value it uploads with bind
 * data to the configured signature endpoint. The upload runs in an AsyncTask. On success the
 * activity returns result code 2, on failure it shows a toast, and it closes either way.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.spiritxinxian.R;
import com.ebensz.eink.api.PennableLayout;
import com.td.lib.BaseActivity;
import com.td.lib.UploadBitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import android.widget.Toast;

public class DocumentScrawlDialog extends BaseActivity {
	private PennableLayout mScrawlLayout;
	private static final boolean INCLUDE_BLANK_AREA = true;
	private String taskPk,signOrder,keyId;

	private String bind_data,Psession,form_id,type,data_id,item_id,weburl,OaUrl;
	private SharedPreferences Shared;
	public static final int WRITESIGNATURE_RESULT_CODE = 2;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog theme is applied before setContentView so the layout is inflated with it.
		this.setTheme(android.R.style.Theme_Dialog);  
		this.setContentView(R.layout.document_scrawl_dialog);
		System.out.println("DocumentScrawlDialog---onCreate()");
				
		// A touch outside the dialog closes it without setting a result.
		this.setFinishOnTouchOutside(true);
		// Upload path for non-write mode; write mode replaces it inside the upload task.
		weburl=this.getString(R.string.url_upload_signature);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		Intent intent=this.getIntent();
		type=intent.getStringExtra("type");
		
		// Both modes read form, data and item ids; only non-write mode reads bind_data, and only
		// write mode reads taskPk, signOrder and keyId.
		if(!type.equals("write")){
			form_id = intent.getStringExtra("form_id");
			data_id = intent.getStringExtra("data_id");
			item_id = intent.getStringExtra("item_id");
			bind_data = intent.getStringExtra("bind_data");
		}else{
			form_id = intent.getStringExtra("form_id");
			data_id = intent.getStringExtra("data_id");
			item_id = intent.getStringExtra("item_id");
			
			taskPk=intent.getStringExtra("taskPk");
			signOrder=intent.getStringExtra("signOrder");
			keyId=intent.getStringExtra("keyId");
		}
		
		LinearLayout lin = (LinearLayout) findViewById(R.id.ink_container);
		// The pen canvas fills its container and draws blue strokes of width 5.
		mScrawlLayout = new PennableLayout(this);
		mScrawlLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mScrawlLayout.setEnabled(true);
		mScrawlLayout.setStrokeColor(Color.BLUE);
		mScrawlLayout.setStrokeWidth(5f);
		lin.addView(mScrawlLayout);
		
		findViewById(R.id.share).setOnClickListener(

		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task per tap, because an AsyncTask instance can be executed only once.
				new uploadsignature().execute();
			}
		});
		findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// invalidate forces a redraw so the cleared canvas shows at once.
				mScrawlLayout.clear();
				mScrawlLayout.invalidate();
			}
		});
	}

	/**
	 * Creates the signature folder on demand; if it still does not exist, the thrown
	 * RuntimeException is caught by the upload task and reported as a failed upload.
	 */
	private String preparePath() {
		File path = new File("/mnt/sdcard/TongDa/Signature");
		if (!path.exists()) {
			path.mkdirs();
		}
		if (!path.exists()) // 再次获取还不存在
			throw new RuntimeException("保存失败，请检查SD卡.");

		return "/mnt/sdcard/TongDa/Signature";
	}

	/**
	 * Any key, not only back, closes the dialog with the exit animation and consumes the event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("DocumentSrawlDialog---onKeyDown");
		this.finish();
		overridePendingTransition(R.anim.my_alpha_action, R.anim.alpha_scale_rotate2); 
		return true;
	}

	/**
	 * Returns "OK" after an upload, or null when writing the file or uploading throws an
	 * IOException or RuntimeException.
	 */
	private class uploadsignature extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			
			if(!type.equals("write")){
				try {
					// Each run overwrites the same img.png with the exported canvas, then reads it
					// back as the upload stream.
					File file = new File(preparePath(), "img.png");
					Bitmap bmp = mScrawlLayout.exportBitmap();
					FileOutputStream fout = new FileOutputStream(file);
					// PNG is lossless, so the quality value 100 has no effect.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
					fout.close();

					FileInputStream fis = new FileInputStream(file);

					UploadBitmap.uploadBitmap(OaUrl + weburl, Psession, fis,
							form_id, data_id, item_id, bind_data);
					fis.close();
				} catch (IOException e) {

					e.printStackTrace();
					return null;
				} catch (RuntimeException e) {
					e.printStackTrace();
					return null;
				}
			}else{
				// Write mode switches to the countersignature endpoint and sends task, order and
				// key ids in place of bind data.
				weburl="/form/html/countersignSignature";
				try {
					File file = new File(preparePath(), "img.png");
					Bitmap bmp = mScrawlLayout.exportBitmap();
					FileOutputStream fout = new FileOutputStream(file);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
					fout.close();

					FileInputStream fis = new FileInputStream(file);

					UploadBitmap.uploadBitmap2(OaUrl + weburl, Psession, fis,
							form_id, data_id, item_id,taskPk,signOrder,keyId);
					fis.close();
				} catch (IOException e) {

					e.printStackTrace();
					return null;
				} catch (RuntimeException e) {
					e.printStackTrace();
					return null;
				}
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			Intent intent=new Intent();
			// Only a non-null result sets code 2 for the caller; on failure no result code is set
			// here before finishing.
			if (result != null) {
				DocumentScrawlDialog.this.setResult(WRITESIGNATURE_RESULT_CODE,intent);
			} else {
				Toast.makeText(DocumentScrawlDialog.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
			DocumentScrawlDialog.this.finish();
			overridePendingTransition(R.anim.my_alpha_action, R.anim.alpha_scale_rotate2); 
		super.onPostExecute(result);
		}

	}
}
