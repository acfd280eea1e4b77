/*
 * Shows one workflow document in a WebView and lets the page script drive native UI through the
 * bridge object registered as "Android": the page sets the header, opens date pickers, starts
 * signature and download screens, and shows tips. Results from those screens come back through
 * onActivityResult, which uses fields saved by the bridge calls (form, data and item ids,
 * document_id, attachment_url, filename) to reload the page, open or upload a file, or start a
 * download. A four-tab bar swaps the WebView for a thumbnail panel, a flow list and a comment
 * list, and moves an indicator bar under the chosen tab. The login session cookie and server
 * address are read once from preferences and passed to every page load, download and image
 * request.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.DialogUtils;
import com.td.lib.DownloadBitmapTask;
import com.td.lib.HttpRequest;
import com.td.lib.ImageAnimation;
import com.td.lib.MyFilePathChooser;
import com.td.lib.OpenFileUseOtherAPP;
import com.td.lib.isAppAvailible;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the document page; it also acts as the click listener for the four tabs and
 * as the JavaScript bridge object.
 */
public class documentview_agent extends BaseActivity implements OnClickListener {
	private WebView webview;
	private LinearLayout loadingLayout, downloadLayout, flowLayout, commentLayout;
	private RelativeLayout tabBar, tab1, tab2, tab3, tab4;
	private ImageView loadinggif, loadinghead;
	private TextView textTitle, tabtext1, tabtext2, tabtext3, tabtext4;
	/**
	 * Session cookie and server base address, both read from the "login" preferences in onCreate;
	 * an empty string is used when either is missing.
	 */
	private String Psession, OaUrl;
	/**
	 * Created on the main thread, so runnables posted from bridge methods run where views may be
	 * touched.
	 */
	private Handler mHandler = new Handler();
	private HttpRequest httprequest;
	private String[] itemstring;
	/**
	 * Set by the WebView download listener and read later by the attachment dialog, the folder
	 * chooser result and the office-download dialog.
	 */
	private String attachment_url, filename, filemimetype;
	private SharedPreferences Shared;
	private boolean isbtnrightvisible = false;
	/**
	 * Header state from buildHead: the action names are passed to M.page.run when the header
	 * buttons are pressed.
	 */
	private String leftbtnfunc, rightbtnfunc, rightbtnname, title;
	private Button btnLeft, btnRight;
	private AnimationDrawable anim;
	private ListView flowList, commentList;
	private View mSelectedItem;
	/**
	 * mItemWidth is the measured width of one tab; startX holds the indicator's current x so the
	 * next slide animation starts from there.
	 */
	private int mItemWidth = 0, startX = 0;
	private EditText commentEditText;
	private CommentListAdapter commentAdapter;
	private FlowListAdapter flowAdapter;
	private float density;
	/**
	 * The list adapters read these fields directly, so a list must be assigned before its adapter
	 * is set or refreshed.
	 */
	private LinkedList<Map<String, Object>> commentListItems, flowListItems;
	/**
	 * True while the attachment choice dialog is open, so a second download event does not stack
	 * another dialog.
	 */
	private boolean isAttachShow = false;
	private LinearLayout linearLayoutMaintext;
	private LinearLayout linearLayoutAttachment;
	/**
	 * Ids saved by the bridge calls and read back when the signature screen returns, to tell the
	 * page which image to reload.
	 */
	private String item_id, form_id, data_id, taskPk;
	/**
	 * Request codes for startActivityForResult; onActivityResult checks them with separate if
	 * blocks, one per code.
	 */
	private static final int FILE_DOWNLOAD_CODE 		= 0;
	private static final int DIALOG_OFFICE_DOWNLOAD 	= 1;
	private static final int DOWNLOAD_SIGNATURE_CODE 	= 2;
	private static final int WRITESIGNATURE_RESULT_CODE = 3;
	private static final int REQUEST_DOWNLOAD_PATH 		= 6;
	/**
	 * Either the id taken from a signature url, or the marker "notEditAip" set for .aip downloads,
	 * which onActivityResult passes on as the upload url.
	 */
	private String document_id;
	/**
	 * Set while the signature download screen is open, so repeated Signature calls from the page
	 * start it only once until its result arrives.
	 */
	private boolean isSignature = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order below matters: views must be found before the WebView is set up, and anim gets
		// an empty drawable so buildHead can call stop() even before onPageStarted replaces it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.documentview);
		Shared = this.getSharedPreferences("login", Context.MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		anim = new AnimationDrawable();
		InitView();
		InitWebView();
		initImagebtn();
	}

	/**
	 * Looks up every view and wires the header buttons and tabs; Initchooseview runs after the
	 * WebView and the three panels are found because it clicks the first tab, which sets their
	 * visibility.
	 */
	public void InitView() {
		loadingLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		tabBar = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		loadinghead = (ImageView) findViewById(R.id.loadinghead);
		// Loading panel and tab bar start hidden; onPageStarted makes them visible.
		loadingLayout.setVisibility(View.GONE);
		tabBar.setVisibility(View.GONE);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnRight = (Button) findViewById(R.id.btnRight);
		textTitle = (TextView) findViewById(R.id.textTitle);
		btnLeft.setOnClickListener(leftbtnclick);
		btnRight.setOnClickListener(rightbtnclick);
		tabtext1 = (TextView) findViewById(R.id.tabtext1);
		tabtext2 = (TextView) findViewById(R.id.tabtext2);
		tabtext3 = (TextView) findViewById(R.id.tabtext3);
		tabtext4 = (TextView) findViewById(R.id.tabtext4);
		tab1 = (RelativeLayout) findViewById(R.id.layout1);
		tab2 = (RelativeLayout) findViewById(R.id.layout2);
		tab3 = (RelativeLayout) findViewById(R.id.layout3);
		tab4 = (RelativeLayout) findViewById(R.id.layout4);
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		tab4.setOnClickListener(this);
		webview = (WebView) findViewById(R.id.webView1);
		downloadLayout = (LinearLayout) findViewById(R.id.downloadLayout);
		flowLayout = (LinearLayout) findViewById(R.id.flowLayout);
		commentLayout = (LinearLayout) findViewById(R.id.commentLayout);
		// Adds the tab indicator and selects the first tab.
		Initchooseview();
		flowList = (ListView) findViewById(R.id.flowlist);
		commentList = (ListView) findViewById(R.id.commentlist);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void InitWebView() {

		String detail_url = getIntent().getStringExtra("detail_url");
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setJavaScriptEnabled(true);
		// Page script calls the methods marked @JavascriptInterface on this object through the
		// name "Android".
		webview.addJavascriptInterface(this, "Android");
		httprequest = new HttpRequest();
		// The cookie is synced before loadUrl so the first request already carries the session.
		httprequest.synCookies(this, detail_url, Psession);
		webview.loadUrl(detail_url);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		webview.setWebChromeClient(new MyWebChromeClient());
	}

	@JavascriptInterface
	public void buildHead(String jsonheader) {
		System.out.println("documentview---buildHead----jsonheader====" + jsonheader);
		try {
			JSONObject jsonobject = new JSONObject(jsonheader);
			JSONObject leftbtn = jsonobject.getJSONObject("left");
			JSONArray rightbtnarr = jsonobject.optJSONArray("opts");
			// No "opts" array, or an empty one, hides the right button; the previous rightbtnfunc
			// value is kept but cannot be pressed.
			if (rightbtnarr != null && rightbtnarr.length() > 0) {
				isbtnrightvisible = true;
				JSONObject rightbtn = rightbtnarr.getJSONObject(0);
				rightbtnname = rightbtn.getString("n");
				rightbtnfunc = rightbtn.getString("a");
			} else {
				isbtnrightvisible = false;
			}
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

		// Bridge calls run on a WebView thread, not the main thread, so view changes are posted
		// through mHandler.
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

	/**
	 * Wires the body and attachment buttons at the bottom; the click handlers only log, and the
	 * touch handlers return false so clicks still reach the click listeners.
	 */
	public void initImagebtn() {
		linearLayoutMaintext = (LinearLayout) findViewById(R.id.linearLayoutMainText);
		linearLayoutAttachment = (LinearLayout) findViewById(R.id.linearLayoutAttachment);
		// 点击下端的图标
		linearLayoutMaintext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("点击了下端的删除图标!!!!!!!!q_id-----");
			}
		});

		// 点击下端的图标
		linearLayoutAttachment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("点击了下端的回复图标!!!!!!!!!!!!");
			}
		});

		linearLayoutMaintext.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
				}
				// Returning false leaves the event unconsumed, so the OnClickListener above still
				// fires.
				return false;
			}
		});

		linearLayoutAttachment.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
				}
				return false;
			}
		});
	}

	/**
	 * Closes this screen.
	 */
	public void OnBackToMain(View view) {
		this.finish();
	}

	@JavascriptInterface
	public void backToList() {
		this.finish();
	}

	@JavascriptInterface
	public void Signature(String url) {
		System.out.println("签批按钮的url=====" + url);
		System.out.println("签批按钮的isSignature=====" + isSignature);
		// Guards against a second launch while the download screen is still open; onActivityResult
		// clears the flag.
		if (!isSignature) {
			isSignature = true;
			document_id = url.substring(url.lastIndexOf("id/") + 3);
			String host_url = httprequest.getDetailAddress(OaUrl);
			String download_url = host_url + url;
			Intent intent = new Intent(documentview_agent.this, download_for_signature.class);
			intent.putExtra("url", download_url);
			startActivityForResult(intent, DOWNLOAD_SIGNATURE_CODE);
		}
	}

	@JavascriptInterface
	public void mobileSelectDate(String data_id,String date_type) {
		this.data_id = data_id;
		// date_type must not be null, since equals is called on it.
		if(date_type.equals("date")){
			showEditCalendarDialog();
		}else{
			showEditCalendarTimeDialog();
		}
	}
	
	@JavascriptInterface
	public void ShowSignature(String picurl) {
		String host_url = httprequest.getDetailAddress(OaUrl);
		Intent intent = new Intent(documentview_agent.this, signatureview.class);
		intent.putExtra("picurl", host_url + picurl);
		startActivity(intent);
		overridePendingTransition(R.anim.alpha_scale_rotate0, R.anim.my_alpha_action);
	}

	@JavascriptInterface
	public void WriteSignature(String form_id, String data_id, String item_id, String bind_data) {
		this.form_id = form_id;
		this.data_id = data_id;
		this.item_id = item_id;
		String model = android.os.Build.MODEL;
		System.out.println(" --------------" + model + model.indexOf("EBEN"));

		Intent intent = new Intent(documentview_agent.this, write_signature.class);
		intent.putExtra("form_id", form_id);
		intent.putExtra("data_id", data_id);
		intent.putExtra("item_id", item_id);
		intent.putExtra("bind_data", bind_data);
		intent.putExtra("type", "sign");
		startActivityForResult(intent, WRITESIGNATURE_RESULT_CODE);
		overridePendingTransition(R.anim.alpha_scale_rotate1, R.anim.my_alpha_action);

	}

	@JavascriptInterface
	public void mobile_WriteSignature(String form_id, String data_id, String item_id, String taskPk, String signOrder, String keyId) {
		this.form_id = form_id;
		this.data_id = data_id;
		this.taskPk = taskPk;
		this.item_id = item_id;
		String model = android.os.Build.MODEL;
		System.out.println(" --------------" + model + model.indexOf("EBEN"));

		Intent intent = new Intent(documentview_agent.this, write_signature.class);
		intent.putExtra("type", "write");
		intent.putExtra("form_id", form_id);
		intent.putExtra("data_id", data_id);
		intent.putExtra("item_id", item_id);
		intent.putExtra("taskPk", taskPk);
		intent.putExtra("signOrder", signOrder);
		intent.putExtra("keyId", keyId);
		startActivityForResult(intent, WRITESIGNATURE_RESULT_CODE);
		overridePendingTransition(R.anim.alpha_scale_rotate1, R.anim.my_alpha_action);

	}

	@JavascriptInterface
	public void OnSign() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.prompt)
				.setMessage("确定要签收吗？")
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create()
				.show();
	}

	@JavascriptInterface
	public void showTips(String tips) {
		mHandler.post(new Runnable() {

			public void run() {
				DisplayMetrics dm = new DisplayMetrics();
				float density = getResources().getDisplayMetrics().density;
				View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
				Toast toast = new Toast(getApplicationContext());
				toast.setView(toastRoot);
				TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
				tv.setText(tips);
				tv.setTextColor(Color.WHITE);
				// Offset is 50 dp turned into pixels, e.g. 100 px at density 2.
				toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, (int) (50 * density));
				toast.show();
			}
		});
	}

	@JavascriptInterface
	public void downloadfile(String url, String filename) {
		Intent intent = new Intent(documentview_agent.this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("cookie", Psession);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}
	
	/**
	 * Downloads into a folder the user chose; the name comes from the filename field set by the
	 * download listener, not from a parameter, and no result is requested.
	 */
	public void downloadfileToPath(String url, String savePath) {
		Intent intent = new Intent(documentview_agent.this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("editPath", savePath);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			// An empty "filepath" means the download failed; otherwise the file is announced and
			// opened in another app.
			if (filepath.equals("")) {
				Toast.makeText(documentview_agent.this, R.string.download_failed, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(documentview_agent.this, getText(R.string.download_success) + filepath, Toast.LENGTH_LONG).show();
				OpenFileUseOtherAPP.openFile(this, filepath);
			}
		}
		
		if (requestCode == DOWNLOAD_SIGNATURE_CODE) {
			// Cleared first so any result, even a failed one, lets the page start a new signature
			// download.
			isSignature = false;
			if (resultCode == download_for_signature.DOWNLOAD_SIGNATURE_ERROR_CODE) {
				DialogUtils.showDialog(this, "抱歉！", "文件读取失败，请联系系统管理员!");
			} else if (data != null) {
				String filepath = data.getStringExtra("filepath");
				String upload_url = null;
				// For .aip files the marker itself is passed as the upload url; otherwise the
				// upload url is the server address, the upload path string and the document id.
				if (document_id.equals("notEditAip")) {
					upload_url = document_id;
				} else {
					upload_url = OaUrl + getString(R.string.url_upload_document) + document_id;
				}
				System.out.println("documentview--onActivityResult--upload_url===" + upload_url);
				Intent intent = new Intent();
				intent.setClass(this, OpenFileActivity.class);
				intent.putExtra("filePath", filepath);
				intent.putExtra("upload_url", upload_url);
				intent.putExtra("Psession", Psession);
				startActivity(intent);
				isSignature = false;
			}
		}
		
		if (requestCode == WRITESIGNATURE_RESULT_CODE) {
			// Result code 2 from the signing screen means a signature was saved; the page's
			// Forms.loadImage is called with the ids saved by the bridge call, and the page is
			// then reloaded.
			if (resultCode == 2 || resultCode == 2) {
				System.out.println("移动签章回掉函数");
				final String jsstr = "javascript:Forms.loadImage('" + form_id + "','" + data_id + "','" + item_id + "')";
				webview.loadUrl(jsstr);
				webview.reload();
			}
		}
		
		if (requestCode == REQUEST_DOWNLOAD_PATH) {
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			// A null result means the folder chooser was left without a choice, so nothing is
			// downloaded.
			if (data != null) {
				String path = data.getStringExtra("path");
				System.out.println("emailview---onActivity--保存路径为==" + path);
				downloadfileToPath(attachment_url, path);
			}
		}
	}

	/**
	 * Offers two ways to get the attachment: item 0 downloads and opens it, item 1 first asks for
	 * a folder and continues in onActivityResult under REQUEST_DOWNLOAD_PATH.
	 */
	public void attachshow() {
		isAttachShow = true;
		isAppAvailible.isAvilible(this, "com.olivephone.edit");

		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		Builder builder = new Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info); // 设置图标，图片id即可
		builder.setTitle(attachweb_tosee); // 设置标题

		builder.setItems(itemstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Colons in the name are turned into dashes before the file is saved, e.g.
					// "a:b.doc" becomes "a-b.doc".
					filename = filename.replace(':', '-');
					downloadfile(attachment_url, filename);
					System.out.println("attachment_url====" + attachment_url);
					break;
				case 1:
					Intent intent = new Intent();
					intent.putExtra("isChooseFile", false);
					intent.setClass(documentview_agent.this, MyFilePathChooser.class);
					startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);
					break;
				default:
					break;
				}
				// Reset after either choice, and by the cancel listener below, so the next
				// download event can show the dialog again.
				isAttachShow = false;
			}
		});

		builder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				isAttachShow = false;
			}

		});
		builder.setIcon(android.R.drawable.ic_dialog_info); // 设置图标，图片id即可
		builder.create().show();

	}

	/**
	 * Runs the page action saved by buildHead for the left button, then switches back to the body
	 * tab so the page is visible.
	 */
	private OnClickListener leftbtnclick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String jsfunc = "javascript:M.page.run('" + leftbtnfunc + "')";
			System.out.println("documentview---leftbtnfunc===" + jsfunc);
			webview.loadUrl(jsfunc);
			tab1.performClick();
		}
	};

	/**
	 * Same as the left button, using the action of the first "opts" entry.
	 */
	private OnClickListener rightbtnclick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String jsfunc = "javascript:M.page.run('" + rightbtnfunc + "')";
			System.out.println("documentview---rightbtnfunc===" + jsfunc);
			webview.loadUrl(jsfunc);
			tab1.performClick();
		}
	};

	// 构建Dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the dialog for DIALOG_OFFICE_DOWNLOAD: the positive button opens the viewer's
		// download url in a browser, the negative one downloads the attachment anyway; other ids
		// return null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:
			String install = getString(R.string.install);
			String td_oa = getString(R.string.td_oa);
			final String downloadnow = getString(R.string.downloadnow);
			final String notdownload = getString(R.string.notdownload);
			final String url_olivephone = getString(R.string.url_olivephone);
			Builder builder = new Builder(documentview_agent.this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Uri uri = Uri.parse(url_olivephone);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

				}
			});
			builder.setNegativeButton(notdownload, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					downloadfile(attachment_url, filename);
					dialog.dismiss();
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
	 * Keeps same-host links inside the WebView with the session cookie and sends other hosts to an
	 * external app.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A url with no host (null) is treated as same-host and loaded here.
			String host = Uri.parse(url).getHost();
			// Compares against the host of the start url, e.g. a link to another domain opens in
			// the browser while one on the start host stays here.
			if (host != null && !host.equalsIgnoreCase(Uri.parse(getIntent().getStringExtra("detail_url")).getHost())) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			httprequest.synCookies(documentview_agent.this, url, Psession);
			view.loadUrl(url);
			return true;
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// On any certificate error the load is cancelled.
			handler.cancel();// Android默认的处理方式
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			tabBar.setVisibility(View.VISIBLE);
			anim = (AnimationDrawable) loadinggif.getBackground();
			// Stopping first restarts the animation from its first frame.
			anim.stop();
			anim.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
			webview.requestFocus();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			httprequest.synCookies(documentview_agent.this, url, Psession);
			super.onLoadResource(view, url);
		}
	}

	public class MyWebChromeClient extends WebChromeClient {
		/**
		 * Mirrors alerts as a toast and then lets the default handling run.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView progress is 0 to 100; multiplying by 100 maps it to the window progress
			// range of 0 to 10000.
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			attachment_url = url;
			if (contentDisposition != null && contentDisposition.indexOf("filename") >= 0) {
				// Skips "filename" plus two characters and drops the last one, e.g. attachment;
				// filename="a.doc" gives a.doc.
				filename = contentDisposition.substring(contentDisposition.indexOf("filename") + 10, contentDisposition.length() - 1);
			} else {
				filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
			}
			System.out.println("filename=====" + filename);
			filemimetype = mimetype;
			// The extension includes the dot, e.g. ".aip"; a name without a dot gives an empty
			// type.
			String type = filename.lastIndexOf(".") >= 0 ? filename.substring(filename.lastIndexOf(".")) : "";
			System.out.println("MyWebViewDownLoadListener-----type=======" + type);

			if (type.equals(".aip")) {
				// The marker tells onActivityResult to pass this value through as the upload url.
				document_id = "notEditAip";
				Intent intent = new Intent(documentview_agent.this, download_for_signature.class);
				intent.putExtra("url", attachment_url);
				startActivityForResult(intent, DOWNLOAD_SIGNATURE_CODE);
			} else {
				if (isAttachShow == false) {
					attachshow();
				}
			}
		}
	}

	@JavascriptInterface
	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(documentview_agent.this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}

	/**
	 * Opens a date picker on today's date and writes the choice back to the page field saved in
	 * data_id.
	 */
	private void showEditCalendarDialog() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog date = new DatePickerDialog(this, new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				String sMonth;
				// Picker months are 0-based, so index 2 becomes "03"; day 5 becomes "05", giving a
				// zero-padded year-month-day string.
				if ((monthOfYear + 1) < 10) {
					sMonth = "0" + String.valueOf(monthOfYear + 1);
				} else {
					sMonth = String.valueOf(monthOfYear + 1);
				}
				String sDay;
				if (dayOfMonth < 10) {
					sDay = "0" + String.valueOf(dayOfMonth);
				} else {
					sDay = String.valueOf(dayOfMonth);
				}
				String date = year + "-" + sMonth + "-" + sDay;
				String jsfunc = "javascript:M.page.setDate('" + data_id + "','" + date + "')";
				webview.loadUrl(jsfunc);
			}
		}, year, monthOfYear, dayOfMonth);

		date.show();
	}

	/**
	 * 选择日期和时间，例如“2010-08-24 22:15”
	 */
	private void showEditCalendarTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_time_picker, null);

		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		builder.setView(view);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// The date picker and time picker start at the current time; the time picker uses the
		// 24-hour view.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		builder.setTitle("选择具体时间:");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				StringBuffer datetime = new StringBuffer();
				// getMonth is 0-based, so 1 is added before padding.
				datetime.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
				datetime.append(" ");
				datetime.append(String.format("%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
				System.out.println("datetime==------------==============" + datetime);
				String jsfunc = "javascript:M.page.setDate('" + data_id + "','" + datetime + "')";
				webview.loadUrl(jsfunc);
				// Closes the dialog after the value is sent to the page.
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Adds the indicator bar to the top of the tab bar and selects the first tab; must run after
	 * tabBar, tab1, the WebView and the panels are found.
	 */
	public void Initchooseview() {
		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		mSelectedItem = new View(this);
		mSelectedItem.setBackgroundResource(R.mipmap.line_black);
		// Width is a quarter of the screen after 3 dp is taken away, e.g. (1080 - 3 * 3) / 4 = 267
		// px at density 3; height is 8 dp.
		LayoutParams param = new LayoutParams((int) ((screenWidth - 1 * density * 3) / 4), (int) (8 * density));
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		tabBar.addView(mSelectedItem, param);
		// Triggers onClick for the first tab so the body tab starts selected.
		tab1.performClick();
	}

	@Override
	public void onClick(View v) {
		// Read on every click; it is 0 on the first call from Initchooseview because layout has
		// not happened yet.
		mItemWidth = tab1.getWidth();
		switch (v.getId()) {
		case R.id.layout1:
			ImageAnimation.SetImageSlide(mSelectedItem, startX, 0, 0, 0);
			startX = 0;
			tabtext1.setTextColor(Color.rgb(165, 42, 42));
			tabtext2.setTextColor(Color.rgb(0, 0, 0));
			tabtext3.setTextColor(Color.rgb(0, 0, 0));
			tabtext4.setTextColor(Color.rgb(0, 0, 0));
			webview.setVisibility(View.VISIBLE);
			downloadLayout.setVisibility(View.GONE);
			flowLayout.setVisibility(View.GONE);
			commentLayout.setVisibility(View.GONE);

			break;
		case R.id.layout2:
			// Each step right adds one tab width plus 1 dp, e.g. with width 267 and density 3 tab
			// 2 sits at 270, tab 3 at 540 and tab 4 at 810.
			ImageAnimation.SetImageSlide(mSelectedItem, startX, (int) (mItemWidth + 1 * density), 0, 0);
			startX = (int) (mItemWidth + 1 * density);
			tabtext1.setTextColor(Color.rgb(0, 0, 0));
			tabtext2.setTextColor(Color.rgb(165, 42, 42));
			tabtext3.setTextColor(Color.rgb(0, 0, 0));
			tabtext4.setTextColor(Color.rgb(0, 0, 0));
			webview.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.VISIBLE);
			flowLayout.setVisibility(View.GONE);
			commentLayout.setVisibility(View.GONE);
			supportDownloadLayout();
			break;
		case R.id.layout3:
			ImageAnimation.SetImageSlide(mSelectedItem, startX, (int) (mItemWidth * 2 + 2 * density), 0, 0);
			startX = (int) (mItemWidth * 2 + 2 * density);
			tabtext1.setTextColor(Color.rgb(0, 0, 0));
			tabtext2.setTextColor(Color.rgb(0, 0, 0));
			tabtext3.setTextColor(Color.rgb(165, 42, 42));
			tabtext4.setTextColor(Color.rgb(0, 0, 0));
			webview.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.GONE);
			flowLayout.setVisibility(View.VISIBLE);
			commentLayout.setVisibility(View.GONE);
			supportFlowLayout();
			break;
		case R.id.layout4:
			ImageAnimation.SetImageSlide(mSelectedItem, startX, (int) (mItemWidth * 3 + 3 * density), 0, 0);
			startX = (int) (mItemWidth * 3 + 3 * density);
			tabtext1.setTextColor(Color.rgb(0, 0, 0));
			tabtext2.setTextColor(Color.rgb(0, 0, 0));
			tabtext3.setTextColor(Color.rgb(0, 0, 0));
			tabtext4.setTextColor(Color.rgb(165, 42, 42));
			webview.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.GONE);
			flowLayout.setVisibility(View.GONE);
			commentLayout.setVisibility(View.VISIBLE);
			supportCommentLayout();
			break;
		default:
			break;
		}

	}

	/**
	 * Starts a new download of a fixed document thumbnail from the server with the session cookie
	 * into the panel's image view.
	 */
	private void supportDownloadLayout() {
		String url = "/portal/resources/thumb/model/document/id/18/size/m/division/1/prefix/_";
		ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		new DownloadBitmapTask(OaUrl + url, Psession, imageView).execute();
	}
	
	// 2.flow-----------------------------------------------------------------
	private void supportFlowLayout() {
		// A new list is built each time the tab is picked; the loop runs for i = 1 to 4, giving
		// four rows.
		flowListItems = new LinkedList<Map<String, Object>>();
		for (int i = 1; i < 5; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("step", "第" + i + "步:");
			map.put("title", "起草单位拟稿");
			map.put("name", "张三");
			map.put("startTime", "开始于：2014-12-" + i);
			map.put("endTime", "结束于：2014-12-1" + i);
			map.put("useTime", "用时：1天");
			flowListItems.add(map);
		}
		// The adapter reads flowListItems itself, so the list is filled before the adapter is set.
		flowAdapter = new FlowListAdapter(this);
		flowList.setAdapter(flowAdapter);
	}

	// 3.comment-----------------------------------------------------------------
	private void supportCommentLayout() {
		// Rebuilds three fixed comments; the first has an empty avatar path, so its image request
		// goes to OaUrl alone.
		commentListItems = new LinkedList<Map<String, Object>>();
		System.out.println("1111111111111111111111111111111111111111111111111");
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("avatarUrl", "");
		map1.put("name", "李四");
		map1.put("content", "流程意见内容");
		map1.put("time", "2014-12-10 16:13");
		commentListItems.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("avatarUrl", "/static/images/avatars/0/male_m.png");
		map2.put("name", "张三");
		map2.put("content", "比较赞同这个工作，继续努力。\n多行评论，长意见\n试试是否可行2132156321111111111111111111111111112222222222222222222222222222222222222222222222225555555555555555555555555555555555");
		map2.put("time", "2014-12-10 14:22");
		commentListItems.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("avatarUrl", "/portal/resources/thumb/model/document/id/18/size/m/division/1/prefix/_");
		map3.put("name", "王五");
		map3.put("content", "嗯，不错，可以。");
		map3.put("time", "2014-12-10 15:33");
		commentListItems.add(map3);

		commentAdapter = new CommentListAdapter(this);
		commentList.setAdapter(commentAdapter);
		// commentEditText is only assigned here, so OnSend needs the comment tab to have been
		// opened first.
		commentEditText = (EditText) findViewById(R.id.editContent);
	}

	/**
	 * Shows flowListItems rows; it reads the outer field on each call, so replacing that field
	 * changes what it shows.
	 */
	public class FlowListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FlowListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return flowListItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return flowListItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call; convertView is not used.
			View view = inflater.inflate(R.layout.flowitem, null);
			TextView stepText = (TextView) view.findViewById(R.id.stepText);
			TextView titleText = (TextView) view.findViewById(R.id.titleText);
			TextView nameText = (TextView) view.findViewById(R.id.nameText);
			TextView startTimeText = (TextView) view.findViewById(R.id.startTimeText);
			TextView endTimeText = (TextView) view.findViewById(R.id.endTimeText);
			TextView useTimeText = (TextView) view.findViewById(R.id.useTimeText);

			stepText.setText((String) flowListItems.get(position).get("step"));
			titleText.setText((String) flowListItems.get(position).get("title"));
			nameText.setText((String) flowListItems.get(position).get("name"));
			startTimeText.setText((String) flowListItems.get(position).get("startTime"));
			endTimeText.setText((String) flowListItems.get(position).get("endTime"));
			useTimeText.setText((String) flowListItems.get(position).get("useTime"));

			return view;
		}
	}

	/**
	 * Shows commentListItems rows and loads each avatar from the server with the session cookie.
	 */
	public class CommentListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public CommentListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			System.out.println("222222222222222222222222222222222222222222222222");
		}

		@Override
		public int getCount() {
			return commentListItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return commentListItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = inflater.inflate(R.layout.commentitem, null);
			ImageView avatarImage = (ImageView) view.findViewById(R.id.avatarImage);
			TextView nameText = (TextView) view.findViewById(R.id.nameText);
			TextView contentText = (TextView) view.findViewById(R.id.contentText);
			TextView timeText = (TextView) view.findViewById(R.id.timeText);

			String avatarUrl = (String) commentListItems.get(position).get("avatarUrl");
			// A new image task starts each time a row is drawn, using the server address plus the
			// avatar path.
			new DownloadBitmapTask(OaUrl + avatarUrl, Psession, avatarImage).execute();

			nameText.setText((String) commentListItems.get(position).get("name"));
			contentText.setText((String) commentListItems.get(position).get("content"));
			timeText.setText((String) commentListItems.get(position).get("time"));
			return view;
		}
	}

	/**
	 * Checks the comment text: empty text shows a prompt, otherwise the text is shown as a toast,
	 * the box is cleared and the keyboard hidden.
	 */
	public void OnSend(View view) {
		// commentAdapter is set by supportCommentLayout, so this also needs the comment tab to
		// have been opened.
		commentAdapter.notifyDataSetChanged();
		String contenttext = commentEditText.getText().toString();
		if (contenttext.length() == 0) {
			Toast.makeText(this, R.string.enter_sendcontent, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, contenttext, Toast.LENGTH_SHORT).show();
			commentEditText.setText("");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard using the edit box's window token.
			imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);

		}
	}
}
