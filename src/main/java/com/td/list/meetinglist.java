/*
 * Shows a paged list of meetings fetched from the server and keeps it current with
 * pull-to-refresh, load-more and reloads after other screens return. Server settings and session
 * values come from the "login" preferences in onCreate. Getlist replaces the whole list,
 * GetDataTask (through getRefresh) puts newer items at the front, and MoreTask (through toJson)
 * adds older items at the end. All three work on the static mListItems, which MyListAdapter reads
 * on every call. Tapping a row marks it read and opens the detail screen; coming back from it, or
 * from the new-meeting screen, triggers a full reload.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.NewMettingActivity;
import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase.OnRefreshListener;
import com.td.lib.PullToRefreshListView;
import com.td.view.meetingview2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class meetinglist extends BaseActivity implements OnScrollListener {
	private static int DETAILSCODE=8;
	private MyListAdapter adapter;
	private TextView title;
	private final int NewCode=5;
	private String Id;
	/**
	 * Number of items the last refresh returned. getRefresh sets it and showtoast reads it and
	 * sets it back to 0; it is static, so every instance of this activity shares it.
	 */
	private static int newsnum=0;
	private LinearLayout layout;
	private LinearLayout nodata_layout;
	private ImageView mTopImageView;
	private SharedPreferences Shared;
	private float density;
	/**
	 * The backing list for MyListAdapter. It is static, so every instance shares it. Each entry is
	 * a map from JSON field names to strings, and it must only be changed on the UI thread while
	 * the adapter is attached.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private PullToRefreshListView mlistview;
	private ListView actualListView;
	private View moreview;
	private RelativeLayout morebutton;
	private TextView moretext;
	private View.OnClickListener moreListener;
	private RelativeLayout loadingLayout;
	private AnimationDrawable anim;
	private ImageView loadinggif;
	private Handler handler;
	/**
	 * Set before a MoreTask starts and cleared in its onPostExecute, so neither the footer button
	 * nor scrolling can start a second page request while one is running.
	 */
	private boolean isLoadingMore=false;
	/**
	 * Position of the last visible row, updated by onScroll and read by onScrollStateChanged.
	 */
	private int lastVisibleIndex;
	private String[] urlArray;
	private String weburl;
	private String OaUrl;
	private String Psession;
	private String Uid;
	private HttpRequest httprequest;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meetinglist);
		// OaUrl is the server base that is put in front of the url_meeting path, and Psession and
		// Uid are sent with each request.
		Shared=getSharedPreferences("login", MODE_PRIVATE);
		OaUrl=Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		Uid=Shared.getString("UID", "");
		title=(TextView)findViewById(R.id.textView1);
		Intent intent=getIntent();
		mListItems=new LinkedList<Map<String,Object>>();
		adapter=new MyListAdapter(getApplicationContext());
		String titleText=intent.getStringExtra("title");
		weburl=getString(R.string.url_meeting);
		title.setText(titleText);
		layout=(LinearLayout)findViewById(R.id.linearLayout1);	
		loadinggif=(ImageView)findViewById(R.id.imageView2);		
		nodata_layout=(LinearLayout)findViewById(R.id.nodata_layout);
		// The "more" footer is inflated once here and only attached by Getlist when the list has 7
		// or more items.
		moreview=getLayoutInflater().inflate(R.layout.morebar,null);
		morebutton=(RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
		loadingLayout=(RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
		moretext=(TextView) moreview.findViewById(R.id.textView1);
		mlistview=(PullToRefreshListView)findViewById(R.id.newslist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		httprequest=new HttpRequest();
		handler=new Handler();
		mlistview.setBackToTopView(mTopImageView);
		actualListView=mlistview.getRefreshableView();
		mlistview.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
				
			}
		});
		// The listener is kept in a field so Getlist can attach it again after toJson removes it
		// at the end of the data.
		morebutton.setOnClickListener(moreListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 if(isLoadingMore) return;
				 isLoadingMore=true;
				 new MoreTask().execute();
			}
		});
		// AnimationDrawable.start has no effect while the animation is running, so stopping it
		// first makes the loading animation start afresh.
		anim=(AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		// Initial load. Until its onPostExecute runs, the list view has no adapter.
		new Getlist().execute();
		DisplayMetrics dm=new DisplayMetrics();
		density=getResources().getDisplayMetrics().density;	
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);			
	}
	public void OnNewEmail(View view){
		Intent intent=new Intent(this,NewMettingActivity.class);
		startActivityForResult(intent, NewCode);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		// Both branches end with Getlist replacing the whole list.
		if(requestCode==NewCode){
				mListItems.clear();
				adapter.notifyDataSetChanged();
			  new Getlist().execute();
		}else if(requestCode==DETAILSCODE){
				new Getlist().execute();
		}
	}
	/**
	 * Runs on a background thread and returns a new list, without touching the field. Both the "no
	 * data" reply and the session-lost reply give an empty list, which Getlist then shows as the
	 * empty state.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String url) throws Exception{
		LinkedList<Map<String, Object>> list =new LinkedList<Map<String,Object>>();
		String result=httprequest.getDataList(url, Psession,"meeting",Uid);
		Log.d("meetinglist", result);
		// The comparison keeps the quote characters, so only a reply that is the JSON string
		// "NODATA" matches here.
		if(result.equals("\"NODATA\"")){
			// called from a background thread, so the toast is shown on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(meetinglist.this, "暂时无数据", Toast.LENGTH_SHORT).show();
				}
			});
		}else{
			// A lost session sends the user to the login screen with a RELOGIN extra and closes
			// this activity.
			if(result.equals("IsLost")){
				Intent intent=new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(meetinglist.this,login.class);
				startActivity(intent);
				finish();
				return list;
			}
			// Any other reply must be a JSON array. getString throws if one of the nine fields is
			// missing, so the whole list fails and Getlist keeps the old one.
			JSONArray meetingArray=new JSONArray(result);
			int length=meetingArray.length();	
			for(int i=0;i<length;i++){
				JSONObject item=meetingArray.getJSONObject(i);
				String q_id=item.getString("q_id");
				String read_flag=item.getString("read_flag");
				String detail_url=item.getString("detail_url");
				String name=item.getString("name");
				String topic=item.getString("topic");
				String meeting_address=item.getString("meeting_address");
				String start_time=item.getString("start_time");
				String end_time=item.getString("end_time");
				String has_attachment=item.getString("has_attachment");
				Map<String,Object> map =new  HashMap<String,Object>();
				map.put("q_id",q_id);
				map.put("read_flag", read_flag);
				map.put("detail_url", detail_url);
				map.put("name", name);
				map.put("topic", topic);
				map.put("meeting_address", meeting_address);
				map.put("start_time", start_time);
				map.put("end_time", end_time);
				map.put("has_attachment", has_attachment);
				list.add(map);
			}
		}
		return list;
	}
	/**
	 * Needs a non-empty mListItems, because the newest known q_id is sent to the server. On an
	 * empty list, get(0) throws and GetDataTask only prints the error.
	 */
	public void getRefresh(String url) throws Exception{	
		String LATEST_ID=(String) mListItems.get(0).get("q_id");
		String result=httprequest.getDataRefresh(url, Psession,"news",LATEST_ID);
		JSONArray Array=new JSONArray(result);
		newsnum=Array.length();
		final LinkedList<Map<String, Object>> fresh=new LinkedList<Map<String,Object>>();
		// Walking backwards and calling addFirst keeps the server's order. For array [A,B,C]: i=2
		// gives [C], i=1 gives [B,C], i=0 gives [A,B,C].
		for(int i=newsnum-1;i+1>0;i--){
			JSONObject item=Array.getJSONObject(i);
			String q_id=item.getString("q_id");
			String read_flag=item.getString("read_flag");
			String detail_url=item.getString("detail_url");
			String name=item.getString("name");
			String topic=item.getString("topic");
			String meeting_address=item.getString("meeting_address");
			String start_time=item.getString("start_time");
			String end_time=item.getString("end_time");
			String has_attachment=item.getString("has_attachment");
			Map<String,Object> map =new  HashMap<String,Object>();
			map.put("q_id", q_id);
			map.put("read_flag", read_flag);
			map.put("detail_url", detail_url);
			map.put("name", name);
			map.put("topic", topic);
			map.put("meeting_address", meeting_address);
			map.put("start_time", start_time);
			map.put("end_time", end_time);
			map.put("has_attachment", has_attachment);
			fresh.addFirst(map);
		}
		// The merge runs on the UI thread because the adapter reads mListItems there. addAll at
		// index 0 puts the new items above the existing ones.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListItems.addAll(0, fresh);
				adapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams and
	 * returns the collected bytes.
	 */
	public  static byte[] readStream(InputStream inputStream) throws Exception {  
        byte[] buffer = new byte[1024];  
        int len = -1;  
        ByteArrayOutputStream bout = new ByteArrayOutputStream();  
        while ((len = inputStream.read(buffer)) != -1) {  
            bout.write(buffer, 0, len);  
        }  
        bout.close();  
        inputStream.close();  
        return bout.toByteArray();  
    }
	public void showtoast(){
		View toastRoot=getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast=new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv=(TextView)toastRoot.findViewById(R.id.toastinfo);
		if(newsnum==0){	
			String no_newnews="没有新的会务";
			tv.setText(no_newnews);
			tv.setTextColor(Color.WHITE);
			// The offset is 50 density-independent pixels converted to pixels. At density 2.0 the
			// toast sits 100 px below the top.
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int)(50*density));
			toast.show();
		}else{
			String item_newnews="条新的会务";
			String strpop=String.valueOf(newsnum)+item_newnews;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,(int) (50*density));
			toast.show();
		}
		// Reset so a later refresh that fails before setting the count does not report the old
		// number again.
		newsnum=0;
	}
	public void OnBackToMain(View view){
			finish();
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first visible 10 and 5 visible rows give index 14.
		lastVisibleIndex=firstVisibleItem+visibleItemCount-1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		 // A page load starts only when scrolling stops, no load is running, and the last visible
		 // position equals the number of data items, which means a row past the data is on screen.
		 if(lastVisibleIndex == adapter.getCount() &&!isLoadingMore && scrollState == OnScrollListener.SCROLL_STATE_IDLE){
			 isLoadingMore=true;
			 // The page request starts 500 ms after scrolling stops. isLoadingMore is already set,
			 // so further scroll stops during the wait do nothing.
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
	class MoreTask extends AsyncTask<Void, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		}
		@Override
		protected String doInBackground(Void... params) {
			// The current item count is sent as the paging offset, so the server returns items
			// after the ones already shown.
			return httprequest.getDataMore(OaUrl+weburl, Psession, "news",String.valueOf(mListItems.size()));
		}
		@Override 
        protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared before parsing, so a reply that fails to parse still lets a later load
			// start.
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
	/**
	 * Adds a page of older items to the end of mListItems. It runs on the UI thread from
	 * MoreTask.onPostExecute.
	 */
	public void toJson(String result) throws Exception{
		// At the end of the data, the scroll listener and the footer click listener are both
		// removed and the footer text changes, so no more pages are requested until Getlist
		// attaches them again.
		if(result.equals("NOMOREDATA")){
			String all_been_loaded=getString(R.string.all_been_loaded);
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}	
		JSONArray meetingArray=new JSONArray(result);
		int length=meetingArray.length();	
		for(int i=0;i<length;i++){
			JSONObject item=meetingArray.getJSONObject(i);
			String q_id=item.getString("q_id");
			// Only paged items carry the server "id" field, stored under the key "Mid".
			String Mid=item.getString("id");
			String read_flag=item.getString("read_flag");
			String detail_url=item.getString("detail_url");
			String name=item.getString("name");
			String topic=item.getString("topic");
			String meeting_address=item.getString("meeting_address");
			String start_time=item.getString("start_time");
			String end_time=item.getString("end_time");
			String has_attachment=item.getString("has_attachment");
			Map<String,Object> map =new  HashMap<String,Object>();
			map.put("q_id", q_id);
			map.put("Mid", Mid);
			map.put("read_flag", read_flag);
			map.put("detail_url", detail_url);
			map.put("name", name);
			map.put("topic", topic);
			map.put("meeting_address", meeting_address);
			map.put("start_time", start_time);
			map.put("end_time", end_time);
			map.put("has_attachment", has_attachment);
			mListItems.add(map);					
		}
		adapter.notifyDataSetChanged();
 	
	}
	public class MyListAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public MyListAdapter(Context context){
			inflater=LayoutInflater.from(context);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row, so the unread background and the attachment icon,
			// which are only ever turned on, cannot carry over from another item.
			View view=inflater.inflate(R.layout.meetingitem, null);
			TextView q_idText=(TextView)view.findViewById(R.id.q_idText);
			TextView detail_urlText=(TextView)view.findViewById(R.id.detail_urlText);
			TextView nameText=(TextView)view.findViewById(R.id.nameText);
			TextView topicText=(TextView)view.findViewById(R.id.topicText);
			TextView meeting_addressText=(TextView)view.findViewById(R.id.meeting_addressText);
			TextView start_timeText=(TextView)view.findViewById(R.id.start_timeText);
			TextView end_timeText=(TextView)view.findViewById(R.id.end_timeText);
			ImageView attachView=(ImageView)view.findViewById(R.id.attachView);
			q_idText.setText((String)mListItems.get(position).get("q_id"));
			detail_urlText.setText((String)mListItems.get(position).get("detail_url"));
			nameText.setText((String)mListItems.get(position).get("name"));
			topicText.setText((String)mListItems.get(position).get("topic"));
			meeting_addressText.setText((String)mListItems.get(position).get("meeting_address"));
			start_timeText.setText("时间："+mListItems.get(position).get("start_time"));
			end_timeText.setText("地点："+mListItems.get(position).get("meeting_address"));
			meeting_addressText.setVisibility(View.GONE);
			// read_flag "0" marks an unread meeting. ClickEvent changes it to "1" when the row is
			// tapped.
			if(((String)mListItems.get(position).get("read_flag")).equals("0")){
				view.setBackgroundResource(R.drawable.readflag);
			}
			if(((String)mListItems.get(position).get("has_attachment")).equals("1")){
				attachView.setVisibility(View.VISIBLE);				
			}	  	
			return view;
		}
		
	}
	/**
	 * Pull-to-refresh task. getRefresh does the network call and the merge, and onPostExecute ends
	 * the refresh and reports how many new items arrived.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		// 后台处理部分
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			try {
				getRefresh(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns the shared list itself, since getRefresh adds to it on the UI thread.
			return mListItems;
		}
		// 这里是对刷新的响应，可以利用addFirst（）和addLast()函数将新加的内容加到LISTView中
		// 根据AsyncTask的原理，onPostExecute里的result的值就是doInBackground()的返回值
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// The list is refreshed before showtoast runs, because showtoast reads newsnum and
			// sets it back to 0.
			adapter.notifyDataSetChanged();
			mlistview.onRefreshComplete();
			showtoast();	
			super.onPostExecute(result);
		}
	}
	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>>{
 		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try {
				// Builds a new list; onPostExecute puts it in the field on the UI thread, where the
				// adapter reads mListItems directly on every call.
				return getJSONArray(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
				return null;
		}
 	   
 	   @Override   
        	protected void onPostExecute(LinkedList<Map<String, Object>> result) {
 		   // A null result means the load threw, so the old list stays. A non-null result replaces
 		   // the list and attaches again the listeners that toJson may have removed.
 		   if(result!=null){
 			   mListItems=result;
 			   actualListView.setOnScrollListener(meetinglist.this);
 			   morebutton.setOnClickListener(moreListener);
 			   moretext.setText(R.string.lookmorecontent);
 		   }
 		   anim.stop();
 		   layout.setVisibility(View.GONE); 			
 			try {
 				// An empty result hides the list and the back-to-top button and shows the
 				// empty-state layout.
 				if(mListItems.size()==0){
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
 				}else{
 					// Below 7 items no footer is added, so neither the footer button nor reaching
 					// the end by scrolling can request more.
 					if(mListItems.size()<7){
 						actualListView.setAdapter(adapter);
 					}else{
 						// The footer-count check keeps repeated reloads from adding the footer
 						// twice.
 						if(actualListView.getFooterViewsCount()==0){
 							actualListView.addFooterView(moreview);
 						}
 						actualListView.setFooterDividersEnabled(false);
 						// Any new adapter still reads the static mListItems, so it shows the list
 						// that was just assigned.
 						adapter=new MyListAdapter(getApplicationContext());
 						actualListView.setAdapter(adapter);
 					}
 					
 				}
	 			
			} catch (Exception e) {
				e.printStackTrace();
			}
     		super.onPostExecute(result);   
 		     }   
 	    } 
	private class ClickEvent implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {		
			// Taps on the footer row are ignored here; the footer has its own click listener.
			if(view==moreview){
				return;
			}
			// The id and detail URL are read from the row's TextViews, which getView filled from
			// the same map.
			TextView q_idText=(TextView)view.findViewById(R.id.q_idText);
			TextView detail_urlText=(TextView)view.findViewById(R.id.detail_urlText);
			String q_id=q_idText.getText().toString();
			String detail_url=detail_urlText.getText().toString();
			// An unread item is replaced by a copy with read_flag "1", so the row loses its unread
			// background when the list is refreshed.
			if(((String)mListItems.get(position).get("read_flag")).equals("0")){
				Map<String, Object> map=new HashMap<String,Object>();
				map.put("q_id", mListItems.get(position).get("q_id"));
				map.put("read_flag", "1");
				map.put("detail_url", mListItems.get(position).get("detail_url"));
				map.put("name", mListItems.get(position).get("name"));
				map.put("topic", mListItems.get(position).get("topic"));
				map.put("meeting_address", mListItems.get(position).get("meeting_address"));
				map.put("start_time", mListItems.get(position).get("start_time"));
				map.put("end_time", mListItems.get(position).get("end_time"));
				map.put("has_attachment", mListItems.get(position).get("has_attachment"));
				mListItems.set(position, map);
			}
			adapter.notifyDataSetChanged();
			Intent intent=new Intent(meetinglist.this,meetingview2.class);
			intent.putExtra("meeting_id", q_id);
			intent.putExtra("detail_url", detail_url);
	 		// DETAILSCODE makes onActivityResult reload the whole list when the detail screen
	 		// closes.
	 		startActivityForResult(intent, DETAILSCODE);	
		}
	}
}
