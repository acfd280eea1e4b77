/*
 * Hosts the main screen after login: a TabHost backed by the group's local activity manager embeds
 * four activities, and four bottom radio buttons switch between them. onCreate reads the session
 * values saved in the "login" preferences, builds the tabs, registers a receiver for "messagepush"
 * broadcasts that drive an unread badge, and then calls init to wire the buttons. The options menu
 * leads to ReLogin or exit, which both stop background services before leaving. logout posts the
 * stored user id with the session cookie and is run off the main thread by logoutasync.
 */
package com.android.spiritxinxian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.td.lib.BaseActivityGroup;
import com.td.lib.PreferenceHelper;
import com.td.list.messagelist;
import com.td.list.smslist;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ispirittab extends  BaseActivityGroup {
	/**
	 * Background drawn behind the selected tab's frame; chosen from the theme in onCreate, it
	 * stays 0 for any theme other than Blue or Red, and setBackgroundResource(0) then clears the
	 * background.
	 */
	private int bottom_checked_resource;
	TabHost tabHost;
	private SharedPreferences Shared;
	private FrameLayout oaTabFrame,moreTabFrame,smsTabFrame;
	private RelativeLayout messageTabFrame;
	private RadioButton tab_oa,tab_message,tab_more,tab_sms;
    DataReceiver dataReceiver;
    private TextView MessagePush;
    private String OaUrl;
    private String Psession;
    private String Uid;
    private  String weburl;
    /**
     * Read from the "imserverconfig" preference with default 0; when it is 0, ReLogin and exit
     * also stop PushServer.
     */
    private int imservercheck;
    /**
     * Cookie name for the session, read from a string resource in onCreate and combined with
     * Psession in logout's Cookie header.
     */
    private static String phpsessidName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ispirit);

        Shared=getSharedPreferences("login", Context.MODE_PRIVATE);
        imservercheck=Shared.getInt("imserverconfig", 0);
        OaUrl=Shared.getString("OaUrl", "");
		Uid=Shared.getString("UID", "");
		// weburl is the logout path from a string resource and is appended to OaUrl in logout; the
		// other values are the ones the login flow saved.
		weburl=getString(R.string.LOGIN_UID);
		Psession=Shared.getString("Psession", "");
        System.out.println("------isprittab Psession----------");
		phpsessidName=getString(R.string.sessid_name);

		smsTabFrame = (FrameLayout)findViewById(R.id.frameLayout3);
		oaTabFrame = (FrameLayout)findViewById(R.id.frameLayout2);
        messageTabFrame = (RelativeLayout)findViewById(R.id.frameLayout1);
		moreTabFrame = (FrameLayout)findViewById(R.id.frameLayout);


		tabHost = (TabHost)findViewById(R.id.tabhost);
		// Tab contents here are Intents, so the TabHost must be set up with the local activity
		// manager before any addTab call.
		tabHost.setup(this.getLocalActivityManager());
		// These tags must match the ones init passes to setCurrentTabByTag.
		tabHost.addTab(tabHost.newTabSpec("oa").setIndicator("oa").setContent(
				new Intent(this, siximage.class)));
		tabHost.addTab(tabHost.newTabSpec("message").setIndicator("message").setContent(new Intent(this,messagelist.class)));
        tabHost.addTab(tabHost.newTabSpec("more").setIndicator("more").setContent(new Intent(this, moreinfo.class)));
        tabHost.addTab(tabHost.newTabSpec("sms").setIndicator("sms").setContent(new Intent(this, smslist.class)));

        // Registered here and unregistered in onDestroy; each "messagepush" broadcast updates the
        // MessagePush badge.
        dataReceiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("messagepush");
        registerReceiver(dataReceiver, filter);

        MessagePush=(TextView)findViewById(R.id.MessagePush);

        int theme= PreferenceHelper.getTheme(getApplicationContext());

        if(theme==R.style.AppTheme_Blue){
            bottom_checked_resource=R.mipmap.footer_bg1;
        }else if(theme==R.style.AppTheme_Red){
            bottom_checked_resource=R.color.white;
        }

        MessagePush=(TextView)findViewById(R.id.MessagePush);
		// The first tab added, "oa", is the one shown at start, so its frame gets the highlight.
		oaTabFrame.setBackgroundResource(bottom_checked_resource);
		
		// init runs after setContentView because it looks up the radio buttons in the inflated
		// layout.
		this.init();
		
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	/**
	 * Item ids 1 and 2 are the values onOptionsItemSelected switches on.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	     menu.add(Menu.NONE, 1, 1, R.string.logout).setIcon(R.mipmap.relogin);
	     menu.add(Menu.NONE, 2, 1, R.string.exit).setIcon(R.mipmap.exit);
	     return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     case 1:
	    	 ReLogin();
	    	 break;
	     case 2:
	    	 exit();
	      	 break;
	     }
	     return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops the online-status service, plus PushServer when imservercheck is 0, then reopens login
	 * with RELOGIN set to "TRUE" and finishes so this screen is not left in the back stack.
	 */
	public void ReLogin(){
        Intent onlinetask=new Intent(this,useronlientask.class);
        stopService(onlinetask);
        if(imservercheck==0){
            Intent pushintent=new Intent(this,PushServer.class);
            stopService(pushintent);
            Intent intent = new Intent();
            intent.putExtra("RELOGIN", "TRUE");
            intent.setClass(this,login.class);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent();
            intent.putExtra("RELOGIN", "TRUE");
            intent.setClass(this, login.class);
            startActivity(intent);
            finish();
        }


	}
	
	/**
	 * With imservercheck 0 it stops PushServer and brings the home screen forward; otherwise it
	 * only finishes. Both branches end the process with System.exit(0).
	 */
	public void exit(){
        Intent onlinetask=new Intent(this,useronlientask.class);
        stopService(onlinetask);

        if(imservercheck==0){
            Intent pushintent=new Intent(this,PushServer.class);
            stopService(pushintent);
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            System.exit(0);
        }else{
            finish();
            System.exit(0);
        }


	 }

    /**
     * Runs logout on a background thread because it blocks on network I/O; the result is always 1
     * whatever logout does.
     */
    private class logoutasync extends AsyncTask<Void,Void,Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            logout();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }
	
	/**
	 * Each click handler keeps one rule: only the clicked tab's frame carries
	 * bottom_checked_resource and only its button stays checked, while the other three frames are
	 * made transparent and their buttons unchecked here.
	 */
	private void init(){
		
		tab_oa = (RadioButton)findViewById(R.id.tabOA);
		tab_message = (RadioButton)findViewById(R.id.tabMessage);
		tab_more = (RadioButton)findViewById(R.id.tabMore);
		tab_sms=(RadioButton)findViewById(R.id.tabsms);


		tab_oa.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				tabHost.setCurrentTabByTag("oa");
				oaTabFrame.setBackgroundResource(bottom_checked_resource);
				moreTabFrame.setBackgroundColor(Color.TRANSPARENT);
                messageTabFrame.setBackgroundColor(Color.TRANSPARENT);
				smsTabFrame.setBackgroundColor(Color.TRANSPARENT);
                tab_message.setChecked(false);
				tab_more.setChecked(false);
				tab_sms.setChecked(false);
			}
		});
        tab_message.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                messageTabFrame.setBackgroundResource(bottom_checked_resource);
                moreTabFrame.setBackgroundColor(Color.TRANSPARENT);
                oaTabFrame.setBackgroundColor(Color.TRANSPARENT);
				smsTabFrame.setBackgroundColor(Color.TRANSPARENT);
                tabHost.setCurrentTabByTag("message");
                tab_oa.setChecked(false);
				tab_more.setChecked(false);
				tab_sms.setChecked(false);
            }
        });

		tab_more.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				tabHost.setCurrentTabByTag("more");
				moreTabFrame.setBackgroundResource(bottom_checked_resource);
                messageTabFrame.setBackgroundColor(Color.TRANSPARENT);
                oaTabFrame.setBackgroundColor(Color.TRANSPARENT);
				smsTabFrame.setBackgroundColor(Color.TRANSPARENT);
                tab_oa.setChecked(false);
				tab_message.setChecked(false);
				tab_sms.setChecked(false);
			}
		});
		tab_sms.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				smsTabFrame.setBackgroundResource(bottom_checked_resource);
				moreTabFrame.setBackgroundColor(Color.TRANSPARENT);
				messageTabFrame.setBackgroundColor(Color.TRANSPARENT);
				oaTabFrame.setBackgroundColor(Color.TRANSPARENT);
				tabHost.setCurrentTabByTag("sms");
				tab_oa.setChecked(false);
				tab_message.setChecked(false);
				tab_more.setChecked(false);
			}
		});
	}

    /**
     * POSTs to OaUrl + weburl with form field LOGIN_UID holding the stored uid and a Cookie header
     * built as sessid_name=Psession. The body is read and printed only on HTTP 200; other statuses
     * and any exception end with at most a stack trace, and the finally block shuts the client's
     * connections down in every case. It is called from logoutasync's doInBackground.
     */
    public void logout() {
        System.out.println( "ispirittable----------logout()");
        String httpurl = OaUrl + weburl;
        HttpPost request = new HttpPost(httpurl);
        request.setHeader("Cookie", phpsessidName + "=" + Psession);
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("LOGIN_UID", Uid));
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            request.setEntity(entity);
            HttpResponse httpResponse = httpClient
                    .execute(request);
            StringBuilder resultBuilder = new StringBuilder();
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                // Lines are appended without separators, so a multi-line body is joined into one
                // string.
                for(String line = buffer.readLine(); line != null; line = buffer.readLine())
                    resultBuilder.append(line);

                String result = resultBuilder.toString();
                System.out.println( "ispirittable-----logout()-----result=====" +result);


            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
    private class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra or "0" hides the badge; any other value, for example "5", is shown
            // as the badge text.
            String smsnum = intent.getStringExtra("smsnum");
            if (smsnum==null) {
                MessagePush.setVisibility(View.GONE);
            } else if(smsnum!=null&&smsnum.equals("0")){
                MessagePush.setVisibility(View.GONE);
            }else{
                MessagePush.setVisibility(View.VISIBLE);
                MessagePush.setText(smsnum);
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Unregistering pairs with registerReceiver in onCreate so the receiver does not outlive
        // the activity.
        if (null != dataReceiver) {
            unregisterReceiver(dataReceiver);
        }
        super.onDestroy();
    }

}
