/*
 * Shows a card's detail page from the OA server in a WebView and handles its attachments, replies
 * and picture taps. The base URL and session come from the "login" preferences, and the session
 * cookie is re-synced for each request to the OA host. A page download opens a dialog with two
 * choices: download through downloadprogress, or pick a folder with MyFilePathChooser first. A
 * finished download is opened by OpenAlreadyDownloadFileUtils using the extension taken from the
 * file name. A REFRESH_CARD_RESULT from any child screen reloads the page.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.MyFilePathChooser;
import com.td.lib.isAppAvailible;
import com.td.utils.OpenAlreadyDownloadFileUtils;

public class CardDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set while the attachment dialog is up so repeated download events do not stack dialogs;
	 * cleared on an item click or cancel.
	 */
	private boolean isAttachShow = false;
	private WebView webView;
	private LinearLayout layout;
	private Button reply_btn;
	private String q_id, Uid, Psession, detail_url, oaUrl;
	private SharedPreferences Shared;

	private String[] itemstring;

	/**
	 * Written by the download listener and read later, when a dialog choice or the folder chooser
	 * result starts the download.
	 */
	private String attachment_url;
	private String filename;

	private String filemimetype;

	/**
	 * Text after the last dot of filename, passed on as the file type when the downloaded file is
	 * opened.
	 */
	public String fileExtension;
	private ImageView loadinggif;
	private HttpRequest httprequest;

	/**
	 * Request code for downloadprogress, whose result carries the saved path under "filepath".
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;

	/**
	 * Result code that makes onActivityResult reload the page, checked whatever the request code
	 * was.
	 */
	private final int REFRESH_CARD_RESULT = 293;
	private final int REFRESH_CARD_REQUEST = 292;
	private static final int REQUEST_DOWNLOAD_PATH = 6;

	

	public String tag = CardDetailActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_detail);
		Intent intent = getIntent();
		q_id = intent.getStringExtra("q_id");
		detail_url = intent.getStringExtra("url");

		// Base URL, session and user id saved at login, each defaulting to an empty string.
		Shared = getSharedPreferences("login", MODE_PRIVATE);

		oaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");

		reply_btn = (Button) findViewById(R.id.reply_btn);

		webView = (WebView) findViewById(R.id.webView1);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		// The loading overlay stays hidden until onPageStarted shows it.
		layout.setVisibility(View.GONE);

		InitNewWebView();

		reply_btn.setOnClickListener(this);

	}

	@SuppressLint("SetJavaScriptEnabled")
	public void InitNewWebView() {
		httprequest = new HttpRequest();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity to page scripts as the "Android" object; on API 17 and later only
		// methods annotated with JavascriptInterface, here controlPictureShowSize, are callable.
		webView.addJavascriptInterface(this, "Android");
		// Cookies are synced before loadUrl so the first request carries the session.
		httprequest.synCookies(this, oaUrl + detail_url, Psession);
		webView.loadUrl(oaUrl + detail_url);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setDownloadListener(new MyWebViewDownLoadListener());

	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			attachment_url = url;
			// For a header such as attachment; filename="a.doc", idx is 12 and skipping 10 chars
			// passes filename=", then dropping the last char removes the closing quote, giving
			// a.doc. baseName strips any directory part. Without a filename token, the name is
			// guessed from the URL and MIME type.
			int idx = contentDisposition == null ? -1 : contentDisposition.indexOf("filename");
			if (idx >= 0 && idx + 10 < contentDisposition.length()) {
				filename = baseName(contentDisposition.substring(idx + 10,
						contentDisposition.length() - 1));
			} else {
				filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
			}
			
			// For "report.pdf" the extension is "pdf"; with no dot, lastIndexOf gives -1, so start
			// is 0 and the whole name becomes the extension.
			if(!TextUtils.isEmpty(filename)){
				fileExtension = filename.substring(
						filename.lastIndexOf(".") + 1, filename.length());
			}else{
				Log.e(tag, "filename is empty");
			}

			filemimetype = mimetype;

			if (isAttachShow == false) {
				attachshow();
			}

		}
	}

	/**
	 * Compares hosts case-insensitively; if the stored base URL has no host (e.g. empty), no URL
	 * counts as OA and no cookies are synced.
	 */
	private boolean isOaHost(String url) {
		String host = Uri.parse(oaUrl).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	/**
	 * Cuts after the last forward or back slash, e.g. "dir\sub/a.doc" gives "a.doc"; a name with
	 * neither is returned whole.
	 */
	private static String baseName(String name) {
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(cut + 1);
	}

	public class MyWebViewClient extends WebViewClient {
		
		private AnimationDrawable anim;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is loaded in this same WebView, with the session cookie refreshed
			// first only for OA-host URLs; returning true marks the load as handled here.
			if (isOaHost(url)) {
				httprequest.synCookies(CardDetailActivity.this, url, Psession);
			}
			view.loadUrl(url);
			Log.v("url", url);
			return true;
		}

		@Override
		@SuppressLint("NewApi")
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load rather than proceeding.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			layout.setVisibility(View.VISIBLE);
			loadinggif.setVisibility(View.VISIBLE);
			anim = (AnimationDrawable) loadinggif.getBackground();
			// Stopping before starting restarts the frame animation from its first frame when
			// loads start back to back; anim is kept for onPageFinished.
			anim.stop();
			anim.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Uses the animation fetched in onPageStarted.
			anim.stop();
			layout.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {

			// Sub-resources from the OA host also get the session cookie before loading.
			if (isOaHost(url)) {
				httprequest.synCookies(CardDetailActivity.this, url, Psession);
			}
			super.onLoadResource(view, url);
		}

	}

	public void attachshow() {

		// Raised before the dialog is built, so download events arriving meanwhile are ignored
		// until a choice or cancel.
		isAttachShow = true;

		isAppAvailible.isAvilible(this, "com.olivephone.edit");

		itemstring = getResources().getStringArray(R.array.itemstring);

		String attachweb_tosee = getString(R.string.attachweb_tosee);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		// Item 0 downloads straight away; item 1 opens the folder chooser, whose answer arrives
		// under REQUEST_DOWNLOAD_PATH.
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {

				case 0:
					System.out.println("点击00000000000000000--attachment_url=="
							+ attachment_url + "----filename==" + filename);
					downloadfile(attachment_url, filename);
					break;
				case 1:
					intent = new Intent();
					intent.putExtra("isChooseFile", false);
					intent.setClass(CardDetailActivity.this,
							MyFilePathChooser.class);
					startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);
				default:
					break;
				}

				isAttachShow = false;
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				isAttachShow = false;
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();

	}

	/**
	 * Starts downloadprogress with the URL, name and session under "cookie"; the result comes back
	 * under FILE_DOWNLOAD_CODE.
	 */
	public void downloadfile(String url, String filename) {

		Intent intent = new Intent(CardDetailActivity.this,
				downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("cookie", Psession);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);

	}

	/**
	 * Like downloadfile, but sends the chosen folder as "editPath" and uses the filename captured
	 * by the last download event.
	 */
	public void downloadfileToPath(String url, String savePath) {
		Intent intent = new Intent(CardDetailActivity.this,
				downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("editPath", savePath);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			data.getStringExtra("mimetype");

			// An empty path from downloadprogress means the download failed; otherwise the file is
			// opened by its extension, so an "aip" extension goes to the AIP viewer.
			if (filepath.equals("")) {
				Toast.makeText(CardDetailActivity.this,
						R.string.download_failed, Toast.LENGTH_LONG).show();
			} else {

				OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context,fileExtension, filepath);

			}

		}
		// The chooser returns the folder under "path"; with a null intent nothing is downloaded.
		if (requestCode == REQUEST_DOWNLOAD_PATH) {
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			if (data != null) {
				String path = data.getStringExtra("path");
				System.out.println("emailview---onActivity--保存路径为==" + path);
				downloadfileToPath(attachment_url, path);
			}
		}
		// Checked for every request code, this re-syncs cookies and reloads the detail page.
		if (resultCode == REFRESH_CARD_RESULT) {

			httprequest.synCookies(this, oaUrl + detail_url, Psession);
			webView.loadUrl(oaUrl + detail_url);
		}

	}

	public void OnBackToMain(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reply_btn:
			// Started for a result so that a REFRESH_CARD_RESULT from the reply screen can reload
			// this page.
			Intent intent = new Intent(this, ReplyCardActivity.class);
			intent.putExtra("q_id", q_id);
			startActivityForResult(intent, REFRESH_CARD_REQUEST);
			break;

		}
	}

	/**
	 * Called from page script with a path relative to the OA base URL; the joined URL is opened in
	 * the zoom viewer.
	 */
	@JavascriptInterface
	public void controlPictureShowSize(String pictureUrl) {

		Intent intent = new Intent(this, ZoomInOrOutPicActivity.class);
		intent.putExtra("pictureUrl", oaUrl + pictureUrl);
		startActivity(intent);

	}

}
