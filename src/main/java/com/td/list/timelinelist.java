/*
 * Shows a paged, pull-to-refreshable list of timeline entries fetched over HTTP with the stored
 * login session, and opens an entry's detail page when a row is tapped. onCreate starts Getlist
 * for the first page. A pull runs GetDataTask, which refetches the first page and replaces the
 * list. The footer button, or scrolling to a stop on the footer, runs MoreTask, which appends the
 * next page through toJson. All tasks and the adapter share the static mListItems, and the static
 * newsnum carries a refresh's new-entry count to showtoast.
 */
package com.td.list;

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
import com.td.view.timelineview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity itself is the list's scroll listener, so toJson can detach it at the end of the
 * data and GetDataTask can attach it again.
 */
public class timelinelist extends BaseActivity implements AbsListView.OnScrollListener {

	private ImageView mTopImageView;
	private float density;
	private String weburl;
	private HttpRequest httprequest;
	/**
	 * Static, so it is shared by every instance of this activity. Getlist and GetDataTask replace
	 * it whole, MoreTask appends to it, and the adapter reads it directly on every call.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	/**
	 * Count of new entries from the last refresh; showtoast reads it and resets it to 0.
	 */
	private static int newsnum;
	private LinearLayout nodata_layout;
	private PullToRefreshListView mlistview;
	private ListView actualListView;
	/**
	 * Adapter position of the last row on screen, updated on every scroll; onScrollStateChanged
	 * compares it with the item count to detect the footer.
	 */
	private int lastVisibleIndex;
	private View moreview;
	private RelativeLayout morebutton;
	private RelativeLayout loadingLayout;
	private TextView moretext;
	/**
	 * Kept so GetDataTask can put the listener back after toJson removes it.
	 */
	private View.OnClickListener moreListener;
	private Handler handler;
	private TextView title;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private LinearLayout layout;
	private MyListAdapter adapter;
	private SharedPreferences Shared;
	private String OaUrl;
	private String Uid;
	private String Psession;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timelinelist);
		weburl = getString(R.string.url_timeline);
		// Session values saved under the "login" preferences; a missing key gives an empty string,
		// which is passed unchanged to the requests below.
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		title = (TextView) this.findViewById(R.id.textView1);

		Intent intent = getIntent();
		String titleText = intent.getStringExtra("title");
		title.setText(titleText);
		layout = (LinearLayout) this.findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) this.findViewById(R.id.imageView2);
		// Inflated without a parent; Getlist adds it as the list footer only when the first page
		// has at least 10 entries.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		mlistview = (PullToRefreshListView) findViewById(R.id.newslist);
		mTopImageView = (ImageView) this.findViewById(R.id.btn_backtotop);

		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler();
		httprequest = new HttpRequest();
		mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView();
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
		// The assignment inside the call keeps the listener for later reattachment. isLoadingMore
		// stops a second MoreTask from a repeated tap or from a pending scroll trigger.
		morebutton.setOnClickListener(moreListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLoadingMore) return;
				isLoadingMore = true;
				new MoreTask().execute();
			}
		});

		// The animation actually used is the background drawable of loadinggif, replacing the one
		// created above; stop before start makes it restart from its first frame.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		new Getlist().execute();
		DisplayMetrics dm = new DisplayMetrics();
		// Used to turn the toast offset from dp into pixels.
		density = this.getResources().getDisplayMetrics().density;
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * Fetches one page and turns each JSON object into a map with the string keys q_id, title,
	 * introduce and detail_url, in server order. The reply "\"NODATA\"", quotes included, gives an
	 * empty list. "IsLost" opens login with RELOGIN=isLost, finishes this activity and also gives
	 * an empty list. A missing key or a reply that is not a JSON array throws to the caller.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path)
			throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String result = httprequest.getDataList(path, Psession,"timeline",Uid);
		if (!result.equals("\"NODATA\"")) {
			if (result.equals("IsLost")) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(this, login.class);
				startActivity(intent);
				finish();
				return list;
			}
			JSONArray timelineArray = new JSONArray(result);
			int length = timelineArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = timelineArray.getJSONObject(i);
				String q_id = item.getString("q_id");
				String title = item.getString("title");
				String introduce = item.getString("introduce");
				String detail_url = item.getString("detail_url");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("title", title);
				map.put("introduce", introduce);
				map.put("detail_url", detail_url);
				list.add(map);
			}
		}
		return list;
	}

	/**
	 * Asks for entries newer than the current first item's q_id, so mListItems must hold at least
	 * one item. It walks the reply from last to first and pushes each to the front, keeping the
	 * reply's order at the top: for [A, B, C] it adds C, then B, then A, giving A, B, C followed
	 * by the old items.
	 */
	public void getRefresh(String path) throws Exception {
		String LATEST_ID = (String) mListItems.get(0).get("q_id");
		String result = httprequest.getDataRefresh(path, Psession,"timeline",
				LATEST_ID);
		JSONArray Array = new JSONArray(result);
		newsnum = Array.length();
		for (int i = newsnum - 1; i + 1 > 0; i--) {
			JSONObject item = Array.getJSONObject(i);
			String q_id = item.getString("q_id");
			String title = item.getString("title");
			String introduce = item.getString("introduce");
			String detail_url = item.getString("detail_url");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("title", title);
			map.put("introduce", introduce);
			map.put("detail_url", detail_url);
			mListItems.addFirst(map);
		}

	}

	public void toJson(String result) throws Exception {
		// This reply marks the end of the data: removing the scroll and button listeners stops
		// both MoreTask triggers, and the footer shows the all-loaded text until GetDataTask
		// attaches them again.
		if (result.equals("NOMOREDATA")) {
			String all_been_loaded = getString(R.string.all_been_loaded);
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}
		JSONArray timelineArray = new JSONArray(result);
		int length = timelineArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = timelineArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String title = item.getString("title");
			String introduce = item.getString("introduce");
			String detail_url = item.getString("detail_url");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("title", title);
			map.put("introduce", introduce);
			map.put("detail_url", detail_url);
			// Appended after the existing items, matching the offset MoreTask sent.
			mListItems.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams.
	 */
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

	public void showtoast() {
		LayoutInflater inflater = getLayoutInflater();
		View toastRoot = inflater.inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		// Zero gives the no-new-entries text; otherwise the count is put in front of the item
		// text.
		if (newsnum == 0) {
			String no_newnews = getString(R.string.no_newtimeline);
			tv.setText(no_newnews);
			tv.setTextColor(Color.WHITE);
			// Placed at the top across the full width, 50 dp down: at density 2.0 that is 100 px.
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		} else {
			String item_newnews = getString(R.string.item_newtimeline);
			String strpop = String.valueOf(newsnum) + item_newnews;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		}
		// Reset so a later toast does not repeat the same count.
		newsnum = 0;
	}

	public void OnBackToMain(View view) {
		finish();
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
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

		public View getView(int position, View convertView, ViewGroup parent) {

			convertView = inflater.inflate(R.layout.timelineitem, null);
			TextView introduceText = (TextView) convertView
					.findViewById(R.id.introduceText);
			TextView detail_urlText = (TextView) convertView
					.findViewById(R.id.detail_urlText);
			TextView titleText = (TextView) convertView
					.findViewById(R.id.titleText);
			TextView q_idText = (TextView) convertView
					.findViewById(R.id.q_idText);
			// detail_url and q_id are written into the row's own TextViews so ClickEvent can read
			// them back from the clicked view instead of from mListItems.
			detail_urlText.setText((String) mListItems.get(position).get(
					"detail_url"));
			introduceText.setText((String) mListItems.get(position).get(
					"introduce"));
			titleText.setText((String) mListItems.get(position).get("title"));
			q_idText.setText((String) mListItems.get(position).get("q_id"));

			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView q_idText;
		public TextView subjectText;
		public TextView from_nameText;
		public TextView click_count;
		public TextView send_timeText;
		public TextView subject_colorText;
		public ImageView attachView;
	}

	private class ClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView detail_urlText = (TextView) view
					.findViewById(R.id.detail_urlText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			// A clicked view without a q_idText child ends here, before detail_urlText is used.
			if (q_idText == null) {
				return;
			}
			String q_id = (String) q_idText.getText();
			String detail_url = detail_urlText.getText().toString();
			// The row's detail_url is appended to the host address that HttpRequest derives from
			// OaUrl.
			String host_url = httprequest.getDetailAddress(OaUrl);
			detail_url = host_url + detail_url;
			Intent intent = new Intent(timelinelist.this, timelineview.class);
			intent.putExtra("q_id", q_id);
			intent.putExtra("detail_url", detail_url);
			startActivity(intent);
		}
	}

	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try {
				// Runs off the UI thread and assigns the shared list directly; on any failure an
				// empty list is stored, so the size checks in onPostExecute still work.
				mListItems = getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
				mListItems = new LinkedList<Map<String, Object>>();
			}
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			System.out.println("onPostExecute-------------onPostExecute");
			anim.stop();
			layout.setVisibility(View.GONE);
			try {
				System.out.println("mListItems.size() == 0---------------列表为空");
				System.out.println("mListItems.size() ==================" +mListItems.size());
				// An empty list shows the no-data view and leaves adapter null. Fewer than 10
				// entries is treated as the only page, so no footer is added. With 10 or more, the
				// footer is added before setAdapter, as older ListView versions require.
				if (mListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				} else if (mListItems.size() < 10) {
					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
				} else {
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

	private class GetDataTask extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			// Fetches into a new list; onPostExecute replaces mListItems on the UI thread. If the
			// fetch throws, the list stays empty until the next load.
			try {
				return getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new LinkedList<Map<String, Object>>();
		}

		/**
		 * Counts fresh items that come before the one whose q_id matches the current top item.
		 * With top q_id 7 and fresh ids [9, 8, 7, 6], it gives 2. With no match it counts them
		 * all, and an empty or null current list counts every fresh item.
		 */
		private int countNew(LinkedList<Map<String, Object>> fresh) {
			if (mListItems == null || mListItems.isEmpty()) {
				return fresh.size();
			}
			Object latest = mListItems.get(0).get("q_id");
			int count = 0;
			for (Map<String, Object> item : fresh) {
				if (latest != null && latest.equals(item.get("q_id"))) {
					break;
				}
				count++;
			}
			return count;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// Computed before the replacement, because countNew reads the old top item.
			newsnum = countNew(result);
			mListItems = result;
			// Restores the listeners and footer text that toJson may have changed at the end of
			// the data.
			actualListView.setOnScrollListener(timelinelist.this);
			morebutton.setOnClickListener(moreListener);
			moretext.setText(R.string.lookmorecontent);
			// The adapter is still null if the first load came back empty.
			if (adapter == null) {
				adapter = new MyListAdapter(getApplicationContext());
				actualListView.setAdapter(adapter);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			mlistview.onRefreshComplete();
			showtoast();
			super.onPostExecute(result);
		}
	}

	/**
	 * Shared by the button and scroll triggers; cleared in MoreTask.onPostExecute.
	 */
	private boolean isLoadingMore = false;

	class MoreTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The footer shows its spinner in place of the button while the page loads.
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The offset is the current item count as text; with 20 items it sends "20".
			return httprequest.getDataMore(OaUrl + weburl, Psession,"timeline",
					String.valueOf(mListItems.size()));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared before parsing, so a failed parse does not block later loads.
			isLoadingMore = false;
			try {
				toJson(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			morebutton.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Last on-screen position: with the first visible at 12 and 9 rows visible, it is 20.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits one past the last item, so its position equals getCount: with 20 items
		// it is 20. The load starts only once scrolling stops there and no other load is pending.
		if (lastVisibleIndex == adapter.getCount() && !isLoadingMore
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			isLoadingMore = true;

			// The flag is set at once; the task itself starts 500 ms later on the UI thread.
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

}
