/*
 * Shows the details of one schedule entry. onCreate reads the session values from the "login"
 * preferences and the title and detail path from the launching intent, then starts Getlist.
 * Getlist runs getSchedule off the UI thread and fills the text views from the returned map in
 * onPostExecute. getSchedule appends the path to OaUrl, fetches the JSON through HttpRequest and
 * copies eleven named fields into the map. A reply of "IsLost" opens the login screen instead.
 */
package com.td.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class scheduleDetils extends BaseActivity {
	private TextView title;
	private TextView start_time;
	private TextView end_time;
	private TextView issue;
	private TextView project;                      //项目编号
	private TextView undertake;					  //计划内容
	private TextView location;					  //地点
	private TextView participants;				  //参加人员
	private TextView attend_leadership;			  //列席领导
	private TextView remarks;                    //备注
	private TextView review;						  //主要审阅
	private TextView status;                      //执行状况
	private HttpRequest httprequest;
	/**
	 * Psession, Uid and OaUrl are filled in onCreate from the "login" preferences and are empty
	 * strings when a key is absent.
	 */
	private String Psession;
	private String Uid;
	private String OaUrl;
	private String weburl;
	/**
	 * Holds the last result of getSchedule; it stays null if the first request throws before
	 * assigning, which makes onPostExecute skip the views.
	 */
	private Map<String,String> mListItems;
	
	private SharedPreferences Shared;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_detils);
		
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		
     	
		
     	title = (TextView)this.findViewById(R.id.textView1);
     	start_time = (TextView)this.findViewById(R.id.start_time);
     	end_time = (TextView)this.findViewById(R.id.end_time);
     	issue = (TextView)this.findViewById(R.id.issue);
     	project = (TextView)this.findViewById(R.id.project);
     	undertake = (TextView)this.findViewById(R.id.undertake);
     	location = (TextView)this.findViewById(R.id.location);
     	participants = (TextView)this.findViewById(R.id.participants);
     	attend_leadership = (TextView)this.findViewById(R.id.attend_leadership);
     	remarks = (TextView)this.findViewById(R.id.remarks);
     	review = (TextView)this.findViewById(R.id.review);
     	status = (TextView)this.findViewById(R.id.status);
     	
     	Intent intent = getIntent();
 		title.setText(intent.getStringExtra("title"));
 		
 		// This path is appended directly to OaUrl in doInBackground, with no separator added.
 		weburl = intent.getStringExtra("detail_url");
 		
 		httprequest = new HttpRequest();
 		
 		// httprequest must exist before the task starts, because getSchedule uses it on the worker
 		// thread.
 		new Getlist().execute();
     	
	}
	
	private class Getlist extends AsyncTask<Void, Void, Map<String,String>> {

		@Override
		protected Map<String, String> doInBackground(Void... params) {
			try {
				mListItems = getSchedule(OaUrl+weburl);
				} catch (Exception e){
				e.printStackTrace();
			}
			return mListItems;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			// Only null when the request threw on first use; an empty map (no data or lost
			// session) still reaches the setText calls, with get returning null for every key.
			if(result!=null){
				start_time.setText(result.get("begin_time"));
				end_time.setText(result.get("end_time"));
				issue.setText(result.get("subject"));
				project.setText(result.get("schedule_type"));
				undertake.setText(result.get("undertake"));
				location.setText(result.get("location"));
				participants.setText(result.get("attendee"));
				attend_leadership.setText(result.get("leader"));
				remarks.setText(result.get("remark"));
				review.setText(result.get("approver"));
				status.setText(result.get("status"));
			}
			super.onPostExecute(result);
		}
	}
	
	public Map<String, String> getSchedule(String url) throws Exception {
		Map<String, String> mItemsval = new HashMap<String, String>();
		
		String response = httprequest.getDataList(url,Psession,"schedule_detils",Uid); //返回的JSON
	    // The comparison is exact: the body must be the JSON string "NODATA" including its quotes
	    // to count as no data, and then an empty map is returned.
	    if (!response.equals("\"NODATA\"")) {   //有数据就执行
	    	// The RELOGIN extra tells the login screen why it was opened; finish closes this
	    	// screen, and the empty map leaves the views unfilled.
	    	if (response.equals("IsLost")){ //返回的是登录超时
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(scheduleDetils.this, login.class);
				scheduleDetils.this.startActivity(intent);
				scheduleDetils.this.finish();
				return mItemsval;
			}
		
		
		// Any exception from parsing or reading a field propagates out to doInBackground, which
		// only prints it.
		JSONObject  json = new JSONObject (response);
		
		mItemsval.put("subject", json.getString("subject"));
		mItemsval.put("location", json.getString("location"));
		mItemsval.put("begin_time", json.getString("begin_time"));
		mItemsval.put("end_time", json.getString("end_time"));
		mItemsval.put("schedule_type", json.getString("schedule_type"));
		mItemsval.put("undertake", json.getString("undertake"));
		mItemsval.put("attendee", json.getString("attendee"));
		mItemsval.put("leader", json.getString("leader"));
		mItemsval.put("approver", json.getString("approver"));
		mItemsval.put("status", json.getString("status"));
		mItemsval.put("remark", json.getString("remark"));
		
	    }
		return mItemsval;
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it just closes the screen.
	 */
	public void OnBackToMain(View v) {
		finish();
	}


}
