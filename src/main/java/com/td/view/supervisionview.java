/*
 * Shows a server page in a WebView with the session cookie applied, and exposes itself to the
 * page's scripts as the object "Android". The page describes the title bar through buildHead, and
 * the native left and right buttons call back into the page by passing the stored action names to
 * M.page.run. A download started by the page opens a chooser: one option fetches the file through
 * the downloadprogress activity, whose returned path is opened by extension in onActivityResult,
 * and the other hands the URL to an external viewer. Between page start and page finish the
 * WebView is hidden behind an animated placeholder.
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
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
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

@SuppressLint("SetJavaScriptEnabled")
public class supervisionview extends BaseActivity {
	public String tag = supervisionview.class.getSimpleName();
	/**
	 * Created on the main thread. Script-bridge calls run off that thread, so every view change
	 * they make is posted through this handler.
	 */
	private Handler mHandler = new Handler();
	private LinearLayout loadingLayout;
	private RelativeLayout titleBar;
	private ImageView loadinggif;
	private ImageView loadinghead;
	private WebView webview;
	private Button btnRight;
	private Button btnLeft;
	/**
	 * Starts as an empty drawable so that stop() in buildHead does nothing harmful before any page
	 * has started; onPageStarted replaces it with the loading image's background.
	 */
	private AnimationDrawable anim;
	private TextView textTitle;
	private String title;
	private String leftbtnname;
	private String leftbtnfunc;
	private String rightbtnfunc;
	private String rightbtnname;
	private String filename;
	private String attachment_url;
	public String fileExtension;
	private String filemimetype;
	private boolean isbtnrightvisible = false;
	private String Psession;
	private SharedPreferences Shared;
	private HttpRequest httprequest;
	private String[] itemstring;
	private static final int DIALOG_OFFICE_DOWNLOAD = 1; // 移动oa
	private static final int FILE_DOWNLOAD_CODE = 0;
	/**
	 * Set while the attachment chooser is open so that further download events do not stack a
	 * second chooser; cleared on a choice or on cancel.
	 */
	private boolean isAttachShow=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supervisionview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		// Empty when no login has stored a session.
		Psession = Shared.getString("Psession", "");
		anim = new AnimationDrawable();
		InitView();
		InitWebView();
	}


	public void InitView() {
		loadingLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		titleBar = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		loadinghead = (ImageView) findViewById(R.id.loadinghead);
		loadingLayout.setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnRight = (Button) findViewById(R.id.btnRight);
		textTitle = (TextView) findViewById(R.id.textTitle);
		btnLeft.setOnClickListener(leftbtnclick);
		btnRight.setOnClickListener(rightbtnclick);
	}

	public void InitWebView() {
		String detail_url = getIntent().getStringExtra("detail_url");
		webview = (WebView) findViewById(R.id.webView1);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(this, "Android");
		httprequest = new HttpRequest();
		// Cookies are synced for the first URL before it loads, so the initial request already
		// carries the session.
		httprequest.synCookies(supervisionview.this, detail_url, Psession);
		webview.loadUrl(detail_url);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		webview.setWebChromeClient(new MyWebChromeClient());
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Keeps the URL and name for the chooser and the install prompt, which read them
			// later. The name is cut after the last slash or backslash, so "docs\a.ppt" becomes
			// "a.ppt", and "." or ".." is emptied.
			attachment_url = url;
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);
			filename = filename.substring(Math.max(filename.lastIndexOf('/'),
					filename.lastIndexOf('\\')) + 1);
			if (filename.equals("..") || filename.equals(".")) {
				filename = "";
			}
			// 形如 filename="xxxx.ppt"，截取时去掉双引号
			if (!TextUtils.isEmpty(filename)) {
				// "a.ppt" gives "ppt", while a name with no dot gives lastIndexOf -1 and so the
				// whole name. onActivityResult uses this value to choose how to open the file.
				fileExtension = filename
						.substring(filename.lastIndexOf(".") + 1,
								filename.length());
			} else {
				Log.e(tag, "filename is empty");
			}
			filemimetype = mimetype;
			if(!isAttachShow)
			{
				attachshow();
			}
		}
	}

	@JavascriptInterface
	public void buildHead(String jsonheader) {
		try {

			JSONObject jsonobject = new JSONObject(jsonheader);
			JSONObject leftbtn = jsonobject.getJSONObject("left");
			JSONArray rightbtnarr = jsonobject.optJSONArray("opts");
			if (rightbtnarr != null && rightbtnarr.length() > 0) {
				isbtnrightvisible = true;
				JSONObject rightbtn = rightbtnarr.getJSONObject(0);
				rightbtnname = rightbtn.getString("n");
				rightbtnfunc = rightbtn.getString("a");
			} else {
				isbtnrightvisible = false;
			}
			leftbtnname = leftbtn.getString("n");
			leftbtnfunc = leftbtn.getString("a");
			title = jsonobject.getString("title");

		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				public void run() {
					anim.stop();
					loadinghead.setVisibility(View.GONE);
				}
			});
			return;
		}

		mHandler.post(new Runnable() {
			public void run() {
				anim.stop();
				loadinghead.setVisibility(View.GONE);
				btnLeft.setVisibility(View.VISIBLE);
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(title);
				if (isbtnrightvisible) {
					btnRight.setVisibility(View.VISIBLE);
					btnRight.setText(rightbtnname);
				} else {
					btnRight.setVisibility(View.GONE);
				}
			}
		});
	}

	public void OnBackToMain(View view) {
		finish();
	}

	@JavascriptInterface
	public void backToList() {
		finish();
	}

	@JavascriptInterface
	public void showTips(String tips) {
		final String strtips = tips;
		mHandler.post(new Runnable() {
			public void run() {
				DisplayMetrics dm = new DisplayMetrics();
				float density = getResources().getDisplayMetrics().density;
				View toastRoot = getLayoutInflater().inflate(
						R.layout.toast, null);
				Toast toast = new Toast(getApplicationContext());
				toast.setView(toastRoot);
				TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
				tv.setText(strtips);
				tv.setTextColor(Color.WHITE);
				// Pinned to the top across the full width, 50 dp down, which at density 2.0 is 100
				// pixels.
				toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, 0, (int)(50 *density));
				toast.show();
			}
		});
	}

	private View.OnClickListener leftbtnclick = new View.OnClickListener() {
		public void onClick(View v) {
			// If buildHead has not succeeded, the stored action is null and the page receives the
			// text null.
			String jsfunc = "javascript:M.page.run('" + leftbtnfunc + "')";
			webview.loadUrl(jsfunc);
		}
	};
	private View.OnClickListener rightbtnclick = new View.OnClickListener() {
		public void onClick(View v) {
			String jsfunc = "javascript:M.page.run('" + rightbtnfunc + "')";
			webview.loadUrl(jsfunc);
		}
	};

	public class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
					.show();
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		public void onProgressChanged(WebView view, int newProgress) {
			// WebView reports progress as 0–100, while window progress runs 0–10000, hence the
			// factor of 100.
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
					newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}

	public class MyWebViewClient extends WebViewClient {
		/**
		 * Every link is consumed here. openOffOaHost may take it; otherwise cookies are synced for
		 * the new URL and it loads in this same WebView.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (openOffOaHost(url)) {
				return true;
			}
			httprequest.synCookies(supervisionview.this, url, Psession);
			view.loadUrl(url);
			Log.v("url", url);
			return true;
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling means a page with a certificate error is not loaded.
			handler.cancel();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			anim = (AnimationDrawable) loadinggif.getBackground();
			// AnimationDrawable.start does nothing while the animation is running, so stopping
			// first restarts it from the first frame.
			anim.stop();
			anim.start();
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
			webview.requestFocus();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}
	/**
	 * 下载完成后 打开文件 控件之间的数据
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches result code 0 whatever the request code. An empty filepath from the download
		// screen means the download failed, and otherwise the file is opened with fileExtension
		// from the latest download event.
		if(resultCode==FILE_DOWNLOAD_CODE && data != null)
		{
			String filepath=data.getStringExtra("filepath");
			if(filepath.equals("")){
				Toast.makeText(this,R.string.download_failed, Toast.LENGTH_LONG).show();
			}else{
				OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context, fileExtension, filepath);
			}
		}
	}
	/**
	 * Item 0 downloads through downloadprogress when the package named by packagename_wps is
	 * installed, and otherwise shows the install prompt. Item 1 opens the URL with ACTION_VIEW,
	 * and any other index only clears isAttachShow.
	 */
	public void attachshow()
	{
		isAttachShow=true;
		String packagename_wps=getString(R.string.packagename_wps);
		final boolean isavailible = isAppAvailible.isAvilible(supervisionview.this, packagename_wps);
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee=getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(supervisionview.this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which) {
		        case 0:
		        	if(isavailible)
		        	{
		        		downloadfile(attachment_url,filename);
		        	}else{
		        		// showDialog builds this dialog once through onCreateDialog and reuses it
		        		// on later calls.
		        		showDialog(DIALOG_OFFICE_DOWNLOAD);
		        	}
		            break;
		        case 1:
		        	Uri uri = Uri.parse(attachment_url);   
		            Intent intent = new Intent(Intent.ACTION_VIEW,uri);  
		            startActivity(intent);  
		            break;
		        }
		        isAttachShow=false;
		    }
		 });
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				isAttachShow=false;
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}
	/**
	 * 创建提示对话框 安装插件
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:
			String install=getString(R.string.install);
			String td_oa=getString(R.string.td_oa);
			String downloadnow=getString(R.string.downloadnow);
			String notdownload=getString(R.string.notdownload);
			final String url_olivephone=getString(R.string.url_olivephone);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Uri uri = Uri.parse(url_olivephone);
				            Intent intent = new Intent(Intent.ACTION_VIEW,uri);  
				            startActivity(intent); 
						}
					});
			// Declining the install still downloads the attachment.
			builder.setNegativeButton(notdownload,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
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
	public void downloadfile(String url,String filename) {
		// The page can also call this directly; the result comes back through onActivityResult
		// under FILE_DOWNLOAD_CODE.
		Intent intent = new Intent(supervisionview.this,downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		startActivityForResult(intent,FILE_DOWNLOAD_CODE);
	}
	
	/**
	 * 查看图片
	 * 
	 * @param picurl
	 * @param filename
	 */
	@JavascriptInterface
	public void ShowPic(String picurl, String filename) {
		// Opens the picture screen with the URL and name as extras; no result is expected.
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}
}
