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

import com.android.spiritxinxian.PushServer;
import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.android.spiritxinxian.useronlientask;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshGridView;
import com.td.lib.PullToRefreshListView;
import com.td.view.documentview;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class documentlist_draft extends BaseActivity implements AbsListView.OnScrollListener {

	/**
	 * One row list per type. Each row is a Map of string fields copied from a JSON object. Getlist
	 * replaces the whole field, refresh prepends and loadMore appends. An adapter keeps the list
	 * object it was built with, so after Getlist swaps the field a new adapter is needed, which
	 * Getlist's onPostExecute creates.
	 */
	private LinkedList<Map<String, Object>> mListItems_todo = new LinkedList<Map<String, Object>>();
	private LinkedList<Map<String, Object>> mListItems_over = new LinkedList<Map<String, Object>>();
	private LinkedList<Map<String, Object>> mListItems_agent = new LinkedList<Map<String, Object>>();
	/**
	 * Both pull-to-refresh wrappers exist in the layout, but onResume makes only the one chosen by
	 * isGridView visible. actualGridView and actualListView hold their inner views and are set
	 * only once onResume has run in that mode.
	 */
	private PullToRefreshListView mListView;
	private PullToRefreshGridView mGridView;
	
	private GridView actualGridView;
	private ListView actualListView;
	
	/**
	 * Back-to-top button, handed to whichever wrapper is shown. It is hidden when the loaded type
	 * has fewer than 10 rows or none.
	 */
	private ImageView mTopImageView;

	/**
	 * Values read from the "login" preferences. OaUrl prefixes every request path and thumbnail
	 * URL, Psession goes with every request, and Uid goes only with the first-page request.
	 */
	private String OaUrl;
	private String Uid;
	private String Psession;
	private ImageView loadinggif;
	private LinearLayout layout;

	private TextView moretext;
	private ImageView moreImg;
	private ImageView moreImg2;
	/**
	 * The inflated "more" bar. In list mode it is attached as the ListView footer; in grid mode
	 * ListAdapter1 returns it as an extra last cell. hadMoreview is true only while it is attached
	 * as the footer.
	 */
	private View moreview;
	private RelativeLayout morebutton;
	private RelativeLayout loadingLayout;
	private boolean hadMoreview = false;

	private AnimationDrawable anim;
	private HttpRequest httprequest;
	/**
	 * Static count of rows from the most recent refresh. showtoast reads it and then resets it to
	 * 0.
	 */
	private static int newsnum;
	
	// 各列表是否已全部加载
	private boolean todo_nomoredata = false;
	private boolean over_nomoredata = false;
	private boolean agent_nomoredata = false;
	
	/**
	 * Adapters stay null until Getlist's onPostExecute has loaded that type at least once.
	 */
	private ListAdapter1 todo_adapter;
	private ListAdapter1 over_adapter;
	private ListAdapter2 agent_adapter;

	private TextView titleText;
	private String ftype = "todo";

	private int mCount = 0;

	/**
	 * Display density, used to turn the toast's 50 dp top offset into pixels; at density 2.0 this
	 * gives 100 px.
	 */
	private float density;

	private LinearLayout nodata_layout;

	private SharedPreferences Shared;
	private SharedPreferences.Editor Editor;

	private RadioGroup radioGroup;
	
	/**
	 * Grid or list mode, saved under "IsGridView". It also decides whether ListAdapter1 reports
	 * one extra cell for the more bar.
	 */
	private boolean isGridView;
	
	private String weburl_todo;
	private String weburl_over;
	private String weburl_agent;
	
	/**
	 * Created on the UI thread in onCreate, so runnables posted to it run there; the paging and
	 * refresh paths use it to change lists and views.
	 */
	private Handler handler;
	/**
	 * Position of the last visible item, set in onScroll and compared against the adapter count in
	 * onScrollStateChanged.
	 */
	private int lastVisibleIndex;
	private String s = "s";
	/**
	 * Kept so onResume can reattach the click handler after a no-more-data reply has removed it.
	 */
	private View.OnClickListener moreClick;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.documentlist);

		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Editor = Shared.edit();
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		isGridView = Shared.getBoolean("IsGridView", false);
		
		weburl_todo = getString(R.string.url_document_todo);
		weburl_over = getString(R.string.url_document_over);
		weburl_agent = getString(R.string.url_document_agent);

		// The intent must carry "ftype": the next comparisons call equals on it and throw
		// NullPointerException if it is missing.
		ftype = getIntent().getStringExtra("ftype");

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup2);
		
		titleText = (TextView) findViewById(R.id.titleView);
		if (ftype.equals("todo"))
			titleText.setText("待办公文");
		else if (ftype.equals("over"))
			titleText.setText("已办公文");
		else if (ftype.equals("agent")) {
			// The agent type is shown only as a list. The grid flag is cleared for this instance
			// only, without touching the preference, and the list/grid switch is hidden.
			titleText.setText("待签收公文");
			isGridView = false;
			radioGroup.setVisibility(View.GONE);
		}

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);

		// Inflated with no parent so it can later become either a list footer or a grid cell.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		moreImg = (ImageView) moreview.findViewById(R.id.img);
		moreImg2 = (ImageView) moreview.findViewById(R.id.img2);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		loadingLayout = (RelativeLayout) moreview.findViewById(R.id.relativeLayout1);

		mListView = (PullToRefreshListView) findViewById(R.id.documentlist);
		mGridView = (PullToRefreshGridView) findViewById(R.id.myGridView);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);

		httprequest = new HttpRequest();
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);

		handler = new Handler();
		
		morebutton.setOnClickListener(moreClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				morebutton.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {	
						if(ftype.equals("todo")){
							loadMore(OaUrl + weburl_todo, false);
						} else if (ftype.equals("over")) {
							loadMore(OaUrl + weburl_over, false);
						} else {
							loadMore(OaUrl + weburl_agent, true);
						}
					}
					},2000);
			}
		});

		// The animation is the loading image's background frame animation. Calling stop before
		// start restarts it from its first frame; Getlist's onPostExecute stops it.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();

		DisplayMetrics dm = new DisplayMetrics();
		density = this.getResources().getDisplayMetrics().density;

	}

	/**
	 * Prepares whichever view isGridView selects and starts Getlist, so every resume reloads the
	 * current type's first page. gridView and listView also call it directly to switch modes. A
	 * pull in grid mode reruns Getlist, a full reload; a pull in list mode runs GetDataTask, which
	 * only adds newer rows.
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
			// Reads the screen size only to print it to the log.
			Display mDisplay = getWindowManager().getDefaultDisplay();    	
			int W = mDisplay.getWidth();   
			int H = mDisplay.getHeight();  
			System.out.println("当前手机的屏幕大小为；；；；"+W+"X"+H);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			radioGroup.check(R.id.radioList);
			mListView.setBackToTopView(mTopImageView);
			actualListView = mListView.getRefreshableView();
			mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {
					new GetDataTask().execute();
				}
			});
		}

		if(isGridView){
			actualGridView.setOnItemClickListener(new ClickEvent());
			actualGridView.setOnScrollListener(this);
		} else {
			actualListView.setOnItemClickListener(new ClickEvent());
			actualListView.setOnScrollListener(this);
			actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
		// Puts the more-bar click handler back in case a no-more-data reply cleared it.
		morebutton.setOnClickListener(moreClick);
		new Getlist().execute();
	}

	/**
	 * Detaches the footer and adapter from the list before switching, because in grid mode the
	 * same moreview is returned as an adapter cell and must not still sit in the list. It then
	 * saves the mode and rebuilds through onResume.
	 */
	public void gridView(View v) {
		if(hadMoreview){
			actualListView.removeFooterView(moreview);
			actualListView.setAdapter(null);
			hadMoreview = false;
		}
		isGridView = true;
		Editor.putBoolean("IsGridView", true);
		Editor.commit();
		onResume();
	}

	/**
	 * Saves list mode and rebuilds through onResume. The grid needs no cleanup, since moreview is
	 * re-added as a footer only when hadMoreview is false.
	 */
	public void listView(View v) {
		isGridView = false;
		Editor.putBoolean("IsGridView", false);
		Editor.commit();
		onResume();
	}
	
	/**
	 * These helpers send one call to whichever inner view isGridView selects. The matching actual*
	 * field is valid only after onResume has run in that mode.
	 */
	public void ListorGrid_setOnScrollListener_this(){
		if(isGridView){
			actualGridView.setOnScrollListener(this);
		} else {
			actualListView.setOnScrollListener(this);
		}
	}
	
	public void ListorGrid_setOnScrollListener_null(){
		if(isGridView){
			actualGridView.setOnScrollListener(null);
		} else {
			actualListView.setOnScrollListener(null);
		}
	}
	
	public void ListorGrid_setVisibility(int flag){
		if(isGridView){
			actualGridView.setVisibility(flag);
		} else {
			actualListView.setVisibility(flag);
		}
	}
	
	public void ListorGrid_setAdapter(BaseAdapter adapter){
		if(isGridView){
			actualGridView.setAdapter(adapter);
		} else {
			actualListView.setAdapter(adapter);
		}
	}
	
    public void ListorGrid_addView(View V){
    	// Only list mode uses a footer, and it is added while not attached. The view added is always
    	// moreview. Grid mode shows it through the adapter's extra cell instead.
    	if(!isGridView&&!hadMoreview){
    		actualListView.addFooterView(moreview);
    		actualListView.setFooterDividersEnabled(false);
    		hadMoreview = true;
    	}
    }
	
	// Runs one page load on a worker thread. The rows are applied and the more button comes back
	// on the UI thread, whether or not the load threw.
	private void loadMore(final String path, final boolean agent) {
		// ftype is captured now, so the reply is parsed into the list it was requested for even if
		// the user switches type during the request.
		final String type = ftype;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null if the request throws. The apply call then fails on result.equals,
				// that exception is caught below, and the bar is still restored.
				String reply = null;
				try {
					reply = agent ? getMore2(path, type) : getMore1(path, type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String result = reply;
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if(agent)
								applyMore2(result, type);
							else
								applyMore1(result, type);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs whether or not applying succeeded, so the loading row never
						// replaces the more button for good.
						morebutton.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	public String getMore1(String path,String ftype) throws Exception{
		
		String result = null;
		
		if(ftype.equals("todo")){
			result = httprequest.getDataMore(path, Psession, "document_todo", String.valueOf(mListItems_todo.size()));
		} else {
			result = httprequest.getDataMore(path, Psession, "document_over", String.valueOf(mListItems_over.size()));
		}

		// Only the request runs on the calling thread. loadMore applies the reply on the UI thread.
		return result;
	}

	private void applyMore1(String result, String ftype) throws Exception {

		// The reply is raw JSON text, so the end-of-data sentinel is compared with its quotes. The
		// sentinel turns off scroll paging and the more button, changes the bar text, and marks
		// that type as fully loaded.
		if(result.equals("\"NOMOREDATA\"")){
			if(ftype.equals("todo")){
				ListorGrid_setOnScrollListener_null();
				morebutton.setOnClickListener(null);
				moretext.setText(R.string.all_been_loaded);
				todo_nomoredata = true;
			} else if(ftype.equals("over")) {
				ListorGrid_setOnScrollListener_null();
				morebutton.setOnClickListener(null);
				moretext.setText(R.string.all_been_loaded);
				over_nomoredata = true;
			}
		}

		JSONArray documentArray = new JSONArray(result);

		int length = documentArray.length();

		for(int i = 0; i < length; i++)
		{
			JSONObject item = documentArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String doc_title = item.getString("doc_title");
			String type = item.getString("type");
			String detail_url = item.getString("detail_url");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("doc_title", doc_title);
			map.put("type", type);
			map.put("detail_url", detail_url);

			if(ftype.equals("todo"))
				mListItems_todo.add(map);
			else
				mListItems_over.add(map);
		}
		
		// Notifies the adapter for the requested type. It holds the same list object the rows were
		// just added to.
		if(ftype.equals("todo"))
			todo_adapter.notifyDataSetChanged();
		else
			over_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Next agent page, using the agent row count as offset.
	 */
	public String getMore2(String path,String ftype) throws Exception{
		
		return httprequest.getDataMore(path, Psession, "document_agent", String.valueOf(mListItems_agent.size()));
	}

	/**
	 * Appends one page of agent rows with nine string fields each. On the sentinel it disables
	 * paging and marks agent as fully loaded.
	 */
	private void applyMore2(String result, String ftype) throws Exception {

		if(result.equals("\"NOMOREDATA\"")){
			ListorGrid_setOnScrollListener_null();
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			agent_nomoredata = true;
		}

		JSONArray documentArray = new JSONArray(result);

		int length = documentArray.length();

		for(int i = 0; i < length; i++)
		{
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

			if(ftype.equals("todo"))
				mListItems_todo.add(map);
			else if(ftype.equals("over"))
				mListItems_over.add(map);
			else
				mListItems_agent.add(map);
		}
		// Notifies the agent adapter whichever list received the rows.
		agent_adapter.notifyDataSetChanged();
	}

	/**
	 * Asks for rows newer than the newest shown row's q_id. If the list is empty, get(0) throws
	 * IndexOutOfBoundsException, which GetDataTask catches and prints.
	 */
	public void getRefresh1(String path) throws Exception{

		String LATEST_ID;
		//获取刚刚更新过的LATEST_ID
		if(ftype.equals("todo"))
			LATEST_ID = (String) mListItems_todo.get(0).get("q_id");
		else
			LATEST_ID = (String) mListItems_over.get(0).get("q_id");

		System.out.println("documentlist---getRefresh1---LATEST_ID=="+LATEST_ID);
		String result = httprequest.getDataRefresh(path,Psession,"document",LATEST_ID);
		JSONArray documentArray = new JSONArray(result);
		// Recorded for showtoast, which GetDataTask's onPostExecute calls after this method
		// returns.
		newsnum = documentArray.length();
		final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();

		// Walks the array from last to first and adds each at the front, so fresh keeps the
		// array's order. For [A,B,C] the loop visits C, B, A and fresh ends as [A,B,C]; addAll(0,
		// ...) then puts A, B, C above the existing rows.
		for(int i = newsnum-1; i+1 > 0; i--)
		{
			JSONObject item = documentArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String doc_title = item.getString("doc_title");
			String type = item.getString("type");
			String detail_url = item.getString("detail_url");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("doc_title", doc_title);
			map.put("type", type);
			map.put("detail_url", detail_url);

			fresh.addFirst(map);
		}
		// The rows reach the displayed list on the UI thread, where the adapter reads it.
		final boolean todo = ftype.equals("todo");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(todo) {
					mListItems_todo.addAll(0, fresh);
					todo_adapter.notifyDataSetChanged();
				} else {
					mListItems_over.addAll(0, fresh);
					over_adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Agent version of the newer-rows request, keyed by the first agent row's q_id. It throws on
	 * an empty list like getRefresh1.
	 */
	public void getRefresh2(String path) throws Exception{

		//获取刚刚更新过的LATEST_ID
		String LATEST_ID = (String) mListItems_agent.get(0).get("q_id");

		String result = httprequest.getDataRefresh(path,Psession,"email",LATEST_ID);
		JSONArray documentArray = new JSONArray(result);
		newsnum = documentArray.length();
		final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();

		// Same reverse walk with addFirst as getRefresh1, keeping the reply's order at the top of
		// the list.
		for(int i = newsnum-1; i+1 > 0; i--)
		{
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

			fresh.addFirst(map);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				mListItems_agent.addAll(0, fresh);
				agent_adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Shows a custom toast at the top, full width and 50 dp down. It shows the no-new-documents
	 * text when newsnum is 0; otherwise it shows the count followed by the new-items text, so 3
	 * gives "3" then that text. Resetting newsnum lets the next refresh start from 0.
	 */
	public void showtoast(){

		LayoutInflater inflater = getLayoutInflater();
		View toastRoot = inflater.inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo); 

		if(newsnum==0){
			String no_newemail = getString(R.string.no_newdocument);
			tv.setText(no_newemail);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)( density * 50));
			toast.show();
		}else{
			String item_newdocumet = getString(R.string.item_newdocumet);
			String strpop = String.valueOf(newsnum) +item_newdocumet; 
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE); 
			toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)( density * 50));
			toast.show();
		}
		newsnum=0;
	}


	/**
	 * Pull-down refresh for the current type. Exceptions are printed and "OK" is returned
	 * regardless, so onPostExecute still ends the refresh spinner and shows the toast. If the
	 * failure came before the count was set, newsnum still holds 0 from the last showtoast.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			if(ftype.equals("todo")){
				try {
					getRefresh1(OaUrl + weburl_todo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(ftype.equals("over")){
				try {
					getRefresh1(OaUrl + weburl_over);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else{
				try {
					getRefresh2(OaUrl + weburl_agent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {

			// The rows were already added on the UI thread.
			if(ftype.equals("todo"))
				todo_adapter.notifyDataSetChanged();
			else if(ftype.equals("over"))
				over_adapter.notifyDataSetChanged();
			else
				agent_adapter.notifyDataSetChanged();
			
			// Only the visible wrapper's refresh spinner is stopped.
			if(isGridView)
				mGridView.onRefreshComplete();
			else
				mListView.onRefreshComplete();

			showtoast();
			super.onPostExecute(result);
		}
	}

	/**
	 * Full reload of the current type's first page. The list field is replaced with an empty list
	 * before the request, so a failed request leaves the type empty and onPostExecute shows the
	 * no-data layout.
	 */
	private class Getlist extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			mCount = 0;
			if(ftype.equals("todo")){
				mListItems_todo = new LinkedList<Map<String, Object>>();
				try {
					mListItems_todo = getJSONArray1(OaUrl + weburl_todo,ftype);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(ftype.equals("over")){
				mListItems_over = new LinkedList<Map<String, Object>>();
				try {
					mListItems_over = getJSONArray1(OaUrl + weburl_over,ftype);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else{
				mListItems_agent = new LinkedList<Map<String, Object>>();
				try {
					mListItems_agent = getJSONArray2(OaUrl + weburl_agent,ftype);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			if(isGridView){
				mGridView.onRefreshComplete();
			} else {
				mListView.onRefreshComplete();
			}

			try{
				if(ftype.equals("todo")){
					if(mListItems_todo.size()==0){						
						ListorGrid_setVisibility(View.GONE);
						nodata_layout.setVisibility(View.VISIBLE);
						mTopImageView.setVisibility(View.GONE);
					} else if(mListItems_todo.size()<10){
						todo_adapter = new ListAdapter1(getApplicationContext(),mListItems_todo);	
						ListorGrid_setAdapter(todo_adapter);
						mTopImageView.setVisibility(View.GONE);
					}else{
						// applyMore removes the scroll listener and changes the bar text when
						// another type reaches its end, so both are restored here. Otherwise the
						// footer is attached if another type has fewer than 10 rows.
						// ListorGrid_addView does nothing in grid mode or when the footer is
						// already attached.
						if(over_nomoredata||agent_nomoredata){
							ListorGrid_setOnScrollListener_this();
							moretext.setText(R.string.lookmorecontent);
						} else if(mListItems_over.size()<10||mListItems_agent.size()<10) {
							ListorGrid_addView(moreview);
						}
						ListorGrid_setVisibility(View.VISIBLE);
						nodata_layout.setVisibility(View.GONE);
						todo_adapter = new ListAdapter1(getApplicationContext(),mListItems_todo);
						ListorGrid_setAdapter(todo_adapter);
					}					
				} else if(ftype.equals("over")){
					if(mListItems_over.size()==0){
						ListorGrid_setVisibility(View.GONE);
						nodata_layout.setVisibility(View.VISIBLE);
						mTopImageView.setVisibility(View.GONE);
					} else if(mListItems_over.size()<10){
						over_adapter = new ListAdapter1(getApplicationContext(),mListItems_over);
						ListorGrid_setAdapter(over_adapter);
						mTopImageView.setVisibility(View.GONE);
					}else{
						if(todo_nomoredata||agent_nomoredata){
							ListorGrid_setOnScrollListener_this();
							moretext.setText(R.string.lookmorecontent);
						} else if(mListItems_todo.size()<10||mListItems_agent.size()<10) {
							ListorGrid_addView(moreview);
						}
						ListorGrid_setVisibility(View.VISIBLE);
						nodata_layout.setVisibility(View.GONE);
						over_adapter = new ListAdapter1(getApplicationContext(),mListItems_over);
						ListorGrid_setAdapter(over_adapter);
					}					
				} else{
					if(mListItems_agent.size()==0){
						ListorGrid_setVisibility(View.GONE);
						nodata_layout.setVisibility(View.VISIBLE);
						mTopImageView.setVisibility(View.GONE);
					} else if(mListItems_agent.size()<10){
						agent_adapter = new ListAdapter2(getApplicationContext(),mListItems_agent);
						ListorGrid_setAdapter(agent_adapter);
						mTopImageView.setVisibility(View.GONE);
					}else{
						if(over_nomoredata||todo_nomoredata){
							ListorGrid_setOnScrollListener_this();
							moretext.setText(R.string.lookmorecontent);
						} else if(mListItems_over.size()<10||mListItems_todo.size()<10) {
							ListorGrid_addView(moreview);
						}
						ListorGrid_setVisibility(View.VISIBLE);
						nodata_layout.setVisibility(View.GONE);
						agent_adapter = new ListAdapter2(getApplicationContext(),mListItems_agent);
						ListorGrid_setAdapter(agent_adapter);						
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
	}

	public LinkedList<Map<String, Object>> getJSONArray1(String path,String ftype) throws Exception{

		System.out.println("documentlist----------getJSONArray1");
		
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();

		String result = httprequest.getDataList(path,Psession,"document",Uid);

		// An empty reply, or one containing "html", is treated as a lost session. It stops the two
		// background services, opens the login screen with RELOGIN set to "TRUE", and finishes
		// this activity.
		if("".equals(result) || result.contains("html")){

			System.out.println("用户无网络，或已掉线。----------------请检查网络连接");
			Intent onlinetask = new Intent(this, useronlientask.class);
			stopService(onlinetask);

			Intent pushintent = new Intent(this,PushServer.class);
			stopService(pushintent);

			final Intent intent = new Intent();
			intent.putExtra("RELOGIN", "TRUE");
			intent.setClass(documentlist_draft.this, login.class);
			startActivity(intent);
			finish();
		}

		// The quoted "NODATA" sentinel yields an empty list, which Getlist shows as the no-data
		// layout.
		if(result.equals("\"NODATA\"")){

		}else{

			JSONArray documentArray = new JSONArray(result);

			int length = documentArray.length();

			for(int i = 0; i < length; i++)
			{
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

				list.add(map);
			}
		}
		return list;
	}

	/**
	 * First-page request for agent rows, keeping nine string fields per row. It skips the
	 * lost-session check that getJSONArray1 makes.
	 */
	public LinkedList<Map<String, Object>> getJSONArray2(String path,String ftype) throws Exception{

		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();

		String result = httprequest.getDataList(path,Psession,"document",Uid);

		if(result.equals("\"NODATA\"")){

		}else{
			JSONArray documentArray = new JSONArray(result);

			int length = documentArray.length();

			for(int i = 0; i < length; i++)
			{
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

				list.add(map);
			}
		}
		return list;
	}

	public class ListAdapter1 extends BaseAdapter{

		private LayoutInflater inflater;
		private LinkedList<Map<String, Object>> list;

		public ListAdapter1(Context context,LinkedList<Map<String, Object>> list){
			this.inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			System.out.println("documentlist--Adapter--getCount()return=="+list.size());
			if(isGridView){
				return list.size()+1;
			}else{
				return list.size();
			}
		}

		@Override
		public Object getItem(int arg0) {
			System.out.println("documentlist--Adapter--getItem()arg0=="+arg0);
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			System.out.println("documentlist--Adapter--getItemId()arg0=="+arg0);
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			System.out.println("documentlist--ListAdapter1--getView()--position=="+position);
			System.out.println("documentlist---s==="+s);
			
			View view;
			// Only grid mode reaches this position, because only there does getCount exceed the
			// list size. The bar's two images are shown in the grid cell and hidden when list rows
			// are drawn.
			if(position == list.size()){
				System.out.println("isGridView&&moreViewEnable&& position == list.size()");
				moreImg.setVisibility(View.VISIBLE);
				moreImg2.setVisibility(View.VISIBLE);	
				return moreview;
			}else if(!isGridView){
				moreImg.setVisibility(View.GONE);
				moreImg2.setVisibility(View.GONE);
			}				
			if(isGridView){
				// A new view is inflated on every call; convertView is not reused.
				view = inflater.inflate(R.layout.document_grid_adapter, null);
			}else{
				view = inflater.inflate(R.layout.documentitem1, null);
			}

			TextView typeText = (TextView) view.findViewById(R.id.typeText);
			TextView doc_titleText = (TextView) view.findViewById(R.id.doc_titleText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
			
			if(isGridView){			
				ImageView imageView = (ImageView) view.findViewById(R.id.img);
				// Each grid getView starts a new background fetch for that row's thumbnail.
				new GetThumbnailBitmap(list,position,imageView).execute();
			}

			// The q_id and detail_url text views carry row data into the view; ClickEvent reads
			// detail_urlText back from the tapped row.
			q_idText.setText((String)list.get(position).get("q_id"));
			doc_titleText.setText((String)list.get(position).get("doc_title"));
			typeText.setText((String)list.get(position).get("type"));
			detail_urlText.setText((String)list.get(position).get("detail_url"));

			return view;
		}
	}

	/**
	 * Draws agent rows and has no extra more-bar cell. An unread flag of "0" sets the unread
	 * background, and has_attachment "1" shows the attachment icon.
	 */
	public class ListAdapter2 extends BaseAdapter{

		private LayoutInflater inflater;
		private LinkedList<Map<String, Object>> list;

		public ListAdapter2(Context context,LinkedList<Map<String, Object>> list){
			this.inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
			if(isGridView){
				view = inflater.inflate(R.layout.document_grid_adapter, null);
			}else{
				view = inflater.inflate(R.layout.documentitem2, null);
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
				new GetThumbnailBitmap(list,position,imageView).execute();
			}

			from_nameText.setText((String)list.get(position).get("from_name"));
			subjectText.setText((String)list.get(position).get("subject"));
			send_timeText.setText((String)list.get(position).get("send_time"));
			q_idText.setText((String)list.get(position).get("q_id"));
			from_user_idText.setText((String)list.get(position).get("from_user_id"));
			detail_urlText.setText((String)list.get(position).get("detail_url"));

			String read_flag = (String) list.get(position).get("read_flag");
			String has_attachment = (String) list.get(position).get("has_attachment");
			subject_colorText.setText((String)list.get(position).get("subject_color"));

			if (read_flag.equals("0")){
				view.setBackgroundResource(R.drawable.readflag);
			}
			if (has_attachment.equals("1")){
				attachView.setVisibility(View.VISIBLE);
			}
			return view;

		}
	}

	/**
	 * Ignores taps on the more bar, whether it is a footer or a grid cell. Otherwise it takes the
	 * relative detail URL from the row's text view, prefixes it with the host that
	 * getDetailAddress derives from OaUrl, and opens documentview.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			if (view == moreview) {
				return;
			}

			TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
			String detail_url = (String)detail_urlText.getText();
			String host_url = httprequest.getDetailAddress(OaUrl);
			detail_url = host_url+detail_url;			
			Intent intent = new Intent(documentlist_draft.this,documentview.class);
			intent.putExtra("detail_url", detail_url);
			startActivity(intent);
		}
	}

	/**
	 * Position of the last visible item: with the first visible item at 5 and 8 items visible, the
	 * result is 12.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Any scroll state change starts a delayed page load when the last visible position is the end
	 * position. In grid mode ListAdapter1's count minus its extra cell gives the bar cell's
	 * position: 12 rows give a count of 13, which matches at 12. In list mode, and for agent, the
	 * count itself is the target.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(ftype.equals("todo")&&lastVisibleIndex == todo_adapter.getCount() - (isGridView ? 1 : 0)){	
			morebutton.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {	
					loadMore(OaUrl + weburl_todo, false);
				}
				},2000);
		}else if(ftype.equals("over")&&lastVisibleIndex == over_adapter.getCount() - (isGridView ? 1 : 0)){
			morebutton.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {	
					loadMore(OaUrl + weburl_over, false);
				}
				},2000);
		}else if(ftype.equals("agent")&&lastVisibleIndex == agent_adapter.getCount()){
			morebutton.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {	
					loadMore(OaUrl + weburl_agent, true);
				}
				},2000);
		}
	}

	/**
	 * Downloads one row's thumbnail, at OaUrl plus its thumbnailUrl with the session, on a
	 * background thread and sets it on the given ImageView on the UI thread.
	 */
	public class GetThumbnailBitmap extends AsyncTask<Void, Void, String> {

		private LinkedList<Map<String, Object>> list;
		ImageView imageView;		
		int position;
		Bitmap bitmap;
		
		public GetThumbnailBitmap(
				LinkedList<Map<String, Object>> list,
				int position,
				ImageView imageView)
		{
			this.position=position;
			this.list=list;
			this.imageView=imageView;
		}

		@Override
		protected String doInBackground(Void... params) {
			
			String picurl = (String)list.get(position).get("thumbnailUrl");

			bitmap = httprequest.GetImageBitmap(OaUrl+picurl,Psession);
			
			return "OK";
		}
		
		@Override
		protected void onPostExecute(String result) {
			imageView.setImageBitmap(bitmap);
			super.onPostExecute(result);
		}
	}
	
	public void todo(View v){
		ftype = "todo";
		if(mListItems_todo.size()>0&&(!over_nomoredata||!agent_nomoredata)){
			ListorGrid_setVisibility(View.VISIBLE);
			nodata_layout.setVisibility(View.GONE);
			ListorGrid_setAdapter(todo_adapter);
		} else if(todo_nomoredata&&(!over_nomoredata||!agent_nomoredata)){
			new Getlist().execute();
		} else if(todo_nomoredata&&(over_nomoredata||agent_nomoredata)){
			ListorGrid_setAdapter(todo_adapter);
		} else{
			new Getlist().execute();	//没数据，从网络加载。
		}
	}

	/**
	 * Switches to over, reloading only when no over rows are held; otherwise it reuses
	 * over_adapter.
	 */
	public void over(View v){
		ftype = "over";
		if(mListItems_over==null||mListItems_over.size()==0){
			new Getlist().execute();
		} else{
			ListorGrid_setVisibility(View.VISIBLE);
			nodata_layout.setVisibility(View.GONE);
			ListorGrid_setAdapter(over_adapter);
		}
	}

	/**
	 * Switches to agent, reloading only when no agent rows are held; otherwise it reuses
	 * agent_adapter.
	 */
	public void agent(View v){
		ftype = "agent";
		if(mListItems_agent==null||mListItems_agent.size()==0){
			new Getlist().execute();
		} else{
			ListorGrid_setVisibility(View.VISIBLE);
			nodata_layout.setVisibility(View.GONE);
			ListorGrid_setAdapter(agent_adapter);
		}
	}

	public void OnBackToMain(View v){
		finish();
	}

	/**
	 * Starts a first-page load. onResume, which the platform calls after onRestart, starts another
	 * one.
	 */
	@Override
	protected void onRestart() {
		new Getlist().execute();
		super.onRestart();
	}
}
