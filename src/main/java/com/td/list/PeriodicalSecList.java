/*
 * Shows a list of periodical entries fetched from the server and opens the tapped one in
 * PeriodicalView. onCreate reads the screen title and relative URL from the launching intent and
 * the server base, session and user id from the "login" preferences. It then starts the loading
 * animation and runs Getlist. Getlist's background step calls getJSONArray, which turns the
 * server's JSON array into one map per row. Its main-thread step hides the loader and either shows
 * the no-data panel or binds the rows. The click listener indexes the same mListItems the adapter
 * was built on.
 */
package com.td.list;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.view.PeriodicalView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeriodicalSecList extends BaseActivity{

	/**
	 * One map per row with keys id, title and url; the task replaces it and the click listener
	 * reads it by position.
	 */
	private LinkedList<Map<String, Object>> mListItems;
	private com.td.lib.HttpRequest httprequest;
	private SimpleAdapter adapter;
	private ListView listview;
	private TextView title;
	/**
	 * weburl is the relative path from the intent; it is appended to OaUrl to form the request
	 * address.
	 */
	private String weburl,OaUrl,Psession,Uid;
    private SharedPreferences Shared;
    private ImageView loadinggif;
	private AnimationDrawable anim;
	private LinearLayout layout;
	private LinearLayout nodata_layout;
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.periodicallist);
		title = (TextView)findViewById(R.id.textView1);
		Intent intent = getIntent();
		title.setText(intent.getStringExtra("title"));
		listview = (ListView)findViewById(R.id.listview);
		weburl = intent.getStringExtra("url");
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl","");
        Psession = Shared.getString("Psession", "");
        Uid = Shared.getString("UID","");
        httprequest = new HttpRequest();
        layout = (LinearLayout)findViewById(R.id.linearLayout1);
        loadinggif = (ImageView)findViewById(R.id.imageView2);
        nodata_layout = (LinearLayout)findViewById(R.id.nodata_layout);
        anim = new AnimationDrawable();
        
        // The background must be an AnimationDrawable or the cast throws.
        // stop() before start() makes the animation restart from its first frame.
        loadinggif.setVisibility(View.VISIBLE);
        anim=(AnimationDrawable)loadinggif.getBackground();
        anim.stop();anim.start();
        
		// Starting with an empty list means a failed fetch leaves size 0, so onPostExecute shows
		// the no-data panel.
		mListItems = new LinkedList<Map<String, Object>>();
		new  Getlist().execute();
		  
	    AdapterView.OnItemClickListener osSelectItemListener = new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> adapterView, View view, int position,  
                    long id) {  
            	Intent intent = new Intent(PeriodicalSecList.this, PeriodicalView.class);
                
                // The click position indexes mListItems directly, which matches because the
                // adapter was built on this same list.
                intent.putExtra("title",mListItems.get(position).get("title").toString());
                intent.putExtra("detail_url",mListItems.get(position).get("url").toString());
                startActivity(intent);
            }  
        };  
          
        listview.setOnItemClickListener(osSelectItemListener);
        
	}

		
	/**
	 * Asks HttpRequest.getDataList for the "periodical" data with the session and user id, then
	 * handles two text markers before parsing. Each array element must have string id, title and
	 * url fields, or getString throws and the whole call fails with no partial list.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path) throws Exception {   
		
		String  id,title,url;
		JSONObject jsonobject;
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String Json_str = httprequest.getDataList(path,Psession,"periodical",Uid);
		
		// The compared text includes the double quotes, so it matches the JSON string literal
		// NODATA.
		if (Json_str.equals("\"NODATA\"")){
			return list;
		}else{
			// A lost session sends the user to login with RELOGIN set, closes this screen and
			// still returns an empty list.
			if (Json_str.equals("IsLost")) {
				//用户过期处理
				Intent intent = new Intent();
	            intent.putExtra("RELOGIN","isLost");
	            intent.setClass(PeriodicalSecList.this, login.class);
	            startActivity(intent);
	            finish();
	            return list;
			}
		// Text that is not a JSON array throws here; Getlist catches it and mListItems keeps its
		// earlier value.
		JSONArray periodicalArray = new JSONArray(Json_str);
		int len = periodicalArray.length();
		for (int i = 0; i < len; i++) {
			jsonobject = periodicalArray.getJSONObject(i);
			id = jsonobject.getString("id");
			title =jsonobject.getString("title");
			url = jsonobject.getString("url");
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", id);
			map.put("title", title);
			map.put("url", url);
		    list.add(map);
		}
		return list;
		}
    }
	
	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			try {
				// The field is reassigned only when the call succeeds.
				mListItems = getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			
			try {
				if (mListItems.size()==0) {
					listview.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
				}else {
					listview.setVisibility(View.VISIBLE);
					// Only the "title" key is shown, bound to R.id.tv in each periodical_item row.
					adapter = new SimpleAdapter(getApplicationContext(),
							mListItems, R.layout.periodical_item,
		                new String[] {"title"}, new int[] {R.id.tv});
		    	    listview.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
    
    @SuppressWarnings("static-access")
	public void OnBackToMain(View v){
    	this.finish();
    }
    
}
