/*
 * Shows a statistics page from the OA server in a WebView and lets the user change how the data is
 * grouped and drawn. The page URL is detail_url followed by a statistType segment and then a
 * viewType segment. The On... view handlers change one segment and call webviewShow, which syncs
 * the session cookie and reloads. Page scripts call back through the @JavascriptInterface methods,
 * exposed as the "Android" object, to set the header, show tips, preview images, open the
 * attachment menu or start downloads. The WebView download listener records the attachment URL and
 * file name, which the attachment menu and the result handler reuse later.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.MyFilePathChooser;
import com.td.lib.OpenFileUseOtherAPP;
import com.td.lib.isAppAvailible;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class documentStatistView extends BaseActivity {
    /**
     * Dialog id built by onCreateDialog: it offers installing an office viewer or downloading the
     * attachment anyway.
     */
    private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	/**
	 * Request code for downloadprogress; onActivityResult reads the filepath extra that comes back
	 * under it.
	 */
	private static final int FILE_DOWNLOAD_CODE=0;
    /**
     * Request code for the directory chooser; the path it returns is passed to downloadfileToPath.
     */
    private static final int REQUEST_DOWNLOAD_PATH = 6;
	
    public static String FirstFolder="TongDa";
    private static final String ALBUM_PATH = Environment.getExternalStorageDirectory()+ File.separator +FirstFolder+ File.separator;
   
	private LinearLayout loadingLayout ;
	private RelativeLayout titleBar;
	private ImageView loadinggif,loadinghead;
	private AnimationDrawable anim;
	/**
	 * Session id saved at login; it is synced as a cookie before each load of an OA page.
	 */
	private String Psession;
	private String OaUrl;
	private Handler mHandler = new Handler();
	private boolean isbtnrightvisible = false;
	private String title;
	private String rightbtnname;
	private AutoCompleteTextView textUrl;
	String[] urlSuggestions = {"http://www.sina.com","http://www.baidu.com",
			"http://qq.com","www.baidu.com","www.163.com","www.sina.com",
			"www.sohu.com","www.ifeng.com","www.qq.com"
		};
	private TextView textTitle;
	/**
	 * When true, onDownloadStart only records the download instead of handing it to another app;
	 * the attachment dialog sets it back to false on any choice or cancel.
	 */
	private boolean isAttachShow = false;
    private WebView webview;
    private HttpRequest httprequest;
    private SharedPreferences Shared;
    
	private String detail_url;
	//附件部分
    private String attachment_url;
	/**
	 * Name derived by HttpRequest.fileName from the download's URL, Content-Disposition and MIME
	 * type; the download helpers read it together with attachment_url.
	 */
	private String filename;
	private String filemimetype;
	
	private String[] itemstring;

	/**
	 * Path segments appended to detail_url in this order; the defaults give detail_url +
	 * "/type/org/viewType/table".
	 */
	private String statistType = "/type/org";
	private String viewType = "/viewType/table";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.document_statist_view);
		
		// Session and server base saved by the login screen; both are empty strings when absent.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		
		// Gives anim an object before any page starts, because buildHead may call stop on it;
		// onPageStarted replaces it with the loading image's animation.
		anim = new AnimationDrawable();
		
		detail_url = getIntent().getStringExtra("detail_url");
		// The detail_url extra is required. A relative path is resolved against OaUrl, so "/stat"
		// becomes OaUrl + "/stat".
		if (!detail_url.startsWith("http")) {
			detail_url = OaUrl + detail_url;
		}
		
		// InitView must run first, because InitWebView and the page callbacks use the buttons,
		// title and loading views that it looks up.
		InitView();
		InitWebView();
	}
   private  Button btnLeft;
   private  Button btnRight;
    //init view component
    public void InitView(){
    	loadingLayout = (LinearLayout)findViewById(R.id.linearLayout1);
    	titleBar = (RelativeLayout)findViewById(R.id.relativeLayout2);
    	loadinggif = (ImageView)findViewById(R.id.imageView2);
    	loadinghead = (ImageView)findViewById(R.id.loadinghead);
		// The loading overlay and title bar stay hidden until onPageStarted shows them.
		loadingLayout.setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);

		btnLeft = (Button)findViewById(R.id.btnLeft);
		btnRight = (Button)findViewById(R.id.btnRight);
		textTitle = (TextView)findViewById(R.id.textTitle);
		
		btnLeft.setOnClickListener(leftbtnclick);
		btnRight.setOnClickListener(rightbtnclick);
		
		// Tapping the title shows or hides the address box.
		textTitle.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                if(textUrl.getVisibility()==View.VISIBLE)
                    textUrl.setVisibility(View.GONE);
                else
                    textUrl.setVisibility(View.VISIBLE);
            }
        });
		
		textUrl = (AutoCompleteTextView) this.findViewById(R.id.textUrl);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, urlSuggestions);
        textUrl.setAdapter(arrayAdapter);
        textUrl.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent ev) {

                // Enter loads whatever is typed; returning true consumes the key so the text box
                // does not also handle it.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String strUrl = textUrl.getText().toString();
                    Pattern p1 = Pattern
                            .compile("(?:(?!^(http://|https://)).)*");
                    Matcher m1 = p1.matcher(strUrl);
                    if (m1.matches()) {
                        strUrl = "http://" + strUrl;
                    }
                    webview.loadUrl(strUrl);
                    // Moves focus to the page and hides the soft keyboard through the WebView's
                    // window token.
                    webview.requestFocus();

                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(webview.getWindowToken(), 0);

                    return true;
                }
                return false;
            }

        });
        // Picking a suggestion runs the same prefixing and load as the Enter key.
        textUrl.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                String strUrl = textUrl.getText().toString();
                Pattern p1 = Pattern
                        .compile("(?:(?!^(http://|https://)).)*");
                Matcher m1 = p1.matcher(strUrl);
                if (m1.matches()) {
                    strUrl = "http://" + strUrl;
                }
                webview.loadUrl(strUrl);
                webview.requestFocus();

                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(webview.getWindowToken(), 0);
            }});
    }
    
    private String leftbtnfunc;
    private String rightbtnfunc;
    
    @SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void InitWebView(){
    	// Sets the fixed local title and makes the left button close the activity, replacing the
    	// leftbtnclick listener set in InitView.
    	myBuildHead("\u516c\u6587\u67e5\u8be2\u7edf\u8ba1");
    	
    	httprequest = new HttpRequest();
        webview=(WebView) findViewById(R.id.webView1);
        
        WebSettings settings = webview.getSettings();
        settings.setBuiltInZoomControls(true);
    	settings.setUseWideViewPort(true);  //将图片调整到适合webview的大小
    	settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
		settings.setJavaScriptEnabled(true);
		// Exposes this activity's @JavascriptInterface methods to page scripts as window.Android.
		webview.addJavascriptInterface(this, "Android");
		// First load: detail_url with the default type and view segments.
		webviewShow();
    webview.setWebViewClient(new MyWebViewClient());
	webview.setDownloadListener(new MyWebViewDownLoadListener());
    // Each time the page reports a title, the header is reset to the same fixed title and the
    // address box shows the current URL, so page titles are not displayed.
    WebChromeClient wvcc = new WebChromeClient() {  
        @Override  
        public void onReceivedTitle(WebView view, String title) {  
            super.onReceivedTitle(view, title);  
            System.out.println("WebChromeClient------TITLE======="+title);
            textTitle.setText("\u516c\u6587\u67e5\u8be2\u7edf\u8ba1");
            textUrl.setText(view.getUrl());
        }  
    }; 
    webview.setWebChromeClient(wvcc);
    }
    // 头部构建
 	@JavascriptInterface
 	public void buildHead(String jsonheader) {
 		System.out.println("buildHead()-----jsonheader===="+jsonheader);
 		try {
 			JSONObject jsonobject = new JSONObject(jsonheader);
 			JSONObject leftbtn = jsonobject.getJSONObject("left");
 			JSONArray rightbtnarr = jsonobject.optJSONArray("opts");
 			if(rightbtnarr != null && rightbtnarr.length() > 0)
 			{//--右键存在
 				isbtnrightvisible = true;
 				JSONObject rightbtn = rightbtnarr.getJSONObject(0); //--只取第一个右键
 				rightbtnname = rightbtn.getString("n");
 				rightbtnfunc = rightbtn.getString("a");
 			}
 			leftbtnfunc = leftbtn.getString("a");
 			title = jsonobject.getString("title");
 		} catch (JSONException e) {
 			e.printStackTrace();
 			mHandler.post(new Runnable() {
 				@Override
 				public void run() {
 					anim.stop();
 					loadinghead.setVisibility(View.GONE);
 				}
 			});
 			return;
 		}
 		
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
 	
 	//本地构建头部，左键直接关闭页面
 	public void myBuildHead(String title) {

 		System.out.println("LocalBuildHead-----------title=========="+title);

 		btnLeft.setVisibility(View.VISIBLE);
 		textTitle.setVisibility(View.VISIBLE);
 		textTitle.setText(title);
 		
 		btnLeft.setOnClickListener(closeClick);
 	}
 	
 	private View.OnClickListener closeClick=new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 			finish();
 		}
 	};
 	
 	 /**
 	  * Runs the action stored by buildHead through the page's M.page.run; for example, leftbtnfunc
 	  * "back" loads javascript:M.page.run('back'). Before buildHead runs, the null field is
 	  * concatenated as 'null'.
 	  */
 	 private View.OnClickListener leftbtnclick = new View.OnClickListener() {

 		@Override
 		public void onClick(View v) {
 			String jsfunc="javascript:M.page.run('"+leftbtnfunc+"')";
             webview.loadUrl(jsfunc);

 		}
 	};

 	/**
 	 * Same as the left button, but with the action of the first opts entry.
 	 */
 	private View.OnClickListener rightbtnclick = new View.OnClickListener() {

 		@Override
 		public void onClick(View v) {
 			String jsfunc="javascript:M.page.run('"+rightbtnfunc+"')";
             webview.loadUrl(jsfunc);

 		}
 	};
	
	/**
	 * Steps back in page history, or closes the activity when there is no history.
	 */
	public void onGoBack(View view)
	{
		if(webview.canGoBack())
		{
			webview.goBack();
		}
		else
		{
			finish();//--如果不存在，就直接返回
		}
	}
	public void onGoForward(View view)
	{
		if(webview.canGoForward())
		{
			webview.goForward();
		}
	}
	// 返回键处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key walks page history first; only on the first page does it fall through to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void OnBackToMain(View view)
	{
		finish();
	}
	//返回至列表界面
	@JavascriptInterface
	public void backToList()
	{
		finish();
	}
	@JavascriptInterface
	public void showTips(final String tips)
	{
		// Posted to the UI thread because it inflates views. The custom toast spans the top edge,
		// 50 dp down: a density of 2.0 gives a y offset of 100 px.
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				// get the density level of the phone
	    		DisplayMetrics dm = new DisplayMetrics(); 
	    		dm = getResources().getDisplayMetrics();
	    		float density  = dm.density;
	    		// make a view object from resource
	    		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
	    		Toast toast = new Toast(getApplicationContext());
	    		// set toast
	    		toast.setView(toastRoot);
	    		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
	    		tv.setText(tips);
	    		tv.setTextColor(Color.WHITE);
	    		// set the position of the toast
	    		toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0 ,(int)(50*density));
	    		toast.show();
			}
		});
	}
	
	@JavascriptInterface
	public void downloadfile(String url,String filename)
	{
		Intent intent = new Intent(this,downloadprogress.class);
		Bundle extparm = new Bundle();
		// download url, filename
		extparm.putString("url", url);
		extparm.putString("filename", filename);
		intent.putExtras(extparm);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}
	/**
	 * Like downloadfile, but adds the chosen directory as editPath and starts without expecting a
	 * result, so no toast or open follows here. The name sent is the filename field recorded by
	 * the last download event.
	 */
	public void downloadfileToPath(String url,String savePath)
	{
		Intent intent = new Intent(this,downloadprogress.class);
		Bundle extparm = new Bundle();
		// download url, filename
		extparm.putString("url", url);
		extparm.putString("filename", filename);
		extparm.putString("editPath", savePath);
		intent.putExtras(extparm);
		startActivity(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result intent is ignored; an empty filepath means failure, and any other path is
		// announced and opened with an external app.
		if(requestCode == FILE_DOWNLOAD_CODE && data != null)
		{
			String filepath = data.getStringExtra("filepath");
			if(filepath.equals(""))
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			else
			{
				String show = getText(R.string.download_success)+filepath;
				Toast.makeText(this, show, Toast.LENGTH_LONG).show();
				OpenFileUseOtherAPP.openFile(this, filepath);
			}
		}
		else if (requestCode == REQUEST_DOWNLOAD_PATH) {
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			if (data != null) {
				String path = data.getStringExtra("path");
				System.out.println("emailview---onActivity--\u4fdd\u5b58\u8def\u5f84\u4e3a=="+path);
				downloadfileToPath(attachment_url, path);
			}
		 }
	}

	// 附件显示
	@JavascriptInterface
	public void attachshow()
	{
		// Item 0 downloads and opens the attachment when the package named by
		// R.string.packagename_wps is installed; otherwise it asks through DIALOG_OFFICE_DOWNLOAD.
		// Item 1 opens the directory chooser, whose result arrives as REQUEST_DOWNLOAD_PATH.
		final String packagename_wps = getString(R.string.packagename_wps);
		final boolean isavailible = isAppAvailible.isAvilible(this, packagename_wps);
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring,
			 new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						if (isavailible) {
							downloadfile(attachment_url, filename);
						} else {
							showDialog(DIALOG_OFFICE_DOWNLOAD);
						}
						break;
					case 1:
						Intent intent = new Intent();
						Bundle extra = new Bundle();
						// only can choose directory
						extra.putBoolean("isChooseFile", false);
                        extra.putBoolean("isMyWebView", true);
						intent.putExtras(extra);
						intent.setClass(documentStatistView.this, MyFilePathChooser.class);
						startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);
						break;
					default:
						break;
					}
					isAttachShow = false;
				}
			});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				isAttachShow = false;
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:
			final String install = getString(R.string.install);
			final String td_oa = getString(R.string.td_oa);
			final String downloadnow = getString(R.string.downloadnow);
			final String notdownload = getString(R.string.notdownload);
			final String url_olivephone = getString(R.string.url_olivephone);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow, new DialogInterface.OnClickListener() {
					//install
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Uri uri= Uri.parse(url_olivephone);
						Intent it=new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
		        });
			builder.setNegativeButton(notdownload, new DialogInterface.OnClickListener() {
					//download directly
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						downloadfile(attachment_url, filename);
					}
	        	});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
    //图片预览功能实现
	@JavascriptInterface
	public void ShowPic(String picurl,String filename)
	{
		//创建一个新的Activity来放大显示图片
		Intent intent = new Intent(this,imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}
	
	//图形统计页面
	public void OnGragh(View view){
		// Switches to the chart view and keeps the current grouping; with /type/year the URL ends
		// in /type/year/viewType/bar.
		viewType = "/viewType/bar";
		webviewShow();
	}
	
	//二维表格页面
	public void OnForm(View view){
		viewType = "/viewType/table";
		webviewShow();
	}
	
	/**
	 * OnBtnClick1 to OnBtnClick4 group by org, year, type and user respectively, and keep the
	 * current view type.
	 */
	public void OnBtnClick1(View view){
		statistType = "/type/org";
		webviewShow();
	}
	
	public void OnBtnClick2(View view){
		statistType = "/type/year";
		webviewShow();
	}
	
	public void OnBtnClick3(View view){
		statistType = "/type/type";
		webviewShow();
	}
	
	public void OnBtnClick4(View view){
		statistType = "/type/user";
		webviewShow();
	}
	
	private void webviewShow(){
		// The cookie is synced for this exact URL before loadUrl, so the request carries the
		// session.
		String url = detail_url+statistType+viewType;
		httprequest.synCookies(this, url, Psession);
        webview.loadUrl(url);
	}
    
	public class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {//重写看url加载什么程序
			// Every link is loaded inside this WebView. The session cookie is synced only when the
			// link's host equals OaUrl's host, ignoring case; a link with no host skips the sync.
			String host = Uri.parse(url).getHost();
			if (host != null && host.equalsIgnoreCase(Uri.parse(OaUrl).getHost()))
				httprequest.synCookies(documentStatistView.this, url, Psession);
			view.loadUrl(url);
			Log.v("url", url);
			return true;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();// Android默认的处理方式
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			//加载网页时隐藏网页，显示加载动画
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			
			// anim is rebound to the loading image's background on each start, so the stop calls
			// in onPageFinished and buildHead act on the visible animation. Calling stop before
			// start restarts it from the first frame.
			anim =(AnimationDrawable)loadinggif.getBackground();
	       			
			anim.stop();
			anim.start(); 
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			//页面finish后 将进度条隐藏；
			anim.stop();
			// The title bar made visible in onPageStarted stays shown.
			loadingLayout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);

		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}
	
	//--监听webive的下载动作
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,long contentLength) {
			
			// Every download is recorded for the attachment menu. Unless isAttachShow is set, the
			// URL is also handed to whichever app handles ACTION_VIEW for it.
			attachment_url = url;
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);
			filemimetype = mimetype;
			if(!isAttachShow)//不是附件显示
			{
				//--使用系统的 能处理的软件处理
				Uri uri= Uri.parse(url);
				Intent it=new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);   
			}
		}
	}
}
