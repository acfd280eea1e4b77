/*
 * Shows one diary entry from the OA server and lets the user open its attachments or edit it.
 * onCreate posts the entry id with the saved session cookie, fills the header text views from the
 * JSON reply, and renders the HTML body in one WebView. When the entry has attachments, a second
 * request fills the attachment WebView. Download links in that view go through
 * MyWebViewDownLoadListener to attachshow, which offers a default download or a save-path picker.
 * Both routes start downloadprogress and come back through onActivityResult. OnEdit hands the
 * entry and its parsed attachment list to editdiary.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.editdiary;
import com.td.lib.BaseActivity;
import com.td.lib.DownloadPathDialog;
import com.td.lib.HttpRequest;
import com.td.lib.OpenFileUseOtherAPP;
import com.td.lib.isAppAvailible;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class diaryview extends BaseActivity {
	private Button editButton;
	private SharedPreferences Shared;
	/**
	 * Set in onCreate from the launching intent and the JSON reply, then passed on by OnEdit.
	 */
	String q_id, dia_date, subject, content;
	/**
	 * Starts empty, so the equals("1") checks in onCreate and OnEdit still get a non-null value
	 * when the content request fails.
	 */
	String has_attachment = "";
	/**
	 * Set by the download listener before attachshow opens its menu, and read again when a chosen
	 * save path comes back.
	 */
	private String attachment_url;
	private String filename, filemimetype;
	private String weburl, OaUrl;
	private String Psession;
	private String phpsessidName;
	private HttpRequest httprequest;
	String attachment_id = "", attachment_name = "";
	String dia_type_desc = "";
	/**
	 * Request codes that onActivityResult uses to tell the download result from the save-path
	 * result.
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	private static final int REQUEST_DOWNLOAD_PATH = 6;
	private String[] itemstring;

	/**
	 * Both network requests run here, one after the other, before the screen is shown.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diaryview);
		System.out.println("diaryview----onCreate()");
		phpsessidName = this.getString(R.string.sessid_name);
		// The login preferences supply the server base address and the session value that is sent
		// as the cookie.
		Shared = getSharedPreferences("login",
				Context.MODE_PRIVATE);
		weburl = this.getString(R.string.url_diary_read);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Intent intentCheck = getIntent();
		q_id = intentCheck.getStringExtra("q_id");
		httprequest = new HttpRequest();
		TextView dia_typeText = (TextView) findViewById(R.id.dia_typeText);
		TextView dia_dateText = (TextView) findViewById(R.id.dia_dateText);
		TextView subjectText = (TextView) findViewById(R.id.subjectText);
		editButton = (Button) findViewById(R.id.editButton);
		WebView webview = (WebView) findViewById(R.id.webView1);
		WebView attachwebview = (WebView) findViewById(R.id.attachwebView);
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		// Only the attachment view runs JavaScript and exposes this activity as "Android", so
		// pages there can call downloadfile and ShowPic.
		attachwebview.getSettings().setJavaScriptEnabled(true);
		attachwebview.addJavascriptInterface(this, "Android");
		attachwebview.setWebViewClient(new MyWebViewClient());
		attachwebview
				.setDownloadListener(new MyWebViewDownLoadListener());
		String httpurl = OaUrl + weburl;

		HttpPost request = new HttpPost(httpurl); // 创建 HttpPost
		request.setHeader("Cookie", phpsessidName + "=" + Psession);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ATYPE", "getDiaryContent"));
		params.add(new BasicNameValuePair("Q_ID", q_id));

		HttpClient httpClient = new DefaultHttpClient();
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"UTF-8");

			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			// Any status other than 200 leaves the fields at their defaults, and no error is
			// shown.
			if (httpResponse.getStatusLine().getStatusCode() == 200) { // 判断返回码
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsoncontent = new JSONObject(result);
				dia_type_desc = jsoncontent.getString("dia_type_desc");
				dia_date = jsoncontent.getString("dia_date");
				subject = jsoncontent.getString("subject");
				has_attachment = jsoncontent.getString("has_attachment");
				content = jsoncontent.getString("content");
				String editable = jsoncontent.getString("editable");
				// optString is used so that entries without attachments still parse; getString on
				// the other keys throws, which shows the failure toast.
				attachment_id = jsoncontent.optString("attachment_id");
				attachment_name = jsoncontent.optString("attachment_name");
				subjectText.setText(subject);
				// The edit button is shown only when the server marks the entry editable with "1".
				if (editable.equals("1")) {
					editButton.setVisibility(View.VISIBLE);
				}
				dia_typeText.setText(dia_type_desc);
				dia_dateText.setText(dia_date);
				// Prefix the first image source with the OA server address
				String resultcontent;
				if (content.contains("img src")) {

					StringBuffer original = new StringBuffer(content);
					// Only the first image gets the prefix, inserted 9 characters past the start
					// of "img src=", which is just after the opening quote. For example, in <img
					// src="/pic/a.jpg"> the insert point lands before "/pic", which gives <img
					// src="OaUrl/pic/a.jpg">.
					original.insert(original.indexOf("img src=") + 9, OaUrl);
					resultcontent = original.toString();
				} else
					resultcontent = content;
				webview.loadDataWithBaseURL(null, resultcontent, "text/html",
						"UTF-8", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG)
					.show();
		} finally {
			// Each request builds its own client, and the finally block closes its connections on
			// success and on failure.
			httpClient.getConnectionManager().shutdown();
		}
		
		// Uses the value parsed above, or the empty default if the first request failed, in which
		// case no attachment request is made.
		if (has_attachment.equals("1")) {
			attachwebview.setVisibility(View.VISIBLE);
			HttpPost attachRequest = new HttpPost(OaUrl
					+ "/mobile/attach.php"); // 创建 HttpPost
			attachRequest.setHeader("Cookie", phpsessidName + "="
					+ Psession);

			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("ATTACHMENT_ID",
					attachment_id));
			param.add(new BasicNameValuePair("ATTACHMENT_NAME",
					attachment_name));

			httpClient = new DefaultHttpClient();
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(param,
						"UTF-8");

				attachRequest.setEntity(entity);
				HttpResponse httpResponse = httpClient
						.execute(attachRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) { // 判断返回码
					String attachresult = EntityUtils.toString(httpResponse
							.getEntity());
					// The response is loaded as is.
					String attachresultcontent = new StringBuffer(attachresult)
							.toString();

					attachwebview.loadDataWithBaseURL(null, attachresultcontent,
							"text/html", "UTF-8", null);

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

	}
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, closes both streams, and
	 * returns all bytes read.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);

		}
		bout.close();
		inputStream.close();
		return bout.toByteArray();
	}

	public void OnBack(View view) {
		finish();
	};

	
	/**
	 * Called from page script in the attachment view and starts the progress screen with the
	 * session cookie, so the result returns as FILE_DOWNLOAD_CODE.
	 */
	@JavascriptInterface
	public void downloadfile(String url, String filename) {
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("cookie", Psession);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	/**
	 * Used after a save path is chosen, and takes the file name from the last download the
	 * listener caught.
	 */
	public void downloadfileToPath(String url, String savePath) {

		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("editPath", savePath);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An empty filepath means downloadprogress reported a failure. Otherwise the file is
		// handed to another app to open.
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed,
						Toast.LENGTH_LONG).show();

			} else {
				OpenFileUseOtherAPP.openFile(this, filepath);
			}

		}
		// The path is used only when the picker returns its own result code. A cancelled picker
		// does nothing.
		if (requestCode == REQUEST_DOWNLOAD_PATH) {
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			if (resultCode == DownloadPathDialog.DOWNLOADPATHDIALOG_RESULT_CODE) {
				String path = data.getStringExtra("resultPath");
				System.out.println("emailview---onActivity--保存路径为=="
						+ path);
				downloadfileToPath(attachment_url, path);
			}

		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Keeps the URL, name and type so the menu choice made later in attachshow can use
			// them.
			attachment_url = url;

			// The name is worked out from the URL, the Content-Disposition header and the MIME
			// type.
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);
			filemimetype = mimetype;

			attachshow();

		}
	}

	public void attachshow() {
		isAppAvailible.isAvilible(this, "com.olivephone.edit");
		// The choice index maps to menu entries: 0 downloads straight away, and 1 opens a folder
		// picker first.
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0:
					System.out.println("点击00000000000000000--attachment_url=="
							+ attachment_url + "----filename==" + filename);
					downloadfile(attachment_url, filename);

					break;

				case 1:
					System.out.println("点击1111111111111");
					Intent intent = new Intent();
					// The picker starts at this folder, and its choice comes back to
					// onActivityResult under REQUEST_DOWNLOAD_PATH.
					Uri uri = Uri.fromFile(new File("/sdcard/TongDa"));
					intent.setDataAndType(uri, "*/*");
					intent.setClass(diaryview.this, DownloadPathDialog.class);
					startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);

					break;
				}

			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();

	}

	/**
	 * Builds the prompt to install the office viewer only for DIALOG_OFFICE_DOWNLOAD. Any other id
	 * returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case DIALOG_OFFICE_DOWNLOAD:

			String install = getString(R.string.install);
			String td_oa = getString(R.string.td_oa);
			String downloadnow = getString(R.string.downloadnow);
			String notdownload = getString(R.string.notdownload);
			final String url_olivephone = getString(R.string.url_olivephone);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow,
					new android.content.DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// "Download now" opens the configured download page in whatever app
							// handles the view intent.
							Uri uri = Uri.parse(url_olivephone);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							return;
						}
					});
			builder.setNegativeButton(notdownload,
					new android.content.DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});

			dialog = builder.create();
			break;

		default:
			break;
		}

		return dialog;
	}

	/**
	 * Keeps links inside the attachment view, and sends the session cookie with each one.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// openOffOaHost gets the URL first, and a true result means it handles the link, so
			// nothing is loaded here.
			if (openOffOaHost(url)) {
				return true;
			}
			// The cookie is synced before loadUrl, so the request for the page carries the
			// session.
			httprequest.synCookies(diaryview.this, url, Psession);
			view.loadUrl(url);
			Log.v("url", url);
			return true;
		}
		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling stops any page whose certificate fails to check.
			handler.cancel();

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

	/**
	 * Rebuilds the attachment list from two parallel strings, one of ids ended by commas and one
	 * of names ended by "*". For example, ids "12,34," with names "a.doc*b.xls*" give two maps,
	 * {12, a.doc} and {34, b.xls}.
	 */
	public void OnEdit(View view) {
		ArrayList<Map<String, Object>> attachlist = new ArrayList<Map<String, Object>>();

		String attach_id = attachment_id;
		String attach_name = attachment_name;
		;
		int attach_num = 0;

		if (has_attachment.equals("1")) {

			// The number of commas sets how many pairs are taken, so text after the last comma is
			// not read.
			for (int i = 0; i < attachment_id.length(); i++) {

				if (attachment_id.charAt(i) == ',') {
					attach_num = attach_num + 1;
				}

			}

			for (int i = 0; i < attach_num; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				int position1 = attach_id.indexOf(",");
				int position2 = attach_name.indexOf("*");

				String attachid = attach_id.substring(0, position1);
				String attachname = attach_name.substring(0, position2);

				map.put("fileId", attachid);
				map.put("fileName", attachname);

				// Both strings drop the pair just read, so the next round starts at the following
				// id and name.
				attach_id = attach_id.substring(position1 + 1);
				attach_name = attach_name.substring(position2 + 1);

				attachlist.add(map);

			}

		}
		Intent intent = new Intent(this, editdiary.class);
		Bundle bundle = new Bundle(); // 传递list
		bundle.putSerializable("existattachlist", attachlist);
		intent.putExtras(bundle);
		intent.putExtra("q_id", q_id);
		intent.putExtra("dia_type_desc", dia_type_desc);
		intent.putExtra("dia_date", dia_date);
		intent.putExtra("content", content);
		intent.putExtra("subject", subject);
		startActivity(intent);
		// This screen closes once the editor starts, so going back from the editor does not return
		// to the old view.
		this.finish();
	};

	/**
	 * Called from page script to open a picture in the image viewer with its name.
	 */
	@JavascriptInterface
	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}

}
