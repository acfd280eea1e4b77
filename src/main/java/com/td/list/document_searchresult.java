/*
 * Shows the document list returned by a search. It posts the run id and name, with the saved
 * session cookie, to one of three endpoints chosen by doc_type, parses the JSON rows into maps
 * held in the static mListItems, and binds them through MyListAdapter. SearchAsync fetches the
 * first list off the UI thread, then shows either the empty view, a plain list, or a list with a
 * "more" footer. Later pages come from getMore, started by the footer button or by scrolling to
 * the end through loadMoreInBackground, which runs one fetch at a time and appends rows on the UI
 * thread. Tapping a row opens documentview2 with that row's detail URL, id, ftype and tab config.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spiritxinxian.PushServer;
import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.android.spiritxinxian.useronlientask;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshListView;
import com.td.model.DocTabConfigInfo;
import com.td.view.documentview2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class document_searchresult extends BaseActivity implements AbsListView.OnScrollListener{
	
	private ListView actualListView;
	private TextView textView1;
	private TextView textNull;
	private TextView moretext;
	private ImageView mTopImageView;
	private String run_id;
	private String run_name;
	private Button imageButton1;
	/**
	 * Static and set in every onCreate from a string resource; used as the cookie name in front of
	 * Psession.
	 */
	private static String phpsessidName;
	private View moreview;//更多表单布局
	private RelativeLayout morebutton;//更多事务按钮布局
	private RelativeLayout loadingLayout;//加载更多时的菊花布局
	private LinearLayout layout;
	private LinearLayout datanull;
	private AnimationDrawable anim;
	private ImageView loadinggif;
	private Handler handler;
	/**
	 * Guards loadMoreInBackground. It is read and written only on the main thread: set there
	 * before the worker starts, and cleared in a Runnable posted back through handler.
	 */
	private boolean isLoadingMore = false;
	private SharedPreferences Shared;
	private PullToRefreshListView mlistview;
	/**
	 * Static, so all instances of this activity share one list. Each search replaces it, and
	 * getMore appends to it. The adapter reads it directly instead of keeping a copy.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private String ftype;
	private String weburl;
	private MyListAdapter adapter;
	/**
	 * Base server address from the "login" preferences; weburl is appended to it for both the
	 * search and the more requests.
	 */
	private String OaUrl;
	private String Psession;
	private HttpRequest httprequest;
	/**
	 * Last visible adapter position, updated by onScroll and compared with the row count in
	 * onScrollStateChanged.
	 */
	private int lastVisibleIndex;
	/**
	 * Picks the endpoint, the JSON row shape (3 means sender/subject/time rows, anything else
	 * means title/type rows) and the text shown in each row.
	 */
	private int doc_type;
	/**
	 * Read from the "login" preferences; when true, each JSON row must carry a "tabconfig" array,
	 * which is parsed into DocTabConfigInfo objects.
	 */
	private boolean isMoreThan1102;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_flowlist);
		textView1 =(TextView)findViewById(R.id.textView1);
		textView1.setText("查询结果");
		textNull = (TextView)findViewById(R.id.textnull);
		textNull.setText("无查询结果");
		imageButton1 = (Button)findViewById(R.id.imageButton1);
		imageButton1.setVisibility(View.GONE);
		
		Intent intent = this.getIntent();
		// A missing extra defaults to 1. Any value other than 1 or 2, including 3, takes the
		// "agent" branch below.
		doc_type = intent.getIntExtra("doc_type", 1);
		run_id = intent.getStringExtra("run_id");
		run_name = intent.getStringExtra("run_name");
		if(doc_type == 1){
			ftype = "over";
			weburl = this.getString(R.string.url_document_over);
		}else if(doc_type == 2){
			ftype = "todo";
			weburl = this.getString(R.string.url_document_todo);
		}else{
			ftype = "agent";
			weburl = this.getString(R.string.url_document_agent);
		}
		
		Shared = this.getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		phpsessidName = this.getString(R.string.sessid_name);
		isMoreThan1102 = Shared.getBoolean("isMoreThan1102", false);
		
		layout = (LinearLayout)findViewById(R.id.linearLayout1);
		loadinggif = (ImageView)findViewById(R.id.imageView2);
		datanull = (LinearLayout) findViewById(R.id.nodata_layout);
		// The footer holds two layers. morebutton is shown while idle, and loadingLayout is shown
		// while a page loads. Both click and scroll paths swap them before fetching.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);//为listview添加底部的更多按钮的布局文件
		morebutton = (RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout)moreview.findViewById(R.id.relativeLayout1);
		moretext = (TextView)moreview.findViewById(R.id.textView1);
		mlistview = (PullToRefreshListView)this.findViewById(R.id.work_flowlist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		httprequest = new HttpRequest();
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler();
		mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView();
		//为listview底部的更多按钮添加点击事件
		morebutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);		
				// The fetch starts after a 2000 ms delay on a worker thread (loadMoreInBackground).
				// The bar and spinner are swapped back only after getMore returns.
				handler.postDelayed(new Runnable(){
					public void run() {
						loadMoreInBackground();
					}
				}, 2000);	
			}		
		});
		// Replaces the AnimationDrawable created above with the one set as the ImageView's
		// background, so the animation actually seen is the one started.
		anim = (AnimationDrawable)loadinggif.getBackground();
		anim.stop();
		anim.start();//刷新时显示加载进度条动画				
		// The spinner is started before the task so it runs until onPostExecute stops it.
		new SearchAsync().execute();
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		// Multiple choice mode is set on the list; item clicks below still open one document each.
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
    
  //查询
    private class SearchAsync extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>>{	
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try {
				System.out.println("run_id===="+run_id+",run_name===="+run_name);
				mListItems = getSearchResultList("0");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}
		@SuppressWarnings("deprecation")
		@Override 
        protected void onPostExecute(LinkedList<Map<String, Object>> result) {	 
			anim.stop();//数据加载完成后停止刷新动画
			layout.setVisibility(View.GONE);
			 try {
				// Three cases by row count. With 0 rows, the empty view replaces the list. With 1
				// to 9 rows, there is no footer. With 10 or more, the footer is added so more can
				// be requested: for example, 10 rows show the button and 9 do not.
				if(mListItems.size() == 0){ //如果数据为零，显示，暂无数据
				 actualListView.setVisibility(View.GONE);
				 datanull.setVisibility(View.VISIBLE);
				 mTopImageView.setVisibility(View.GONE);
				 
				 }else if(mListItems.size() < 10){//数据小于10条，不显示更多按钮					
					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
					 
				 }else{
					 // The footer is added before setAdapter, which older ListView versions
					 // require.
					 actualListView.addFooterView(moreview);//为listview添加一个底部view，即更多按钮布局	 		  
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
    
    /***
     * 获取查询结果列表
     * @throws Exception 
     */
	public LinkedList<Map<String, Object>> getSearchResultList(String start_pos) throws Exception {

		LinkedList<Map<String, Object>> results = new LinkedList<Map<String, Object>>();
		HttpPost request = new HttpPost(OaUrl+weburl);
		request.setHeader("Cookie", phpsessidName+"="+Psession); 
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("RUN_ID", run_id));
		params.add(new BasicNameValuePair("RUN_NAME", run_name));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8"); 
			request.setEntity(entity); 
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 判断项目请求状态			 
				// Lines are joined without separators, so the JSON must not depend on line breaks.
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));	
			    String s = buffer.readLine(); 
			    while (s != null) {
			     str.append(s);
			     s = buffer.readLine();   	     
			   } 
			     String result = str.toString();
			     System.out.println("getSearchResultList------result======"+result);
			     // doc_type 3 rows carry sender and subject fields, so they use the second parser.
			     // All other types carry title and type fields.
			     if(doc_type == 3){
			    	 results = getJSONArray2(result);
			     }else{
					 results = getJSONArray1(result);
			     }
			}		
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each call creates its own DefaultHttpClient, and shutting down its connection
			// manager here releases it on both success and failure.
			httpClient.getConnectionManager().shutdown();
		}
		return results;
	}
		
    //解析JSON文件列表
    public LinkedList<Map<String, Object>> getJSONArray1(String result) throws Exception {
System.out.println("documentlist----------getJSONArray1");
        LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();      
        // An empty body or an HTML page is taken as a lost login. Both background services are
        // stopped, the login screen is opened with RELOGIN=TRUE, and this activity is finished.
        if(result.equals("")||result.contains("html")){
       	 System.out.println("用户无网络，或已掉线。----------------请检查网络连接");
       	 Intent onlinetask= new Intent(this, useronlientask.class); 
		  this.stopService(onlinetask);
		  
		  Intent pushintent= new Intent(this, PushServer.class); 
		  this.stopService(pushintent);
		  
       	 Intent intent = new Intent();
         intent.putExtra("RELOGIN", "TRUE");
       	 intent.setClass(this, login.class);
       	 this.startActivity(intent);
       	 this.finish();
        }
        // The server answers "NODATA", with the quotes as part of the body, when nothing matched;
        // that yields an empty list.
        if(!result.equals("\"NODATA\"")){
        JSONArray documentArray = new JSONArray(result);
        int Length = documentArray.length();
        for (int i = 0; i < Length; i++) {
            JSONObject item = documentArray.getJSONObject(i);
            String q_id = item.getString("q_id");
            String doc_title = item.getString("doc_title");
            String type = item.getString("type");
            String detail_url = item.getString("detail_url");
            String thumbnailUrl = item.getString("thumbnailUrl");
            
            
        	// Always stored, even when empty, so ClickEvent can cast and pass "tabconfig" without
        	// a null check.
        	List<DocTabConfigInfo> docTabConfigs = new ArrayList<DocTabConfigInfo>();
            if(isMoreThan1102){
              	JSONArray jsonArray = item.getJSONArray("tabconfig");
                for(int j=0;j<jsonArray.length();j++){
                	DocTabConfigInfo docTabConfigInfo = new DocTabConfigInfo();
                	JSONObject jsonObject = jsonArray.getJSONObject(j);
                	String key = jsonObject.getString("key");
                	String value = jsonObject.getString("value");
                	docTabConfigInfo.setKey(key);
                	docTabConfigInfo.setValue(value);
                	docTabConfigs.add(docTabConfigInfo);
                }
            }
            
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("q_id", q_id); 
            map.put("doc_title", doc_title);
            map.put("type", type);
            map.put("detail_url", detail_url);
            map.put("thumbnailUrl", thumbnailUrl);
            map.put("tabconfig", docTabConfigs);
            
            list.add(map);
        }
	    }
        return list;
    }
  //解析JSON文件列表（doc_type为3时）
    public LinkedList<Map<String, Object>> getJSONArray2(String result) throws Exception {

        LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();      
        if(!result.equals("\"NODATA\"")){
        JSONArray documentArray = new JSONArray(result);
        int Length = documentArray.length();
        for (int i = 0; i < Length; i++) {
            JSONObject item = documentArray.getJSONObject(i);
            String q_id = item.getString("q_id");
            String read_flag = item.getString("read_flag");
            String subject = item.getString("subject");
            String send_time = item.getString("send_time");
            String from_name = item.getString("from_name");
            String subject_color = item.getString("subject_color");
            String has_attachment = item.getString("has_attachment");
            String from_user_id = item.getString("from_user_id");
            String detail_url = item.getString("detail_url");
            
            
        	List<DocTabConfigInfo> docTabConfigs = new ArrayList<DocTabConfigInfo>();
            if(isMoreThan1102){
              	JSONArray jsonArray = item.getJSONArray("tabconfig");
                for(int j=0;j<jsonArray.length();j++){
                	DocTabConfigInfo docTabConfigInfo = new DocTabConfigInfo();
                	JSONObject jsonObject = jsonArray.getJSONObject(j);
                	String key = jsonObject.getString("key");
                	String value = jsonObject.getString("value");
                	docTabConfigInfo.setKey(key);
                	docTabConfigInfo.setValue(value);
                	docTabConfigs.add(docTabConfigInfo);
                }
            }
            
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("q_id", q_id); 
            map.put("read_flag", read_flag); 
            map.put("subject", subject);
            map.put("send_time", send_time);
            map.put("from_name", from_name);
            map.put("has_attachment", has_attachment);
            map.put("subject_color", subject_color);
            map.put("from_user_id", from_user_id);            
            map.put("detail_url", detail_url);
            map.put("tabconfig", docTabConfigs);
            
            list.add(map);
        }
	    }
        return list;
    }
    
    /**
     * Reads mListItems live, so any change to that list must be followed by notifyDataSetChanged
     * on the UI thread.
     */
    public class MyListAdapter extends BaseAdapter {
    	private LayoutInflater inflater; 
        public MyListAdapter(Context context) {
               this.inflater = LayoutInflater.from(context);		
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

        /**
         * Inflates a fresh row on every call. q_id and detail_url are written into row TextViews
         * so ClickEvent can read them back from the clicked view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
               View item = inflater.inflate(R.layout.work_flowitem2, null);
               TextView create_userText = (TextView)item.findViewById(R.id.create_userText);
               TextView process_nameText = (TextView)item.findViewById(R.id.process_nameText);
               TextView create_timeText = (TextView)item.findViewById(R.id.create_timeText);			   
               TextView q_idText = (TextView)item.findViewById(R.id.q_idText);
               TextView detail_urlText = (TextView)item.findViewById(R.id.detail_urlText);
               if(doc_type == 3){
            	   create_userText.setText((String)mListItems.get(position).get("from_name"));
                   process_nameText.setText((String)mListItems.get(position).get("subject"));
                   create_timeText.setText((String)mListItems.get(position).get("send_time")); 
                   q_idText.setText((String)mListItems.get(position).get("q_id"));
                   detail_urlText.setText((String)mListItems.get(position).get("detail_url"));
               }else{
            	   create_userText.setText((String)mListItems.get(position).get("type"));
                   process_nameText.setText((String)mListItems.get(position).get("doc_title"));
                   // Non-3 rows have no time field, so the time slot is cleared.
                   create_timeText.setText("");		   
                   q_idText.setText((String)mListItems.get(position).get("q_id")); 
                   detail_urlText.setText((String)mListItems.get(position).get("detail_url"));
               }
               return item;
        }

     }
  //点击每一项的事件监听  
    private class ClickEvent implements AdapterView.OnItemClickListener { 
	   /**
	    * q_id and detail_url come from the clicked view's TextViews, while tabconfig comes from
	    * mListItems at the same position. The full URL joins the host derived from OaUrl with the
	    * row's relative detail_url.
	    */
	   public void onItemClick(AdapterView<?> parent, View v, int position, long id) {			
	    TextView detail_urlText = (TextView) v.findViewById(R.id.detail_urlText);
	    TextView q_idText=(TextView)v.findViewById(R.id.q_idText);
		String q_id = (String)q_idText.getText();
		adapter.notifyDataSetChanged();
		String detail_url = (String)detail_urlText.getText();	
		String host_url = httprequest.getDetailAddress(OaUrl);
		detail_url=host_url+detail_url;
		Intent intent = new Intent(document_searchresult.this,documentview2.class);
		intent.putExtra("detail_url", detail_url);
		intent.putExtra("q_id", q_id);
		intent.putExtra("ftype", ftype);
		
		List<DocTabConfigInfo> docTabConfigs = (List<DocTabConfigInfo>)mListItems.get(position).get("tabconfig");
		// The list is passed as Serializable, so DocTabConfigInfo objects travel inside the Intent
		// extras.
		intent.putExtra("tabconfig", (Serializable)docTabConfigs);
		
		startActivity(intent);
	}	
  }
  //加载更多
    public void getMore(String url) throws Exception {
		HttpPost request = new HttpPost(url);
		request.setHeader("Cookie", phpsessidName+"="+Psession); 
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		params.add(new BasicNameValuePair("A", "getMore"));
		params.add(new BasicNameValuePair("RUN_ID", run_id));
		params.add(new BasicNameValuePair("RUN_NAME", run_name));
		params.add(new BasicNameValuePair("CURRITERMS", String.valueOf(mListItems.size())));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {			 
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));	
			    String s = buffer.readLine(); 
			    while (s != null) {
			     str.append(s);
			     s = buffer.readLine();   	     
			   }														
				String result = str.toString();
				System.out.println("getMore()---------result===="+result);
				// "NOMOREDATA" or an empty array ends paging. The scroll listener and the button's
				// click listener are removed, and the footer text changes to the all-loaded
				// message. For "[]" the parse below still runs and adds nothing.
				if(result.equals("\"NOMOREDATA\"") || result.equals("[]")){
					handler.post(new Runnable() {
						public void run() {
							actualListView.setOnScrollListener(null);
							morebutton.setOnClickListener(null);
							moretext.setText(getString(R.string.all_been_loaded));
							moreview.setFadingEdgeLength(0);
						}
					});
				 }
				JSONArray documentArray = new JSONArray(result);
			    int Length = documentArray.length();	
			    final List<Map<String, Object>> more = new ArrayList<Map<String, Object>>();
			    if(doc_type == 3){
					 for (int i = 0; i < Length; i++) {
				         JSONObject item = documentArray.getJSONObject(i);
				         String q_id = item.getString("q_id");
				         String read_flag = item.getString("read_flag");
				         String subject = item.getString("subject");
				         String send_time = item.getString("send_time");
				         String from_name = item.getString("from_name");
				         String subject_color = item.getString("subject_color");
				         String has_attachment = item.getString("has_attachment");
				         String from_user_id = item.getString("from_user_id");  
				         String detail_url = item.getString("detail_url");
				        								
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id); 
					map.put("read_flag", read_flag); 
					map.put("subject", subject);
					map.put("send_time", send_time);
					map.put("from_name", from_name);
					map.put("has_attachment", has_attachment);
					map.put("subject_color", subject_color);
					map.put("from_user_id", from_user_id);
					map.put("detail_url", detail_url);				
					// Same keys as getJSONArray2, so rows added later look the same to the adapter
					// and to ClickEvent.
					map.put("tabconfig", isMoreThan1102 ? DocTabConfigInfo.listOf(item.getJSONArray("tabconfig")) : new ArrayList<DocTabConfigInfo>());
					more.add(map);
					}
			    }else{
			    	for (int i = 0; i < Length; i++) {
				         JSONObject item = documentArray.getJSONObject(i);
				         String q_id = item.getString("q_id");
				         String doc_title = item.getString("doc_title");
				         String type = item.getString("type");
				         String detail_url = item.getString("detail_url");
					     String thumbnailUrl = item.getString("thumbnailUrl");			        								
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("q_id", q_id); 
						map.put("doc_title", doc_title);
						map.put("type", type);
						map.put("detail_url", detail_url);
						map.put("thumbnailUrl", thumbnailUrl);
						map.put("tabconfig", isMoreThan1102 ? DocTabConfigInfo.listOf(item.getJSONArray("tabconfig")) : new ArrayList<DocTabConfigInfo>());
						more.add(map);
						}
			    }
				// Posted before loadMoreInBackground posts its restore Runnable on the same
				// handler, so the rows are appended before the button returns and the loading flag
				// clears.
				handler.post(new Runnable() {
					public void run() {
						mListItems.addAll(more);
						adapter.notifyDataSetChanged();
					}
				});
			}			
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
    //回到主菜单
	 public void OnBackToMain(View v){
		 this.finish();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the bottom visible position: for example, first 5 with 6 visible gives 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when scrolling stops with the bottom visible position equal to the row count. With
		// 10 rows at indices 0 to 9, that is index 10, the slot just past the last row where the
		// footer sits.
		if ((scrollState == SCROLL_STATE_IDLE)
				&& lastVisibleIndex == adapter.getCount()) {
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);		
			// Uses a 1000 ms delay before loading, half of the footer button's 2000 ms.
			handler.postDelayed(new Runnable() {

				public void run() {
					loadMoreInBackground();
				}
			}, 1000);	
		}
	}

	/** Fetches the next page on a worker thread, then restores the more button on the UI thread. */
	private void loadMoreInBackground() {
		// One page at a time: a second load would send the same CURRITERMS and add its rows twice.
		if (isLoadingMore) return;
		isLoadingMore = true;
		// The network call cannot run on the main thread, so getMore runs on a new Thread. Its
		// exceptions are printed and the restore step still follows.
		new Thread(new Runnable() {
			public void run() {
				try {
					getMore(OaUrl+weburl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					public void run() {
						isLoadingMore = false;
						// Whether getMore succeeded or failed, the footer goes back to the button
						// and the spinner is hidden, so the user can try again.
						morebutton.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
}
