/*
 * Shows a paged list of notices fetched over HTTP for the logged-in user, using the OaUrl,
 * Psession and UID values saved in the "login" preferences. Getlist loads the first page on
 * create, and GetDataTask reloads it on pull-to-refresh. MoreTask appends the next page, started
 * either from the footer button or when scrolling stops on the footer row. All three tasks fill
 * the static mListItems list of string maps, which MyListAdapter reads on every call, so each
 * change is followed by notifyDataSetChanged on the main thread. Tapping a row marks it read
 * locally and opens notifyview with its id and full detail address.
 */
package com.td.list;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@TargetApi(3)
public class notifylist extends BaseActivity implements AbsListView.OnScrollListener{
	private ListView actualListView;
    private ImageView loadinggif;
    private AnimationDrawable anim;
	private PullToRefreshListView mlistview;
	private LinearLayout layout;
	private TextView title;
	private HttpRequest httprequest;
	private LinearLayout nodata_layout;
	/**
	 * Footer row inflated from morebar; it is added to the list only when the first page has seven
	 * or more items.
	 */
	private View moreview;
	private RelativeLayout morebutton,loadingLayout;
	private TextView moretext;
	/**
	 * Kept so GetDataTask can reattach the footer click handler after the end-of-data path has
	 * removed it.
	 */
	private View.OnClickListener moreListener;
	/**
	 * Screen density, used to turn the toast's 50dp vertical offset into pixels.
	 */
	private float density;
	private ImageView mTopImageView;

 
	/**
	 * Static, so every instance of this activity shares it; Getlist replaces the reference while
	 * the other paths change it in place, and the adapter reads whichever list the field holds at
	 * the time.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private MyListAdapter adapter;
	private Handler handler;
	/**
	 * Index of the last visible row, updated by onScroll and compared with the adapter count when
	 * scrolling stops.
	 */
	private int lastVisibleIndex;
	/**
	 * Set on the main thread before a MoreTask starts and cleared in its onPostExecute, so both
	 * the button and the scroll path see the same guard.
	 */
	private boolean isLoadingMore = false;//是否正在加载
	private SharedPreferences Shared;
	/**
	 * Empty strings if no login has been stored; the request URL is OaUrl followed by weburl.
	 */
	private String weburl,OaUrl,Psession,Uid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifylist);
		weburl = getString(R.string.url_notify);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl=Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		Uid=Shared.getString("UID", "");
		mListItems = new LinkedList<Map<String, Object>>();
		title = (TextView)this.findViewById(R.id.textView1);
		String titleName = getIntent().getStringExtra("title");
		title.setText(titleName);
		layout = (LinearLayout)this.findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) this.findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout)this.findViewById(R.id.nodata_layout);
		LayoutInflater mInflater = this.getLayoutInflater();
		moreview = mInflater.inflate(R.layout.morebar, null);	
		morebutton = (RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout)moreview.findViewById(R.id.relativeLayout1);
		moretext = (TextView)moreview.findViewById(R.id.textView1);
		httprequest = new HttpRequest();
		handler = new Handler();
		mlistview = (PullToRefreshListView) this.findViewById(R.id.notifylist);
		mTopImageView = (ImageView) this.findViewById(R.id.btn_backtotop);
		mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView();
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a new refresh task; its result replaces the current contents in
                // onPostExecute.
                new GetDataTask().execute();   
            }	    
        });
		
		// 加载更多按钮的监听
		morebutton.setOnClickListener(moreListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while a load-more request is in flight, including one started by
				// scrolling.
				if (isLoadingMore) return;
				isLoadingMore=true;
				new MoreTask().execute();
			}
		});
		
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		// The AnimationDrawable created above is replaced by the image view's background; stop
		// then start restarts it from the first frame.
		anim = (AnimationDrawable)loadinggif.getBackground();
		anim.stop();
    	anim.start();
       
		// onPostExecute runs on the main thread after onCreate returns, so the listeners set below
		// are in place by then.
		new Getlist().execute();
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		density = dm.density;
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	public void OnBackToMain(View view){
		this.finish();
	}

	/**
	 * 点击更多之后，Json解析
	 * @throws JSONException
	 */
	private void toJson(String result) throws JSONException
	{
		// The end-of-data reply is a quoted JSON string; this branch disables scroll-triggered
		// loading and the footer tap and shows the all-loaded text. The JSONArray constructor
		// below then throws on that string, so the caller's catch handles it and no items are
		// added.
		if (result.equals("\"NOMOREDATA\"")) {
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}
		JSONArray jsonArray=new JSONArray(result);
		int jsonsize = jsonArray.length();
		for(int i=0;i<jsonsize;i++){			    										
			JSONObject jsonobj=jsonArray.getJSONObject(i); 
			String q_id=jsonobj.getString("q_id");
			String read_flag=jsonobj.getString("read_flag");
			String subject=jsonobj.getString("subject");
			String send_time=jsonobj.getString("send_time");
			String from_name=jsonobj.getString("from_name");
			String has_attachment=jsonobj.getString("has_attachment");
			// optString gives an empty string when "top" is missing, while the other fields use
			// getString and throw, ending the loop with the items parsed so far already added to
			// the list.
			String top=jsonobj.optString("top");
			String subject_color=jsonobj.getString("subject_color");
			String detail_url=jsonobj.getString("detail_url");
			
			//加载定义数据
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("read_flag", read_flag);
			map.put("subject", subject);
			map.put("send_time", send_time);
			map.put("from_name", from_name);
			map.put("has_attachment", has_attachment);
			map.put("top", top);
			map.put("subject_color", subject_color);
			map.put("detail_url", detail_url);
			mListItems.add(map);
		}	
		// Must run on the main thread; in this class toJson is called from MoreTask.onPostExecute.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 解析Json
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String url) throws Exception {
		// The static field changes only when a caller assigns the result, so if this method throws,
		// the field keeps its earlier contents.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		// The session and UID go with the request; the reply is either a JSON array of notices or
		// one of the marker strings checked below.
		String result = httprequest.getDataList(url, Psession,"notify", Uid);
		// A quoted NODATA reply gives an empty list, which Getlist shows as the no-data view.
		if(result.equals("\"NODATA\""))
		{
			//网络请求无数据
		}
		else{//获取数据成功
			// "IsLost" opens the login screen, finishes this activity and gives an empty list.
			// This method runs from doInBackground, off the main thread.
			if(result.equals("IsLost"))
			{
				Intent intent = new Intent();  
	            intent.putExtra("RELOGIN", "isLost");  
	            intent.setClass(notifylist.this, login.class);  
	            startActivity(intent);
	            this.finish();
	            return list;
			}
		// A missing field in any object throws and drops the whole list built so far, unlike
		// toJson, which keeps earlier items.
		JSONArray jsonArray=new JSONArray(result);
		int jsonsize = jsonArray.length();
		for(int i=0;i<jsonsize;i++){			    										
			JSONObject jsonobj=jsonArray.getJSONObject(i); 
			String q_id=jsonobj.getString("q_id");
			String read_flag=jsonobj.getString("read_flag");
			String subject=jsonobj.getString("subject");
			String send_time=jsonobj.getString("send_time");
			String from_name=jsonobj.getString("from_name");
			String has_attachment=jsonobj.getString("has_attachment");
			String top=jsonobj.optString("top");
			String subject_color=jsonobj.getString("subject_color");
			String detail_url=jsonobj.getString("detail_url");
			
			//加载定义数据
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("read_flag", read_flag);
			map.put("subject", subject);
			map.put("send_time", send_time);
			map.put("from_name", from_name);
			map.put("has_attachment", has_attachment);
			map.put("top", top);
			map.put("subject_color", subject_color);
			map.put("detail_url", detail_url);
			list.add(map);
		}	
		}
		return list;
	}
	
	public void getMore(String url) throws Exception {

		// The current item count is sent as a string, for example "20" when twenty items are
		// loaded.
		String result = httprequest.getDataMore(url, Psession,"notify", ""+mListItems.size());
		if(result.equals("NOMOREDATA"))
		{
			String moreString = getString(R.string.all_been_loaded);
			actualListView.setOnScrollListener(null);
			moreview.setOnClickListener(null);
			moretext.setText(moreString);
			moreview.setFadingEdgeLength(0);
			//没有更多数据的处理
		}
		JSONArray jsonArray=new JSONArray(result);
		int jsonsize = jsonArray.length();
		for(int i=0;i<jsonsize;i++){			    										
			JSONObject jsonobj=jsonArray.getJSONObject(i); 
			String q_id=jsonobj.getString("q_id");
			String read_flag=jsonobj.getString("read_flag");
			String subject=jsonobj.getString("subject");
			String send_time=jsonobj.getString("send_time");
			String from_name=jsonobj.getString("from_name");
			String has_attachment=jsonobj.getString("has_attachment");
			String top=jsonobj.optString("top");
			String subject_color=jsonobj.getString("subject_color");
			String detail_url=jsonobj.getString("detail_url");
			
			//加载定义数据
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("read_flag", read_flag);
			map.put("subject", subject);
			map.put("send_time", send_time);
			map.put("from_name", from_name);
			map.put("has_attachment", has_attachment);
			map.put("top", top);
			map.put("subject_color", subject_color);
			map.put("detail_url", detail_url);
			mListItems.add(map);
			
		}
		adapter.notifyDataSetChanged();
	}
	  /**
	    * 读取输入流到Byte数组中
	    */

		public static byte[] readStream(InputStream inputStream) throws Exception {

		    // Reads in 1024-byte chunks until read returns -1, so a 2500-byte stream takes three
		    // reads plus the final one.
		    byte[] buffer = new byte[1024];
	
		    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	
		    int len = 0;
	
		    while ((len = inputStream.read(buffer)) != -1) {
	
		            bout.write(buffer,0,len);
	
		    }
	
		    bout.close();
	
		    // The stream is closed here, so callers must not use it afterwards.
		    inputStream.close();
	
		    return bout.toByteArray();

		}
	
	 private class Getlist extends AsyncTask<Void, Void,  LinkedList<Map<String, Object>>>{
		 @Override  
		 protected LinkedList<Map<String, Object>> doInBackground(Void... arg0) {  
				try {
					// On failure the field keeps the empty list made in onCreate, and
					// onPostExecute shows the no-data view.
					mListItems = getJSONArray(OaUrl+weburl);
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
	        		System.out.println("notifylist-----ListItems.size() == " + mListItems.size());
	        		if(mListItems.size() == 0){
	        			actualListView.setVisibility(View.GONE);
	        			nodata_layout.setVisibility(View.VISIBLE);
	        			mTopImageView.setVisibility(View.GONE);
	        		}else if (mListItems.size()<7) {
	        			// The adapter is created only in these two branches, so it stays null
	        			// after an empty first load; GetDataTask checks for that.
	        			adapter = new  MyListAdapter(getApplicationContext());
	        			actualListView.setAdapter(adapter);
	        		}else {
	        			// The footer sits right after the last item, at index mListItems.size(),
	        			// which onScrollStateChanged and ClickEvent rely on.
	        			actualListView.addFooterView(moreview);//需要在setAdapter前调用
	        			actualListView.setFooterDividersEnabled(false);
	        			adapter = new  MyListAdapter(getApplicationContext());
	        			actualListView.setAdapter(adapter);
	        		}
				} catch (Exception e) {
					e.printStackTrace();
				}
	            super.onPostExecute(result);
	        }
	   }
	 
	 /**
	    * 更新ListView
	    */
	   private class GetDataTask extends AsyncTask<Void, Void,  LinkedList<Map<String, Object>>> {
	 
	       // 后台处理部分
	       @Override
	       protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
	           // 在这里实现网络操作
	    	   
	    	   LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
				// The list is replaced on the main thread, so a failed refresh leaves it empty
				// rather than stale.
				try {
					list = getJSONArray(OaUrl+weburl);
				} catch (Exception e) {
					e.printStackTrace();
				}     
	            return list;
	       }
	 
	       // 根据AsyncTask的原理，onPostExecute里的result的值就是doInBackground()的返回值  
	       @Override  
	       protected void onPostExecute( LinkedList<Map<String, Object>> result) {  
	        	// A refresh restarts paging: the list is reset to the first page, and the scroll
	        	// listener, footer handler and footer text removed after an end-of-data reply are
	        	// restored.
	        	mListItems.clear();
	        	mListItems.addAll(result);
	        	actualListView.setOnScrollListener(notifylist.this);
	        	morebutton.setOnClickListener(moreListener);
	        	moretext.setText(R.string.lookmorecontent);
	        	if (adapter != null) adapter.notifyDataSetChanged();
	        	// 告知控件刷新完毕了  
	        	mlistview.onRefreshComplete();  
	        	// Shown after every refresh, including one whose request failed and left the list
	        	// empty.
	        	showtoast();
	            super.onPostExecute(result);  
	       }
	   }

	   
	   
	   
	/**
	 * 适配器
	 *
	 */
	public class MyListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
	
		public MyListAdapter(Context context)
		{	
			this.inflater = LayoutInflater.from(context);		
		}
		
		@Override
		public int getCount() {
			// Reads the static field at each call, so a list swapped in by Getlist is picked up
			// without a new adapter.
			return mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, not notice ids.
			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
				// A new row is inflated for every position, so nothing carries over from an
				// earlier row; that is why the optional views below only ever need to be shown,
				// never reset.
				View v = inflater.inflate(R.layout.notifyitem,null);
				// Only the first row hides View1.
				if(position == 0){	
					View mView = v.findViewById(R.id.View1);
					mView.setVisibility(View.GONE);
				}
				TextView from_nameText = (TextView) v.findViewById(R.id.from_nameText);
				TextView subjectText = (TextView) v.findViewById(R.id.subjectText);
				TextView send_timeText = (TextView) v.findViewById(R.id.send_timeText);
				TextView q_idText = (TextView) v.findViewById(R.id.q_idText);
				TextView detail_urlText = (TextView) v.findViewById(R.id.detail_urlText);
				ImageView attachView = (ImageView)v.findViewById(R.id.attachView);
				TextView subject_colorText = (TextView)v.findViewById(R.id.subject_colorText);
				TextView topView = (TextView)v.findViewById(R.id.imgtop);
				
				from_nameText.setText((String)mListItems.get(position).get("from_name"));
				subjectText.setText((String)mListItems.get(position).get("subject"));
				send_timeText.setText((String)mListItems.get(position).get("send_time"));
				// q_id and detail_url are written into the row so ClickEvent can read them back
				// from the tapped view.
				detail_urlText.setText((String)mListItems.get(position).get("detail_url"));
				q_idText.setText((String)mListItems.get(position).get("q_id"));
				
				
				String read_flag =(String)mListItems.get(position).get("read_flag");
				String subject_color =(String)mListItems.get(position).get("subject_color");
				String has_attachment =(String)mListItems.get(position).get("has_attachment");
				String top =(String)mListItems.get(position).get("top");
				
				subject_colorText.setText(subject_color);
				// Unread items, read_flag "0", get the readflag background; any other value keeps
				// the layout default.
				if(read_flag.equals("0")){
					v.setBackgroundResource(R.drawable.readflag);
				}
				// top may be the empty string from optString; only "1" shows topView.
				if(top != null && top.equals("1")){
					topView.setVisibility(View.VISIBLE);
				}
				if(!subject_color.equals("")){
				   // The tokenizer drops the leading '#', then each pair of hex digits is one
				   // channel: "#1A2B3C" gives rgb(26, 43, 60). A value of only "#" makes nextToken
				   // throw, and fewer than six digits makes substring throw.
				   StringTokenizer token =new StringTokenizer(subject_color,"#"); 
				   String color =token.nextToken();
				   subjectText.setTextColor(Color.rgb(Integer.valueOf( color.substring(0,2), 16),   
			        		Integer.valueOf( color.substring(2,4), 16),   
			        		Integer.valueOf( color.substring(4,6), 16))); 
				}
				// Only "1" shows the attachment icon.
				if(has_attachment.equals("1")){
					attachView.setVisibility(View.VISIBLE);
				}
				
				return v;
		}
     
	}
	
	public final class ViewHolder
	{	
		public TextView from_nameText;
		public TextView subjectText;
		public TextView send_timeText;
		public TextView q_idText;
		public TextView subject_colorText;
		public ImageView attachView;
		public ImageView topView;
	}
	
	 /** 
     * 显示提示Toast
     */  
    public void showtoast()  
    {  
    	String strpop = "刷新完毕";
        LayoutInflater inflater = getLayoutInflater();  
        View toastView = inflater.inflate(R.layout.toast, null);  
  
        Toast toast = new Toast(getApplicationContext());  
        toast.setView(toastView);  
  
        TextView tv = (TextView) toastView.findViewById(R.id.toastinfo);  
  
        tv.setText(strpop);  
        tv.setTextColor(Color.WHITE);
        // The y offset is 50dp in pixels: at density 2.0 the toast sits 100px below the top,
        // stretched across the width.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int)(50*density));  
  
        toast.show();  
  
    }
	
	 //设置点击到指定view
	private class ClickEvent implements AdapterView.OnItemClickListener 
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Positions at or past the item count, such as the footer row, are ignored.
			if (position >= mListItems.size()) return;
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
			// An unread item is replaced by a copy with read_flag "1", so after
			// notifyDataSetChanged the row loses its unread background; this handler does not send
			// that change anywhere.
			if(mListItems.get(position).get("read_flag").equals("0")){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", mListItems.get(position).get("q_id"));
				map.put("subject", mListItems.get(position).get("subject"));
				map.put("send_time", mListItems.get(position).get("send_time"));
				map.put("from_name", mListItems.get(position).get("from_name"));
				map.put("has_attachment", mListItems.get(position).get("has_attachment"));
				map.put("top", mListItems.get(position).get("top"));
				map.put("subject_color", mListItems.get(position).get("subject_color"));
				map.put("detail_url", mListItems.get(position).get("detail_url"));
				map.put("read_flag", "1");
				mListItems.set(position, map);
			}
			adapter.notifyDataSetChanged();
			
			
			
			// Both values come from the tapped row's text views, which getView filled from the
			// same map.
			String q_id =q_idText.getText().toString();
			String detail_urlHtml =detail_urlText.getText().toString();
			// The prefix from getDetailAddress(OaUrl) is joined with the relative detail_url to
			// form the address passed to notifyview.
			String HostString = httprequest.getDetailAddress(OaUrl);
		    detail_urlHtml =HostString+ detail_urlHtml ;
			Intent intent = new Intent(notifylist.this, com.td.view.notifyview.class);  
            intent.putExtra("q_id", q_id); 
            intent.putExtra("detail_url", detail_urlHtml); 
            notifylist.this.startActivity(intent); 
		}  
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With the first visible row at 3 and five rows shown, lastVisibleIndex is 7.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;	
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only when scrolling stops with the footer in view: with 10 items the footer is
		// index 10, equal to getCount. The flag is set at once so another idle event during the
		// 500 ms delay does not queue a second task.
		if(lastVisibleIndex==adapter.getCount()&&!isLoadingMore&&scrollState == SCROLL_STATE_IDLE){			
			isLoadingMore=true;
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
	
	
		
	class MoreTask extends AsyncTask<Void, Void, String> 
	{
		
		/**
		 * Swaps the footer button for the loading indicator; onPostExecute swaps them back.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		};
		
		@Override
		protected String doInBackground(Void... params) {
			
			// The offset is the item count read when the task runs, for example "20" after twenty
			// items.
			return httprequest.getDataMore(OaUrl+weburl, Psession,"notify", ""+ mListItems.size());
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The flag is cleared before parsing, so a parse failure, including the quoted
			// end-of-data reply, still allows later requests; after end-of-data the scroll
			// listener and footer tap are removed, so none come until a refresh restores them.
			isLoadingMore=false;
			try {
				toJson(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			morebutton.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			// Runs even when toJson threw, so the list is redrawn in both cases.
			adapter.notifyDataSetChanged();
		};
	}
	 
}
