/*
 * Shows a detail page in a WebView, loaded from the "detail_url" intent extra after the stored
 * session is synced into cookies, and lets the page's JavaScript drive the native screen through
 * methods exposed under the name "Android". The page fills the title bar through buildHead, and
 * the button actions it stores are sent back into the page as M.page.run calls when the buttons
 * are tapped. The WebView client shows a loading animation while each page loads and keeps the
 * bridge only for pages on the detail URL's host. A download request from the page opens a choice
 * dialog that either downloads straight away or first asks for a folder, and the finished download
 * returns through onActivityResult to be opened.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.DownloadPathDialog;
import com.td.lib.HttpRequest;
import com.td.lib.isAppAvailible;
import com.td.utils.OpenAlreadyDownloadFileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class notifyview extends BaseActivity {

	/**
	 * Session token read from the "login" preferences in onCreate, an empty string when none was
	 * saved; it is passed to synCookies before same-host loads.
	 */
	private String Psession;
	private WebView webview;
	private SharedPreferences Shared;
	private LinearLayout loadingLayout;
	private RelativeLayout titleBar;
	private ImageView loadinggif;// 加载主体部分gif图
	private ImageView loadinghead;// 加载head部分gif图
	/**
	 * Created on the UI thread; bridge methods called from JavaScript run on another thread, so
	 * they post their view changes through this handler.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Placeholder until onPageStarted replaces it with the loading image's background animation;
	 * buildHead and onPageFinished stop whichever one is current.
	 */
	private AnimationDrawable anim;
	private Button btnLeft;// 左侧button
	private Button btnRight;// 右侧button
	private TextView textTitle;
	/**
	 * Set by buildHead only when the header JSON has a non-empty "opts" array; nothing here sets
	 * it back to false.
	 */
	private boolean isbtnrightvisible = false;// 确定RightBtn是不是显示

	private String rightbtnname = null;
	private String rightbtnfunc = null;

	private String leftbtnname;
	private String leftbtnfunc;

	/**
	 * Name of the file from the last download request, used by both download paths.
	 */
	private String filename;
	private String filemimetype;
	private String title;
	private HttpRequest httprequest;
	private static final int FILE_DOWNLOAD_CODE = 0;// 文件下载响应
	/**
	 * Text after the last dot of filename, used to open the finished download; it keeps its
	 * previous value when the name is empty.
	 */
	public String fileExtension;
	/**
	 * URL of the last download request, kept so the folder picker's result can start that download
	 * later.
	 */
	private String attachment_url;
	/**
	 * Prevents a second choice dialog while one is open; cleared when an item is chosen or the
	 * dialog is cancelled.
	 */
	private boolean isAttachShow = false;
	/**
	 * Host of the detail URL, or null when no URL was passed, in which case isDetailHost rejects
	 * every link.
	 */
	private String detailHost;
	private String itemstring[];
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	/**
	 * Kept distinct from FILE_DOWNLOAD_CODE so onActivityResult can tell the folder picker's
	 * result from a download result.
	 */
	private static final int REQUEST_DOWNLOAD_PATH = 6;// 选择下载路径
	public String tag = notifyview.class.getSimpleName();;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifyview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		
		anim = new AnimationDrawable();
		// Views must be looked up before the WebView is set up, since the client's callbacks use
		// the loading views.
		InitView();
		InitWebView();
	}

	public void InitView() {
		loadingLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		titleBar = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		loadinghead = (ImageView) findViewById(R.id.loadinghead);
		// Loading area and title bar stay hidden until the first page starts loading.
		loadingLayout.setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);

		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnRight = (Button) findViewById(R.id.btnRight);
		textTitle = (TextView) findViewById(R.id.textTitle);

		btnLeft.setOnClickListener(leftbtnclick);
		btnRight.setOnClickListener(rightbtnclick);
	}

	public void InitWebView() {
		httprequest = new HttpRequest();
		String detail_url = getIntent().getStringExtra("detail_url");
		detailHost = detail_url != null ? Uri.parse(detail_url).getHost() : null;
		// This local instance does the first cookie sync; the field instance serves later
		// same-host links.
		HttpRequest httprequest = new HttpRequest();
		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 适配手机屏幕
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity's @JavascriptInterface methods to the page as window.Android.
		webview.addJavascriptInterface(this, "Android");
		// Cookies are synced before loadUrl so the first request carries the session.
		httprequest.synCookies(this, detail_url, Psession);
		webview.loadUrl(detail_url);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
	}

	// 构造head部分内容（包括左右两个button和中间文字）
	@JavascriptInterface
	public void buildHead(String jsonheader) {
		// Expected shape: {"title":..., "left":{"n":name,"a":action},
		// "opts":[{"n":name,"a":action}]}; only the first "opts" entry is used, and a missing
		// "left", "title", "n" or "a" throws into the catch.
		try {
			JSONObject jsonobject = new JSONObject(jsonheader);
			JSONObject leftbtn = jsonobject.getJSONObject("left");
			JSONArray rightbtnarr = jsonobject.optJSONArray("opts");
			if (rightbtnarr != null && rightbtnarr.length() > 0) {
				isbtnrightvisible = true;
				JSONObject rightbtn = rightbtnarr.getJSONObject(0);
				rightbtnname = rightbtn.getString("n");
				rightbtnfunc = rightbtn.getString("a");
			}
			leftbtnname = leftbtn.getString("n");
			leftbtnfunc = leftbtn.getString("a");
			title = jsonobject.getString("title");

		} catch (JSONException e) {
			e.printStackTrace();
			// On bad JSON only the header loading image is hidden; title and buttons keep their
			// previous state.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					anim.stop();
					loadinghead.setVisibility(View.GONE);
				}
			});
			return;
		}

		// Fields written above on the bridge thread are read by this runnable on the UI thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				anim.stop();
				loadinghead.setVisibility(View.GONE);
				btnLeft.setVisibility(View.VISIBLE);
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(title);

				if (isbtnrightvisible) {
					btnRight.setVisibility(View.VISIBLE);
					btnRight.setText(rightbtnname);
				}
			}
		});
	}

	// WebView左侧Button代码
	private View.OnClickListener leftbtnclick = new View.OnClickListener() {
		public void onClick(View v) {
			// The stored action goes inside single quotes, e.g. action "back" gives
			// javascript:M.page.run('back'), run in the current page.
			String jsfunc = "javascript:M.page.run('" + leftbtnfunc + "')";
			webview.loadUrl(jsfunc);
		}
	};

	// WebView右侧Button代码
	private View.OnClickListener rightbtnclick = new View.OnClickListener() {
		public void onClick(View v) {
			String jsfunc = "javascript:M.page.run('" + rightbtnfunc + "')";
			webview.loadUrl(jsfunc);
		}
	};

	// 退回主界面功能
	public void OnBackToMain(View view) {
		finish();
	}

	// 从webView上返回
	@JavascriptInterface
	public void backToList() {
		finish();
	}

	// 提示信息功能
	@JavascriptInterface
	public void showTips(String tips) {
		// Copied to a final local so the posted runnable can use it.
		final String strtips = tips;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DisplayMetrics metrics = new DisplayMetrics();
				metrics = getResources().getDisplayMetrics();
				float density = metrics.density;
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast, null);
				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);
				TextView tv = (TextView) layout.findViewById(R.id.toastinfo);
				tv.setText(strtips);
				tv.setTextColor(Color.WHITE);
				// Toast fills the screen width at the top, 50 dp down: density 2.0 gives a
				// 100-pixel offset.
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
						(int) (50 * density));
				toast.show();
			}
		});
	}

	// 实现文件下载，调用downloadprogress类
	@JavascriptInterface
	public void downloadfile(String url, String filename) {
		// The download screen's result returns to onActivityResult under FILE_DOWNLOAD_CODE.
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	// 下载到指定目录
	public void downloadfileToPath(String url, String savePath) {
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		// Takes the filename field set by the last download request and passes the chosen folder
		// as "editPath".
		intent.putExtra("filename", filename);
		intent.putExtra("editPath", savePath);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	// 从downloadprogress返回到主界面,用于打开下载到本地的文件
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Download result from either path; when data is null nothing happens.
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) // 下载响应
		{
			String filepath = data.getStringExtra("filepath");
			// An empty "filepath" means the download did not produce a file.
			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed,
						Toast.LENGTH_LONG).show();
			} else {
				// 打开下载到本地的文件公用方法
				OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context,
						fileExtension, filepath);
			}
		} else if (requestCode == REQUEST_DOWNLOAD_PATH) // 改变下载路径
		{ 
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			// Only the picker's own result code starts a download; any other code is ignored.
			if (resultCode == DownloadPathDialog.DOWNLOADPATHDIALOG_RESULT_CODE) {
				String path = data.getStringExtra("resultPath"); 
				System.out.println("emailview---onActivity--保存路径为=="+ path);
				// Downloads the URL saved when the dialog opened into the chosen folder.
				downloadfileToPath(attachment_url, path);
			}

		}
	}

	/**
	 * Keeps navigation inside this WebView and toggles the loading views around each page load.
	 */
	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 如果不需要其他对点击链接事件的处理返回true，否则返回false
			if (isDetailHost(url)) {
				// Same-host links get session cookies and the bridge; links to other hosts load
				// with the bridge removed.
				httprequest.synCookies(notifyview.this, url, Psession);
				view.addJavascriptInterface(notifyview.this, "Android");
			} else {
				view.removeJavascriptInterface("Android");
			}

			view.loadUrl(url);
			Log.v("url", url);
			// Returning true tells WebView the app handled the URL, here by loading it itself.
			return true;
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling refuses to load a page whose certificate has an error.
			handler.cancel();// Android默认的处理方式
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The WebView is hidden while a page loads and shown again in onPageFinished.
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			// The loading image's background must be an AnimationDrawable, or this cast throws.
			anim = (AnimationDrawable) loadinggif.getBackground();
			// Stopping first makes start restart an animation that is already running.
			anim.stop();
			anim.start();
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only the loading area is hidden; the title bar stays visible.
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

	// 处理webview中的文件下载，弹出附件操作框
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// URL and name are kept for whichever dialog item is chosen later.
			attachment_url = url;
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);

			// 获取文件扩展名
			if (!TextUtils.isEmpty(filename)) {
				// e.g. "report.docx" gives "docx"; a name without a dot gives the whole name,
				// since lastIndexOf returns -1 and the substring starts at 0.
				fileExtension = filename.substring(
						filename.lastIndexOf(".") + 1, filename.length());
			} else {
				Log.e(tag, "filename is empty");
			}

			filemimetype = mimetype;
			// A request arriving while the choice dialog is open is recorded in the fields but
			// opens no new dialog.
			if (isAttachShow == false) {
				attachshow();
			}
		}

	}

	// 展示附件的弹出框
	public void attachshow() {
		// Set before the dialog shows; cleared by an item choice or by cancelling.
		isAttachShow = true;
		// 检查仿office软件是否安装
		boolean flag = isAppAvailible.isAvilible(notifyview.this,
				"com.olivephone.edit");
		// Item 0 downloads directly and item 1 picks a folder first; any other item only closes
		// the dialog and clears the flag.
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);// 查看
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					downloadfile(attachment_url, filename);
					break;
				case 1:
					// 选择下载路径
					Intent intent = new Intent();
					File saveDir = null;
					// Folder given to the picker as its starting data, with a wildcard type.
					saveDir = new File("/sdcard/TongDa");
					intent.setDataAndType(Uri.fromFile(saveDir), "*/*");
					intent.setClass(notifyview.this,
							DownloadPathDialog.class);
					startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);

					break;
				}
				isAttachShow = false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isAttachShow = false;
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}

	// 提示下载安装office软件的对话框
	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for any id other than DIALOG_OFFICE_DOWNLOAD.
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
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Opens the install URL from resources in whatever app handles
							// ACTION_VIEW.
							Uri uri = Uri.parse(url_olivephone);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
			builder.setNegativeButton(notdownload,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Hosts match ignoring case, e.g. "Intranet" and "intranet"; a URL with no host gives false.
	 */
	private boolean isDetailHost(String url) {
		if (detailHost == null || url == null) {
			return false;
		}
		return detailHost.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	@JavascriptInterface
	public void ShowPic(final String picurl, final String filename) {
		// Opens the picture screen with the URL and file name; no result is awaited.
		Intent intent = new Intent(notifyview.this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}
}
