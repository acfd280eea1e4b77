/*
 * Shows one inbox mail in a WebView held by a ViewFlipper, syncing the session cookie before each
 * OA-host load. When the page calls buildHead through the "Android" JavaScript bridge, a
 * background request fetches the neighbouring mails; the last/next buttons or a fast horizontal
 * swipe then swap in a fresh WebView for the neighbour and update q_id, detail_url, position and
 * positionList together. Page downloads open a dialog that downloads directly or first picks a
 * save path, and both routes end in onActivityResult. Delete, reply and forward go through a
 * dialog, an AsyncTask and a popup, and leaving returns the visited positions to the caller.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.newemail;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.MyFilePathChooser;
import com.td.lib.isAppAvailible;
import com.td.utils.OpenAlreadyDownloadFileUtils;
import com.td.utils.ToastUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************************
 * 功能: 选择邮件列表中的邮件进入这里
 ******************************************************/

public class emailview extends BaseActivity {
	/**
	 * Normally holds a single child: lastWebview and nextWebview add the neighbour's WebView and
	 * then remove index 0.
	 */
	private ViewFlipper viewFlipper;
	/**
	 * Always the most recently created WebView, so leftbtnclick and the reload after a reply act
	 * on the mail currently shown.
	 */
	private WebView webview;
	private LinearLayout loadingLayout, email_operate_ll;
	private RelativeLayout titleBar;
	private ImageView loadinggif, imgDelete, imgReply, new_email_iv;
	private TextView textTitle;
	private AnimationDrawable anim;
	private SharedPreferences Shared;
	private Button btnLast, btnNext, btnLeft;
	private HttpRequest httprequest;
	/**
	 * Psession is both synced as a cookie and passed to every putRequest; q_id and detail_url are
	 * changed together whenever another mail is shown.
	 */
	private String Psession,detail_url, OaUrl, leftbtnfunc, q_id, title, leftbtnname;
	/**
	 * mHandler moves JavaScript-bridge callbacks, which arrive off the UI thread, onto the UI
	 * thread; handler carries CountTimeThread's posts.
	 */
	private Handler handler = null, mHandler = new Handler();
	private Context context;
	private PopupWindows popupWindows;
	private String user_name, subject, attachment_url, filename, fileExtension;
	private String attachment_id;
	private String user_id;
	private String[] itemstring;
	private String filemimetype;
	/**
	 * Index of the shown mail in the caller's list; stepping to the previous mail subtracts one
	 * and to the next adds one, with no bounds check here.
	 */
	private Integer position;
	/**
	 * Every position shown is appended, the first one included, so going back and forth adds
	 * duplicates; it is returned as readPositionList.
	 */
	private ArrayList<Integer> positionList;
	/**
	 * Only the exact string "1" shows the reply row in PopupWindows.
	 */
	private String isCanReply;
	private ProgressDialog progressDialog;//删除邮件时显示的进度框
	
	/**
	 * Set while the attachment dialog is open so repeated download events do not stack dialogs;
	 * cleared when an item is picked or the dialog is cancelled.
	 */
	private boolean isAttachShow = false;

	private String tag = emailview.class.getSimpleName();
	private VelocityTracker mVelocityTracker;
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	/**
	 * moveX is not reset on ACTION_DOWN, so handleActionUp compares the new downX with the last
	 * MOVE position recorded.
	 */
	float moveX, moveY;
	float downX, downY;
	/**
	 * Set true on each ACTION_DOWN and cleared when a swipe flips, so one gesture flips at most
	 * once.
	 */
	boolean canFlip;
	
	/**
	 * Result codes returned to the list screen: 5 when the user simply leaves, 4 after a
	 * successful delete.
	 */
	public static final int ISREAD_RESULT_CODE=5;
	public static final int DELETE_RESULT_CODE=4;
	
	/**
	 * Request codes separating the results of downloadprogress, MyFilePathChooser and newemail in
	 * onActivityResult.
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	
	private static final int REQUEST_DOWNLOAD_PATH = 6;
	private final int REPLY_REQUEST_CODE = 293;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emailview);
		context = this;
		// Reuses the progress dialog provided by BaseActivity for the delete task.
		progressDialog=mpDialog;
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		// Psession and OaUrl fall back to empty strings; an empty OaUrl makes isOaUrl false for
		// every link.
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");

		// 读取参数
		Intent intentCheck = getIntent();
		detail_url = intentCheck.getStringExtra("detail_url");
		q_id = intentCheck.getStringExtra("q_id");
		// Defaults to 0 when the caller passes no position.
		position = intentCheck.getIntExtra("position", 0);
		positionList = new ArrayList<Integer>();
		positionList.add(position);
		user_name = intentCheck.getStringExtra("from_name");
		subject = intentCheck.getStringExtra("subject");
		user_id = intentCheck.getStringExtra("from_user_id");
		attachment_id = intentCheck.getStringExtra("attachment_id");
		isCanReply = intentCheck.getStringExtra("isCanReply");
		
		
		anim = new AnimationDrawable();
		handler = new Handler();
		InitView();

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// The first WebView loads detail_url exactly as received from the intent.
		viewFlipper.addView(InitNewWebView());
		final ViewConfiguration vc = ViewConfiguration.get(this);
		mSlop = vc.getScaledTouchSlop();
		// Eight times the platform minimum; the swipe tests compare against mMaxFlingVelocity, not
		// this value.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity()*8;
		// Fixed threshold in pixels per second that a swipe must reach before it switches mail.
		mMaxFlingVelocity = 5000;
	}

	public void InitView() {
		loadingLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		titleBar = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		loadingLayout.setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		textTitle = (TextView) findViewById(R.id.textTitle);
		// Runs the page function whose name buildHead stored, so it only has a real target after
		// the page has reported its header.
		btnLeft.setOnClickListener(leftbtnclick);
		initbtnLastNext();//下一封，上一封
		initImagebtn(); //删除、回复、写新邮件
	}

	//初始化上一封，下一封。
	public void initbtnLastNext() {
		btnLast = (Button) findViewById(R.id.btn_last_title);
		btnNext = (Button) findViewById(R.id.btn_next_title);
		
		btnLast.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lastWebview();
				
			}
		});
		btnNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				nextWebview();
			}
		});
		// Swaps pressed and normal backgrounds on down and up; returning false lets the click
		// listener still fire.
		btnLast.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btnLast.setBackgroundResource(R.mipmap.btn_last_title);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					btnLast.setBackgroundResource(R.mipmap.btn_last_title0);
				}
				return false;
			}
		});
		btnNext.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btnNext.setBackgroundResource(R.mipmap.btn_next_title);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					btnNext.setBackgroundResource(R.mipmap.btn_next_title0);
				}
				return false;
			}
		});
	}
	//初始化删除、回复与写新邮件图标。
	public void initImagebtn(){
		email_operate_ll=(LinearLayout) findViewById(R.id.email_operate_ll);
		imgDelete = (ImageView) findViewById(R.id.img_delete);
		imgReply = (ImageView) findViewById(R.id.img_reply);
		new_email_iv=(ImageView) findViewById(R.id.new_email_iv);
		imgDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("点击了下端的删除图标!!!!!!!!q_id-----"+q_id);
				// DeleteEmailTask reads the q_id field at run time, so the mail deleted is
				// whichever is current when the task runs.
				deleteEmailDialog(q_id);
			}
		});
		imgReply.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Created once and reused; its reply row visibility is decided in the constructor
				// from isCanReply.
				if(popupWindows == null){
					popupWindows=new PopupWindows(context, email_operate_ll);
				}

				popupWindows.showAtLocation(email_operate_ll, Gravity.BOTTOM, 0, 0);
				popupWindows.update();
			}
		});
		
		new_email_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						newemail.class);
				startActivity(intent);
				
			}
		});
	}
	
	
	
	public void deleteEmailDialog(final String q_id){
		Dialog dialog = new AlertDialog.Builder(emailview.this)
		.setTitle("删除提示!")
		.setIcon(android.R.drawable.ic_menu_delete)
		.setMessage("确认删除此邮件吗？")
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The task constructor shows the progress dialog here on the UI thread before the
				// background request starts.
				new DeleteEmailTask().execute();
				
				
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create();
		dialog.show();
	}

	// 展示 下一封 上一封 的按钮
	// /mobile/email/getInboxneighbor/Q_ID/xxxx
	JSONObject jsonobjectLast, jsonobjectNext;

	/**
	 * Same request and button update as changebtnNextTask, but the request runs on the calling
	 * thread.
	 */
	private void changeBtnNextLast() {
		String result = httprequest
				.putRequest(OaUrl + "/mobile/email/getInboxneighbor/Q_ID/" + q_id, Psession);
		try {
			JSONObject jsonobjectFather = new JSONObject(result);
			jsonobjectLast = jsonobjectFather.getJSONObject("Last");
			jsonobjectNext = jsonobjectFather.getJSONObject("Next");
			System.out.println("Last===========" + jsonobjectLast);
			System.out.println("Next===========" + jsonobjectNext);

			// A q_id of "NODATA" means there is no mail in that direction, so the button is
			// hidden.
			if (jsonobjectLast.getString("q_id").equals(
					"NODATA")) {
				btnLast.setVisibility(View.GONE);
			} else {
				btnLast.setVisibility(View.VISIBLE);
			}
			if (jsonobjectNext.getString("q_id").equals(
					"NODATA")) {
				btnNext.setVisibility(View.GONE);
			} else {
				// Next is only switched from GONE to VISIBLE; any other visibility is left
				// unchanged.
				if (btnNext.getVisibility()==View.GONE) {
					btnNext.setVisibility(View.VISIBLE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request runs in doInBackground and the button update in onPostExecute on the UI thread;
	 * a response that is not valid JSON is caught and leaves the buttons as they were.
	 */
	private class changebtnNextTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			return httprequest
					.putRequest(OaUrl + "/mobile/email/getInboxneighbor/Q_ID/" + q_id, Psession);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject jsonobjectFather = new JSONObject(result);
				jsonobjectLast = jsonobjectFather.getJSONObject("Last");
				jsonobjectNext = jsonobjectFather.getJSONObject("Next");
				System.out.println("Last===========" + jsonobjectLast);
				System.out.println("Next===========" + jsonobjectNext);

				if (jsonobjectLast.getString("q_id").equals(
						"NODATA")) {
					btnLast.setVisibility(View.GONE);
				} else {
					btnLast.setVisibility(View.VISIBLE);
				}
				if (jsonobjectNext.getString("q_id").equals(
						"NODATA")) {
					btnNext.setVisibility(View.GONE);
				} else {
					if (btnNext.getVisibility()==View.GONE) {
						btnNext.setVisibility(View.VISIBLE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	//点击上一封
	private void lastWebview() {
		try {
			// Example: position 5 becomes 4 and positionList becomes [5, 4]; if a later getString
			// throws, the remaining fields keep the old mail's values but the page still switches.
			q_id = jsonobjectLast.getString("q_id");
			position--;
			positionList.add(position);
			System.out.println("lastWebview---position==="+position);
			user_name=jsonobjectLast.getString("from_name");
			subject = jsonobjectLast.getString("subject");
			user_id=jsonobjectLast.getString("from_user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Rewrites the id after "ID/" in the current URL so the new WebView loads the neighbour.
		detail_url = changeUrlID(detail_url, q_id);
		// The new WebView becomes the second child; with two children both showNext and
		// showPrevious land on it, so only the animations set the direction, and removing index 0
		// drops the old page.
		viewFlipper.addView(InitNewWebView());
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_in_left));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_out_right));
		viewFlipper.showNext();
		viewFlipper.removeViewAt(0);
		
	}
	//点击下一封
	private void nextWebview() {
		try {
			q_id = jsonobjectNext.getString("q_id");
			position++;
			positionList.add(position);
			System.out.println("nextWebview---position==="+position);
			user_name=jsonobjectNext.getString("from_name");
			subject = jsonobjectNext.getString("subject");
			user_id=jsonobjectNext.getString("from_user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		detail_url = changeUrlID(detail_url, q_id);
		viewFlipper.addView(InitNewWebView());
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_out_left));
		viewFlipper.showPrevious();
		viewFlipper.removeViewAt(0);
		
	}
	
	public View InitNewWebView() {
		// Each new WebView gets a fresh HttpRequest, which later cookie syncs, neighbour requests
		// and the delete request all use.
		httprequest = new HttpRequest();
		webview = new WebView(this);
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setJavaScriptEnabled(true);
		// Exposes the activity's @JavascriptInterface methods (buildHead, showTips, downloadfile,
		// OnReply, ShowPic, backToList) to the page as window.Android.
		webview.addJavascriptInterface(this, "Android");
		// The cookie is synced before loadUrl so that the first request already carries the
		// session.
		httprequest.synCookies(this,detail_url, Psession);
		webview.loadUrl(detail_url);
		
		System.out.println("emailview-------detail_url========" + detail_url);
		
		
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());

		/** 滑动 显示下一封 上一封 开始 **/
		webview.setOnTouchListener(webviewOnTouchListener);
		/** 滑动 显示下一封 上一封 结束 **/

		return webview;
	}

	/** 滑动 显示下一封 上一封 开始 **/

	private OnTouchListener webviewOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event is fed to the tracker; it is released after UP or CANCEL, so each
			// gesture starts with a fresh one.
			acquireVelocityTracker(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				System.out.println("按下事件------DOWN" + downX + ";" + downY);
				canFlip = true;
				break;
			case MotionEvent.ACTION_UP:
				System.out.println("抬起事件------UP");
				handleActionUp();
				releaseVelocityTracker();
				break;
			case MotionEvent.ACTION_CANCEL:
				releaseVelocityTracker();
				break;
			case MotionEvent.ACTION_MOVE:
				moveX = event.getX();
				moveY = event.getY();
				System.out.println("移动事件" + moveX + ";" + moveY);
				break;
			default:
				System.out.println("其他事件---------DEFAULT");
				break;
			}
			// Returning false leaves scrolling, links and taps to the WebView; the swipe is only
			// observed.
			return false;
		}
	};

	private void handleActionUp() {
		// 计算滑动速度（像素/秒）
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocityX = (int) Math.abs(mVelocityTracker.getXVelocity());
		Log.w(tag, "" + velocityX);
		// A rightward drag (moveX greater than downX) shows the previous mail, a leftward drag the
		// next; no horizontal movement does nothing.
		if (moveX - downX > 0) {
			showLastEmailDetail(velocityX);
		} else if (moveX - downX < 0) {
			showNextEmailDetail(velocityX);
		}

	}
	/** 滑动 显示上一封 **/
	private void showLastEmailDetail(int velocityX){
		// All four must hold: distance beyond touch slop, speed of at least 5000, no flip yet in
		// this gesture, and neighbour data received. Example: downX 100, moveX 400, speed 6000
		// flips.
		if (Math.abs(moveX - downX) > mSlop && velocityX >= mMaxFlingVelocity && canFlip && jsonobjectLast != null) {
			canFlip = false;
			/** 查看上一封邮件 **/
			try {
				if (jsonobjectLast.getString("q_id").equals(
						"NODATA")) {
					// Same "NODATA" marker as the buttons use; a toast replaces the flip.
					Toast.makeText(this, "无新邮件", Toast.LENGTH_SHORT)
							.show();
				} else {
					lastWebview();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 滑动 显示下一封 **/
	private void showNextEmailDetail(int velocityX){
		// Mirror of showLastEmailDetail with the distance taken as downX minus moveX.
		if (Math.abs(downX-moveX) > mSlop && velocityX >= mMaxFlingVelocity && canFlip && jsonobjectNext != null) {
			canFlip = false;
			/** 查看下一封邮件 **/
			try {
				if (jsonobjectNext.getString("q_id").equals(
						"NODATA")) {
					Toast.makeText(this, "无新邮件", Toast.LENGTH_SHORT)
							.show();
				} else {
					nextWebview();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 滑动 显示下一封 上一封 结束 **/

	@JavascriptInterface
	public void buildHead(String jsonheader) {
		// Called by the page with JSON such as {"left":{"n":..,"a":..},"title":..}; on a parse
		// error the fields keep their old values but the UI update below still runs.
		try {
			JSONObject jsonobject = new JSONObject(jsonheader);
			JSONObject leftbtn = jsonobject.getJSONObject("left");
			leftbtnname = leftbtn.getString("n");
			leftbtnfunc = leftbtn.getString("a");
			title = jsonobject.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Bridge calls arrive off the UI thread, so view changes are posted to mHandler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				btnLeft.setVisibility(View.VISIBLE);
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(title);

				// 加载web页面后 获取上一封 下一封邮件的信息
				new changebtnNextTask().execute();
			}
		});
	}

	private OnClickListener leftbtnclick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Calls the page's M.page.run with the action name from the header's "left" entry.
			String jsfunc = "javascript:M.page.run('" + leftbtnfunc + "')";
			webview.loadUrl(jsfunc);
		}
	};

	/**
	 * onJsAlert returns true so the WebView shows no dialog of its own, and onProgressChanged
	 * scales 0–100 to the window's 0–10000 progress range, e.g. 45 becomes 4500.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			String dialog = getString(R.string.dialog);
			AlertDialog.Builder alert = new AlertDialog.Builder(emailview.this);
			alert.setTitle(dialog);
			alert.setMessage(message).setPositiveButton(
					com.ntko.app.pdf.R.string.ok,
					new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alert.create().show();
			return true;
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

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			emailview.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
					newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}

	public class MyWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(final WebView view,
				String url) {

			// OA-host links stay in this WebView with cookies synced; any other link goes to the
			// system ACTION_VIEW, and if no app handles it nothing opens.
			if (isOaUrl(url)) {
				httprequest.synCookies(emailview.this, url, Psession);
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			Log.v("url", url);
			// Returning true means the WebView never follows a link itself; OA links load only
			// through view.loadUrl above.
			return true;
		}

		// 未通过证书校验的https请求，拒绝加载
		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling aborts the load of any page whose certificate fails verification.
			handler.cancel();// Android默认的处理方式
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The flipper is hidden and the loading animation shown while the page loads; the
			// title bar is made visible here and stays visible.
			viewFlipper.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			anim = (AnimationDrawable) loadinggif.getBackground();
			// Stopping before starting restarts the frame animation from its first frame.
			anim.stop();
			anim.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Stops the animation taken in onPageStarted and shows the page again.
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			viewFlipper.setVisibility(View.VISIBLE);

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Each sub-resource on the OA host also gets the session cookie synced before it
			// loads.
			if (isOaUrl(url)) {
				httprequest.synCookies(emailview.this, url, Psession);
			}
			super.onLoadResource(view, url);
		}
	}

	private boolean isOaUrl(String url) {
		// Without a URL or a configured OaUrl nothing counts as internal.
		if (url == null || TextUtils.isEmpty(OaUrl)) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(OaUrl);
		String baseHost = base.getHost();
		String baseScheme = base.getScheme();
		return baseHost != null && baseHost.equalsIgnoreCase(target.getHost())
				&& baseScheme != null && baseScheme.equalsIgnoreCase(target.getScheme())
				&& base.getPort() == target.getPort();
	}

	/**
	 * 显示通知结果
	 * 
	 * @param tips
	 */
	@JavascriptInterface
	public void showTips(String tips) {
		// 在UI线程中用Toast显示提示
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Density converts the 50dp top offset to pixels, e.g. density 2.0 gives 100 px.
				DisplayMetrics dm = new DisplayMetrics();
				dm = getResources().getDisplayMetrics();
				float density = dm.density;// 显示密度
				// 显示Toast
				View toastRoot = getLayoutInflater().inflate(R.layout.toast,
						null);
				Toast toast = new Toast(getApplicationContext());
				toast.setView(toastRoot);
				TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
				tv.setText(tips);
				tv.setTextColor(Color.WHITE);
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
						(int) (density * 50));
				toast.show();
			}
		});
	}

	/**
	 * Stores the URL, file name, extension and MIME type of the download for the dialog choices
	 * and onActivityResult, then opens the attachment dialog.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			
			attachment_url = url;

			filename = HttpRequest.fileName(url, contentDisposition, mimetype);
			if (!TextUtils.isEmpty(filename)) {
				// Takes the text after the last dot, e.g. "report.pdf" gives "pdf"; a name without
				// a dot gives the whole name, since lastIndexOf returns -1.
				fileExtension = filename.substring(
						filename.lastIndexOf(".") + 1, filename.length());
			} else {
				Log.e(tag, "filename is empty");
			}
			filemimetype = mimetype;
			// Only one attachment dialog is open at a time.
			if (!isAttachShow) {
				attachshow();
			}
		}
	}

	@JavascriptInterface
	public void downloadfile(String url, String filename) {
		// downloadprogress receives the URL, file name and session cookie; its result arrives
		// under FILE_DOWNLOAD_CODE.
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("cookie", Psession);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}
	
	public void downloadfileToPath(String url,String savePath){
		// Uses the same request code as downloadfile, so the saved file is opened the same way;
		// the file name comes from the field set by onDownloadStart.
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("editPath",savePath);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An empty or missing filepath shows the failure toast; otherwise the file is opened using
		// the extension from the latest onDownloadStart.
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			String mimetype = data.getStringExtra("mimetype");
			if (filepath == null || filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG)
						.show();
			}else{
				/** 根据扩展名 打开指定文件 */
				OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context,fileExtension,filepath);
			}
		}
		// The chooser returns a folder in "path", and the download to it starts from here.
		if (requestCode == REQUEST_DOWNLOAD_PATH) {
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			if (data != null) {
				String path = data.getStringExtra("path");
				System.out.println("emailview---onActivity--保存路径为=="+path);
				downloadfileToPath(attachment_url, path);
			}
		}
		
		// After a successful reply the current mail is reloaded in the newest WebView, cookie
		// first.
		if (requestCode == REPLY_REQUEST_CODE&&resultCode==RESULT_OK) {
			//当回复成功时，刷新当前一封邮件详情页面。
			httprequest.synCookies(this,detail_url, Psession);
			webview.loadUrl(detail_url);
		}
	}

	@JavascriptInterface
	public void OnReply() {
		// The subject is prefixed for a reply, and the sender, URL and q_id of the mail shown are
		// passed; started for a result so REPLY_REQUEST_CODE can trigger the reload.
		Intent intent = new Intent(emailview.this, newemail.class);
		intent.putExtra("subject", "回复:" + subject);
		intent.putExtra("user_id", user_id);
		intent.putExtra("user_name", user_name);
		intent.putExtra("chooseintent", 1);
		intent.putExtra("url", detail_url);
		intent.putExtra("q_id", q_id);
		intent.putExtra("EmailOperateType", 290);
		startActivityForResult(intent, REPLY_REQUEST_CODE);
	}

	@JavascriptInterface
	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}

	// 弹出附件操作选项
	public void attachshow() {
		// Set before the dialog is built so that further download events do not open another one.
		isAttachShow = true;
		// 检查是否安装了橄榄阅读器
		boolean isavilible = isAppAvailible.isAvilible(this, "com.olivephone.edit");
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);

		builder.setItems(itemstring,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 downloads straight through downloadfile; item 1 first picks a
						// folder in MyFilePathChooser and continues in onActivityResult with
						// downloadfileToPath.
						switch (which) {
						case 0:
							// 下载
							System.out.println("点击00000000000000000--attachment_url=="+attachment_url+"----filename=="+filename);
							downloadfile(attachment_url, filename);
							break;
						case 1:
							// 选择保存路径
							System.out.println("点击1111111111111");
							Intent intent = new Intent();
							intent.putExtra("isChooseFile", false);
							intent.setClass(emailview.this, MyFilePathChooser.class);
							startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);
							
							break;
						}
						// Picking any item clears the flag, as cancelling does below.
						isAttachShow = false;
					}
				});
		
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				emailview.this.isAttachShow = false;
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_OFFICE_DOWNLOAD builds a dialog, offering a store link or a plain download;
		// any other id returns null.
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
							Uri uri = Uri.parse(url_olivephone);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});

			builder.setNegativeButton(notdownload,
					new android.content.DialogInterface.OnClickListener() {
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

	private String changeUrlID(String url, String id) {
		// Copies characters up to the first case-sensitive "ID/", then appends "ID/" plus the new
		// id and stops, dropping the rest. Example: "/x/ID/12/y" with id "15" gives "/x/ID/15".
		String result = "";
		for (int i = 0; i < url.length(); i++) {
			if (url.charAt(i) == 'I' && url.charAt(i + 1) == 'D'
					&& url.charAt(i +2) == '/') {
				result = result + "ID/" + id;
				break;
			}
			result = result + url.charAt(i);
		}
		return result;
	}
	
	private void acquireVelocityTracker(MotionEvent ev) {
		// Obtained lazily on the first event of a gesture.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}
	
	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			// Cleared and returned to the pool, then nulled so the next gesture obtains a fresh
			// tracker.
			mVelocityTracker.clear();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
	
	/**
	 * Counts ticks of 100 ms, with the seconds multiplied by ten, e.g. 3 seconds gives 30 ticks;
	 * it is a daemon thread, and reset restarts the count.
	 */
	private class CountTimeThread extends Thread {
		private int second;
		private int times;

		public CountTimeThread(int second) {
			this.second = second * 10;
			times = 0;
			setDaemon(true);// 守护线程
		}

		synchronized public void reset() {
			this.times = 0;
		}

		@Override
		public void run() {
			times = 0;
			while (true) {
				times++;

				// Before the limit, every tick posts the show-buttons runnable; exactly at the
				// limit it posts the hide runnable once, and after that nothing until reset.
				if (times < second) {
					System.out.println("小于时间");
					handler.post(runnableUi_btnVISIBLE);
				} else if (times == second) {
					System.out.println("等于时间");
					handler.post(runnableUi_btnGONE);
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posted from CountTimeThread to the UI thread, since the buttons may only be changed there.
	 */
	Runnable runnableUi_btnVISIBLE = new Runnable() {
		@Override
		public void run() {
			btnLast.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
		}

	};
	Runnable runnableUi_btnGONE = new Runnable() {
		@Override
		public void run() {
			btnLast.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
	};

	public void OnBackToMain(View v) {
		backToList();
	}

	@JavascriptInterface
	public void backToList() {
		// Returns the visited positions so the caller can mark them as read.
		Intent resultIntent=new Intent();
		resultIntent.putIntegerArrayListExtra("readPositionList",positionList);
		setResult(ISREAD_RESULT_CODE, resultIntent);
		
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled=false;
		// Back goes through backToList so the result is set before finishing; any other key
		// returns false, reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToList();
			handled=true;
		}
		
		return handled;
	}
	
	/**
	 * Full-screen popup whose dimmed area dismisses it; the reply row is shown only when
	 * isCanReply is "1", while forward and cancel are always present.
	 */
	public class PopupWindows extends PopupWindow {

		public PopupWindows(Context mContext, View parent) {
			super(mContext);
			View view = View.inflate(mContext, R.layout.item_popupwindows_two, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_2));

			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);

			// A tap on the area around the button panel closes the popup.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			LinearLayout reply_linearlayout=(LinearLayout)view.findViewById(R.id.linearlayout);
			Button replyBtn = (Button) view
					.findViewById(R.id.item_popupwindows_camera);
			Button forwardBtn = (Button) view.findViewById(R.id.item_popupwindows_Photo);
		    Button cancelBtn = (Button) view.findViewById(R.id.item_popupwindows_cancel);

		    replyBtn.setText(context.getString(R.string.reply));
		    forwardBtn.setText(context.getString(R.string.email_forward_text));
		    cancelBtn.setText(context.getString(R.string.cancel));
		    
		    
		    if ("1".equals(isCanReply)) {
		    	reply_linearlayout.setVisibility(View.VISIBLE);
			}else{
				reply_linearlayout.setVisibility(View.GONE);
			}

			replyBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Goes through OnReply, which starts newemail for a result, so a successful
					// reply reloads this mail.
					OnReply();
					dismiss();
				}
			});
			
			forwardBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Forward adds attachment_id and is started without a result, so nothing
					// reloads afterwards.
					Intent replyIntent = new Intent(context,
							newemail.class);
					replyIntent.putExtra("subject", "转发："+subject);
					replyIntent.putExtra("user_id", user_id);
					replyIntent.putExtra("user_name", user_name);
					replyIntent.putExtra("chooseintent", 1);
					replyIntent.putExtra("url", detail_url);
					replyIntent.putExtra("attachment_id", attachment_id);
					replyIntent.putExtra("q_id", q_id);
					replyIntent.putExtra("EmailOperateType", 291);

					startActivity(replyIntent);
					dismiss();
				}
			});
			
			cancelBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

		}
	}
	
	//删除当前邮件
	private class DeleteEmailTask extends AsyncTask<Void, Void, String>{
		/**
		 * The constructor runs on the thread that creates the task, here the dialog click on the
		 * UI thread, so the progress dialog appears before the request.
		 */
		public DeleteEmailTask() {
			progressDialog.setMessage(context.getString(R.string.dialog_msg_deleting_text));
			progressDialog.show();
		}
		@Override
		protected String doInBackground(Void... params) {
			// Reads q_id when the task runs, so it deletes the mail shown at that moment.
			return httprequest.putRequest(OaUrl + "/mobile/email/deleteinbox/id/"+q_id, Psession);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			
			
			// Only an exact "OK" counts as success; any other result, null included, shows the
			// failure toast and the mail stays open.
			if("OK".equals(result)){
				ToastUtils.show(context, context.getString(R.string.delete_email_sucess));
				finishAndResultDelete();
			}else{
				ToastUtils.show(context, context.getString(R.string.delete_eamil_failure));
			}
			
		}
		
	}
	
	private void finishAndResultDelete(){
		Intent resultIntent=new Intent();
		// Returns the current position as the deleted one along with the visited list, under
		// DELETE_RESULT_CODE.
		resultIntent.putExtra("deletedPosition", position.intValue());
		resultIntent.putIntegerArrayListExtra("readPositionList",positionList);
		setResult(DELETE_RESULT_CODE, resultIntent);
		
		finish();
	}
	
	

}
