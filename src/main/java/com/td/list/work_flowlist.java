/*
 * Shows a pull-to-refresh list of workflow rows fetched over HTTP with the server address, session
 * and user id saved in the "login" preferences. Getlist loads the first page and sets up the
 * adapter. GetDataTask reloads rows on a pull or on return to the screen. MoreTask appends further
 * pages from the footer button or from scrolling to the bottom, sending the current row count as
 * the offset. Every task reads or changes the static mListItems, which MyListAdapter reads
 * directly, so each change is followed by notifyDataSetChanged. Tapping a row opens a detail
 * screen with that row's id and URL.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.td.lib.PullToRefreshBase.OnRefreshListener;
import com.td.lib.PullToRefreshListView;
import com.td.view.work_flowview2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class work_flowlist extends BaseActivity implements OnScrollListener{
	private PullToRefreshListView mlistview;
	/**
	 * Row store read directly by MyListAdapter. Getlist and GetDataTask replace it, toJson appends
	 * to it, and its size is the offset sent when more rows are requested. Being static, it is
	 * shared by every instance of this screen.
	 */
	private static LinkedList<Map<String,Object>> mListItems;
	private HttpRequest httprequest;
	private String OaUrl,Psession,Uid,weburl;
	private AnimationDrawable anim;
	private LinearLayout layout,nodata_layout;
	private ImageView loadinggif;
	private MyListAdapter adapter;
	private View moreview;
	/**
	 * Set before a MoreTask starts and cleared in its onPostExecute, so scrolling to the footer
	 * again doesn't queue a second load while one is running.
	 */
	private boolean isLoadingMore=false;
	private RelativeLayout morebutton,loadingLayout;
    private Handler handler;
	private TextView moretext;
	private SharedPreferences Shared;
	private float density;
	private ListView actualListView;
	/**
	 * Updated on every scroll and compared with the adapter count in onScrollStateChanged.
	 */
	private int lastVisibleIndex;
    private ImageView mTopImageView;
    /**
     * Set in onPause, so onResume reloads only when returning to this screen and not on the first
     * resume right after onCreate.
     */
    private Boolean isListChange=false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_flowlist);
		// Each value is an empty string when it was never saved.
		Shared=getSharedPreferences("login", MODE_PRIVATE);
		OaUrl=Shared.getString("OaUrl", "");
        Psession=Shared.getString("Psession", "");
        Uid=Shared.getString("UID", "");
        weburl= this.getString(R.string.url_work_flow);
        
        layout=(LinearLayout)findViewById(R.id.linearLayout1);
        loadinggif=(ImageView)findViewById(R.id.imageView2);
        nodata_layout=(LinearLayout)findViewById(R.id.nodata_layout);
		// Footer holding the "more" button and a loading row; it is attached to the list only when
		// the first load returns seven or more rows.
		moreview=getLayoutInflater().inflate(R.layout.morebar, null);
		mListItems=new LinkedList<Map<String,Object>>();
		morebutton=(RelativeLayout) moreview.findViewById(R.id.relativeLayout2); 
		loadingLayout=(RelativeLayout) moreview.findViewById(R.id.relativeLayout1); 
		moretext=(TextView)moreview.findViewById(R.id.textView1);
        mlistview=(PullToRefreshListView)findViewById(R.id.work_flowlist);
        mTopImageView=(ImageView)findViewById(R.id.btn_backtotop);
        httprequest = new HttpRequest();
		anim=new AnimationDrawable();
		// The loading image shows until Getlist finishes.
		loadinggif.setVisibility(View.VISIBLE);
	    handler = new Handler(); 
	    
	    mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView(); 
        
		mlistview.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
		morebutton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				isLoadingMore=true;
				new MoreTask().execute();
			}
		});
				
		// The loading image's background is the animation; calling stop before start makes it play
		// from its first frame even if it was already running.
		anim=(AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		// The adapter is created only when this task returns, so it stays null until then.
		new Getlist().execute();	
		
		DisplayMetrics dm = new DisplayMetrics();//获取当前设备屏幕参数
		dm=getResources().getDisplayMetrics();
		// Used by showtoast to turn its 50dp top offset into pixels.
		density = dm.density;		
	    actualListView.setOnItemClickListener(new ClickEvent());

		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	   	
		}
	/**
	 * Appends one page of a "load more" answer to mListItems. The end marker is compared with its
	 * JSON quotes included; on a match, the scroll listener and more button are unhooked and the
	 * footer says everything has been loaded, so no further page is requested.
	 */
	@SuppressWarnings("deprecation")
	private void toJson(String result) throws JSONException{
		if(result.equals("\"NOMOREDATA\"")){
			 actualListView.setOnScrollListener(null);
			 morebutton.setOnClickListener(null);
			 moretext.setText(R.string.all_been_loaded);
			 moreview.setFadingEdgeLength(0);
		 }
		
		// Each element needs all five keys; getString throws JSONException on a missing one, and
		// rows added before it stay in the list without a notify.
		JSONArray work_flowArray=new JSONArray(result);
		int length=work_flowArray.length();
		for(int i=0;i<length;i++){
			JSONObject todo = work_flowArray.getJSONObject(i);
			String q_id = todo.getString("q_id");			 
			String process_name=todo.getString("process_name");
			String create_time=todo.getString("create_time");
			String create_user=todo.getString("create_user");						
			String detail_url = todo.getString("detail_url");
			
			 Map<String,Object> map = new HashMap<String,Object>();
			 map.put("q_id",q_id);
			 map.put("process_name",process_name);
			 map.put("create_user",create_user);
			 map.put("create_time",create_time);
			 map.put("detail_url",detail_url);

			 mListItems.add(map);	 

		}
		adapter.notifyDataSetChanged();
	}
   //解析json
	public LinkedList<Map<String,Object>> getJSONArray(String path)throws Exception {	
		  LinkedList<Map<String,Object>> list=new LinkedList<Map<String,Object>>();	
		  String result = httprequest.getDataList(path, Psession,"index", Uid);
		  if(result.equals("\"NODATA\"")){
			  System.out.print(result.equals("\"NODATA\""));
			  }
		  else{
			  
			  if(result.equals("IsLost")){
				   Intent it=new Intent();
				   it.putExtra("RELOGIN", "isLost");
				   it.setClass(work_flowlist.this, login.class);
				   startActivity(it);
				   work_flowlist.this.finish();
				   return list;
			   }
		  JSONArray work_flowArray=new JSONArray(result);
		  int length=work_flowArray.length();
		  for(int i=0;i<length;i++){
			  JSONObject todo = work_flowArray.getJSONObject(i);
				String q_id = todo.getString("q_id");			 
				String process_name=todo.getString("process_name");
				String create_time=todo.getString("create_time");
				String create_user=todo.getString("create_user");						
				String detail_url = todo.getString("detail_url");
				
				 Map<String,Object> map = new HashMap<String,Object>();
				 map.put("q_id",q_id);
				 map.put("process_name",process_name);
				 map.put("create_user",create_user);
				 map.put("create_time",create_time);
				 map.put("detail_url",detail_url);

				 list.add(map);	 
			}
		  }
		return list;
	}
	//刷新时解析json
	public LinkedList<Map<String,Object>> getRefresh(String path)throws Exception {	
		// The first row's q_id is sent with the request, so mListItems must be non-empty; on an
		// empty list get(0) throws, GetDataTask catches it and fresh stays null.
		String LATEST_ID=(String) mListItems.get(0).get("q_id");
		String result=httprequest.getDataRefresh(path, Psession, "index", LATEST_ID);
		JSONArray array=new JSONArray(result);
		  // The rows are returned; GetDataTask puts them in place of the old rows on the UI
		  // thread only when the server sent new ones, so an empty answer leaves the current list
		  // as it is.
		  LinkedList<Map<String,Object>> fresh=new LinkedList<Map<String,Object>>();
		  int j=array.length();
		  // Reading backwards while adding to the front keeps the server order: for [a, b, c], c
		  // goes in first, then b before it, then a, giving [a, b, c].
		  while(j>0){
				JSONObject todo = array.getJSONObject(--j);
				String q_id = todo.getString("q_id");			 
				String process_name=todo.getString("process_name");
				String create_time=todo.getString("create_time");
				String create_user=todo.getString("create_user");						
				String detail_url = todo.getString("detail_url");
				 Map<String,Object> map = new HashMap<String,Object>();
				 map.put("q_id",q_id);
				 map.put("process_name",process_name);
				 map.put("create_user",create_user);
				 map.put("create_time",create_time);
				 map.put("detail_url",detail_url);
                 fresh.addFirst(map);
			}	  
		  return fresh;
	}
    
   //加载更多时解析json,从倒数第一条加载
	public void getMore(String path)throws Exception {	
		String result = httprequest.getDataMore(path, Psession, "index", String.valueOf(mListItems.size()));
		 if(result.equals("\"NOMOREDATA\"")){
			 actualListView.setOnScrollListener(null);
			 morebutton.setOnClickListener(null);
			 moretext.setText(R.string.all_been_loaded);
			 moreview.setFadingEdgeLength(0);
		 }
		JSONArray work_flowArray=new JSONArray(result);
		int length=work_flowArray.length();
		 for(int i=0;i<length;i++){
			 JSONObject todo = work_flowArray.getJSONObject(i);
				String q_id = todo.getString("q_id");			 
				String process_name=todo.getString("process_name");
				String create_time=todo.getString("create_time");
				String create_user=todo.getString("create_user");						
				String detail_url = todo.getString("detail_url");
				
				 Map<String,Object> map = new HashMap<String,Object>();
				 map.put("q_id",q_id);
				 map.put("process_name",process_name);
				 map.put("create_user",create_user);
				 map.put("create_time",create_time);
				 map.put("detail_url",detail_url);
				 mListItems.add(map);	 
 
		}
		 adapter.notifyDataSetChanged();
	}
	/**
	 * Copies the stream into a byte array in 1024-byte chunks until read returns -1, then closes
	 * both streams; a read error propagates before either close runs.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception{
		 ByteArrayOutputStream bout = new ByteArrayOutputStream();
		 byte[] buffer = new byte[1024];
		 int len = 0;
		 while( (len=inputStream.read(buffer)) != -1){
		 bout.write(buffer, 0, len);
		 }
		 bout.close();
		 inputStream.close();
		return bout.toByteArray();
		}
	/**
	 * Looks mListItems up on every call, so a list swapped in by GetDataTask appears after
	 * notifyDataSetChanged without a new adapter.
	 */
	public class MyListAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public MyListAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return mListItems.size();
		}
		public Object getItem(int position) {
			return mListItems.get(position);
		}
		public long getItemId(int position) {		
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call. q_id and detail_url are written into the
			// row's own text views so ClickEvent can read them back from the tapped view.
			convertView = inflater.inflate(R.layout.work_flowitem2, null);			
			TextView create_userText = (TextView)convertView.findViewById(R.id.create_userText);
			TextView process_nameText = (TextView)convertView.findViewById(R.id.process_nameText);
			TextView create_timeText = (TextView)convertView.findViewById(R.id.create_timeText);
			TextView q_idText = (TextView)convertView.findViewById(R.id.q_idText);
			TextView detail_urlText = (TextView)convertView.findViewById(R.id.detail_urlText);
			
			create_userText.setText((CharSequence)mListItems.get(position).get("create_user"));
			process_nameText.setText((CharSequence)mListItems.get(position).get("process_name"));
			create_timeText.setText((CharSequence)mListItems.get(position).get("create_time"));
			q_idText.setText((CharSequence)mListItems.get(position).get("q_id"));
			detail_urlText.setText((CharSequence)mListItems.get(position).get("detail_url"));
			return convertView;
		}
	}
    /**
     * Replaces mListItems with the first page in the background, then picks the layout on the UI
     * thread.
     */
    private class Getlist extends AsyncTask<Void,Void,LinkedList<Map<String,Object>>>{
		@Override
		protected LinkedList<Map<String,Object>> doInBackground(Void...param){
			try {
				// If the request or the parsing throws, mListItems keeps its earlier contents,
				// which on a first load is the empty list from onCreate, so the no-data view
				// shows.
				mListItems=getJSONArray(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(LinkedList<Map<String,Object>> result){
			anim.stop();
			layout.setVisibility(View.GONE);	
			try{
			// The row count picks the layout. 0 shows the no-data view and hides the list and
			// back-to-top button; 1 to 6 rows (e.g. 5) get only the adapter; 7 or more (e.g. 10)
			// also get the "more" footer, added before setAdapter.
			if(mListItems.size()==0){										
				actualListView.setVisibility(View.GONE);
				nodata_layout.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			}
			else if(mListItems.size()<7){
				adapter= new MyListAdapter(getApplicationContext());
				actualListView.setAdapter(adapter);
				}

			else{
				actualListView.addFooterView(moreview);
				actualListView.setFooterDividersEnabled(false);
				adapter= new MyListAdapter(getApplicationContext());
				actualListView.setAdapter(adapter);
			}}catch(Exception e){
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
    }
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		private LinkedList<Map<String,Object>> fresh;
		@Override
		protected String doInBackground(Void... params) {
			try {
					fresh=getRefresh(OaUrl+weburl);		
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always "OK"; a failed request leaves fresh null, and then no refresh toast appears.
			return "OK";
		}
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			if(fresh!=null && fresh.size()>0){
				mListItems=fresh;
			}
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			mlistview.onRefreshComplete();
			if(fresh!=null){
				showtoast();
			}
			// An empty list switches to the no-data view, so the next onResume runs a full Getlist
			// instead of a refresh.
			if(mListItems.size()==0){										
				actualListView.setVisibility(View.GONE);
				nodata_layout.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			}
			super.onPostExecute(result);		
		}			
	}	
    /**
     * Shows the refresh-finished text across the full width near the top, 50dp down: at density
     * 2.0 that is 100 px.
     */
    public void showtoast(){
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView)toastRoot.findViewById(R.id.toastinfo);
		String complete = "刷新完毕";
		tv.setText(complete);
		tv.setTextColor(Color.WHITE);
		toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP,
		0, (int)(50*density));
		toast.show();
	}
  	
  //上拉加载更多异步任务
  	class MoreTask extends AsyncTask<Void, Void, String>{
	
  		/**
  		 * The more button is swapped for the loading row here and swapped back in onPostExecute.
  		 */
  		@Override
  		protected void onPreExecute() {super.onPreExecute();
  			loadingLayout.setVisibility(View.VISIBLE);
  	   	 	morebutton.setVisibility(View.GONE);
  		}

  		@Override
  		protected String doInBackground(Void... params) {
  			// Same offset rule as getMore: the current row count, e.g. "20" when 20 rows are held.
  			return httprequest.getDataMore(OaUrl+weburl, Psession, "index", String.valueOf(mListItems.size()));
  		}

  		@SuppressWarnings("deprecation")
  		@Override
  		protected void onPostExecute(String result) {
  			super.onPostExecute(result);
  			// Cleared before parsing, so a failed parse still allows another try; a JSONException
  			// is only logged and the button comes back.
  			isLoadingMore=false;
  			try {
  				toJson(result);  				
  			}  catch (JSONException e) {
  				e.printStackTrace();
  			}
  			morebutton.setVisibility(View.VISIBLE);  			
  	   	 	loadingLayout.setVisibility(View.GONE);
  	   	 	adapter.notifyDataSetChanged();
  		}
  	}
	public void OnBackToMain(View view){
		finish();
	}
	/**
	 * Records the last visible position only; whether to load more is decided when scrolling
	 * stops.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) { 
		// 获取最后一个可见view的索引
	    lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

		
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		   // With no header rows the footer sits at position getCount(), so with 10 rows this
		   // holds when index 10 is visible and scrolling has stopped. isLoadingMore is set before
		   // the 500 ms delay so further idle events don't post another task.
		   if (lastVisibleIndex == adapter.getCount() && scrollState == OnScrollListener.SCROLL_STATE_IDLE && !isLoadingMore){
	           //延迟500毫秒后加载更多
	            isLoadingMore = true;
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
	private class ClickEvent implements  OnItemClickListener{
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,			long id) {
			TextView detail_urlText=(TextView) view.findViewById(R.id.detail_urlText);
			TextView q_idText=(TextView) view.findViewById(R.id.q_idText);
			String q_id=(String) q_idText.getText();
			String detail_url=(String) detail_urlText.getText();
			String host_url=httprequest.getDetailAddress(OaUrl);
			detail_url=host_url+detail_url;		
			Intent intent =new Intent(work_flowlist.this,work_flowview2.class);
			intent.putExtra("detail_url", detail_url);
			intent.putExtra("q_id", q_id);
			intent.putExtra("ftype", "todo");
			startActivity(intent);	
		}
		
	}
	public void NewWork(View view){
		
		Intent intent=new Intent(work_flowlist.this,new_workflow_list.class);
		startActivity(intent); 
	}
	@Override
	protected void onPause() {
		super.onPause();
		isListChange=true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// After a pause, if the no-data view is showing, the full first load runs again, because
		// GetDataTask needs at least one row to take a q_id from; otherwise only a refresh runs.
		if(isListChange){
			if(nodata_layout.getVisibility()==View.VISIBLE){
				nodata_layout.setVisibility(View.GONE);
				actualListView.setVisibility(View.VISIBLE);
		 		new Getlist().execute();
			}
			else{
				new GetDataTask().execute();
			}
			isListChange=false;
		}
	}
}
