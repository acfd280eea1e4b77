/*
 * Shows one status bucket of accident records in a pull-to-refresh list and opens a record's
 * detail screen on tap. Getlist fetches the first page on a background thread into the shared
 * static mListItems. Its onPostExecute then shows either the empty layout, a plain list, or a list
 * with a "more" footer. The footer button or a scroll check schedules loadMore after 2 s, which
 * fetches the next page using the current row count and appends it on the main thread through
 * applyMore. onPause marks the list stale so onResume reloads it, and a "send_ok" broadcast closes
 * the screen.
 */
package com.zalrofen.accidentreatment;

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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Pendinglist extends BaseActivity implements AbsListView.OnScrollListener {

	private LinearLayout nodata_layout;// 暂时无数据提示
	private PullToRefreshListView mlistview;
	private ListView actualListView;
	private HttpRequest httprequest;
	private TextView title;

	private LinearLayout layout;

	private AnimationDrawable anim;
	private ImageView loadinggif;

	private Button rightButton;
	/**
	 * Cookie name that NewWorkTask sends as "GOASESSID=" followed by Psession.
	 */
	private static String phpsessidName = "GOASESSID";
	private MyListAdapter adapter;
	/**
	 * Rows shared by the adapter and every loader; Getlist and GetDataTask replace it, applyMore
	 * appends to it on the UI thread, and getView reads it on each call.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private SharedPreferences Shared;

	private ImageView mTopImageView;
	private RelativeLayout morebutton;
	private RelativeLayout loadingLayout;
	/**
	 * Compared with the adapter's row count in onScrollStateChanged to decide whether to load the
	 * next page.
	 */
	private int lastVisibleIndex;
	private Handler handler;
	private TextView moretext;
	private View moreview;
	private View.OnClickListener moreListener;
	private String Psession;
	private String weburl;
	private String OaUrl;

	/**
	 * Filled by NewWorkTask's background step and read by its onPostExecute; reset to empty at the
	 * start of each request.
	 */
	String accident_no = "";
	String id = "";

	/**
	 * Intent extra "status"; sent with every list request and passed on to the detail screen.
	 */
	private String status = "";
	private String Uid;
	private float density;
	DataReceiver dataReceiver;

	/**
	 * Set in onPause and cleared in onResume after a reload, so coming back from any screen
	 * reloads the list once.
	 */
	private Boolean isListChange = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_flowlist);
		// 获取页前的sharepreference值
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		// Each value falls back to an empty string when the login screen has not stored it.
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		// Relative path, always appended to OaUrl before a request.
		weburl = getString(R.string.url_accident_list);
		// 初始化控件
		rightButton = (Button) findViewById(R.id.imageButton1);
		rightButton.setVisibility(View.GONE);
		title = (TextView) findViewById(R.id.textView1);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		// Footer view holding both the "more" button and the loading row; only one of the two is
		// shown at a time.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		mlistview = (PullToRefreshListView) findViewById(R.id.work_flowlist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);

		// 初始化连接
		httprequest = new HttpRequest();
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler();

		status = getIntent().getStringExtra("status");
		// Values other than "1", "2" and "3" keep the layout's default title.
		if (status.equals("1")) {
			title.setText("待审核");
		} else if (status.equals("2")) {
			title.setText("审核未通过");
		} else if (status.equals("3")) {
			title.setText("审核通过");
		}
		// 设置返回顶部图标
		mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView();
		// 当上面显示加载更多按钮时候，点击后跳到加载更多
		moreListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Swaps the footer from the button to the loading row until loadMore's result
				// restores it.
				loadingLayout.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);

				// Runs on the main thread after 2000 ms, so the loading row stays visible at least
				// that long. The request itself runs on a worker thread (loadMore).
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMore();
					}
				}, 2000);

			}
		};
		morebutton.setOnClickListener(moreListener);

		// Get the background, which has been compiled to an AnimationDrawable
		// object.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();

		// First load; the loading animation runs until Getlist's onPostExecute stops it.
		new Getlist().execute();

		// 获取当前屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		// Used by showtoast to turn a 50 dp offset into pixels, e.g. density 2.0 gives 100 px.
		density = getResources().getDisplayMetrics().density;
		actualListView.setOnItemClickListener(new ClickEvent());

		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// 获取消息监听
		dataReceiver = new DataReceiver();
		// 注册消息过滤器
		IntentFilter filter = new IntentFilter();
		filter.addAction("send_ok");
		// Unregistered either in onDestroy or by the receiver itself on the first "send_ok"
		// broadcast.
		registerReceiver(dataReceiver, filter);
	}

	// 获取 HTTP 服务器数据，并解析 JSON
	public LinkedList<Map<String, Object>> getJSONArray(String path)
			throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();

		String result = httprequest.getDataList(path, Psession,status, Uid);
		if (!(result.equals("\"NODATA\""))) {
			if (result.equals("IsLost")) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(Pendinglist.this, login.class);
				startActivity(intent);
				finish();
				return list;
			}
			// Each object must carry all five keys, otherwise getString throws JSONException and
			// the whole call throws with no partial list.
			JSONArray work_flowArray = new JSONArray(result);

			int length = work_flowArray.length();

			for (int i = 0; i < length; i++) {
				JSONObject item = work_flowArray.getJSONObject(i);
				String accident_no = item.getString("accident_no");
				String accident_id = item.getString("accident_id");
				String form = item.getString("form");
				String accident_time = item.getString("accident_time");
				String submit_user = item.getString("submit_user");
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("accident_no", accident_no);
				map.put("accident_id", accident_id);
				map.put("form", form);
				map.put("accident_time", accident_time);
				map.put("submit_user", submit_user);
				list.add(map);
			}
		}

		return list;
	}

	/**
	 * Fetches rows newer than the first row's id and inserts them at the front. It needs
	 * mListItems to hold at least one row, or get(0) throws.
	 */
	public void getRefresh(String path) throws Exception {
		String LATEST_ID = (String) mListItems.get(0).get("q_id");
		String result = httprequest.getDataRefresh(path, Psession, "index",
				LATEST_ID);

		JSONArray work_flowArray = new JSONArray(result);

		// Walks the array backwards (i + 1 > 0 is i >= 0) so addFirst keeps server order: [A, B,
		// C] is added as C, B, A, leaving the list starting A, B, C.
		for (int i = work_flowArray.length() - 1; i + 1 > 0; i--) {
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
		// The offset is read on the UI thread before the worker starts; with 10 rows loaded, "10"
		// is sent as the count.
		final String count = String.valueOf(mListItems.size());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = httprequest.getDataMore(OaUrl + weburl, Psession, status, count);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Exceptions are caught here so the footer is restored and the adapter
							// refreshed even when parsing fails.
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

	// Applies one page of this status bucket, in the rows getJSONArray reads.
	private void applyMore(String result) throws Exception {

		// Detaches both the scroll trigger and the button so no further page loads start until
		// GetDataTask reattaches them. The JSONArray constructor below then throws on this quoted
		// string, and loadMore catches it, so no rows are added.
		if (result.equals("\"NOMOREDATA\"")) {
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}

		JSONArray work_flowArray = new JSONArray(result);

		int length = work_flowArray.length();

		for (int i = 0; i < length; i++) {
			JSONObject item = work_flowArray.getJSONObject(i);
			String accident_no = item.getString("accident_no");
			String accident_id = item.getString("accident_id");
			String form = item.getString("form");
			String accident_time = item.getString("accident_time");
			String submit_user = item.getString("submit_user");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("accident_no", accident_no);
			map.put("accident_id", accident_id);
			map.put("form", form);
			map.put("accident_time", accident_time);
			map.put("submit_user", submit_user);

			// New rows go to the end, after those already shown.
			mListItems.add(map);
		}
		adapter.notifyDataSetChanged();

	}

	// 获得URL输入流中的字节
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

	/**
	 * Custom toast stretched across the top of the screen, 50 dp down.
	 */
	public void showtoast() {
		LayoutInflater inflater = getLayoutInflater();
		View toastRoot = inflater.inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);

		tv.setText("刷新完毕");
		tv.setTextColor(Color.WHITE);
		toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, (int) (50 * density));
		toast.show();
	}

	/*
	 * 获取列表
	 */
	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(
				Void... arg0) {

			try {
				mListItems = getJSONArray(OaUrl+weburl);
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
				// Thresholds: 0 rows shows the empty layout, 1 to 6 rows get no footer, and 7 or
				// more get the "more" footer; e.g. 6 rows show no button, 7 rows do.
				if (mListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				} else if (mListItems.size() < 7) {
					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
				} else {
					// Removing first keeps a second Getlist run (from onResume) from adding the
					// footer twice. The footer is added before setAdapter so the ListView wraps
					// it.
					actualListView.removeFooterView(moreview);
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

	/*
	 * 刷新列表
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		private LinkedList<Map<String, Object>> loaded;

		protected String doInBackground(Void... params) {

			try {
				// The rows are fetched into a new list, which onPostExecute swaps in on the main
				// thread. If the fetch throws, loaded stays null and the current rows are kept.
				loaded = getJSONArray(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// Call onRefreshComplete when the list has been refreshed.
			if (loaded != null) {
				mListItems = loaded;
			}
			// The adapter exists only if Getlist found rows.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			morebutton.setOnClickListener(moreListener);
			moretext.setText(R.string.lookmorecontent);
			actualListView.setOnScrollListener(Pendinglist.this);
			// Ends the pull indicator whether or not the fetch succeeded.
			mlistview.onRefreshComplete();
			if (loaded != null) {
				showtoast();
			}
			if (mListItems.size() == 0) {
				actualListView.setVisibility(View.GONE);
				nodata_layout.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			}

			super.onPostExecute(result);

		}
	}

	/**
	 * Takes a View so it can be bound as an onClick handler from layout XML.
	 */
	public void OnBackToMain(View view) {
		finish();
	}

	private class ClickEvent implements AdapterView.OnItemClickListener {

		/**
		 * Reads ids from the tapped row's text views instead of the list: create_userText holds
		 * accident_no and q_idText holds accident_id. Both go to AccidentShowView with the current
		 * status.
		 */
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			TextView detail_urlText = (TextView) view
					.findViewById(R.id.detail_urlText);
			TextView create_userText = (TextView)view.findViewById(R.id.create_userText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			String q_id = (String) q_idText.getText();
			String detail_url = (String) detail_urlText.getText();
			String host_url = httprequest.getDetailAddress(OaUrl);
			String detailUrl = host_url + detail_url;

			Intent intent = new Intent(Pendinglist.this,
					AccidentShowView.class);
			intent.putExtra("status", status);
			intent.putExtra("accident_no", create_userText.getText().toString());
			intent.putExtra("id", q_id);
			startActivity(intent);
		}
	}

	/**
	 * Inflates a new row on every call without reusing convertView. It maps accident_no, form,
	 * accident_time and accident_id onto the row's four filled text views.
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
		public View getView(int position, View convertView, ViewGroup parent) {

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
			create_userText.setText((String) mListItems.get(position).get(
					"accident_no"));
			process_nameText.setText((String) mListItems.get(position).get(
					"form"));
			create_timeText.setText((String) mListItems.get(position).get(
					"accident_time"));
			q_idText.setText((String) mListItems.get(position).get(
					"accident_id"));
			return view;

		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void NewWork(View view) {
	}

	/**
	 * On any scroll state change, if lastVisibleIndex equals the adapter's row count, it shows the
	 * loading row and schedules loadMore after 2000 ms, the same as the footer button.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		if (lastVisibleIndex == adapter.getCount()) {
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMore();
				}
			}, 2000);
		}
	}
	
	/**
	 * Posts an empty form with the session cookie to the accident-number URL and expects JSON with
	 * "accident_no" and "id". onPostExecute then opens NewAccidentTreatment with those values.
	 */
	private class NewWorkTask extends AsyncTask<Void, Void, String> {
		
		protected String doInBackground(Void... params) {

			HttpPost request = new HttpPost(OaUrl
					+ getString(R.string.url_accident_no));
			request.setHeader("Cookie", phpsessidName + "="
					+ Psession);
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			accident_no = "";
			id = "";
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params2,
						"UTF-8");
				request.setEntity(entity);

				HttpResponse httpResponse = httpClient
						.execute(request);
				StringBuilder builder = new StringBuilder();
				// A non-200 status skips parsing, leaving both fields empty.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(httpResponse.getEntity()
									.getContent()));

					String s = buffer.readLine();

					while (s != null) {
						builder.append(s);
						s = buffer.readLine();
					}
					buffer.close();
					String result = builder.toString();
					// An HTML page means the session is gone, so it opens login. The JSON parse
					// below then throws, and the catch leaves the fields empty.
					if (result.startsWith("<!DOCTYPE html")
							|| result.startsWith("<html")) {
						Intent intent = new Intent();
						intent.putExtra("RELOGIN", "isLost");
						intent.setClass(Pendinglist.this, login.class);
						startActivity(intent);
						finish();
					}

					JSONObject checknewjson = new JSONObject(result);
					accident_no = checknewjson.getString("accident_no");
					id=checknewjson.getString("id");
				}

			} catch (Exception e) {
				e.printStackTrace();
				// A refused connection also sends the user to the login screen.
				if (e instanceof HttpHostConnectException) {
					Intent intent = new Intent();
					intent.putExtra("RELOGIN", "isLost");
					intent.setClass(Pendinglist.this, login.class);
					startActivity(intent);
					finish();
				}
			} finally {
				// Shuts down the client created for this request, releasing its connections.
				httpClient.getConnectionManager().shutdown();
			}

			// On any failure accident_no and id stay empty, cleared at the start of each request,
			// and the form still opens with them.
			return accident_no;

		}

		@Override
		protected void onPostExecute(String result) {

			Intent intent = new Intent(Pendinglist.this,
					NewAccidentTreatment.class);
			intent.putExtra("accident_no", result);
			intent.putExtra("id", id);
			startActivity(intent);
			LoadingHide();

			super.onPostExecute(result);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any trip away from this screen causes a reload on return.
		isListChange = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isListChange) {
			// When the empty layout is showing, the list is restored and rebuilt by Getlist, which
			// can add the footer; otherwise GetDataTask refreshes the rows in place.
			if (nodata_layout.getVisibility() == View.VISIBLE) {
				nodata_layout.setVisibility(View.GONE);
				actualListView.setVisibility(View.VISIBLE);
				new Getlist().execute();
			} else {
				new GetDataTask().execute();
			}
			isListChange = false;
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver may already have unregistered itself; unregistering twice would throw
		// IllegalArgumentException.
		if (dataReceiver != null) {
			unregisterReceiver(dataReceiver);
			dataReceiver = null;
		}
		super.onDestroy();
	}

	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters before finishing so onDestroy's null check skips a second unregister.
			unregisterReceiver(dataReceiver);
			dataReceiver = null;
			Pendinglist.this.finish();

		}

	}

}
