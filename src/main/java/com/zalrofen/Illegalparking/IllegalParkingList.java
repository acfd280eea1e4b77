/*
 * Shows a paged list of illegal-parking records fetched from the server with the login session
 * saved in the "login" preferences. onCreate builds the views and starts Getlist, which fills the
 * static mListItems; MyListAdapter reads that list directly, so every loader changes it and then
 * notifies the adapter. Further pages are appended by loadMore, started from the footer button or
 * by scrolling to the footer. Coming back after onPause reloads the list, a "send_ok" broadcast
 * closes the screen, and tapping a row opens the detail screen with that row's id.
 */
package com.zalrofen.Illegalparking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Button;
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
import com.td.lib.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own ListView's scrolling so that reaching the footer loads the next page.
 */
public class IllegalParkingList extends BaseActivity implements
		AbsListView.OnScrollListener {
	
	String the_no = "";
	String id  = "";
	private PullToRefreshListView mlistview;
	/**
	 * Static, so it is shared by every instance of this screen. Each row is a map holding "id",
	 * "the_no", "illegal_location" and "illegal_time" as strings.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private MyListAdapter adapter;
	private RelativeLayout morebutton, loadingLayout;
	private LinearLayout layout; // 盛放progressbar的容器
	private ImageView loadinggif; // progressbar图标
	private AnimationDrawable anim;
	private ListView actualListView;
	/**
	 * Set by onScroll and read by onScrollStateChanged to tell whether the footer row is on
	 * screen.
	 */
	private int lastVisibleIndex;
	private View moreview;
	private View.OnClickListener moreListener;
	private TextView moretext;
	/**
	 * Screen density, used to turn the toast's 50 dp offset into pixels.
	 */
	private float density;
	private ImageView mTopImageView;
	private TextView title;
	private HttpRequest httprequest;
	private String OaUrl, weburl;
	private LinearLayout nodata_layout;
	private Button rightButton;
	private SharedPreferences Shared;
	private Handler handler;
	private String Psession;
	private String Uid;
	/**
	 * Set in onPause so that the next onResume reloads the rows.
	 */
	private Boolean isListChange = false; // List是否改变标示
	DataReceiver dataReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置程序内容视图
		setContentView(R.layout.work_flowlist);
		// OaUrl, Psession and UID fall back to an empty string when no login has been saved; every
		// request below is built from them.
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		weburl = getString(R.string.url_illegal_getlist);
		rightButton = (Button) findViewById(R.id.imageButton1);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);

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
		handler = new Handler();
		title = (TextView) findViewById(R.id.textView1);
		String titleText = getIntent().getStringExtra("title");
		title.setText(titleText);
		mlistview.setBackToTopView(mTopImageView);
		// Rows, adapter, footer and listeners are all attached to this inner ListView, not to the
		// pull-to-refresh wrapper.
		actualListView = mlistview.getRefreshableView();
		moreListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the footer's loading row in place of the button; loadMore brings the
				// button back when the request is done.
				loadingLayout.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				// The loading row is shown for 2 seconds before the request, which runs on a worker
				// thread (loadMore).
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						loadMore();
					}
				}, 2000);

			}
		};
		morebutton.setOnClickListener(moreListener);

		// Replaces the animation created above with the image's background drawable; stop() before
		// start() makes it play from the first frame.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();

		// The first load runs here. onResume does nothing until onPause has set isListChange.
		new Getlist().execute();
		final DisplayMetrics metrics = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
		
		actualListView.setOnItemClickListener(new ClickEvent());
		
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// 注册Receiver
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("send_ok");
		// onReceive or onDestroy unregisters this receiver. One "send_ok" broadcast closes the list.
		IllegalParkingList.this.registerReceiver(dataReceiver, filter);

	}
	
	/** 获得JsonArry并把它转成map列表并添加到listview里面 */
	@SuppressWarnings("unchecked")
	public LinkedList<Map<String, Object>> getJSONArray(String path)
			throws Exception {
		// The list is still returned on the "NODATA" and "IsLost" paths, but it is empty, so
		// callers see zero rows.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String result = httprequest.getDataList(path, Psession, "", Uid);
		if (!result.equals("\"NODATA\"")) {
			// An expired session sends the user to the login screen with RELOGIN set and closes
			// this screen.
			if (result.equals("IsLost")) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(IllegalParkingList.this, login.class);
				startActivity(intent);
				finish();
				return list;
			}
			// Any other reply must be a JSON array of objects with all four keys; a missing key
			// makes getString throw, and no list is returned.
			JSONArray work_flowArray = new JSONArray(result);
			int length = work_flowArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = work_flowArray.getJSONObject(i);
				String id = item.getString("id");
				String the_no = item.getString("the_no");
				String illegal_location = item.getString("illegal_location");
				String illegal_time = item.getString("illegal_time");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("the_no", the_no);
				map.put("illegal_time", illegal_time);
				map.put("id", id);
				map.put("illegal_location", illegal_location);
				list.add(map);
			}
		}
		return list;
	}

	/** 获得JsonArry并把它转成map列表并添加到listview里面 */
	@SuppressWarnings("unchecked")
	public void getRefresh(String path) throws Exception {

		// The first row's "q_id" is sent as the newest id the list already holds.
		String LATEST_ID = (String) mListItems.get(0).get("q_id");
		String result = httprequest.getDataRefresh(path, Psession, "index",
				LATEST_ID);
		JSONArray work_flowArray = new JSONArray(result);
		int length = work_flowArray.length();
		// Walks the reply from last to first and puts each row at the head, which keeps the
		// server's order: [a, b, c] is added as c, then b, then a, giving a, b, c before the old
		// rows.
		for (int i = length - 1; i + 1 > 0; i--) {
			JSONObject item = work_flowArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String process_name = item.getString("process_name");
			String create_time = item.getString("create_time");
			String create_user = item.getString("create_user");
			String detail_url = item.getString("detail_url");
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
		// 以当前列表条数作为偏移量请求更多数据
		// The offset is the number of rows already held. With 20 rows loaded, "20" is sent and new
		// rows are appended after them.
		final String count = String.valueOf(mListItems.size());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = httprequest.getDataMore(OaUrl + weburl, Psession, "index",
						count);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							getMore(result);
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

	/** 获得JsonArry并把它转成map列表并添加到listview里面 */
	@SuppressWarnings("unchecked")
	public void getMore(String result) throws Exception {
		// Paging is switched off: the scroll listener and the button are removed and the footer
		// text shows that everything is loaded. The marker is not a JSON array, so the parse below
		// then throws and loadMore's catch ends the call without adding rows.
		if (result.equals("\"NOMOREDATA\"")) {
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}
		// Each object becomes a row map with the same four keys as the first load and goes after
		// the rows already held.
		JSONArray work_flowArray = new JSONArray(result);
		int length = work_flowArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = work_flowArray.getJSONObject(i);
			String id = item.getString("id");
			String the_no = item.getString("the_no");
			String illegal_location = item.getString("illegal_location");
			String illegal_time = item.getString("illegal_time");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("the_no", the_no);
			map.put("illegal_time", illegal_time);
			map.put("id", id);
			map.put("illegal_location", illegal_location);
			mListItems.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	/** 从Stream获得得源码到byte[] */
	public static byte[] readStream(InputStream inputStream) throws Exception {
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

	/** 定义ListView数据的Adapter */
	public class MyListAdapter extends BaseAdapter {
		/**
		 * Inflater from the context given to the constructor; Getlist passes the application
		 * context.
		 */
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Count and items come from the static list at call time, so swapping that field and
			// calling notifyDataSetChanged is enough to show new rows.
			return mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is used as the id.
			return position;
		}

		@Override
		/** 填入数据 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is not reused.
			View view = inflater.inflate(R.layout.work_flowitem2, null);

			TextView create_userText = (TextView) view
					.findViewById(R.id.create_userText);
			TextView process_nameText = (TextView) view
					.findViewById(R.id.process_nameText);
			TextView create_timeText = (TextView) view
					.findViewById(R.id.create_timeText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView detail_urlText = (TextView) view
					.findViewById(R.id.detail_urlText);

			// Only four text views are filled: the_no, illegal_location, id and illegal_time. The
			// id in q_idText is what ClickEvent reads when a row is tapped.
			create_userText.setText((String) mListItems.get(position).get(
					"the_no"));
			process_nameText.setText((String) mListItems.get(position).get(
					"illegal_location"));
			q_idText.setText((String) mListItems.get(position).get("id"));
			create_timeText.setText((String) mListItems.get(position).get(
					"illegal_time"));

			return view;
		}
	}

	/** 异步线程绑定Items */
	private class Getlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			// Assigns the static list itself; on any error it becomes an empty list, so
			// onPostExecute shows the no-data layout.
			try {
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
				// Runs on the UI thread: with no rows, the list and back-to-top button are hidden
				// and the no-data layout is shown.
				if (mListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				} else {
					// Both branches create the same adapter; with 7 rows or more, the load-more footer
					// is added once and footer dividers are turned off.
					if (mListItems.size() < 7) {
						adapter = new MyListAdapter(getApplicationContext());
						actualListView.setAdapter(adapter);
					} else {
						// Removing the footer before adding it keeps a single footer when Getlist
						// runs again from onResume.
						actualListView.removeFooterView(moreview);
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

	/** 异步线程刷新Items */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		/**
		 * Null until a fetch succeeds. An expired session also leaves an empty list here, which
		 * then replaces the current rows.
		 */
		private LinkedList<Map<String, Object>> freshItems;

		@Override
		protected String doInBackground(Void... params) {
			try {
				// The rows are fetched into a separate list; onPostExecute swaps it into the
				// static field, where the adapter picks it up. A failed fetch leaves it null and
				// the current rows stay.
				freshItems = getJSONArray(OaUrl + weburl);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// A successful fetch replaces the list with the first page only, so rows loaded with
			// "more" are dropped.
			if (freshItems != null) {
				mListItems = freshItems;
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Turns paging back on, because getMore may have switched it off after the last page.
			morebutton.setOnClickListener(moreListener);
			moretext.setText(R.string.lookmorecontent);
			actualListView.setOnScrollListener(IllegalParkingList.this);
			mlistview.onRefreshComplete();
			if (freshItems != null) {
				// The toast only shows when the fetch succeeded.
				showtoast();
			}
			// A refresh that comes back empty switches to the no-data layout; the next onResume
			// then takes the Getlist path.
			if (mListItems.size() == 0) {
				actualListView.setVisibility(View.GONE);
				nodata_layout.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}

	}

	/** 显示系统Toast */
	public void showtoast() {
		// Builds a custom toast from the toast layout with white text, stretched across the width
		// near the top of the screen.
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		tv.setText("刷新完毕");
		tv.setTextColor(Color.WHITE);
		// The offset is 50 dp in pixels: at density 2.0 it is (int) 100.0 = 100 px.
		toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0,
				(int) (50 * density));
		toast.show();
	}

	/** 返回按钮方法 */
	public void OnBackToMain(View view) {
		finish();
	}

	/** 拖动过程的状况 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible row: first 5 with 8 visible gives 12.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/** 拖动结束所做出的动作 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits right after the last data row, so this index equals the adapter's count
		// only when the footer is visible. With 20 rows, index 20 is the footer and a load starts
		// after the same 2-second delay as the button.
		if (lastVisibleIndex == adapter.getCount()) {
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
			handler.postDelayed(new Runnable() {
				public void run() {
					loadMore();
				}
			}, 2000);
		}
	}

    @Override
    protected void onPause() {
        // Leaving the screen, for example to open a record or add a new one, marks the list as
        // stale for onResume.
        super.onPause();
        //设置list已经改变
        isListChange = true;
    }

    @Override
    protected void onDestroy() {
        // The field is null once onReceive has unregistered the receiver; without this check a
        // second unregister would throw IllegalArgumentException.
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
        super.onDestroy();
    }

    @Override
	protected void onResume() {
		super.onResume();
		// 判断是否要刷新ListView重绘视图
		if (isListChange) {
			// A visible no-data layout means nothing was ever shown, so the full first load with
			// its footer setup runs again; otherwise the rows are refreshed in place.
			if (nodata_layout.getVisibility() == LinearLayout.VISIBLE) {
				nodata_layout.setVisibility(View.GONE);
				actualListView.setVisibility(View.VISIBLE);
				new Getlist().execute();
			} else {
				new GetDataTask().execute();
			}
			// Cleared at once, so each onPause leads to at most one reload.
			isListChange = false;
		}
	}

	public void NewWork(View view) {
		Intent intent = new Intent(IllegalParkingList.this, IIlegalParkingView.class);
		startActivity(intent);
	}

	/** 点击事件 */
	private class ClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
			TextView create_userText = (TextView) view.findViewById(R.id.create_userText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			// The id comes from the tapped row's hidden text view, not from mListItems.
			String q_id = (String) q_idText.getText();
			String detail_url = (String) detail_urlText.getText();
			String host_url = httprequest.getDetailAddress(OaUrl);
			String s = host_url + detail_url;
			Intent intent = new Intent(IllegalParkingList.this, IllegalParkingShowView.class);
			// The detail screen gets only the record id, under the "id" key.
			intent.putExtra("id", q_id);
			startActivity(intent);

		}
	}
	

	/**
	 * 用于Receiver传递信息的类
	 */
	private class DataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters and nulls the field before finishing, so onDestroy skips the second
			// unregister.
			IllegalParkingList.this.unregisterReceiver(dataReceiver);
			dataReceiver = null;
			finish();
		}
		
	}
}
