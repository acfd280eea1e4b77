/*
 * Lists records fetched from the server, with pull-to-refresh and paged loading of more rows. The
 * server URL is OaUrl plus a string resource, and the session values come from the "login"
 * preferences. Getlist loads the first page into the static mListItems and picks the layout:
 * no-data panel, plain list, or list with a "more" footer. Pull-to-refresh and resume run
 * GetDataTask, which swaps in a fresh list. The more button or a scroll to the end schedules
 * loadMore after 2 s; loadMore sends the current row count as the offset and appends the rows on
 * the UI thread. Tapping a row opens a detail screen with the host address plus the row's
 * detail_url and its q_id. onPause marks the list stale so onResume reloads it.
 */
package com.zalrofen.accidentreatment;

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
import com.td.list.new_workflow_list;
import com.td.view.work_flowview2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pass_Audit extends BaseActivity implements AbsListView.OnScrollListener {
	private RelativeLayout morebutton;
	private ListView actualListView;
	private PullToRefreshListView mlistview;
	private HttpRequest httprequest;
	private MyListAdapter adapter;
	/**
	 * Static, so it outlives the activity. MyListAdapter reads it directly, which means replacing
	 * this reference and calling notifyDataSetChanged is enough to show new rows.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private Handler handler;
	private ImageView mTopImageView;
	/**
	 * Read once in onCreate; missing keys become empty strings.
	 */
	private String OaUrl, Psession , Uid;
	private String weburl;
	private TextView moretext;
	private RelativeLayout loadingLayout;
	private View moreview;
	private View.OnClickListener moreListener;
	/**
	 * True while a page request is in flight; cleared on the UI thread when the reply arrives.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Kept current by onScroll and compared with the adapter count in onScrollStateChanged.
	 */
	private int lastVisibleIndex;
	private SharedPreferences Shared;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private LinearLayout nodata_layout;
	/**
	 * Set in onPause and cleared in onResume after it triggers a reload.
	 */
	private Boolean isListChange = false;
	/**
	 * Screen density, used to turn the toast's 50 dp offset into pixels.
	 */
	private float density;
	private LinearLayout layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.work_flowlist);


		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession","");
		Uid=Shared.getString("UID","");
		weburl = getString(R.string.url_accident_list);

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);

		// 获取moreBarView的引用
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		// The morebar view is inflated without a parent; it becomes a list footer only if the
		// first load has 7 or more rows.
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);

		mlistview = (PullToRefreshListView) findViewById(R.id.work_flowlist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		httprequest = new HttpRequest();
		anim= new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler();
		mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView();

		// 刷新列表监听事件
		mlistview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new GetDataTask().execute();
					}
				});

		// 加载更多
		moreListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				// Runs 2000 ms later on the thread that created handler. The request itself runs on
				// a worker thread (loadMore).
				handler.postDelayed(new Runnable() {// 延时获取更多的动作
							@Override
							public void run() {
								loadMore();
							}
						}, 2000);
			}
		};
		morebutton.setOnClickListener(moreListener);
		// Replaces the placeholder with the image's own animation; stop followed by start restarts
		// it from the first frame.
		anim= (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		// First load. adapter stays null until this task's onPostExecute.
		new Getlist().execute();
		
		DisplayMetrics dm = new DisplayMetrics();
		density  = getResources().getDisplayMetrics().density;  

		actualListView.setOnItemClickListener(new ClickEvent());

		actualListView.setOnScrollListener(this);

		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	}

	public LinkedList<Map<String, Object>> getJSONArray(String url)
			throws Exception {
		// Blocking network call, so it must run off the UI thread; it is called only from the
		// tasks' doInBackground.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String result = httprequest.getDataList(url, Psession,"index",Uid);
		// The quoted "NODATA" reply yields an empty list. "IsLost" opens login with RELOGIN=isLost,
		// finishes and yields an empty list too.
		if (!result.equals("\"NODATA\"")) {
			if (result.equals("IsLost")) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(Pass_Audit.this, login.class);
				startActivity(intent);
				finish();
				return list;
			}
			// Expects a JSON array of objects, each with all five keys. A missing key throws, and
			// the whole call fails with no partial list; "[]" yields an empty list.
			JSONArray work_flowArray = new JSONArray(result);
			int length = work_flowArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = work_flowArray.getJSONObject(i);
				String q_id = item.getString("q_id");
				String process_name = item.getString("process_name");
				String create_time = item.getString("create_time");
				String create_user = item.getString("create_user");
				String detail_url =item.getString("detail_url");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("process_name", process_name);
				map.put("create_user", create_user);
				map.put("create_time", create_time);
				map.put("detail_url", detail_url);
				list.add(map);
			}
		}
		return list;
	}

	// 下拉刷新
	public void getRefresh(String url) throws Exception {
		// The newest id is the first row's q_id, so this needs at least one row.
		String LATEST_ID = (String) mListItems.get(0).get("q_id");
		String result = httprequest.getDataRefresh(url, Psession, "index" , LATEST_ID);
		JSONArray work_flowArray = new JSONArray(result);
		// Walks the reply from the end and pushes each row to the front, which keeps the server's
		// order at the top: [A, B] adds B, then A, giving A, B, then the old rows.
		for (int i = work_flowArray.length() - 1; i + 1 > 0; i--) {
			JSONObject item = work_flowArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String process_name = item.getString("process_name");
			String create_time = item.getString("create_time");
			String create_user = item.getString("create_user");
			String detail_url =item.getString("detail_url");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("process_name", process_name);
			map.put("create_user", create_user);
			map.put("create_time", create_time);
			map.put("detail_url", detail_url);
			mListItems.addFirst(map);
		}
	}

	// Runs one page load on a worker thread. The rows are applied and the more button comes back
	// on the UI thread, whether or not the load threw.
	private void loadMore() {
		// One page at a time: a second load would send the same offset and add its rows twice.
		if (isLoadingMore) return;
		isLoadingMore = true;
		// Offset captured on the UI thread before the worker starts; with 20 rows shown, "20" is
		// sent.
		final String count = String.valueOf(mListItems.size());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = httprequest.getDataMore(OaUrl + weburl, Psession, "index", count);
				// handler was created on the main thread in onCreate, so the result is applied
				// there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						isLoadingMore = false;
						try {
							applyMore(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						morebutton.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	// 加载更多
	private void applyMore(String result) throws Exception {
		// The quoted end marker detaches the scroll listener and the more button's click handler
		// and shows the all-loaded text; GetDataTask reattaches them.
		if (result.equals("\"NOMOREDATA\"")) {
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}
		// Rows are appended at the end in server order.
		JSONArray work_flowArray = new JSONArray(result);
		int length = work_flowArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = work_flowArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String process_name = item.getString("process_name");
			String create_time = item.getString("create_time");
			String create_user = item.getString("create_user");
			String detail_url =item.getString("detail_url");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("process_name", process_name);
			map.put("create_user", create_user);
			map.put("create_time", create_time);
			map.put("detail_url", detail_url);
			mListItems.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	/*
	 * 由InputStream得到byte[]
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		// Copies in 1024-byte chunks until read returns -1, closes both streams, and returns every
		// byte read.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();
		return bout.toByteArray();
	}

	/**
	 * Backed directly by the static mListItems, so the count always follows whichever list is
	 * current.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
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
		public View getView(final int position,  View convertView,
				ViewGroup parent) {
			// Each call inflates a new row view.
			View view = inflater.inflate(R.layout.work_flowitem2, null);

			TextView create_userText = (TextView) view
					.findViewById(R.id.create_userText);
			TextView process_nameText = (TextView) view
					.findViewById(R.id.process_nameText);
			TextView create_timeText = (TextView) view
					.findViewById(R.id.create_timeText);
			// q_id and detail_url are stored in the row's own text views; ClickEvent reads them
			// back from there.
			TextView q_idText = (TextView)view.findViewById(R.id.q_idText);
			TextView detail_urlText = (TextView)view.findViewById(R.id.detail_urlText);
			create_userText.setText((String) mListItems.get(position)
					.get("create_user"));
			process_nameText.setText((String) mListItems.get(position).get(
					"process_name"));
			create_timeText.setText((String) mListItems.get(position).get(
					"create_time"));
			q_idText.setText((String) mListItems.get(position).get(
					"q_id"));
			detail_urlText.setText((String) mListItems.get(position).get(
					"detail_url"));

			return view;
		}

	}

	/**
	 * Full reload, used by pull-to-refresh and by onResume when rows were showing.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		private LinkedList<Map<String, Object>> fetched;

		@Override
		protected String doInBackground(Void... params) {
			try {
				// The rows are fetched into a new list, which onPostExecute swaps in on the main
				// thread. If the fetch throws, fetched stays null and the current rows are kept.
				fetched = getJSONArray(OaUrl + weburl);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always "OK". A failure leaves fetched null.
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			if (fetched != null) {
				mListItems = fetched;
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Restores the load-more wiring and text that the end marker removed.
			morebutton.setOnClickListener(moreListener);
			moretext.setText(R.string.lookmorecontent);
			actualListView.setOnScrollListener(Pass_Audit.this);
			
			// Ends the pull-to-refresh animation whether or not the fetch succeeded.
			mlistview.onRefreshComplete();
			
			if (fetched != null) {
				// The "refresh done" toast appears only after a successful fetch.
				showtoast();
			}
			// A reload that returns no rows switches to the no-data panel, and onResume then takes
			// the Getlist path.
			if (mListItems.size() == 0) {
				actualListView.setVisibility(View.GONE);
				nodata_layout.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}
	}

	private class Getlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try {
				// On failure the list is emptied, so onPostExecute shows the no-data panel and
				// the next resume loads again.
				mListItems = getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
				mListItems = new LinkedList<Map<String, Object>>();
			}
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			try {
				// Chooses the layout from the first page's size: 0 rows shows the no-data panel,
				// 1–6 rows a plain list, and 7 or more rows adds the more footer (6 rows gets no
				// footer, 7 does).
				if (mListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				} else if (mListItems.size() < 7) {
					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
				} else {
					// The footer is added before setAdapter, which older Android versions require
					// for addFooterView.
					actualListView.addFooterView(moreview);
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

	/**
	 * Builds the detail address from the row's text views rather than from mListItems, prefixing
	 * detail_url with the host that httprequest derives from OaUrl.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		
			TextView detail_urlText = (TextView) view
					.findViewById(R.id.detail_urlText);
			
			TextView q_idText = (TextView)view.findViewById(R.id.q_idText);
			
			String q_id = (String) q_idText.getText();		
			String detail_url = (String) detail_urlText.getText();
			String host_url=httprequest.getDetailAddress(OaUrl);
			detail_url =host_url+detail_url;
			Intent intent = new Intent(Pass_Audit.this,
					work_flowview2.class);
			
			intent.putExtra("detail_url", detail_url);
			intent.putExtra("q_id",q_id);
			startActivity(intent);
		}

	}
	
	public void OnBackToMain(View v) {
	      finish();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible row, counting header and footer views; for example, first 10
		// with 8 visible gives 17.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// On any scroll-state change, if the last visible index equals the adapter's row count
		// (say 20 rows and index 20), this shows the loading panel and schedules loadMore in 2000
		// ms, the same as the more button does.
		if (lastVisibleIndex == adapter.getCount()) {
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
			handler.postDelayed(new Runnable() {// 延时获取更多的动作
						@Override
						public void run() {
							loadMore();
						}
					}, 2000);
		}
	}
	
	/**
	 * Opens the new-record list screen.
	 */
	public void NewWork(View v) {
		Intent intent = new Intent(this,
				new_workflow_list.class);
		startActivity(intent);
	}
	
	public void showtoast() {		
		
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
		
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView)toastRoot.findViewById(R.id.toastinfo);
		tv.setText("刷新完毕");  
		tv.setTextColor(Color.WHITE);  		
		// Pinned to the top at full width, 50 dp down; at density 2.0 that is 100 px.
		toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int) (50 *density));
		toast.show();
	}


	@Override
	protected void onPause() {
		super.onPause();
		isListChange = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isListChange) {
			// When the no-data panel is showing, the list is made visible again and Getlist reruns
			// so the layout choice is redone; otherwise GetDataTask replaces the rows in place.
			if (nodata_layout.getVisibility() == View.VISIBLE) {
				nodata_layout.setVisibility(View.GONE);
				actualListView.setVisibility(View.VISIBLE);

				//开启一个子线程获取更新
				new Getlist().execute();
			} else {

				//开启一个子线程获取更新
				new GetDataTask().execute();
			}
			isListChange = false;
		}

	}


}
