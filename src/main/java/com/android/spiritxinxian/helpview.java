/*
 * Shows the app's installed version name and the web server version stored in the "login"
 * preferences, and opens a link from a string resource in an external viewer. OnBack closes the
 * screen without setting a result.
 */
package com.android.spiritxinxian;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.td.lib.BaseActivity;

public class helpview extends BaseActivity{

	TextView versiontext;
	String version;
	private SharedPreferences Shared;
	private TextView web_version_code_tv;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);		
		versiontext = (TextView) findViewById(R.id.versiontext);
		web_version_code_tv = (TextView) findViewById(R.id.web_version_code_tv);
		Shared=getSharedPreferences("login",MODE_PRIVATE);
		// Web_version defaults to empty, so only the label appears when no version was stored.
		String webversion=Shared.getString("Web_version", "");
		web_version_code_tv.setText(getString(R.string.web_serve_version_text)+webversion);
		
		//获取软件版本
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo;
		// If the lookup throws, version stays null and the concatenation below shows the text
		// "null" after the label.
		try {
			packInfo = packageManager.getPackageInfo(this.getPackageName(),0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}   
		String versions = getString(R.string.versions);
		versiontext.setText(versions+version);                     
	}
	public void OnBack(View view){
		finish();
	}
	
	/**
	 * Sends an ACTION_VIEW intent for the url_oa_cn string; startActivity throws
	 * ActivityNotFoundException if no installed app can handle it.
	 */
	public void openOaWeb(View view){
		Intent intent = new Intent(); 
        intent.setAction(Intent.ACTION_VIEW); 
        Uri content_url = Uri.parse(getString(R.string.url_oa_cn)); 
        intent.setData(content_url); 
        startActivity(intent); 
	}
}
