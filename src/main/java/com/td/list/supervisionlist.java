/*
 * Shows a pull-to-refresh list of supervision items fetched as JSON over HTTP, using the server
 * URL, session and user id saved by the login screen. Getlist fills the static shared list
 * mListItems for the first load, GetDataTask replaces it on pull-to-refresh and counts unseen q_id
 * values for a toast, and MoreTask appends the next page when the footer button is clicked or the
 * footer is scrolled into view. MyListAdapter reads mListItems directly, so every change is shown
 * only after notifyDataSetChanged. An "IsLost" answer sends the user to the login screen, and a
 * row click opens the detail screen.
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
import com.td.view.supervisionview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the scroll listener itself so it can notice when the footer row becomes the last
 * visible row and load more.
 */
public class supervisionlist extends BaseActivity implements AbsListView.OnScrollListener{

	private AnimationDrawable anim;
	private LinearLayout layout;//下载显示的图片
	private RelativeLayout loadingLayout,morebutton;
	private LinearLayout nodata_layout;//没有数据的显示
	private SharedPreferences Shared;
	private String OaUrl,Uid;
	private ImageView loadinggif,mTopImageView;
	private TextView title,moretext;
	private View.OnClickListener moreListener;
	private String Psession;
	private float density;
	private String weburl;
	private View moreview;

	private HttpRequest httprequest;
	private PullToRefreshListView mlistview;
	private ListView actualListView ;
	/**
	 * Replaced whole by Getlist and GetDataTask, appended to by toJson and prepended to by
	 * getRefresh; the adapter indexes it on every getView call.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private MyListAdapter adapter;
	private Handler handler;
	/**
	 * Count of new items from the last refresh; showtoast reads it and resets it to 0.
	 */
	private int newsnum;
	private int lastVisibleIndex;
	/**
	 * Guard so only one MoreTask runs at a time: set by the button or the scroll trigger, cleared
	 * in MoreTask.onPostExecute.
	 */
	private boolean isLoadingMore = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supervisionlist);
		weburl = getString(R.string.url_supervision);
		// Values default to empty strings when the login screen has not stored them.
		Shared = getSharedPreferences("login", MODE_PRIVATE);

		OaUrl=Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		Uid=Shared.getString("UID", "");

		title=(TextView)findViewById(R.id.textView1);
		String titleText=getIntent().getStringExtra("title");
		title.setText(titleText);
		
		layout=(LinearLayout)findViewById(R.id.linearLayout1);
		loadinggif=(ImageView)findViewById(R.id.imageView2);
		nodata_layout=(LinearLayout)findViewById(R.id.nodata_layout);
		
		// Inflated once and reused; it is attached to the list only when the first load returns 6
		// or more items.
		moreview=getLayoutInflater().inflate(R.layout.morebar,null);
		morebutton=(RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
		loadingLayout=(RelativeLayout)moreview.findViewById(R.id.relativeLayout1);
		moretext=(TextView)moreview.findViewById(R.id.textView1);
		
		httprequest=new HttpRequest();
		handler = new Handler();
		
		//PullListView 
		mlistview = (PullToRefreshListView) findViewById(R.id.notifylist);
		
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		mlistview.setBackToTopView(mTopImageView);
		
		actualListView = mlistview.getRefreshableView();
		
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}

		});
		
		// Kept in moreListener so GetDataTask can attach it again after toJson removes it on
		// "NOMOREDATA".
		morebutton.setOnClickListener(moreListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isLoadingMore) return;
				isLoadingMore = true;
				new MoreTask().execute();
			}
		});
		
		//获取数据
		anim=new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);//开始列表加载数据显示控件
		// Stopping before starting makes start() begin again from the first frame, because start()
		// does nothing on a drawable that is already running.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		
		// Runs the first request off the UI thread; its onPostExecute stops this animation and
		// hides the loading layout.
		new Getlist().execute();	
		
		DisplayMetrics dm = new DisplayMetrics();
		// Used to turn the toast's 50-unit top offset into pixels.
		density = getResources().getDisplayMetrics().density;
		
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);  
	}


	//获取news信息列表集合	
	public LinkedList<Map<String, Object>> getJSONArray(String url) throws Exception{
        // Runs on a background thread. Every item must have all seven keys, or getString throws a
        // JSONException that the calling task catches and treats as an empty result.
        LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
        String result = httprequest.getDataList(url, Psession, "notify", Uid);

        // The server marks "no data" with a quoted JSON string, so the quotes are part of the
        // comparison; that case returns the empty list.
        if(!result.equals("\"NODATA\"")){
        	if(result.equals("IsLost")){//判断session是否过期
        		Intent intent=new Intent();
    	        intent.putExtra("RELOGIN", "isLost");//重新登陆
    	        intent.setClass(supervisionlist.this, login.class);
    	        startActivity(intent);
    	        supervisionlist.this.finish();
    	        return list;
	        }  
        	
        	JSONArray supervisionArray = new JSONArray(result);
        	for (int i = 0, size = supervisionArray.length(); i < size; i++) {
        		JSONObject item = supervisionArray.getJSONObject(i);
        		String q_id=item.getString("q_id");
        		String read_flag=item.getString("read_flag");
        		String subject=item.getString("subject");	
        		String begin_time=item.getString("begin_time");
        		String has_attachment=item.getString("has_attachment");
        		String detail_url=item.getString("detail_url");
        		String category=item.getString("category");
        	
        		Map<String, Object> map = new HashMap<String, Object>();
        		
                map.put("q_id", q_id);
                map.put("read_flag", read_flag);
                map.put("subject", subject);
                map.put("begin_time", begin_time);
                map.put("has_attachment", has_attachment);
                map.put("category", category);
                map.put("detail_url", detail_url);
               
                list.add(map);		
        	}        	
        }      
        return list;
	}
	
	public void getRefresh(String url) throws Exception{

		// Uses the head of the list as the newest known item, so the list must not be empty here
		// or get(0) throws.
		String LATEST_ID = (String) mListItems.get(0).get("q_id");
		String result = httprequest.getDataRefresh(url, Psession, "news", LATEST_ID);

        JSONArray Array = new JSONArray(result);
        newsnum=Array.length();
        // Walks the array from last to first and adds each item at the front, so the array order
        // is kept: [A,B,C] is added as C, then B, then A, and the list starts A,B,C.
        for (int i = (newsnum - 1); i+1 >0; i--) {
        	JSONObject item = Array.getJSONObject(i);
    		String q_id=item.getString("q_id");
    		String read_flag=item.getString("read_flag");
    		String subject=item.getString("subject");	
    		String begin_time=item.getString("begin_time");
    		String has_attachment=item.getString("has_attachment");
    		String detail_url=item.getString("detail_url");
    		String category=item.getString("category");
    	
    		Map<String, Object> map = new HashMap<String, Object>();
    		
            map.put("q_id", q_id);
            map.put("read_flag", read_flag);
            map.put("subject", subject);
            map.put("begin_time", begin_time);
            map.put("has_attachment", has_attachment);
            map.put("category", category);
            map.put("detail_url", detail_url);
           
            mListItems.addFirst(map);	
        }        	
            
    } 

	//读取输入流的全部字节
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {

			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();

		return bout.toByteArray();
	}
	
	/**
	 * Builds a custom toast from the toast layout, showing either the no-new-items text or the
	 * count followed by the new-items text.
	 */
	public void showtoast(){
        View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);    
        Toast toast = new Toast(getApplicationContext());
        toast.setView(toastRoot);
        TextView tv = (TextView)toastRoot.findViewById(R.id.toastinfo);
 
        if(newsnum==0){
        	String no_newnews = getString(R.string.no_newsupervision);
        	tv.setText(no_newnews);          
            tv.setTextColor(Color.WHITE); 
            // Places the toast across the top, offset 50 density units: at density 2.0 that is 100
            // pixels.
            toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int)(50*density));
            toast.show();  
        }else{
        	String item_newnews = getString(R.string.item_newsupervision);
        	String strpop=String.valueOf(newsnum)+item_newnews;
        	tv.setText(strpop);  
            tv.setTextColor(Color.WHITE); 
            toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int)(50*density));
            toast.show();  
        }  
        
        // Reset so a later toast does not report an old count.
        newsnum=0; //初始化     
    }
	
	public void OnBackToMain(View v){//返回主页面
		finish();	
	}

	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {

			try {//调接口
				// Assigns the static shared field from the background thread; the adapter reads it
				// only after onPostExecute runs.
				mListItems = getJSONArray(OaUrl+weburl);

			} catch (Exception e) {
				e.printStackTrace();
				mListItems = new LinkedList<Map<String, Object>>();
			}
			// If the request throws, the list is emptied, so onPostExecute shows the empty view.
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			
			anim.stop();
			layout.setVisibility(View.GONE);	
		
			try {
				// Picks the layout by size: 0 items shows the empty view, 1 to 5 items get no
				// footer, and 6 or more get the load-more footer.
				if (mListItems.size()==0) {//没有数据
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				} else if (mListItems.size()<6){
					adapter = new MyListAdapter(getApplicationContext()); 
					actualListView.setAdapter(adapter);
				} else {
					// The footer is added before setAdapter so the list wraps the adapter with a
					// footer from the start.
					actualListView.addFooterView(moreview);
					actualListView.setFooterDividersEnabled(false);
					
					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}	
	}
	
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Position of the last visible row. For example, with 10 items at positions 0 to 9 and the
		// footer at 10, showing the footer gives 10, which equals adapter.getCount().
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1/* 减1是因为上面加了个footview */;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer has scrolled into view once the last visible position reaches the item count;
		// loading starts only after scrolling stops.
		if (lastVisibleIndex == adapter.getCount()) {
			if (!isLoadingMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				isLoadingMore = true;
				
				// Starts the request after 500 ms; isLoadingMore is already set, so further idle
				// events cannot queue a second task.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							new MoreTask().execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 500);		
			}
		}
	}
	
	//上拉更多信息
	class MoreTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
            morebutton.setVisibility(View.GONE);
        }
        
        @Override
        protected String doInBackground(Void... params) {

        	// Sends the current item count as the offset: with 12 items loaded the server is asked
        	// for items after "12".
        	return httprequest.getDataMore(OaUrl+weburl, Psession,"notify",String.valueOf(mListItems.size()));   	
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared first so that a parse failure in toJson still allows another attempt.
            isLoadingMore=false;
            
            try {
				toJson(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            morebutton.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);   
            adapter.notifyDataSetChanged();   
        }
    }

	public void toJson(String result) throws Exception{    
		// On "NOMOREDATA" it removes the scroll and click triggers and shows the all-loaded text.
		// The JSONArray constructor then throws on that text, MoreTask catches the exception, and
		// nothing is appended.
		if(result.equals("NOMOREDATA")){//没有更多数据
			String all_been_loaded = getString(R.string.all_been_loaded);
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}	
		JSONArray supervisionArray = new JSONArray(result);

		for (int i = 0, size = supervisionArray.length(); i < size; i++) {

			JSONObject item = supervisionArray.getJSONObject(i);
			String q_id=item.getString("q_id");
    		String read_flag=item.getString("read_flag");
    		String subject=item.getString("subject");	
    		String begin_time=item.getString("begin_time");
    		String has_attachment=item.getString("has_attachment");
    		String detail_url=item.getString("detail_url");
    		String category=item.getString("category");
    		
			Map<String, Object> map = new HashMap<String, Object>();			
			
            map.put("q_id", q_id);
            map.put("read_flag", read_flag);
            map.put("subject", subject);
            map.put("begin_time", begin_time);
            map.put("has_attachment", has_attachment);
            map.put("category", category);
            map.put("detail_url", detail_url);
            
            // Appends at the tail so existing positions keep their rows.
            mListItems.add(map);
		}		
		adapter.notifyDataSetChanged();
}
	
	private class GetDataTask extends AsyncTask<Void, Void,  LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			// Loads into a new list, which replaces the shared one on the UI thread. If the
			// request throws, the empty list replaces it and the view shows no items.
			LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
			try {
				list = getJSONArray(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return list;
		}

		/**
		 * Counts returned items whose q_id is not in the current list, comparing each against
		 * every old item: old ids {1,2,3} and new ids {4,1,2,3} give 1.
		 */
		private int countNew(LinkedList<Map<String, Object>> list) {
			int count = 0;
			for (Map<String, Object> item : list) {
				boolean known = false;
				if (mListItems != null) {
					for (Map<String, Object> old : mListItems) {
						if (item.get("q_id").equals(old.get("q_id"))) {
							known = true;
						}
					}
				}
				if (!known) {
					count++;
				}
			}
			return count;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// Must run before the assignment below, because countNew compares against the list
			// being replaced.
			newsnum = countNew(result);
			mListItems = result;
			// Restores the scroll trigger, the button listener and the footer text, which toJson
			// may have removed or changed when the server reported no more data.
			actualListView.setOnScrollListener(supervisionlist.this);
			morebutton.setOnClickListener(moreListener);
			moretext.setText(R.string.lookmorecontent);
			// The adapter exists only if the first load returned items.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Hides the pull-to-refresh header before the toast appears.
			mlistview.onRefreshComplete();
			showtoast();
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Builds the detail request from the hidden q_id and detail_url text views that getView fills,
	 * not from the list by position.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer is a row of the list too, so clicks on it are ignored here.
			if (view == moreview) {
				return;
			}
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);		
			TextView  detail_urlText= (TextView) view.findViewById(R.id.detail_urlText);
			adapter.notifyDataSetChanged();
			
			String q_id=(String)q_idText.getText();
			String detail_url=detail_urlText.getText().toString();
			// Stored detail URLs are relative; the host derived from the saved server URL is put
			// in front.
			String host_url= httprequest.getDetailAddress(OaUrl);
			detail_url=host_url+detail_url;
			
			Intent intent= new Intent(supervisionlist.this,supervisionview.class);
			intent.putExtra("q_id",q_id);
			intent.putExtra("detail_url",detail_url);
			
			startActivity(intent);
		}
	}
	
	/**
	 * Reads the static mListItems on every call, so after GetDataTask replaces that list,
	 * notifyDataSetChanged is enough to show the new data.
	 */
	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so it changes when refresh adds items at the front.
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call without reusing convertView, so each row starts
			// from the layout defaults and only the flagged cases below need changes.
			View view = inflater.inflate(R.layout.supervisionitem, null);
			
			// On the first row the View1 child is hidden.
			if(position==0){
        		View view1= view.findViewById(R.id.View1);
        		view1.setVisibility(View.GONE);
        	}
			
			TextView subject= (TextView) view.findViewById(R.id.subjectText);
			TextView begin_time= (TextView) view.findViewById(R.id.begin_timeText);
			TextView q_id= (TextView) view.findViewById(R.id.q_idText);
			TextView  detail_url= (TextView) view.findViewById(R.id.detail_urlText);
			ImageView has_attachment= (ImageView) view.findViewById(R.id.attachView);
			TextView category= (TextView) view.findViewById(R.id.categoryText);
		
			category.setText((String)mListItems.get(position).get("category"));
			subject.setText((String)mListItems.get(position).get("subject"));
			begin_time.setText((String)mListItems.get(position).get("begin_time"));
			detail_url.setText((String)mListItems.get(position).get("detail_url"));
			q_id.setText((String)mListItems.get(position).get("q_id"));
			
			String read_flag=(String)mListItems.get(position).get("read_flag");
			String has_attachment_flag=(String)mListItems.get(position).get("has_attachment");
			
			// read_flag "0" gets the readflag background; has_attachment "1" shows the attachment
			// icon. Other values keep the layout defaults.
			if(read_flag.equals("0")){
				view.setBackgroundResource(R.drawable.readflag);
			}
			
			if(has_attachment_flag.equals("1")){
				has_attachment.setVisibility(View.VISIBLE);
			}
			
			return view;
		}
		
	}
}
