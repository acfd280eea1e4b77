/*
 * Hosts a WebView page that drives the native title bar, toasts, downloads and image viewing
 * through a JavaScript bridge named "Android". onCreate finds the views, then loads detail_url
 * with the session's cookies synced. The page calls buildHead to fill the title and buttons. The
 * buttons call back into the page as M.page.run with the function names buildHead stored. Bridge
 * methods run on a WebView background thread, so UI changes go through mHandler. A download link
 * goes through MyWebViewDownLoadListener to attachshow, then to the downloadprogress activity or
 * an external viewer, and onActivityResult opens the finished file.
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
import com.td.lib.HttpRequest;
import com.td.lib.isAppAvailible;
import com.td.utils.OpenAlreadyDownloadFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class timelineview extends BaseActivity {

	private ImageView loadinghead;
	private TextView textTitle;
	private LinearLayout loadingLayout;
	private RelativeLayout titleBar;
	private ImageView loadinggif;
	private WebView webview;
	private AnimationDrawable anim;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * bridge methods run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Button btnLeft;
	private Button btnRight;
	private String leftbtnname;
	private String rightbtnname;
	private String leftbtnfunc;
	private String rightbtnfunc;
	private String title;
	/**
	 * Set by buildHead and never reset, so once any header has right options the right button
	 * keeps being shown.
	 */
	private boolean isbtnrightvisible = false;
	/**
	 * Set true by the first onPageFinished and never cleared; after that the left button runs a
	 * page function instead of closing.
	 */
	private boolean isloadingfinished = false;
	/**
	 * Number of right-hand options in the last header; only exactly 1 makes a right click show the
	 * spinner.
	 */
	private int jsonrightsize;
	// 文件mimetype
	private String filemimetype;
	// 文件扩展名
	public String fileExtension;
	// 显示文件下载进度
	private static final int FILE_DOWNLOAD_CODE = 0;
	// 提示安装WPS的对话框
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	/**
	 * URL of the most recent download, reused by the attach dialog's choices and the install
	 * prompt.
	 */
	private String attachment_url;
	// 文件名
	private String filename;
	private SharedPreferences Shared;
	private String Psession;
	// 打开附件方式的列表
	private String[] itemstring;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timelineview);

		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		System.out.println("timelineview---onCreat()");
		InitView();
		InitWebView();
	}

	public void InitView() {
		loadingLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		titleBar = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		loadinghead = (ImageView) findViewById(R.id.loadinghead);
		// Both stay hidden until onPageStarted shows them.
		loadingLayout.setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnRight = (Button) findViewById(R.id.btnRight);
		textTitle = (TextView) findViewById(R.id.textTitle);
		btnLeft.setOnClickListener(leftbtnclick);
		btnRight.setOnClickListener(rightbtnclick);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void InitWebView() {
		String detail_url = getIntent().getStringExtra("detail_url");
		HttpRequest httprequest = new HttpRequest();

		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 图片自适应屏幕
		webview.getSettings().setSupportZoom(true); // 支持缩放
		webview.getSettings().setBuiltInZoomControls(true); // 支持缩放
		webview.getSettings().setJavaScriptEnabled(true);
		// 在java中声明的一个类对象传递给js，对逻辑单元的前缀
		webview.addJavascriptInterface(this, "Android");
		// Called before loadUrl so whatever it sets for this session is in place for the first
		// request.
		httprequest.synCookies(this, detail_url, Psession);
		// 调用网页
		webview.loadUrl(detail_url);
		// 设置网页加载回调
		webview.setWebViewClient(new MyWebViewClient());
		// 监听用户点击下载按钮
		webview.setDownloadListener(new MyWebViewDownLoadListener());

	}

	// 构建标题栏
	@JavascriptInterface
	public void buildHead(String jsonheader) {

		try {
			// Expected shape:
			// {"title":...,"left":{"n":...,"a":...},"opts":[{"n":...,"a":...},...]}; title and
			// left are required, opts is optional and only its first entry is used.
			JSONObject jsonobject = new JSONObject(jsonheader);
			JSONObject leftbtn = jsonobject.getJSONObject("left");
			JSONArray rightbtnarr = jsonobject.optJSONArray("opts");
			if (rightbtnarr != null && rightbtnarr.length() > 0) {
				isbtnrightvisible = true;
				jsonrightsize = rightbtnarr.length();
				JSONObject rightbtn = rightbtnarr.getJSONObject(0);
				rightbtnname = rightbtn.getString("n");
				rightbtnfunc = rightbtn.getString("a");
			}
			leftbtnname = leftbtn.getString("n");
			leftbtnfunc = leftbtn.getString("a");
			title = jsonobject.getString("title");

		} catch (JSONException e) {
			e.printStackTrace();
			// On malformed JSON only the spinner is stopped and hidden; the title and buttons keep
			// their previous state.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					anim.stop();
					loadinghead.setVisibility(View.GONE);
				}
			});
			return;
		}
		// Fields written on the bridge thread above are read here on the UI thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				anim.stop();
				loadinghead.setVisibility(View.GONE);
				btnLeft.setVisibility(View.VISIBLE);
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(title);
				if (isbtnrightvisible == true) {
					btnRight.setVisibility(View.VISIBLE);
					btnRight.setText(rightbtnname);

				}

			}
		});

	}

	// 点击标题栏左侧按钮：页面未加载完时关闭，否则交给网页处理
	private View.OnClickListener leftbtnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (isloadingfinished != true) {
				System.out.println("leftbtnclick.OnClickListener--!=isloadingfinished--");
				finish();
			} else {
				System.out.println("leftbtnclick.OnClickListener--==isloadingfinished--");
				// For example leftbtnfunc "goBack" yields "javascript:M.page.run('goBack')", run
				// in the current page.
				String jsfunc = "javascript:M.page.run('" + leftbtnfunc + "')";

				webview.loadUrl(jsfunc);
			}
		}
	};

	private View.OnClickListener rightbtnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With exactly one option, the button is swapped for the head spinner until the page
			// calls buildHead again, which hides the spinner and shows the button again.
			if (jsonrightsize == 1) {
				loadinghead.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.GONE);
				// anim now refers to the head spinner, which is the one buildHead later stops.
				anim = (AnimationDrawable) loadinghead.getBackground();

				anim.stop();
				anim.start();

			}

			String jsfunc = "javascript:M.page.run('" + rightbtnfunc + "')";

			webview.loadUrl(jsfunc);
		}
	};

	// 点击返回键时会被调用跳转到列表
	public void OnBack(View view) {
		System.out.println("timelineview--OnBack()");
		finish();
	}

	// 在点击标题栏的返回按钮时会被调用 回到列表
	@JavascriptInterface
	public void backToList() {
		finish();
	}

	// 弹出toast显示提示信息
	@JavascriptInterface
	public void showTips(String tips) {

		final String strtips = tips;
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {

				DisplayMetrics dm = new DisplayMetrics();
				float density = getResources().getDisplayMetrics().density;

				View toastRoot = getLayoutInflater().inflate(R.layout.toast,
						null);
				Toast toast = new Toast(getApplicationContext());
				toast.setView(toastRoot);
				TextView tv = (TextView) toastRoot
						.findViewById(R.id.toastinfo);
				tv.setText(strtips);
				tv.setTextColor(Color.WHITE);
				toast.setGravity(Gravity.TOP
						| Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
				toast.show();
			}
		});
		
	}

	// 打开下载进度界面下载文件
	@JavascriptInterface
	public void downloadfile(String url, String filename) {
		Intent intent = new Intent(timelineview.this, downloadprogress.class);

		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		// Whatever the download screen returns is handled in onActivityResult.
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when the result code equals FILE_DOWNLOAD_CODE and data is present; an empty
		// "filepath" extra means the download failed.
		if (resultCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			if (filepath.equals("")) {
				Toast.makeText(timelineview.this, R.string.download_failed,
						Toast.LENGTH_LONG).show();
			} else {
				// fileExtension comes from the most recent onDownloadStart, not from the filename
				// passed to this download.
				OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context,
						fileExtension, filepath);
			}
		}
	}

	// 在下载监听中被调用，将会弹出打开附件对话框
	public void attachshow() {

		// Whether WPS is installed is checked once, when the dialog is built, and captured for the
		// item handler.
		String packagename_wps = getString(R.string.packagename_wps);
		final boolean isavailible = isAppAvailible.isAvilible(this,
				packagename_wps);
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);

		builder.setItems(itemstring, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 downloads in-app when WPS is present, otherwise offers to install it;
				// item 1 hands the URL to an external viewer, so the itemstring array order must
				// match.
				switch (which) {
				case 0:
					if (isavailible) {
						downloadfile(attachment_url, filename);
					} else {
						showDialog(DIALOG_OFFICE_DOWNLOAD);
					}

					break;
				case 1:
					Uri uri = Uri.parse(attachment_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

					break;
				default:
					break;
				}

			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}

	// 提示用户没有WPS 弹出是否马上安装的对话框
	@Override
	protected Dialog onCreateDialog(int id) {
		// Built through the showDialog mechanism, which creates it once and reuses it on later
		// calls.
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
							Uri uri = Uri.parse(url_olivephone);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);

						}
					});
			builder.setNegativeButton(notdownload,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Declining the install still downloads the attachment.
							downloadfile(attachment_url, filename);
						}
					});
			dialog = builder.create();
		}

		return dialog;

	}

	@JavascriptInterface
	public void ShowPic(String picurl, String filename) {

		// Hands the picture URL and name to the imageview activity.
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);

	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// When openOffOaHost returns true the URL is treated as handled and is not loaded
			// here.
			if (openOffOaHost(url)) {
				return true;
			}
			// Every other navigation has cookies synced for its own URL and is loaded in this same
			// WebView; returning true stops the WebView's default handling.
			HttpRequest httprequest = new HttpRequest();
			httprequest.synCookies(timelineview.this, url, Psession);
			view.loadUrl(url);
			Log.v("url", url);

			return true;
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Every SSL error cancels the load, so such pages are not shown.
			handler.cancel();

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// The page is hidden behind the loading view and title bar until onPageFinished
			// reverses this.
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			anim = (AnimationDrawable) loadinggif.getBackground();

			anim.stop();
			anim.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);

			isloadingfinished = true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

	}

	// 监听用户点击下载按钮
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// For example a filename of "report.final.docx" gives extension "docx" via the last
			// dot; a name with no dot gives lastIndexOf -1, so the whole name becomes the
			// extension.
			attachment_url = url;
			// 获得文件名
			// Content-Disposition:attachment;filename=FileName.txt
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);
			if (!TextUtils.isEmpty(filename)) {
				// 获得文件扩展名
				fileExtension = filename.substring(
						filename.lastIndexOf(".") + 1, filename.length());
			} else {
				Log.e(tag, "filename is empty");
			}
			// 将下载文件的mimetype保存在全局变量中
			filemimetype = mimetype;

			// The dialog offers the download choices for this URL.
			attachshow();

		}

	}

	/**
	 * Log tag, also used by the download listener when the filename is empty.
	 */
	public String tag = timelineview.class.getSimpleName();

}
