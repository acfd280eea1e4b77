/*
 * Shows the signed-in user's pending documents from the OA server, either as a pull-to-refresh
 * list or as a thumbnail grid, chosen by the saved IsGridView preference. Every server call runs
 * in an AsyncTask. Getlist replaces mListItems wholesale, GetDataTask (list-mode pull) inserts
 * newer rows at the top, and MoreTask appends the next page using the current row count as the
 * offset. The single mListItems list is shared by every task and by ListAdapter1, so each change
 * is followed by notifyDataSetChanged on the UI thread. A "\"NOMOREDATA\"" reply detaches the
 * load-more triggers until the next full reload reattaches them, and tapping a row opens
 * documentview2 with that row's fields.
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
import com.ebensz.utils.latest.Log;
import com.td.lib.BaseActivity;
import com.td.lib.DownloadBitmapTask;
import com.td.lib.HttpRequest;
import com.td.lib.MySDcardFile;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshGridView;
import com.td.lib.PullToRefreshListView;
import com.td.model.DocTabConfigInfo;
import com.td.view.documentview2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to scrolls of whichever of the two inner views is active, so that stopping at the end of
 * the data can start a page load.
 */
public class documentlist_todo extends BaseActivity implements AbsListView.OnScrollListener {

	private ImageView loadinggif;
	private TextView titleText, moretext;
	private String Psession;
	private ListAdapter1 adapter;
	private String OaUrl;
	private RelativeLayout morebutton;
	private RelativeLayout loadingLayout;

	/**
	 * Each map holds the q_id, doc_title, type, detail_url and thumbnailUrl strings, plus a
	 * tabconfig List of DocTabConfigInfo that stays empty unless isMoreThan1102 is set. Getlist
	 * swaps in a new list, so a reference taken before a reload still points at the old rows.
	 */
	private LinkedList<Map<String, Object>> mListItems = new LinkedList<Map<String, Object>>();
	private HttpRequest httprequest;

	/**
	 * True while moreview is attached as the ListView footer. It keeps addFooterView from running
	 * twice and tells gridView() to detach the footer.
	 */
	private boolean hadMoreview = false;

	private ImageView moreImg, moreImg2;
	private View moreview;
	private View.OnClickListener moreListener;

	private LinearLayout nodata_layout, layout;

	/**
	 * Count of rows from the last refresh. It is static, so all instances share it; showtoast
	 * reports it and then resets it to 0.
	 */
	static private int newsnum;

	private Handler handler;

	private String Uid;

	private AnimationDrawable anim;

	private String tag = getClass().getSimpleName();

	/**
	 * Prevents a second MoreTask from starting while one is running. The more button and
	 * onScrollStateChanged set it; only MoreTask.onPostExecute clears it.
	 */
	private boolean isLoadingMore = false;

	private ListView actualListView;
	private GridView actualGridView;
	private PullToRefreshListView mListView;
	private PullToRefreshGridView mGridView;

	private SharedPreferences Shared;
	private SharedPreferences.Editor Editor;
	private String weburl;

	private boolean isGridView;
	private RadioGroup radioGroup;
	private ImageView mTopImageView;
	private String webVersion;
	private boolean isMoreThan1102;
	/**
	 * Screen density, used to turn the 50-unit toast offset into pixels.
	 */
	private float density;

	private MySDcardFile mySDcardFile;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.documentlist);
		// All session data comes from the "login" preferences; a missing key yields an empty
		// string or false.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Editor = Shared.edit();
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		webVersion = Shared.getString("Web_version", "");
		isGridView = Shared.getBoolean("IsGridView", false);
		isMoreThan1102 = Shared.getBoolean("isMoreThan1102", false);

		Log.i("-----------" + tag + "-----Psession:------", Psession);

		weburl = getString(R.string.url_document_todo);
		mySDcardFile = new MySDcardFile();

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup2);
		titleText = (TextView) findViewById(R.id.titleView);
		titleText.setText("待办公文");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);

		// The more bar is inflated once and reused: as the list footer in list mode, and as the
		// extra last cell returned by ListAdapter1 in grid mode.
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
		// Must run before the first Getlist, so that actualListView or actualGridView is set when
		// onPostExecute attaches the adapter and the scroll listener.
		ListorGrid_Creat();
		moreListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isLoadingMore = true;

				new MoreTask().execute();
			}
		};
		morebutton.setOnClickListener(moreListener);
		anim = (AnimationDrawable) loadinggif.getBackground();
		// AnimationDrawable.start() has no effect while the animation is already running, so
		// stopping it first restarts the loading animation from its first frame.
		anim.stop();
		anim.start();
		// First full load; its onPostExecute hides the loading layout and builds the adapter.
		new Getlist().execute();

		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;

	}

	/**
	 * Parses a MoreTask reply and appends its rows to mListItems. The exact text "\"NOMOREDATA\"",
	 * a JSON string including its quotes, ends paging: the scroll listener and the button handler
	 * are removed and the label changes, until Getlist restores them. Any other text must be a
	 * JSON array, or a JSONException is thrown.
	 */
	private void toJson(String result) throws JSONException {
		if (result.equals("\"NOMOREDATA\"")) {
			ListorGrid_setOnScrollListener_null();
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);

		} else {
			JSONArray jsonArray = new JSONArray(result);
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				String q_id = jsonObject.getString("q_id");
				String doc_title = jsonObject.getString("doc_title");
				String type = jsonObject.getString("type");
				String detail_url = jsonObject.getString("detail_url");
				String thumbnailUrl = jsonObject.getString("thumbnailUrl");

				List<DocTabConfigInfo> tabcofigs = new ArrayList<DocTabConfigInfo>();
				// tabconfig entries are read only when isMoreThan1102 is set. Otherwise the row
				// gets an empty list, which ClickEvent still passes to documentview2.
				if (isMoreThan1102) {
					JSONArray jsonTabconfigArray = jsonObject
							.getJSONArray("tabconfig");
					for (int j = 0; j < jsonTabconfigArray.length(); j++) {
						DocTabConfigInfo info = new DocTabConfigInfo();
						JSONObject tabJSONobject = jsonTabconfigArray
								.getJSONObject(j);
						String key = tabJSONobject.getString("key");
						String value = tabJSONobject.getString("value");
						info.setKey(key);
						info.setValue(value);
						tabcofigs.add(info);
					}
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("doc_title", doc_title);
				map.put("type", type);
				map.put("detail_url", detail_url);
				map.put("thumbnailUrl", thumbnailUrl);
				map.put("tabconfig", tabcofigs);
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
	 * Switches to grid mode, saves the choice and reloads. A view can have only one parent, so the
	 * footer must come off the ListView before the grid adapter can return moreview as a cell.
	 */
	public void gridView(View view) {
		if (hadMoreview) {
			actualListView.removeFooterView(moreview);
			actualListView.setAdapter(null);
			hadMoreview = false;
		}
		isGridView = true;
		Editor.putBoolean("IsGridView", true);
		Editor.commit();

		moretext.setText(R.string.lookmorecontent);
		ListorGrid_Creat();
		new Getlist().execute();
	}

	/**
	 * Switches to list mode and reloads. Getlist adds the footer again only when at least 10 rows
	 * arrive.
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
	 * Shows one of the two pull-to-refresh views, hides the other, and wires listeners on the
	 * inner view. A pull in grid mode runs a full Getlist reload, while a pull in list mode runs
	 * GetDataTask, which fetches only rows newer than the first one.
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
	 * Reattaches this activity as the scroll listener on the active view, after a "\"NOMOREDATA\""
	 * reply removed it.
	 */
	private void ListorGrid_setOnScrollListener_this() {
		if (isGridView) {
			actualGridView.setOnScrollListener(this);
		} else {
			actualListView.setOnScrollListener(this);
		}
	}

	private void ListorGrid_setOnScrollListener_null() {
		if (isGridView) {
			actualGridView.setOnScrollListener(null);
		} else {
			actualListView.setOnScrollListener(null);
		}
	}

	private void ListorGrid_setVisibility(int vis) {
		if (isGridView) {
			actualGridView.setVisibility(vis);
		} else {
			actualListView.setVisibility(vis);
		}

	}

	private void ListorGrid_setAdapter(BaseAdapter adapter) {
		if (isGridView) {
			actualGridView.setAdapter(adapter);
		} else {
			actualListView.setAdapter(adapter);
		}
	}

	/**
	 * Only the ListView gets a footer; in grid mode the more bar comes from ListAdapter1 as a cell
	 * instead.
	 */
	private void ListorGrid_addMoreView() {
		if (!isGridView) {
			if (!hadMoreview) {
				actualListView.addFooterView(moreview);
				actualListView.setFooterDividersEnabled(false);
				hadMoreview = true;
			}
		}

	}

	/**
	 * The offset is the current item count: with 20 items loaded it sends "20".
	 */
	public void getMore1(String url) throws Exception {
		String result = httprequest.getDataMore(url, Psession,
				"document_todo", String.valueOf(mListItems.size()));
		System.out.println("getMore1-----------result===" + result);
		if (result.equals("\"NOMOREDATA\"")) {
			ListorGrid_setOnScrollListener_null();
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
		} else {
			JSONArray jsonArray = new JSONArray(result);
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				String q_id = jsonObject.getString("q_id");
				String doc_title = jsonObject.getString("doc_title");
				String type = jsonObject.getString("type");
				String detail_url = jsonObject.getString("detail_url");
				String thumbnailUrl = jsonObject.getString("thumbnailUrl");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("doc_title", doc_title);
				map.put("type", type);
				map.put("detail_url", detail_url);
				map.put("thumbnailUrl", thumbnailUrl);
				map.put("tabconfig", isMoreThan1102 ? DocTabConfigInfo.listOf(jsonObject.getJSONArray("tabconfig")) : new ArrayList<DocTabConfigInfo>());
				mListItems.add(map);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the server for documents newer than the first row's q_id and stores their count in
	 * newsnum for showtoast. When mListItems is empty, get(0) throws IndexOutOfBoundsException,
	 * which GetDataTask catches and prints.
	 */
	public void getRefresh1(String url) throws Exception {
		String result = null;
		String LATEST_ID = (String) mListItems.get(0).get("q_id");
		System.out.println("documentlist---getRefresh1---LATEST_ID=="
				+ LATEST_ID);
		result = httprequest.getDataRefresh(url, Psession, "document",
				LATEST_ID);
		JSONArray jsonArray = new JSONArray(result);
		newsnum = jsonArray.length();
		// walk backwards so that addFirst keeps the server's order at the top; the rows are put
		// at the top of mListItems on the UI thread
		final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
		// i + 1 > 0 is the same test as i >= 0. For a reply [A, B, C], the loop visits C, B, A,
		// and addFirst builds [A, B, C], which then goes in front of the existing rows.
		for (int i = newsnum - 1; i + 1 > 0; i--) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			String q_id = jsonObject.getString("q_id");
			String doc_title = jsonObject.getString("doc_title");
			String type = jsonObject.getString("type");
			String detail_url = jsonObject.getString("detail_url");
			String thumbnailUrl = jsonObject.getString("thumbnailUrl");
			List<DocTabConfigInfo> tabcofigs = new ArrayList<DocTabConfigInfo>();
			if (isMoreThan1102) {
				JSONArray jsonTabconfigArray = jsonObject
						.getJSONArray("tabconfig");
				for (int j = 0; j < jsonTabconfigArray.length(); j++) {
					DocTabConfigInfo info = new DocTabConfigInfo();
					JSONObject tabJSONobject = jsonTabconfigArray
							.getJSONObject(j);
					String key = tabJSONobject.getString("key");
					String value = tabJSONobject.getString("value");
					info.setKey(key);
					info.setValue(value);
					tabcofigs.add(info);
				}
			}

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("doc_title", doc_title);
			map.put("type", type);
			map.put("detail_url", detail_url);
			map.put("thumbnailUrl", thumbnailUrl);
			map.put("tabconfig", tabcofigs);
			fresh.addFirst(map);
		}
		// The rows are posted to the handler because this method runs on the AsyncTask's
		// background thread, while the adapter reads mListItems on the UI thread.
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
	 * Shows a custom toast pinned to the top of the screen, with either the new-document count or
	 * a no-new-documents message. The y offset is 50 * density, so at density 2.0 the toast sits
	 * 100 px down. newsnum is cleared so the next pull starts from 0.
	 */
	public void showtoast() {
		View toastRoot = getLayoutInflater().inflate(R.layout.toast,
				null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		if (newsnum == 0) {

			String no_newemail = getString(R.string.no_newdocument);
			tv.setText(no_newemail);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
					(int) (50 * density));
			toast.show();

		} else {
			String item_newdocumet = getString(R.string.item_newdocumet);
			String strpop = String.valueOf(newsnum) + item_newdocumet;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);

			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
					(int) (50 * density));
			toast.show();
		}
		newsnum = 0;

	}

	private int lastVisibleIndex;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible row; with first 15 and count 10, it is 24.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Starts a page load only when the last visible index equals the adapter count, no load is
		// in flight, and scrolling has just stopped. isLoadingMore is set at once, so further
		// stops during the 500 ms before MoreTask runs do nothing.
		if (lastVisibleIndex == adapter.getCount() && isLoadingMore == false) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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

	}

	/**
	 * Fetches the first page into a new list without touching mListItems, so Getlist can swap it
	 * in on the UI thread. "\"NODATA\"" yields an empty list. "IsLost" opens login with RELOGIN
	 * set to isLost, finishes this activity and returns an empty list. Any other text must parse
	 * as a JSON array.
	 */
	public LinkedList<Map<String, Object>> getJSONArray1(String url)
			throws Exception {
		String result = null;
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		result = httprequest.getDataList(url, Psession, "document", Uid);

		Log.i("-----------" + tag + "-----result:------", result);
		if (!result.equals("\"NODATA\"")) {
			if (result.equals("IsLost")) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(this, login.class);
				startActivity(intent);
				finish();
				return list;
			}
			JSONArray jsonArray = new JSONArray(result);
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				String q_id = jsonObject.getString("q_id");
				String doc_title = jsonObject.getString("doc_title");
				String type = jsonObject.getString("type");
				String detail_url = jsonObject.getString("detail_url");
				String thumbnailUrl = jsonObject.getString("thumbnailUrl");

				List<DocTabConfigInfo> tabcofigs = new ArrayList<DocTabConfigInfo>();
				if (isMoreThan1102) {
					JSONArray jsonTabconfigArray = jsonObject
							.getJSONArray("tabconfig");
					for (int j = 0; j < jsonTabconfigArray.length(); j++) {
						DocTabConfigInfo info = new DocTabConfigInfo();
						JSONObject tabJSONobject = jsonTabconfigArray
								.getJSONObject(j);
						String key = tabJSONobject.getString("key");
						String value = tabJSONobject.getString("value");
						info.setKey(key);
						info.setValue(value);
						tabcofigs.add(info);
					}
				}

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("doc_title", doc_title);
				map.put("type", type);
				map.put("detail_url", detail_url);
				map.put("thumbnailUrl", thumbnailUrl);
				map.put("tabconfig", tabcofigs);
				list.add(map);
			}
		}
		return list;
	}

	public void OnBackToMain(View view) {
		finish();
	}

	/**
	 * Reloads the whole list each time the activity comes back from stopped, for example after
	 * documentview2 closes.
	 */
	@Override
	protected void onRestart() {
		new Getlist().execute();
		super.onRestart();
	}


	/**
	 * Binds mListItems to rows or grid cells. In grid mode getCount is one larger than the data,
	 * so the last position returns moreview; in list mode the more bar is a ListView footer that
	 * the adapter does not count. The TextView fields are rebound on every getView call, so they
	 * hold only the most recent row.
	 */
	public class ListAdapter1 extends BaseAdapter {
		private LayoutInflater inflater;
		private TextView typeText;
		private TextView doc_titleText;
		private TextView q_idText;
		private TextView detail_urlText;
		private ImageView mImageView;

		public ListAdapter1(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return isGridView ? mListItems.size() + 1 : mListItems.size();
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
			// Reached only in grid mode, where position mListItems.size() is the extra cell: with
			// 12 rows, position 12 returns moreview.
			if (position == mListItems.size()) {
				System.out.println("isGridView&&moreViewEnable&& position == list.size()");
				moreImg.setVisibility(View.VISIBLE);
				moreImg2.setVisibility(View.VISIBLE);
				return moreview;
			} else {
				// moreview is the same object in both modes, so list-mode binds hide the two
				// images that grid mode shows on it.
				if (!isGridView) {
					moreImg.setVisibility(View.GONE);
					moreImg2.setVisibility(View.GONE);
				}
				View view;
				// A recycled view without a doc_titleText child is not reused; a fresh row in the
				// current mode's layout is inflated instead.
				if (convertView == null
						|| convertView.findViewById(R.id.doc_titleText) == null) {
					if (isGridView) {
						view = inflater.inflate(R.layout.document_grid_adapter,
								null);
					} else {
						view = inflater.inflate(R.layout.documentitem1, null);
					}
				} else {
					view = convertView;
				}
				typeText = (TextView) view.findViewById(R.id.typeText);
				doc_titleText = (TextView) view.findViewById(R.id.doc_titleText);
				q_idText = (TextView) view.findViewById(R.id.q_idText);
				detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);

				// Each grid bind shows the loading animation and starts a DownloadBitmapTask for
				// OaUrl plus the row's thumbnailUrl, so scrolling back over a cell starts another
				// download.
				if (isGridView) {
					mImageView = (ImageView) view.findViewById(R.id.img);
					String picurl = (String) mListItems.get(position).get(
							"thumbnailUrl");
					mImageView.setImageResource(R.drawable.loading);
					anim = (AnimationDrawable) mImageView.getDrawable();
					anim.stop();
					anim.start();
					new DownloadBitmapTask(OaUrl + picurl, Psession,
							mImageView, true, mySDcardFile).execute();
				}
				// ClickEvent reads q_id, the title and detail_url back from these TextViews, so
				// they are set on every bind, including on reused views.
				q_idText.setText((String) mListItems.get(position).get("q_id"));
				doc_titleText.setText((String) mListItems.get(position).get(
						"doc_title"));
				typeText.setText((String) mListItems.get(position).get("type"));
				detail_urlText.setText((String) mListItems.get(position).get(
						"detail_url"));
				return view;
			}
		}
	}

	/**
	 * Opens documentview2 for a tapped row. q_id, the title and detail_url come from the row's
	 * TextViews, while tabconfig is looked up in mListItems by position. detail_url is prefixed
	 * with the host that getDetailAddress derives from OaUrl. Taps on the more bar are ignored.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (view == moreview) {
				return;
			}
			TextView detail_urlText = (TextView) view
					.findViewById(R.id.detail_urlText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			String q_id = (String) q_idText.getText();

			TextView doc_titleText = (TextView) view.findViewById(R.id.doc_titleText);
			String title = doc_titleText.getText().toString();
			String detail_url = (String) detail_urlText.getText();

			String host_url = httprequest.getDetailAddress(OaUrl);

			detail_url = host_url + detail_url;
			Intent intent = new Intent(documentlist_todo.this, documentview2.class);
			intent.putExtra("detail_url", detail_url);
			intent.putExtra("q_id", q_id);
			intent.putExtra("ftype", "todo");
			intent.putExtra("title", title);
			intent.putExtra(
					"tabconfig",
					(Serializable) mListItems.get(position).get(
							"tabconfig"));
			startActivity(intent);
		}
	}

	/**
	 * Full reload, used at start, on a mode switch, on restart and on a grid pull. Any error
	 * during the fetch becomes an empty list, which shows the no-data layout.
	 */
	private class Getlist extends AsyncTask<Void, Void, String> {
		private LinkedList<Map<String, Object>> newItems;

		@Override
		protected String doInBackground(Void... params) {
			try {
				newItems = getJSONArray1(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
				newItems = new LinkedList<Map<String, Object>>();
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// The list is replaced on the UI thread; the old adapter is notified before a new
			// ListAdapter1 is built below.
			mListItems = newItems;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			anim.stop();
			layout.setVisibility(View.GONE);
			if(isGridView){
				mGridView.onRefreshComplete();
			} else {
				mListView.onRefreshComplete();
			}
			// Restores the load-more button, its label and the scroll listener, any of which a
			// "\"NOMOREDATA\"" reply may have removed.
			morebutton.setOnClickListener(moreListener);
			moretext.setText(R.string.lookmorecontent);
			ListorGrid_setOnScrollListener_this();
			
			try {
				if (mListItems.size() == 0) {
					ListorGrid_setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				} else {
					// Fewer than 10 rows get no footer and no back-to-top button; 10 or more add
					// the footer once, guarded by hadMoreview.
					if (mListItems.size() < 10) {
						mTopImageView.setVisibility(View.GONE);
						adapter = new ListAdapter1(getApplicationContext());
						ListorGrid_setAdapter(adapter);
					} else {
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
	 * List-mode pull refresh. Any failure in getRefresh1, including on an empty list, is only
	 * printed, and the toast then reports whatever newsnum holds.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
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
			if(isGridView){
				mGridView.onRefreshComplete();
			} else {
				mListView.onRefreshComplete();
			}
			showtoast();
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the next page, using the current row count as the offset, and appends it through
	 * toJson. The loading spinner replaces the more button while the task runs.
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
			return httprequest.getDataMore(OaUrl + weburl, Psession,
					"document_todo", String.valueOf(mListItems.size()));
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared before parsing, so another page can be requested even if toJson throws.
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
}
