/*
 * Shows one sent mail in a WebView held by a ViewFlipper and lets the user move to neighboring
 * mails, delete, reply, forward and download attachments. Pages on the OaUrl server get the
 * session cookie and an "Android" bridge to this activity. When such a page calls buildHead, the
 * title is set and a background request fetches the previous and next records, which drive the two
 * buttons and horizontal swipes. Moving to another mail rewrites the id inside detail_url and
 * swaps in a new WebView. Attachments download through downloadprogress and open on return.
 * Leaving returns the positions viewed, with code 5 on back or code 4 and the deleted position
 * after a delete.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class emailOutboxview extends BaseActivity {
	/**
	 * Replaced by a new HttpRequest each time InitNewWebView builds a page; used for the delete,
	 * neighbor lookups and cookie syncing.
	 */
	private HttpRequest httprequest;

	private WebView webview;
	/**
	 * Set on each touch down and cleared once a swipe has tried to change mail, so one gesture
	 * flips at most one mail.
	 */
	boolean canFlip;
	private ImageView loadinggif;
	private LinearLayout loadingLayout;
	private RelativeLayout titleBar;
	private Button btnLeft;
	private TextView textTitle;
	private String leftbtnname;
	private String leftbtnfunc;
	private Context context;
	private Handler mHandler = new Handler();
	private String Psession;
	/**
	 * Base server address from the "login" preferences; request paths are appended to it, and
	 * isOaUrl compares other URLs with its scheme, host and port.
	 */
	private String OaUrl;
	private SharedPreferences Shared;
	private String title;
	private AnimationDrawable anim;
	private ViewFlipper viewFlipper;
	private VelocityTracker mVelocityTracker;
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	/**
	 * Neighbor records from the latest getOutboxneighbor reply; both stay null until the first
	 * reply arrives, and their "q_id" is "NODATA" when that side has no mail.
	 */
	JSONObject jsonobjectLast;
	JSONObject jsonobjectNext;
	private Button btnLast, btnNext;
	private String q_id;
	private String detail_url;

	private LinearLayout email_operate_ll;
	private PopupWindows popupWindows;
	private ImageView imgDelete, imgReply, new_email_iv;
	/**
	 * List index of the mail shown, lowered by one for the previous mail and raised by one for the
	 * next; positionList records each index shown, repeats included.
	 */
	private Integer position;
	private ArrayList<Integer> positionList;
	public static final int DELETE_RESULT_CODE = 4;// 删除返回码
	private String attachment_id;
	// 表示下载的文件的回调
	private final static int FILE_DOWNLOAD_CODE = 0;
	// 展开附件是否显示
	private boolean isAttachShow = false;
	private String[] itemstring;
	private final static int DIALOG_OFFICE_DOWNLOAD = 1;
	// 下载读取的文件后缀名
	public String fileExtension;
	private String tag = emailview.class.getSimpleName();
	private String user_name, subject, user_id;
	public static final int ISREAD_RESULT_CODE = 5;// 已读返回码
	private static final int REQUEST_DOWNLOAD_PATH = 6;
	/**
	 * Set by the download listener and read later, when a dialog choice or a chosen save folder
	 * starts the download.
	 */
	private String attachment_url, filename, filemimetype;

	/**
	 * Session and base URL default to empty strings when missing; the opening position defaults to
	 * 0 and becomes the first entry of positionList.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emailoutboxview);
		context = this;
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");

		Intent intentCheck = getIntent();
		detail_url = intentCheck.getStringExtra("detail_url");
		q_id = intentCheck.getStringExtra("q_id");
		attachment_id = intentCheck.getStringExtra("attachment_id");
		position = intentCheck.getIntExtra("position", 0);
		positionList = new ArrayList<Integer>();
		positionList.add(position);
		user_name = intentCheck.getStringExtra("to_name");
		subject = intentCheck.getStringExtra("subject");

		user_id = intentCheck.getStringExtra("to_user_id");
		System.out.println("this email's detail_url============" + detail_url);

		anim = new AnimationDrawable();
		handler = new Handler();
		// Must run before the first WebView is added, because the WebViewClient callbacks touch
		// loadingLayout, titleBar and loadinggif.
		InitView();

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// The flipper starts with one WebView for the mail passed in; each later flip adds a fresh
		// WebView and removes the old one.
		viewFlipper.addView(InitNewWebView());

		// 滑动 划屏事件
		ViewConfiguration vc = ViewConfiguration.get(emailOutboxview.this);
		mSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 8;
		// The swipe checks compare the horizontal speed with this fixed 5000 pixels per second and
		// the distance with mSlop.
		mMaxFlingVelocity = 5000;

	}

	public void InitView() {

		// The loading overlay and title bar start hidden; onPageStarted shows them.
		loadingLayout = (LinearLayout) this.findViewById(R.id.linearLayout1);
		titleBar = (RelativeLayout) this.findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) this.findViewById(R.id.imageView2);
		loadingLayout.setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);
		btnLeft = (Button) this.findViewById(R.id.btnLeft);
		textTitle = (TextView) this.findViewById(R.id.textTitle);
		btnLeft.setOnClickListener(leftbtnclick);
		initbtnLastNext();
		initImagebtn();

	}

	// 切换上下邮件按钮事件初始化
	public void initbtnLastNext() {
		// Both buttons call the same switch methods as a swipe; changebtnNextTask hides a button
		// when its side reports NODATA.
		btnLast = (Button) this.findViewById(R.id.btn_last_title);
		btnNext = (Button) this.findViewById(R.id.btn_next_title);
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
		btnLast.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the click listener still fire.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Pressed image while the finger is down, normal image again on release.
					btnLast.setBackgroundResource(R.mipmap.btn_last_title);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnLast.setBackgroundResource(R.mipmap.btn_last_title0);
				}
				return false;
			}
		});
		btnNext.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnNext.setBackgroundResource(R.mipmap.btn_next_title);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnNext.setBackgroundResource(R.mipmap.btn_next_title0);
				}
				return false;
			}
		});
	}

	public void initImagebtn() {
		email_operate_ll = (LinearLayout) findViewById(R.id.email_operate_ll);
		imgDelete = (ImageView) findViewById(R.id.img_delete);
		imgReply = (ImageView) findViewById(R.id.img_reply);
		new_email_iv = (ImageView) this.findViewById(R.id.new_email_iv);
		// Delete always goes through a confirmation dialog first.
		imgDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("点击了下端的删除图标!!!!!!!!q_id-----" + q_id);
				deleteEmailDialog(q_id);
			}
		});
		// 回复转发
		imgReply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is built on the first tap and reused afterwards.
				if (popupWindows == null) {
					popupWindows = new PopupWindows(context, email_operate_ll);
				}
				popupWindows.showAtLocation(email_operate_ll, Gravity.BOTTOM, 0, 0);
				popupWindows.update();
			}
		});
		new_email_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, newemail.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 回复转发弹出框
	 *
	 */
	public class PopupWindows extends PopupWindow {

		@SuppressWarnings("deprecation")
		public PopupWindows(Context mContext, View parent) {
			// Full-screen popup whose layout's camera and photo buttons are relabelled as reply
			// and forward, with its extra text and row hidden.
			super(mContext);
			View view = View.inflate(mContext, R.layout.item_popupwindows_two, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			// A background drawable is set together with outside touch so that a tap outside the
			// content dismisses the popup.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			Button replyBtn = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button forwardBtn = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button cancelBtn = (Button) view.findViewById(R.id.item_popupwindows_cancel);

			replyBtn.setText(context.getString(R.string.reply));
			forwardBtn.setText(context.getString(R.string.email_forward_text));
			cancelBtn.setText(context.getString(R.string.cancel));

			view.findViewById(R.id.textView).setVisibility(View.GONE);
			view.findViewById(R.id.linearlayout).setVisibility(View.GONE);

			// A tap anywhere on the root view closes the popup.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isShowing()) {
						dismiss();
					}
				}
			});

			replyBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reply goes through OnReply, the same method the page can call.
					OnReply();
					dismiss();
				}
			});

			forwardBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Forward opens the compose screen with the subject prefixed by "转发：", the
					// current recipient, detail_url, attachment_id, q_id and operation type 291.
					Intent replyIntent = new Intent(context, newemail.class);
					replyIntent.putExtra("subject", "转发：" + subject);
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

	public void deleteEmailDialog(final String q_id) {
		// The id is captured when the dialog is built, so confirming deletes the mail shown at
		// that moment; any reply other than "OK" leaves the screen as it is.
		Dialog dialog = new AlertDialog.Builder(this).setTitle("删除提示!")
				.setIcon(android.R.drawable.ic_menu_delete).setMessage("确认删除此邮件吗？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println("点击删除！！！");
						// The delete request runs off the main thread; the list is told about
						// the deletion only when the server replies "OK".
						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... params) {
								return httprequest.putRequest(OaUrl + "/mobile/email/deleteoutbox/id/" + q_id, Psession);
							}

							@Override
							protected void onPostExecute(String result) {
								if (result.equals("OK")) {
									System.out.println("删除成功！！！！！！！！！！！！");
									finishAndResultDelete();
								}
							}
						}.execute();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.show();
	}

	// 同步获取相邻邮件并改变上下邮件按钮是否显示
	private void changeBtnNextLast() {
		// Runs the neighbor request on the calling thread and applies the same button rules as
		// changebtnNextTask.
		String result = httprequest.putRequest(OaUrl + "/mobile/email/getOutboxneighbor/Q_ID/" + q_id, Psession);
		try {
			JSONObject jsonobjectFather = new JSONObject(result);
			jsonobjectLast = jsonobjectFather.getJSONObject("Last");
			jsonobjectNext = jsonobjectFather.getJSONObject("Next");
			System.out.println("Last===========" + jsonobjectLast);
			System.out.println("Next===========" + jsonobjectNext);
			if (jsonobjectLast.getString("q_id").equals("NODATA")) {
				btnLast.setVisibility(View.GONE);
			} else {
				btnLast.setVisibility(View.VISIBLE);
			}
			if (jsonobjectNext.getString("q_id").equals("NODATA")) {
				btnNext.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnLast.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				btnLast.setLayoutParams(params);
			} else {
				if (btnNext.getVisibility() == View.GONE) {
					btnNext.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnLast.getLayoutParams();
					params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					btnLast.setLayoutParams(params);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 改变上下邮件按钮是否显示
	private class changebtnNextTask extends AsyncTask<Void, Void, String> {

		/**
		 * Fetches the neighbors of the current q_id off the main thread, then on the main thread
		 * stores the Last and Next records and sets both buttons.
		 * RelativeLayout.LayoutParams.removeRule exists only from API 17, which matches the
		 * class's TargetApi.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// The reply is expected to be an object with "Last" and "Next" objects that each
				// carry "q_id"; a parse failure stops the update at that step and keeps the
				// earlier values.
				JSONObject jsonobjectFather = new JSONObject(result);
				jsonobjectLast = jsonobjectFather.getJSONObject("Last");
				jsonobjectNext = jsonobjectFather.getJSONObject("Next");
				System.out.println("Last===========" + jsonobjectLast);
				System.out.println("Next===========" + jsonobjectNext);
				if (jsonobjectLast.getString("q_id").equals("NODATA")) {
					btnLast.setVisibility(View.GONE);
				} else {
					btnLast.setVisibility(View.VISIBLE);
				}
				// With no next mail, btnLast gets ALIGN_PARENT_RIGHT so it moves into the
				// right-hand slot that btnNext leaves.
				if (jsonobjectNext.getString("q_id").equals("NODATA")) {
					btnNext.setVisibility(View.GONE);
					// 设置button的父布局为右对齐
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnLast.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					btnLast.setLayoutParams(params);
				} else {
					// The rule is removed only when btnNext was hidden before, so repeated replies
					// that have a next mail leave the layout alone.
					if (btnNext.getVisibility() == View.GONE) {
						btnNext.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnLast.getLayoutParams();
						params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						btnLast.setLayoutParams(params);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Same request as changeBtnNextLast, for whatever q_id holds when the task runs.
			return httprequest.putRequest(OaUrl + "/mobile/email/getOutboxneighbor/Q_ID/" + q_id, Psession);
		}

	}

	// 切换到上一封邮件
	private void lastWebview() {
		// Copies the previous record's id, sender and subject, rewrites detail_url, adds a new
		// WebView at the end, shows it with showNext and removes the old view at index 0, leaving
		// one child.
		try {
			q_id = jsonobjectLast.getString("q_id");
			position--;
			positionList.add(position);
			System.out.println("lastWebview---position===" + position);

			// After a flip the sender fields come from "from_name" and "from_user_id", while
			// onCreate read "to_name" and "to_user_id"; reply and forward use whichever were set
			// last.
			user_name = jsonobjectLast.getString("from_name");
			subject = jsonobjectLast.getString("subject");

			user_id = jsonobjectLast.getString("from_user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		detail_url = changeUrlID(detail_url, q_id);
		viewFlipper.addView(InitNewWebView());
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
		viewFlipper.showNext();
		viewFlipper.removeViewAt(0);
	}

	// 切换到下一封邮件
	private void nextWebview() {
		// Mirror of lastWebview using the Next record; showPrevious from index 0 wraps to the last
		// child, which is the WebView just added, and the slide animations run from the right.
		try {
			q_id = jsonobjectNext.getString("q_id");
			position++;
			positionList.add(position);
			System.out.println("nextWebview---position===" + position);
			user_name = jsonobjectNext.getString("from_name");
			subject = jsonobjectNext.getString("subject");
			user_id = jsonobjectNext.getString("from_user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		detail_url = changeUrlID(detail_url, q_id);
		viewFlipper.addView(InitNewWebView());
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
		viewFlipper.showPrevious();
		viewFlipper.removeViewAt(0);

	}

	// 计时线程向界面投递按钮显示状态
	private Handler handler = null;

	public View InitNewWebView() {
		// Builds a WebView for the current detail_url. Only pages on the OaUrl server get the
		// "Android" bridge to this activity and the session cookie, both set before the load
		// starts.
		httprequest = new HttpRequest();

		webview = new WebView(this);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 文本列宽适应屏幕
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setJavaScriptEnabled(true);

		if (isOaUrl(detail_url)) {
			webview.addJavascriptInterface(this, "Android");
			httprequest.synCookies(this, detail_url, Psession);
		}
		webview.loadUrl(detail_url);// 载入邮件详情
		System.out.println("emailOutboxview-------detail_url========" + detail_url);
		webview.setWebViewClient(new MyWebViewClient());


		// The touch listener feeds swipe detection; the download listener catches attachment
		// links.
		webview.setOnTouchListener(webviewOnTouchListener);
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		return webview;
	}

	// 标志位计时进程
	private class CountTimeThread extends Thread {
		/**
		 * Daemon thread that ticks every 100 ms against a limit of second times 10 ticks. Below
		 * the limit it posts the VISIBLE runnable on every tick, at exactly the limit it posts
		 * GONE once, and after that it posts nothing until reset sets the count back to 0.
		 * Example: second 3 gives 30 ticks, about 3 seconds of visible buttons.
		 */
		private int times, second;

		public CountTimeThread(int second) {
			this.times = 0;
			this.second = second * 10;
			this.setDaemon(true);
		}

		public synchronized void reset() {
			this.times = 0;
		}

		@Override
		public void run() {
			this.times = 0;
			while (true) {
				this.times++;

				if (this.times < this.second) {
					System.out.println("小于时间");

					handler.post(runnableUi_btnVISIBLE);
				} else if (this.times == this.second) {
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
	 * Run on the main thread through handler; both buttons are shown or hidden together, whatever
	 * the neighbor data says.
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

	/**
	 * Every event goes into the velocity tracker; DOWN stores the start and allows a flip, UP
	 * stores the end and evaluates the gesture, CANCEL drops the tracker. Returning false lets the
	 * WebView still scroll and handle clicks.
	 */
	private OnTouchListener webviewOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			acquireVelocityTracker(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				System.out.println("按下事件------DOWN");
				downX = event.getX();
				downY = event.getY();
				canFlip = true;
				break;
			case MotionEvent.ACTION_UP:
				System.out.println("抬起事件------UP");
				// 记录抬起位置用于判断滑动方向
				upX = event.getX();
				upY = event.getY();
				handleActionUp();
				releaseVelocityTracker();
				break;
			case MotionEvent.ACTION_CANCEL:
				releaseVelocityTracker();
				break;
			default:
				System.out.println("其他事件---------DEFAULT");
				break;
			}
			return false;
		}

	};

	/**
	 * Coordinates in the WebView's own pixels, kept between the DOWN and UP events of one gesture.
	 */
	float upX = 0;
	float upY = 0;
	float downX = 0;
	float downY = 0;

	/**
	 * computeCurrentVelocity(1000) gives pixels per second. A finger moving right asks for the
	 * previous mail and moving left for the next; no horizontal movement does nothing. Example:
	 * down at x 100, up at x 420, speed 6200 calls showLastEmailDetail(6200).
	 */
	private void handleActionUp() {
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocityX = (int) Math.abs(mVelocityTracker.getXVelocity());
		Log.w(tag, velocityX + "");
		if (upX - downX > 0) {
			showLastEmailDetail(velocityX);
		} else if (upX - downX < 0) {
			showNextEmailDetail(velocityX);
		}
	}

	// 切换到上一封邮件
	private void showLastEmailDetail(int velocityX) {
		// A flip needs a distance above the touch slop, a speed of at least mMaxFlingVelocity,
		// canFlip still set and neighbor data loaded. canFlip is cleared before the NODATA check,
		// so the toast also uses up the gesture. Example: 320 px at 6200 px/s passes; the same
		// distance at 3000 px/s does nothing.
		if (Math.abs(upX - downX) > mSlop && velocityX >= mMaxFlingVelocity && canFlip && jsonobjectLast != null) {
			canFlip = false;
			try {
				if (jsonobjectLast.getString("q_id").equals("NODATA")) {
					Toast.makeText(this, "无新邮件", Toast.LENGTH_SHORT).show();
				} else {
					lastWebview();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 切换到下一封邮件
	private void showNextEmailDetail(int velocityX) {
		// Same test for a leftward swipe, against the Next record.
		if (Math.abs(downX - upX) > mSlop && velocityX >= mMaxFlingVelocity && canFlip && jsonobjectNext != null) {
			canFlip = false;// 一次翻
			try {
				if (jsonobjectNext.getString("q_id").equals("NODATA")) {
					Toast.makeText(this, "无新邮件", Toast.LENGTH_SHORT).show();
				} else {
					nextWebview();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private OnClickListener leftbtnclick = new OnClickListener() {

		public void onClick(View v) {
			// Runs the page handler named by the "a" field of the buildHead header in the current
			// WebView; a value such as back becomes javascript:M.page.run('back').
			String jsfunc = "javascript:M.page.run('" + leftbtnfunc + "')";
			webview.loadUrl(jsfunc);

		}

	};

	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			String dialog = getString(R.string.dialog);
			AlertDialog.Builder alert = new AlertDialog.Builder(emailOutboxview.this);
			alert.setTitle(dialog);
			alert.setMessage(message).setPositiveButton(com.ntko.app.pdf.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alert.create().show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
				JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView progress runs 0 to 100 and the window progress bar 0 to 10000, so 45 becomes
			// 4500.
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Links on the OaUrl server stay in this WebView after a cookie sync; others go to
			// ACTION_VIEW, and with no app to take them the error is only logged. Returning true
			// in both cases stops the WebView loading the link itself, which is why loadUrl is
			// called here.
			if (isOaUrl(url)) {
				httprequest.synCookies(emailOutboxview.this, url, Psession);
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			Log.v("url", url);

			return true;
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load, so the page is not shown.
			handler.cancel();// Android默认的处理方式
		}

		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Hides the flipper and shows the overlay and title bar. The background of loadinggif
			// must be an AnimationDrawable for the cast, and stop before start restarts its frames
			// from the beginning.
			viewFlipper.setVisibility(View.GONE);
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
			// Stops the animation that onPageStarted started.
			anim.stop();
			// Only the overlay with the animation is hidden; titleBar stays visible after the first
			// load.
			loadingLayout.setVisibility(View.GONE);
			viewFlipper.setVisibility(View.VISIBLE);
		}

		/**
		 * 关键代码： 把cookies同步到 WebView 其他资源的获取也调用此方法
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			// Syncs cookies before each sub-resource on the OaUrl server, such as images and
			// scripts, so these requests also carry the session.
			if (isOaUrl(url)) {
				httprequest.synCookies(emailOutboxview.this, url, Psession);
			}

			super.onLoadResource(view, url);
		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// Records link, name and mime type for the later choice. The extension is the text
			// after the last dot: "report.v2.pdf" gives "pdf"; a name without a dot is kept whole
			// because lastIndexOf returns -1.
			attachment_url = url;
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);

			if (!TextUtils.isEmpty(filename)) {
				// 取文件后缀名
				fileExtension = filename.substring(
						filename.lastIndexOf(".") + 1, filename.length());
			} else {
				Log.e(tag, "filename is empty");
			}
			filemimetype = mimetype;

			// isAttachShow stays true while the dialog is open, so another download event does not
			// stack a second dialog.
			if (!isAttachShow) {
				attachshow();
			}

		}

	}

	@JavascriptInterface
	public void buildHead(String jsonheader) {
		try {
			JSONObject jsonobject = new JSONObject(jsonheader);
			JSONObject leftbtn = jsonobject.getJSONObject("left");
			leftbtnname = leftbtn.getString("n");
			leftbtnfunc = leftbtn.getString("a");
			title = jsonobject.getString("title");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				btnLeft.setVisibility(View.VISIBLE);
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(title);
				new changebtnNextTask().execute();

			}

		});

	}

	/**
	 * Returns code 4 with the deleted mail's position and every position viewed, then closes.
	 */
	private void finishAndResultDelete() {
		Intent resultIntent = new Intent();
		// 向列表返回删除邮件的位置
		resultIntent.putExtra("deletedPosition", position.intValue());
		resultIntent.putIntegerArrayListExtra("readPositionList", positionList);
		setResult(DELETE_RESULT_CODE, resultIntent);
		finish();
	}

	
	public void OnBackToMain(View view) {
		backToList();
	}
	
	@JavascriptInterface
	public void backToList() {
		Intent resultIntent = new Intent();
		resultIntent.putIntegerArrayListExtra("readPositionList", positionList);
		setResult(ISREAD_RESULT_CODE, resultIntent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
			backToList();
		}
		return result;
	}

	@JavascriptInterface
	public void showTips(String tips) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DisplayMetrics dm = new DisplayMetrics();
				float density = getResources().getDisplayMetrics().density;
				LayoutInflater inflater = getLayoutInflater();
				View toastRoot = inflater.inflate(R.layout.toast, null);
				Toast toast = new Toast(getApplicationContext());
				toast.setView(toastRoot);
				TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
				tv.setText(tips);
				tv.setTextColor(Color.WHITE);
				toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP,
						0, (int) (50 * density));
				toast.show();
			}

		});
	}

	@JavascriptInterface
	public void downloadfile(String url, String filename) {
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("cookie", Psession);
		// 点击按钮下载返回结果待调用
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	/**
	 * Uses the filename field set by the download listener, not a parameter, with savePath passed
	 * as editPath.
	 */
	public void downloadfileToPath(String url, String savePath) {
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("editPath", savePath);
		// 点击按钮下载返回结果待调用
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For downloads, an empty "filepath" means failure; otherwise the file opens with
		// fileExtension from the last download event. A result without data is ignored. For a
		// folder choice, the chosen path starts the download of the last attachment_url.
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			String mimetype = data.getStringExtra("mimetype");

			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed,
						Toast.LENGTH_LONG).show();
			} else {
				OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context, fileExtension, filepath);
			}
		} else if (requestCode == REQUEST_DOWNLOAD_PATH) {
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			if (data != null) {
				String path = data.getStringExtra("path");
				System.out.println("emailview---onActivity--保存路径为==" + path);
				downloadfileToPath(attachment_url, path);

			}
		}
	}

	@JavascriptInterface
	public void OnReply() {
		Intent intent = new Intent(this, newemail.class);
		intent.putExtra("subject", "");
		intent.putExtra("user_id", user_id);
		intent.putExtra("user_name", user_name);
		intent.putExtra("chooseintent", 1);
		startActivity(intent);
	}

	@JavascriptInterface
	public void ShowPic(String picurl, String filename) {

		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);

	}

	public void attachshow() {

		isAttachShow = true;
		boolean office = isAppAvailible.isAvilible(this, "com.olivephone.edit");

		itemstring = getResources().getStringArray(R.array.itemstring);

		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case 0:

					downloadfile(attachment_url, filename);
					
					break;

				case 1:
					// 选择下载目录
					 Intent intent = new Intent();
				     intent.putExtra("isChooseFile", false);
				     intent.setClass(emailOutboxview.this, MyFilePathChooser.class);
				     startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);
					break;

				default:
					break;

				}
				isAttachShow = false;
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				isAttachShow = false;
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD: {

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
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							Uri uri = Uri.parse(url_olivephone);

							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);

						}
					});
			builder.setNegativeButton(notdownload,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadfile(attachment_url, filename);
							dialog.dismiss();
						}
					});

			dialog = builder.create();
			break;
		}
		default:
			break;
		}
		return dialog;
	}

	/**
	 * 修改URL中代表邮件ID的部分。
	 *
	 * @param url 原URL地址
	 * @param id 新邮件ID
	 * @return 替换ID后的URL
	 */
	private String changeUrlID(String url, String id) {
		// Copies the URL one character at a time up to the first case-sensitive "ID/", then
		// appends "ID/" with the new id and stops, dropping the rest. Example:
		// ".../readoutbox/Q_ID/12/page/1" with id "15" becomes ".../readoutbox/Q_ID/15".
		int i = 0;
		String result = "";
		while (i < url.length()) {
			if (url.charAt(i) == 'I' && url.charAt(i + 1) == 'D' && url.charAt(i + 2) == '/') {
				result += "ID/" + id;
				break;
			}
			result += url.charAt(i);
			i++;
		}
		return result;
	}

	private boolean isOaUrl(String url) {
		// Same-origin test: scheme and host compared ignoring case, port exactly; a null URL or
		// base gives false. Uri.getPort returns -1 when no port is written, so a URL with an
		// explicit default port does not match one without.
		if (url == null || OaUrl == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(OaUrl);
		return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getPort() == target.getPort();
	}

	private void acquireVelocityTracker(MotionEvent event) {
		// Obtained from the pool on the first event of a gesture and fed every event after it.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	private void releaseVelocityTracker() {
		// A recycled tracker must not be used again, so the field is nulled and the next gesture
		// obtains a fresh one.
		if (mVelocityTracker != null) {
			mVelocityTracker.clear();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

}
