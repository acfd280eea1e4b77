/*
 * Confirms leaving the app: OnOk stops the useronlientask service, and also PushServer when
 * imserverconfig is 0, starts a background logout request and returns exit=1; OnCancel returns
 * exit=0. Both use result code 1, so the caller must read the exit extra to tell them apart. A
 * first, non-repeated back press is consumed, so the dialog is normally closed through the two
 * buttons.
 */
package com.android.spiritxinxian;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.td.lib.HttpRequest;

public class exitdialog extends Activity {
	private SharedPreferences Shared;
	private static String OaUrl,Psession;
	
	private HttpRequest httpRequest; 
	private int  imservercheck;    

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exitdialog);
		
		Shared=getSharedPreferences("login",MODE_PRIVATE);
		// The default here is 0, so with no stored value PushServer is stopped on exit.
		imservercheck=Shared.getInt("imserverconfig", 0);
		OaUrl=Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		httpRequest = new HttpRequest();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//按下的如果是BACK，同时没有重复
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	
	
	public void OnOk(View view){
		Intent updateIntent=new Intent(exitdialog.this,useronlientask.class);
        stopService(updateIntent);
        
        if (imservercheck==0) { 
        	Intent pushintent=new Intent(exitdialog.this,PushServer.class); 
        	stopService(pushintent); 
        }
        
        
        // The logout runs in the background and is not awaited; finish() follows at once, and the
        // task reads the static OaUrl and Psession set in onCreate.
        new logoutTask().execute(); 
		Intent intent=new Intent();
		intent.putExtra("exit", 1); 
		setResult(1, intent);// 提供数据返回给主Activity
		finish();
	}
	public void OnCancel(View view){
		Intent intent=new Intent();
		intent.putExtra("exit", 0);
		setResult(1, intent);// 提供数据返回给主Activity
		finish();
	}  
	
	private class logoutTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Sends the request to OaUrl plus the logout path, passing Psession; the return value
			// is discarded.
			httpRequest.putRequest(OaUrl+"/mobile/default/logout",Psession);
			return null;    
		}
	}
}
