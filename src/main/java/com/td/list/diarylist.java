/*
 * Shows a user's diary entries in a pull-to-refresh list with three columns, personal, share and
 * others, chosen by the ftype field, which also decides which row list and adapter is live and
 * which type each server request names. Each column is first filled by an AsyncTask that calls
 * getJSONArray in the background and then, on the UI thread, swaps in the list, builds the adapter
 * and shows either the list or an empty-data layout. Pulling down refreshes the personal column by
 * putting newer rows at the top, and the footer button or a scroll to the end runs MoreTask, which
 * posts the current row count and appends the next page through toJson. The others column is a
 * tree: tapping a non-diary row pushes its parent id onto parentIDList and loads that row's
 * children, and Back pops the stack before it closes the activity. The session cookie and base URL
 * come from the saved login preferences.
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.android.spiritxinxian.newdiary;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.personaldiaryview;
import com.td.view.sharediaryview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the scroll listener of the inner ListView, so it can start paging when the user scrolls to
 * the end of the personal or share column.
 */
public class diarylist extends BaseActivity implements AbsListView.OnScrollListener {
	private SharedPreferences Shared;
	/**
	 * Cookie name sent with the session value on the direct HTTP posts in getMore and
	 * GetDaryCategory; it is static, so it is shared by every instance and set again in each
	 * onCreate.
	 */
	private static String phpsessidName; // 会话标识名
	/**
	 * Session value from the saved login, passed to HttpRequest on list and refresh calls and sent
	 * as the cookie value on the direct posts.
	 */
	private String Psession;
	private String Uid;
	/**
	 * Every list, refresh and paging request goes to OaUrl followed by weburl; the others column
	 * appends Q_ID and TYPE path segments to that.
	 */
	private String OaUrl, weburl;// 用于读取URL库
	private PullToRefreshListView mlistview;
	private ImageView mTopImageView;// 回到顶部
	private LinearLayout textnullshare;
	private LinearLayout textnull;
	private TextView moretext;
	/**
	 * Row count from the last personal refresh; the refresh methods set it and showtoast or
	 * showtoastshare read it and reset it to 0. It is static, so every instance shares one
	 * counter.
	 */
	private static int newsnum;
	/**
	 * Footer view inflated from the morebar layout; it holds the more button, the loading spinner
	 * and the text that reports the paging state, and the list tasks add it to the ListView only
	 * in some branches.
	 */
	private View moreview;
	private LinearLayout layout;
	private RelativeLayout loadingLayout;
	private RelativeLayout morebutton;// 更多数据按钮
	private MyListAdapter adapter;
	private OthersListAdapter othersadapter;
	private ShareListAdapter shareadapter;
	/**
	 * Rows of the personal column. The list tasks replace this field with a fresh list rather than
	 * filling it, so any code must read the field each time instead of keeping a reference.
	 */
	private LinkedList<Map<String, Object>> mListItems= new LinkedList<Map<String, Object>>();
	private LinkedList<Map<String, Object>> mListItemsshare= new LinkedList<Map<String, Object>>();
	private LinkedList<Map<String, Object>> mListItemsothers= new LinkedList<Map<String, Object>>();
	private AnimationDrawable anim;	//进度动画
	private ImageView loadinggif;
	/**
	 * One of "personal", "share" or "others"; it is set before a column's task starts, and the
	 * tasks, adapters, requests and click handling all read it when they run.
	 */
	private String ftype = "personal";//栏目类型
	/**
	 * Set by toJson when the server answers the personal column's paging request with
	 * "NOMOREDATA"; it stays true for the life of the activity.
	 */
	private boolean diarynomoredata = false;//是否还有更多数据
	private boolean sharenomoredata = false;//是否还有更多数据
	private float density;
	private ListView actualListView;//listview替代
	private HttpRequest httprequest;
	private Handler handler;
	/**
	 * Position of the last visible row, kept by onScroll and compared to the adapter count in
	 * onScrollStateChanged.
	 */
	private int lastVisibleIndex;//最底部视图的索引。
	/**
	 * Parent id of the level currently shown in the others column; "0" is the root level that
	 * GetlistOthers loads.
	 */
	private String parentID = "0";
	/**
	 * Stack of parent ids for the others column; ClickEvent pushes one for each folder entered and
	 * Back pops the most recent one to go up a level.
	 */
	private LinkedList<String> parentIDList = new LinkedList<String>();
	/**
	 * Request code for the new-diary screen, matched in onActivityResult.
	 */
	private static final int NEW_DIARY = 1;//新日志
	/**
	 * Key and value lists filled in parallel by GetDaryCategory and handed to the new-diary
	 * screen; keylist and valuelist take the plain string entries, the audit lists the entries of
	 * the nested audit_user object.
	 */
	private ArrayList<String> keylist = new ArrayList<String>();
	private ArrayList<String> valuelist = new ArrayList<String>();
	private ArrayList<String> auditkeylist = new ArrayList<String>();
	private ArrayList<String> auditvaluelist = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diarylist);
		phpsessidName = getString(R.string.sessid_name);// 会话标识名
		// The stored values default to "" when no login has been saved.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_diary);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		layout = (LinearLayout) this.findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) this.findViewById(R.id.imageView2);
		textnull = (LinearLayout) this.findViewById(R.id.nodata_layout);
		textnullshare = (LinearLayout) this.findViewById(R.id.nodata_layout2);
		// 加载moreview
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		mlistview = (PullToRefreshListView) this.findViewById(R.id.diarylist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		httprequest = new HttpRequest();
		handler = new Handler();

		mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView();
		// Set a listener to be invoked when the list should be refreshed.
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (ftype.equals("personal"))
					new GetDataTask().execute();
				else if (ftype.equals("share"))
					new GetDataTaskshare().execute();
				else if (ftype.equals("others"))
					mlistview.onRefreshComplete();
			}

		});
		// 读取更多
		morebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 当前栏目已全部加载时不再请求
				if (("personal".equals(ftype) && diarynomoredata)
						|| ("share".equals(ftype) && sharenomoredata))
					return;
				if ("personal".equals(ftype)) {
					// Marking the column as loading stops onScrollStateChanged from scheduling a
					// second MoreTask while this one waits; MoreTask.onPostExecute clears the flag
					// again.
					personalIsLoadingMore = true;
				} else if ("share".equals(ftype)) {
					shareIsLoadingMore = true;
				}
				// 延迟执行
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
		});

		// 开启进度动画
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);

		// The ImageView's background must be an AnimationDrawable, or this cast throws; the object
		// created just above is replaced by it.
		anim = (AnimationDrawable) loadinggif.getBackground();

		// start() has no effect on an animation that is already running, so stopping it first
		// makes the progress animation start from the beginning.
		anim.stop();
		anim.start();
		// The first load uses the default column, "personal".
		new Getlist().execute();
		// 缩放
		DisplayMetrics metrics = new DisplayMetrics();
		// Screen density scales the toasts' 50 dp top offset into pixels; at a density of 2.0 the
		// toast sits 100 pixels from the top.
		density = getResources().getDisplayMetrics().density;

		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);// 设置多选框可用
	}

	// 载入日志栏目数据
	public LinkedList<Map<String, Object>> getJSONArray(String diaryURL,
			String ftype) throws Exception {
		// Fetches one column's full list and turns each JSON object into a map; it throws on a
		// network or parse error, and each list task catches that and keeps an empty list, which
		// then shows the no-data layout.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String diaryData = "";

		// ftype picks the list type sent to the server; any value other than "personal" or "share"
		// asks for "diary_others".
		if (ftype.equals("personal")) {
			diaryData = httprequest.getDataList(diaryURL, Psession,
					"diary_personal", Uid);
		} else if (ftype.equals("share")) {
			diaryData = httprequest.getDataList(diaryURL, Psession,
					"diary_share", Uid);

		} else {
			diaryData = httprequest.getDataList(diaryURL, Psession,
					"diary_others", Uid);
		}
		// The server sends the quoted JSON string "NODATA" for an empty column, which returns the
		// empty list without parsing.
		if (!diaryData.equals("\"NODATA\"")) {
			// "IsLost" means the session has expired: the login screen is opened with the RELOGIN
			// extra, this activity finishes, and an empty list is returned.
			if (diaryData.equals("IsLost")) {
				Intent loginIntent = new Intent();
				loginIntent.putExtra("RELOGIN", "isLost");
				loginIntent.setClass(this, login.class);
				startActivity(loginIntent);
				finish();
				return list;
			}
			// Any other reply must be a JSON array, or JSONException reaches the caller; a row
			// missing one of the read keys makes getString throw, so the whole list is lost rather
			// than that row.
			JSONArray diaryArray = new JSONArray(diaryData);
			int diarynum = diaryArray.length();
			// 各个字段保存到hashmap中
			if (ftype.equals("others")) {
				System.out.println("ftype.equals(others)");
				for (int i = 0; i < diarynum; i++) {
					JSONObject Content = diaryArray.getJSONObject(i);
					String q_id = Content.getString("q_id");
					String subject = Content.getString("subject");
					String content = Content.getString("content").trim();
					String detail_url = Content.getString("detail_url");
					String has_attachment = Content.getString("has_attachment");
					String type = Content.getString("type");
					String parent_id = Content.getString("parent_id");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("subject", subject);
					map.put("content", content);
					map.put("has_attachment", has_attachment);
					map.put("detail_url", detail_url);
					map.put("type", type);
					map.put("parent_id", parent_id);
					list.add(map);
					System.out.println("others--map---====" + map);
				}
			} else {
				for (int i = 0; i < diarynum; i++) {
					JSONObject Content = diaryArray.getJSONObject(i);
					String q_id = Content.getString("q_id");
					String subject = Content.getString("subject");
					String count_all = Content.getString("count_all");
					String content = Content.getString("content").trim();
					String detail_url = Content.getString("detail_url");
					String has_attachment = Content.getString("has_attachment");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("subject", subject);
					map.put("content", content);
					map.put("count_all", count_all);
					map.put("has_attachment", has_attachment);
					map.put("detail_url", detail_url);
					list.add(map);
				}
			}
		}
		return list;
	}

	// 刷新个人栏目数据
	public void getRefreshPersonal(String diaryURL) throws Exception {
		// The newest known row is the first one, so its q_id tells the server where new rows
		// start; with an empty personal list get(0) throws IndexOutOfBoundsException, which
		// GetDataTask catches and logs.
		String LATEST_ID = (String) mListItems.get(0).get("q_id");
		String diaryData = httprequest.getDataRefresh(diaryURL, Psession,
				"diary_personal", LATEST_ID);
		Log.d("path", diaryURL);
		Log.d("LATEST_ID", LATEST_ID);
		Log.d("result", diaryData);
		JSONArray diaryArray = new JSONArray(diaryData);
		// The array length is kept in newsnum so that GetDataTask's toast can report how many rows
		// came in.
		newsnum = diaryArray.length();

		// This walks the array from last to first and pushes each item to the front of rows, so
		// the server's order is kept; rows are then put at the top on the main thread. For example,
		// [A,B,C] is added as C, then B, then A, and the list starts A,B,C followed by the older
		// rows. The test i + 1 > 0 is the same as i >= 0.
		final LinkedList<Map<String, Object>> rows = new LinkedList<Map<String, Object>>();
		for (int i = newsnum - 1; i + 1 > 0; i--) {
			JSONObject Content = diaryArray.getJSONObject(i);
			String q_id = Content.getString("q_id");
			String subject = Content.getString("subject");
			String count_all = Content.getString("count_all");
			String content = Content.getString("content").trim();
			String detail_url = Content.getString("detail_url");
			String has_attachment = Content.getString("has_attachment");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("subject", subject);
			map.put("content", content);
			map.put("count_all", count_all);
			map.put("has_attachment", has_attachment);
			map.put("detail_url", detail_url);
			rows.addFirst(map);
		}
		// The handler was created in onCreate on the main thread, so the rows are inserted and the
		// adapter notified on that thread rather than on the background thread that parsed them.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mListItems.addAll(0, rows);
				adapter.notifyDataSetChanged();
			}
		});
	}

	// 刷新共享栏目数据
	public void getRefreshShare(String diaryURL) throws Exception {
		// Both the personal list and the share list must have at least one row here, or get(0)
		// throws; the request type is "diary_personal" with the share list's first count_all
		// appended.
		String LATEST_ID = (String) mListItems.get(0).get("q_id");
		String COUNT_ALL = (String) mListItemsshare.get(0).get("count_all");
		String diaryData = httprequest.getDataRefresh(diaryURL, Psession,
				"diary_personal" + COUNT_ALL, LATEST_ID);
		JSONArray diaryArray = new JSONArray(diaryData);
		newsnum = diaryArray.length();

		// Same reverse walk as the personal refresh, but each row is pushed to the front of the
		// share list directly on the calling thread, so the server's order ends up at the top.
		for (int i = newsnum - 1; i + 1 > 0; i--) {
			JSONObject Content = diaryArray.getJSONObject(i);
			String q_id = Content.getString("q_id");
			String subject = Content.getString("subject");
			String count_all = Content.getString("count_all");
			String content = Content.getString("content").trim();
			String detail_url = Content.getString("detail_url");
			String has_attachment = Content.getString("has_attachment");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("subject", subject);
			map.put("content", content);
			map.put("count_all", count_all);
			map.put("has_attachment", has_attachment);
			map.put("detail_url", detail_url);
			mListItemsshare.addFirst(map);
		}
	}

	/**
	 * 获取网络返回的字节信息
	 * 
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		// Copies the stream in 1024-byte reads until read returns -1, then closes both streams; a
		// 2500-byte body takes reads of 1024, 1024 and 452 bytes.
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

	// toast提示个人栏目未读日志条数
	public void showtoast() {
		// Builds a toast from the custom toast layout so it can be pinned to the top and stretched
		// across the screen.
		View layout = getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(this.getApplicationContext());
		toast.setView(layout);
		TextView tv = (TextView) layout.findViewById(R.id.toastinfo);
		String strpop;
		// With no new rows the fixed no-new-diary text is shown; otherwise the count is put in
		// front of the item text, so newsnum 3 shows "3" followed by that text.
		if (newsnum == 0) {
			strpop = getString(R.string.no_newdiary);
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		} else {
			strpop = getString(R.string.item_newdiary);
			strpop = String.valueOf(newsnum) + strpop;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		}
		// Resetting the count keeps a later toast from reporting rows this one already counted.
		newsnum = 0;
	}

	// toast提示共享栏目未读日志条数
	public void showtoastshare() {
		// Same as showtoast but with the share column's texts; it also reads and resets the shared
		// newsnum.
		View layout = getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(this.getApplicationContext());
		toast.setView(layout);
		TextView tv = (TextView) layout.findViewById(R.id.toastinfo);
		String strpop;
		if (newsnum == 0) {
			strpop = getString(R.string.no_newsharediary);
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		} else {
			strpop = getString(R.string.item_newsharediary);
			strpop = String.valueOf(newsnum) + strpop;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		}
		newsnum = 0;
	}

	// 回到上一级
	public void OnBackToMain(View v) {
		// In the others column with a level to return to, the most recent parent id is popped and
		// that level reloaded; type is null, so the request path ends in "/TYPE/null". In any
		// other case the screen closes.
		if (ftype.equals("others") && !parentIDList.isEmpty()) {
			actualListView.setVisibility(View.VISIBLE);
			textnull.setVisibility(View.GONE);
			parentID = parentIDList.removeLast();
			System.out.println("OnBackToMain-----parentID=====" + parentID);
			String type = null;
			anim.start();
			new GetlistOthersOrg().execute(parentID, type);
		} else
			this.finish();
	}

	// 处理返回键事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than Back keep their default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		// Back repeats OnBackToMain: go up one level in the others column, otherwise close the
		// screen.
		if (ftype.equals("others") && !parentIDList.isEmpty()) {
			actualListView.setVisibility(View.VISIBLE);
			textnull.setVisibility(View.GONE);
			parentID = parentIDList.removeLast();
			System.out.println("OnBackToMain-----parentID=====" + parentID);
			String type = null;
			anim.start();
			new GetlistOthersOrg().execute(parentID, type);
		} else
			this.finish();
		// This runs only for Back, which either pops a level or closes the activity. It returns
		// true, so the event is reported as handled.
		return true;
	}

	// 共享日志栏目
	public void sharediarylist(View target) {
		// ftype is set first so that Getlistshare, the adapters and later paging all work on the
		// share column.
		ftype = "share";
		// A share list already loaded is shown again from memory with the existing adapter; only
		// an empty one is fetched.
		if (mListItemsshare != null && mListItemsshare.size() != 0) {
			actualListView.setVisibility(View.VISIBLE);
			textnull.setVisibility(View.GONE);
			actualListView.setAdapter(shareadapter);
		} else
			new Getlistshare().execute();
	}

	// 他人日志栏目
	public void othersdiarylist(View target) {
		// Like sharediarylist, a loaded others list is reused and an empty one is fetched from the
		// root level; both empty-data layouts are hidden so neither column's message stays on
		// screen.
		ftype = "others";
		if (mListItemsothers != null && mListItemsothers.size() != 0) {
			actualListView.setVisibility(View.VISIBLE);
			textnull.setVisibility(View.GONE);
			textnullshare.setVisibility(View.GONE);
			actualListView.setAdapter(othersadapter);
		} else
			new GetlistOthers().execute();
	}

	public void diary(View target) {
		ftype = "personal";
		// Loaded personal rows are shown again unless the share column has run out of pages; when
		// share is exhausted and personal is not, the list is fetched again, and when both are
		// exhausted the current adapter is set. Any remaining case, such as an empty personal list
		// with share not exhausted, falls to the final fetch.
		if (mListItems.size() > 0 && sharenomoredata == false) {
			actualListView.setVisibility(View.VISIBLE);
			textnull.setVisibility(View.GONE);
			textnullshare.setVisibility(View.GONE);
			actualListView.setAdapter(adapter);
		} else if (sharenomoredata == true && diarynomoredata == false) {
			new Getlist().execute();
		} else if (diarynomoredata == true && sharenomoredata == true) {
			actualListView.setAdapter(adapter);
		} else
			new Getlist().execute();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, with the first visible row at 5 and 6 rows on screen, the last visible
		// index is 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/** 是否正在加载更多 */
	private boolean personalIsLoadingMore = false;
	private boolean shareIsLoadingMore = false;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Paging starts when the last visible position equals the row count, one past the last
		// row's index counted from zero; with 10 rows that is position 10. The 500 ms delay and
		// the MoreTask creation match the footer button.
		if (ftype.equals("personal") && adapter != null
				&& lastVisibleIndex == adapter.getCount()
				&& personalIsLoadingMore == false) {
			personalIsLoadingMore = true;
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
		} else if (ftype.equals("share") && shareadapter != null
				&& lastVisibleIndex == shareadapter.getCount()
				&& shareIsLoadingMore == false) {
			shareIsLoadingMore = true;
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

	// 解析更多返回的数据
	private void toJson(String result) {
		// "NOMOREDATA", with quotes, ends paging for the current column. The scroll listener is
		// removed, and the column's flag stops the footer click, diary() and the list tasks from
		// enabling paging again. Parsing that string as a JSONArray then throws, and the exception
		// is caught below.
		if (result.equals("\"NOMOREDATA\"")) {
			if (ftype.equals("personal")) {
				actualListView.setOnScrollListener(null);
				moretext.setText(R.string.all_been_loaded);
				diarynomoredata = true;
			} else {
				actualListView.setOnScrollListener(null);
				moretext.setText(R.string.all_been_loaded);
				sharenomoredata = true;
			}
		}
		// A "NOMOREDATA" reply or the empty string from a failed request reaches this parse too,
		// throws JSONException and is only logged, so nothing is appended.
		try {
			JSONArray diaryArray = new JSONArray(result);
			int diarynum = diaryArray.length();
			// Paged rows keep five fields and have no count_all.
			for (int i = 0; i < diarynum; i++) {
				JSONObject Content = diaryArray.getJSONObject(i);
				String q_id = Content.getString("q_id");
				String subject = Content.getString("subject");
				String content = Content.getString("content").trim();
				String detail_url = Content.getString("detail_url");
				String has_attachment = Content.getString("has_attachment");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("subject", subject);
				map.put("content", content);
				map.put("has_attachment", has_attachment);
				map.put("detail_url", detail_url);
				// Rows go to the column current when the result arrives: personal rows to
				// mListItems, any other column to the share list, with the adapter notified after
				// each row.
				if (ftype.equals("personal")) {
					mListItems.add(map);
					adapter.notifyDataSetChanged();
				} else {
					mListItemsshare.add(map);
					shareadapter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class MoreTask extends AsyncTask<Void, Void, String> {
		/**
		 * Captured when the task object is built, so the loading flag that gets cleared belongs to
		 * the column this task was created for, even if the user has switched columns since.
		 */
		private final String taskType = ftype;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner takes the place of the more button while the request runs; onPostExecute
			// switches them back.
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			return getMore(OaUrl + weburl);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The flag is cleared for the column that was current when the task was created.
			if ("personal".equals(taskType)) {
				personalIsLoadingMore = false;
			} else if ("share".equals(taskType)) {
				shareIsLoadingMore = false;
			}

			try {
				toJson(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			morebutton.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

	}

	/**
	 * POSTs a page request with the session cookie and returns the body, or the empty string when
	 * the status is not 200 or any step throws.
	 */
	public String getMore(String path) {
		String result = "";
		// url
		HttpPost request = new HttpPost(path);
		request.setHeader("Cookie", phpsessidName + "="
				+ Psession);
		// 表单
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "getMore"));
		params.add(new BasicNameValuePair("FTYPE", ftype));
		// CURRITERMS is the number of rows already held, so with 20 personal rows the server is
		// asked for rows after the first 20; any column other than personal sends the share list's
		// size.
		if (ftype.equals("personal"))
			params.add(new BasicNameValuePair("CURRITERMS", String
					.valueOf(mListItems.size())));
		else
			params.add(new BasicNameValuePair("CURRITERMS", String
					.valueOf(mListItemsshare.size())));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// 设置编码
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			// 设置post方法
			request.setEntity(entity);
			// HTTP post
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder responseBuilder = new StringBuilder();
			// Lines are joined without their line breaks, which does not matter for the JSON that
			// toJson parses.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = buffer.readLine();
				while (line != null) {
					responseBuilder.append(line);
					line = buffer.readLine();
				}
				result = responseBuilder.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The client is made for this one request and its connection manager is shut down on
			// every path.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	public void OnNewBlog(View v) {
		new GetDaryCategory().execute();
	}
	
	/**
	 * 打开新日志界面
	 */
	private class GetDaryCategory extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Loads the categories for a new diary and decides whether the new-diary screen may open:
		 * a true user_workflow value keeps it closed.
		 */
		@Override
		protected Boolean doInBackground(Void... param) {
			Boolean isWorkflow = false;
			String path = OaUrl + "/mobile/diary/gettype";
			HttpPost request = new HttpPost(path);
			request.setHeader("Cookie", phpsessidName + "=" + Psession);
			// 表单
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			HttpClient httpClient = new DefaultHttpClient();
			try {
				// 设置编码
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				// 设置post方法
				request.setEntity(entity);
				// HTTP post
				HttpResponse httpResponse = httpClient.execute(request);
				// The lists are cleared only after a 200 response, so on a failed request they
				// keep what an earlier call filled.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					keylist.clear();
					valuelist.clear();
					JSONObject jsoncontent = new JSONObject(strResult);
					// audit_user holds a nested object whose entries fill the audit lists,
					// user_workflow holds a boolean, and every other key must map to a string, or
					// the cast throws and the exception handler ends the loop with the lists
					// partly filled.
					for(Iterator iter = jsoncontent.keys(); iter.hasNext();){
						String key = (String) iter.next();
						if(key.equals("audit_user")){
							auditkeylist.clear();
							auditvaluelist.clear();
							JSONObject auditJson = jsoncontent.getJSONObject(key);
							for(Iterator auditIter = auditJson.keys(); auditIter.hasNext();){
								// 获得key
								String auditKey = (String) auditIter.next();
								// 获得value
								String auditValue = (String)auditJson.get(auditKey);
								auditkeylist.add(auditKey);
								auditvaluelist.add(auditValue);
							}
						}
						else if(key.equals("user_workflow")){
							isWorkflow = jsoncontent.getBoolean(key);
						}
						else{
							String value = (String)jsoncontent.get(key);
							keylist.add(key);
							valuelist.add(value);
						}							
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return isWorkflow;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A failed request returns false, so the new-diary screen still opens with whatever
			// the lists hold.
			if(!result){
				Intent intent = new Intent(diarylist.this,newdiary.class);
				intent.putStringArrayListExtra("keylist", keylist);
				intent.putStringArrayListExtra("valuelist", valuelist);
				intent.putStringArrayListExtra("auditkeylist", auditkeylist);
				intent.putStringArrayListExtra("auditvaluelist", auditvaluelist);
				startActivityForResult(intent, NEW_DIARY);
			}			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// The result code is not checked, so any return from the new-diary screen reloads: newer
		// rows are fetched when the personal list has rows, otherwise the whole list is fetched
		// again.
		if (requestCode == NEW_DIARY){
			if (mListItems != null && mListItems.size() != 0){
				new GetDataTask().execute();
			} else{
				 new Getlist().execute();
				 // When the personal column is on screen the list is made visible with the current
				 // adapter right away; Getlist sets a new adapter when its data arrives.
				 if(ftype.equals("personal")){
						actualListView.setVisibility(View.VISIBLE);
						textnull.setVisibility(View.GONE);
						textnullshare.setVisibility(View.GONE);
						actualListView.setAdapter(adapter);
				  }
			}
		}
	}

	/**
	 * Pull-to-refresh for the personal column: the background step runs getRefreshPersonal, whose
	 * failures, including an empty list, are only logged.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			try {
				getRefreshPersonal(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// After the redraw the refresh indicator is closed and the toast reports newsnum,
			// which is 0 if the refresh failed before counting rows.
			if (adapter != null)
				adapter.notifyDataSetChanged();
			mlistview.onRefreshComplete();
			showtoast();
			super.onPostExecute(result);
		}
	}

	/**
	 * Makes no request; it redraws the share list, closes the refresh indicator and shows the
	 * share toast with whatever newsnum holds, which is 0 after any earlier toast.
	 */
	private class GetDataTaskshare extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			return mListItemsshare;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			if (shareadapter != null)
				shareadapter.notifyDataSetChanged();
			mlistview.onRefreshComplete();
			showtoastshare();
			super.onPostExecute(result);
		}
	}

	// 获取个人栏目数据
	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		/**
		 * Starts empty, so a failed request still gives onPostExecute a list to install.
		 */
		private LinkedList<Map<String, Object>> fetched = new LinkedList<Map<String, Object>>();

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			// The list getJSONArray returns replaces the field on the UI thread, in onPostExecute.
			// The adapters read the field on each call, so they see the new list. If the request
			// fails, an empty list takes its place and the no-data layout is shown.
			try {
				fetched = getJSONArray(OaUrl + weburl, ftype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fetched;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// The list is installed on the UI thread before the adapter is notified or rebuilt.
			mListItems = fetched;
			if (adapter != null)
				adapter.notifyDataSetChanged();
			anim.stop();
			layout.setVisibility(View.GONE);
			try {
				// No rows shows the personal no-data layout; 1 to 9 rows get a new adapter with no
				// footer and the back-to-top button hidden; 10 or more get the footer or scroll
				// paging before the adapter is set.
				if (mListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					textnullshare.setVisibility(View.GONE);
					textnull.setVisibility(View.VISIBLE);
				} else if (mListItems.size() < 10) {
					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
					mTopImageView.setVisibility(View.GONE);
				} else {
					// For example, with 15 personal rows and share not exhausted, an empty share
					// list leads to the footer being added; with share exhausted, scroll paging is
					// re-enabled and the footer text changed instead.
					if (sharenomoredata == true) {
						actualListView.setOnScrollListener(diarylist.this);
						moretext.setText(R.string.lookmorecontent);
					} else if (mListItemsshare.size() < 10) {
						// The footer is added before setAdapter, which older Android versions
						// require.
						actualListView.addFooterView(moreview);
						actualListView.setFooterDividersEnabled(true);
					}

					actualListView.setVisibility(View.VISIBLE);
					textnullshare.setVisibility(View.GONE);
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
	 * Every call reads the mListItems field, so the adapter sees whatever list the tasks last
	 * installed there.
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
		public Object getItem(int arg0) {
			return mListItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on each call and convertView is not reused.
			convertView = inflater.inflate(R.layout.diaryitem, null);
			TextView contentText = (TextView) convertView.findViewById(R.id.contentText);
			TextView subjectText = (TextView) convertView.findViewById(R.id.subjectText);
			// The detail URL and q_id are kept in hidden views of the row so that ClickEvent can
			// read them back from the tapped view.
			TextView detail_urlText = (TextView) convertView.findViewById(R.id.detail_urlText);
			TextView q_idText = (TextView) convertView.findViewById(R.id.q_idText);// 隐藏
			ImageView attachView = (ImageView) convertView.findViewById(R.id.attachView);// 附件
			contentText.setText((String) mListItems.get(position).get("content"));
			subjectText.setText((String) mListItems.get(position).get("subject"));
			detail_urlText.setText((String) mListItems.get(position).get("detail_url"));
			q_idText.setText((String) mListItems.get(position).get("q_id"));
			String has_attachment = (String) mListItems.get(position).get("has_attachment");
			// The attachment icon is made visible only for "1"; for any other value the layout's
			// own visibility applies.
			if (has_attachment.equals("1"))
				attachView.setVisibility(View.VISIBLE);

			return convertView;
		}

	}

	// 获取共享栏目数据
	private class Getlistshare extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		private LinkedList<Map<String, Object>> fetched = new LinkedList<Map<String, Object>>();

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try {
				fetched = getJSONArray(OaUrl + weburl, ftype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fetched;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			mListItemsshare = fetched;
			if (shareadapter != null)
				shareadapter.notifyDataSetChanged();
			anim.stop();
			layout.setVisibility(View.GONE);
			try {
				// No rows shows the share no-data layout; under 10 rows with the personal column
				// not exhausted get a plain adapter; otherwise the footer or scroll paging is set
				// up according to the personal column.
				if (mListItemsshare.size() == 0) {
					actualListView.setVisibility(View.GONE);
					textnull.setVisibility(View.GONE);
					textnullshare.setVisibility(View.VISIBLE);
				} else if (mListItemsshare.size() < 10 && diarynomoredata == false) {
					actualListView.setVisibility(View.VISIBLE);
					textnull.setVisibility(View.GONE);
					shareadapter = new ShareListAdapter(getApplicationContext());
					actualListView.setAdapter(shareadapter);
					mTopImageView.setVisibility(View.GONE);
				} else {
					// For example, 12 share rows with 4 personal rows lead to the footer being
					// added; with 6 or more personal rows scroll paging is re-enabled only once
					// the personal column is exhausted.
					if (mListItems.size() < 6) {
						actualListView.addFooterView(moreview);
						actualListView.setFooterDividersEnabled(true);
					} else if (diarynomoredata == true) {
						actualListView.setOnScrollListener(diarylist.this);
						moretext.setText(R.string.lookmorecontent);
					}
					actualListView.setVisibility(View.VISIBLE);
					textnull.setVisibility(View.GONE);
					shareadapter = new ShareListAdapter(getApplicationContext());
					actualListView.setAdapter(shareadapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);

		}
	}

	/**
	 * Same as MyListAdapter but backed by the share list field, read on every call.
	 */
	public class ShareListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ShareListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListItemsshare.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mListItemsshare.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.diaryitem, null);
			TextView contentText = (TextView) convertView.findViewById(R.id.contentText);
			TextView subjectText = (TextView) convertView.findViewById(R.id.subjectText);
			TextView q_idText = (TextView) convertView.findViewById(R.id.q_idText);// 隐藏
			ImageView attachView = (ImageView) convertView.findViewById(R.id.attachView);// 附件
			TextView detail_urlText = (TextView) convertView.findViewById(R.id.detail_urlText);

			contentText.setText((String) mListItemsshare.get(position).get("content"));
			subjectText.setText((String) mListItemsshare.get(position).get("subject"));
			q_idText.setText((String) mListItemsshare.get(position).get("q_id"));
			String has_attachment = (String) mListItemsshare.get(position).get("has_attachment");
			detail_urlText.setText((String) mListItemsshare.get(position).get("detail_url"));
			if (has_attachment.equals("1"))
				attachView.setVisibility(View.VISIBLE);

			return convertView;
		}

	}

	// 获取他人栏目数据
	private class GetlistOthers extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		private LinkedList<Map<String, Object>> fetched = new LinkedList<Map<String, Object>>();

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try {
				// Q_ID 0 asks for the root level of the tree.
				fetched = getJSONArray(OaUrl + weburl + "/Q_ID/0", ftype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fetched;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			mListItemsothers = fetched;
			if (othersadapter != null)
				othersadapter.notifyDataSetChanged();
			anim.stop();
			layout.setVisibility(View.GONE);
			try {
				// An empty root shows the personal no-data layout; otherwise the same thresholds
				// as the share task apply, judged on the personal list and its flag.
				if (mListItemsothers.size() == 0) {
					actualListView.setVisibility(View.GONE);
					textnullshare.setVisibility(View.GONE);
					textnull.setVisibility(View.VISIBLE);
				} else if (mListItemsothers.size() < 10 && diarynomoredata == false) {
					actualListView.setVisibility(View.VISIBLE);
					textnullshare.setVisibility(View.GONE);
					othersadapter = new OthersListAdapter(getApplicationContext());
					actualListView.setAdapter(othersadapter);
					mTopImageView.setVisibility(View.GONE);
				} else {
					if (mListItems.size() < 6) {
						actualListView.addFooterView(moreview);
						actualListView.setFooterDividersEnabled(true);
					} else if (diarynomoredata == true) {
						actualListView.setOnScrollListener(diarylist.this);
						moretext.setText(R.string.lookmorecontent);
					}
					actualListView.setVisibility(View.VISIBLE);
					textnullshare.setVisibility(View.GONE);
					othersadapter = new OthersListAdapter(getApplicationContext());
					actualListView.setAdapter(othersadapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);

		}
	}

	/**
	 * Like the other adapters, but each row also keeps type and parent_id in hidden views, which
	 * ClickEvent uses to decide between opening a diary and entering a level.
	 */
	public class OthersListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public OthersListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListItemsothers.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mListItemsothers.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.diaryitem, null);
			TextView contentText = (TextView) convertView.findViewById(R.id.contentText);
			TextView subjectText = (TextView) convertView.findViewById(R.id.subjectText);
			TextView q_idText = (TextView) convertView.findViewById(R.id.q_idText);// 隐藏
			ImageView attachView = (ImageView) convertView.findViewById(R.id.attachView);// 附件
			TextView typeText = (TextView) convertView.findViewById(R.id.typeText);
			TextView detail_urlText = (TextView) convertView.findViewById(R.id.detail_urlText);
			TextView parent_idText = (TextView) convertView.findViewById(R.id.parent_idText);

			contentText.setText((String) mListItemsothers.get(position).get("content"));
			subjectText.setText((String) mListItemsothers.get(position).get("subject"));
			q_idText.setText((String) mListItemsothers.get(position).get("q_id"));
			String has_attachment = (String) mListItemsothers.get(position).get("has_attachment");
			typeText.setText((String) mListItemsothers.get(position).get("type"));
			detail_urlText.setText((String) mListItemsothers.get(position).get("detail_url"));
			parent_idText.setText((String) mListItemsothers.get(position).get("parent_id"));
			if (has_attachment.equals("1"))
				attachView.setVisibility(View.VISIBLE);

			return convertView;
		}

	}

	/**
	 * Loads one level of the others tree; the first argument is the q_id of the level and the
	 * second its type, both put into the request path.
	 */
	private class GetlistOthersOrg extends AsyncTask<String, Void, LinkedList<Map<String, Object>>> {
		private LinkedList<Map<String, Object>> fetched = new LinkedList<Map<String, Object>>();

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(String... arg0) {
			anim.start();
			try {
				fetched = getJSONArray(OaUrl + weburl + "/Q_ID/"
						+ arg0[0] + "/TYPE/" + arg0[1], ftype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fetched;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			mListItemsothers = fetched;
			if (othersadapter != null)
				othersadapter.notifyDataSetChanged();
			anim.stop();
			// An empty level hides the list and shows the no-data layout; the list is made visible
			// again by OnBackToMain or onKeyDown.
			if (mListItemsothers.isEmpty()) {
				actualListView.setVisibility(View.GONE);
				textnull.setVisibility(View.VISIBLE);
			} else {
				othersadapter = new OthersListAdapter(getApplicationContext());
				actualListView.setAdapter(othersadapter);
			}
		}
	}

	/**
	 * Opens a diary or, in the others column, moves down one level of the tree.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

			// Personal and share rows open their detail screen; the stored relative URL is put
			// after the host that getDetailAddress derives from OaUrl.
			if (ftype.equals("personal")) {
				TextView text = (TextView) view
						.findViewById(R.id.detail_urlText);
				String detail_url = text.getText().toString();
				String host_url = httprequest.getDetailAddress(OaUrl);
				detail_url = host_url + detail_url;
				Intent diaryintent = new Intent(diarylist.this,
						personaldiaryview.class);
				diaryintent.putExtra("detail_url", detail_url);
				startActivity(diaryintent);
			} else if (ftype.equals("share")) {
				TextView text = (TextView) view
						.findViewById(R.id.detail_urlText);
				String detail_url = text.getText().toString();
				String host_url = httprequest.getDetailAddress(OaUrl);
				detail_url = host_url + detail_url;
				Intent diaryintent = new Intent(diarylist.this,
						sharediaryview.class);
				diaryintent.putExtra("detail_url", detail_url);
				startActivity(diaryintent);
			} else if (ftype.equals("others")) {
				TextView text = (TextView) view.findViewById(R.id.q_idText);
				String q_id = text.getText().toString();
				TextView typeText = (TextView) view.findViewById(R.id.typeText);
				String type = typeText.getText().toString();
				TextView parentText = (TextView) view
						.findViewById(R.id.parent_idText);
				parentID = parentText.getText().toString();
				System.out.println("parentID=======" + parentID);
				// The parent id is pushed first and taken off again if the row is a diary, so only
				// folder rows add a level. For example, tapping a folder row with q_id 5 and
				// parent_id 0 makes the stack [0] and loads level 5; Back then pops 0 and reloads
				// the root.
				parentIDList.add(parentID);
				if (type.equals("diary")) {
					parentIDList.removeLast();
					TextView text2 = (TextView) view
							.findViewById(R.id.detail_urlText);
					String detail_url = text2.getText().toString();
					String host_url = httprequest.getDetailAddress(OaUrl);
					detail_url = host_url + detail_url;
					Intent diaryintent = new Intent(diarylist.this,
							personaldiaryview.class);
					diaryintent.putExtra("detail_url", detail_url);
					System.out.println("diarylist-----detail_url==========" + detail_url);
					startActivity(diaryintent);
				} else {
					anim.start();
					new GetlistOthersOrg().execute(q_id, type);
				}
			}
		}
	}
}
