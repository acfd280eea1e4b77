/*
 * Shows a pull-to-refresh list of collected items that the server sends as JSON arrays, and lets
 * the user page through them, open one, or create a new one. Getlist does the first load: it sets
 * the shared static mListItems, builds the adapter and decides whether the "more" footer is shown.
 * GetDataTask replaces the list on pull-down and counts unseen q_id values for showtoast. MoreTask
 * appends the next page through toJson, using the current list size as the offset; a footer click
 * or scrolling to the footer starts it. GetCollectCategory fetches form codes and opens one of two
 * editors, and a result from either editor reloads the list.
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
import com.android.spiritxinxian.newcollect;
import com.android.spiritxinxian.newcollectflow;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.collectview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Implements the scroll listener itself so that GetDataTask can re-attach this activity after
 * toJson has detached it on the end-of-data marker.
 */
public class collectlist extends BaseActivity implements AbsListView.OnScrollListener
{
	private static final String LogTAG ="collectlist";
	private SharedPreferences Shared;
	private PullToRefreshListView mlistview;
	private ListView actualListView;
	private HttpRequest httprequest;
	private int newsnum;
	private TextView title;
	private LinearLayout nodata_layout,layout;
	private AnimationDrawable anim;
	private ImageView loadinggif,mTopImageView;
	private MyListAdapter adapter;
	private String OaUrl, weburl, syscodeurl,Uid;
	private float density;
	/**
	 * Static, so every instance shares it; it stays null until the first Getlist finishes, and the
	 * adapter, MoreTask and ClickEvent all read it.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private Handler handler;
	private String Psession;
	private static String phpsessidName;
	private RelativeLayout morebutton,loadingLayout;
	private View moreview;
	private TextView moretext;
	/**
	 * Set by onScroll and compared with adapter.getCount() in onScrollStateChanged. The footer
	 * sits at index equal to the item count, so equality means the footer is on screen.
	 */
	private int lastVisibleIndex;
	/**
	 * Request code for both editor activities, matched in onActivityResult to trigger a reload.
	 */
	private static final int CREAT_NEWCOLLECT = 0x0;
	/**
	 * These four lists are filled by GetCollectCategory in the background and passed as extras to
	 * the newcollect editor in onPostExecute.
	 */
	private ArrayList<String> keylist = new ArrayList<String>();
	private ArrayList<String> valuelist = new ArrayList<String>();
	private ArrayList<String> auditkeylist = new ArrayList<String>();
	private ArrayList<String> auditvaluelist = new ArrayList<String>();
	/**
	 * Guards against starting a second MoreTask while one is running; it is set before each start
	 * and cleared in MoreTask.onPostExecute.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Kept in a field so GetDataTask can re-attach the same listener after toJson sets it to null.
	 */
	private View.OnClickListener moreListener;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collectlist);

		phpsessidName = getString(R.string.sessid_name);
		weburl = getString(R.string.url_collect);
		syscodeurl = getString(R.string.url_syscode);
		// The login preferences supply the server base URL, session value and user id; each falls
		// back to an empty string when absent.
		Shared = getSharedPreferences("login",MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid=Shared.getString("UID","");
		title=(TextView) findViewById(R.id.textView1);
		title.setText(getIntent().getStringExtra("title"));
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout=(LinearLayout) findViewById(R.id.nodata_layout);
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		loadingLayout=(RelativeLayout)moreview.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		httprequest = new HttpRequest();
		handler = new Handler();
		mlistview = (PullToRefreshListView) findViewById(R.id.notifylist);
		//回到顶部的view
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		mlistview.setBackToTopView(mTopImageView);

		actualListView = mlistview.getRefreshableView();

		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				new GetDataTask().execute();
			}
		});
		morebutton.setOnClickListener(moreListener = new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				isLoadingMore = true;
				new MoreTask().execute();

			}

		});
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		// The AnimationDrawable created just above is replaced by the ImageView background;
		// stopping before starting restarts the frame animation from the beginning.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		// The adapter is only created when this task finishes, because MyListAdapter reads
		// mListItems, which is null until then.
		new Getlist().execute();

		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	}

	private class ClickEvent implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Clicks on the footer arrive with position equal to the item count (for example 10
			// with ten items), so they are ignored here.
			if (position >= mListItems.size()) {
				return;
			}
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
			adapter.notifyDataSetChanged();
			// The id and the relative URL are read back from the hidden TextViews that getView
			// filled, not from mListItems.
			String q_id = (String) q_idText.getText();
			String detail_url = detail_urlText.getText().toString();
			String host_url=httprequest.getDetailAddress(OaUrl);
			// The relative detail_url from the item is prefixed with the host that HttpRequest
			// derives from OaUrl.
			detail_url=host_url+detail_url;
			Intent intent = new Intent(collectlist.this, collectview.class);
			intent.putExtra("q_id", q_id);
			intent.putExtra("detail_url", detail_url);
			startActivity(intent);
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
			// The offset is the number of items already loaded; with 20 rows the request asks for
			// rows after "20".
			return httprequest.getDataMore(OaUrl+weburl, Psession, "notify",String.valueOf(mListItems.size()));
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isLoadingMore = false;
			try {
				// If the result cannot be parsed, the list is left as it is, but the footer
				// controls below are still restored and isLoadingMore is already cleared.
				toJson(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			morebutton.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<Map<String,Object>>>
	{

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			// Returns null on any failure, so onPostExecute keeps the old list instead of clearing
			// it.
			LinkedList<Map<String, Object>> list = null;
			try {
				list = getJSONArray(OaUrl+weburl);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String,Object>> result) {
			// mListItems is still null if the pull happens before the first Getlist completes.
			if (result != null && mListItems != null) {
				// Counts only ids not in the old list. For example, old {1,2,3} and new {4,1,2}
				// gives newsnum 1.
				Set<Object> oldIds = new HashSet<Object>();
				for (Map<String, Object> item : mListItems) {
					oldIds.add(item.get("q_id"));
				}
				newsnum = 0;
				for (Map<String, Object> item : result) {
					if (!oldIds.contains(item.get("q_id"))) {
						newsnum++;
					}
				}
				mListItems.clear();
				mListItems.addAll(result);
				// Undoes what toJson did on the end-of-data marker, so paging works again after a
				// refresh.
				actualListView.setOnScrollListener(collectlist.this);
				morebutton.setOnClickListener(moreListener);
				moretext.setText(R.string.lookmorecontent);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			mlistview.onRefreshComplete();
			// Runs even when the fetch failed; newsnum is then 0 because showtoast reset it, so
			// the "no new" message is shown.
			showtoast();
			super.onPostExecute(result);
		}

	}

	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String,Object>>>
	{

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param)
		{
			try {
				// On an exception an empty list is returned, which the UI below shows as the
				// no-data state.
				return getJSONArray(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new LinkedList<Map<String, Object>>();
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String,Object>> result) {
			// Replaces the shared list reference itself; the new adapter built below reads this
			// list.
			mListItems = result;
			anim.stop();
			layout.setVisibility(View.GONE);
			try {
				// Empty shows the no-data layout, fewer than 7 rows shows no footer, and 7 or more
				// adds the "more" footer.
				if (mListItems.size() == 0){
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
				}
				else if(mListItems.size()<7){
					actualListView.setVisibility(View.VISIBLE);
					nodata_layout.setVisibility(View.GONE);
					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
				}
				else{
					actualListView.setVisibility(View.VISIBLE);
					nodata_layout.setVisibility(View.GONE);
					// ListView on older Android rejects addFooterView once an adapter is set,
					// hence clearing it first; the count check stops repeated reloads from adding
					// a second footer.
					if (actualListView.getFooterViewsCount() == 0) {
						actualListView.setAdapter(null);
						actualListView.addFooterView(moreview);
					}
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

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible row. For example, first 5 and 6 visible gives 10, which with
		// ten items is the footer.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more only when the footer is visible, no load is running and scrolling has
		// stopped.
		if (lastVisibleIndex == adapter.getCount() && !isLoadingMore) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				isLoadingMore = true;
				// The MoreTask starts 500 ms after scrolling stops; the flag is already set, so
				// further idle events in between do nothing.
				handler.postDelayed(new Runnable(){

					@Override
					public void run() {
						try {
							new MoreTask().execute();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				},500);
			}

		}
	}

	public class MyListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public MyListAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Reads the shared list directly, so any add or clear on mListItems must be followed
			// by notifyDataSetChanged.
			return mListItems.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return mListItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0)
		{
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated for each call; convertView is not reused.
			View view = inflater.inflate(R.layout.collectitem, null);
			if(position==0){
				// In the first row the view with id View1 is hidden.
				View topview=view.findViewById(R.id.View1);
				topview.setVisibility(View.GONE);
			}

			TextView subjectText = (TextView) view.findViewById(R.id.subjectText);
			TextView send_timeText = (TextView) view.findViewById(R.id.send_timeText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
			ImageView attachView = (ImageView) view.findViewById(R.id.attachView);
			TextView categoryText = (TextView) view.findViewById(R.id.categoryText);
			// q_idText and detail_urlText hold values that ClickEvent reads back when the row is
			// tapped.
			categoryText.setText((String) mListItems.get(position).get("category"));
			subjectText.setText((String) mListItems.get(position).get("subject"));
			send_timeText.setText((String) mListItems.get(position).get("send_time"));
			detail_urlText.setText((String) mListItems.get(position).get("detail_url"));
			q_idText.setText((String) mListItems.get(position).get("q_id"));
			// The attachment icon is made visible only when has_attachment is exactly "1".
			if (((String) mListItems.get(position).get("has_attachment")).equals("1"))
			{
				attachView.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	private void toJson(String result) throws JSONException {
		// On the quoted end-of-data marker, paging triggers are detached and the footer text
		// changes. Parsing then continues and new JSONArray throws on that string, which MoreTask
		// catches.
		if(result.equals("\"NOMOREDATA\"")){
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}
		JSONArray collectArray = new JSONArray(result);
		int length = collectArray.length();
		// Each element must carry all six keys, or getString throws partway through and leaves the
		// rows appended so far in the list.
		for (int i = 0; i < length; i++) {
			JSONObject item = collectArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String subject = item.getString("subject");
			String send_time = item.getString("send_time");
			String has_attachment = item.getString("has_attachment");
			String detail_url = item.getString("detail_url");
			String category = item.getString("category");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("subject", subject);
			map.put("send_time", send_time);
			map.put("has_attachment", has_attachment);
			map.put("category", category);
			map.put("detail_url", detail_url);
			mListItems.add(map);
		}
		adapter.notifyDataSetChanged();

	}

	/**
	 * Blocking fetch run from doInBackground. It returns an empty list for the quoted NODATA
	 * marker, and for the IsLost marker it opens the login screen with a RELOGIN extra and
	 * finishes this activity.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path) throws Exception
	{
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		String result = httprequest.getDataList(path, Psession,"notify",Uid);
		if (!result.equals("\"NODATA\""))
		{
			if(result.equals("IsLost")){
				 Intent intent=new Intent();
				 intent.putExtra("RELOGIN", "isLost");
				 intent.setClass(collectlist.this, login.class);
				 startActivity(intent);
				 finish();
				 return list;
			}
			JSONArray collectArray = new JSONArray(result);
			int length = collectArray.length();

			for (int i = 0; i < length; i++)
			{
				JSONObject item = collectArray.getJSONObject(i);
				String q_id = item.getString("q_id");
				String subject = item.getString("subject");
				String send_time = item.getString("send_time");
				String has_attachment = item.getString("has_attachment");
				String detail_url = item.getString("detail_url");
				String category = item.getString("category");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("subject", subject);
				map.put("send_time", send_time);
				map.put("has_attachment", has_attachment);
				map.put("category", category);
				map.put("detail_url", detail_url);
				list.add(map);
			}
		}

		return list;
	}

	/**
	 * Fetches items newer than the first row's q_id and puts them at the front of the list; this
	 * throws if the list is empty.
	 */
	public void getRefresh(String path) throws Exception
	{
		String LATEST_ID = (String) mListItems.get(0).get("q_id");
		String result = httprequest.getDataRefresh(path, Psession,"news", LATEST_ID);

		JSONArray Array = new JSONArray(result);
		newsnum = Array.length();
		// Walks the array backwards because addFirst reverses order. For example, [A,B,C] is added
		// as C, then B, then A, so the list begins A,B,C.
		for (int i = newsnum - 1; i + 1 > 0; i--)
		{
			JSONObject item = Array.getJSONObject(i);
			String q_id = item.getString("q_id");
			String subject = item.getString("subject");
			String send_time = item.getString("send_time");
			String has_attachment = item.getString("has_attachment");
			String detail_url = item.getString("detail_url");
			String category = item.getString("category");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("subject", subject);
			map.put("send_time", send_time);
			map.put("has_attachment", has_attachment);
			map.put("category", category);
			map.put("detail_url", detail_url);
			mListItems.addFirst(map);
		}

	}

	/**
	 * Blocking version of the append path. It compares against the unquoted marker and detaches
	 * the click listener of moreview rather than of morebutton.
	 */
	public void getMore(String path) throws Exception
	{
		String result = httprequest.getDataMore(path,Psession,"notify",String.valueOf(mListItems.size()));
		if (result.equals("NOMOREDATA")){
			String all_been_loaded = getString(R.string.all_been_loaded);
			actualListView.setOnScrollListener(null);
			moreview.setOnClickListener(null);
			moretext.setText(all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}
		JSONArray collectArray = new JSONArray(result);
		int length = collectArray.length();
		for (int i = 0; i < length; i++)
		{
			JSONObject item = collectArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String subject = item.getString("subject");
			String send_time = item.getString("send_time");
			String has_attachment = item.getString("has_attachment");
			String detail_url = item.getString("detail_url");
			String category = item.getString("category");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("subject", subject);
			map.put("send_time", send_time);
			map.put("has_attachment", has_attachment);
			map.put("category", category);
			map.put("detail_url", detail_url);
			mListItems.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams and
	 * returns the collected bytes.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1)
		{
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();

		return bout.toByteArray();
	}

	/**
	 * Shows a custom toast built from the toast layout, then resets newsnum so the next refresh
	 * starts its count from zero.
	 */
	public void showtoast()
	{
		View view = this.getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(view);

		TextView tv = (TextView) view.findViewById(R.id.toastinfo);

		if (newsnum == 0)
		{
			String no_newnews = getString(R.string.no_collect);
			tv.setText(no_newnews);
			tv.setTextColor(Color.WHITE);
			// The toast is placed 50 dp below the top, converted to pixels through density; a
			// density of 2.0 gives 100 px.
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		}
		else
		{
			String item_newnews = getString(R.string.item_newsupervision);
			// The count is put before the localized suffix string. For example, 3 new items gives
			// "3" followed by the item_newsupervision text.
			String strpop = newsnum + item_newnews;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		}
		newsnum = 0;
	}

	public void OnBackToMain(View V)
	{
		this.finish();
	}

	public void OnNewCollect(View V){
		new GetCollectCategory().execute();
	}

	/**
	 * Posts CODE=COLLECT with the session cookie. It yields null on a non-200 status or any
	 * exception, otherwise the user_workflow flag, or false when that key is absent.
	 */
	private class GetCollectCategory extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... param) {
			Boolean isWorkflow = false;
			HttpPost request = new HttpPost(OaUrl+syscodeurl);
			request.setHeader("Cookie", phpsessidName + "=" + Psession);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("CODE", "COLLECT"));
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(request);
				if(httpResponse.getStatusLine().getStatusCode()==200){
					String result=EntityUtils.toString(httpResponse.getEntity());
					Log.d(LogTAG, result);
					// Only the plain lists are cleared on every call; the audit lists are cleared
					// only when the response contains audit_user, so otherwise they keep earlier
					// values.
					keylist.clear();
					valuelist.clear();
					JSONObject jsoncontent=new JSONObject(result);
					Iterator<String> iter=jsoncontent.keys();
					while(iter.hasNext()){
						String key=iter.next();
						if(key.equals("audit_user")){
							auditkeylist.clear();
							auditvaluelist.clear();
							JSONObject auditJson=jsoncontent.getJSONObject(key);
							Iterator<String> iter2=auditJson.keys();
							while(iter2.hasNext()){
								String auditKey=iter2.next();
								String auditValue=(String)auditJson.get(auditKey);
								auditkeylist.add(auditKey);
								auditvaluelist.add(auditValue);
							}
							continue;
						}else if(key.equals("user_workflow")){
							isWorkflow = jsoncontent.getBoolean(key);
							continue;
						}
						// Every other top-level key is expected to hold a string; any other value
						// type throws ClassCastException, which the catch turns into null.
						String value=(String)jsoncontent.get(key);
						keylist.add(key);
						valuelist.add(value);
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on every path, including the early null returns, so the client's
				// connections are always released.
				httpClient.getConnectionManager().shutdown();
			}
			return isWorkflow;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result means the fetch or parse failed, and no editor is opened.
			if(result == null){
				return;
			}
			// A workflow user gets the newcollectflow editor with only a name extra; otherwise the
			// newcollect editor receives the four parsed lists.
			if(result == true){
				Intent intent=new Intent(collectlist.this,newcollectflow.class);
				intent.putExtra("name", "信息报送");
				startActivityForResult(intent, CREAT_NEWCOLLECT);
			}else{
				Intent intent = new Intent(collectlist.this,newcollect.class);
				intent.putStringArrayListExtra("keylist", keylist);
				intent.putStringArrayListExtra("valuelist", valuelist);
				intent.putStringArrayListExtra("auditkeylist", auditkeylist);
				intent.putStringArrayListExtra("auditvaluelist", auditvaluelist);
				startActivityForResult(intent,CREAT_NEWCOLLECT);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Any result from the editor, including a cancel, reloads the whole list through Getlist;
	 * other request codes are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case CREAT_NEWCOLLECT:
			new Getlist().execute();
			break;
		}
	}
}
