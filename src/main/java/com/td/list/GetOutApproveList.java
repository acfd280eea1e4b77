/*
 * Shows a scrollable list of out-of-office approval items that the server returns as JSON, from a
 * URL built from the stored OaUrl plus a string resource. At start, Getlist fetches the first page
 * in the background and hands it to the UI thread. That step shows an empty view, a plain list, or
 * a list with a "more" footer when there are 7 or more rows. Pulling down runs GetDataTask, which
 * inserts rows newer than the top row's id and then toasts how many arrived. Scrolling to the
 * footer or tapping it runs MoreTask, which appends the next page until the server answers
 * NOMOREDATA. All tasks share mListItems with the adapter, and tapping a row opens its detail
 * page.
 */
package com.td.list;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.td.model.OutApproveInfo;
import com.td.ui.adapter.GetOutApproveAdapter;
import com.td.view.work_flowview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOutApproveList  extends BaseActivity implements AbsListView.OnScrollListener{
	private ListView actualListView;
		/**
		 * Static, and replaced with a new list in every onCreate. The adapter holds this same list
		 * object, so rows are changed on the UI thread and then followed by notifyDataSetChanged.
		 */
		private static List<OutApproveInfo>mListItems;
		private GetOutApproveAdapter adapter;	
		private PullToRefreshListView mlistview;
		private View moreview;
		private RelativeLayout loadingLayout,morebutton;
		private LinearLayout nodata_layout,layout;
		private ImageView loadinggif,mTopImageView;
		private TextView titleText;
		private AnimationDrawable anim;
		private HttpRequest httprequest;
		/**
		 * Stops a second MoreTask from starting while one runs. Scrolling or the button sets it to
		 * true, and MoreTask.onPostExecute sets it back to false.
		 */
		private boolean isLoadingMore = false;
		/**
		 * List position of the last visible row, which counts the footer. With 10 items plus the
		 * footer at position 10, it equals adapter.getCount() of 10 exactly when the footer shows.
		 */
		private int lastVisibleIndex;
		private String OaUrl,Psession,weburl,Uid;
		private SharedPreferences Shared;
		/**
		 * Row count from the last refresh. showtoast reads it and resets it to 0.
		 */
		private static int newsnum;
		private Handler handler;
		private float density;
		private TextView moretext;

	 
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.outapprovelist);
			// Missing preferences give empty strings, so the request URL is then just the resource
			// path.
			Shared = getSharedPreferences("login", MODE_PRIVATE);
			OaUrl = Shared.getString("OaUrl", "");
			Psession = Shared.getString("Psession", "");
			Uid = Shared.getString("UID", "");
			weburl = getString(R.string.url_getoutapprove);
			titleText=(TextView)findViewById(R.id.titleView);
			titleText.setText(getIntent().getStringExtra("title"));
			layout = (LinearLayout)findViewById(R.id.linearLayout1);
			loadinggif = (ImageView)findViewById(R.id.imageView2);
			nodata_layout = (LinearLayout)findViewById(R.id.nodata_layout);
			// Inflated here, but Getlist attaches it as a footer only when the first page has at
			// least 7 rows.
			moreview=getLayoutInflater().inflate(R.layout.morebar, null);
			morebutton = (RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
			loadingLayout=(RelativeLayout)moreview.findViewById(R.id.relativeLayout1);
			moretext = (TextView)moreview.findViewById(R.id.textView1);
			mlistview = (PullToRefreshListView) findViewById(R.id.documentlist);
			mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
			httprequest = new HttpRequest();
			anim=new AnimationDrawable();
	    	loadinggif.setVisibility(View.VISIBLE);
	    	handler = new Handler();
	    	mlistview.setBackToTopView(mTopImageView);//设置按钮
			//回顶部	
	    	
			actualListView = mlistview.getRefreshableView();
			mListItems = new ArrayList<OutApproveInfo>();
			adapter = new GetOutApproveAdapter(GetOutApproveList.this, mListItems);
			actualListView.setAdapter(adapter);
			//下拉刷新
			mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {
					new GetDataTask().execute();
				}
			   
			});
			//加载更多
			morebutton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		isLoadingMore = true;
	        		new MoreTask().execute();
	            }    
	        });
			//Start gif animation
	    	// The background must be an AnimationDrawable in the layout or this cast fails.
	    	// Stopping before starting makes it replay from the first frame.
	    	anim=(AnimationDrawable)loadinggif.getBackground();
	    	anim.stop();
	    	anim.start();
	    	// Loads the first page. Getlist.onPostExecute stops the animation and hides the
	    	// loading layout.
	    	new Getlist().execute();
	    	DisplayMetrics dm=new DisplayMetrics();
	    	// Used to turn the toast's 50 dp offset into pixels.
	    	density=getResources().getDisplayMetrics().density;
	    	actualListView.setOnItemClickListener(new ClickEvent());// 点击
			actualListView.setOnScrollListener(this);
			actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	//TOAST
		public void showtoast() {
			LayoutInflater inflater=getLayoutInflater();
			View toastRoot = inflater.inflate(R.layout.toast, null);
	        Toast toast=new Toast(getApplicationContext());
	        toast.setView(toastRoot);
	        TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
	        // With newsnum 3 the toast reads "3外出审批"; with 0 it shows the no-approvals text. At
	        // density 2.0 the y offset is 100 px.
	        if (newsnum==0) {
	        	String no_newemail="无外出审批";
	        tv.setText(no_newemail);
	        tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50*density));
	        toast.show();
	        } else {
	        String item_newemail="外出审批";
	        String strpop=String.valueOf(newsnum)+item_newemail;
	        tv.setText(strpop); 
	        tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50*density));
	        toast.show();
	        }
	        // Reset so the next toast reflects only the next refresh.
	        newsnum = 0;   
	    }
		//提取新消息
		public void getRefresh(String path) throws Exception {
			// Needs at least one row. On an empty list get(0) throws, GetDataTask catches it, and
			// nothing is added.
			String LATEST_ID=mListItems.get(0).getQ_id();
			String result = httprequest.getDataRefresh(path,Psession,"email",LATEST_ID);
			JSONArray approveArray = new JSONArray(result);
			newsnum=approveArray.length();
			// Walks from the last element to the first and inserts each at the top, so the block
			// keeps the server's order. For [a,b,c]: insert c, then b, then a, giving a,b,c above
			// the old items. They go into mListItems on the UI thread.
			final List<OutApproveInfo> fresh = new ArrayList<OutApproveInfo>();
			for(int i=newsnum-1;i+1>0;i--){
				JSONObject item = approveArray.getJSONObject(i); 
				OutApproveInfo info=new OutApproveInfo();
				info.setQ_id(item.getString("q_id"));
				info.setCheck_user(item.getString("check_user"));
				info.setCheck_user_name(item.getString("check_user_name"));
				info.setDetail_url(item.getString("detail_url"));
				info.setSend_time(item.getString("send_time"));
				info.setTitle(item.getString("title"));
				info.setType(item.getString("type"));
				info.setCreate_time(item.getString("create_time"));
				fresh.add(0,info);
			} 
			// The handler was created on the UI thread in onCreate, so the insert runs there while
			// getRefresh itself runs in doInBackground.
			handler.post(new Runnable() {
				public void run() {
					mListItems.addAll(0, fresh);
					adapter.notifyDataSetChanged();
				}
			});
		}
		
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState){
					// 滑动停止并且ListView的最后一项可见
					if (lastVisibleIndex == adapter.getCount()
							&& !isLoadingMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// Set before the delay so idle events during the 500 ms wait don't queue
						// extra loads.
						isLoadingMore = true;
						handler.postDelayed(new Runnable() {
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
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
				}


				class MoreTask extends AsyncTask<Void, Void, String> {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Swaps the footer's button for its loading view until the response is
						// handled.
						loadingLayout.setVisibility(View.VISIBLE);
						morebutton.setVisibility(View.GONE);
					}
					@Override
					protected String doInBackground(Void... params) {
						String url= OaUrl+weburl;
						// The current row count goes to the server as the offset. With 20 rows
						// loaded it sends "20".
						String limit=String.valueOf(mListItems.size());
						return httprequest.getDataMore(url,Psession,"email",limit);
					}
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						// Cleared before parsing, so a later scroll can load again even if parsing
						// fails.
						isLoadingMore = false;
						try {
							toJson(result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs even after a JSONException, so the footer always returns from its
						// loading state.
						morebutton.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
				}
				private void toJson(String result) throws JSONException 
				{
					// Compares against the sentinel with its quotes. On a match it removes the
					// scroll listener and button handler and sets the "all loaded" text, so no
					// further loads start.
					if (result.equals("\"NOMOREDATA\""))
			        {
						actualListView.setOnScrollListener(null);
						morebutton.setOnClickListener(null);
						moretext.setText(R.string.all_been_loaded);
						moreview.setFadingEdgeLength(0);
			        }
					  // For the sentinel, this parse throws JSONException, which MoreTask catches.
					  // A missing key in any item also throws, which leaves earlier items of the
					  // array already appended.
					  JSONArray approveArray = new JSONArray(result);
					  int length= approveArray.length();
				      for(int i=0;i<length;i++){
				       JSONObject item = approveArray.getJSONObject(i); 
				       OutApproveInfo info=new OutApproveInfo();
				       info.setQ_id(item.getString("q_id"));
				       info.setCheck_user(item.getString("check_user"));
				       info.setCheck_user_name(item.getString("check_user_name"));
				       info.setDetail_url(item.getString("detail_url"));
				       info.setSend_time(item.getString("send_time"));
				       info.setTitle(item.getString("title"));
				       info.setType(item.getString("type"));
				       info.setCreate_time(item.getString("create_time"));
				       mListItems.add(info);
			}
					  adapter.notifyDataSetChanged();
		}
		public List<OutApproveInfo> getJSONArray(String path) throws Exception {
			List<OutApproveInfo> list=new ArrayList<OutApproveInfo>();
			String result = httprequest.getDataList(path,Psession,"email",Uid);
			// "NODATA" yields an empty list, so Getlist shows the no-data view.
			if (!result.equals("\"NODATA\"")) 
			{   if (result.equals("IsLost")){
				Intent intent=new Intent();
	            intent.putExtra("RELOGIN", "isLost");
	            intent.setClass(GetOutApproveList.this, login.class);
	            startActivity(intent);
	            GetOutApproveList.this.finish();
	            return list; }
				JSONArray approveArray = new JSONArray(result);
				int length= approveArray.length();
				// Builds a separate list rather than touching mListItems, because this runs in a
				// background thread.
				for(int i=0;i<length;i++){
				JSONObject item = approveArray.getJSONObject(i); 
				OutApproveInfo info=new OutApproveInfo();
				info.setQ_id(item.getString("q_id"));
				info.setCheck_user(item.getString("check_user"));
				info.setCheck_user_name(item.getString("check_user_name"));
				info.setDetail_url(item.getString("detail_url"));
				info.setSend_time(item.getString("send_time"));
				info.setTitle(item.getString("title"));
				info.setType(item.getString("type"));
				info.setCreate_time(item.getString("create_time"));
				list.add(info);
			}
			}
			return list;
		}
		//Backtomain
		public void OnBackToMain(View view){
			finish();
	    }
		//Task
		private class GetDataTask extends AsyncTask<Void, Void, String> {
			@Override
			protected String doInBackground(Void... params) {
				try {
					String url= OaUrl+weburl;
					getRefresh(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Always returns "OK" with errors only printed, so onPostExecute always ends the
				// refresh and shows the toast.
				return "OK";
			}

			@Override
			protected void onPostExecute(String result) {
				adapter.notifyDataSetChanged();
				// Resets the pull-to-refresh header after the new rows are shown.
				mlistview.onRefreshComplete();
				showtoast();
				super.onPostExecute(result);
			}
		}
		//提取列表
				private class Getlist extends AsyncTask<Void, Void,List<OutApproveInfo>>{
					@Override
					protected List<OutApproveInfo> doInBackground(Void... param) {
						try {
							String url= OaUrl+weburl;
							return getJSONArray(url);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Any failure gives an empty list, which leads to the no-data view.
						return new ArrayList<OutApproveInfo>();
					}
					@Override
			        protected void onPostExecute(final List<OutApproveInfo> result) {
			    		// The rows join the adapter's list here, on the UI thread
			    		mListItems.addAll(result);
			    		anim.stop();
			    		layout.setVisibility(View.GONE);
			    		try {
			    		// Zero rows show the no-data view, 1 to 6 rows a list without a footer,
			    		// and 7 or more rows the list with the footer.
			    		if (mListItems.size()==0)
			    		{
			    			actualListView.setVisibility(View.GONE);
			    		  nodata_layout.setVisibility(View.VISIBLE);
			    		  mTopImageView.setVisibility(View.GONE);
			    		}else if(mListItems.size()<7)
						{	
			    			actualListView.setAdapter(adapter);
			    			adapter.notifyDataSetChanged();
						}
						else {
							actualListView.addFooterView(moreview);
							actualListView.setFooterDividersEnabled(false);
							// The adapter is set again after addFooterView, since older Android
							// versions only honor a footer added before setAdapter.
							actualListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			        	super.onPostExecute(result);
			        }
		   }
		//Load Detail
		private class ClickEvent implements AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The more row past the last request opens nothing.
				if (view == moreview) {
					return;
				}
				Intent intent=new Intent(GetOutApproveList.this,work_flowview.class);
				// The stored detail_url is relative and is prefixed with OaUrl. The position is
				// used directly as the index into mListItems.
				intent.putExtra("detail_url", OaUrl+mListItems.get(position).getDetail_url());
			    startActivity(intent);
			}
		}
}
