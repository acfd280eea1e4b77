/*
 * Shows a personal diary entry in a WebView loaded from the "detail_url" intent extra, passing the
 * saved session to HttpRequest.synCookies before each load. The page drives the native title bar
 * through the "Android" JavaScript bridge: buildHead fills in the title and buttons, and button
 * taps call back into the page's M.page.run with the stored action names. Downloads reported by
 * the WebView open a chooser that either downloads at once or first asks for a save folder; the
 * downloadprogress result is then opened by file extension. attachment_url, filename and
 * fileExtension are written by the download listener and read later by the dialogs and result
 * handler, so they always describe the most recently reported download.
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
import android.webkit.WebSettings.LayoutAlgorithm;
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

/**
 * 
 *         个人日志详情
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class personaldiaryview extends BaseActivity {

	/**
	 * Request code for downloadprogress; onActivityResult acts on it only when result data is
	 * present.
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;
	/**
	 * Id given to showDialog; onCreateDialog builds the install-viewer prompt for it.
	 */
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	private static final int REQUEST_DOWNLOAD_PATH = 6;// 指定下载文件路径的请求代码
	/**
	 * Extension after the last dot of the latest download's filename, passed to the file opener;
	 * "report.docx" gives "docx", and a name with no dot such as "README" yields the whole name,
	 * because lastIndexOf returns -1 and the substring starts at 0.
	 */
	public String fileExtension;

	private WebView webview;
	private ImageView loadinggif;
	private ImageView loadinghead;
	private Button btnLeft;// 左侧按钮
	private Button btnRight;// 右侧按钮
	private TextView textTitle;// 头部标题
	private SharedPreferences Shared;
	private AnimationDrawable anim;
	private RelativeLayout titleBar;
	private LinearLayout loadingLayout;
	private HttpRequest httprequest;
	/**
	 * Created during activity construction on the main thread; bridge methods are called on a
	 * WebView background thread, so they post their view changes here.
	 */
	private Handler mHandler = new Handler();
	private String rightbtnfunc;// 右侧按钮方法
	private String leftbtnfunc;// 左侧按钮方法
	private String rightbtnname;// 右侧按钮名称
	private String leftbtnname;// 左侧按钮名称
	private String title;// 头部标题
	/**
	 * Only buildHead sets this, and only to true, so once a header with options has arrived the
	 * right button stays visible for later headers.
	 */
	private boolean isbtnrightvisible = false;//判断右侧按钮是否不可见，false为不可见。true为可见
	/**
	 * Session token from the "login" preferences, empty when absent; used for cookie sync before
	 * every page load.
	 */
	private String Psession;
	/**
	 * True while the attachment chooser is open, so repeated download callbacks do not stack
	 * dialogs; cleared when an item is picked or the dialog is cancelled.
	 */
	private boolean isAttachShow = false;
	private String[] itemstring;
	/**
	 * URL of the latest download, reused by the chooser, the install prompt and the save-to-folder
	 * path.
	 */
	private String attachment_url;
	private String filename;
	private String filemimetype;

	public String tag = personaldiaryview.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personaldiaryview);
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		// Placeholder so buildHead's anim.stop has an object to act on before the first
		// onPageStarted replaces it with the loading image's animation.
		anim = new AnimationDrawable();
		InitView();
		InitWebView();

	}

	public void InitView() {
		loadingLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		titleBar = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		loadinghead = (ImageView) findViewById(R.id.loadinghead);
		// Loading overlay and title bar stay hidden until the first onPageStarted shows them.
		loadingLayout.setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnRight = (Button) findViewById(R.id.btnRight);
		textTitle = (TextView) findViewById(R.id.textTitle);
		// Both buttons forward taps to page actions whose names buildHead supplies.
		btnLeft.setOnClickListener(leftbtnclick);
		btnRight.setOnClickListener(rightbtnclick);
	}

	public void InitWebView() {
		httprequest = new HttpRequest();
		String detail_url = getIntent().getStringExtra("detail_url");
		webview = (WebView) findViewById(R.id.webView1);
		WebSettings webSetting = webview.getSettings();
		webSetting.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity to page script as "Android", making the @JavascriptInterface
		// methods backToList, buildHead, showTips, downloadfile and ShowPic callable from the
		// page.
		webview.addJavascriptInterface(personaldiaryview.this, "Android");
		httprequest.synCookies(personaldiaryview.this, detail_url, Psession);
		webview.loadUrl(detail_url);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
	}

	/**
	 * WebClient方法
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// openOffOaHost from BaseActivity reports whether it dealt with the URL itself; in
			// that case the WebView is told not to load it.
			if (openOffOaHost(url)) {
				return true;
			}
			// Any other link is loaded manually in this WebView after syncing the session for the
			// new URL, so true is returned to stop a second load.
			httprequest.synCookies(personaldiaryview.this, url, Psession);
			view.loadUrl(url);
			Log.v("url", url);
			return true;
		}

		@Override
		@SuppressLint("NewApi")
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any SSL error cancels the load, so that page is not shown.
			handler.cancel();// Android默认的处理方式
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page start, including link navigation, hides the page behind the loading
			// overlay and shows the title bar.
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			// The animation is the loading image's background; stopping before starting restarts
			// it from the first frame if it was already running.
			anim = (AnimationDrawable) loadinggif.getBackground();
			anim.stop();
			anim.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only the overlay is hidden here; the title bar stays visible for buildHead's
			// buttons.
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
	 * OA前端代码监听--返回按钮监听
	 * 
	 */
	@JavascriptInterface
	public void backToList() {
		finish();
	}

	/**
	 * Expects JSON such as
	 * {"title":"T","left":{"n":"Back","a":"back"},"opts":[{"n":"Save","a":"save"}]}; only the
	 * first opts entry is used, and a missing "left" or "title" throws, which just hides the head
	 * placeholder and leaves the buttons untouched.
	 */
	@JavascriptInterface
	public void buildHead(String jsonheader) {
		try {
			JSONObject jsonobject = new JSONObject(jsonheader);
			JSONObject leftbtn = jsonobject.getJSONObject("left");
			JSONArray rightbtnarr = jsonobject.optJSONArray("opts");
			// optJSONArray returns null when "opts" is absent or not an array, so no right-button
			// data is stored.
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
			// View changes are posted to the main thread because this method runs on the bridge's
			// thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					anim.stop();
					loadinghead.setVisibility(View.GONE);
				}
			});
			return;
		}
		// On success the left button and title are shown; the right button appears only when an
		// option was parsed.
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

	/**
	 * Shows a custom toast across the top, 50 dp below the edge; with density 2.0 the offset is
	 * 100 px.
	 */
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
				TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
				tv.setText(strtips);
				tv.setTextColor(Color.WHITE);
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
						(int) (50 * density));
				toast.show();
			}
		});
	}

	/**
	 * With leftbtnfunc "back" this loads javascript:M.page.run('back'); before buildHead has run
	 * the field is null and the page receives 'null'.
	 */
	private View.OnClickListener leftbtnclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String jsfunc = "javascript:M.page.run('" + leftbtnfunc + "')";
			webview.loadUrl(jsfunc);
		}
	};

	private View.OnClickListener rightbtnclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String jsfunc = "javascript:M.page.run('" + rightbtnfunc + "')";
			webview.loadUrl(jsfunc);
		}
	};

	/**
	 * Starts downloadprogress with the URL and name; its answer returns to onActivityResult under
	 * FILE_DOWNLOAD_CODE.
	 */
	@JavascriptInterface
	public void downloadfile(String url, String filename) {
		Intent intent = new Intent(personaldiaryview.this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}
	
	/**
	 * Like downloadfile but also sends the chosen folder as "editPath"; the name comes from the
	 * filename field set by the latest download callback, not from a parameter.
	 */
	public void downloadfileToPath(String url, String savePath) {
		Intent intent = new Intent(personaldiaryview.this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("editPath", savePath);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult---" + requestCode + "---"+ resultCode);
		// A missing or empty "filepath" shows the failure toast; otherwise the file is opened
		// using fileExtension from the latest download, and resultCode is not checked.
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			if (filepath == null || filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed,Toast.LENGTH_LONG).show();
			} else {
				OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context, fileExtension, filepath);
			}
		}

		if (requestCode == REQUEST_DOWNLOAD_PATH) {
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			// Only the picker's own result code carries "resultPath"; the download then uses
			// attachment_url from the latest download callback.
			if (resultCode == DownloadPathDialog.DOWNLOADPATHDIALOG_RESULT_CODE) {
				String path = data
						.getStringExtra("resultPath");
				System.out
						.println("emailview---onActivity--保存路径为==" + path);
				downloadfileToPath(attachment_url, path);
			}
		}
	}

	/**
	 * Item 0 downloads now, first offering the viewer install when its package is absent; item 1
	 * opens DownloadPathDialog on a fixed folder to choose where to save; other items do nothing.
	 */
	public void attachshow() {
		isAttachShow = true;
		final String packagename_wps = getString(R.string.packagename_wps);
		// Checked once when the dialog is built, not when an item is tapped.
		final boolean isavailible = isAppAvailible.isAvilible(
				personaldiaryview.this, packagename_wps);
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(personaldiaryview.this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (!isavailible) {
						// The first showDialog call builds the dialog through onCreateDialog;
						// later calls reuse it.
						showDialog(DIALOG_OFFICE_DOWNLOAD);
					} else {
						downloadfile(attachment_url, filename);
					}
					break;
				case 1:
					System.out.println("点击1111111111111");
					Intent intent = new Intent();
					intent.setDataAndType(Uri.fromFile(new File("/sdcard/TongDa")), "*/*");
					intent.setClass(personaldiaryview.this, DownloadPathDialog.class);
					startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);
					break;
				default:
					break;
				}
				// Cleared after any pick so the next download reopens the chooser.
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

	/**
	 * Only DIALOG_OFFICE_DOWNLOAD produces a dialog: the positive button opens the install link
	 * with ACTION_VIEW, the negative one downloads anyway; other ids return null.
	 */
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

			AlertDialog.Builder builder = new AlertDialog.Builder(personaldiaryview.this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Uri uri = Uri.parse(url_olivephone);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
			builder.setNegativeButton(notdownload,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Reads attachment_url and filename at tap time, so the latest
							// download is used.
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

	/**
	 * Opens imageview with the picture URL and name supplied by page script.
	 */
	@JavascriptInterface
	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(personaldiaryview.this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}

	
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			attachment_url = url;
			// HttpRequest.fileName derives the name from the URL, Content-Disposition header and
			// MIME type.
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);
			// 截取文件后缀
			if (!TextUtils.isEmpty(filename)) {
				fileExtension = filename.substring(
						filename.lastIndexOf(".") + 1, filename.length());
			} else {
				// An empty name leaves fileExtension at its earlier value, null on the first
				// download.
				Log.e(tag, "filename is empty");
			}
			filemimetype = mimetype;
			// While a chooser is open, later downloads only overwrite the URL and name it will
			// use.
			if (!isAttachShow) {
				attachshow();
			}
		}

	}
}
