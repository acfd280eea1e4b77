/*
 * Shows the workflow search results for the run id, run name and type passed in the launching
 * Intent. SearchAsync loads the first page with a POST, and further pages load either when the
 * list footer is tapped or when the list is scrolled to its end. Both of those paths go through
 * loadMoreInBackground, which runs getMore on a worker thread. getMore sends the current row count
 * as the offset and posts the parsed rows back through the main-thread Handler into the static
 * mListItems that MyListAdapter draws from. Tapping a row opens one of two detail screens, chosen
 * from the last path segment of that row's detail_url.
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

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshListView;
import com.td.view.work_flowview2;
import com.td.view.work_flowview_done;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

//工作流的查询结果界面
public class work_flow_searchresult extends BaseActivity implements AbsListView.OnScrollListener {
	private TextView title;
	private LinearLayout layout;// 在启动程序时显示正在加载效果用的层
	private LinearLayout datanull;// 当查询数据为空时显示该层
	private RelativeLayout morebutton;
	private View moreview;// 底部
	private TextView moretext;

	/**
	 * Computed in onScroll as a ListView position and compared with the adapter's row count in
	 * onScrollStateChanged to decide when the user has reached the end.
	 */
	private int lastVisibleIndex;// 标识用户所在的位置，以便于监听用户的动作
	private HttpRequest httprequest;
	private AnimationDrawable anim;
	private ImageView loadinggif;// 读取数据时用于显示效果用的动画
	private MyListAdapter adapter;
	private PullToRefreshListView mlistview;
	private ImageView mTopImageView;

	private Handler handler;
	private RelativeLayout loadingLayout;
	private ListView actualListView;// pull下拉刷新的listview

	/**
	 * Static, so every instance of this activity shares one list; SearchAsync replaces it with the
	 * first page, getMore appends to it only through Handler posts, and MyListAdapter reads it
	 * directly on each call.
	 */
	private static LinkedList<Map<String, Object>> mListItems;// 用于存储数据
	private static String phpsessidName;// oa的session名称
	private String weburl;

	/**
	 * Sent as the value of the cookie named by phpsessidName on every POST; an empty string if the
	 * login preferences never stored it.
	 */
	private String Psession;// oa的Session值
	private String Uid;

	private SharedPreferences Shared;
	private String OaUrl;

	private Button imageButton1;
	
	/**
	 * Only the first-page request sends FTYPE; getMore sends just RUN_ID, RUN_NAME and the offset.
	 */
	private String fType;
	private String run_id;
	private String run_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_flowlist);

		title = (TextView) findViewById(R.id.textView1);
		title.setText("查询结果");
		imageButton1 = (Button) findViewById(R.id.imageButton1);
		imageButton1.setVisibility(View.GONE);
		
		// These extras are read once here and reused unchanged by every request this screen makes.
		Intent intent = getIntent();
		run_id=intent.getStringExtra("run_id");
		run_name=intent.getStringExtra("run_name");
		fType=intent.getStringExtra("FTYPE");

		// 数据初始化区域
		Shared=  getSharedPreferences("login", MODE_PRIVATE);
		// Read before SearchAsync is started further down, because every request builds its URL
		// from OaUrl and its cookie from Psession.
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		phpsessidName = getString(R.string.sessid_name);

		// The first page and each further page both post to OaUrl followed by this path; only the
		// form fields differ.
		weburl = getString(R.string.url_work_flow);

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		datanull = (LinearLayout) findViewById(R.id.nodata_layout);

		// Inflated here, but attached to the list only in SearchAsync.onPostExecute, and only when
		// the first page has 10 or more rows.
		moreview = this.getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);

		mlistview = (PullToRefreshListView) findViewById(R.id.work_flowlist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		httprequest = new HttpRequest();
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		// Created on the main thread, so every Runnable posted to it runs there; this lets
		// getMore, running on a worker thread, hand view changes and list updates back safely
		// ordered.
		handler = new Handler();

		mlistview.setBackToTopView(mTopImageView);

		actualListView = mlistview.getRefreshableView();

		// 更多的监听效果区域
		morebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is swapped for the spinner at once so there is feedback during the
				// 2000 ms delay; loadMoreInBackground swaps them back when the load ends.
				loadingLayout.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				// The Handler was created on the UI thread; this runnable starts getMore on a
				// background thread, and the view changes are posted back to the UI thread.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMoreInBackground();
					}
				}, 2000);
			}
		});

		// 初始化app时的正在启动效果的动画效果
		anim = (AnimationDrawable) loadinggif.getBackground();
		// The AnimationDrawable created earlier is replaced by the ImageView's background;
		// stopping it before starting makes it play from its first frame.
		anim.stop();
		anim.start();

		// ------------------程序初始化，首次加载数据------------------------
		new SearchAsync().execute();

		// 注册监听事件区域
		actualListView.setOnItemClickListener(new ClickEvent());// 注册事件监听器
		// Stays registered until getMore sees no more data, which sets it to null so scrolling
		// stops triggering loads.
		actualListView.setOnScrollListener(this);// 注册监听滚动的监听

		// 如果条目被选中，当前item则有选中状态
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * 点击ListView更多时加载更多数据
	 * 
	 * @param url
	 * @throws Exception
	 */
	public void getMore(String url) throws Exception {// 获得更多数据
		// Pages are fetched by offset: CURRITERMS is the number of rows already held, so with 10
		// rows loaded the form sends CURRITERMS=10.
		HttpPost request = new HttpPost(url);
		request.setHeader("Cookie", phpsessidName + "="// 设置发送Httppost请求的Header的session
				+ Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("A", "getMore"));
		params.add(new BasicNameValuePair("RUN_ID", run_id));
		params.add(new BasicNameValuePair("RUN_NAME", run_name));
		params.add(new BasicNameValuePair("CURRITERMS", String
				.valueOf(mListItems.size())));

		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(request);

			BufferedReader buffer = null;
			String result = null;
			StringBuilder str = new StringBuilder();
			// Any status other than 200 skips the body entirely and leaves the list unchanged.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {// 请求成功时

				buffer = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = buffer.readLine();
				while (line != null) { // 获取后面的数据
					str.append(line);
					line = buffer.readLine();
				}

				result = str.toString();
System.out.println("getMore()---------result===="+result);
				// For the quoted marker, the posted Runnable removes both load triggers and shows
				// the all-loaded text. Parsing still runs afterwards; a quoted string is not a
				// JSON array, so new JSONArray throws, the catch below prints it, and nothing is
				// added. For "[]" the loop runs zero times and an empty list is appended.
				if (result.equals("\"NOMOREDATA\"") || result.equals("[]")) {
					/** 如果没有更多数据时，移除Listview的更多点击事件 **/
					handler.post(new Runnable() {
						@Override
						public void run() {
							actualListView.setOnScrollListener(null);
							morebutton.setOnClickListener(null);
							moretext.setText(getString(R.string.all_been_loaded));
							moreview.setFadingEdgeLength(0);
						}
					});
				}
				JSONArray workflowArray = new JSONArray(result);
				int ArraySize = workflowArray.length();
				JSONObject JSONobj;
				// Rows are gathered in this local list and appended only on the main thread,
				// because the adapter reads mListItems while drawing.
				final List<Map<String, Object>> more = new ArrayList<Map<String, Object>>();

				for (int i = 0; i < ArraySize; i++) {
					JSONobj = workflowArray.getJSONObject(i);

					// getString throws if any of the five keys is missing, which abandons the
					// whole page: nothing from it is added, since the append is posted only after
					// the loop finishes.
					String q_id = JSONobj.getString("q_id");
					String process_name = JSONobj.getString("process_name");
					String create_time = JSONobj.getString("create_time");
					String create_user = JSONobj.getString("create_user");
					String detail_url = JSONobj.getString("detail_url");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("process_name", process_name);
					map.put("create_user", create_user);
					map.put("create_time", create_time);
					map.put("detail_url", detail_url);

					more.add(map);
				}

				// Posted before loadMoreInBackground posts its reset Runnable from the same
				// thread, so the Handler runs this append first and the later notifyDataSetChanged
				// sees the new rows.
				handler.post(new Runnable() {
					@Override
					public void run() {
						mListItems.addAll(more);
						adapter.notifyDataSetChanged();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, closing the connections of the client created for
			// this one call.
			httpClient.getConnectionManager().shutdown();
		}

	}

	// 用于获取数据的方法
	private LinkedList<Map<String, Object>> getJSONArray(String url)
			throws Exception {// 获得数据
		// Builds the same five-key row maps from HttpRequest.getDataList instead of a direct POST;
		// a response equal to the quoted NODATA marker yields an empty list rather than a parse
		// error.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>(); // 初始化

		// 调用HttpRequest类的getDataList方法，得到返回值
		String result = httprequest.getDataList(url, Psession, "index", Uid);

		if (!result.equals("\"NODATA\"")) {// 当不等于空时
			JSONArray work_flowArray = new JSONArray(result); // 加载进JSONArray
			int ArraySize = work_flowArray.length();
			JSONObject JSONobj;

			for (int i = 0; i < ArraySize; i++) {
				JSONobj = work_flowArray.getJSONObject(i);

				String q_id = JSONobj.getString("q_id");
				String process_name = JSONobj.getString("process_name");
				String create_time = JSONobj.getString("create_time");
				String create_user = JSONobj.getString("create_user");
				String detail_url = JSONobj.getString("detail_url");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("process_name", process_name);
				map.put("create_user", create_user);
				map.put("create_time", create_time);
				map.put("detail_url", detail_url);

				list.add(map);
			}
		}

		return list; // 创建数据，存入list中
	}

	/**
	 * Fetches the first page for SearchAsync with no offset field. Errors and non-200 responses
	 * are printed and swallowed, so the caller gets an empty list and onPostExecute shows the
	 * no-data layer. Unlike getMore, rows are added one by one, so a bad row midway keeps every
	 * row parsed before it.
	 */
	public LinkedList<Map<String, Object>> getSearchResultList(String start_pos) throws Exception {
		LinkedList<Map<String, Object>> list=new LinkedList<Map<String, Object>>();
		

		HttpPost request = new HttpPost(OaUrl+weburl);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("RUN_ID", run_id));
		params.add(new BasicNameValuePair("RUN_NAME", run_name));
		params.add(new BasicNameValuePair("FTYPE", fType));

		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(request);

			BufferedReader buffer = null;
			String result = null;
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String line = buffer.readLine();
				while (line != null) {
					str.append(line);
					line = buffer.readLine();
				}
				
				result = str.toString();
System.out.println("getSearchResultList------result======"+result);			
				JSONArray workflowArray = new JSONArray(result);
				int ArraySize = workflowArray.length();
				JSONObject JSONobj;

				for (int i = 0; i < ArraySize; i++) {
					JSONobj = workflowArray.getJSONObject(i);

					String q_id = JSONobj.getString("q_id");
					String process_name = JSONobj.getString("process_name");
					String create_time = JSONobj.getString("create_time");
					String create_user = JSONobj.getString("create_user");
					String detail_url = JSONobj.getString("detail_url");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("process_name", process_name);
					map.put("create_user", create_user);
					map.put("create_time", create_time);
					map.put("detail_url", detail_url);

					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return list;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {// 整个滚动时间段，时刻变化
		// Last visible position: a first position of 5 with 6 items visible gives 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {// 当滚动时触发变化

		// Passes only when the list has come to rest and the last visible position equals the
		// adapter's row count; with 10 rows that means position 10, one past the last row index 9.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE// 当滚动结束，并且是最后一行时触发变化
				&& lastVisibleIndex == adapter.getCount()) {
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);

			// A shorter delay than the footer tap; both paths end in loadMoreInBackground, whose
			// flag drops any second request made while one is still running.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMoreInBackground();
				}
			}, 1000);

		}

	}

	/**
	 * Read and written only on the main thread, since loadMoreInBackground is always called from
	 * Handler posts and the reset is posted back to the same Handler.
	 */
	private boolean isLoadingMore = false;

	private void loadMoreInBackground() {
		// One page at a time: a second load would send the same CURRITERMS and add its rows twice.
		if (isLoadingMore) return;
		isLoadingMore = true;
		// The worker thread does only the network call; every view or list change it causes goes
		// through the Handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getMore(OaUrl + weburl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posted whether getMore succeeded, threw or found no more data, so the flag
				// always clears and the spinner is hidden. In the no-more-data case the button
				// becomes visible again but no longer has a click listener.
				handler.post(new Runnable() {
					@Override
					public void run() {
						isLoadingMore = false;
						morebutton.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	// 点击返回按钮
	public void OnBackToMain(View v) {
		finish();
	}

	/**
	 * Reads the static mListItems on every call, so that list must change only on the main thread
	 * and be followed by notifyDataSetChanged.
	 */
	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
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
			// A fresh row is inflated for every position and convertView is ignored. ClickEvent
			// reads q_id and detail_url back from this row's TextViews, so those views must keep
			// their ids and be filled here.
			View view = inflater.inflate(R.layout.work_flowitem2, null);

			TextView create_userText = (TextView) view
					.findViewById(R.id.create_userText); // 创建人
			TextView process_nameText = (TextView) view
					.findViewById(R.id.process_nameText); // 流程名称
			TextView create_timeText = (TextView) view
					.findViewById(R.id.create_timeText); // 创建时间
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText); // 编号
			TextView detail_urlText = (TextView) view
					.findViewById(R.id.detail_urlText);

			// 初始化，并将数据显示到界面上
			create_userText.setText((String) mListItems.get(position).get(
					"create_user"));
			process_nameText.setText((String) mListItems.get(position).get(
					"process_name"));
			create_timeText.setText((String) mListItems.get(position).get(
					"create_time"));
			q_idText.setText((String) mListItems.get(position).get("q_id"));
			detail_urlText.setText((String) mListItems.get(position).get(
					"detail_url"));

			return view;
		}
	}

	private class ClickEvent implements AdapterView.OnItemClickListener {

		//当ListView中的item被点击的时候，触发的事件
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer is a list item too, so tapping it also reaches this listener; returning
			// early leaves loading to the footer button's own listener.
			if (view == moreview) {
				return;
			}
			TextView detail_urlText = (TextView) view
					.findViewById(R.id.detail_urlText); // 获得数据url对象
			final String detail_url = (String) detail_urlText.getText(); // 得到数据
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			final String q_id = (String) q_idText.getText(); // 得到数据
			//得到start_flow还是index
			String type=detail_url.substring(detail_url.lastIndexOf("/")+1);
System.out.println("ClickEvent-------type==="+type);
			//得到要访问的域名地址
			String host_url=httprequest.getDetailAddress(OaUrl);
			String url=host_url+detail_url;
			
			Intent intent = null;
			if(type.equals("index"))
			{
				intent = new Intent(work_flow_searchresult.this,
						work_flowview2.class);
			}else{
				intent = new Intent(work_flow_searchresult.this,
						work_flowview_done.class);
			}
			intent.putExtra("detail_url", url);
			intent.putExtra("q_id", q_id);
			startActivity(intent);
		}
	}

	private class SearchAsync extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try {
System.out.println("run_id===="+run_id+",run_name===="+run_name);
				// Assigns the shared static list directly, replacing rows left by any earlier
				// search; getSearchResultList catches its own errors and returns a list even on
				// failure.
				mListItems = getSearchResultList("0");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// Runs on the main thread once the first page is in; the loading layer is hidden
			// whatever the outcome.
			anim.stop();
			layout.setVisibility(View.GONE);

			try {
				// An empty result hides the list and the back-to-top button and shows the no-data
				// layer instead.
				if (mListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					datanull.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				} else {
					// With fewer than 10 rows no footer is attached, so there is no button for
					// loading more.
					if (mListItems.size() < 10) {
						adapter = new MyListAdapter(getApplicationContext());
						actualListView.setAdapter(adapter);
					} else {
						// The footer is added before setAdapter, the order that older Android
						// versions require for header and footer views.
						actualListView.addFooterView(moreview);
						actualListView.setFooterDividersEnabled(false);

						adapter = new MyListAdapter(getApplicationContext());
						actualListView.setAdapter(adapter);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}

	}

}
