/*
 * Lists periodicals for the logged-in user and opens PeriodicalSecList with the chosen one's title
 * and url. Getlist fetches the list for the stored UID off the UI thread through getJSONArray,
 * stores it in the static mListItems, and then shows it with a SimpleAdapter bound to the title
 * key, or the no-data layout when it is empty. The click handler indexes the same mListItems by
 * position, so it depends on the list Getlist stored.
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

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeriodicalList extends BaseActivity {
	private TextView title;
	private String OaUrl,Psession,weburl,Uid;
	private LinearLayout layout;
	private ImageView loadinggif;
	private SharedPreferences Shared;
	private LinearLayout nodata_layout;
	/**
	 * Static, but reset to an empty list in onCreate, so each screen starts empty; Getlist assigns
	 * it from the worker thread and the UI reads it afterwards.
	 */
	private static LinkedList<Map<String, Object>> mListItems; 
	private AnimationDrawable anim;    
	private ListView listview;
	private SimpleAdapter adapter;    
	private HttpRequest httprequest; 		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.periodicallist); 
		title = (TextView)findViewById(R.id.textView1);    
		Intent intent=getIntent();
		title.setText(intent.getStringExtra("title"));    
		listview=(ListView)findViewById(R.id.listview);     
		
		weburl=getString(R.string.url_periodical); 
		Shared = getSharedPreferences("login", MODE_PRIVATE); 
		OaUrl = Shared.getString("OaUrl", ""); 
		Psession=Shared.getString("Psession", "");
		Uid= Shared.getString("UID", ""); 
		httprequest=new HttpRequest();
	    layout=(LinearLayout)findViewById(R.id.linearLayout1);
	    loadinggif=(ImageView)findViewById(R.id.imageView2);	    
	    nodata_layout=(LinearLayout)findViewById(R.id.nodata_layout); 
		anim = new AnimationDrawable();          
		loadinggif.setVisibility(View.VISIBLE);

		// The animation is the background drawable of loadinggif, replacing the empty one made
		// above; stopping first lets start take effect even if it was already running.
		anim=(AnimationDrawable)loadinggif.getBackground();
	    anim.stop();
	    anim.start(); 
	    mListItems = new LinkedList<Map<String,Object>>();
	    new Getlist().execute(); 	
	    
                 
	    listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) { 
				Intent intent = new Intent(PeriodicalList.this, PeriodicalSecList.class);
				// position indexes mListItems directly, the same list given to the adapter.
				intent.putExtra("title", mListItems.get(position).get("title").toString());
				intent.putExtra("url", mListItems.get(position).get("url").toString());
				startActivity(intent);		
			} 
        });
	}
    
	 /**
	  * Returns maps with the keys id, title and url. "\"NODATA\"" gives an empty list. "IsLost"
	  * opens the login screen, finishes this activity and gives an empty list.
	  */
	 public LinkedList<Map<String,Object>> getJSONArray(String path) throws Exception{ 
	    	  	
	    	LinkedList<Map<String,Object>> list = new LinkedList<Map<String,Object>>();
	    	  
	    	String result = httprequest.getDataList(path, Psession, "periodical",Uid); 	    	   	
		    
	    	if(!result.equals("\"NODATA\"")){
	    		if(result.equals("IsLost")){
	    			Intent intent=new Intent();
	 		        intent.putExtra("RELOGIN", "isLost");
	    			intent.setClass(this,login.class);
	    			startActivity(intent); 
	    			finish();
	    			return list;
	    		}
	    		
	    		// A reply that is not a JSON array throws out of the method, so nothing partial is
	    		// returned and Getlist keeps the list it already had.
	    		JSONArray periodicalArray = new JSONArray(result);   			   
	    		int length = periodicalArray.length();
	    		for (int i = 0; i < length; i++) { 	    			
	    			JSONObject item = periodicalArray.getJSONObject(i);	    			
	    			String id= item.getString("id");
	    			String title = item.getString("title");
	    			String url = item.getString("url");		 			    			    	    			
	     			Map<String,Object> map = new HashMap<String,Object>();    			    				            			
	     			map.put("id", id);     			
	    			map.put("title", title);
	    			map.put("url", url);	    			
	    			list.add(map);  	 
	    		}			
	    		
	    		
	        } 
	    	return list;
	        } 
	     
	      
	    public void OnBackToMain(View view){
	    	finish();
	    }
	    
	    
	   
	    private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>>{
			@Override
			protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
		
			try {				
				// Assigned only when getJSONArray returns; on an exception the previous list,
				// empty from onCreate on a first load, stays and the no-data layout appears.
				mListItems=getJSONArray(OaUrl+weburl);
			} catch (Exception e) {			
				e.printStackTrace();
			}			
			return mListItems;
		}
		
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {  
			anim.stop();                
			layout.setVisibility(View.GONE);
		
			try {
				// Reads the field rather than result; both refer to the same list, since
				// doInBackground returns mListItems.
				if(mListItems.size()==0){
					listview.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);					
				}else{	
					listview.setVisibility(View.VISIBLE);               
					// Only the title key is shown, in R.id.tv of each periodical_item row.
					adapter = new SimpleAdapter(getApplicationContext(), mListItems, R.layout.periodical_item, new String[]{"title"}, new int[]{R.id.tv});
	                listview.setAdapter(adapter);     
				}
			} catch (Exception e) {		
				e.printStackTrace();			
			}			

			super.onPostExecute(result);	

	   } 
		
	}
}
