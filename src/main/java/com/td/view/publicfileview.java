/*
 * Shows a public file's content in a WebView whose URL is built from the saved OA base address, a
 * path resource, the session and the "sort_id"/"q_id" extras. Page script reaches downloadfile,
 * attachshow and ShowPic through the "Android" bridge. Any download the WebView reports starts
 * downloadprogress at once with the derived filename, and a non-empty returned path is handed to
 * OpenFileUseOtherAPP.openFile. attachshow offers only a download-now choice, first prompting
 * through onCreateDialog to install a viewer when its package is missing.
 */
package com.td.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.OpenFileUseOtherAPP;
import com.td.lib.isAppAvailible;

/**
 * 
 *公共文件详情,不能进行保存操作
 * 
 */
public class publicfileview extends BaseActivity {
	/**
	 * Placeholder until onPageStarted swaps in the loading image's animation.
	 */
	private AnimationDrawable anim;
	private RelativeLayout titleBar;
	private LinearLayout loadingLayout;

	/**
	 * Request code for downloadprogress, checked in onActivityResult.
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;// 文件下载请求码
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;// 下载office软件提示框
	private ImageView loadinggif;
	private WebView webview;
	private SharedPreferences Shared;
	/**
	 * Base server address from the "login" preferences, empty when absent.
	 */
	private String OaUrl;
	private String Psession;

	String has_attachment;
	String attachment_id;
	String attachment_name;

	private String filemimetype;
	private String filename;
	private String[] itemstring;
	/**
	 * Set by the download listener; read by attachshow and the install prompt's negative button.
	 */
	private String attachment_url;
	private String weburl;

	private HttpRequest httprequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicfileview);
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		// Path appended to OaUrl to form the page address.
		weburl = getString(R.string.url_file_folderpublic);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		loadingLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		titleBar = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		// Overlay and title bar stay hidden until the first onPageStarted.
		loadingLayout.setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);

		/* 取出传入的参数并拼装URL */
		webview = (WebView) findViewById(R.id.webView1);
		Intent intentCheck = getIntent();
		String q_id = intentCheck.getStringExtra("q_id");
		String sort_id = intentCheck.getStringExtra("sort_id");
		WebSettings webSetting = webview.getSettings();
		webSetting.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		// 如果访问的页面中要与Javascript交互，必须设置WebSettings属性setJavaScriptEnabled(true)
		webview.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity to page script as "Android" for the @JavascriptInterface methods.
		webview.addJavascriptInterface(publicfileview.this, "Android");
		httprequest = new HttpRequest();
		// With OaUrl "X", weburl "/Y", session "S", sort_id "3" and q_id "12" this gives
		// X/Y?P=S&SORT_ID=3&CONTENT_ID=12; a missing extra is concatenated as the text "null". The
		// first load carries the session only in the query, with no cookie sync.
		String url = OaUrl + weburl + "?P=" + Psession + "&SORT_ID="
				+ sort_id + "&CONTENT_ID=" + q_id + "";
		webview.loadUrl(url);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
	}

	/**
	 * WebClient方法
	 */
	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// BaseActivity's openOffOaHost may handle the URL itself; then the WebView must not
			// load it.
			if (openOffOaHost(url)) {
				return true;
			}
			// Other links are loaded here after the session cookie sync, and true is returned to
			// prevent a second load.
			httprequest.synCookies(publicfileview.this, url, Psession); // 同步cookie
			view.loadUrl(url);
			Log.v("url", url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any SSL error cancels the load.
			handler.cancel();// Android默认的处理方式
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page start hides the page behind the loading overlay and shows the title bar.
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			// Stopping before starting restarts the animation from the first frame.
			anim = (AnimationDrawable) loadinggif.getBackground();
			anim.stop();
			anim.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The title bar stays visible after loading; only the overlay goes.
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

	/**
	 * 监听返回
	 * 
	 * @param view
	 */
	public void OnBackToMain(View view) {
		finish();
	}

	/**
	 * 开始下载
	 * 
	 */
	@JavascriptInterface
	public void downloadfile(String url, String filename) {
		Intent intent = new Intent(publicfileview.this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			// An empty "filepath" shows the failure toast; any other path goes to
			// OpenFileUseOtherAPP.openFile.
			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed,
						Toast.LENGTH_LONG).show();
			} else {
				OpenFileUseOtherAPP.openFile(this, filepath);
			}

		}
	}

	@JavascriptInterface
	public void attachshow() {
		final String packagename_wps = getString(R.string.packagename_wps);
		// Checked when the dialog is built, not at tap time.
		final boolean isavailible = isAppAvailible.isAvilible(
				publicfileview.this, packagename_wps);
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(publicfileview.this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (!isavailible) {
						showDialog(DIALOG_OFFICE_DOWNLOAD);
					} else {
						downloadfile(attachment_url, filename);
					}
					break;

				default:
					break;
				}
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:
			String install = getString(R.string.install);

			String td_oa = getString(R.string.td_oa);

			String downloadnow = getString(R.string.downloadnow);

			String notdownload = getString(R.string.notdownload);

			final String url_olivephone = getString(R.string.url_olivephone);

			AlertDialog.Builder builder = new AlertDialog.Builder(publicfileview.this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Opens the install link with ACTION_VIEW.
							Uri uri = Uri.parse(url_olivephone);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
			builder.setNegativeButton(notdownload,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Uses the URL and name stored at tap time, from the latest download
							// callback.
							downloadfile(attachment_url, filename);
						}
					});

			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	@JavascriptInterface
	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(publicfileview.this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Stores the download details, then starts the download at once without showing a
			// chooser.
			attachment_url = url;
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);
			filemimetype = mimetype;

			isAppAvailible.isAvilible(
					publicfileview.this, "com.olivephone.edit");
			downloadfile(attachment_url, filename);
		}
	}
}
