/*
 * Shows one week's schedule entries from the server at OaUrl as a pull-to-refresh list, with
 * buttons to step back or forward a week. Getlist loads the chosen week through getJSONArray and
 * getDataList and replaces mListItems, which MyListAdapter reads directly on each call. Pulling
 * down runs GetDataTask, which asks for rows newer than the first row's q_id and prepends them via
 * showRefresh. The footer's more button waits two seconds, then requests rows from the current
 * list size onward and appends them via showMore. The session cookie and server address come from
 * the "login" preferences read in onCreate.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.scheduleDetils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderSchedule extends BaseActivity implements AbsListView.OnScrollListener{
	private PullToRefreshListView mlistview;	
    private ListView actualListView;	
    /**
     * Week number and year kept as strings because they go out as form values; WeekOn and WeekDown
     * parse them, change them and write them back.
     */
    private String year,week;   
    private RelativeLayout morebutton,loadingLayout;
    private MyListAdapter mAdapter;
	/**
	 * Backing rows for the adapter; Getlist replaces the whole list object, while showRefresh and
	 * showMore insert into it in place.
	 */
	private List<Map<String, Object>> mListItems=new ArrayList<Map<String,Object>>();	
	private HttpRequest httprequest;
	private Handler handler; 
    private SharedPreferences Shared;
	private String Psession,OaUrl,weburl;	
	private float density;
	/**
	 * Static count of rows added by the latest showRefresh, read and then reset to 0 by showtoast.
	 */
	private static int newsnum;
	private TextView title,moretext;
	private LinearLayout layout,nodata_layout;
	private ImageView mTopImageView,loadinggif;    
	private AnimationDrawable anim;  
	private View moreview ;
	/**
	 * Guards addFooterView so that loading another week does not attach the more bar a second
	 * time.
	 */
	private boolean footerAdded;
	/**
	 * Kept so Getlist can reattach the more button's listener after showMore has removed it at the
	 * end of the data.
	 */
	private View.OnClickListener moreListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leader_schedule);
		// Session and server base come from the "login" preferences; both are empty strings when
		// absent.
		Shared = getSharedPreferences("login", MODE_PRIVATE); 
		OaUrl = Shared.getString("OaUrl", ""); 
		weburl=getString(R.string.url_schedule); 
		Psession=Shared.getString("Psession", "");		
		layout=(LinearLayout)findViewById(R.id.linearLayout1);
		title=(TextView)findViewById(R.id.textView1);
        title.setText(getIntent().getStringExtra("title"));	
        
        loadinggif=(ImageView)findViewById(R.id.imageView2);       
        nodata_layout=(LinearLayout)findViewById(R.id.nodata_layout);   
        // The more bar is inflated here but only attached as a footer by Getlist, when a week has
        // 7 or more rows.
        moreview = getLayoutInflater().inflate(R.layout.morebar, null);            
        morebutton=(RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
        loadingLayout=(RelativeLayout)moreview.findViewById(R.id.relativeLayout1);
        moretext=(TextView)moreview.findViewById(R.id.textView1); 
        mlistview=(PullToRefreshListView)findViewById(R.id.emaillist);  
        httprequest=new HttpRequest();	               
        mTopImageView = (ImageView)findViewById(R.id.btn_backtotop);        

        // The screen starts on the current week and year, both taken in GMT+8.
        week=String.valueOf(getWeek());
        year=String.valueOf(getYear());       
        anim = new AnimationDrawable();                  
        loadinggif.setVisibility(View.VISIBLE);
        handler = new Handler(); 
        mlistview.setBackToTopView(mTopImageView);
        actualListView = mlistview.getRefreshableView();  
              
        
        mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				 new GetDataTask().execute(); 
			}
		}); 
	  
        morebutton.setOnClickListener(moreListener = new View.OnClickListener() {
 		  @Override
 		  public void onClick(View v) {
 			  loadingLayout.setVisibility(View.VISIBLE); 
 			  morebutton.setVisibility(View.GONE);   			 
 			  // The request starts only after a 2000 ms delay; offset is read inside run, so it is
 			  // the list size at that moment, e.g. 10 rows give offset "10".
 			  handler.postDelayed(new Runnable() {
 				  	@Override
 			        public void run() { 
 				  		final String offset = String.valueOf(mListItems.size());
 				  		new AsyncTask<Void, Void, String>() {
 				  			@Override
 				  			protected String doInBackground(Void... params) {
 				  				try {
 				  					return httprequest.getDataMore(OaUrl+weburl, Psession, "schedule", offset);
 				  				} catch (Exception e) {
 				  					e.printStackTrace();
 				  					return null;
 				  				}
 				  			}

 				  			@Override
 				  			protected void onPostExecute(String result) {
 				  				try {
 				  					showMore(result);
 				  				} catch (Exception e) {
 				  					e.printStackTrace();
 				  				}
 				  				// The button and spinner are restored even when showMore throws,
 				  				// because its exception is caught just above.
 				  				morebutton.setVisibility(View.VISIBLE);
 				  				loadingLayout.setVisibility(View.GONE);
 				  				mAdapter.notifyDataSetChanged();
 				  			}
 				  		}.execute();
 				   }
 			  },2000);    					  
 		  }
        });	
        
		// The animation is the background drawable of loadinggif, replacing the empty one made
		// above; stopping first lets start take effect even if it was already running.
		anim=(AnimationDrawable)loadinggif.getBackground();
		anim.stop();
		anim.start();   		
		
		// onPostExecute cannot run until onCreate returns, so the listeners set below are in place
		// before the first rows are shown.
		new Getlist().execute(); 						
    	new DisplayMetrics();       	
    	// Screen density scales the 50 dp offset of the refresh toast.
    	density = getResources().getDisplayMetrics().density;  
    	actualListView.setOnItemClickListener(new ClickEvent());  
    	actualListView.setOnScrollListener(this); 
    	actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);//多选
	}
	
    /**
     * Returns one map per entry, with the keys q_id, start_time, subject, location and detail_url.
     * The "\"NODATA\"" marker gives an empty list. For "IsLost", the login screen is opened and
     * this activity finishes, and the list comes back empty. If a parse error happens partway
     * through, the entries already read are kept.
     */
    public List<Map<String,Object>> getJSONArray(String path,String week,String year){
    	List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		// getDataList does not return null: a failed request comes back as the "\"NODATA\"" marker
		// and an HTML page as "IsLost", both checked below.
		String result=getDataList(path, Psession, week, year); 	  				
		if(!result.equals("\"NODATA\"")){	
			if(result.equals("IsLost")){
    			Intent intent=new Intent();
 		        intent.putExtra("RELOGIN", "isLost");
    			intent.setClass(this,login.class);
    			startActivity(intent); 
    			finish();
    			return list;
    		}
			try {			
				JSONArray scheduleArray = new JSONArray(result);    		
				int length = scheduleArray.length();    		 
				for (int i = 0; i < length; i++) {
					JSONObject item = scheduleArray.getJSONObject(i);
					Map<String,Object> map = new HashMap<String,Object>();    			
					String q_id=item.getString("q_id");
					String start_time = item.getString("start_time");
					String subject = item.getString("subject"); 					
					String location = item.getString("location");        			
					String detail_url= item.getString("detail_url");   
					map.put("q_id", q_id);
					map.put("start_time", start_time);
					map.put("subject", subject);
					map.put("location", location);
					map.put("detail_url", detail_url);
					list.add(map);					
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return list;
    }
    
   
    /**
     * Posts A=loadList with WEEK and YEAR, form-encoded as UTF-8, sends the session as the
     * GOASESSID cookie, and reads the body only for status 200. An HTML page, taken as an expired
     * session, becomes "IsLost"; a request that fails or is not 200 leaves the initial value and
     * becomes "\"NODATA\"". A new client is made per call and its connection manager is shut down
     * in finally.
     */
    public String getDataList(String path,String Psession,String week,String year)  {
		String result = "";  
		HttpPost ContentRequest = new HttpPost(path); 
		ContentRequest.setHeader("Cookie", "GOASESSID="+Psession); 
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("WEEK", week));
		params.add(new BasicNameValuePair("YEAR", year)); 
		HttpClient httpClient = new DefaultHttpClient(); 
		try {						
			HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
			ContentRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(ContentRequest); 
			if (httpResponse.getStatusLine().getStatusCode() == 200) { 
				result= EntityUtils.toString(httpResponse.getEntity());
			}           
		} catch (Exception e) {
			 e.printStackTrace();   
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		if(result.startsWith("<!DOCTYPE html")||result.startsWith("<html")){
    		System.out.println("用户已经掉线，请重新登录！！！000000000");
    		result="IsLost";
    	}
    	else if(result==""){
			System.out.println("用户无网络，请检查网络连接");
			result="\"NODATA\"";
		}  
		return result;
    }
    
    
    /**
     * Today's week number in GMT+8; how weeks are counted (first day, minimal days in week 1)
     * follows the default locale of Calendar.getInstance.
     */
    public int getWeek(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));			
		return cal.get(Calendar.WEEK_OF_YEAR);		
	}
	
	/**
	 * Calendar year in the same GMT+8 zone as getWeek.
	 */
	public int getYear(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));		
		return cal.get(Calendar.YEAR);		
	} 

	/**
	 * clear() resets every field, so setting YEAR alone gives the first of January of y;
	 * getActualMaximum then gives that year's highest WEEK_OF_YEAR under the same week rules,
	 * which WeekOn and WeekDown use as the last week.
	 */
	private int getWeeksInYear(int y){
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		cal.clear();
		cal.set(Calendar.YEAR, y);
		return cal.getActualMaximum(Calendar.WEEK_OF_YEAR);
	}
       
	
    /**
     * Goes back one week, clears the list and reloads it. Before week 1 it moves to the last week
     * of the previous year.
     */
    public void WeekOn(View view){
    	int weekon;
    	int yearon=Integer.parseInt(year);
    	// Emptied before the fetch; Getlist then swaps in the new week's rows.
    	mListItems.clear();  	
    	weekon=Integer.parseInt(week)-1;
    	// From week 1 of year Y, weekon becomes 0, so the year drops to Y-1 and the week becomes
    	// that year's last week from getWeeksInYear.
    	if(weekon<1){
    		yearon--;
    		weekon=getWeeksInYear(yearon);
    	}
    	week=String.valueOf(weekon);
    	System.out.println("------------------------"+week);
    	year=String.valueOf(yearon);
    	new Getlist().execute();
    }
    
    
    /**
     * Goes forward one week, clears the list and reloads it. After the last week it moves to week 1
     * of the next year.
     */
    public void WeekDown(View view){
    	int weekdown;
    	mListItems.clear();
    	int yeardown=Integer.parseInt(year);
    	weekdown=Integer.parseInt(week)+1;
    	// If week N is the last week of year Y, N+1 is out of range, so it becomes week 1 of Y+1.
    	if(weekdown>getWeeksInYear(yeardown)){
    		yeardown++;
    		weekdown=1;
    	}
    	week=String.valueOf(weekdown);
    	System.out.println("+++++++++++++++"+week);
    	year=String.valueOf(yeardown);
    	new Getlist().execute();
    }
    
    
    /**
     * Reports the outcome of a pull-to-refresh from newsnum: a no-new message for 0, otherwise the
     * count followed by a suffix string. The toast sits at the top, full width, 50 dp down; with
     * density 2.0 that is 100 pixels.
     */
    public void showtoast(){
      	View popupView = getLayoutInflater().inflate(R.layout.toast,null);	
    	Toast toast = new Toast(this.getApplicationContext());   
    	toast.setView(popupView);
    	TextView tv=(TextView)popupView.findViewById(R.id.toastinfo);
    	String strpop;
    	if(newsnum==0){
    		String no_newemail=getString(R.string.no_newemail);
    		tv.setText(no_newemail);
    		tv.setTextColor(Color.WHITE);	    	
	    	toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)(50*density));
	    	toast.show();
    	}else{   		
    		String item_newemail=getString(R.string.item_newemail);
    		strpop=String.valueOf(newsnum)+item_newemail;
    		tv.setText(strpop);
    		tv.setTextColor(Color.WHITE);
	    	toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)(50*density));
	    	toast.show();	    	
    	}
    	// Reset so the next toast starts from 0; a refresh that fails before showRefresh sets
    	// newsnum then reports nothing new.
    	newsnum=0;	
    }
    
    
    /**
     * Returns the refresh reply, or null, because refresh errors are only printed. onPostExecute
     * runs on the UI thread, adds the new rows and ends the pull animation either way.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String> {
        /**
         * Read when the task is created on the UI thread, before doInBackground runs on a worker
         * thread; an empty list gives null, and then no request is made and null is returned.
         */
        private final String latestId = mListItems.isEmpty() ? null : (String)mListItems.get(0).get("q_id");

        @Override
        protected String doInBackground(Void... params) {
        	try {
				if(latestId!=null) return httprequest.getDataRefresh(OaUrl+weburl, Psession, "schedule", latestId);
			} catch (Exception e) {
				e.printStackTrace();
			}
            return null;
        }
        
        protected void onPostExecute(String result) {  
        	try {
				showRefresh(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	// mAdapter is null until Getlist has finished, so a pull before the first load only
        	// ends the animation and shows the toast.
        	if(mAdapter!=null) mAdapter.notifyDataSetChanged();
			mlistview.onRefreshComplete();
			showtoast();
			super.onPostExecute(result);
        }
    }
    
    public void OnBackToMain(View view){
    	finish();
    }
    
    
    /**
     * Blocking form of the refresh on the calling thread; the list must be non-empty, because
     * get(0) supplies the newest q_id.
     */
    public void getRefresh(String path) throws Exception{ 	
    	String LATEST_ID;    	 
    	LATEST_ID=(String)mListItems.get(0).get("q_id");   	
    	String result = httprequest.getDataRefresh(path, Psession, "schedule", LATEST_ID);	
    	showRefresh(result);
    }

    /**
     * Prepends the reply's rows while keeping their order: it walks the array from the end and
     * inserts each at index 0. With reply [A, B, C] and list [X], the list goes to [C, X], [B, C,
     * X], then [A, B, C, X]. newsnum is set to the row count before any insert, for showtoast.
     */
    private void showRefresh(String result) throws Exception{
		JSONArray scheduleArray = new JSONArray(result);
		newsnum = scheduleArray.length();		
		for(int i = newsnum-1; i+1 > 0; i--){
			JSONObject item = scheduleArray.getJSONObject(i);
			Map<String,Object> map = new HashMap<String,Object>();    			
			String q_id=item.getString("q_id");
			String start_time = item.getString("start_time");
			String subject = item.getString("subject");
			String location = item.getString("location");        			
			String detail_url= item.getString("detail_url");               
			map.put("q_id", q_id);
			map.put("start_time", start_time);
			map.put("subject", subject);
			map.put("location", location);
			map.put("detail_url", detail_url);
			mListItems.add(0, map);
		}		
    }
    
    
    /**
     * Blocking form of the more request; the offset is the number of rows already held, so 10 rows
     * ask for rows from 10 on.
     */
    public void getMore(String path) throws Exception{ 	    	       	
    	String result = httprequest.getDataMore(path, Psession, "schedule", String.valueOf(mListItems.size()));			
    	showMore(result);
    }

    /**
     * Appends reply rows at the end in reply order, then refreshes the adapter; a reply that is
     * not a JSON array throws to the caller.
     */
    private void showMore(String result) throws Exception{
    	// At the end of the data the scroll listener and the more button's click are detached and
    	// the all-loaded text is shown; Getlist restores all three when a week is loaded again.
    	if(result.equals("\"NOMOREDATA\"")){
    		actualListView.setOnScrollListener(null);   
    		morebutton.setOnClickListener(null);	
    		moretext.setText(R.string.all_been_loaded); 
    		moreview.setFadingEdgeLength(0);
    	}	
    	JSONArray scheduleArray = new JSONArray(result);		   
		int length = scheduleArray.length();		 
		for (int i = 0; i < length; i++) {
			JSONObject item = scheduleArray.getJSONObject(i);
			Map<String,Object> map = new HashMap<String,Object>();    			
			String q_id=item.getString("q_id");
			String start_time = item.getString("start_time");
			String subject = item.getString("subject"); 					
			String location = item.getString("location");        			
			String detail_url= item.getString("detail_url");  
			map.put("q_id", q_id);
			map.put("start_time", start_time);
			map.put("subject", subject);
			map.put("location", location);
			map.put("detail_url", detail_url);
			mListItems.add(map);						
		} 
    	mAdapter.notifyDataSetChanged(); 
    }
    
    /**
     * Loads the current week and year off the UI thread, then swaps the list and rebuilds the
     * adapter on the UI thread.
     */
    private class Getlist extends AsyncTask<Void, Void, List<Map<String, Object>>>{

		@Override
		protected List<Map<String, Object>> doInBackground(Void... param) {	
			try {				
				return getJSONArray(OaUrl+weburl,week,year);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			// If loading throws, the current list is handed back, so the screen keeps its rows.
			return mListItems;
		}
		
		protected void onPostExecute(List<Map<String, Object>> result) {  			
			// The adapter reads the mListItems field on each call, so replacing it here is what
			// the new adapter shows.
			mListItems=result;
			// Reattaches what showMore removes at the end of the data, so a newly loaded week
			// starts with a working more button.
			actualListView.setOnScrollListener(LeaderSchedule.this);
			morebutton.setOnClickListener(moreListener);
			moretext.setText(R.string.lookmorecontent);
			anim.stop();                
			layout.setVisibility(View.GONE);  
			if(result.size()!=0){ 
				actualListView.setVisibility(View.VISIBLE); 
				nodata_layout.setVisibility(View.GONE);
				// Fewer than 7 rows get no more bar; 7 or more add it once. A footer added for an
				// earlier week stays attached.
				if(result.size()<7){						      		
		    		mAdapter=new MyListAdapter(LeaderSchedule.this);
		    		actualListView.setAdapter(mAdapter);	    		
		    		mAdapter.notifyDataSetChanged();
		    	}else{
					if(!footerAdded){
						actualListView.addFooterView(moreview);//foot设为自定义			
						footerAdded=true;
					}
					actualListView.setFooterDividersEnabled(false);
		    		mAdapter=new MyListAdapter(LeaderSchedule.this);
			        actualListView.setAdapter(mAdapter);					 
		    	}
			}else{
				actualListView.setVisibility(View.GONE); 
				nodata_layout.setVisibility(View.VISIBLE);	
				// With no rows the back-to-top button is hidden too.
				mTopImageView.setVisibility(View.GONE);
			}
			super.onPostExecute(result);	  
		}
    }
    
      
    /**
     * Holds a row's three TextViews in the row's tag so recycled rows skip findViewById.
     */
    public class ViewHolder {    	
        private TextView name;
        private TextView time;
        private TextView location; 
    }
	
	/**
	 * Reads the outer mListItems field on each call, so it shows whichever list object is current;
	 * item ids are plain positions.
	 */
	public class MyListAdapter extends BaseAdapter {
		private Context mContext;   
	    public MyListAdapter(Context mContext) {
	        this.mContext = mContext;
	    }
		@Override
		public int getCount() {		
			return mListItems.size();
		}

		@Override
		public Object getItem(int Index) {		
			return mListItems.get(Index);
		}

		@Override
		public long getItemId(int Index) {			
			return Index;
		}

		@Override
		public View getView(int Index, View mView, ViewGroup mParent) { 			
			ViewHolder viewHolder;   
			if (mView == null) {   		
			mView = LayoutInflater.from(mContext).inflate(
						R.layout.schedule_item, null);               
			viewHolder = new ViewHolder();    		 
			viewHolder.name = (TextView) mView.findViewById(R.id.name);
			viewHolder.time = (TextView) mView.findViewById(R.id.time);  
			viewHolder.location = (TextView) mView.findViewById(R.id.location);   			
			mView.setTag(viewHolder);
			} else {    			
			viewHolder = (ViewHolder) mView.getTag();
			} 			   
			// location fills the location view, start_time the time view and subject the name
			// view.
			viewHolder.location.setText(mListItems.get(Index).get("location").toString());
			viewHolder.time.setText(mListItems.get(Index).get("start_time").toString());			
			viewHolder.name.setText(mListItems.get(Index).get("subject").toString());	          
			return mView;
		}
	}
    
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
		
	/**
	 * The row is looked up through the list, so header and footer rows are skipped. The subject is passed as the detail
	 * screen's title.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Object item = parent.getItemAtPosition(position);
			if(!(item instanceof Map)) return;
			Map<?,?> row = (Map<?,?>)item;
			Intent intent = new Intent(LeaderSchedule.this, scheduleDetils.class);
    		intent.putExtra("title", row.get("subject").toString());
    		intent.putExtra("detail_url", row.get("detail_url").toString());
    		startActivity(intent);
		}		
	}
		
}
