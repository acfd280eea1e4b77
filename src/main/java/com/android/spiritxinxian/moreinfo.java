package com.android.spiritxinxian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.td.lib.DataBaseHelper;
import com.td.lib.FileUtil;
import com.td.lib.HttpRequest;
import com.td.utils.MyHttpUtils;
import com.td.view.userview;

import java.io.File;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen. It reads the saved login from the "login" preferences, polls the OA server for
 * message counts and handles logout, exit and cache clearing.
 */
public class moreinfo extends Activity{
	
	private RelativeLayout myInfo, addressedit, helpview, tongdaweb, signature, clear_cache_rl;
	private SharedPreferences Shared;
	private String myUid, userName, login_out_url, OACNurl, last_update;
	/**
	 * These are static, so they are shared by every instance of this screen, and each onCreate
	 * overwrites them from the saved login.
	 */
	private static String OaUrl, Psession;
	private DataBaseHelper mDatabaseHelper;
	private String CheckNewUrl, phpsessidName;
	private HttpRequest httpRequest;
	private HttpUtils httpUtils;
	private int imservercheck;
	
	private final static int APP_LOGOUT = 0;
	private final static int EXIT_DIALOG = 1;
	private final static int SETTING_BACK = 2;
	String version;
	//我只使用这一个文件夹
	public static String FirstFolder = "TongDa/WeiXun";
	private String tag = moreinfo.class.getSimpleName();
	/**
	 * Built once per instance from the external storage root plus FirstFolder, for example root +
	 * "/TongDa/WeiXun".
	 */
	private final String WEI_XUN_CACHE_PATH = Environment.getExternalStorageDirectory() + "/" + FirstFolder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreinfo);
		System.out.println("moreinfo----------onCreate()");
			
		Shared = getSharedPreferences("login",MODE_PRIVATE);//记住帐号信息
		// 0 is also the result when the key was never saved. ReLogin stops PushServer only in that
		// case.
		imservercheck = Shared.getInt("imserverconfig", 0);
		phpsessidName = getString(R.string.sessid_name);
		userName = Shared.getString("User_name", "");
		OaUrl = Shared.getString("OaUrl", "");
		myUid = Shared.getString("UID", "");
		Psession = Shared.getString("Psession", "");
		OACNurl = getString(R.string.url_oa_cn);
		// This is OaUrl followed by /mobile/default/count, fixed at creation. A later change to
		// the saved OaUrl only takes effect in a new instance.
		CheckNewUrl = OaUrl + "/mobile/default/count";
		login_out_url = getString(R.string.login_out_url);
		
		httpRequest = new HttpRequest();
		httpUtils = MyHttpUtils.getHttpUtilsInstance();
		myInfo = (RelativeLayout)findViewById(R.id.myInfoRelativeLayout);
		addressedit = (RelativeLayout)findViewById(R.id.relativeLayout2);
		helpview = (RelativeLayout)findViewById(R.id.relativeLayout3);
		tongdaweb = (RelativeLayout)findViewById(R.id.relativeLayout4);
		signature = (RelativeLayout)findViewById(R.id.relativeLayout5);
		clear_cache_rl = (RelativeLayout)findViewById(R.id.clear_cache_rl);
		TextView versiontext = (TextView)findViewById(R.id.versiontext);
		TextView webversiontext = (TextView)findViewById(R.id.webversiontext);		
		TextView loginUser = (TextView) findViewById(R.id.loginUser);
		loginUser.setText("当前登录用户：" + userName);
		
		mDatabaseHelper = new DataBaseHelper(getApplicationContext(), myUid);
		
		String webversion = Shared.getString("Web_version", "");	
		PackageManager packageManager = getPackageManager();  
		  try {  
		    PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		    version = packInfo.versionName;
		    } catch (Exception e) {  
		        e.printStackTrace();
		    }
		  
		versiontext.setText(version);
		webversiontext.setText(webversion);
		
		myInfo.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				String user_uid = Shared.getString("UID", "");
				Intent intent = new Intent(moreinfo.this, userview.class);
				//如果是查看个人信息 则使其使编辑功能，通过标志位来处理 在userview和其它组织界面查看个人信息均使用这个
				intent.putExtra("isMyInfo", true); //是否是查看个人信息，false 则不可编辑。
				intent.putExtra("user_uid", user_uid);
				intent.putExtra("user_name", userName);
				startActivity(intent);
			}
		});
		addressedit.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(moreinfo.this, addressedit.class);
				startActivity(intent);
			}
		});
		helpview.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(moreinfo.this, helpview.class);
				startActivity(intent);
			}
		});
		tongdaweb.setOnClickListener(new View.OnClickListener() {  
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(OACNurl);
			intent.setData(content_url);
			startActivity(intent);
		}
		});
		clear_cache_rl.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				onCreateDialog();
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//根据自己的需求，再返回页面的时候 需请求服务器，获取最新数据
		GetNewPush();
	}
	//通达OA的推送信息，不是极光提供的推送功能！
	private void GetNewPush() {
		RequestParams params = new RequestParams();
		// The session goes out twice, once as the cookie and once inside "p" as "uid;session".
		params.addHeader("Cookie", phpsessidName + "=" + Psession);
		//以下是请求服务器 返回信息的参数
		params.addBodyParameter("UID", myUid);
		// This is still null on the first poll of an instance. After that it holds the last_update
		// from the most recent parsed reply.
		params.addBodyParameter("LAST_UPDATE", last_update);
		params.addBodyParameter("MODULES", "INIT");
		params.addBodyParameter("p", myUid + ";" + Psession);
		httpUtils.send(com.lidroid.xutils.http.client.HttpRequest.HttpMethod.POST, CheckNewUrl, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String message) {
						Log.e(tag, "GetNewPush: " + message);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String str = responseInfo.result;
						if (!TextUtils.isEmpty(str)) {
							String messegeNum = parseMessegeNumJson(str);
							Intent intent = new Intent();
							intent.setAction("messagepush");
							// This can be null when the reply has no "message" or fails to parse.
							// Receivers of "messagepush" get it as given.
							intent.putExtra("smsnum", messegeNum);
							sendBroadcast(intent);
						}
					}

				});
	}
	
	/**
	 * Returns the "message" of the last element of "module", or null if there is none. last_update
	 * is stored before anything else, so it survives a later parse error.
	 */
	private String parseMessegeNumJson(String jsonData) {
		JSONObject jsonObject;
		String messgeNum = null;
		try {
			jsonObject = new JSONObject(jsonData);
			last_update = jsonObject.optString("last_update");
			// This tests the raw text, so "message" appearing anywhere, even inside a value, leads
			// to the "module" lookup.
			if (jsonData.contains("message")) {
				JSONArray jsonArray = jsonObject.getJSONArray("module");
				// Each pass overwrites the previous value, so only the final array element counts.
				for (int i = 0; i < jsonArray.length(); i++) {
					messgeNum = jsonArray.getJSONObject(i).getString("message");
				}
			}
		} catch (JSONException e) {
			Log.e(tag, e.getMessage());
		}
		return messgeNum;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		String logoutnote = getString(R.string.logoutnote);
		String prompt = getString(R.string.prompt);
		
		 Dialog dialog = null;

	          switch(id) {

	         case APP_LOGOUT:
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage(logoutnote).setTitle(prompt)
	            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int which) {
	                  dialog.dismiss();
	                  ReLogin();
	               }
	               })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int which) {
	                  dialog.dismiss();
	               }
	               });
	            dialog = builder.create();
	            
	       	 return dialog;

	         default:
	        	return null;
	      }
	   }
	
   public void OnLogout(View v)
   {
	   showDialog(APP_LOGOUT);
   }
   
   public void OnExit(View v)
   {
	   Intent intent = new Intent();
	   intent.setClass(this, exitdialog.class);
	   startActivityForResult(intent, EXIT_DIALOG);
   }
   
   public void ReLogin()
   {
	   // The callback only logs what the push SDK reports. The logout steps below do not wait for
	   // it.
	   JPushInterface.setAlias(this,"", new TagAliasCallback() {
	    	@Override
	    	public void gotResult(int responseCode, String alias, Set<String> tags) {
	    		Log.i("moreinfo", "---注销后的alias是：" + alias);
	    	}
	    });

		Intent onlinetask = new Intent(this,useronlientask.class);
		stopService(onlinetask);
		
		if( imservercheck == 0  ){
			//1.注销本地服务
		   Intent pushintent = new Intent(this,PushServer.class);
		   stopService(pushintent);
		}
		
		//2.注销服务器端psession
		new logoutTask().execute();
		
		//3.跳转到再次登陆
		Intent intent = new Intent();   
	    intent.putExtra("RELOGIN", "TRUE");
	    intent.setClass(this, login.class);
	    startActivity(intent);
	    // This finishes right after starting login, so this screen is not left under the new login
	    // screen.
	    this.finish();
   }
   
    private class logoutTask extends AsyncTask<Void, Void, Void> {
	   	
	    @Override
	    protected Void doInBackground(Void... params) {
	    	 httpRequest.putRequest(OaUrl + login_out_url, Psession);
	    	 System.out.println("---------注销 session--------");
	         return null;
	    } 
   }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;
 
		// Only the first back press opens the exit prompt. Repeats from a held key go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (0 == event.getRepeatCount()))
		{
			Intent intent = new Intent();
			intent.setClass(this, exitdialog.class);
			startActivityForResult(intent, EXIT_DIALOG);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
 
		return handled;
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	System.out.println("onActivityResult()----requestCode===" + requestCode);
    	
    	// This screen finishes only when exitdialog returns the extra "exit" as 1. Results for
    	// SETTING_BACK are ignored.
    	if (requestCode == EXIT_DIALOG) {
			int exitcode = data.getIntExtra("exit", 0);
			if (exitcode == 1)
				finish();
		}
    }
    
    /**
     * This is not the framework's managed dialog hook. It builds a fresh dialog and shows it on
     * every tap.
     */
    protected Dialog onCreateDialog() {
		Dialog dialog;
		
		String td_oa = getString(R.string.td_oa);
		String okLabel = getString(R.string.ok);
		String cancelLabel = getString(R.string.cancel);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_cache_note));
		builder.setTitle(td_oa);
		
		builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The user's database is removed first, then the cached files under
				// WEI_XUN_CACHE_PATH.
				mDatabaseHelper.deleteDatabase(getApplicationContext(), myUid);
				cleanCustomCache(WEI_XUN_CACHE_PATH);
			}
		});
		builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

			}
		});

		dialog = builder.create();
		dialog.show();
		return dialog;
	}
    /**
     * 清除指定目录下的文件 并清空数据库
     * @param cachePath
     */
    public void cleanCustomCache(String cachePath) {
		Intent intent = new Intent();
		intent.setAction("clear_cache_list");
		// The broadcast goes out before the files are deleted and whether or not the deletion
		// succeeds.
		sendBroadcast(intent);//清空自己的缓存和数据库
		boolean deleted = FileUtil.deleteDir(new File(cachePath));//删除目录下的附件
		// The toast appears only if deleteDir reports success, so a failure is silent.
		if(deleted){
			Toast.makeText(this, "清理完成", Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * 根据提供的文件夹下的文件删除
     * @param file
     */
	private void deleteFilesByDirectory(File file){
	    if (file!= null && file.exists() && file.isDirectory()){
	        for (File item : file.listFiles()){
	            item.delete();
	        }
	        Toast.makeText(this, "清理完成", Toast.LENGTH_SHORT).show();
	    }
	}
	
    public void Function(View v)
    {
 	   Intent intent = new Intent();
 	   intent.setClass(this, settingview.class);
 	   startActivityForResult(intent, SETTING_BACK);
    }

}
