/*
 * Hosts a workflow detail page in a WebView and bridges it to native Android UI. onCreate reads
 * the stored session and server address. InitView hides the loading and title bars, and
 * InitWebView syncs cookies and loads the "detail_url" extra, with this activity exposed to page
 * scripts as "Android". The page calls back through the @JavascriptInterface methods to build the
 * title bar, show tips, open pictures, pick dates or capture signatures, and answers go back by
 * loading "javascript:" URLs. Attachments go through a choice dialog and a download activity, and
 * onActivityResult routes each returned result by its request code, using fields such as
 * attachment_url, filename and data_id saved when the request started.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.MyFilePathChooser;
import com.td.lib.OpenFileUseOtherAPP;
import com.td.lib.isAppAvailible;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class work_flowview extends BaseActivity{
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they must stay
	 * distinct or results land in the wrong branch.
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;
	private static final int WRITESIGNATURE_REQUEST_CODE = 2;
	private static final int REQUEST_DOWNLOAD_PATH = 6;
	
	/**
	 * Dialog id that onCreateDialog turns into the install prompt.
	 */
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;
	
	private WebView webview;
	private LinearLayout loadingLayout;
	private RelativeLayout titleBar;
	private ImageView loadinggif ;
	private ImageView loadinghead;
	
	private Button btnLeft;
	private Button btnRight;
	private TextView textTitle;
	
	/**
	 * Labels and page-script function names filled by buildHead from the header JSON and read by
	 * the button listeners.
	 */
	private String leftbtnname;
	private String leftbtnfunc;
	private String rightbtnname;
	private String rightbtnfunc;
	private String title;
	/**
	 * Number of entries in the header's "opts" array, set only when that array is non-empty.
	 */
	private int jsonrightsize;//可用于菜单数量
	
	private AnimationDrawable anim;
	private SharedPreferences Shared;
	/**
	 * Session string from the "login" preferences, used for cookie sync and passed to the download
	 * activity; it is an empty string if nothing was stored.
	 */
	private String Psession;
	private String OaUrl;
	private HttpRequest httprequest;
	/**
	 * Set by the download listener and read later, when the user picks an attachment option or
	 * when a chosen folder comes back.
	 */
	private String attachment_url;
	private String filemimetype;
	private String filename;
	private Handler mHandler = new Handler();
	private boolean isbtnrightvisible = false;
	/**
	 * Keeps repeated download callbacks from stacking dialogs; cleared on item click or cancel.
	 */
	private boolean isAttachShow = false;//判断文件附件浮层是否弹出
	/**
	 * Saved before starting the signature or date picker so the result can name the right form
	 * field in the script call.
	 */
	private String form_id;//存取表单data
	private String data_id;
	private String item_id;
	private String[] itemstring;//为AlertDialog提供的附件选项
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_flowview);
		System.out.println("work_flowview----onCreate()");
		
		// Must run before InitWebView, which needs Psession for cookie sync before the first load.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		
		InitView();
		InitWebView();
	}
	
	public void InitView(){
		loadingLayout = (LinearLayout)findViewById(R.id.linearLayout1);
		titleBar = (RelativeLayout)findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView)findViewById(R.id.imageView2);
		loadinghead = (ImageView)findViewById(R.id.loadinghead);
		
		// Both bars stay hidden until onPageStarted shows them.
		loadingLayout.setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);
		
		btnLeft = (Button)findViewById(R.id.btnLeft);
		btnRight = (Button)findViewById(R.id.btnRight);
		textTitle = (TextView)findViewById(R.id.textTitle);
		
		btnLeft.setOnClickListener(leftbtnclick);
		btnRight.setOnClickListener(rightbtnclick);
		 
	}
	
	//点击时执行定制的左按钮js方法，返回到上个页面	
	private View.OnClickListener leftbtnclick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Asks the page to run its own handler named by the "a" value of "left"; before
			// buildHead has run the field is null and Java string concatenation inserts the text
			// null.
			String jsfunc = "javascript:M.page.run('"+leftbtnfunc+"')";
			webview.loadUrl(jsfunc);
			
		}
	};
	
	//点击时执行定制的右按钮js方法，显示菜单	
	private View.OnClickListener rightbtnclick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String jsfunc = "javascript:M.page.run('"+rightbtnfunc+"')";
			webview.loadUrl(jsfunc);
			System.out.println("session=========="+Psession);
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	public void InitWebView(){
		String detail_url = getIntent().getStringExtra("detail_url");
		System.out.println("work_flowview---detail_url===" + detail_url);
		
		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setJavaScriptEnabled(true);//允许执行js
		// Methods marked @JavascriptInterface become callable from page scripts as
		// Android.name(...); they run off the UI thread, which is why they post UI work to
		// mHandler.
		webview.addJavascriptInterface(this, "Android");//为js提供一个方法名为“Android”的接口，指向本acvity
		httprequest =new HttpRequest();
		// Cookies are synced before loadUrl so the first request already carries the session.
		httprequest.synCookies(this, detail_url, Psession);
		webview.loadUrl(detail_url);
		// MyWebViewClient keeps server links inside this WebView and hands other links to outside
		// apps.
		webview.setWebViewClient(new MyWebViewClient());//将所有的链接定位在本webview，用于网页内切换
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		webview.setWebChromeClient(new MyWebChromeClient());
	}
	
	//判断链接是否属于OA服务器或当前详情页所在主机
	private boolean isOaHost(String url) {
		// Matches hosts case-insensitively against the server address and the detail_url host, so
		// "A.Host" equals "a.host"; a null URL or one without an authority, such as "about:blank",
		// gives a null host and returns false.
		String host = hostOf(url);
		if (host == null) {
			return false;
		}
		return host.equalsIgnoreCase(hostOf(httprequest.getDetailAddress(OaUrl)))
				|| host.equalsIgnoreCase(hostOf(getIntent().getStringExtra("detail_url")));
	}
	
	private static String hostOf(String url) {
		return url == null ? null : Uri.parse(url).getHost();
	}
	
	//android加载页面后回调，json字符串作为参数传递回android构建头部,
	//Cannot call Java from a different JS thread,所以要用handler才能执行java代码，改变ui
	//java传递到js的参数可直接在加“javascript:”之后构成js函数格式传递，但是字符串格式要改成“‘’”.
	//或者用’'字符串，并在js函数的参数位置上加引号也可.
	//改用json，easy！
	@JavascriptInterface
	public void buildHead(String jsonheader){
		try {
			// Expected shape:
			// {"title":..,"left":{"n":label,"a":func},"opts":[{"n":..,"a":..},..]}; a missing
			// "left", "title", "n" or "a" throws and goes to the catch, while "opts" may be
			// absent.
			JSONObject jsonobject = new JSONObject(jsonheader);
			JSONObject leftbtn = jsonobject.getJSONObject("left");
			JSONArray rightbtnarr = jsonobject.optJSONArray("opts");
			System.out.println("work_flowview--------rightbunarr====" + rightbtnarr);
			if(rightbtnarr != null && rightbtnarr.length() > 0){
				isbtnrightvisible = true;							//右按钮显示标识为true
				jsonrightsize = rightbtnarr.length();
				// Only the first option is shown on the button; later entries are just counted in
				// jsonrightsize.
				JSONObject rightbtn = rightbtnarr.getJSONObject(0);		//考虑到右按钮可能除实际显示外还有可点击的其他菜单内容，因此取第一个按钮（实际显示的内容）
				rightbtnname = rightbtn.getString("n");
				rightbtnfunc = rightbtn.getString("a");
			}else{
				isbtnrightvisible = false;
			}
			leftbtnname = leftbtn.getString("n");
			leftbtnfunc = leftbtn.getString("a");
			title = jsonobject.getString("title");
		} catch (JSONException e1) {
			e1.printStackTrace();
			// On bad JSON the loading header is still hidden, but the buttons and title are left
			// as they were.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					anim.stop();
					loadinghead.setVisibility(View.GONE);
				}
			});
			return;
		}
		// View changes are posted to the main thread because this bridge method is called on a
		// script thread.
		mHandler.post(new Runnable()
        {
			@Override
			public void run() {
				anim.stop();
				loadinghead.setVisibility(View.GONE);
				btnLeft.setVisibility(View.VISIBLE);
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(title);
				if(isbtnrightvisible){
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(rightbtnname);
				}
				else
				btnRight.setVisibility(View.GONE);
			}
        });
	}

	/* 返回键事件。  */
	public void OnBackToMain(View view){
	    finish();
	}
	/* 强制程序返回到界面是调用此方法  */
	@JavascriptInterface
	public void backToList(){
	    finish();
	}
	@JavascriptInterface
	public void showTips(String tips){
		// Copied into a final local so the anonymous Runnable can use it.
		final String strtips = tips;
		mHandler.post(new Runnable()
        {
			@Override
			public void run() {
			DisplayMetrics metric = new DisplayMetrics();
	        float density = getResources().getDisplayMetrics().density;  // 屏幕密度（0.75 / 1.0 / 1.5
			View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);  
			Toast toast = new Toast(getApplicationContext());  
			toast.setView(toastRoot);  
			TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);  
			tv.setText(strtips);
			tv.setTextColor(Color.WHITE);  
			// Places the toast across the top, 50 dp down: at density 1.5 that is (int)(50*1.5) =
			// 75 pixels.
			toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)(50 * density));
			toast.show();  
			}
        });
	} 
	//设置webview支持javascript交互
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// The alert text is echoed as a short toast before the default handling runs.
			Toast.makeText(getApplicationContext(), message , Toast.LENGTH_SHORT).show();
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
		//设置进度条
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView reports 0 to 100 while the window progress range is 0 to 10000, so 45
			// becomes 4500.
			work_flowview.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
			super.onProgressChanged(view, newProgress);		}
	}
	//覆写页面加载监听事件
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Before each server link the session cookie is synced again and the link loads here;
			// other links open in a viewer app, and if none exists the exception is printed and
			// nothing happens. Returning true stops the WebView from loading the URL a second
			// time.
			if (isOaHost(url)) {
				httprequest.synCookies(work_flowview.this, url, Psession);
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the request, so such pages never load.
			handler.cancel();
		}
		public void onPageStarted(WebView view, String url, Bitmap favicon) {            //显示加载动画
			super.onPageStarted(view, url, favicon);
			// Each navigation hides the page and shows the loading bars until onPageFinished; anim
			// is first assigned here and later used by buildHead and onPageFinished.
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			anim = (AnimationDrawable) loadinggif.getBackground();
			// Stopping before starting restarts the frame animation from its first frame.
			anim.stop();
			anim.start();
		}
		public void onPageFinished(WebView view, String url) {            //隐藏加载动画，显示页面
			super.onPageFinished(view, url);
			webview.requestFocus();      //更改webview加载时的焦点
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}
		@Override
		public void onLoadResource(WebView view, String url) {
			// Subresources from the server hosts also get a cookie sync so they carry the session.
			super.onLoadResource(view, url);
			if (isOaHost(url)) {
				httprequest.synCookies(work_flowview.this, url, Psession);
			}
		}
	}
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			attachment_url = url;
			System.out.println("work_flowview---attachment_url===="+attachment_url);
			// HttpRequest.fileName builds the name from the URL, content disposition and MIME
			// type; the values wait in fields until the user chooses an option.
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);
			filemimetype = mimetype;
			System.out.println("work_flowview-----filename====="+filename);
			if (!isAttachShow) {
				attachshow();
			}
		}
	}
	
	@JavascriptInterface
	public void downloadfile(String url,String filename){
		// Hands the URL, name and session cookie to the download activity; its "filepath" result
		// is handled under FILE_DOWNLOAD_CODE.
		Intent intent = new Intent (this,downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("cookie", Psession);
		startActivityForResult(intent,FILE_DOWNLOAD_CODE);
	}
	
	//在有第二个intent传参时调用
	public void downloadfileToPath(String url,String savePath){
		// Unlike downloadfile, it adds no cookie extra and takes the file name from the field set
		// by the download listener, plus the chosen folder as "editPath".
		Intent intent = new Intent(this,downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("editPath", savePath);
		startActivityForResult(intent,FILE_DOWNLOAD_CODE);
	}
	
	//设置获得返回值的界面
	@Override
	@SuppressLint("ShowToast") 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent, such as when the download activity returns without data, is ignored; an
		// empty "filepath" shows the failure toast, any other path is announced and opened in an
		// outside app.
		if(requestCode == FILE_DOWNLOAD_CODE && data != null){
			String filepath = data.getStringExtra("filepath");
			if(filepath.equals("")){
				Toast.makeText(work_flowview.this,R.string.download_failed, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(work_flowview.this,getText(R.string.download_success)+filepath,Toast.LENGTH_LONG).show();
				OpenFileUseOtherAPP.openFile(this, filepath);	
			}
		}else if (requestCode == WRITESIGNATURE_REQUEST_CODE) {
			if (resultCode == WRITESIGNATURE_REQUEST_CODE
					|| resultCode == WRITESIGNATURE_REQUEST_CODE) {
				// Tells the page to load the new signature image for the saved form, record and
				// item ids, then reloads the page.
				String jsstr = "javascript:Forms.loadImage('" + form_id + "','"
						+ data_id + "','" + item_id + "')";
				webview.loadUrl(jsstr);
				webview.reload();
			}
		}else if(requestCode == REQUEST_DOWNLOAD_PATH){
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			// A null intent means no folder was chosen, so nothing is downloaded.
			if(data != null){
				String path = data.getStringExtra("path");
				System.out.println("emailview---onActivity--保存路径为=="+path);
				downloadfileToPath(attachment_url, path);
			}			
		} 
	}
	
	//弹出菜单显示附件选项
	public void attachshow() {
		// Set first so download callbacks that arrive while the dialog is up do not open another.
		isAttachShow = true;
		isAppAvailible.isAvilible(this, "com.olivephone.edit");
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 downloads at once after replacing colons, so "a:b.doc" becomes
						// "a-b.doc"; item 1 opens the folder chooser, whose path returns as
						// REQUEST_DOWNLOAD_PATH and then calls downloadfileToPath.
						switch (which) {
						case 0:            //直接查看
							filename = filename.replace(':', '-');		//解决Android手机无法保存文件名中含有冒号的文件
							downloadfile(attachment_url, filename);
							break;
						case 1:			   //先选择保存路径，再下载
							Intent intent = new Intent();
							intent.putExtra("isChooseFile", false);
							intent.setClass(work_flowview.this, MyFilePathChooser.class);
							work_flowview.this.startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);
							break;
						}
						isAttachShow = false;
					}
				});
		// Dismissing the dialog with back clears the flag too, so the next attachment can open it.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				isAttachShow = false;
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}	
	
	@Override
    protected Dialog onCreateDialog(int id) {
   
    // Only DIALOG_OFFICE_DOWNLOAD builds a dialog; any other id returns null.
    Dialog dialog=null;
    switch(id)  
    {  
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
					   // The positive button opens the URL from the url_olivephone string resource
					   // in a viewer app.
					   Uri uri = Uri.parse(url_olivephone);
					   Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					   startActivity(intent);
				   }
	   	});
	   	builder.setNegativeButton(notdownload, 
	   			new DialogInterface.OnClickListener() {
			   		public void onClick(DialogInterface dialog, int which) {
			   			dialog.dismiss();
			   			return;
			   		}
			});
			dialog=builder.create();
			break;
    }
		return dialog;
    }
		//展示照片
		@JavascriptInterface
		public void ShowPic(String picurl, String filename) {
			// Opens the picture viewer with the URL and name exactly as the page passed them.
			Intent intent = new Intent(work_flowview.this, imageview.class);
			intent.putExtra("picurl", picurl);
			intent.putExtra("filename", filename);
			startActivity(intent);
		}
		
		@JavascriptInterface
		public void mobileSelectDate(String data_id,String date_type) {
			// Stored so the date callbacks can tell the page which field to fill; "date" opens a
			// date-only picker, any other type opens the date and time picker.
			this.data_id = data_id;
			if(date_type.equals("date")){
			    showEditCalendarDialog();
			}else{
			    showEditCalendarTimeDialog();
			}
		}
		
		//展示签名或者签章图片
		@JavascriptInterface
		public void ShowSignature(String picurl) {
			// picurl is a path relative to the server, appended to the address derived from OaUrl.
			String host_url = httprequest.getDetailAddress(OaUrl);
			Intent intent = new Intent(work_flowview.this,
					signatureview.class);
			intent.putExtra("picurl", host_url + picurl);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.alpha_scale_rotate0,
					R.anim.my_alpha_action);
		}
		
		//签名或者签章
		@JavascriptInterface
		public void WriteSignature(String form_id, String data_id,String item_id,String bind_data) {
			// Saved for onActivityResult, which uses them to ask the page to reload the signature
			// image.
			this.form_id = form_id;
			this.data_id = data_id;
			this.item_id = item_id;
			Intent intent;
			String model = Build.MODEL;
			System.out.println(" --------------"+model+"---"+model.indexOf("EBEN"));
			// Devices whose model name contains "EBEN" get DocumentScrawlDialog; all others get
			// write_signature. Both get the same extras and request code.
			if(model.indexOf("EBEN") != -1){
				intent = new Intent(work_flowview.this,DocumentScrawlDialog.class);
			}else{
				intent = new Intent(work_flowview.this,write_signature.class);
			}
			intent.putExtra("form_id", form_id);
			intent.putExtra("data_id", data_id);
			intent.putExtra("item_id", item_id);
			intent.putExtra("bind_data", bind_data);
			intent.putExtra("type", "sign");
			this.startActivityForResult(intent, WRITESIGNATURE_REQUEST_CODE);
			this.overridePendingTransition(R.anim.alpha_scale_rotate1, R.anim.my_alpha_action);
		}
		
		private void showEditCalendarDialog() {
			// The picker starts on today's date in the device's default time zone.
			Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);
	 
	        DatePickerDialog date = new DatePickerDialog(work_flowview.this,
	                new DatePickerDialog.OnDateSetListener() {
	                    public void onDateSet(DatePicker view, int year,
	                            int monthOfYear, int dayOfMonth) {
	                    	// DatePicker months count from 0, so monthOfYear 2 and dayOfMonth 5
	                    	// become "03" and "05", giving year-03-05.
	                    	String sMonth = monthOfYear+1<10 ? "0"+String.valueOf(monthOfYear+1) : String.valueOf(monthOfYear+1);
	                    	String sDay = dayOfMonth<10 ? "0"+String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);
	                    	String date = year+"-"+sMonth+"-"+sDay;
	                    	// The date goes to the page field named by the data_id saved in
	                    	// mobileSelectDate.
	                    	String jsfunc = "javascript:M.page.setDate('" + data_id + "','" + date + "')";
							webview.loadUrl(jsfunc);
	                    }
	                }, year, month, day);
	        date.show();
		}
		
		private void showEditCalendarTimeDialog()
        { 
            // Builds one dialog holding both pickers and sends "yyyy-MM-dd HH:mm" text to the page
            // on confirm.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(this,R.layout.date_time_picker, null); 
            final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
            final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
            builder.setView(view);              
            Calendar cal = Calendar.getInstance();            
            cal.setTimeInMillis(System.currentTimeMillis());            
            datePicker.init(cal.get(Calendar.YEAR) , cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH), null);  
            // 24-hour view matches the HH format used below, so hour 9 and minute 7 give "09:07".
            timePicker.setIs24HourView(true);  
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));  
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));            
             
            builder.setTitle("选择具体时间:");//设置标题  
            builder.setPositiveButton("确  定",new DialogInterface.OnClickListener(){  
                public void onClick(DialogInterface dialog, int which) {  
                // Clearing focus commits any value still being typed into a picker field before it
                // is read.
                datePicker.clearFocus();  
                timePicker.clearFocus(); 
                StringBuffer datetime = new StringBuffer();  
                datetime.append(String.format("%d-%02d-%02d", datePicker.getYear(),  
                        datePicker.getMonth() + 1, datePicker.getDayOfMonth()));  
                datetime.append(" ");  
                datetime.append(String.format("%02d:%02d", timePicker.getCurrentHour(),  
                        timePicker.getCurrentMinute()));  
                System.out.println("datetime==------------==============" + datetime);
                
                String jsfunc = "javascript:M.page.setDate('" + data_id + "','" + datetime + "')";
				webview.loadUrl(jsfunc);
				
                // The page gets the value before the dialog closes; there is no negative button,
                // so back simply dismisses it without calling the page.
                dialog.cancel();  
                }  
            });  
             
             
            builder.create().show();  
        }
}
