package com.td.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshGridView;
import com.td.lib.PullToRefreshListView;
import com.td.model.DocTabConfigInfo;
import com.td.view.documentview;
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

@SuppressLint("NewApi")
public class documentlist extends BaseActivity implements AbsListView.OnScrollListener{

	/**
	 * List/grid toggle. onResume checks the button matching isGridView, and onCreate hides the
	 * toggle for the agent, alreadyread and alreadysign tabs, which it also switches to list mode.
	 */
	private RadioGroup radioGroup;

	/**
	 * morebutton and loadingLayout both live inside moreview. The load-more paths hide morebutton
	 * and show loadingLayout before a page is requested, then swap them back once the reply has
	 * been applied.
	 */
	private RelativeLayout morebutton, loadingLayout;
	private LinearLayout nodata_layout,layout;
	private AnimationDrawable anim;
	private ImageView loadinggif;
	private ImageView moreImg, moreImg2;
	private TextView moretext, titleText;
	/**
	 * Pull-to-refresh wrappers, only one visible at a time. onResume fetches the list or grid
	 * inside them into actualListView or actualGridView, which the ListorGrid helpers then use.
	 */
	private PullToRefreshListView mListView;
	private PullToRefreshGridView mGridView;
	private ImageView mTopImageView;
	private GridView actualGridView;
	private ListView actualListView;

	/**
	 * Created on the UI thread in onCreate. Runnables that loadMore1, getRefresh1, getRefresh2 and
	 * the delayed scroll loads post to it therefore run on that thread, where the lists and
	 * adapters are changed.
	 */
	private Handler handler;
	private HttpRequest httprequest ;

	/**
	 * isGridView comes from the "IsGridView" preference unless the tab forces list mode. It picks
	 * the view that every ListorGrid helper targets and decides whether ListAdapter1 adds a
	 * trailing more cell. isMoreThan1102 makes the document-row parsers require a "tabconfig"
	 * array on each item.
	 */
	private boolean isGridView,isMoreThan1102;
	private SharedPreferences Shared;
	/**
	 * Read once from the "login" preferences. OaUrl prefixes every list request path and thumbnail
	 * URL, Psession is sent with each list and image request, and Uid only with first-page loads.
	 */
	private String OaUrl, Psession,webVersion,Uid;
	private float density;
	/**
	 * Each adapter wraps the list object it was built with. Getlist assigns a new list first and
	 * builds the matching adapter later, so the two are paired again only after its onPostExecute.
	 */
	private ListAdapter1 over_adapter, alreadyread_adapter, alreadysign_adapter, todo_adapter;
	private ListAdapter2 agent_adapter;
	private SharedPreferences.Editor Editor;
	/**
	 * One row list per tab. Each row is a map of string fields, and document rows can also hold a
	 * DocTabConfigInfo list under "tabconfig". A list's size is the offset sent with the next
	 * load-more request, so rows that a refresh prepends are counted in that offset too.
	 */
	private LinkedList<Map<String, Object>> mListItems_todo = new LinkedList<Map<String, Object>>();
	private LinkedList<Map<String, Object>> mListItems_over = new LinkedList<Map<String, Object>>();
	private LinkedList<Map<String, Object>> mListItems_agent = new LinkedList<Map<String, Object>>();
	private LinkedList<Map<String, Object>> mListItems_alreadyread = new LinkedList<Map<String, Object>>();
	private LinkedList<Map<String, Object>> mListItems_alreadysign = new LinkedList<Map<String, Object>>();
	
	/**
	 * Lets ListorGrid_addView attach moreview as the list footer at most once for the life of the
	 * activity.
	 */
	private boolean hadMoreview = false;
	private boolean todo_nomoredata = false;
	private boolean over_nomoredata = false;
	private boolean agent_nomoredata = false;
	/**
	 * Written by onScroll and compared against the current tab adapter's count in
	 * onScrollStateChanged.
	 */
	private int lastVisibleIndex;
	private String weburl_todo,weburl_over,weburl_agent,weburl_alreadyread,weburl_alreadysign;
	/**
	 * Current tab. onCreate replaces this literal with the intent extra, and each tab button
	 * handler overwrites it before loading.
	 */
	private String ftype = "todo";
	/**
	 * Set when a load-more starts and cleared once its result reaches the UI thread.
	 * onScrollStateChanged starts no new load while it is true.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Inflated once and shared: it is the footer in list mode and the last cell that
	 * ListAdapter1.getView returns in grid mode.
	 */
	private View moreview;
	/**
	 * Number of rows in the last refresh reply. showtoast reports it and then resets it to zero.
	 */
	private static int newsnum;
	private int mCount = 0;
	private String s = "s";
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.documentlist);
		
		// Missing keys give empty strings or false, and those values are then sent with the
		// requests.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Editor = Shared.edit();
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		webVersion = Shared.getString("Web_version", "");
		isGridView = Shared.getBoolean("IsGridView", false);
		isMoreThan1102 = Shared.getBoolean("isMoreThan1102", false);
		weburl_todo = getString(R.string.url_document_todo);
		weburl_over = getString(R.string.url_document_over);
		weburl_agent = getString(R.string.url_document_agent);
		weburl_alreadyread = getString(R.string.url_document_alreadyread);
		weburl_alreadysign = getString(R.string.url_document_alreadysign);

		// The tab must arrive as the "ftype" extra. The branches below call equals on it, so
		// starting the activity without the extra throws a NullPointerException.
		ftype = getIntent().getStringExtra("ftype");

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup2);
		titleText = (TextView) findViewById(R.id.titleView);

		// Each tab sets its own title. The last three tabs also force list mode before onResume
		// reads isGridView. An unknown value keeps the layout's title and the stored mode.
		if (ftype.equals("todo")) {
			titleText.setText("待办公文");
		} else if (ftype.equals("over")) {
			titleText.setText("已办公文");
		} else if (ftype.equals("agent")) {
			titleText.setText("待签收公文");
			isGridView = false;
			radioGroup.setVisibility(View.GONE);
		}else if (ftype.equals("alreadyread")) {
			titleText.setText("已阅公文");
			isGridView = false;
			radioGroup.setVisibility(View.GONE);
		}else if (ftype.equals("alreadysign")) {
			titleText.setText("已签收公文");
			isGridView = false;
			radioGroup.setVisibility(View.GONE);
		}

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		
		// Inflated without a parent so that it can be attached as a ListView footer or returned
		// from ListAdapter1.getView.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		moreImg = (ImageView) moreview.findViewById(R.id.img);
		moreImg2 = (ImageView) moreview.findViewById(R.id.img2);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		loadingLayout = (RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
		
		mListView = (PullToRefreshListView)findViewById(R.id.documentlist);
		mGridView = (PullToRefreshGridView)findViewById(R.id.myGridView);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		
		httprequest = new HttpRequest();
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		
		handler = new Handler();
		
		morebutton.setOnClickListener(new View.OnClickListener() {	

			@Override
			public void onClick(View v) {
				 // The alreadyread tab pages through MoreTask1 and the agent tab through MoreTask2;
				 // the todo, over and alreadysign tabs load as their scroll path does. Setting
				 // isLoadingMore keeps the scroll-triggered path from starting a second load until
				 // it ends.
				 if (ftype.equals("alreadyread")) {
                	 isLoadingMore = true;
                	 new MoreTask1().execute();
                } else if (ftype.equals("agent")) { 
                    isLoadingMore = true;
                	 new MoreTask2().execute();
                } else {
                    morebutton.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    isLoadingMore = true;
                    loadMore1(OaUrl + (ftype.equals("todo") ? weburl_todo
                            : ftype.equals("over") ? weburl_over : weburl_alreadysign));
                }
			}
		});
		
		// The animation is the background drawable that the layout gives loadinggif, replacing the
		// instance created above. Calling stop and then start restarts it from its first frame,
		// and Getlist.onPostExecute stops it again.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();

		// First load for the tab. Its onPostExecute builds the adapter that onScrollStateChanged
		// and the more paths read.
		new Getlist().execute();

		DisplayMetrics metric = new DisplayMetrics();      
		// Converts the toast's 50 dp offset in showtoast to pixels; at a density of 2.0 it becomes
		// 100 px.
		density = getResources().getDisplayMetrics().density;      //屏幕密度
	}

	/**
	 * Applies an alreadyread load-more reply for MoreTask1. A NOMOREDATA reply removes the scroll
	 * listener, clears moreview's click listener and relabels the bar. That marker is a JSON
	 * string, not an array, so the following JSONArray parse throws; MoreTask1 prints it and the
	 * list stays as it was. Each item needs q_id, doc_title, type and detail_url, and a missing
	 * field throws after earlier items have already been appended.
	 */
	private void toJson1(String result) throws JSONException{
		
		if(result.equals("\"NOMOREDATA\"")){
			ListorGrid_setOnScrollListener_null();
			moreview.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			over_nomoredata = true;
		}

		JSONArray documentArray = new JSONArray(result);
		int length = documentArray.length();
		for (int i = 0; i < length; i++){//对list中的每一个item中的json对象，获取对应的值
			JSONObject item = documentArray.getJSONObject(i);

			String q_id = item.getString("q_id");
			String doc_title = item.getString("doc_title");
			String type = item.getString("type");
			String detail_url = item.getString("detail_url");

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

			// Rows go to the list of the current tab. Only alreadyread rows keep their tabconfig
			// here, and ClickEvent passes it on to documentview2.
			if (ftype.equals("todo")) {
				mListItems_todo.add(map);
			} else if (ftype.equals("alreadyread")) {
				map.put("tabconfig", docTabConfigs);
				mListItems_alreadyread.add(map);
			} else if (ftype.equals("alreadysign")){
				mListItems_alreadysign.add(map);
			}else {
				mListItems_over.add(map);
			}
			alreadyread_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Applies an agent load-more reply for MoreTask2. The NOMOREDATA handling matches toJson1 but
	 * sets agent_nomoredata, and each item must carry all nine agent fields, which are read with
	 * getString.
	 */
	private void toJson2(String result) throws JSONException {
		if(result.equals("\"NOMOREDATA\"")){
			ListorGrid_setOnScrollListener_null();
			moreview.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			agent_nomoredata = true;
		}
		JSONArray documentArray = new JSONArray(result);
		int length = documentArray.length();

		for(int i=0;i<length;i++){//对list中的每一个item中的json对象，获取对应的值
			JSONObject item = documentArray.getJSONObject(i);

			String q_id = item.getString("q_id");
			String read_flag = item.getString("read_flag");
			String subject = item.getString("subject");
			String send_time = item.getString("send_time");
			String from_name = item.getString("from_name");
			String has_attachment = item.getString("has_attachment");
			String subject_color = item.getString("subject_color");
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
			
			
			if(ftype.equals("todo")){
				mListItems_todo.add(map);
			}else if(ftype.equals("over")){
				mListItems_over.add(map);
			}else {
				mListItems_agent.add(map);
			}

		}
		agent_adapter.notifyDataSetChanged();
		
	}

	/**
	 * Shows the view that matches isGridView, checks its toggle button and wires up refresh. A
	 * pull in grid mode reruns Getlist and replaces the tab's rows; in list mode it runs
	 * GetDataTask, which only adds newer rows on top.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(isGridView){
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			radioGroup.check(R.id.radioGrid);
			
			mGridView.setBackToTopView(mTopImageView);
			actualGridView = mGridView.getRefreshableView();
			mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {
					new Getlist().execute();
				}
			});
			
			// Only logs the screen size in pixels.
			Display mDisplay = getWindowManager().getDefaultDisplay(); 
			int W=mDisplay.getWidth();//得到当前屏幕的宽度；
			int H=mDisplay.getHeight();//得到当前屏幕的高度；
	        System.out.println("当前手机的屏幕大小为；；；；"+W+"X"+H);  

		}else{
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			radioGroup.check(R.id.radioList);
			
			mListView.setBackToTopView(mTopImageView);
			actualListView = mListView.getRefreshableView();
			mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
		        public void onRefresh() {
		        	new GetDataTask().execute();
		        }
		    });
		}
		
		//当页面重新打开的时候，OnScrollListener会被添加回来
		if(isGridView){
			actualGridView.setOnItemClickListener(new ClickEvent());
			actualGridView.setOnScrollListener(documentlist.this);	// 用以监听加载更多
		}else{
			actualListView.setOnItemClickListener(new ClickEvent());
			actualListView.setOnScrollListener(documentlist.this);//用以监听加载更多
			actualListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		}
	}

	/**
	 * Toggle handler for grid mode. It commits the choice so the next start reads it, then calls
	 * onResume directly to swap the views and rewire the listeners before reloading.
	 */
	public void gridView(View view) { // grid按钮
		isGridView = true;
		
		Editor.putBoolean("IsGridView", isGridView);
		Editor.commit();
		
		onResume();
		// The grid has no adapter until a load, as in the other document lists.
		new Getlist().execute();
	}
	
	/**
	 * Switching back does not reload. The list view shows the adapter it was last given, which can
	 * be older than the grid's if the tab was reloaded in grid mode.
	 */
	public void listView(View view) { // list按钮
		isGridView = false;
		
		Editor.putBoolean("IsGridView", isGridView);
		Editor.commit();
		
		onResume();
		
	}

	/**
	 * Makes this activity the scroll listener again on the view selected by isGridView, so
	 * reaching the end triggers load-more. Getlist calls it when another tab's no-more-data flag
	 * is set.
	 */
	public void ListorGrid_setOnScrollListener_this(){

		if(isGridView){
 			actualGridView.setOnScrollListener(documentlist.this);	// 用以监听加载更多
		}else{
			actualListView.setOnScrollListener(documentlist.this);	// 用以监听加载更多
		}
	}
	
	/**
	 * Without a listener, onScroll and onScrollStateChanged stop firing, so no scroll-triggered
	 * load starts until the listener is set again, for example by onResume.
	 */
	public void ListorGrid_setOnScrollListener_null(){
		
		if(isGridView){
 			actualGridView.setOnScrollListener(null);
		}else{
			actualListView.setOnScrollListener(null);
		}
	}
	
	public void ListorGrid_setVisibility(int visible){
		
		if(isGridView){
 			actualGridView.setVisibility(visible);
		}else{
			actualListView.setVisibility(visible);
		}
	}
	
	/**
	 * Only the view selected by isGridView at call time gets the adapter; the other view keeps its
	 * previous one.
	 */
	public void ListorGrid_setAdapter(BaseAdapter adapter){
		
		if(isGridView){
 			actualGridView.setAdapter(adapter);
		}else{
			actualListView.setAdapter(adapter);
		}
	}

	/**
	 * The argument is ignored and moreview is always the footer that gets added. Grid mode skips
	 * this because ListAdapter1 renders the more cell itself. Getlist calls this before setAdapter
	 * on the same view.
	 */
	public void ListorGrid_addView(View view){
		if(!isGridView && !hadMoreview){
			actualListView.addFooterView(moreview);	// 用以监听加载更多
			actualListView.setFooterDividersEnabled(false); //没有了分割线
			hadMoreview = true;
		}
	}
	
	// Runs one page load for the ListAdapter1 tabs on a worker thread. The rows are applied and
	// the more button comes back on the UI thread, whether or not the load threw.
	private void loadMore1(final String path) {
		// Captured so the page is requested and applied for the tab that started the load, even if
		// ftype changes while the request runs.
		final String type = ftype;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reply = null;
				try {
					reply = getMore1(path, type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// reply stays null when the request threw. applyMore1 then throws on
				// result.equals, that exception is caught below, and the button and spinner are
				// still restored.
				final String result = reply;
				handler.post(new Runnable() {
					@Override
					public void run() {
						isLoadingMore = false;
						try {
							applyMore1(result, type);
						} catch (Exception e) {
							e.printStackTrace();
						}
						morebutton.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	/**
	 * Load-more request for the ListAdapter1 tabs, called on loadMore1's worker thread. applyMore1
	 * appends the new rows to the end of the tab's list on the UI thread.
	 */
	public String getMore1(String path, String ftype) throws Exception {
		String result = "";
		if (ftype.equals("todo")) {
			result = httprequest.getDataMore(path, Psession, "document_todo", String.valueOf(mListItems_todo.size()));
		} else if (ftype.equals("alreadyread")) {
			result = httprequest.getDataMore(path, Psession, "", String.valueOf(mListItems_alreadyread.size()));
		}  else if (ftype.equals("alreadysign")) {
			result = httprequest.getDataMore(path, Psession, "", String.valueOf(mListItems_alreadysign.size()));
		} else  {
			result = httprequest.getDataMore(path, Psession, "document_over", String.valueOf(mListItems_over.size()));
		}
		return result;
	}

	private void applyMore1(String result, String ftype) throws Exception {
		if (result.equals("\"NOMOREDATA\"")) {
			if (ftype.equals("todo")) {
				ListorGrid_setOnScrollListener_null();
				moreview.setOnClickListener(null);
				moretext.setText(R.string.all_been_loaded);
				todo_nomoredata = true;
			} else if (ftype.equals("over")) {
				ListorGrid_setOnScrollListener_null();
				moreview.setOnClickListener(null);
				moretext.setText(R.string.all_been_loaded);
				over_nomoredata = true;
			}

		}

		JSONArray documentArray = new JSONArray(result);
		int length = documentArray.length();

		for (int i = 0; i < length; i++) {// 对list中的每一个item中的json对象，获取对应的值
			JSONObject item = documentArray.getJSONObject(i);

			String q_id = item.getString("q_id");
			String doc_title = item.getString("doc_title");
			String type = item.getString("type");
			String detail_url = item.getString("detail_url");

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

			// Rows built here always carry tabconfig, which is an empty list unless
			// isMoreThan1102. alreadyread rows also get fresh_id, which getRefresh1 sends as the
			// newest-row marker; optString gives an empty string when it is absent.
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("q_id", q_id);
			map.put("doc_title", doc_title);
			map.put("type", type);
			map.put("detail_url", detail_url);
			map.put("tabconfig", docTabConfigs);
			if (ftype.equals("alreadyread")) {
				String fresh_id = item.optString("fresh_id");
				map.put("fresh_id", fresh_id);
			}
			if (ftype.equals("todo")) {
				mListItems_todo.add(map);
			} else if (ftype.equals("alreadyread")) {
				mListItems_alreadyread.add(map);
			} else if (ftype.equals("alreadysign")){
				mListItems_alreadysign.add(map);
			}else {
				mListItems_over.add(map);
			}
		}
		if (ftype.equals("todo")) {
			todo_adapter.notifyDataSetChanged();
		} else if (ftype.equals("alreadysign")) {
			alreadysign_adapter.notifyDataSetChanged();
		} else {
			over_adapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Performs an agent load-more in a single call. It sends the request with the agent list size
	 * as offset, handles NOMOREDATA, parses the reply into agent rows and ends with a notify, all
	 * on the calling thread.
	 */
	public void getMore2(String path, String ftype) throws Exception {

		String result = httprequest.getDataMore(path, Psession, "document_agent", String.valueOf(mListItems_agent.size()));
		if(result.equals("\"NOMOREDATA\"")){
			ListorGrid_setOnScrollListener_null();
			moreview.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			agent_nomoredata = true;
		}
		JSONArray documentArray = new JSONArray(result);
		int length = documentArray.length();

		for(int i=0;i<length;i++){//对list中的每一个item中的json对象，获取对应的值
			JSONObject item = documentArray.getJSONObject(i);

			String q_id = item.getString("q_id");
			String read_flag = item.getString("read_flag");
			String subject = item.getString("subject");
			String send_time = item.getString("send_time");
			String from_name = item.getString("from_name");
			String has_attachment = item.getString("has_attachment");
			String subject_color = item.getString("subject_color");
			String from_user_id = item.getString("from_user_id");
			String detail_url = item.getString("detail_url");
			
			Map<String, Object> map = new HashMap<String, Object>();
			if (ftype.equals("alreadyread")) {
				String fresh_id = item.optString("fresh_id");
				map.put("fresh_id", fresh_id);
			}

			map.put("q_id", q_id);
			map.put("read_flag", read_flag);
			map.put("subject", subject);
			map.put("send_time", send_time);
			map.put("from_name", from_name);
			map.put("has_attachment", has_attachment);
			map.put("subject_color", subject_color);
			map.put("from_user_id", from_user_id);
			map.put("detail_url", detail_url);
			
			
			if(ftype.equals("todo")){
				mListItems_todo.add(map);
			}else if(ftype.equals("over")){
				mListItems_over.add(map);
			}else {
				mListItems_agent.add(map);
			}

		}
		agent_adapter.notifyDataSetChanged();
		
	}

	/**
	 * Runs on GetDataTask's worker thread. The head row of the tab's list supplies the marker sent
	 * to the server: its q_id, or its fresh_id on alreadyread. On an empty list, get(0) throws
	 * IndexOutOfBoundsException, GetDataTask prints it, and no request is sent.
	 */
	public void getRefresh1(String path) throws Exception {
		// The tab is captured so that the UI-thread step below adds rows to the same list that
		// supplied LATEST_ID, even if ftype changes in the meantime.
		final String tab = ftype;
		String LATEST_ID = "";
		if (ftype.equals("todo")) {
			LATEST_ID = (String) mListItems_todo.get(0).get("q_id");
		} else if (ftype.equals("alreadyread")) {
			LATEST_ID = (String) mListItems_alreadyread.get(0).get("fresh_id");
		}  else if (ftype.equals("alreadysign")) {
			LATEST_ID = (String) mListItems_alreadysign.get(0).get("q_id");
		} else {
			LATEST_ID = (String) mListItems_over.get(0).get("q_id");
		}

		System.out.println("documentlist---getRefresh1---LATEST_ID==" + LATEST_ID);
		
		String result = httprequest.getDataRefresh(path, Psession, "document", LATEST_ID);
		JSONArray documentArray = new JSONArray(result);
		// newsnum is set before the rows are parsed, so a later parse failure still leaves this
		// count for showtoast to report.
		newsnum = documentArray.length();

		// Walks the response from last to first and pushes each item to the head, so the response
		// order is kept at the top. For a response [A, B, C] the inserts are C, then B, then A,
		// and the list starts A, B, C. The condition i + 1 > 0 is the same as i >= 0. The rows are
		// put at the top of the tab's list on the UI thread.
		final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
		for (int i = newsnum - 1; i + 1 > 0; i--) {
			JSONObject item = documentArray.getJSONObject(i);

			String q_id = item.getString("q_id");
			String doc_title = item.getString("doc_title");
			String type = item.getString("type");
			String detail_url = item.getString("detail_url");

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
			if (ftype.equals("alreadyread")) {
				String fresh_id = item.optString("fresh_id");
				map.put("fresh_id", fresh_id);
			}

			map.put("q_id", q_id);
			map.put("doc_title", doc_title);
			map.put("type", type);
			map.put("detail_url", detail_url);
			map.put("tabconfig", docTabConfigs);

			fresh.addFirst(map);
		}
		// The tab's list is changed on the UI thread, where its adapter reads it. The worker
		// thread only builds the new rows in its own list and hands them over in one addAll.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (tab.equals("todo")) {
					mListItems_todo.addAll(0, fresh);
					if(todo_adapter != null) todo_adapter.notifyDataSetChanged();
				} else if (tab.equals("alreadyread")) {
					mListItems_alreadyread.addAll(0, fresh);
					if(alreadyread_adapter != null) alreadyread_adapter.notifyDataSetChanged();
				} else if (tab.equals("alreadysign")){
					mListItems_alreadysign.addAll(0, fresh);
					if(alreadysign_adapter != null) alreadysign_adapter.notifyDataSetChanged();
				}else {
					mListItems_over.addAll(0, fresh);
					if(over_adapter != null) over_adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Agent counterpart of getRefresh1. The head row's q_id is the marker, the request category is
	 * "email", and rows carry the agent fields. An empty list throws in the same way before any
	 * request is sent.
	 */
	public void getRefresh2(String path) throws Exception {
		String LATEST_ID = (String) mListItems_agent.get(0).get("q_id");

		String result = httprequest.getDataRefresh(path, Psession, "email", LATEST_ID);
		JSONArray documentArray = new JSONArray(result);
		newsnum = documentArray.length();
			
		final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
		// Uses the same reverse walk and addFirst as getRefresh1, so new rows keep the reply's
		// order at the top.
		for(int i = newsnum-1;i+1>0;i--){
			JSONObject item = documentArray.getJSONObject(i);
			
			String q_id = item.getString("q_id");
			String read_flag = item.getString("read_flag");
			String subject = item.getString("subject");
			String send_time = item.getString("send_time");
			String from_name = item.getString("from_name");
			String has_attachment = item.getString("has_attachment");
			String subject_color = item.getString("subject_color");
			String from_user_id = item.getString("from_user_id");
			String detail_url = item.getString("detail_url");
			
			Map<String, Object> map = new HashMap<String, Object>();
			if (ftype.equals("alreadyread")) {
				String fresh_id = item.optString("fresh_id");
				map.put("fresh_id", fresh_id);
			}

			map.put("q_id", q_id);
			map.put("read_flag", read_flag);
			map.put("subject", subject);
			map.put("send_time", send_time);
			map.put("from_name", from_name);
			map.put("has_attachment", has_attachment);
			map.put("subject_color", subject_color);
			map.put("from_user_id", from_user_id);
			map.put("detail_url", detail_url);
			

			fresh.addFirst(map);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				mListItems_agent.addAll(0, fresh);
				if(agent_adapter != null) agent_adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Runs after each pull refresh and shows a custom toast at the top, 50 dp down. When newsnum
	 * is 0 it says there is nothing new; otherwise it puts the count in front of the item string,
	 * so 3 new rows give "3" followed by that string. Clearing newsnum afterwards means a refresh
	 * that fails before its reply is parsed reports zero.
	 */
	public void showtoast() {
		//获取LayoutInflater对象  
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);   
		//创建一个Toast对象  
		Toast toast = new Toast(getApplicationContext());  
		toast.setView(toastRoot);  
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);				 
		if (newsnum == 0) {			 
			String no_newemail = getString(R.string.no_newdocument);
			tv.setText(no_newemail);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50*density));  
			toast.show();
		} else {
			String item_newdocumet = getString(R.string.item_newdocumet);
			String strpop = String.valueOf(newsnum) + item_newdocumet;				    
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50*density));
			toast.show();
		}
		newsnum = 0;

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// firstVisibleItem 14 with 7 visible children gives 20. With a 20-row adapter that equals
		// getCount, which in list mode can only happen when a child past the rows, such as the
		// footer, is on screen.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		Log.i("我是个已读的好人", String.valueOf(lastVisibleIndex));
	}
	
	// Listview 滚动到底部自动加载更多
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		if(ftype.equals("todo") && lastVisibleIndex == todo_adapter.getCount() && isLoadingMore == false){ 		
			morebutton.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			isLoadingMore = true;

			// The fetch starts in a handler callback 2000 ms later, on a worker thread
			// (loadMore1). Exceptions are printed, so the button and spinner are restored either
			// way.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMore1(OaUrl + weburl_todo);
				}
			}, 2000);
		} else if(ftype.equals("over") && lastVisibleIndex == over_adapter.getCount() && isLoadingMore == false){ 
			morebutton.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			isLoadingMore = true;

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMore1(OaUrl + weburl_over);
				}
			}, 2000);

		} else if (ftype.equals("alreadyread")
				&& lastVisibleIndex == alreadyread_adapter.getCount()
				&& isLoadingMore == false
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			isLoadingMore = true;

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					new MoreTask1().execute();
				}
			}, 500);

		}else if(ftype.equals("alreadysign") && lastVisibleIndex == alreadysign_adapter.getCount() && isLoadingMore == false){
			morebutton.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			isLoadingMore = true;

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMore1(OaUrl + weburl_alreadysign);
				}
			}, 2000);

		}else if (ftype.equals("agent") && lastVisibleIndex == agent_adapter.getCount()
				&& isLoadingMore == false
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			isLoadingMore = true;

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						new MoreTask2().execute();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}, 500);

		}

	}

	// 获取公文列表
	public LinkedList<Map<String, Object>> getJSONArray1(String path, String ftype) throws Exception {
		// Runs on Getlist's worker thread and returns a new list holding the tab's first page. A
		// "NODATA" reply gives an empty list, and the "IsLost" path also returns an empty list
		// after finishing this activity.
		System.out.println("documentlist----------getJSONArray1");
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();

		String result = httprequest.getDataList(path, Psession, "document", Uid);
		//返回的结果是IsLost时表示已登出，跳转到LOGIN界面
		if (!result.equals("\"NODATA\"")) {
			if (result.equals("IsLost")) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN","isLost");
				intent.setClass(documentlist.this, login.class);
				startActivity(intent);
				finish();
				return list;
			}
			JSONArray documentArray = new JSONArray(result);
			int length = documentArray.length();
			for (int i = 0; i < length; i++) {// 对list中的每一个item中的json对象，获取对应的值
				JSONObject item = documentArray.getJSONObject(i);
				String q_id = item.getString("q_id");
				// doc_title uses optString, so a missing title becomes an empty string. A missing
				// q_id, type, detail_url or thumbnailUrl throws instead, and Getlist then falls
				// back to an empty list.
				String doc_title = item.optString("doc_title");
				String type = item.getString("type");
				String detail_url = item.getString("detail_url");
				String thumbnailUrl = item.getString("thumbnailUrl");
				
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
				if (ftype.equals("alreadyread")) {
					String fresh_id = item.optString("fresh_id");
					map.put("fresh_id", fresh_id);
				}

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
	
	// 获取待签收公文列表
	public LinkedList<Map<String, Object>> getJSONArray2(String path, String ftype) throws Exception {
		// Agent counterpart of getJSONArray1, with the same NODATA and IsLost handling. Rows hold
		// the nine agent fields and no thumbnailUrl.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();

		String result = httprequest.getDataList(path, Psession, "document", Uid);
		if (!result.equals("\"NODATA\"")) {
			if (result.equals("IsLost")) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN","isLost");
				intent.setClass(documentlist.this, login.class);
				startActivity(intent);
				finish();
				return list;
			}
			JSONArray documentArray = new JSONArray(result);
			int length = documentArray.length();

			for(int i=0;i<length;i++){//对list中的每一个item中的json对象，获取对应的值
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
				if (ftype.equals("alreadyread")) {
					String fresh_id = item.optString("fresh_id");
					map.put("fresh_id", fresh_id);
				}

				map.put("q_id", q_id);
				map.put("read_flag", read_flag);
				map.put("subject", subject);
				map.put("send_time", send_time);
				map.put("from_name", from_name);
				map.put("has_attachment", has_attachment);
				map.put("subject_color", subject_color);
				map.put("from_user_id", from_user_id);
				map.put("detail_url", detail_url);
				
				
				list.add(map);
			}
		}
		
		return list;
	}	


	public void todo(View view) { // 待办的按钮事件
		ftype = "todo";
		if (mListItems_todo.size() > 0 && (!over_nomoredata || !agent_nomoredata)) {
			ListorGrid_setVisibility(View.VISIBLE);
			nodata_layout.setVisibility(View.GONE);
			ListorGrid_setAdapter(todo_adapter);
		} else if(todo_nomoredata && (!over_nomoredata || !agent_nomoredata)){
			new Getlist().execute();
		} else if(todo_nomoredata && (over_nomoredata || agent_nomoredata)){
			ListorGrid_setAdapter(todo_adapter);
		} else{
			new Getlist().execute();
		}
	}

	/**
	 * Shows the cached over rows without a request. An empty list, including one left empty by a
	 * failed load, triggers Getlist instead.
	 */
	public void over(View view) { // 已办的按钮事件
		ftype = "over";
		if (mListItems_over == null || mListItems_over.size() == 0) {
			new Getlist().execute();
		} else {
			ListorGrid_setVisibility(View.VISIBLE);
			nodata_layout.setVisibility(View.GONE);
			
			ListorGrid_setAdapter(over_adapter);
		}
	}

	public void alreadyread(View view) { // 已阅的按钮事件
		ftype = "alreadyread";
		if (mListItems_alreadyread == null || mListItems_alreadyread.size() == 0) {
			new Getlist().execute();
		} else {
			ListorGrid_setVisibility(View.VISIBLE);
			nodata_layout.setVisibility(View.GONE);
			ListorGrid_setAdapter(alreadyread_adapter);
		}
	}

	public void alreadysign(View view) { // 已签收的按钮事件
		ftype = "alreadysign";
		if (mListItems_alreadysign == null || mListItems_alreadysign.size() == 0) {
			new Getlist().execute();
		} else {
			ListorGrid_setVisibility(View.VISIBLE);
			nodata_layout.setVisibility(View.GONE);
			ListorGrid_setAdapter(alreadysign_adapter);
		}
	}


	/**
	 * The cached agent adapter is a ListAdapter2, so the row layout changes along with the data.
	 */
	public void agent(View view) { // 待签收的按钮事件
		ftype = "agent";
		if (mListItems_agent == null || mListItems_agent.size() == 0) {
			new Getlist().execute();
		} else {
			ListorGrid_setVisibility(View.VISIBLE);
			nodata_layout.setVisibility(View.GONE);
			ListorGrid_setAdapter(agent_adapter);
		}
	}

	public void OnBackToMain(View view) { //回到主界面
		finish();
	}
	
	@Override
	protected void onRestart() {
		// 重启时，如果不是已阅公文标签，则重新加载列表
		if (!ftype.equals("alreadyread")) {
			// Getlist replaces the tab's rows and adapter, so any pages loaded beyond the first
			// are dropped.
			new Getlist().execute();
		}
		super.onRestart();
	}
	
	/**
	 * Opens the tapped row and ignores taps on moreview. q_id and detail_url are read back from
	 * the row's hidden TextViews, and detail_url is joined to the host that getDetailAddress
	 * derives from OaUrl. alreadyread rows open documentview2 with their tabconfig list, and the
	 * others open documentview. Every intent carries detail_url, q_id, ftype and title.
	 */
	private class ClickEvent implements android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (view == moreview) {
				return;
			}
			
			TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			String q_id = (String) q_idText.getText();
			String detail_url = (String) detail_urlText.getText();
			String host_url = httprequest.getDetailAddress(OaUrl);
			detail_url = host_url + detail_url;
			Intent intent;
			String title;
			if ("alreadyread".equals(ftype) ) {
				intent = new Intent(documentlist.this,documentview2.class);
				mListItems_alreadyread.size();
				// The cast to Serializable holds because the parsers store an ArrayList under
				// "tabconfig".
				List<DocTabConfigInfo> docTabConfigInfos = (List<DocTabConfigInfo>) mListItems_alreadyread.get(position).get("tabconfig");
				title = mListItems_alreadyread.get(position).get("doc_title").toString();
				intent.putExtra("tabconfig", (Serializable)docTabConfigInfos);
			}else{
				intent = new Intent(documentlist.this,documentview.class);
				// Agent titles come from the subject field of the agent list; other tabs read
				// doc_title from the adapter item at the tapped position.
				title = "agent".equals(ftype) ? mListItems_agent.get(position).get("subject").toString()
						: ((Map<String, Object>) parent.getItemAtPosition(position)).get("doc_title").toString();
			}
			intent.putExtra("detail_url", detail_url);
			intent.putExtra("q_id", q_id);
			intent.putExtra("ftype", ftype);
			intent.putExtra("title", title);
			startActivity(intent);
		}

	}
	//单独处理图片的AsyncTask
	private class GetThumbnailBitmap extends AsyncTask<Void, Void, String>{
    	/**
    	 * Loads one row's thumbnail. doInBackground fetches OaUrl plus the row's thumbnailUrl with
    	 * the session, and onPostExecute sets the bitmap on the given ImageView on the UI thread.
    	 */
    	Bitmap bitmap;
    	private LinkedList<Map<String, Object>> list;
    	ImageView imageView;
    	int position;
    	public GetThumbnailBitmap(LinkedList<Map<String, Object>> list, int position, ImageView imageView){
    		this.position = position;
    		this.list = list;
    		this.imageView = imageView;
    	}
		@Override
		protected String doInBackground(Void... params) {

			String picurl = (String) list.get(position).get("thumbnailUrl");
			bitmap = httprequest.GetImageBitmap(OaUrl+picurl, Psession);
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			imageView.setImageBitmap(bitmap);
			super.onPostExecute(result);
		}

	}
	/////////////////////////ListAdapter////////////////////////////////
	public class ListAdapter1 extends BaseAdapter{

		/**
		 * Renders document rows from the list it was built with. getView binds q_id, doc_title,
		 * type and detail_url; in grid mode it also starts a thumbnail download for each cell.
		 */
		private LayoutInflater inflater;
		private LinkedList<Map<String, Object>> list;

		public ListAdapter1(Context context, LinkedList<Map<String, Object>> list){
			inflater = LayoutInflater.from(context);
			this.list = list;

		}

		@Override
		public int getCount() {
			if(isGridView){//网格模式下最后一项为加载更多
				return list.size()+1;
			}else{
				return list.size();
			}
		}
		@Override
		public Object getItem(int arg0){
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0){
			return arg0;
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent){
			View view;
			System.out.println("documentlist---s==="+s);
						
			if(position == list.size()){//最后一项显示加载更多
				System.out.println("isGridView&&moreViewEnable&& position == list.size()");
				moreImg.setVisibility(View.VISIBLE);
				moreImg2.setVisibility(View.VISIBLE);
				view = moreview;
			}else{
				// In list mode the more bar's two images are hidden every time a row is bound.
				if(!isGridView){
					moreImg.setVisibility(View.GONE);
					moreImg2.setVisibility(View.GONE);
				}
				// convertView is never reused, so each bind inflates a new view. In grid mode each
				// bind also starts a new DownloadBitmapTask.
				if(isGridView){
					view = inflater.inflate(R.layout.document_grid_adapter,null);
				}else{
					view = inflater.inflate(R.layout.documentitem1,null);
				}
				TextView typeText = (TextView) view.findViewById(R.id.typeText);
				TextView doc_titleText = (TextView) view.findViewById(R.id.doc_titleText);
				TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
				TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
				
				if(isGridView){
					ImageView imageView = (ImageView) view.findViewById(R.id.img);
					String picurl = (String) list.get(position).get("thumbnailUrl");
					new DownloadBitmapTask(OaUrl+picurl, Psession, imageView).execute();
				}
				// ClickEvent reads the hidden q_id and detail_url text back when the row is
				// tapped.
				q_idText.setText((String) list.get(position).get("q_id"));
				doc_titleText.setText((String) list.get(position).get("doc_title"));
				typeText.setText((String) list.get(position).get("type"));
				detail_urlText.setText((String) list.get(position).get("detail_url"));
			}

			return view;
		}

	}


	/////////////////////////ListAdapter////////////////////////////////
	public class ListAdapter2 extends BaseAdapter{

		/**
		 * Renders agent rows. getCount is the plain list size, so there is no extra more cell in
		 * either mode.
		 */
		private LayoutInflater inflater;
		private LinkedList<Map<String, Object>> list;

		public ListAdapter2(Context context, LinkedList<Map<String, Object>> list){
			inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0){
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0){
			return arg0;
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent){
			View view ;
			if(isGridView){
				view = inflater.inflate(R.layout.document_grid_adapter,null);
			}else{
				view = inflater.inflate(R.layout.documentitem2,null);
			}
			TextView from_nameText = (TextView) view.findViewById(R.id.from_nameText);
			TextView subjectText = (TextView) view.findViewById(R.id.subjectText);
			TextView send_timeText = (TextView) view.findViewById(R.id.send_timeText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView subject_colorText = (TextView) view.findViewById(R.id.subject_colorText);
			TextView from_user_idText = (TextView) view.findViewById(R.id.from_user_idText);
			TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
			ImageView attachView = (ImageView) view.findViewById(R.id.attachView);

			if(isGridView){
				ImageView imageView = (ImageView) view.findViewById(R.id.img);
				String picurl = (String) list.get(position).get("thumbnailUrl");
				new DownloadBitmapTask(OaUrl+picurl, Psession, imageView).execute();
			}
			from_nameText.setText((String) list.get(position).get("from_name"));
			subjectText.setText((String) list.get(position).get("subject"));
			send_timeText.setText((String) list.get(position).get("send_time"));
			q_idText.setText((String) list.get(position).get("q_id"));
			from_user_idText.setText((String) list.get(position).get("from_user_id"));
			detail_urlText.setText((String) list.get(position).get("detail_url"));
			
			String s = (String) list.get(position).get("read_flag");
			String has_attachment = (String) list.get(position).get("has_attachment");
			subject_colorText.setText((String) list.get(position).get("subject_color"));


			// The attachment icon is shown only for "1". Because each row is freshly inflated, any
			// other value leaves the layout's default visibility.
			if(has_attachment.equals("1")){
				attachView.setVisibility(View.VISIBLE);
			}
			
			return view;
		}

	}

	//////////////////////////////////////////////////////
	private class Getlist extends AsyncTask<Void, Void, String>{	

		/**
		 * Fetches the first page for ftype and assigns a new list object to that tab's field. If
		 * the request or parse throws, an empty list takes its place, so onPostExecute always
		 * finds a non-null list.
		 */
		@Override
		protected String doInBackground(Void... param) {

			mCount = 0;

			if(ftype.equals("todo")){

				try {
					mListItems_todo = getJSONArray1(OaUrl+weburl_todo, ftype);
				} catch (Exception e) {
					e.printStackTrace();
					// The assignment above never happened, so an empty list takes the previous
					// one's place and the tab shows as empty. The shown adapter keeps its own list.
					mListItems_todo = new LinkedList<Map<String, Object>>();
				}

			}else if(ftype.equals("over")){

				try {
					mListItems_over =getJSONArray1(OaUrl+weburl_over, ftype);
				} catch (Exception e) {
					e.printStackTrace();
					mListItems_over = new LinkedList<Map<String, Object>>();
				}

			} else if(ftype.equals("alreadyread")){
				try {
					mListItems_alreadyread =getJSONArray1(OaUrl+weburl_alreadyread, ftype);
				} catch (Exception e) {
					e.printStackTrace();
					mListItems_alreadyread = new LinkedList<Map<String, Object>>();
				}
			} else if(ftype.equals("alreadysign")){
				try {
					mListItems_alreadysign =getJSONArray1(OaUrl+weburl_alreadysign, ftype);
				} catch (Exception e) {
					e.printStackTrace();
					mListItems_alreadysign = new LinkedList<Map<String, Object>>();
				}
			} else {
				try {
					mListItems_agent =getJSONArray2(OaUrl+weburl_agent, ftype);
				} catch (Exception e) {
					e.printStackTrace();
					mListItems_agent = new LinkedList<Map<String, Object>>();
				}
			}	

			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs after every load, so the spinner and any pull-refresh indicator are cleared
			// even when the load failed.
			anim.stop();
			layout.setVisibility(View.GONE);
			// 停止刷新
			if(isGridView){
				mGridView.onRefreshComplete();
			}else{
				mListView.onRefreshComplete();
			}

			try {
				// 10 is the threshold for every tab below. With 0 rows the view is hidden behind
				// the no-data layout, with 1 to 9 rows the adapter is set without touching the
				// more bar, and with 10 or more the more bar is prepared before the adapter is
				// set.
				if(ftype.equals("todo")){
				
					if(mListItems_todo.size() == 0){
						ListorGrid_setVisibility(View.GONE);
						nodata_layout.setVisibility(View.VISIBLE);
						mTopImageView.setVisibility(View.GONE);
					} else if(mListItems_todo.size() <  10){
						
						todo_adapter = new ListAdapter1(getApplicationContext(), mListItems_todo);
						ListorGrid_setAdapter(todo_adapter);
						mTopImageView.setVisibility(View.GONE);
					}else{
						// The more bar setup depends on other tabs' flags. If one of them is
						// exhausted, the scroll listener is set again and the label reset.
						// Otherwise the footer is added when over or agent holds fewer than 10
						// rows, which is true on a first load because both lists start empty.
						if(over_nomoredata || agent_nomoredata){
							ListorGrid_setOnScrollListener_this();
							moretext.setText(R.string.lookmorecontent);
						} else if(mListItems_over.size() < 10 || mListItems_agent.size() < 10){
							ListorGrid_addView(moreview);
						}
						ListorGrid_setVisibility(View.VISIBLE);
						nodata_layout.setVisibility(View.GONE);
						
						todo_adapter = new ListAdapter1(getApplicationContext(), mListItems_todo);
						ListorGrid_setAdapter(todo_adapter);
					}
		
				}else if(ftype.equals("over")){
					if(mListItems_over.size() == 0){
						ListorGrid_setVisibility(View.GONE);
						nodata_layout.setVisibility(View.VISIBLE);
						mTopImageView.setVisibility(View.GONE);
					}else if(mListItems_over.size() < 10){
						
						over_adapter = new ListAdapter1(getApplicationContext(), mListItems_over);
						ListorGrid_setAdapter(over_adapter);
						mTopImageView.setVisibility(View.GONE);
					}else{
						if(todo_nomoredata || agent_nomoredata){
							ListorGrid_setOnScrollListener_this();
							moretext.setText(R.string.lookmorecontent);
						} else if(mListItems_todo.size() < 10 || mListItems_agent.size() < 10){
							ListorGrid_addView(moreview);
						}
						ListorGrid_setVisibility(View.VISIBLE);
						nodata_layout.setVisibility(View.GONE);
						
						over_adapter = new ListAdapter1(getApplicationContext(), mListItems_over);
						ListorGrid_setAdapter(over_adapter);
					}
				}else if(ftype.equals("alreadyread")){
					if(mListItems_alreadyread.size() == 0){
						ListorGrid_setVisibility(View.GONE);
						nodata_layout.setVisibility(View.VISIBLE);
						mTopImageView.setVisibility(View.GONE);
					}else if(mListItems_alreadyread.size() < 10){
						
						alreadyread_adapter = new ListAdapter1(getApplicationContext(), mListItems_alreadyread);
						ListorGrid_setAdapter(alreadyread_adapter);
						mTopImageView.setVisibility(View.GONE);
					}else{
						if(todo_nomoredata || agent_nomoredata){
							ListorGrid_setOnScrollListener_this();
							moretext.setText(R.string.lookmorecontent);
						} else if(mListItems_todo.size() < 10 || mListItems_agent.size() < 10){
							ListorGrid_addView(moreview);
						}
						ListorGrid_setVisibility(View.VISIBLE);
						nodata_layout.setVisibility(View.GONE);
						
						alreadyread_adapter = new ListAdapter1(getApplicationContext(), mListItems_alreadyread);
						ListorGrid_setAdapter(alreadyread_adapter);
					}
				}else if(ftype.equals("alreadysign")){
					if(mListItems_alreadysign.size() == 0){
						ListorGrid_setVisibility(View.GONE);
						nodata_layout.setVisibility(View.VISIBLE);
						mTopImageView.setVisibility(View.GONE);
					}else if(mListItems_alreadysign.size() < 10){
						
						alreadysign_adapter = new ListAdapter1(getApplicationContext(), mListItems_alreadysign);
						ListorGrid_setAdapter(alreadysign_adapter);
						mTopImageView.setVisibility(View.GONE);
					}else{
						if(todo_nomoredata || agent_nomoredata){
							ListorGrid_setOnScrollListener_this();
							moretext.setText(R.string.lookmorecontent);
						} else if(mListItems_todo.size() < 10 || mListItems_agent.size() < 10){
							ListorGrid_addView(moreview);
						}
						ListorGrid_setVisibility(View.VISIBLE);
						nodata_layout.setVisibility(View.GONE);
						
						alreadysign_adapter = new ListAdapter1(getApplicationContext(), mListItems_alreadysign);
						ListorGrid_setAdapter(alreadysign_adapter);
					}
				} else {
					if(mListItems_agent.size() == 0){
						ListorGrid_setVisibility(View.GONE);
						nodata_layout.setVisibility(View.VISIBLE);
						mTopImageView.setVisibility(View.GONE);
					}else if(mListItems_agent.size() < 10){
						
						agent_adapter = new ListAdapter2(getApplicationContext(), mListItems_agent);
						ListorGrid_setAdapter(agent_adapter);
						mTopImageView.setVisibility(View.GONE);
					}else{
						if(over_nomoredata || todo_nomoredata){
							ListorGrid_setOnScrollListener_this();
							moretext.setText(R.string.lookmorecontent);
						} else if(mListItems_over.size() < 10 || mListItems_todo.size() < 10){
							ListorGrid_addView(moreview);
						}
						ListorGrid_setVisibility(View.VISIBLE);
						nodata_layout.setVisibility(View.GONE);
						agent_adapter = new ListAdapter2(getApplicationContext(), mListItems_agent);
						ListorGrid_setAdapter(agent_adapter);
					}
				}
			} catch (Exception e) {
				// Failures while updating views are printed; by this point the tab's list has
				// already been replaced.
				e.printStackTrace();
			}
			
			super.onPostExecute(result);
		}

	}
		
	//下拉刷新
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Pull refresh dispatched by ftype to getRefresh1 or getRefresh2. Failures, including an
		 * empty list, are printed, and onPostExecute still runs, so the indicator is cleared and
		 * the toast shown.
		 */
		@Override
		protected String doInBackground(Void... params) {
			if(ftype.equals("todo")){
				try {
					getRefresh1(OaUrl+weburl_todo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(ftype.equals("over")){
				try {
					getRefresh1(OaUrl+weburl_over);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(ftype.equals("alreadyread")){
				try {
					getRefresh1(OaUrl+weburl_alreadyread);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(ftype.equals("alreadysign")){
				try {
					getRefresh1(OaUrl+weburl_alreadysign);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else{
				try {
					getRefresh2(OaUrl+weburl_agent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the adapter of the tab that was refreshed is notified. It is null when the tab's
			// first load came back empty.
			if(ftype.equals("todo")){
				if(todo_adapter != null) todo_adapter.notifyDataSetChanged();
			}else if(ftype.equals("over")){
				if(over_adapter != null) over_adapter.notifyDataSetChanged();
			}else if(ftype.equals("alreadyread")){
				if(alreadyread_adapter != null) alreadyread_adapter.notifyDataSetChanged();
			}else if(ftype.equals("alreadysign")){
				if(alreadysign_adapter != null) alreadysign_adapter.notifyDataSetChanged();
			}else{
				if(agent_adapter != null) agent_adapter.notifyDataSetChanged();
			}

			// Call onRefreshComplete when the list has been refreshed.
			if(isGridView){
				mGridView.onRefreshComplete();
			}else{
				mListView.onRefreshComplete();
			}
			
			//调用显示更新条数方法
			showtoast();
			super.onPostExecute(result);
		}
	}

	//上滑加载更多
	class MoreTask2 extends AsyncTask<Void, Void, String> {
		/**
		 * Agent load-more. onPreExecute swaps the button for the spinner on the UI thread before
		 * the request, and doInBackground sends the agent row count at that moment as the offset.
		 */
		@Override
		protected void onPreExecute() { 
			super.onPreExecute();
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
			
		}

		@Override
		protected String doInBackground(Void... params) {
			return httprequest.getDataMore(OaUrl + weburl_agent, Psession,
					"document_agent",
					(String.valueOf(mListItems_agent.size())));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// isLoadingMore is cleared before parsing, so a reply that fails to parse still lets
			// the next scroll try again.
			isLoadingMore = false;
			try {
				toJson2(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			morebutton.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			
			agent_adapter.notifyDataSetChanged();
		}

	}
	
	//上滑加载更多
	class MoreTask1 extends AsyncTask<Void, Void, String> {
		/**
		 * Same flow as MoreTask2 for alreadyread: an empty type string, the alreadyread row count
		 * as the offset, and toJson1 as the parser.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
			
		}

		@Override
		protected String doInBackground(Void... params) {
			return httprequest.getDataMore(OaUrl + weburl_alreadyread, Psession, "",
					(String.valueOf(mListItems_alreadyread.size())));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared before parsing for the same reason as in MoreTask2: a failed parse does not
			// block the next scroll-triggered load.
			isLoadingMore = false;
			try {
				toJson1(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			morebutton.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			
			alreadyread_adapter.notifyDataSetChanged();
		}

	}

}
