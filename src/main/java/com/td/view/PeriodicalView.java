/*
 * Opens the document named by the "detail_url" extra. onCreate reads the session and server
 * address from the "login" preferences and picks a line image and text colour from the theme. It
 * then passes OaUrl + detail_url to download_for_signature and waits for the result.
 * onActivityResult dispatches on the request code: the signature download opens the file in
 * OpenFileActivity and closes this screen, a file download reports the outcome and opens the file,
 * and a chosen save path starts a download of attachment_url.
 */
package com.td.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.DialogUtils;
import com.td.lib.HttpRequest;
import com.td.lib.OpenFileUseOtherAPP;
import com.td.lib.PreferenceHelper;

import java.util.LinkedList;
import java.util.Map;

public class PeriodicalView extends BaseActivity{
	
	private WebView webview;
	private Button btnLeft, btnRight;
	private RelativeLayout layout1, layout2, layout3, layout4;
	private LinearLayout linearLayoutAttachment;
	private RelativeLayout titleItemsLayout;
	private TextView textTitle;
	private LinearLayout downloadLayout;
	private LinearLayout linearLayoutMaintext;
	private TextView tabtext1, tabtext2, tabtext3, tabtext4;
	private LinearLayout commentLayout, flowLayout;
	private EditText commentEditText;
	private ListView commentList, flowList;

	private String filemimetype;
	private String filename;
	private String item_id;
	private int lineImageID;
	private int textColorID;
	private View mSelectedItem;
	private LinkedList<Map<String, Object>> commentListItems;
	private LinkedList<Map<String, Object>> flowListItems;


	private String[] itemstring;

	private Handler mHandler = new Handler();
	private float density;
	private HttpRequest httprequest;
	private SharedPreferences Shared;
	private String detail_url, Psession, OaUrl, Uid, phpsessidName, data_id;
	private boolean isbtnrightvisible = false;
	private String leftbtnfunc, rightbtnname, rightbtnfunc;
	private int mItemWidth = 0;
	private int startX = 0;
	private String document_id;
	private String attachment_url;
	private String form_id;
	private boolean isAttachShow = false;
	private String title;
	private String taskPk;
	/**
	 * Request codes are matched in onActivityResult to tell which child activity replied.
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;
	private static final int DIALOG_OFFICE_DOWNLOAD = 0x001;
	private static final int DOWNLOAD_SIGNATURE_CODE = 0x002;
	private static final int WRITESIGNATURE_RESULT_CODE = 0x003;
	private static final int REQUEST_DOWNLOAD_PATH = 0x006;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.periodicalview);		
	    phpsessidName = getString(R.string.sessid_name);
		Shared = PeriodicalView.this.getSharedPreferences("login", MODE_PRIVATE);
		
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		
		OaUrl = Shared.getString("OaUrl", "");
		
		httprequest = new HttpRequest();
		
		// 根据主题选择线条图片和文字颜色
		detail_url = getIntent().getStringExtra("detail_url");
		// The red and black themes share one text colour and differ only in the line image; any
		// other theme falls back to the blue pair.
		int theme = PreferenceHelper.getTheme(getApplicationContext());
		if (theme == R.style.AppTheme_Red) {
			lineImageID = R.mipmap.line_red;
			textColorID = Color.rgb(165, 42, 42);
		} else if (theme == R.style.AppTheme_Black) {
			lineImageID = R.mipmap.line_black;
			textColorID = Color.rgb(165, 42, 42);
		} else {
			lineImageID = R.mipmap.line_blue;
			textColorID = Color.rgb(18, 136, 192);
		}
		
		// The download starts as the last step of onCreate, so the screen's later work happens in
		// onActivityResult under DOWNLOAD_SIGNATURE_CODE.
		Intent intent = new Intent(PeriodicalView.this, download_for_signature.class);
		intent.putExtra("url", OaUrl + detail_url);
		startActivityForResult(intent, DOWNLOAD_SIGNATURE_CODE);
		
	}
	/**
	 * 返回主菜单
	 * 
	 * @param view
	 */
	public void OnBackToMain(View view) {
		finish();
	}

	/**
	 * 返回到列表
	 */
	public void backToList() {
		finish();
	}
	
	/**
	 * 下载附件
	 * 
	 * @param url
	 * @param filename
	 */
	public void downloadfile(String url, String filename) {
		// The session string travels as the "cookie" extra, and the outcome returns under
		// FILE_DOWNLOAD_CODE.
		Intent intent = new Intent(PeriodicalView.this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("cookie", Psession);
		System.out.println("downloadfile-------url==="+url+"---filename===="+filename);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}
	public void downloadfileToPath(String url, String savePath) {
		// Started without a result, and the file name comes from the filename field rather than
		// from a parameter.
		Intent intent = new Intent(PeriodicalView.this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("editPath", savePath);
		startActivity(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An empty "filepath" signals a failed download; otherwise the path is shown and handed to
		// an outside app.
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			if (filepath.equals("")) {
				Toast.makeText(PeriodicalView.this, R.string.download_failed, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(PeriodicalView.this,
						getText(R.string.download_success) + filepath, Toast.LENGTH_LONG).show();
				OpenFileUseOtherAPP.openFile(this, filepath);
			}
		}
		if(requestCode == DOWNLOAD_SIGNATURE_CODE) {
		// Result code 9 is the downloader's failure signal. A result without data closes this
		// screen. Any other code is treated as success and reads "filepath".
		if (resultCode == 9) {
			DialogUtils.showDialog(this, "抱歉！", "文件读取失败，请联系系统管理员!");
		} else if (data == null) {
			finish();
		} else {
			String filepath = data.getStringExtra("filepath");
			String upload_url = "";
			if(document_id!=null&&document_id.equals("notEditAip")){
				upload_url = document_id;
			}else{
				upload_url = OaUrl + getString(R.string.url_upload_document) + document_id;
			}
			System.out.println("PeriodicalView--onActivityResult--upload_url==="+upload_url);
			// The viewer always receives the "notEditAip" marker and isFromPeriodical set to true;
			// finish() afterwards keeps this launcher screen out of the back stack.
			Intent intent = new Intent();
			intent.setClass(PeriodicalView.this, OpenFileActivity.class);
			intent.putExtra("filePath", filepath);
			intent.putExtra("upload_url","notEditAip");
			intent.putExtra("Psession",Psession);
			intent.putExtra("isFromPeriodical",true);
			startActivity(intent);
			finish();
		}
		}
		// The chosen folder comes back as "path", and attachment_url is then downloaded into it.
		if(requestCode == REQUEST_DOWNLOAD_PATH)
		{
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			if(data!=null)
			{
				String path =  data.getStringExtra("path");
				System.out.println("emailview---onActivity--保存路径为=="+path);
				downloadfileToPath(attachment_url,path);
				
			}
		}
	}

}
