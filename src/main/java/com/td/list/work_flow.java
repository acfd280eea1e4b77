/*
 * Sets up a workflow screen. onCreate parses a fixed JSON toolbar description into a list of
 * name/action maps. The nested client classes drive a WebView: they show a loading animation
 * during each page load, hand downloads to other apps, and turn JavaScript alerts into native
 * dialogs. The clients share the activity's view fields and anim, so onPageStarted must run before
 * onPageFinished uses the animation. GetAuthCode separately gathers telephony identifiers and the
 * device model into a JSON string, encrypts it with XXTEA and returns it Base64-encoded.
 */
package com.td.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.spiritxinxian.R;
import com.td.lib.XXTEA;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class work_flow extends Activity
{
	WebView webview;
	private LinearLayout layout;
	private RelativeLayout layout2;



	private AnimationDrawable anim;
	private ImageView loadinggif;
	
	private String weburl;
	private String Psession;
	private SharedPreferences Shared;
	
	private String OaUrl;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/*设置输入法模式不可以调整布局
		 * */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		setContentView(R.layout.work_flow);

		LinkedList<Map<String, Object>> mListItems = new LinkedList<Map<String, Object>>();
		
		try {
			// The string describes a left back button, a title and an opts array; each entry has
			// the keys c, n and a, but only n and a are read from the opts entries below.
			String strjson = "{\"left\": {\"c\": \"back\", \"n\": \"返回\", \"a\": \"b_Back\"}," + 
"			\"title\": \"工作流\"," + 
"			\"opts\": [{\"c\": \"turn\", \"n\": \"转交\", \"a\": \"b_Turn\"},"+
"           {\"c\": \"save\", \"n\": \"保存\", \"a\": \"b_Save\"}," + 
"           {\"c\": \"checkOrgForm\", \"n\": \"查看原始表单\", \"a\": \"b_CheckOrgForm\"}," + 
"           ]}";
			JSONObject jsonobject = new JSONObject(
			strjson);
			// From the left entry and the top level, only the a value and the title are read, and
			// they are kept only in locals.
			JSONObject jsonleft = jsonobject.getJSONObject("left");
			String _tile = jsonleft.getString("a");
			String strTitle = jsonobject.getString("title");
			JSONArray jsonarray = jsonobject.getJSONArray("opts");
			
			int i = jsonarray.length();
			// Each opts entry becomes a map with name taken from n and action taken from a,
			// appended in array order, so mListItems keeps the toolbar order.
			for(int j=0;j<i;j++)
			{
			JSONObject jsonobject2 = jsonarray.getJSONObject(j);
			String strName = jsonobject2.getString("n");
			String strAction = jsonobject2.getString("a");
			 Map<String, Object> map = new HashMap<String, Object>();
			  map.put("name", strName);
			  map.put("action", strAction);
			  mListItems.add(map);
			}
			

			
			
		} catch (JSONException e1) {
			// A malformed string or a missing key ends parsing here; maps added before the failure
			// stay in mListItems.
			e1.printStackTrace();
		}
		

	}

	
	public void backtomain()
	{  

		finish();
	}
	
	public class MyWebViewClient extends WebViewClient
	{

		/**
		 * Every link is loaded into this same WebView; returning true stops the system from
		 * handing the URL to another app.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}

		/**
		 * Any certificate error cancels the load, so an https page with an invalid certificate is
		 * never displayed.
		 */
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// 该方法在重要验证时有作用 如https等预防被劫持
			handler.cancel();

		}

		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// 加载前执行的动作 比如弹出progressdialog
			super.onPageStarted(view, url, favicon);
			// The page stays hidden and the loading views stay shown for the whole load;
			// onPageFinished reverses only webview and layout, leaving layout2 and loadinggif as
			// set here.
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			
			// Calling stop before start restarts the animation from its first frame, because start
			// has no effect on an animation that is already running; the drawable is kept in anim
			// for onPageFinished.
			anim = (AnimationDrawable) loadinggif.getBackground();	//获得动画对象
			anim.stop();	
			anim.start();	

		}

		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// anim is assigned only in onPageStarted, so this relies on that callback having run
			// first.
			anim.stop();
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
			// 加载结束后的动作
			// 比如弹出的另一个界面 这个界面是无效的 加载完成后隐藏 把主界面显示出来
			webview.requestFocus();

		}

		public void onLoadResource(WebView view, String url)
		{
			super.onLoadResource(view, url);
		}
	}
	private class MyWebViewDownLoadListener implements DownloadListener
	{
		/**
		 * The URL goes to whichever app handles ACTION_VIEW for it, and the mime type, length and
		 * user agent are ignored; startActivity throws ActivityNotFoundException if no app can
		 * open it.
		 */
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
		{
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	public class MyWebChromeClient extends WebChromeClient
	{

		/**
		 * Returning true tells the WebView the alert is handled here; the page's script waits
		 * until the positive button calls result.confirm.
		 */
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			// 用原生对话框显示页面的 alert
			String maintitle = getString(R.string.dialog);
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(work_flow.this);
			localBuilder.setTitle(maintitle);
			localBuilder.setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					result.confirm();
				}
			});
			localBuilder.create().show();
			return true;
		}

		/**
		 * Confirm and prompt dialogs keep the default WebChromeClient handling.
		 */
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
		{

			return super.onJsConfirm(view, url, message, result);
		}

		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
		{

			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		public void onProgressChanged(WebView view, int newProgress)
		{
			// Window progress runs from 0 to 10000 while WebView reports 0 to 100, so the value is
			// scaled by 100; for example, 45 becomes 4500.
			work_flow.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			super.onProgressChanged(view, newProgress);

		}

	}

	/**
	 * The TelephonyManager getters throw SecurityException without phone-state permission. A null
	 * SIM value or phone number becomes an empty string, so the JSON shows "" instead of null.
	 */
	public String GetAuthCode()
	{
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String imsi = mTelephonyMgr.getSubscriberId();
		if (imsi == null)
			imsi = "";
		// The local named imei holds the SIM serial number from getSimSerialNumber, and that value
		// goes under the imei key.
		String imei = mTelephonyMgr.getSimSerialNumber();
		if (imei == null)
			imei = "";

		String deviceId = mTelephonyMgr.getDeviceId();
		String phoneNumber = mTelephonyMgr.getLine1Number();
		if (phoneNumber == null)
			phoneNumber = "";
		String numer = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

		StringBuffer checkstringBuffer = new StringBuffer();
		// Values are quoted by plain concatenation, giving
		// {"deviceId":"…","phoneNumber":"…","imsi":"…","imei":"…","model":"maker model"}, where
		// model is the manufacturer and model joined by a space.
		checkstringBuffer.append("{\"deviceId\":").append("\"" + deviceId + "\"").append(",").append("\"phoneNumber\":").append("\"" + phoneNumber + "\"").append(",").append("\"imsi\":").append("\"" + imsi + "\"").append(",").append("\"imei\":").append("\"" + imei + "\"").append(",").append("\"model\":").append("\"" + numer + "\"").append("}");
		String ckstring = checkstringBuffer.toString();
		String sKey = "XXTEA_KEY_PLACEHOLDER";
		// Both the JSON and the key are turned into bytes with the platform default charset before
		// encryption.
		byte[] crypt = XXTEA.encrypt(ckstring.getBytes(), sKey.getBytes());
		// Base64.DEFAULT wraps output lines at 76 characters and ends with a newline, so the
		// returned string can span several lines.
		String sx = Base64.encodeToString(crypt, Base64.DEFAULT);

		return sx;

	}

}
