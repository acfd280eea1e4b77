/*
 * Shows a paged list of finished documents from the OA server, in a list or a grid chosen by a
 * saved preference. onCreate reads the server URL, session and flags from the "login" preferences,
 * builds the chosen view and starts Getlist, which replaces mListItems with the first page and
 * installs a new ListAdapter1. Pull-to-refresh runs Getlist in grid mode, or GetDataTask in list
 * mode, which adds items newer than the current head to the front. Scrolling to the end or tapping
 * the more bar runs MoreTask, which asks for items after mListItems.size() and appends them
 * through toJson. Tapping a document opens documentview2 with that row's data.
 */
package com.td.list;

import android.annotation.SuppressLint;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.DownloadBitmapTask;
import com.td.lib.HttpRequest;
import com.td.lib.MySDcardFile;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshGridView;
import com.td.lib.PullToRefreshListView;
import com.td.model.DocTabConfigInfo;
import com.td.view.documentview2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class documentlist_over extends BaseActivity implements AbsListView.OnScrollListener{

	/**
	 * Path appended to OaUrl for every list, refresh and more request.
	 */
	private String weburl;
	
	private HttpRequest httprequest;
	/**
	 * One map per document with keys q_id, doc_title, type, detail_url, thumbnailUrl and
	 * tabconfig. Getlist replaces the reference; MoreTask and getRefresh1 add to it on the UI
	 * thread; the adapter reads this field directly.
	 */
	private LinkedList<Map<String, Object>> mListItems = new LinkedList<Map<String, Object>>();
	
	private RadioGroup radioGroup;
	private ImageView loadinggif;
	private LinearLayout layout;
	private LinearLayout nodata_layout;
	private AnimationDrawable anim;
	private TextView titleText;	
	private RelativeLayout morebutton;
	private RelativeLayout loadingLayout;
	private ImageView moreImg;
	private ImageView moreImg2;
	private TextView moretext;
	private ImageView mTopImageView;
	private View moreview;
	private ListAdapter1 adapter;
	/**
	 * Number of items found by the last refresh; showtoast reads it and then resets it to 0.
	 */
	private static int newsnum;
	private PullToRefreshListView mListView;
	private PullToRefreshGridView mGridView;
	/**
	 * True while moreview is attached as the list footer, so it is never added twice.
	 */
	private boolean hadMoreview = false;
	private MySDcardFile mySDcardFile;
	private GridView actualGridView;
	private ListView actualListView;
	private String Psession;
	private Handler handler;
	/**
	 * Adapter position of the last visible row, written by onScroll and compared in
	 * onScrollStateChanged.
	 */
	private int lastVisibleIndex;
	/**
	 * Set when a page load is pending and cleared in MoreTask.onPostExecute; the scroll trigger
	 * checks it.
	 */
	private boolean isLoadingMore = false;
	private String OaUrl;
	private String Uid;
	private float density;
	private SharedPreferences Shared;
	private SharedPreferences.Editor Editor;
	private String webVersion;
	private boolean isGridView;
	/**
	 * When true, each item's tabconfig array is parsed; otherwise every item gets an empty list.
	 */
	private boolean isMoreThan1102;
	/**
	 * Kept so the listener can be put back after an end-of-data reply removes it.
	 */
	private View.OnClickListener moreClick;
	
	 
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.documentlist);
		
		// Missing keys give empty strings or false, so a missing login leaves OaUrl empty and
		// requests go to the bare path.
		Shared = this.getSharedPreferences("login", Context.MODE_PRIVATE);
		Editor = Shared.edit();
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid =  Shared.getString("UID", "");	
		webVersion = Shared.getString("Web_version", "");
		isGridView = Shared.getBoolean("IsGridView", false);
		isMoreThan1102 = Shared.getBoolean("isMoreThan1102", false);
		weburl = getString(R.string.url_document_over);
		mySDcardFile = new MySDcardFile();
		
		radioGroup = (RadioGroup)findViewById(R.id.radioGroup2);
		titleText = (TextView)findViewById(R.id.titleView);
		titleText.setText("已办公文");
		layout = (LinearLayout)findViewById(R.id.linearLayout1);
		loadinggif = (ImageView)findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout)findViewById(R.id.nodata_layout);
		
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
	    morebutton = (RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
	    moreImg = (ImageView)moreview.findViewById(R.id.img);
	    moreImg2 = (ImageView)moreview.findViewById(R.id.img2);
	    moretext = (TextView)moreview.findViewById(R.id.textView1);
	    loadingLayout = (RelativeLayout)moreview.findViewById(R.id.relativeLayout1);
		
		mListView = (PullToRefreshListView)findViewById(R.id.documentlist);
		mGridView = (PullToRefreshGridView)findViewById(R.id.myGridView);
		mTopImageView = (ImageView)findViewById(R.id.btn_backtotop);
		httprequest = new HttpRequest();
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler();
		
		// Must run before Getlist, because it sets actualListView or actualGridView, which
		// Getlist.onPostExecute uses.
		ListorGrid_Creat();
		
		morebutton.setOnClickListener(moreClick = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				isLoadingMore = true;				
				new MoreTask().execute();					
			}
		});
			
    	// The gif's background is an AnimationDrawable; stopping and then starting replays it from
    	// the first frame.
    	anim = (AnimationDrawable)loadinggif.getBackground();
    	anim.stop();
    	anim.start();	
	    new Getlist().execute();	 
	    		
	    new DisplayMetrics();
		
		// Used by showtoast to place the toast 50 dp below the top.
		density = getResources().getDisplayMetrics().density; 
		
	}
	
	/**
	 * Parses one page fetched by MoreTask and appends it to mListItems. The server sends the
	 * end-of-data marker as a JSON string literal, so the compare includes the quotes. On that
	 * marker, removing the scroll listener stops any further automatic page requests until Getlist
	 * reloads the first page.
	 */
	private void toJson(String result) throws JSONException {
		if (result.equals("\"NOMOREDATA\"")) {
			ListorGrid_setOnScrollListener_null();
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
		} else {
			// Each element must have all five string fields. A missing one throws after earlier
			// items were already added, and MoreTask's final notifyDataSetChanged still shows
			// those.
			JSONArray documentArray = new JSONArray(result);
			int length = documentArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = documentArray.getJSONObject(i);
				String q_id = item.getString("q_id");
				String doc_title = item.getString("doc_title");
				String type = item.getString("type");
				String detail_url = item.getString("detail_url");
				String thumbnailUrl = item.getString("thumbnailUrl");
				
				List<DocTabConfigInfo> docTabConfigs = new ArrayList<DocTabConfigInfo>();
				// The tabconfig array is required only when the server flag is set.
				if(isMoreThan1102)
				{
					JSONArray jsonArray = item.getJSONArray("tabconfig");
					for (int j = 0; j < jsonArray.length(); j++) {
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

				mListItems.add(map);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();			
	}
	
	/**
	 * Click handler for the grid radio button. Detaching the footer and adapter resets
	 * hadMoreview, so a later switch back adds the footer once.
	 */
	public  void gridView(View v){
		if(hadMoreview){
			actualListView.removeFooterView(moreview);
			actualListView.setAdapter(null);
			hadMoreview = false;
		}
		isGridView = true;
		// commit writes the choice at once, so the next onCreate opens in the same mode.
		Editor.putBoolean("IsGridView", true);
		Editor.commit();
		moretext.setText(R.string.lookmorecontent);
		// Turns paging back on in case toJson had removed the listener.
		morebutton.setOnClickListener(moreClick);
		ListorGrid_Creat();
		new Getlist().execute();
	}
	
	/**
	 * No footer removal is needed here, because ListorGrid_addMoreView checks hadMoreview before
	 * adding.
	 */
	public void listView(View v){
		isGridView = false;
		Editor.putBoolean("IsGridView", false);
		Editor.commit();
		moretext.setText(R.string.lookmorecontent);
		morebutton.setOnClickListener(moreClick);
		ListorGrid_Creat();
		new Getlist().execute();
	}
	
	/**
	 * Shows one of the two pull-to-refresh views and wires click, scroll and refresh listeners on
	 * its inner view. A second call re-registers them on the same views.
	 */
	private void ListorGrid_Creat(){
		if(isGridView){
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			radioGroup.check(R.id.radioGrid);
			mGridView.setBackToTopView(mTopImageView);
			actualGridView = mGridView.getRefreshableView();
			// In the grid, a pull reloads the whole first page.
			mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {
					new Getlist().execute();
				}			
			});
			actualGridView.setOnItemClickListener(new ClickEvent());
			actualGridView.setOnScrollListener(this);
		}else{
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			radioGroup.check(R.id.radioList);
			mListView.setBackToTopView(mTopImageView);
			actualListView = mListView.getRefreshableView();
			// In the list, a pull asks only for items newer than the current head.
			mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {
					new GetDataTask().execute();
				}			
			});
			actualListView.setOnItemClickListener(new ClickEvent());
			actualListView.setOnScrollListener(this);
			actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}	
	}
	
	/**
	 * These helpers act on whichever inner view isGridView selects, so ListorGrid_Creat must have
	 * set that view first.
	 */
	private void ListorGrid_setOnScrollListener_this(){
		if(isGridView){
			actualGridView.setOnScrollListener(this);
		}else{
			actualListView.setOnScrollListener(this);
		}
	}
	
	private void ListorGrid_setOnScrollListener_null(){
		if(isGridView){
			actualGridView.setOnScrollListener(null);
		}else{
			actualListView.setOnScrollListener(null);
		}
	}
	
	private void ListorGrid_setVisibility(int visi){
		if(isGridView){
			actualGridView.setVisibility(visi);
		}else{
			actualListView.setVisibility(visi);
		}
	}
	
	
	private void ListorGrid_setAdapter(BaseAdapter a){
		if(isGridView){
			actualGridView.setAdapter(a);
		}else{
			actualListView.setAdapter(a);
		}
	}
	
	/**
	 * Adds the footer in list mode if it is not already attached. Grid mode gets the same bar as an extra
	 * adapter cell instead (see getCount).
	 */
	private void ListorGrid_addMoreView(){
		if(!isGridView){
			if(!hadMoreview){
				actualListView.addFooterView(moreview);
				actualListView.setFooterDividersEnabled(false);
				hadMoreview = true;
		   }	
		}
	}
	
	/**
	 * Reads mListItems from the activity, so the list that Getlist swaps in is seen once
	 * notifyDataSetChanged or a new adapter runs.
	 */
	public class ListAdapter1 extends BaseAdapter{
		private LayoutInflater inflater;
		
		public ListAdapter1(Context context)
		{
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			System.out.println("documentlist--Adapter--getCount()return=="+mListItems.size());
			// The grid shows the "more" bar as an extra last cell
			return isGridView ? mListItems.size()+1 : mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Called by the framework for document positions; it returns the stored map.
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
				// Only reachable in grid mode, where getCount is size+1. For 12 items, positions 0
				// to 11 are documents and 12 is the single shared moreview.
				if(position == mListItems.size())
				{	
					System.out.println("isGridView&&moreViewEnable&& position == list.size()");
					moreImg.setVisibility(View.VISIBLE);
				    moreImg2.setVisibility(View.VISIBLE);
				    view = moreview;
				}else{
					
					// In the list the footer hides its two images; the grid cell shows them.
					if (!isGridView) {
						moreImg.setVisibility(View.GONE);
						moreImg2.setVisibility(View.GONE);
					}
					
					// A recycled view is reused only if it has doc_titleText, so the more-bar cell
					// is never rebound as a document.
					if(convertView != null && convertView.findViewById(R.id.doc_titleText) != null){
						view = convertView;
					}else{
						if (isGridView) {
							view = inflater.inflate(R.layout.document_grid_adapter, null);
						} else {
							view = inflater.inflate(R.layout.documentitem1, null);
						}
					} 
				
				TextView typeText = (TextView)view.findViewById(R.id.typeText);
				TextView doc_titleText = (TextView)view.findViewById(R.id.doc_titleText);
				TextView q_idText = (TextView)view.findViewById(R.id.q_idText);
				TextView detail_urlText = (TextView)view.findViewById(R.id.detail_urlText);	
				
				if (isGridView) {
										
					ImageView imageView = (ImageView)view.findViewById(R.id.img);
					String picurl = (String)mListItems.get(position).get("thumbnailUrl");	
					
				    // The placeholder animates until DownloadBitmapTask sets the image. Every bind
				    // starts a new download, recycled cells included.
				    imageView.setImageResource(R.drawable.loading);
					anim = (AnimationDrawable)imageView.getDrawable();
				    anim.stop();
				    anim.start();
					new DownloadBitmapTask(OaUrl + picurl, Psession, imageView,
							true, mySDcardFile).execute();
				}
				
				// Hidden text views hold q_id and detail_url, so ClickEvent can read them back
				// from the tapped view.
				q_idText.setText((String)mListItems.get(position).get("q_id"));
				doc_titleText.setText((String)mListItems.get(position).get("doc_title"));
				typeText.setText((String)mListItems.get(position).get("type"));
				detail_urlText.setText((String)mListItems.get(position).get("detail_url"));
				}
			
			return view;
		}
		
	}
	
	private class ClickEvent implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Taps on the bar are ignored here; the bar has its own click listener.
			if (view == moreview) {
				return;
			}
			
			TextView detail_urlText = (TextView)view.findViewById(R.id.detail_urlText);
			TextView q_idText = (TextView)view.findViewById(R.id.q_idText);
			String q_id = (String)q_idText.getText();
			TextView doc_titleText = (TextView)view.findViewById(R.id.doc_titleText);
			String title = doc_titleText.getText().toString();
			String detail_url = (String)detail_urlText.getText();
		    // detail_url from the server is relative; the host part comes from getDetailAddress.
		    String host_url = httprequest.getDetailAddress(OaUrl);
			detail_url = host_url+detail_url;
			
			Intent documentviewactivity = new Intent(documentlist_over.this,documentview2.class);	
			documentviewactivity.putExtra("detail_url",detail_url);
			documentviewactivity.putExtra("q_id", q_id);
			documentviewactivity.putExtra("ftype", "over");
			documentviewactivity.putExtra("title", title);
			// The tab config is an ArrayList, so it can travel as a Serializable extra.
			documentviewactivity.putExtra("tabconfig", (Serializable) mListItems.get(position).get("tabconfig"));

			startActivity(documentviewactivity);
		}
		
	}
	
	private class Getlist extends AsyncTask<Void,Void,String>{
		
		private LinkedList<Map<String, Object>> newItems;
		
		@Override
		protected String doInBackground(Void... param) 
		{

			try {
				// On any error the list becomes empty, so the no-data view shows instead of a
				// crash.
				newItems = getJSONArray1(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
				newItems = new LinkedList<Map<String, Object>>();
			}
			return "OK";
		}
		
		@Override
		protected void onPostExecute(String result) {
			 
			// Replaces the list object rather than clearing it, so MoreTask's offset starts again
			// from the new size.
			mListItems = newItems;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Stops the first-load gif and hides its container; both matter only on the first run.
			anim.stop();
			layout.setVisibility(View.GONE);
			
			if (isGridView) {
				mGridView.onRefreshComplete();
			} else {
				mListView.onRefreshComplete();
			}
			// A reload from the first page pages on again after an earlier "all loaded".
			morebutton.setOnClickListener(moreClick);
			moretext.setText(R.string.lookmorecontent);
			ListorGrid_setOnScrollListener_this();
			
			try {
			if (mListItems.size() == 0) {
				ListorGrid_setVisibility(View.GONE);
				nodata_layout.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			}else{
				// With fewer than 10 items, no footer is added and back-to-top is hidden. With 10
				// or more the list gets the footer; in grid mode the bar always comes from
				// getCount.
				if(mListItems.size()<10){
					mTopImageView.setVisibility(View.GONE);
					// A new adapter each time also resets the view's scroll position.
					adapter = new ListAdapter1(getApplicationContext());
					ListorGrid_setAdapter(adapter);
				}else{
					ListorGrid_addMoreView();
					adapter = new ListAdapter1(getApplicationContext());
					ListorGrid_setAdapter(adapter);
				}
				ListorGrid_setVisibility(View.VISIBLE);
				nodata_layout.setVisibility(View.GONE);
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
				  
			super.onPostExecute(result);
		} 
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			
            try {
            	  // Errors are printed and the task still finishes. This includes an empty list,
            	  // where get(0) throws, so the refresh spinner always stops.
            	  getRefresh1(OaUrl+weburl);
            	  
			} catch (Exception e) {
				e.printStackTrace();
			}
			
            return "OK";
		}
	
		@Override
		protected void onPostExecute(String result) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (isGridView)
			{
				mGridView.onRefreshComplete();
			}else{
				mListView.onRefreshComplete();
			}
			// On failure newsnum is still 0 from the last reset, so the no-new message shows.
			showtoast();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * "NODATA" (a quoted JSON string) yields an empty list. On "IsLost" the login screen is opened
	 * with RELOGIN, this activity finishes and an empty list is returned.
	 */
	public LinkedList<Map<String, Object>> getJSONArray1(String path) throws Exception {
		
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		
		// Called from Getlist.doInBackground, so the request runs off the UI thread.
		String result = httprequest.getDataList(path, Psession, "document", Uid);
		
		if (!result.equals("\"NODATA\"")) {
			
			if (result.equals("IsLost")) {			
					Intent intent = new Intent();
					intent.putExtra("RELOGIN", "isLost");
					intent.setClass(this, login.class);
					startActivity(intent);
					finish();
					return list;
			}

			// Same item layout as toJson and getRefresh1.
			JSONArray documentArray = new JSONArray(result);
			int length = documentArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = documentArray.getJSONObject(i);
				String q_id = item.getString("q_id");
				String doc_title = item.getString("doc_title");
				String type = item.getString("type");
				String detail_url = item.getString("detail_url");
				String thumbnailUrl = item.getString("thumbnailUrl");
				
				List<DocTabConfigInfo> docTabConfigs = new ArrayList<DocTabConfigInfo>();

				if(isMoreThan1102)
				{
					JSONArray jsonArray = item.getJSONArray("tabconfig");
					for (int j = 0; j < jsonArray.length(); j++) {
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

	/**
	 * Blocking variant of MoreTask's fetch and parse, using the current item count as the offset.
	 */
	public void getMore1(String path) throws Exception {
		
		String result = httprequest.getDataMore(path,Psession, "document_todo", String.valueOf(mListItems.size()));
		System.out.println("getMore1-----------result==="+result);
		if (result.equals("\"NOMOREDATA\"")) {
			ListorGrid_setOnScrollListener_null();
			moreview.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);

		} else {
			JSONArray documentArray = new JSONArray(result);
			int length = documentArray.length();
			for (int i = 0; i < length; i++) {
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
				// Builds the tab list with DocTabConfigInfo.listOf instead of the inline loop used
				// elsewhere.
				map.put("tabconfig", isMoreThan1102 ? DocTabConfigInfo.listOf(item.getJSONArray("tabconfig")) : new ArrayList<DocTabConfigInfo>());
				mListItems.add(map);
				
			}
			adapter.notifyDataSetChanged();
		}
		
	}
	
	public void getRefresh1(String path) throws Exception {
		
		// The newest known item is at index 0, and its q_id tells the server where newer items
		// start.
		String LATEST_ID = (String)mListItems.get(0).get("q_id");
		System.out.println("documentlist---getRefresh1---LATEST_ID=="+LATEST_ID);	
		String result = httprequest.getDataRefresh(path, Psession, "document",LATEST_ID);

		JSONArray documentArray = new JSONArray(result);
		newsnum = documentArray.length();

		// Walk backwards so prepending keeps the server's order at the head of the list
		String q_id, doc_title, type, detail_url, thumbnailUrl;
		final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
		// The condition is the same as i >= 0. For 3 items, i runs 2, 1, 0, and each addFirst
		// leaves fresh as [0, 1, 2].
		for (int i = newsnum-1; i+1 > 0; i--) {
			JSONObject item = documentArray.getJSONObject(i);
			q_id = item.getString("q_id");
			doc_title = item.getString("doc_title");
			type = item.getString("type");
			detail_url = item.getString("detail_url");
			thumbnailUrl = item.getString("thumbnailUrl");

			List<DocTabConfigInfo> docTabConfigs = new ArrayList<DocTabConfigInfo>();
			if (isMoreThan1102) {
				JSONArray jsonArray = item.getJSONArray("tabconfig");
				for (int j = 0; j < jsonArray.length(); j++) {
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

			fresh.addFirst(map);

		}
		// The shared list is changed on the main thread through the handler made in onCreate,
		// because the adapter reads it there.
		handler.post(new Runnable(){
			@Override
			public void run() {
				mListItems.addAll(0, fresh);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Builds a toast from a custom layout, shown full width near the top.
	 */
	public void showtoast()
	{
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);

		Toast toast = new Toast(getApplicationContext());

		toast.setView(toastRoot);

		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		
			
			if (newsnum == 0)
			{
				String no_newemail = getString(R.string.no_newdocument);
				tv.setText(no_newemail);
				tv.setTextColor(Color.WHITE);
			    // At density 2.0 the y offset is 100 px.
			    toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (density*50));
			    toast.show();
				
			}else
			{
				String item_newdocumet = getString(R.string.item_newdocumet);
				// The count is put before the resource text, for example 3 becomes "3" followed by
				// that text.
				String strpop = String.valueOf(newsnum)+item_newdocumet;	
				tv.setText(strpop);
				tv.setTextColor(Color.WHITE);
			    toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (density*50));
			    toast.show();
			}
		// Reset so each refresh reports only its own count.
		newsnum = 0;	
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first visible 5 with 8 rows visible gives 12.
		lastVisibleIndex = firstVisibleItem + visibleItemCount -1;
	}

	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page only when scrolling has stopped, the last visible index reaches the
		// "more" bar position, and no load is already running. The flag is set at once so repeated idle
		// events cannot start a second task during the 500 ms delay. MoreTask clears the flag.
		if(lastVisibleIndex == (isGridView ? adapter.getCount() - 1 : adapter.getCount()) && !isLoadingMore && scrollState == SCROLL_STATE_IDLE){
			isLoadingMore = true;

			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					try {
						new MoreTask().execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},500);
		}
	}
	
	class MoreTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Swaps the bar for a spinner while the page loads.
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The offset is the current item count; after "NOMOREDATA" toJson removes the scroll
			// trigger.
			return httprequest.getDataMore(OaUrl+weburl, Psession, "document_todo", String.valueOf(mListItems.size()));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Cleared before parsing, so a bad reply still lets the next scroll try again.
			isLoadingMore = false;
			try {
				toJson(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			morebutton.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			// Runs even if toJson threw partway, so items already appended are shown.
			adapter.notifyDataSetChanged();

		}
	}
	
	
	/**
	 * Layout click handler that closes this screen.
	 */
	public void OnBackToMain(View v)
	{
		this.finish();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	} 
}
