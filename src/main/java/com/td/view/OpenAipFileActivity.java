/*
 * Opens the document named by the "filePath" intent extra in a DJContentView and lets the user
 * page through it or close the screen. onCreate builds the view, sets its font folder and starts
 * openAipTask. The task's constructor shows the progress dialog. Its background step posts the
 * document setup to the UI thread: open, save, reopen, pen, note, license and finger-write
 * preference. onPostExecute then hides the dialog, inserts the view into the container and reveals
 * the page controls.
 */
package com.td.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.android.spiritxinxian.R;
import com.dianju.showpdf.DJContentView;
import com.td.constans.MyConstans;
import com.td.lib.BaseActivity;
import com.td.lib.DocOperate;

public class OpenAipFileActivity extends BaseActivity {
	private LinearLayout aip_container_ll,change_page_ll;
	private DJContentView contentView;
	private String filePath;
	private ProgressDialog progressDialog;
	/**
	 * Pen colour components, static so every instance of this activity shares them; here they are
	 * only read.
	 */
	private static int r = 255;
	private static int g = 0;
	private static int b = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_openaip_layout);
		// mpDialog is not declared in this class, so it is the dialog inherited from BaseActivity.
		progressDialog = mpDialog;
		filePath = getIntent().getStringExtra("filePath");
		aip_container_ll = (LinearLayout) findViewById(R.id.aip_container_ll);
		change_page_ll = (LinearLayout) findViewById(R.id.change_page_ll);
		contentView = new DJContentView(this);
		contentView.setValue("SET_FONTFILES_PATH",
				MyConstans.DIANJU_FOLDER_PATH);
		new openAipTask().execute();
	}
	
	private class openAipTask extends AsyncTask<Void, Void, Void>{

		/**
		 * The task is built in onCreate on the UI thread, so the dialog is already showing before
		 * execute() runs.
		 */
		private openAipTask() {
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The document view must be manipulated on the UI thread
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					contentView.openTempFile(filePath);
					// The document is opened, its current bytes are written back to filePath, and
					// it is opened again from that saved file.
					DocOperate.saveDoc(filePath,
							contentView.getFile());
					contentView.openTempFile(filePath);
					// 设置笔宽
					contentView.setPenProp(5, Color.rgb(b, g, r));
					// 设置手写
					contentView.insertNote("test", 2, contentView.getCurrPage(),
							10000, 10000, 10000, 10000);
					contentView.setValue("test", ":PROP:HWCHARFORMAT:1000,300,300");

					SharedPreferences sp = getSharedPreferences("VERIFY",
							Context.MODE_PRIVATE);
					// The key comes from the "VERIFY" preferences written by OpenFileActivity's
					// settings dialog; "none" is used when no key is stored.
					contentView.verifyLic(sp.getString("STRING_KEY", "none"));
					boolean flag = sp.getBoolean("RADIOHANDWRITE", true);
					contentView.setUseFingerWrite(flag);
				}
			});
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// The view joins the layout only here, so the page buttons become visible together
			// with the document.
			aip_container_ll.addView(contentView);
			change_page_ll.setVisibility(View.VISIBLE);
			super.onPostExecute(result);
		}
	}

	public void previousPage(View view) {
		contentView.changePage(-1);
	}

	public void nextPage(View view) {
		contentView.changePage(1);
	}

	public void back(View view) {
		finish();
	}
}
