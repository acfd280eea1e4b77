/*
 * Shows a pull-to-refresh list of items fetched from OaUrl plus url_mystart with type "02", using
 * the session, UID and base URL stored in the "login" preferences. Getlist loads the first page.
 * GetDataTask prepends items newer than the top entry's q_id. MoreTask appends the next page,
 * using the current list size as the offset. All three tasks work on the same list behind one
 * adapter. isLoadingMore stops scrolling from scheduling another MoreTask while one is pending.
 * Tapping a row opens one of two workflow views, chosen by the item's flow_id.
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
 * Lint is suppressed because of the non-default constructor. When the fragment is recreated
 * through the no-argument constructor, activity is null and onCreateView falls back to
 * getActivity().
 */
@SuppressLint("ValidFragment")
public class RefuseVerifyFragment extends Fragment implements
		AbsListView.OnScrollListener {

	private MyStartActivity activity;
	private MyStartAdapter adapter;
	private String Uid;
	private String weburl, OaUrl, Psession;

	private PullToRefreshListView mListView;
	private ListView actualListView;

	private LinearLayout nodata_layout;

	private float density;

	private LinearLayout layout;
	private List<MystartInfo> list;
	private SharedPreferences Shared;
	private ImageView mTopImageView;

	private AnimationDrawable anim;

	private ImageView loadinggif;

	/**
	 * Set by onScroll to the zero-based index of the last visible row. onScrollStateChanged
	 * compares it with the adapter count.
	 */
	private int lastVisibleIndex;
//正在加载更多内容的进度条
	private View moreview;
//加载更多按钮
	private RelativeLayout morebutton,loadingLayout;
	private TextView moretext;
	private HttpRequest httprequest;
	private int newsnum = 0;
	private boolean isLoadingMore = false;

	/**
	 * Used only to delay MoreTask by 500 ms after scrolling stops. It is created on the thread
	 * that constructs the fragment.
	 */
	final private Handler handler;

	public RefuseVerifyFragment(MyStartActivity activity) {
		super();
		this.activity = activity;
		handler = new Handler();
	}

	public RefuseVerifyFragment() {
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.my_start_list, null);
		// The cast assumes the host is a MyStartActivity.
		if (activity == null) {
			activity = (MyStartActivity) getActivity();
		}
		// Missing keys read as empty strings, so URLs and request arguments are built from
		// whatever was stored at login.
		Shared = activity.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		weburl = getString(R.string.url_mystart);
		httprequest = new HttpRequest();
		initView(v);
		return v;
	}

	private void initView(View view) {
		layout = (LinearLayout) view.findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) view.findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout) view.findViewById(R.id.nodata_layout);
		// The footer is inflated here but added to the list only when the first page has 7 or more
		// items.
		moreview = activity.getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		loadingLayout= (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		mTopImageView = (ImageView) view.findViewById(R.id.btn_backtotop);
		list = new ArrayList<MystartInfo>();
		adapter = new MyStartAdapter(activity, list);
		mListView = (PullToRefreshListView) view
				.findViewById(com.ntko.app.pdf.R.id.list);
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		mListView.setBackToTopView(mTopImageView);
		actualListView = mListView.getRefreshableView();
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
		morebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isLoadingMore=true;
				new MoreTask().execute();
			}
		});

		// The loading image's background must be an AnimationDrawable. Stopping before starting
		// restarts it from the first frame.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		new Getlist().execute();
		DisplayMetrics m = new DisplayMetrics();
		density = this.getResources().getDisplayMetrics().density;
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * Used by MoreTask. Parsed items are appended to the end of the list. The "NOMOREDATA" reply
	 * detaches the scroll listener and the button's click handler and changes the footer text, so
	 * no further page loads are triggered.
	 */
	private void toJson(String result) throws JSONException {
		if (result.equals("\"NOMOREDATA\"")) {
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}
		MystartInfo mystartInfo;

		JSONArray json = new JSONArray(result);
		int len = json.length();
		for (int i = 0; i < len; i++) {
			mystartInfo = new MystartInfo();
			JSONObject json1 = json.getJSONObject(i);
			mystartInfo.setQ_id(json1.getString("q_id"));
			mystartInfo.setTitle(json1.getString("title"));
			mystartInfo.setCheck_user(json1.getString("check_user"));
			mystartInfo.setCheck_user_name(json1.getString("check_user_name"));
			mystartInfo.setCreate_time(json1.getString("create_time"));
			mystartInfo.setDetail_url(json1.getString("detail_url"));
			mystartInfo.setFlow_id(json1.getString("flow_id"));
			mystartInfo.setSend_time(json1.getString("send_time"));
			mystartInfo.setType(json1.getString("type"));

			list.add(mystartInfo);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * A null or "NODATA" reply leaves the list unchanged. Any other reply except "IsLost" is
	 * parsed as a JSON array and appended.
	 */
	private void toJson1(String result) throws JSONException {
		if(result != null && !(result.equals("\"NODATA\"")))
		{

			// Starts login with RELOGIN=isLost and finishes the host activity.
			if (result.equals("IsLost")) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(activity, login.class);
				startActivity(intent);
				activity.finish();
				return;
			}
			MystartInfo mystartInfo;
			JSONArray json = new JSONArray(result);
			int len = json.length();
			for (int i = 0; i < len; i++) {
				mystartInfo = new MystartInfo();
				JSONObject json1 = json.getJSONObject(i);
				mystartInfo.setQ_id(json1.getString("q_id"));
				mystartInfo.setTitle(json1.getString("title"));
				mystartInfo.setCheck_user(json1.getString("check_user"));
				mystartInfo.setCheck_user_name(json1.getString("check_user_name"));
				mystartInfo.setCreate_time(json1.getString("create_time"));
				mystartInfo.setDetail_url(json1.getString("detail_url"));
				mystartInfo.setFlow_id(json1.getString("flow_id"));
				mystartInfo.setSend_time(json1.getString("send_time"));
				mystartInfo.setType(json1.getString("type"));

				list.add(mystartInfo);
			}
			adapter.notifyDataSetChanged();
		}

	}

	// 获取数据，预处理
	private class Getlist extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			String string = null;
			try {
				string = getJSONArray(OaUrl + weburl);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return string;
		}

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

				// With 0 items, the no-data layout replaces the list. With 1 to 6 items, for
				// example 5, only the adapter is set. With 7 or more, the "more" footer is added
				// before the adapter.
				if (list.size() == 0) {
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);

				} else if (list.size() < 7) {
					adapter = new MyStartAdapter(activity, list);
					actualListView.setAdapter(adapter);
				} else {
					actualListView.addFooterView(moreview);
					// 去掉footerview的分割线
					actualListView.setFooterDividersEnabled(false);
					adapter = new MyStartAdapter(activity, list);
					actualListView.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	public void listViewRefresh() {
		new GetDataTask().execute();
	}

	// 获取json数组
	public String getJSONArray(String weburl) throws Exception {
		new LinkedList<MystartInfo>();
		// The page request sends the session, the fixed type "02" and the user id.
		return httprequest.getDataList(weburl, Psession, "02", Uid);
	}

	// 下拉刷新
	public void getRefresh(String weburl) throws Exception {
		// A refresh needs at least one item. With an empty list, get(0) throws, GetDataTask prints
		// the error, and the refresh ends with no change.
		String latestId = list.get(0).getQ_id();
		String result = httprequest.getDataRefresh(weburl, Psession, "02",
				latestId);

		MystartInfo mystartInfo;
		final List<MystartInfo> fresh = new ArrayList<MystartInfo>();
		JSONArray json = new JSONArray(result);
		int len = json.length();
		newsnum = len;
		// The loop runs from the last element to the first and inserts each at index 0, so fresh
		// keeps the server order. For [A,B,C]: i=2 gives [C], i=1 gives [B,C], i=0 gives [A,B,C].
		// addAll(0, …) then places them above the existing items.
		for (int i = len - 1; i + 1 > 0; i--) {
			mystartInfo = new MystartInfo();
			JSONObject json1 = json.getJSONObject(i);
			mystartInfo.setQ_id(json1.getString("q_id"));
			mystartInfo.setTitle(json1.getString("title"));
			mystartInfo.setCheck_user(json1.getString("check_user"));
			mystartInfo.setCheck_user_name(json1.getString("check_user_name"));
			mystartInfo.setCreate_time(json1.getString("create_time"));
			mystartInfo.setDetail_url(json1.getString("detail_url"));
			mystartInfo.setSend_time(json1.getString("send_time"));
			mystartInfo.setFlow_id(json1.getString("flow_id"));
			mystartInfo.setType(json1.getString("type"));
			// 新数据插到列表顶部
			fresh.add(0, mystartInfo);
		}
		// The list backs the adapter, so it is changed only on the UI thread and then the adapter
		// is notified.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				list.addAll(0, fresh);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				getRefresh(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// "OK" is returned even after a failure, so onPostExecute always calls
			// onRefreshComplete and the pull indicator stops.
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			adapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	class MoreTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The offset is the number of items already held. For example, with 10 items loaded,
			// "10" is sent.
			return httprequest.getDataMore(OaUrl + weburl, Psession,
					"02", String.valueOf(list.size()));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The flag is cleared before parsing, so a later scroll can schedule the next page
			// even if parsing fails.
			isLoadingMore = false;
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



	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Ignores taps on rows past the data, such as the "more" footer, which would otherwise
			// index outside the list.
			if (position >= list.size()) {
				return;
			}
			// If flow_id is not "0", the done view gets the flow_id under "q_id" plus the full
			// detail URL. Otherwise work_flowview gets only the detail URL.
			if (!(list.get(position).getFlow_id().equals("0"))) {
				Intent intent = new Intent(getActivity(),
						work_flowview_done.class);
				intent.putExtra("q_id", list.get(position).getFlow_id());
				intent.putExtra("detail_url",
						OaUrl + list.get(position).getDetail_url());
				startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), work_flowview.class);
				intent.putExtra("detail_url",
						OaUrl + list.get(position).getDetail_url());
				startActivity(intent);

			}

		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastVisibleIndex reaches adapter.getCount() only when a row past the items, such as the
		// footer, is the last one visible. For example, with 10 items, first row 4 and 7 rows
		// visible, 4+7-1=10 matches a count of 10.
		if (lastVisibleIndex == adapter.getCount() && !isLoadingMore) {
			// 加载更多
			if (scrollState == SCROLL_STATE_IDLE) {
				isLoadingMore = true;
				// The page request starts 500 ms after scrolling stops. isLoadingMore is already
				// true, so further idle events are ignored until MoreTask finishes.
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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}
}
