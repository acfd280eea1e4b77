/*
 * Shows one outbox email at a time in a WebView held inside a ViewFlipper. The page URL comes from
 * the intent, and the session cookie comes from the "login" shared preferences. When the page
 * calls buildHead through the "Android" JavaScript bridge, the title is filled in and a background
 * request fetches the neighbouring emails; jsonobjectLast and jsonobjectNext then drive the
 * previous/next buttons and horizontal swipes. Switching email rewrites the id in detail_url, adds
 * a fresh WebView and drops the old one, while position and positionList record every list index
 * visited. Closing the screen by back, by the page or after a delete returns positionList (plus
 * the deleted position) to the caller under ISREAD_RESULT_CODE or DELETE_RESULT_CODE.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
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
import android.widget.ViewFlipper;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.newemail;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.isAppAvailible;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class emailDraftboxview extends BaseActivity
{
	private SharedPreferences Shared;
	/**
	 * Session value read once in onCreate; it is synced into WebView cookies, sent with each
	 * HttpRequest call and handed to the download screen.
	 */
	private String Psession;
	private String OaUrl;
	/**
	 * Replaced with a new instance every time InitNewWebView runs, so it always belongs to the
	 * WebView most recently created.
	 */
	private HttpRequest httprequest;

	/**
	 * Always the most recently created WebView; leftbtnclick runs its script in this one.
	 */
	private WebView webview;
	/**
	 * Created on the UI thread, so Runnables posted from bridge callbacks run on the UI thread and
	 * may touch views.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Current email page URL; lastWebview and nextWebview rewrite its id segment before building
	 * the next WebView.
	 */
	private String detail_url;
	private Button btnLeft;
	private TextView textTitle;


	private String leftbtnname;

	/**
	 * Name of the page action that the left title button runs, as supplied by buildHead.
	 */
	private String leftbtnfunc;
	private String title;
	private ImageView imgDelete;
	private ImageView imgReply;
	
	/**
	 * Id of the email on screen, used for the delete request and the neighbour request; swiping or
	 * the arrow buttons replace it.
	 */
	private String q_id;
	private ImageView loadinggif;
	private AnimationDrawable anim;

	private LinearLayout loadingLayout;
	
	private String attachment_url;
	private String filename;
	private String filemimetype;
	
	/**
	 * Dialog id recognised by onCreateDialog; any other id yields no dialog.
	 */
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	/**
	 * Used as the request code when starting the download screen and compared with the result code
	 * in onActivityResult.
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;
	private String[] itemstring;
	
	private ViewFlipper viewFlipper;
	private RelativeLayout titleBar;
	//当前邮件在列表中的位置
	private Integer position;
	/**
	 * Starts with the opening position and gains one entry per email switch, so it can hold
	 * duplicates when the user goes back and forth.
	 */
	private ArrayList<Integer> positionList;
	public static final int DELETE_RESULT_CODE=4;
	public static final int ISREAD_RESULT_CODE=5;

	//这两个按钮已经自定义背景
	private Button btnLast;
	/**
	 * Hidden or shown from the neighbour response; GONE means there is no next email.
	 */
	private Button btnNext;
	
	private String user_name;
	private String subject;
	
	private String user_id;
	
	//ACTION_DOWN时候用于记录X坐标
    float downX;         
    //ACTION_DOWN时候用于记录y坐标 
    float downY;          
    //ACTION_MOVE时候用于记录x、y坐标 
    float moveX;         
    //ACTION_MOVE时候用于记录x、y坐标 
    float moveY;        
    //本次按下后是否还可以触发一次滑动翻页
    boolean canFlip;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.emaildraftboxview);
		
		// Both preference values default to an empty string when the user has not logged in.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		Intent intentCheck = getIntent();
		detail_url = intentCheck.getStringExtra("detail_url");
		q_id=intentCheck.getStringExtra("q_id");
		position=intentCheck.getIntExtra("position", 0);
		positionList=new ArrayList<Integer>();
		// The first entry is the email the list opened, so the caller is told that it has been
		// read even if the user never switches.
		positionList.add(position);
		
		user_name=intentCheck.getStringExtra("to_name");
		subject=intentCheck.getStringExtra("subject");
		user_id=intentCheck.getStringExtra("to_user_id");
		System.out.println("this email's detail_url============"+detail_url);
		anim = new AnimationDrawable();
		
		// Must exist before any CountTimeThread runs, because that thread posts to it.
		handler = new Handler();
		
		InitView();
		//打开程序后的第一次初始化的webview
		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		// The flipper starts with exactly one child; every later switch adds one and removes one.
		viewFlipper.addView(InitNewWebView());
		
        
	}


	//初始化View
	public void InitView()
	{
		loadingLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		titleBar = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		// Loading panel and title bar stay hidden until onPageStarted shows them.
		loadingLayout.setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);
		
		
		btnLeft = (Button) findViewById(R.id.btnLeft);
		textTitle = (TextView) findViewById(R.id.textTitle);
		btnLeft.setOnClickListener(leftbtnclick);
		initbtnLastNext();
		initImagebtn();

	}
	
	
    public void initbtnLastNext(){
		btnLast=(Button) findViewById(R.id.btn_last_title);
		btnNext=(Button) findViewById(R.id.btn_next_title);
		
		btnLast.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				lastWebview();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				nextWebview();
			}
		});
		// Touch listeners only swap the pressed or normal background and return false, so the
		// click listeners above still fire.
		btnLast.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == (MotionEvent.ACTION_DOWN)) { 
					btnLast.setBackgroundResource(R.mipmap.btn_last_title); 
				} else if (event.getAction() == (MotionEvent.ACTION_UP)) { 
					btnLast.setBackgroundResource(R.mipmap.btn_last_title0); 
				} 
				return false;
			}
		});
		btnNext.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == (MotionEvent.ACTION_DOWN)) { 
					btnNext.setBackgroundResource(R.mipmap.btn_next_title); 
				} else if (event.getAction() == (MotionEvent.ACTION_UP)) { 
					btnNext.setBackgroundResource(R.mipmap.btn_next_title0); 
				} 
				return false;
			}
		});
		
    }
    
    public void initImagebtn(){
    	imgDelete=(ImageView) findViewById(R.id.img_delete);
    	imgReply=(ImageView) findViewById(R.id.img_reply);
    	imgDelete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				System.out.println("点击了下端的删除图标!!!!!!!!q_id-----"+q_id);
				deleteEmailDialog(q_id);
			}
    		
    	});
    	imgReply.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				System.out.println("点击了下端的回复图标!!!!!!!!!!!!");
				OnReply();
			}
    		
    	});
    	imgDelete.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == (MotionEvent.ACTION_DOWN)) { 
					imgDelete.setImageResource(R.mipmap.btn_delete0); 
				} else if (event.getAction() == (MotionEvent.ACTION_UP)) { 
					imgDelete.setImageResource(R.mipmap.btn_delete); 
				} 
				return false;
			}
		});
    	imgReply.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == (MotionEvent.ACTION_DOWN)) { 
					imgReply.setImageResource(R.mipmap.btn_resend0); 
				} else if (event.getAction() == (MotionEvent.ACTION_UP)) { 
					imgReply.setImageResource(R.mipmap.btn_resend); 
				} 
				return false;
			}
		});
    }
	
    //点击了下端的删除图标
    public void deleteEmailDialog(final String q_id){
		// The q_id parameter is captured when the dialog opens, so a later email switch does not
		// change which email this dialog deletes.
		final Dialog dialog=new AlertDialog.Builder(this)
		.setTitle("删除提示!")
		.setIcon(android.R.drawable.ic_menu_delete)
		.setMessage("确认删除此邮件吗？") 
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
				System.out.println("点击删除！！！");
				
				// The PUT runs off the UI thread; onPostExecute runs on the UI thread and may
				// finish the activity.
				new AsyncTask<Void,Void,String>(){
					@Override
					protected String doInBackground(Void... params) {
						return httprequest.putRequest(OaUrl+"/mobile/email/deleteoutbox/id/" + q_id, Psession);
					}
					@Override
					protected void onPostExecute(String result) {
						// Only a reply of exactly "OK" closes the screen; any other reply leaves
						// it open without a message.
						if(result.equals("OK")){
							System.out.println("删除成功！！！！！！！！！！！！！！！");
							finishAndResultDelete();
						}
					}
				}.execute();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//don't do anything
				
			}
		}).create();//创建对话框
		dialog.show();
	}
	//最后统一传递了当前已读的位置集合给列表，删除后的跳转结束本Activity
	private void finishAndResultDelete(){
		Intent resultIntent=new Intent();
		// position is the index after any switching, so the caller removes the email that was on
		// screen, not the one first opened.
		resultIntent.putExtra("deletedPosition", position.intValue());
		resultIntent.putIntegerArrayListExtra("readPositionList", positionList);
		//返回代表已读的position
		this.setResult(DELETE_RESULT_CODE,resultIntent);
		finish();
	}
	
	
	//webview能翻页就显示箭头；不能翻页就隐藏箭头，显示移动箭头在得到所有webview的信息后然后在异步里面显示
	@SuppressLint("NewApi")
	private class changebtnNextTask extends AsyncTask<Void,Void,String>{

		/**
		 * Runs after each page's buildHead and asks the server for the neighbours of the current
		 * q_id; a neighbour whose q_id is "NODATA" does not exist.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			return httprequest.putRequest(OaUrl+"/mobile/email/getOutboxneighbor/Q_ID/" +q_id, Psession);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject jsonobjectFather=new JSONObject(result);
				jsonobjectLast=jsonobjectFather.getJSONObject("Last");
				jsonobjectNext=jsonobjectFather.getJSONObject("Next");
				System.out.println("Last==========="+jsonobjectLast);
				System.out.println("Next==========="+jsonobjectNext);
				if(jsonobjectLast.getString("q_id").equals("NODATA")){
					//第一篇
					btnLast.setVisibility(View.GONE);
				}else{
					btnLast.setVisibility(View.VISIBLE);
				}
				if(jsonobjectNext.getString("q_id").equals("NODATA")){
					//最后一件
					btnNext.setVisibility(View.GONE);
					// With no next email the previous button is pinned to the right edge, so it
					// takes the place of the missing next button.
					RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) btnLast.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					btnLast.setLayoutParams(params);
				}else{
					// The pin is removed only when the next button was hidden before, which
					// restores the layout from the previous branch.
					if(btnNext.getVisibility()==View.GONE){
						//前面显示了之后再显示
						btnNext.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) btnLast.getLayoutParams();
						params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						btnLast.setLayoutParams(params);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Clearing both objects makes lastWebview and nextWebview return at once until a
				// later page parses successfully.
				jsonobjectLast=null;
				jsonobjectNext=null;
				btnLast.setVisibility(View.GONE);
				btnNext.setVisibility(View.GONE);
			}
		}
	}
		
	/**
	 * Null until the first neighbour response is parsed; read by the arrow buttons and by the
	 * swipe listener.
	 */
	JSONObject jsonobjectLast;
	JSONObject jsonobjectNext;
	
	/**
	 * Same parsing as changebtnNextTask, but the request runs on the calling thread, and on a JSON
	 * error the old neighbour objects and button states are kept.
	 */
	@SuppressLint("NewApi")
	private void changeBtnNextLast(){
		String result=httprequest.putRequest(OaUrl+"/mobile/email/getOutboxneighbor/Q_ID/" +q_id, Psession);
		try {
			
			JSONObject jsonobjectFather=new JSONObject(result);
			jsonobjectLast=jsonobjectFather.getJSONObject("Last");
			jsonobjectNext=jsonobjectFather.getJSONObject("Next");
			System.out.println("Last==========="+jsonobjectLast);
			System.out.println("Next==========="+jsonobjectNext);
			if(jsonobjectLast.getString("q_id").equals("NODATA")){
				//第一篇
				btnLast.setVisibility(View.GONE);
			}else{
				btnLast.setVisibility(View.VISIBLE);
			}
			if(jsonobjectNext.getString("q_id").equals("NODATA")){
				//最后一件
				btnNext.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) btnLast.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				btnLast.setLayoutParams(params);
			}else{
				if(btnNext.getVisibility()==View.GONE){
					//前面显示了之后再显示
					btnNext.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) btnLast.getLayoutParams();
					params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					btnLast.setLayoutParams(params);
				}
			}
		} catch (JSONException e) {e.printStackTrace();}
	}
	//切换到上一封邮件
	private void lastWebview(){
		// A JSONException here leaves q_id or the sender fields only partly updated, but the URL
		// rewrite and page load below still run.
		if(jsonobjectLast==null){return;}
		try {
			q_id=jsonobjectLast.getString("q_id");
			//记录已读的位置，最后传递过去给列表
			position--;
			positionList.add(position);
			System.out.println("lastWebview---position==="+position);
			user_name=jsonobjectLast.getString("from_name");
			subject=jsonobjectLast.getString("subject");
			user_id=jsonobjectLast.getString("from_user_id");
			
			
		} catch (JSONException e) {e.printStackTrace();}
		//遍历URL来改变id值
		detail_url=changeUrlID(detail_url, q_id);
		//viewFilpper的正确加载
		viewFlipper.addView(InitNewWebView());
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
		//设置从哪里消失
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_right));
        viewFlipper.showNext();
        // Removing the old child leaves the new WebView as the only child again.
        viewFlipper.removeViewAt(0);
	}
	//切换到下一封邮件
	private void nextWebview(){
		// Moving to the next email raises position by one; it mirrors lastWebview except for the
		// neighbour object read and the slide direction.
		if(jsonobjectNext==null){return;}
		try {
			q_id=jsonobjectNext.getString("q_id");
			//记录已读的位置，最后传递过去给列表
			position++;
			positionList.add(position);
			System.out.println("nextWebview---position==="+position);
			
			user_name=jsonobjectNext.getString("from_name");
			subject=jsonobjectNext.getString("subject");
			user_id=jsonobjectNext.getString("from_user_id");
		} catch (JSONException e) {e.printStackTrace();}
		//遍历URL来改变id值
		
		detail_url=changeUrlID(detail_url, q_id);
		//viewFilpper的正确加载
		viewFlipper.addView(InitNewWebView());
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
		//设置从哪里消失
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
        // With exactly two children, showPrevious from the first child wraps to the second, so it
        // shows the new WebView just as showNext does.
        viewFlipper.showPrevious();
        viewFlipper.removeViewAt(0);
	}
	
	//把URL中"ID/"之后的部分替换为新的id
	private String changeUrlID(String url,String id){
		// Copies characters up to the first "ID/" (case-sensitive, even inside a longer segment),
		// appends "ID/" plus the new id and drops the rest; for example "a/ID/12/b" with id "15"
		// becomes "a/ID/15".
		String urlnew="";
		for(int i=0;i<url.length();i++){
			if(url.charAt(i)=='I'&&url.charAt(i+1)=='D'&&url.charAt(i+2)=='/'){
				urlnew+="ID/"+id;
				break;
			}
			urlnew+=url.charAt(i);
		}
		return  urlnew;
	}
	/**
	 * Builds and loads one email page; it is called in onCreate and on every switch, and the
	 * caller adds the result to the flipper.
	 */
	public View InitNewWebView(){
		httprequest = new HttpRequest();
		webview = new WebView(this);

		webview.getSettings().setJavaScriptEnabled(true);
		// Exposes every @JavascriptInterface method of this activity to page scripts as
		// window.Android.
		webview.addJavascriptInterface(this, "Android");

		// Cookies are synced before loadUrl so that the first request for the page carries the
		// session.
		httprequest.synCookies(this, detail_url, Psession);
		webview.loadUrl(detail_url);
		System.out.println("emailOutboxview-------detail_url========" + detail_url);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		// Attaches the swipe detector, so every WebView that is created supports swiping between
		// emails.
		webview.setOnTouchListener(webviewOnTouchListener);
		return webview;
	}

    /**
     * Page callback that expects JSON like {"left":{"n":name,"a":action},"title":text}. On a parse
     * error the previous left button values and title remain, yet the header update below still
     * runs.
     */
    @JavascriptInterface
    public void buildHead(String jsonheader)
    {
       
    	//页面js的回调建立左边按钮和标题
    	try
		{
    		JSONObject jsonobject = new JSONObject(jsonheader);
    		JSONObject leftbtn = jsonobject.getJSONObject("left");
		    leftbtnname = leftbtn.getString("n");
		    leftbtnfunc = leftbtn.getString("a");

			
			title = jsonobject.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Bridge calls arrive off the UI thread, so the view changes and the AsyncTask start are
		// posted to mHandler; refreshing the neighbours here updates them for each newly loaded
		// email.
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
	 * Detects one horizontal swipe per press: vertical drift under 20 px and horizontal travel
	 * over 50 px. Example: down at (100,200) and a move to (160,210) gives dx 60 and dy 10, which
	 * opens the previous email.
	 */
	private View.OnTouchListener webviewOnTouchListener = new View.OnTouchListener()
	{
		
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			switch (event.getAction()) { 
			case MotionEvent.ACTION_DOWN: { 
				System.out.println("按下事件------DOWN");
				downX = event.getX();
	            downY = event.getY();
	            // Re-armed on each press and cleared after a flip, so one long drag switches at
	            // most one email.
	            canFlip= true;
				break; 
			} 
			case MotionEvent.ACTION_UP: { //手指从屏幕上面拿起的时候 
				System.out.println("抬起事件------UP");
			    break; 
			} 
			case MotionEvent.ACTION_MOVE: { //手指在屏幕上面滑动的时候
				System.out.println("移动事件");
		        moveX = event.getX();
	            moveY = event.getY();
	            if (Math.abs(moveY-downY)<20&&canFlip) {
	                //向右 
	                if(moveX-downX>50){
	                    canFlip=false;
	                    //如果没有数据不能继续执行：判断last.getString("q_id")是否为“NODATA”
	                    try {
	                    	// A null neighbour object skips the toast and goes on to lastWebview,
	                    	// which returns at once.
	                    	if(jsonobjectLast!=null&&jsonobjectLast.getString("q_id").equals("NODATA")){
	                    		Toast.makeText(emailDraftboxview.this, "无新邮件", Toast.LENGTH_SHORT).show();
	                    	}else{
	                    		//成功执行上一个
								lastWebview();
							}
						} catch (JSONException e) {e.printStackTrace();}
	                    
	                }
	                //向左 
	                if(downX-moveX>50){
	                    canFlip=false;
	                    //如果没有数据不能继续执行：判断next.getString("q_id")是否为“NODATA”
	                    try {
							if(jsonobjectNext!=null&&jsonobjectNext.getString("q_id").equals("NODATA")){
								Toast.makeText(emailDraftboxview.this, "无新邮件", Toast.LENGTH_SHORT).show();
							}else{
								//成功执行下一个
								nextWebview();
							}
						} catch (JSONException e) {e.printStackTrace();}
	                }
	            }
				break; 
			} 
			default: 
				System.out.println("其他事件---------DEFAULT"); 
			} 
						
			// Returning false lets the WebView still scroll and handle taps.
			return false;
		}
		
	};

	//监听
	private View.OnClickListener leftbtnclick = new View.OnClickListener()
	{
		// Runs the page's own M.page.run with the action name from buildHead, in the WebView
		// currently on screen.
		@Override
		public void onClick(View v)
		{
			String jsfunc = "javascript:M.page.run('" + leftbtnfunc + "')";
			webview.loadUrl(jsfunc);
		}
	};


	/**
	 * Layout click handler that takes the same route as the back key.
	 */
	public void OnBackToMain(View view)
	{
		//标记已读的动作
		backToList();
	}
	//点返回键或是OK返回到前一页，在这里 保存已读标记，其他功能走的是新邮件
	@JavascriptInterface
	public void backToList(){
		//标记已读的动作
		Intent resultIntent=new Intent();
		// Callable both natively and from page script; the caller receives every position visited
		// so that it can mark them as read.
		resultIntent.putIntegerArrayListExtra("readPositionList", positionList);
		//返回代表已读的position
		this.setResult(ISREAD_RESULT_CODE,resultIntent);
		finish();
	}

	/**
	 * Consumes only the back key, which reports the read positions; any other key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			result = true;
			//标记已读的动作
			backToList();
		}
		
		return result;
	}




	/**
	 * Bridge method that shows a custom toast pinned near the top, stretched across the screen
	 * width.
	 */
	@JavascriptInterface
	public void showTips(String tips)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				DisplayMetrics dm = new DisplayMetrics();
				// The offset is 50 dp converted to pixels; for example, density 2.0 gives 100 px
				// below the top.
				float density = getResources().getDisplayMetrics().density;

				View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
				Toast toast = new Toast(getApplicationContext());
				toast.setView(toastRoot);

				TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
				tv.setText(tips);
				tv.setTextColor(Color.WHITE);

				// setGravity的第二第三个参数，是以左上角为坐标原点的 xy坐标；
				// height或者width设置的数值正负都无效，只能起到位移的作用，不是绝对的像素值；以setGravity的width和height为原点
				// 可以通过 DisplayMetrics dm获得屏幕高宽
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
				toast.show();
			}
		});
	}

	/**
	 * Starts the download screen with the URL, file name and session cookie; the result comes back
	 * through onActivityResult.
	 */
	@JavascriptInterface
	public void downloadfile(String url, String filename)
	{
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("cookie", Psession);
		this.startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}
	/**
	 * Acts only when the returned result code equals FILE_DOWNLOAD_CODE and data is present; an
	 * empty filepath means that the download failed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == FILE_DOWNLOAD_CODE && data != null) {
			
			
			String filepath = data.getStringExtra("filepath");
			String mimetype=data.getStringExtra("mimetype");
			if(filepath.equals("")){
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, getText(R.string.download_success)+filepath, Toast.LENGTH_LONG).show();
				
				Intent intent = new Intent();

			    intent.setAction("com.olivephone.edit");
			    // Opens the saved file with the mimetype reported by the download screen, using a
			    // fixed custom intent action.
			    intent.setDataAndType(Uri.fromFile(new File(filepath)), mimetype);
			    startActivity(intent); 
			}
		}
	}
	
	//回复----功能
	@JavascriptInterface
	public void OnReply(){
		
		// Starts the compose screen with an empty subject, addressed to the current email's user
		// id and name.
		Intent intent=new Intent(emailDraftboxview.this,newemail.class);
		intent.putExtra("subject", "");
		intent.putExtra("user_id", user_id);
		intent.putExtra("user_name", user_name);
		//1代表回复
		intent.putExtra("chooseintent", 1);
		startActivity(intent); 
	}
	
	
	/**
	 * Bridge method that opens the image screen for the given picture URL and file name.
	 */
	@JavascriptInterface
	public void ShowPic(String picurl, String filename)
	{
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}
	
	
	/**
	 * Shows the attachment choices from R.array.itemstring; only the first item (index 0) does
	 * anything, downloading the URL and name that the download listener stored.
	 */
	public void attachshow()
	{
		isAppAvailible.isAvilible(this, "com.olivephone.edit");
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0:
					downloadfile(attachment_url, filename);
					break;
				default:
					break;
				}
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * Legacy managed-dialog hook; for DIALOG_OFFICE_DOWNLOAD it asks whether to install a viewer,
	 * and the positive button opens the URL from R.string.url_olivephone in an external viewer.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		String install;
		switch (id)
		{
		case DIALOG_OFFICE_DOWNLOAD:
			install = getString(R.string.install);
			String td_oa = getString(R.string.td_oa);
			String downloadnow = getString(R.string.downloadnow);
			String notdownload = getString(R.string.notdownload);
			final String url_olivephone = getString(R.string.url_olivephone);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					Uri uri = Uri.parse(url_olivephone);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}

			});
			builder.setNegativeButton(notdownload, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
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

	// 下载监听：记录附件地址、文件名和类型后弹出附件操作选项
	private class MyWebViewDownLoadListener implements DownloadListener
	{
		/**
		 * Stores the URL, the file name derived from the URL, content disposition and mimetype,
		 * and then lets the user choose what to do with the attachment.
		 */
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength)
		{
			attachment_url = url;
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);

			filemimetype = mimetype;
			attachshow();
		}

	}

	public class MyWebViewClient extends WebViewClient
	{
		/**
		 * Returns true in every case, so the WebView never navigates by itself: links to the OA
		 * server load here with cookies synced, and other links go to the system viewer.
		 */
		@Override
		// 重写shouldOverrideUrlLoading方法，使点击OA站内链接后不使用其他的浏览器打开。
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.v("url", url);
			if (isOaUrl(url))
			{
				httprequest.synCookies(emailDraftboxview.this, url, Psession);
				view.loadUrl(url);
			}
			else
			{
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				catch (ActivityNotFoundException e)
				{
					// With no app able to open the link, the tap is ignored after logging.
					e.printStackTrace();
				}
			}
			return true;
		}

		/**
		 * Matches host case-insensitively and the port exactly; Uri.getPort returns -1 when no
		 * port is written, so a link with an explicit port differs from an OaUrl without one.
		 */
		private boolean isOaUrl(String url)
		{
			Uri target = Uri.parse(url);
			Uri base = Uri.parse(OaUrl);
			return target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
					&& target.getPort() == base.getPort();
		}

		/**
		 * Any certificate error stops the load instead of continuing.
		 */
		@Override
		@SuppressLint("NewApi")
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// 证书错误时取消加载
			handler.cancel();
		}

		/**
		 * Hides the flipper and shows the title bar and loading panel during every page load,
		 * including in-page navigation.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			viewFlipper.setVisibility(View.GONE);
			
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			// 取得AnimationDrawable的引用，xml文件中的背景
			// Drawable对象有两种：一种是从XML文件资源AnimationDrawable中加载并创建得到的，另一种是使用AnimationDrawable.addFrame()方法以Drawable对象创建的。 

			anim = (AnimationDrawable) loadinggif.getBackground();
			// 重新启动动画
			anim.stop();
			anim.start();
		}

		/**
		 * Reverses onPageStarted, except that the title bar stays visible.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			viewFlipper.setVisibility(View.VISIBLE);
		}

		/**
		 * Keeps the session cookie synced for every sub-resource from the OA server, not only for
		 * page navigations.
		 */
		@Override
		public void onLoadResource(WebView view, String url)
		{
			if (isOaUrl(url))
			{
				httprequest.synCookies(emailDraftboxview.this, url, Psession);
			}
			super.onLoadResource(view, url);
		}

	}

	/**
	 * Chrome client that shows page alerts as native dialogs and forwards window progress.
	 */
	public class MyWebChromeClient extends WebChromeClient {

        /**
         * Returning true tells the WebView that the alert has been handled natively; the OK button
         * does nothing besides closing.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result)
        {
            String dialog = getString(R.string.dialog);
            AlertDialog.Builder alert = new AlertDialog.Builder(emailDraftboxview.this);  
            alert.setTitle(dialog);  
            alert.setMessage(message)  
            .setPositiveButton(com.ntko.app.pdf.R.string.ok, new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which)  
                {  
                    
                }  
            });  
            alert.create().show();  
            return true;
        } 
        @Override  
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
        {
            return super.onJsConfirm(view, url, message, result);
        }
             
        @Override  
        public boolean onJsPrompt(WebView view, String url, String message,String defaultValue, JsPromptResult result)
        {

            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        
        /**
         * WebView progress runs from 0 to 100 and window progress runs from 0 to 10000, hence the
         * factor of 100; for example, 45 becomes 4500.
         */
        @Override  
        public void onProgressChanged(WebView view, int newProgress)
        {

            emailDraftboxview.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
            super.onProgressChanged(view, newProgress);
        }
    }
	
	
	/**
	 * Handler that CountTimeThread posts to; onCreate creates it on the UI thread.
	 */
	private Handler handler = null;
	/**
	 * Daemon thread that ticks every 100 ms: while the tick count is below the limit it posts a
	 * show-arrows Runnable, and on the tick that equals the limit it posts a hide-arrows Runnable.
	 * Example: 3 seconds gives a limit of 30, so ticks 1 to 29 show the arrows, tick 30 hides
	 * them, and later ticks post nothing until reset.
	 */
	private class CountTimeThread extends Thread{
		private int times;
		private int second;
		/**
		 * The limit is counted in 100 ms ticks, so seconds are multiplied by 10.
		 */
		public CountTimeThread(int second) {
			//以100毫秒为单位计数：秒数*10
			this.second=second*10;
			times=0;
			setDaemon(true);
		}
		//复位归零
		public synchronized void reset(){
			// Restarts the count, so the arrows are shown again and hidden a full interval later.
			times=0;
		}
		@Override
		public void run() 
		{
			times=0;
			while(true){
				times++;
				//时间小于隐藏值，则设定为显示；等于时间为隐藏值时候，才隐藏
				if(times<second){
					System.out.println("小于时间");
					handler.post(runnableUi_btnVISIBLE);
				}else if(times==second){
					System.out.println("等于时间");
					handler.post(runnableUi_btnGONE);
				}
				try{
					Thread.sleep(100);
				}catch(Exception e){ e.printStackTrace();}
			}
		}
		
	}
	//更新翻页按钮显示状态的runnable
	Runnable  runnableUi_btnVISIBLE = new Runnable(){
        // Posted on the UI thread; it shows both arrows without checking whether neighbours exist.
        @Override
        public void run() {
            //更新界面 
        	btnLast.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Posted once when the countdown reaches its limit; it hides both arrows.
     */
    Runnable  runnableUi_btnGONE = new Runnable(){
        @Override
        public void run() {
            //更新界面 
        	btnLast.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
        }
    };
    
    
}
