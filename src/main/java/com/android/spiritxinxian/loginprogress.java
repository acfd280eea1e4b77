/*
 * Performs the login request in the background and routes the user onward from its result.
 * onCreate takes the credentials, server address, client version and login path from the starting
 * Intent and runs Login, whose doInBackground calls LoginCheck to POST the form and fill the
 * fields from the JSON reply. onPostExecute then either offers an upgrade dialog, or saves the
 * session to the "login" preferences and the Userinfo application object before opening
 * ispirittab, or returns to login with an error code. Choosing to upgrade downloads the package
 * through downloadprogress and opens the installer on its result.
 */
package com.android.spiritxinxian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.td.view.downloadprogress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class loginprogress extends Activity {

	/**
	 * Filled from the starting Intent; strURL + weburl is the login endpoint, and strURL also
	 * prefixes download_url.
	 */
	private String strName, strPassword,strURL,weburl,C_VER;
	private String username="";
	private String uid;
	private String pSession;
	private String webversion="";
	private String app_title;
	private String im_host="";
	private String im_port="";
	private String login_func_str;
	private String push_alias;
	private SharedPreferences Shared;
	private String has_newversion;
	private String download_url;
	private static final int DIALOG_UPDATE_ID = 0;
	private static final int FILE_DOWNLOAD_CODE=101;
	private String secure_key,user_app_list,components,authorization_code;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginprogress);
		
		Intent getintent = this.getIntent();
		strName = getintent.getStringExtra("username");
		strPassword = getintent.getStringExtra("password");
		strURL=getintent.getStringExtra("address");
		C_VER=getintent.getStringExtra("C_VER");
		weburl=getintent.getStringExtra("weburl");
		
		// Network work stays in the AsyncTask; onPostExecute runs back on the main thread, where
		// activities are started.
		new Login().execute();

	}
	
	private class Login extends AsyncTask<Void,Void,Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

            return LoginCheck();
		}
		
		@Override
		protected void onPostExecute(Integer result){
			
			// has_newversion cannot be null here: result 1 is returned only after the JSON parse
			// assigned it, and optString gives "" for absent keys.
			if(result==1){
				if(has_newversion.equals("true")){
					showDialog(DIALOG_UPDATE_ID);	
				}else{					
					setJPushAlias();
					// saveuser is where Shared is first assigned, so it must run before the next
					// line uses Shared.
					saveuser();
					Shared.edit().putString("secure_key",secure_key).commit();
					Intent intent = new Intent(); 
					intent.setClass(loginprogress.this, ispirittab.class);
	                startActivity(intent);
	                finish();
				}				
			}else if(result==0){
				Intent intent=new Intent();
				intent.setClass(loginprogress.this, login.class);
				intent.putExtra("loginerr", 1);
		        startActivity(intent);
		        finish();
			}else{
				Intent intent=new Intent();
			    intent.setClass(loginprogress.this, login.class);
			    intent.putExtra("loginerr", 2);
		        startActivity(intent);
		        finish();	
			}
			
			super.onPostExecute(result);
		}
		
	}

    /**
     * Sets the alias to "" first and only when that call reports back sets push_alias, so the new
     * alias is applied after the reset; the state code is only logged.
     */
    private void setJPushAlias(){
		JPushInterface.setAlias(this, "", new TagAliasCallback(){

			@Override
			public void gotResult(int state, String alias, Set<String> tags) {

                JPushInterface.setAlias(loginprogress.this,push_alias,null);

                Log.i("--极光推送--",state+" ; "+push_alias);
			}
			
		});
    }
	
	public void saveuser(){				
		Shared = getSharedPreferences("login", MODE_PRIVATE); 
		Shared.edit().putString("port", im_port).commit();
		Shared.edit().putString("im_host", im_host).commit();
        // The cast requires the application class to be Userinfo, otherwise it throws
        // ClassCastException.
        final Userinfo userinfo = ((Userinfo) getApplicationContext());

        Shared.edit().putString("UID", uid).commit();
        Shared.edit().putString("Psession", pSession).commit();
        Shared.edit().putString("OaUrl", strURL).commit();
		Shared.edit().putString("login_func_str", login_func_str).commit();
		Shared.edit().putString("app_title", app_title).commit();
		Shared.edit().putString("Web_version", webversion).commit();

		Shared.edit().putString("User_name", username).commit();
		Shared.edit().putString("secure_key",secure_key).commit();
		Shared.edit().putString("user_app_list",user_app_list).commit();
		Shared.edit().putString("components", components).commit();

		Shared.edit().putString("authorization_code", authorization_code).commit();
		// The comparison is lexicographic on strings: "2.0.20170101" compares greater and stores
		// true, while an equal version stores false.
		if( webversion.compareTo("2.0.20161102") >0){
			Shared.edit().putBoolean("isMoreThan1102", true).commit();
		}else{
			Shared.edit().putBoolean("isMoreThan1102",false).commit();
		}

        userinfo.SetUid(uid);
        userinfo.SetPsession(pSession);
        userinfo.SetOaUrl(strURL);
        userinfo.Setlogin_func_str(login_func_str);
        userinfo.SetUser_name(username);
        userinfo.SetWeb_version(webversion);
        userinfo.Setapp_title(app_title);
        userinfo.SetSecure_Key(secure_key);
	}
	
	// Returns 1 on successful login, 0 when the server rejects it, 2 on a request failure.
	private int LoginCheck() {
	 	
		// Form fields are USERNAME, PASSWORD, P_VER fixed at "6", and the C_VER received from the
		// Intent.
		HttpPost loginRequest = new HttpPost(this.strURL+this.weburl);
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("USERNAME",strName));
		params.add(new BasicNameValuePair("PASSWORD",strPassword));
		params.add(new BasicNameValuePair("P_VER","6"));
		params.add(new BasicNameValuePair("C_VER",C_VER));	
		HttpEntity entity;

		HttpClient httpClient = new DefaultHttpClient();
		try {
			entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			loginRequest.setEntity(entity);
			// Connect and read timeouts of 10000 ms each, so an unreachable server ends in the
			// catch path and returns 2 instead of waiting indefinitely.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
			HttpResponse httpResponse = httpClient.execute(loginRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				String Sessionid="";
				String lstatus="";

				try {
					JSONObject jsonObject=new JSONObject(result);
					lstatus=jsonObject.optString("status");
					uid=jsonObject.optString("uid");
                    username=jsonObject.optString("login_user_name");
					webversion=jsonObject.optString("td_myoa_version");
					Sessionid=jsonObject.optString("session_id");
					// optInt yields 0 when im_port is absent or not convertible, so the stored
					// port becomes "0".
					int port=jsonObject.optInt("im_port");
					im_host=jsonObject.optString("im_host");
					im_port=String.valueOf(port);
					login_func_str=jsonObject.optString("login_func_str");
					app_title=jsonObject.optString("app_title");
					has_newversion=jsonObject.optString("has_newversion");
					download_url=jsonObject.optString("download_url");
					secure_key=jsonObject.optString("secure_key");
					user_app_list=jsonObject.optString("user_app");
					components=jsonObject.optString("components");
					push_alias=jsonObject.optString("push_alias");
					authorization_code=jsonObject.optString("authorization_code");
	                
				} catch (Exception e) {
					e.printStackTrace();
					return 2;
				}

				// Only status "YES" counts as success, and pSession is taken from session_id only
				// in that case.
				if(lstatus.equals("YES")){
					pSession=Sessionid;
				    return 1;
							
				}else {
					return 0;
				}			
				
			}
		} catch (Exception e) {
			
			e.printStackTrace();			
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		// Reached on any status other than 200 or after a caught exception.
		return 2;
	
	}
	
	@Override  
	protected Dialog onCreateDialog(int id){  
	    Dialog dialog = null;  
	    switch(id){  
	    	case DIALOG_UPDATE_ID:
	    		String whether_to_upgrade = this.getString(R.string.whether_to_upgrade);
	    		String td_oa = this.getString(R.string.td_oa);
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage(whether_to_upgrade);
	            builder.setTitle(td_oa);
	            builder.setPositiveButton(R.string.update_immediately, new android.content.DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    // download_url is relative to the server address; the package is saved
	                    // under a fixed file name.
	                    String url=strURL+download_url;
	          	        String filename="OaClient.apk";
	                    downloadfile(url,filename);
	                }
	            });
	            builder.setNegativeButton(R.string.not_to_upgrade, new android.content.DialogInterface.OnClickListener() {
	                // Declining continues exactly like the no-update path in onPostExecute,
	                // including calling saveuser before Shared is used.
	                public void onClick(DialogInterface dialog, int which) {
	                     dialog.dismiss();  
						 setJPushAlias();
	 					 saveuser(); 	
	 					 Shared.edit().putString("secure_key",secure_key).commit();
	 					 Intent intent = new Intent(); 
	 					 intent.setClass(loginprogress.this, ispirittab.class);
	 					 startActivity(intent);
	 				     finish();
	                }
	            });
	            dialog = builder.create();
	            break;  
	    }  
	    return dialog;  
	}

    /**
     * Starts downloadprogress for a result under FILE_DOWNLOAD_CODE; the cookie extra is passed as
     * null here.
     */
    public void downloadfile(String url,String filename){
        String Psession=null;
        Intent intent=new Intent(this,downloadprogress.class);
        intent.putExtra("url",url);
        intent.putExtra("filename", filename);
        intent.putExtra("cookie",Psession);
        startActivityForResult(intent,FILE_DOWNLOAD_CODE);
    }

    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // Results without data are ignored; a null or empty filepath means the download failed and
        // only a toast is shown.
        if(requestCode==FILE_DOWNLOAD_CODE && data != null){
            String filepath = data.getStringExtra("filepath");
            data.getStringExtra("mimetype");
            if(filepath == null || filepath.equals("")){
                Toast.makeText(this,R.string.download_failed,Toast.LENGTH_SHORT).show();
            }else{
                File mFile = new File(filepath);
                Intent install=new Intent();
                // Opens the downloaded file with the package-archive MIME type so the installer
                // handles it, then finishes this activity.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setAction(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
                this.startActivity(install);
                this.finish();
            }
        }
    }

	
}
