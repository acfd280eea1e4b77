/*
 * Shows a page from the server stored as OaUrl in a WebView and handles the attachments that page
 * offers. InitWebView builds the page URL from OaUrl, a resource path and the q_id extra, copies
 * the session cookie, and exposes this activity to the page's script as "Android". Through that
 * interface the page can call buildHead, showTips, backToList, downloadfile and ShowPic. A WebView
 * download records the URL, name and extension and opens a choice dialog. The actual transfer is
 * delegated to downloadprogress, and only a plain download returns to onActivityResult, which
 * opens the saved file. Script callbacks do not run on the UI thread, so view changes are posted
 * through mHandler.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.DialogUtils;
import com.td.lib.HttpRequest;
import com.td.lib.MyFilePathChooser;
import com.td.lib.isAppAvailible;
import com.td.utils.OpenAlreadyDownloadFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fileview extends BaseActivity {

	private SharedPreferences Shared;
	private String Psession;

	private RelativeLayout contentLayout;
	private LinearLayout loadingLayout;
	private Button btnLeft;
	private Button btnRight;
	private TextView textTitle;
	private WebView webview;
	private String OaUrl;
	private String weburl;
	private HttpRequest httprequest;
	private ImageView loadinggif;
	private ImageView loadinghead;
	private AnimationDrawable anim;

	private String title;
	private String leftbtnname;
	private String rightbtnname;

	private String leftbtnfunc;
	private String rightbtnfunc;

	/**
	 * Created on the UI thread during construction; script-interface methods post their view
	 * changes here.
	 */
	private Handler mHandler = new Handler();// 创建新的handler来处理UI操作

	private int jsonrightsize;

	/**
	 * Dialog labels loaded from resources; the attachment dialog reads index 0 as download now and
	 * index 1 as choose a folder first.
	 */
	private String[] itemstring;

	private boolean isbtnrightvisible = false;

	private String attachment_url, filename, filemimetype;

	/**
	 * Set while the attachment dialog is open, so repeated download events do not stack dialogs.
	 */
	private boolean isAttachShow = false;

	/**
	 * Request codes that onActivityResult uses to tell a finished download from a chosen save
	 * folder.
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	private static final int REQUEST_DOWNLOAD_PATH = 6;
	public String fileExtension;
	String attachment_id, attachment_name, has_attachment;
	public String tag = fileview.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("文件查看类-----onCreate被调用.");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fileview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_file_folderpersonal);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		anim = new AnimationDrawable();

		// InitView hides both layouts; onPageStarted shows them again when the first page begins
		// loading.
		InitView();
		InitWebView();

	}

	public void InitView() {
		loadingLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		contentLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		loadingLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	public void InitWebView() {
		
		// This field instance is the one MyWebViewClient later uses to copy cookies for followed
		// links.
		httprequest = new HttpRequest();
		final String q_id = getIntent().getStringExtra("q_id");
		HttpRequest httprequest = new HttpRequest();
		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(this, "Android");
		String url = OaUrl + weburl + "/Q_ID/" + q_id;
		// The session cookie is copied before loading, so the first request is already
		// authenticated.
		httprequest.synCookies(this, url, Psession);
		webview.loadUrl(url);
		// 如果不设置WebViewClient，请求会跳转系统浏览器
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		webview.setWebChromeClient(new MyWebChromeClient());

	}

	@JavascriptInterface
	public void buildHead(String jsonheader) {
		try {
			JSONObject jsonobject = new JSONObject(jsonheader);
			JSONObject leftbtn = jsonobject.getJSONObject("left");
			JSONArray rightbtnarr = jsonobject.optJSONArray("opts");
			if (rightbtnarr != null) {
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
		}
		mHandler.post(new Runnable() {
			public void run() {
				// anim is an empty drawable until onPageStarted swaps in the loading animation, so
				// stop always has an object to act on.
				anim.stop();
				if (isbtnrightvisible && btnRight != null) {
					btnRight.setVisibility(View.VISIBLE);
					btnRight.setText(rightbtnname);
				}
			}
		});
	}

	private View.OnClickListener leftbtnclick = new View.OnClickListener() {
		public void onClick(View v) {
			// Asks the page script to run the stored action name; the name is placed inside single
			// quotes without escaping.
			String js = "javascript:M.page.run('" + leftbtnfunc + "')";
			webview.loadUrl(js);
			System.out.println("文件查看类-----leftbtnclick.onClick被调用.");
		}
	};
	private View.OnClickListener rightbtnclick = new View.OnClickListener() {
		public void onClick(View v) {
			String js = "javascript:M.page.run('" + rightbtnfunc + "')";
			webview.loadUrl(js);
		}
	};
	/**
	 * FILE_DOWNLOAD_CODE results carry an empty filepath on failure. Otherwise the file is opened
	 * using the extension recorded when the download began. REQUEST_DOWNLOAD_PATH results carry a
	 * chosen folder, and the pending attachment URL is then downloaded there.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			
			if (filepath.equals(""))
			{
			    Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			}
			else
			{

				try {
					OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context, fileExtension, filepath);
				} catch (Exception e) {
					if (e != null) {
						DialogUtils.showDialog(this, "政务OA", "不支持该格式文件");
					}

				}
			}
		}
		if (requestCode == REQUEST_DOWNLOAD_PATH) {
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			if (data != null) {
				String path = data.getStringExtra("path");
				System.out.println("emailview---onActivity--保存路径为=="+path);
				downloadfileToPath(attachment_url, path);
			}
		}

	}

	public void OnBackToMain(View view) {

		finish();

	}

	@JavascriptInterface
	public void backToList() {
		System.out.println("文件查看类-----backToList被调用.");
		finish();
	}

	@JavascriptInterface
	public void showTips(final String tips) {
		mHandler.post(new Runnable() {
			public void run() {
				final View toastRoot = getLayoutInflater().inflate(
						R.layout.toast, null);
				DisplayMetrics dm = new DisplayMetrics();
				float density = getResources().getDisplayMetrics().density;
				Toast toast = new Toast(getApplicationContext());
				toast.setView(toastRoot);
				TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
				tv.setText(tips);
				tv.setTextColor(Color.WHITE);
				toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0,
						(int) (50 * density)); // 水平充满，距屏幕顶部50dp
				toast.show();
			}
		});

	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// When openOffOaHost returns true the link is considered handled and nothing loads
			// here. Other links get the session cookie and load in this WebView, and returning
			// true keeps them out of an external browser.
			if (openOffOaHost(url)) {
				return true;
			}
			httprequest.synCookies(fileview.this, url, Psession);
			view.loadUrl(url);
			Log.v("url", url);
			return true;
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling stops the load on any certificate error instead of continuing.
			handler.cancel();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The page stays hidden behind the loading animation until onPageFinished, which shows
			// it and stops the animation started here.
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.VISIBLE);
			// Replaces anim with the layout's animation so buildHead and onPageFinished stop the
			// running animation.
			anim = (AnimationDrawable) loadinggif.getBackground();
			anim.stop();
			anim.start();
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}

		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);

		}
	}

	public class MyWebChromeClient extends WebChromeClient {
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
					.show();

			// The message is shown as a toast, then the default handling still runs.
			return super.onJsAlert(view, url, message, result);
		}

		/**
		 * 当JS调用window.confirm函数时会触发此方法
		 */
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		/**
		 * 当JS调用window.prompt函数时会触发此方法
		 */
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		public void onProgressChanged(WebView view, int newProgress) {
			// Window progress runs from 0 to 10000, so WebView's 0–100 value is scaled, for
			// example 50 becomes 5000.
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			super.onProgressChanged(view, newProgress);

		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			attachment_url = url;
			// Keeps the URL, name and MIME type in fields because the user's dialog choice and a
			// later activity result need them.
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);
			if (!TextUtils.isEmpty(filename)) {
				// Takes the text after the last dot, so "report.docx" gives "docx"; a name without
				// a dot yields the whole name. When the name is empty, the previous extension is
				// kept.
				fileExtension = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
				
			} else {
				Log.e(tag, "filename is empty");
			}
			filemimetype = mimetype;

			if (!isAttachShow) {
				attachshow();
			}
		}

	}

	/**
	 * Shows the choice dialog. Item 0 downloads into the default folder and later opens the file.
	 * Item 1 opens the folder chooser, whose result arrives under REQUEST_DOWNLOAD_PATH. The open
	 * flag is cleared on either choice or on cancel.
	 */
	public void attachshow() {
		isAttachShow = true;
		isAppAvailible.isAvilible(this, "com.olivephone.edit");
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);

		builder.setItems(itemstring,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							downloadfile(attachment_url, filename);
							break;
						case 1:
							// 选择保存路径后再下载
							Intent intent = new Intent();
							intent.putExtra("isChooseFile", false);
							intent.setClass(fileview.this, MyFilePathChooser.class);
							startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);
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

	private void downloadDialog() {
		// EditText View注意传入的是this
		final EditText et = new EditText(this) ;
			
		// The entered folder gets a trailing slash before being passed as the save path.
		et.setText("/sdcard/TongDa/DownloadFiles");
		Dialog dialog = new AlertDialog.Builder(this).setTitle("请输入下载地址")
				.setIcon(android.R.drawable.ic_dialog_info).setView(et)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println("点击了编辑对话框的确定按钮~~~~~");
						downloadprogress downloadfile = new downloadprogress();
						downloadfileToPath(attachment_url,et.getText().toString()+"/");
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		dialog.show();
	}
	//下载文件，完成后在onActivityResult中打开
	@JavascriptInterface
	public void downloadfile(String url, String filename) {
		// Started for a result so that onActivityResult can open the file once downloadprogress
		// reports its path.
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename",filename);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	public void downloadfileToPath(String url, String savePath) {
		// Uses the filename field rather than a parameter, so it saves under the name from the
		// latest download event. Because it is started without a result, the file is saved but not
		// opened automatically.
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename",filename);
		intent.putExtra("editPath", savePath);
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Offers to open the url_olivephone address in a viewer app; declining downloads the
		// pending attachment anyway.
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
							Intent downloadwps = new Intent(Intent.ACTION_VIEW,
									uri);
							startActivity(downloadwps);
						}
					});

			builder.setNegativeButton(notdownload,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							downloadfile(attachment_url, filename);
							dialog.dismiss();
						}
					});

			dialog = builder.create();
			break;

		}
		return dialog;
	}
	@JavascriptInterface
	public void ShowPic(String picurl,String filename) {
		// Passes the picture URL and name to imageview to display.
		Intent intent=new Intent(this,imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}
}
