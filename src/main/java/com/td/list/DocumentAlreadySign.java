/*
 * Shows the user's already-signed documents from the server as either a pull-to-refresh list or a
 * grid, and restores the last choice from the "login" shared preferences. Getlist loads the first
 * page and replaces mListItems, the one list that ListAdapter1 reads by position. MoreTask appends
 * further pages through toJson, sending the current item count as the offset. Pull-to-refresh in
 * list mode runs getRefresh1, which puts rows newer than the first row's q_id at the top. Loading
 * more starts from the footer button or from scrolling to the end, and a "NOMOREDATA" reply turns
 * both off until Getlist runs again. Tapping a row opens documentview2.
 */
package com.td.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.td.lib.MySDcardFile;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshGridView;
import com.td.lib.PullToRefreshListView;
import com.td.view.documentview2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentAlreadySign extends BaseActivity implements
		AbsListView.OnScrollListener {
	private LinearLayout layout = null;
	/**
	 * Set once the footer has been added to the ListView, so that repeated Getlist runs do not add
	 * it a second time.
	 */
	private boolean hadMoreview=false;
	/**
	 * Set while a MoreTask is pending. onScrollStateChanged checks it so that several idle scroll
	 * events at the end start only one page load.
	 */
	private boolean isLoadingMore=false;
	private Handler handler;
	/**
	 * Index of the last row visible on screen, updated on every onScroll and compared in
	 * onScrollStateChanged with the adapter count.
	 */
	private int lastVisibleIndex;

	private SharedPreferences Shared;
	private SharedPreferences.Editor Editor;
	private String OaUrl = null;
	private String Psession = null;
	private String weburl = null;
	private String Uid;
	private HttpRequest httprequest;
	/**
	 * The one source of rows for ListAdapter1. Each map holds the server's string fields plus
	 * "thumbnailUrl". Getlist swaps in a new list, while toJson appends to it and getRefresh1
	 * inserts at index 0.
	 */
	private LinkedList<Map<String, Object>> mListItems = new LinkedList<Map<String, Object>>();

	private PullToRefreshListView mListView;
	private PullToRefreshGridView mGridView;
	private GridView actualGridView;
	private ListView actualListView;
	private ImageView mTopImageView;
	private ListAdapter1 adapter;
	private AnimationDrawable anim;
	private MySDcardFile mySDcardFile;
	/**
	 * Static count of new rows from the last getRefresh1. showtoast reads it and then sets it back
	 * to 0.
	 */
	private static int newsnum;
	private ImageView loadinggif;
	private TextView titleText;
	private float density;
	private LinearLayout nodata_layout;
	private RadioGroup radioGroup;
	/**
	 * Footer bar with the load-more button and a loading row. In list mode it is added as a
	 * ListView footer; in grid mode the adapter returns it as an extra last cell.
	 */
	private View moreview;
	private View.OnClickListener moreListener;
	private RelativeLayout morebutton,loadingLayout;
	private ImageView moreImg,moreImg2;
	private TextView moretext;
	private boolean isGridView;
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.documentlist);

		// The server base URL, session and user id come from the "login" preferences, and weburl
		// is joined to OaUrl for every request.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Editor = Shared.edit();
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		isGridView = Shared.getBoolean("IsGridView", false);
		weburl = this.getString(R.string.url_document_alreadysign);
		mySDcardFile = new MySDcardFile();

		radioGroup = ((RadioGroup) findViewById(R.id.radioGroup2));
		titleText = (TextView) findViewById(R.id.titleView);
		titleText.setText("已签收公文");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		moreImg=(ImageView) moreview.findViewById(R.id.img);
		moreImg2=(ImageView) moreview.findViewById(R.id.img2);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		loadingLayout = (RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
		
		mListView = (PullToRefreshListView) findViewById(R.id.documentlist);
		mGridView = (PullToRefreshGridView) findViewById(R.id.myGridView);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		httprequest = new HttpRequest();
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler();

		// Shows the list or the grid and attaches its listeners before the first load, so
		// Getlist's onPostExecute knows which view gets the adapter.
		ListorGrid_Creat();

		moreListener = new View.OnClickListener() {
			public void onClick(View v) {
				isLoadingMore=true;
				new MoreTask().execute();
			}
		};
		morebutton.setOnClickListener(moreListener);
		// Calls stop() before start() so the animation from the background drawable restarts from
		// its first frame.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		new Getlist().execute();

		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
	}
	/**
	 * Handles a MoreTask reply. The literal "\"NOMOREDATA\"", quotes included, is the JSON string
	 * the server sends when no page is left. On that reply the scroll listener and the button
	 * click are removed, so neither can start another load. Otherwise each element is turned into
	 * a row map and appended to the end of mListItems. getString throws JSONException if a
	 * required key is missing, while thumbnailUrl uses optString and gets an empty string instead.
	 */
	private void toJson(String result) throws JSONException {
		if (result.equals("\"NOMOREDATA\"")) {
			ListorGrid_setOnScrollListener_null();
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
		} else {
				
			JSONArray documentArray = new JSONArray(result);
				int length = documentArray.length();
				
				for (int i = 0; i < length; i++) {
					JSONObject item = documentArray.getJSONObject(i);

					String detail_url = item.getString("detail_url");
					String from_name = item.getString("from_name");
					String from_user_id = item.getString("from_user_id");
					String has_attachment = item.getString("has_attachment");
					String q_id = item.getString("q_id");
					String read_flag = item.getString("read_flag");
					String send_time = item.getString("send_time");
					String subject = item.getString("subject");
					String subject_color = item.getString("subject_color");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("detail_url", detail_url);
					map.put("thumbnailUrl", item.optString("thumbnailUrl"));
					map.put("from_name", from_name);
					map.put("from_user_id", from_user_id);
					map.put("has_attachment", has_attachment);
					map.put("q_id", q_id);
					map.put("read_flag", read_flag);
					map.put("send_time", send_time);
					map.put("subject", subject);
					map.put("subject_color", subject_color);

					mListItems.add(map);
				}

				adapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the grid choice so the next onCreate reopens in grid mode, resets the footer label,
	 * switches views and reloads the whole list into the new view.
	 */
	public void gridView(View view) {
		isGridView = true;
		Editor.putBoolean("IsGridView", true);
		Editor.commit();
		moretext.setText(R.string.lookmorecontent);
		ListorGrid_Creat();
		new Getlist().execute();
	}

	/**
	 * Same as gridView but for list mode: it saves false, shows the ListView and runs a full
	 * reload.
	 */
	public void listView(View view) {
		isGridView = false;
		Editor.putBoolean("IsGridView", false);
		Editor.commit();
		moretext.setText(R.string.lookmorecontent);
		ListorGrid_Creat();
		new Getlist().execute();
	}

	/**
	 * Shows one of the two pull-to-refresh widgets and hides the other. In grid mode, pulling
	 * reloads the whole list through Getlist. In list mode, it runs GetDataTask, which only adds
	 * rows newer than the current first row.
	 */
	private void ListorGrid_Creat() {
		if (isGridView) {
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
			actualGridView.setOnItemClickListener(new ClickEvent());
			actualGridView.setOnScrollListener(this);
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
			actualListView.setOnItemClickListener(new ClickEvent());
			actualListView.setOnScrollListener(this);
			actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

	}

	/**
	 * The helpers below act on whichever inner view matches isGridView, so callers need not check
	 * the mode themselves.
	 */
	private void ListorGrid_setOnScrollListener_this() {
		if (isGridView)
			actualGridView.setOnScrollListener(this);
		else
			actualListView.setOnScrollListener(this);
	}

	private void ListorGrid_setOnScrollListener_null() {
		if (isGridView)
			actualGridView.setOnScrollListener(null);
		else
			actualListView.setOnScrollListener(null);
	}

	private void ListorGrid_setVisibility(int visiable) {
		if (isGridView)
			actualGridView.setVisibility(visiable);
		else
			actualListView.setVisibility(visiable);
	}

	private void ListorGrid_setAdapter(BaseAdapter adapter) {
		if (isGridView)
			actualGridView.setAdapter(adapter);
		else
			actualListView.setAdapter(adapter);
	}

	/**
	 * Adds the footer only in list mode and only once. Grid mode gets its load-more cell from
	 * ListAdapter1.getCount instead.
	 */
	private void ListorGrid_addMoreView() {
		if(isGridView||hadMoreview){;}
		else{
			 actualListView.addFooterView(moreview);
			 actualListView.setFooterDividersEnabled(false);
			 hadMoreview=true;
		 }
	}

	/**
	 * Loads the next page. onPreExecute swaps the button for the loading row, and onPostExecute
	 * swaps them back after toJson has appended the rows or disabled loading.
	 */
	class MoreTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {

			// The offset is the number of rows already loaded: with 10 rows, "10" is sent, so the
			// server returns rows from the eleventh on.
			return httprequest.getDataMore(OaUrl + weburl, Psession,
					"document_todo", String.valueOf(mListItems.size()));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared before parsing, so a later scroll can start the next page even if toJson
			// throws.
			isLoadingMore=false;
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
	/**
	 * Does the same as MoreTask plus toJson in one step, but runs the request on the calling
	 * thread and appends keys in a different order.
	 */
	public void getMore1(String request) throws Exception {
		String result = httprequest.getDataMore(request, Psession,
				"document_todo", String.valueOf(mListItems.size()));
		System.out.println("getMore1-----------result===" + result);
		if (result.equals("\"NOMOREDATA\"")) {
			ListorGrid_setOnScrollListener_null();
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
		} else {
				
			JSONArray documentArray = new JSONArray(result);
				int length = documentArray.length();
				
				for (int i = 0; i < length; i++) {
					JSONObject item = documentArray.getJSONObject(i);
					String q_id = item.getString("q_id");
					String subject = item.getString("subject");
					String read_flag = item.getString("read_flag");
					String has_attachment = item.getString("has_attachment");
					String detail_url = item.getString("detail_url");
					String from_name = item.getString("from_name");
					String from_user_id = item.getString("from_user_id");
					String send_time = item.getString("send_time");
					String subject_color = item.getString("subject_color");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("subject", subject);
					map.put("read_flag", read_flag);
					map.put("has_attachment", has_attachment);
					map.put("from_name", from_name);
					map.put("from_user_id", from_user_id);
					map.put("send_time", send_time);

					map.put("subject_color", subject_color);
					map.put("detail_url", detail_url);
					map.put("thumbnailUrl", item.optString("thumbnailUrl"));

					mListItems.add(map);
				}

				adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Full reload: the list is fetched in the background and shown in onPostExecute on the UI
	 * thread.
	 */
	private class Getlist extends AsyncTask<Void, Void, String> {
		private LinkedList<Map<String, Object>> newItems;

		@Override
		protected String doInBackground(Void... param) {
			try {
				// Fetches a whole new list rather than appending; any failure gives an empty one,
				// so onPostExecute shows the no-data layout. onPostExecute puts it in place.
				newItems = getJSONArray1(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
				newItems = new LinkedList<Map<String, Object>>();
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// The old list is dropped; the existing adapter reads mListItems at each call, so
			// notifyDataSetChanged already sees the new rows.
			mListItems = newItems;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			anim.stop();
			layout.setVisibility(View.GONE);
			if (isGridView) {
				mGridView.onRefreshComplete();
			} else {
				mListView.onRefreshComplete();
			}
			// Turns load-more back on, since an earlier "NOMOREDATA" may have removed both the
			// click and the scroll triggers.
			morebutton.setOnClickListener(moreListener);
			moretext.setText(R.string.lookmorecontent);
			ListorGrid_setOnScrollListener_this();
			try {
				// No rows: the list or grid and the back-to-top button are hidden and the no-data
				// layout is shown instead.
				if (mListItems.size() == 0) {
					ListorGrid_setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				} else {
					// With fewer than 10 rows, no back-to-top button is shown and no footer is
					// added. From 10 rows up, the footer goes in before setAdapter.
					if(mListItems.size()<10){
						mTopImageView.setVisibility(View.GONE);
						adapter = new ListAdapter1(getApplicationContext());
						ListorGrid_setAdapter(adapter);
					}else{
						ListorGrid_addMoreView();
						adapter = new ListAdapter1(getApplicationContext());
						ListorGrid_setAdapter(adapter);
					}
					ListorGrid_setVisibility(View.VISIBLE);
					nodata_layout.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * List-mode pull-to-refresh: fetches newer rows, ends the refresh animation and shows how many
	 * came in.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// If mListItems is empty, getRefresh1 throws on get(0) before any request, and the
				// exception is caught here. The toast then reports the current newsnum.
				getRefresh1(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (isGridView) {
				mGridView.onRefreshComplete();
			} else {
				mListView.onRefreshComplete();
			}
			showtoast();
			super.onPostExecute(result);
		}
	}

	public void getRefresh1(String request) throws Exception {
		// The q_id of the current first row marks the newest row the client has; the server is
		// asked only for rows newer than it.
		String LATEST_ID = (String) mListItems.get(0).get("q_id");
		System.out.println("documentlist---getRefresh1---LATEST_ID=="
				+ LATEST_ID);
		String result = httprequest.getDataRefresh(request, Psession,
				"document", LATEST_ID);

		JSONArray documentArray = new JSONArray(result);
			// Set before the rows are parsed, so showtoast reports the server's count even if a
			// later element fails to parse.
			newsnum = documentArray.length();
			
			// Walks the array from last to first and uses addFirst, so the server's order is kept
			// at the top: [A, B, C] is inserted as C, then B, then A, leaving the list starting A,
			// B, C. The condition i + 1 > 0 is the same as i >= 0. The rows are put at the top of
			// mListItems on the UI thread.
			final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
			for (int i = newsnum - 1; i + 1 > 0; i--) {
				JSONObject item = documentArray.getJSONObject(i);

				String q_id = item.getString("q_id");
				String subject = item.getString("subject");
				String read_flag = item.getString("read_flag");
				String has_attachment = item.getString("has_attachment");
				String detail_url = item.getString("detail_url");

				String from_name = item.getString("from_name");
				String from_user_id = item.getString("from_user_id");
				String send_time = item.getString("send_time");
				String subject_color = item.getString("subject_color");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("subject", subject);
				map.put("read_flag", read_flag);
				map.put("has_attachment", has_attachment);
				map.put("from_name", from_name);
				map.put("from_user_id", from_user_id);
				map.put("send_time", send_time);
				map.put("subject_color", subject_color);

				map.put("detail_url", detail_url);
				map.put("thumbnailUrl", item.optString("thumbnailUrl"));

				fresh.addFirst(map);
			}
			// The list is changed through the handler so that the adapter's data only changes on
			// the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					mListItems.addAll(0, fresh);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
	}

	/**
	 * Builds a custom toast from R.layout.toast that spans the screen width near the top. The
	 * offset is 50 dp turned into pixels: at density 2.0 it is 100 px.
	 */
	@SuppressWarnings("deprecation")
	public void showtoast() {
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
		final Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		// Zero new rows shows the "no new document" string; otherwise the count comes before
		// item_newdocumet, for example 3 rows gives "3" followed by that string.
		if (newsnum == 0) {
			String no_newemail = this
					.getString(R.string.no_newdocument);
			tv.setText(no_newemail);
			tv.setTextColor(Color.WHITE);

			toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0,
					(int) (50 * density));
			toast.show();
		} else {
			String item_newdocumet = this
					.getString(R.string.item_newdocumet);
			String strpop = String.valueOf(newsnum) + item_newdocumet;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0,
					(int) (50 * density));
			toast.show();
		}
		// Reset so the next toast does not count the same rows again.
		newsnum = 0;
	}

	/**
	 * Opens the tapped document. The q_id and detail path are read back from the row's own
	 * TextViews, which getView fills for both layouts.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer or the grid's extra cell has no data fields, so a tap on it does nothing
			// here.
			if (view == moreview) {
				return;
			}

			TextView detail_urlText = (TextView) view
					.findViewById(R.id.detail_urlText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			String q_id = (String) q_idText.getText();
			try {
				TextView subjectText = (TextView) view.findViewById(R.id.subjectText);
				CharSequence ctextView = subjectText.getText();
				if (!TextUtils.isEmpty(ctextView)) {
					String subject = ctextView.toString();
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			String detail_url = (String) detail_urlText.getText();
			// detail_url from the server is relative, so it is prefixed with the host that
			// getDetailAddress works out from OaUrl.
			String host_url = httprequest.getDetailAddress(OaUrl);
			detail_url = host_url + detail_url;
			Intent intent = new Intent(DocumentAlreadySign.this, documentview2.class);
			intent.putExtra("detail_url", detail_url);
			intent.putExtra("q_id", q_id);
			// Tells documentview2 that the document comes from the already-signed list.
			intent.putExtra("ftype", "alreadysign");
			startActivity(intent);
		}

	}

	/**
	 * Runs on Getlist's background thread and returns a new list without touching mListItems.
	 * "\"NODATA\"" gives an empty list, so the no-data layout appears. "IsLost" means the session
	 * has ended: it opens the login screen with RELOGIN set, closes this activity and returns the
	 * empty list.
	 */
	public LinkedList<Map<String, Object>> getJSONArray1(String request)
			throws Exception {

		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String result1 = httprequest.getDataList(request, Psession,
				"document", Uid);

		if (result1.equals("\"NODATA\"")) {
		} else {
			if (result1.equals("IsLost")) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(DocumentAlreadySign.this, login.class);
				startActivity(intent);
				finish();
				return list;
			}
			JSONArray documentArray = new JSONArray(result1);
				int length = documentArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = documentArray.getJSONObject(i);
					String detail_url = item.getString("detail_url");
					String from_name = item.getString("from_name");
					String from_user_id = item.getString("from_user_id");
					String has_attachment = item.getString("has_attachment");
					String q_id = item.getString("q_id");
					String read_flag = item.getString("read_flag");
					String send_time = item.getString("send_time");
					String subject = item.getString("subject");
					String subject_color = item.getString("subject_color");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("detail_url", detail_url);
					map.put("thumbnailUrl", item.optString("thumbnailUrl"));
					map.put("from_name", from_name);
					map.put("from_user_id", from_user_id);
					map.put("has_attachment", has_attachment);
					map.put("q_id", q_id);
					map.put("read_flag", read_flag);
					map.put("send_time", send_time);
					map.put("subject", subject);
					map.put("subject_color", subject_color);
					list.add(map);
				}

		}
		return list;
	}

	public void OnBackToMain(View view) {
		finish();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// For example, with firstVisibleItem 5 and 6 visible rows, the last visible index is 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when scrolling stops with the last visible index equal to the adapter count. With
		// n data rows at indexes 0 to n−1, index n is one past the last row, such as the footer.
		// The 500 ms delay lets the scroll settle before the page load starts.
		if (lastVisibleIndex == adapter.getCount()&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if(isLoadingMore)
				;
			else{
				isLoadingMore=true;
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

	/**
	 * Reads mListItems directly at each call, so replacing or changing the list only needs
	 * notifyDataSetChanged.
	 */
	public class ListAdapter1 extends BaseAdapter {

		private LayoutInflater inflater;

		public ListAdapter1(Context context) {
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			System.out.println("documentlist--Adapter--getCount()return=="+mListItems.size());
			// Grid mode reports one extra position for the load-more cell, which getView serves at
			// index mListItems.size().
			if (isGridView)
				return mListItems.size()+1;
			else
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
			View view;

			// The position just past the data returns the shared moreview with its arrow images
			// visible. In list mode data rows hide those images, because the same view is the
			// ListView footer.
			if (position == mListItems.size()) {
				System.out.println("isGridView&&moreViewEnable&& position == list.size()");
				moreImg.setVisibility(View.VISIBLE);
				moreImg2.setVisibility(View.VISIBLE);
				view = moreview;
			} else {
				if (isGridView){;}
				else{
					moreImg.setVisibility(View.GONE);
					moreImg2.setVisibility(View.GONE);
				}
				// A recycled view is reused only if it has a doc_titleText view; otherwise a
				// layout for the current mode is inflated.
				if (convertView != null && convertView.findViewById(R.id.doc_titleText) != null) {
					view = convertView;
				} else {
					if (isGridView) {
						view = inflater.inflate(R.layout.document_grid_adapter, null);
					} else {
						view = inflater.inflate(R.layout.documentitem2, null);
					}
				}

				// Grid cells show the title and a thumbnail. The loading drawable animates until
				// DownloadBitmapTask fetches OaUrl plus thumbnailUrl with the session.
				if (isGridView) {
					TextView doc_titleText = (TextView) view.findViewById(R.id.doc_titleText);
					TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
					TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
					q_idText.setText((String) mListItems.get(position).get("q_id"));
					doc_titleText.setText((String) mListItems.get(position).get("subject"));
					detail_urlText.setText((String) mListItems.get(position).get("detail_url"));

					ImageView imageView = (ImageView) view.findViewById(R.id.img);
					String picurl = (String) mListItems.get(position).get("thumbnailUrl");
					imageView.setImageResource(R.drawable.loading);
					anim = (AnimationDrawable) imageView.getDrawable();
					anim.stop();
					anim.start();
					new DownloadBitmapTask(OaUrl + picurl, Psession, imageView, true, mySDcardFile).execute();
				} else {
					// List rows show subject, sender and time. q_id and detail_url are also
					// written to hidden fields so ClickEvent can read them back.
					TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
					TextView subjectText = (TextView) view.findViewById(R.id.subjectText);
					TextView from_nameText = (TextView) view.findViewById(R.id.from_nameText);
					TextView send_timeText = (TextView) view.findViewById(R.id.send_timeText);
					TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);

					q_idText.setText((String) mListItems.get(position).get("q_id"));
					subjectText.setText((String) mListItems.get(position).get("subject"));
					from_nameText.setText((String) mListItems.get(position).get("from_name"));
					send_timeText.setText((String) mListItems.get(position).get("send_time"));
					detail_urlText.setText((String) mListItems.get(position).get("detail_url"));
				}
			}
			return view;
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
