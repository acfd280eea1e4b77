/*
 * Shows a list of items fetched from a server, using the base URL, session and user id stored in
 * the "login" SharedPreferences plus a path from a string resource. onCreateView reads those
 * values and initView wires three loads: Getlist for the first page (parsed by toJson1),
 * GetDataTask for pull-to-refresh (built by getRefresh), and MoreTask for the footer button or an
 * idle scroll at the end (parsed by toJson). All three turn the same JSON item shape into
 * MystartInfo objects in the shared list behind the adapter, and that list is changed only in
 * onPostExecute. isLoadingMore stops a scroll from queuing a second page load while one is
 * pending. Tapping a row opens one of two detail screens chosen by its flow_id.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.model.MystartInfo;
import com.td.ui.adapter.MyStartAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint check is suppressed because the fragment receives its host activity through this
 * constructor; the no-argument one, used when the framework re-creates it, takes the host in
 * onCreateView. Loads a first page when the view is created, then
 * offers pull-to-refresh and a "more" footer that also fires when scrolling stops at the end.
 */
@SuppressLint("ValidFragment")
public class WaitVerifyFragment extends Fragment implements AbsListView.OnScrollListener {
	private LinearLayout layout;
	private ListView actualListView;
	private RelativeLayout loadingLayout, morebutton;
	private ImageView loadinggif;
	private TextView moretext;
	private AnimationDrawable anim;
	private MyStartActivity activity;
	private String Psession, Uid,weburl,OaUrl;
	private View moreview;
	private HttpRequest httprequest;
	/**
	 * newsnum holds the item count of the last refresh response; lastVisibleIndex holds the
	 * position of the last row on screen, kept current by onScroll and compared with the adapter
	 * count in onScrollStateChanged.
	 */
	private int newsnum = 0,lastVisibleIndex;
	private MyStartAdapter adapter;
	private List<MystartInfo> list;
	private LinearLayout nodata_layout ;
	private float density;
	private PullToRefreshListView mListView;
	private ImageView mTopImageView;
	private SharedPreferences Shared;
	/**
	 * Items from the latest refresh, filled on the background thread by getRefresh and merged then
	 * cleared on the UI thread by GetDataTask.
	 */
	private List<MystartInfo> refreshed;
	
	/**
	 * Set when a page load starts from a scroll or the footer button and cleared when MoreTask
	 * finishes; only the scroll path checks it.
	 */
	private  boolean  isLoadingMore = false;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; it is used to
     * delay scroll-triggered page loads.
     */
    private final Handler handler;  

	public WaitVerifyFragment(MyStartActivity activity) {
    	this.activity = activity;
    	handler = new Handler();
	  }
	/**
	 * Leaves activity null, so onCreateView casts getActivity() instead; the host must be a
	 * MyStartActivity or that cast throws.
	 */
	public WaitVerifyFragment() {
		handler = new Handler();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_start_list, null);
		if (activity == null) {
			activity = (MyStartActivity) getActivity();
		}
		// Each missing preference reads as "", and the request URL is OaUrl followed by the
		// url_mystart resource.
		Shared = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession","");
		Uid = Shared.getString("UID","");
		weburl = getString(R.string.url_mystart);
		httprequest = new HttpRequest();
		initView(view);
		return view;
	}
    private void initView(View view)
    {
    	layout = (LinearLayout)view.findViewById(R.id.linearLayout1);
    	loadinggif = (ImageView)view.findViewById(R.id.imageView2);
    	nodata_layout = (LinearLayout)view.findViewById(R.id.nodata_layout);
    	// The footer is inflated here but attached only in Getlist, and only when the first page
    	// has at least seven items.
    	moreview = activity.getLayoutInflater().inflate(R.layout.morebar, null);	
 		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);// 浏览更多
		loadingLayout = (RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		mTopImageView = (ImageView)view.findViewById(R.id.btn_backtotop);
		list = new ArrayList<MystartInfo>();	
		adapter = new MyStartAdapter(activity, list);
		// The list's id comes from com.ntko.app.pdf.R, not from the app's own R class.
		mListView = (PullToRefreshListView)view.findViewById(com.ntko.app.pdf.R.id.list);		
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		mListView.setBackToTopView(mTopImageView);
		actualListView = mListView.getRefreshableView();// ListView	
		
		//下拉更新事件监听
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetDataTask().execute();
            }
        });
        
        //浏览更多
        morebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isLoadingMore = true;
				new MoreTask().execute();
			}
        });
        
		// The image's background must be an AnimationDrawable or this cast throws; stop comes
		// before start because start does nothing on an animation that is already running.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		// The listeners set below are in place before this task's onPostExecute can run, since
		// both run on the UI thread.
		new Getlist().execute();
		
		DisplayMetrics dm = new DisplayMetrics();  
		density = getResources().getDisplayMetrics().density;
		
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);//多选模式
    }
	// 异步获取列表数据
	private class Getlist extends AsyncTask<Void, Void, String> {		
			@Override
			protected String doInBackground(Void... param) {
				// Any exception, including a network failure, leaves this null, which toJson1
				// treats as no data.
				String jsonArray = null;
				try {
					// network operations, etc.
					jsonArray = getJSONArray(OaUrl+weburl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return jsonArray;
			}

			// After doInBackground method is completed, process the returned
			// data
			@Override
			protected void onPostExecute(String result) {
				anim.stop();
				layout.setVisibility(View.GONE);			
				try {
					toJson1(result);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					// With 0 items the empty-state layout replaces the list; with 1 to 6 no footer
					// is added, so lastVisibleIndex (at most 5 for 6 items) never equals the count
					// and no further pages load; with 7 or more the footer is added before
					// setAdapter.
					if(list.size() == 0){
						actualListView.setVisibility(View.GONE);
						nodata_layout.setVisibility(LinearLayout.VISIBLE);
						mTopImageView.setVisibility(View.GONE);
					}else if(list.size() < 7){
							adapter = new MyStartAdapter(activity,list);
							actualListView.setAdapter(adapter); 	
					}else{
						actualListView.addFooterView(moreview);					
						actualListView.setFooterDividersEnabled(false);										
						adapter = new MyStartAdapter(activity,list);
						actualListView.setAdapter(adapter);
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}				
				super.onPostExecute(result);
			}
	}
	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			// Ignores taps on rows past the data, such as the footer.
			if (position >= list.size()) {
				return;
			}
			// A flow_id other than "0" opens work_flowview_done and sends the flow_id as the
			// "q_id" extra; "0" opens work_flowview with the detail URL only.
			if(!list.get(position).getFlow_id().equals(("0"))){				
				Intent intent = new Intent(getActivity(), work_flowview_done.class);
				intent.putExtra("q_id", list.get(position).getFlow_id());
				intent.putExtra("detail_url", OaUrl + list.get(position).getDetail_url());
				startActivity(intent);				
			}else{
				Intent intent = new Intent(getActivity(), work_flowview.class);
				intent.putExtra("detail_url", OaUrl + list.get(position).getDetail_url());
				startActivity(intent);	
			}
		}

	}
	// JSON数据解析
	private void toJson(String result) throws JSONException {
		// The end marker removes the scroll listener and the footer's click listener so no more
		// pages are requested; the marker is a JSON string, so the array parse below throws
		// JSONException, which MoreTask catches, and nothing is added.
		if (result.equals("\"NOMOREDATA\"")) {
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}
		JSONArray MyStart;
		JSONObject MyStart_subobject;
		MyStart = new JSONArray(result);
		int len = MyStart.length();
		for (int i = 0; i < len; i++) {
			MystartInfo myStart = new MystartInfo();
			MyStart_subobject = MyStart.getJSONObject(i);
			myStart.setQ_id(MyStart_subobject.getString("q_id"));
			myStart.setTitle(MyStart_subobject.getString("title"));
			myStart.setCheck_user(MyStart_subobject.getString("check_user"));
			myStart.setCheck_user_name(MyStart_subobject
					.getString("check_user_name"));
			myStart.setCreate_time(MyStart_subobject.getString("create_time"));
			myStart.setDetail_url(MyStart_subobject.getString("detail_url"));
			myStart.setSend_time(MyStart_subobject.getString("send_time"));
			myStart.setFlow_id(MyStart_subobject.getString("flow_id"));
			myStart.setType(MyStart_subobject.getString("type"));
			list.add(myStart);
		}
		adapter.notifyDataSetChanged();
	}
	private void toJson1(String result) throws JSONException {
		// A null or "NODATA" result adds nothing, so Getlist shows the empty-state layout.
		if (result != null && !result.equals("\"NODATA\"")) {
			// "IsLost" opens the login screen with a RELOGIN extra and finishes the host activity
			// before any parsing; the list stays empty.
			if(result.equals("IsLost")){
				Intent intent = new Intent();				
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(activity, login.class);
				startActivity(intent);
				activity.finish();				
				return;
			}

			JSONArray MyStart;
			JSONObject MyStart_subobject;
			MyStart = new JSONArray(result);
			int len = MyStart.length();
			for (int i = 0; i < len; i++) {
				MystartInfo myStart = new MystartInfo();
				MyStart_subobject = MyStart.getJSONObject(i);
				myStart.setQ_id(MyStart_subobject.getString("q_id"));
				myStart.setTitle(MyStart_subobject.getString("title"));
				myStart.setCheck_user(MyStart_subobject.getString("check_user"));
				myStart.setCheck_user_name(MyStart_subobject.getString("check_user_name"));
				myStart.setCreate_time(MyStart_subobject.getString("create_time"));
				myStart.setDetail_url(MyStart_subobject.getString("detail_url"));
				myStart.setSend_time(MyStart_subobject.getString("send_time"));
				myStart.setFlow_id(MyStart_subobject.getString("flow_id"));
				myStart.setType(MyStart_subobject.getString("type"));
				list.add(myStart);
			}
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Runs the same refresh as a pull gesture, and onRefreshComplete is called when it ends.
	 */
	public void listViewRefresh() {
		new GetDataTask().execute();
	}
	// 调用接口方法，返回列表的JSON字符串
	public String getJSONArray(String url) throws Exception {
		new LinkedList<>();
		return httprequest.getDataList(url, Psession, "00", Uid);
	}
	// 刷新
	public void getRefresh(String url) throws Exception {
		// Sends the q_id of the top row to the server; with an empty list this throws, GetDataTask
		// prints the error and refreshed stays null, so nothing is merged.
		String latestId = list.get(0).getQ_id();
		String result = httprequest.getDataRefresh(url, Psession, "00", latestId);
		JSONArray MyStart_refresh;
		JSONObject MyStart_refresh_subobject;
		MyStart_refresh = new JSONArray(result);
		newsnum = MyStart_refresh.length();
		// Walks the response from its last element to its first, inserting each at the front of
		// a separate list that GetDataTask places at the top of list on the UI thread.
		List<MystartInfo> fresh = new ArrayList<MystartInfo>();
		// Keeps the response order: for [A,B,C], i=2 gives [C], i=1 gives [B,C], i=0 gives
		// [A,B,C].
		for (int i = newsnum - 1; (i + 1) > 0; i--) {
			MystartInfo myStart = new MystartInfo();
			MyStart_refresh_subobject = MyStart_refresh.getJSONObject(i);
			myStart.setQ_id(MyStart_refresh_subobject.getString("q_id"));
			myStart.setTitle(MyStart_refresh_subobject.getString("title"));
			myStart.setCheck_user(MyStart_refresh_subobject.getString("check_user"));
			myStart.setCheck_user_name(MyStart_refresh_subobject.getString("check_user_name"));
			myStart.setCreate_time(MyStart_refresh_subobject.getString("create_time"));
			myStart.setDetail_url(MyStart_refresh_subobject.getString("detail_url"));			
			myStart.setFlow_id(MyStart_refresh_subobject.getString("flow_id"));
			myStart.setSend_time(MyStart_refresh_subobject.getString("send_time"));
			myStart.setType(MyStart_refresh_subobject.getString("type"));
			fresh.add(0, myStart);
		}
		refreshed = fresh;
	}

	// 下拉刷新
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		  @Override
		  protected String doInBackground(Void... params) {
		   try {
		    getRefresh(OaUrl+weburl);
		   } catch (Exception e) {
		    e.printStackTrace();
		   }
		   return "OK";
		  };
		  @Override
		  protected void onPostExecute(String result) {
		   if (refreshed != null) {
		    // Clearing refreshed after the merge keeps a later failed refresh from inserting the
		    // same items again.
		    list.addAll(0, refreshed);
		    refreshed = null;
		   }
		   adapter.notifyDataSetChanged();   
		      // Call onRefreshComplete when the list has been refreshed.
		      mListView.onRefreshComplete();
		   super.onPostExecute(result);
		  }
	}
	
	// 浏览更多
	class MoreTask extends AsyncTask<Void, Void, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingLayout.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
			}
			@Override
			protected String doInBackground(Void... params) {
				// The current item count is the offset for the next page; with 20 rows it sends
				// "20".
				return httprequest.getDataMore(OaUrl+weburl, Psession,"00", String.valueOf(list.size()));
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Cleared before parsing so that the next idle scroll at the end can start another
				// load.
				isLoadingMore =false; 
				try {
					toJson(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				morebutton.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
	
			}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when the last visible position equals the item count and scrolling has stopped;
		// for example, with 10 items, firstVisibleItem 4 and 7 visible rows give 4+7-1=10.
		if((lastVisibleIndex == adapter.getCount()) && isLoadingMore == false &&(scrollState == SCROLL_STATE_IDLE)){
			// Set right away so that further idle events during the 500 ms delay do not queue more
			// tasks.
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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}
}
