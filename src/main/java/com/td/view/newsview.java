/*
 * An Activity that shows the page named by the "detail_url" extra in a WebView and exposes itself
 * to that page's JavaScript as "Android", so the page can build a native title bar, show toasts,
 * open pictures, start downloads or close the screen. Links on the page's own host stay in the
 * WebView and have the stored Psession passed to HttpRequest.synCookies before loading. Other
 * links are handed to outside apps. A download started by the WebView opens a chooser: download
 * now, or pick a folder through DownloadPathDialog first. Both paths end in onActivityResult,
 * which opens the saved file. The title-bar buttons call back into the page through M.page.run,
 * using the action strings that buildHead stored.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
import android.view.LayoutInflater;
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
import com.td.lib.DownloadPathDialog;
import com.td.lib.HttpRequest;
import com.td.lib.isAppAvailible;
import com.td.utils.OpenAlreadyDownloadFileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class newsview extends BaseActivity 
{
	/*下载文件*/
	private final static int FILE_DOWNLOAD_CODE = 0;
	private WebView webview;
	private LinearLayout loadingLayout;
	/**
	 * Shared by all loading animations. onPageStarted points it at loadinggif and the right-button
	 * click points it at loadinghead, so whichever was set last is the one that buildHead and
	 * onPageFinished stop.
	 */
	private AnimationDrawable anim;
	private SharedPreferences Shared;
	/**
	 * Session value read from the "login" preferences in onCreate; it is empty if none was stored.
	 */
	private String Psession;
	private ImageView loadinggif;
	private ImageView loadinghead;
	private RelativeLayout titleBar;
	/**
	 * Number of entries in the header's "opts" array. The right button swaps itself for the
	 * spinner only when this is exactly 1.
	 */
	private int jsonrightsize;		//json面板数量
	/*html自定义按钮*/
	private Button btnLeft;								
	private Button btnRight;
	private String leftbtnfunc;
	private String rightbtnfunc;
	private TextView textTitle;
	private String leftbtnname;
	private String rightbtnname;
	private String title;
	/**
	 * Created while the activity is constructed on the main thread, so posted Runnables run there.
	 * JavascriptInterface methods are not called on that thread, so their UI work is posted
	 * through this Handler.
	 */
	private Handler mHandler=new	Handler();  
	private HttpRequest httprequest;
	/**
	 * Set only in buildHead when "opts" is non-empty; nothing shown here clears it.
	 */
	private boolean isbtnrightvisible = false;
	private String attachment_url;
	/**
	 * Guards against stacking chooser dialogs. It is set when attachshow opens one, and cleared
	 * when an item is picked or the dialog is cancelled.
	 */
	private boolean isAttachShow = false;
	private String[] itemstring;
	/**
	 * Text after the last dot of the file name; for example "report.docx" gives "docx". With no
	 * dot, lastIndexOf returns -1, so the whole name is kept.
	 */
	public String fileExtension;
	private String filename;
	private String filemimetype;
	/**
	 * Host of detail_url, or null when the extra is absent. In that case isPageHost rejects every
	 * URL.
	 */
	private String pageHost;
	/* request codes */
	
	private final static int DIALOG_OFFICE_DOWNLOAD = 1;
	//修改保存路径
	
    private final static int REQUEST_DOWNLOAD_PATH=6;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsview);
		// Psession must be read before InitWebView, because the first cookie sync happens there.
		Shared=getSharedPreferences("login",Context.MODE_PRIVATE);	
		Psession=Shared.getString("Psession", "");	
		InitView();
		InitWebView();
	}
	public void InitView()
	{
		loadingLayout=(LinearLayout)findViewById(R.id.linearLayout1);
		titleBar=(RelativeLayout)findViewById(R.id.relativeLayout2);
		loadinggif=(ImageView)findViewById(R.id.imageView2);
		loadinghead=(ImageView)findViewById(R.id.loadinghead);
		// The loading block and title bar stay hidden until the first page starts loading.
		loadingLayout.setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);
		btnLeft=(Button)findViewById(R.id.btnLeft);
		btnRight=(Button)findViewById(R.id.btnRight);
		textTitle=(TextView)findViewById(R.id.textTitle);
		btnLeft.setOnClickListener(leftbtnclick);
		btnRight.setOnClickListener(rightbtnclick);
	}
	@SuppressLint("SetJavaScriptEnabled")
	public void InitWebView()
	{
		httprequest=new HttpRequest();
		String detail_url;		
		detail_url=getIntent().getStringExtra("detail_url");
		pageHost = detail_url != null ? Uri.parse(detail_url).getHost() : null;
		// This local instance only does the first cookie sync; later syncs in
		// shouldOverrideUrlLoading use the field created above.
		HttpRequest httprequest =new HttpRequest();
		webview=(WebView)findViewById(R.id.webView1);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);					//设置显示缩放按钮(WebView的。)
		webview.getSettings().setJavaScriptEnabled(true);			
		// Makes every @JavascriptInterface method of this activity callable from the page as
		// Android.methodName(...).
		webview.addJavascriptInterface(this, "Android");
		// Cookies are synced before loadUrl so that the first request already carries the session.
		httprequest.synCookies(this, detail_url, Psession);
		webview.loadUrl(detail_url);			
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());		//为WebView设置下载监听器
	}
	private class MyWebViewDownLoadListener implements DownloadListener 
	{
        @Override
        public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) 
        {
    		attachment_url = url;
    		// Remembered so the chooser dialog can later download this URL with this name.
    		filename = HttpRequest.fileName(url, contentDisposition, mimetype);
    		if (!TextUtils.isEmpty(filename))
    		{
    			fileExtension = filename.substring(filename.lastIndexOf(".")+1,filename.length());
    		} else
    		{
    			Log.e(tag,"filename is empty");
    		}
    		filemimetype = mimetype;
    		// Further download events are ignored while a chooser is already open.
    		if (!isAttachShow)
    		{
    			attachshow();
    		}
        }
    }
	public class MyWebViewClient extends WebViewClient
	{
		@Override  
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{		
			// Any URL not on the original host with an http or https scheme goes to the system,
			// including tel: or mailto: links.
			if (!isPageHost(url))
			{
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e)
				{
					Log.e(tag, "no activity for " + url);
				}
				// Returning true stops the WebView from loading the outside URL itself, even when
				// no app could handle it.
				return true;
			}
			httprequest.synCookies(newsview.this, url, Psession);
			view.loadUrl(url);
			Log.v("url", url);
		return true; 
		}
		@Override
		@SuppressLint("NewApi")
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// Any certificate error aborts the load instead of proceeding.
			handler.cancel();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	        super.onPageStarted(view, url, favicon);
	        // The page is hidden while it loads; the title bar is shown so the spinner sits
	        // beneath it.
	        webview.setVisibility(View.GONE); 
	        loadinggif.setVisibility(View.VISIBLE);
	        loadingLayout.setVisibility(View.VISIBLE);
	        titleBar.setVisibility(View.VISIBLE);
	        anim = (AnimationDrawable) loadinggif.getBackground();
			// Stopping before starting restarts the frame animation from its first frame.
			anim.stop();
			anim.start();
	    }
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// This stops whichever animation anim holds, which may be the title-bar spinner
			// started by the right button.
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE); 
		}
		@Override
		public void onLoadResource(WebView view, String url)
		{
			super.onLoadResource(view, url);
		}		
	}
	private boolean isPageHost(String url)
	{
		if (url == null || pageHost == null)
		{
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& pageHost.equalsIgnoreCase(uri.getHost());
	}
	@JavascriptInterface
	public void buildHead(String jsonheader)
	{
		try 
		{
			// Expected shape:
			// {"title":t,"left":{"n":name,"a":action},"opts":[{"n":name,"a":action},...]}. Only
			// the first option is used. A missing "left" or "title" throws here, before any button
			// is shown.
			JSONObject jsonobject=new JSONObject(jsonheader);
			JSONObject leftbtn=jsonobject.getJSONObject("left");
			JSONArray rightbtnarr=jsonobject.optJSONArray("opts");
			if(rightbtnarr != null && rightbtnarr.length() > 0)
			{
				isbtnrightvisible=true;
				jsonrightsize=rightbtnarr.length();
				JSONObject rightbtn=rightbtnarr.getJSONObject(0);
				rightbtnname=rightbtn.getString("n");
				rightbtnfunc=rightbtn.getString("a");
			}
			leftbtnname=leftbtn.getString("n");
			leftbtnfunc=leftbtn.getString("a");
			title=jsonobject.getString("title");
		} catch (JSONException e) 
		{
			e.printStackTrace();
			// On a parse failure the spinner is still stopped and hidden, so the header does not
			// stay in a loading state.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					anim.stop();
					loadinghead.setVisibility(View.GONE);
				}
			});
			return;
		}
		mHandler.post(new	Runnable()
		{
			@Override
			public void run()
			{
				anim.stop();
				loadinghead.setVisibility(View.GONE);
				btnLeft.setVisibility(View.VISIBLE);
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(title);
				if(isbtnrightvisible == true)
				{
					btnRight.setVisibility(View.VISIBLE);
					btnRight.setText(rightbtnname);
				}
			}
		});
	}
	private View.OnClickListener leftbtnclick=new View.OnClickListener() {	
		@Override
		public void onClick(View v) 
		{
			// The action string is placed inside single quotes in a javascript: URL, and loading
			// that URL runs M.page.run in the current page.
			String jsfunc="javascript:M.page.run('"+leftbtnfunc+"')";
			webview.loadUrl(jsfunc);
		}
	};
	private View.OnClickListener rightbtnclick=new View.OnClickListener() {	
		@Override
		public void onClick(View v) 
		{
			if(jsonrightsize == 1)
			{
				// With a single option, the button is replaced by a spinner until the page calls
				// buildHead again, which hides the spinner.
				loadinghead.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.GONE);
				anim = (AnimationDrawable) loadinghead.getBackground();
				anim.stop();
				anim.start();
			}
			String jsfunc="javascript:M.page.run('"+rightbtnfunc+"')";
			webview.loadUrl(jsfunc);
		}
	};
	/**
	 * Takes a View so that it matches the signature used by android:onClick handlers in layout
	 * XML.
	 */
	public void OnBackToMain(View view)
	{
		finish();
	}
	@JavascriptInterface
	public void backToList()
	{
		finish();
	}	
	@JavascriptInterface
	public void showTips(final String tips)
	{
		mHandler.post(new	Runnable()
		{
			@Override
			public void run()
			{
				@SuppressWarnings("unused")
				DisplayMetrics dm = new DisplayMetrics();
				DisplayMetrics metrics=getResources().getDisplayMetrics();
				Float sc = metrics.density;		
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast, null);
				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);
				TextView tv=(TextView)layout.findViewById(R.id.toastinfo);
				tv.setText(tips);
				tv.setTextColor(Color.WHITE);
				int x=0;
				// The vertical offset is 50 dp converted to pixels; at density 2.0 the toast sits
				// 100 px below the top.
				int y=(int)(50*sc);
				toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, x, y);
				toast.show();
			}
		});
	}
	@JavascriptInterface
	public  void downloadfile(String url,String filename)
	{
    	// The result comes back to onActivityResult under FILE_DOWNLOAD_CODE.
    	Intent intent = new Intent(newsview.this,downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		startActivityForResult(intent,FILE_DOWNLOAD_CODE);
	}
	public void downloadfileToPath(String url, String savePath) 
	{
    	Intent intent = new Intent(this,downloadprogress.class);
		intent.putExtra("url", url);
		// Uses the filename field from the last WebView download event, not a parameter; editPath
		// carries the chosen folder.
		intent.putExtra("filename", filename);
		intent.putExtra("editPath", savePath);
		startActivityForResult(intent,FILE_DOWNLOAD_CODE);
	}	
	/**
	 * 处理下载结果与保存路径选择
	 */
	@Override
	@SuppressLint("ShowToast")
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == FILE_DOWNLOAD_CODE && data != null)
		{
			String filepath = data.getStringExtra("filepath");
			// An empty path means the download failed. Otherwise the file is opened using
			// fileExtension from the last WebView download event, not from this result.
			if(filepath.equals(""))
			{
				Toast.makeText(this,R.string.download_failed,Toast.LENGTH_LONG).show();
			} else 
			{
				OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context, fileExtension, filepath);
			}
		}  else if(requestCode == REQUEST_DOWNLOAD_PATH)
		{
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			// Only this result code carries "resultPath"; any other result, such as backing out,
			// starts no download.
			if (resultCode == DownloadPathDialog.DOWNLOADPATHDIALOG_RESULT_CODE)
			{
				String   path = data.getStringExtra("resultPath");
				System.out.println("emailview---onActivity--保存路径为=="+path);

				downloadfileToPath(attachment_url, path);
			}
		}
	}
	public void attachshow()
	{
		// Set before the dialog is built so that download events arriving meanwhile skip
		// attachshow.
		isAttachShow = true;
		String packegename = "com.olivephone.edit";
		@SuppressWarnings("unused")
		boolean isolive = isAppAvailible.isAvilible(this, packegename);
		itemstring = this.getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee=getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(attachweb_tosee);
        builder.setItems(itemstring, new DialogInterface.OnClickListener() 
        {
        	@Override
            public void onClick(DialogInterface dialog, int which) 
        	{
				// which is the index into the itemstring array: 0 downloads at once, and 1 asks
				// for a folder first and continues in onActivityResult.
				switch (which) 
				{
        		case 0:
        			downloadfile(attachment_url,filename);
        	        break;
        		case 1:
        			Intent intent= new Intent();
					//指明文件夹目录			
					intent.setDataAndType(Uri.fromFile(new File("/sdcard/TongDa")), "*/*");
					intent.setClass(newsview.this, DownloadPathDialog.class);
					startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);				
        			break;
				}
				// Reached for every item, including any beyond index 1, so the next download can
				// show the chooser again.
				isAttachShow = false;
            }
        });
        // Without this, dismissing with back or an outside tap would leave isAttachShow true and
        // block every later chooser.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				isAttachShow = false;
			}
		});
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.create().show();
	}
	@Override    
	protected Dialog onCreateDialog(int id) 
	{    
		Dialog dialog = null;

		switch(id) 
		{	
		case DIALOG_OFFICE_DOWNLOAD:
			String install = getString(R.string.install);		//OA是否安装
			String td_oa = getString(R.string.td_oa);
			String downloadnow = getString(R.string.downloadnow);
			String notdownload = getString(R.string.notdownload);
			final String url_olivephone = getString(R.string.url_olivephone);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  			
			builder.setMessage(install);
			builder.setTitle(td_oa);   			    
			builder.setPositiveButton(downloadnow, new DialogInterface.OnClickListener() 
			{
				@Override    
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
				@Override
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
	@JavascriptInterface
	public void ShowPic(String picurl,String filename)
	{
		Intent intent=new Intent(this,imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}	
	/**
	 * Log tag, set to the simple class name when the instance is constructed.
	 */
	public String tag=newsview.class.getSimpleName();
}
