/*
 * Shows a pull-to-refresh list of message rows fetched as JSON from the stored OaUrl plus a
 * string-resource path. Each row is a map of six string fields kept in mListItems, which the
 * adapter reads on every call. onResume runs getlist to replace the list with the first page and
 * GetNewPush to broadcast a message count. Pulling down runs GetDataTask to prepend rows newer
 * than the head row's id, and the footer button appends the next page through loadMore. Tapping a
 * row sends a read request for its id, opens a screen chosen by its sms_type and removes it. The
 * first-page load has to finish before refresh or more are useful, since refresh reads the head
 * row's id and the more request sends the current row count.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.exitdialog;
import com.android.spiritxinxian.login;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.utils.MyHttpUtils;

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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class smslist extends BaseActivity {

	/**
	 * Used only from worker threads, by getlist, GetDataTask and loadMore, for the first page,
	 * newer rows and the next page.
	 */
	private HttpRequest httprequest;
	private PullToRefreshListView mlistview;
	private MyListAdapter adapter;
	/**
	 * OaUrl, Psession and Uid come from the "login" preferences in onCreate and are empty strings
	 * if absent. Psession is sent as the session argument and as a Cookie value under the name
	 * phpsessidName.
	 */
	private String OaUrl;
	private String Psession;
	private String Uid;
	private String weburl;
	private String readurl;
	private String phpsessidName;
	private LinearLayout layout;
	private AnimationDrawable anim;
	private ImageView loadinggif;
	private Handler handler;
	
	/**
	 * The one row list behind the adapter; every map holds String values under id, detail_url,
	 * time, from_user, subject and sms_type. getlist replaces it, getRefresh prepends, applyMore
	 * appends and ClickEvent removes, each on the UI thread and each followed by
	 * notifyDataSetChanged.
	 */
	private LinkedList<Map<String, Object>> mListItems;
	private SharedPreferences Shared;
	
	private View moreview;
	private View.OnClickListener moreListener;
	private RelativeLayout loadingLayout;
	private RelativeLayout morebutton;
	private TextView moretext;
	
	private HttpUtils httpUtils;
	private String CheckNewUrl;
	/**
	 * Starts as the saved preference or "INIT", is sent by GetNewPush, and is replaced by
	 * parseMessegeNumJson from each reply; the new value lives only in this field.
	 */
	private String last_update;
	
	/**
	 * Set true after the first completed getlist, so addFooterView runs at most once per activity,
	 * and only if that first load had 70 or more rows.
	 */
	private Boolean isFirstLoad = false;
	private String tag = smslist.class.getSimpleName();
	private String sms_id;
	
	private LinearLayout nodata_layout;
	private ImageView mTopImageView;
	private ListView actualListView;

	/**
	 * Static, so it is shared across instances; getRefresh sets it to the number of newer rows and
	 * showtoast reads it and resets it to 0.
	 */
	private static int newsnum;
	/**
	 * Scales the 50 dp toast offsets to pixels; a density of 2.0 gives 100 px.
	 */
	private float density;
	/**
	 * Request code that onActivityResult matches to tell the exit dialog's result apart.
	 */
	private static final int EXIT_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smslist);

		// 从登陆界面获取信息

		Shared = smslist.this.getSharedPreferences("login",
				MODE_PRIVATE);

		// 获取短信地址

		weburl = getString(R.string.sms_url);
		readurl = getString(R.string.sms_read_url);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");

		// 获取sessid的变量名
		phpsessidName = getString(R.string.sessid_name);

		httprequest = new HttpRequest();

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler();
		
		httpUtils = MyHttpUtils.getHttpUtilsInstance();
		// Built once here, so it uses the OaUrl read above.
		CheckNewUrl = OaUrl + "/mobile/default/count";
		last_update = Shared.getString("last_update", "INIT");

		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		mlistview = (PullToRefreshListView) findViewById(R.id.smslistview);
		//增加回顶按钮
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		mlistview.setBackToTopView(mTopImageView);
		
		//获取实际can list 需要得到 actual list
		actualListView = mlistview.getRefreshableView();

		// 加载更多

		moreview = getLayoutInflater().inflate(R.layout.morebar, null);

		// Footer views: morebutton is shown while idle, loadingLayout during a fetch, and moretext
		// holds the label.
		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
	
		moreListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hiding the button while the progress row shows keeps it from being tapped again
				// during the delay and the fetch.
				loadingLayout.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				// The fetch starts 2000 ms later on a worker thread (loadMore); the button and
				// progress row are restored afterwards whether it succeeded or threw.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						loadMore();
					}
				}, 2000);
			}
		};
		morebutton.setOnClickListener(moreListener);
		

		// The loading image's background must be an AnimationDrawable or this cast throws; it
		// replaces the empty one made above.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();

		anim.start();

		// 获取屏幕分辨率
		DisplayMetrics metrics = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;

		// Created before any data exists; getlist later binds a new adapter, and this one is used
		// only until then.
		adapter = new MyListAdapter(this);

		mListItems = new LinkedList<Map<String, Object>>();
				
		// 点击事件处理
		
		actualListView.setOnItemClickListener(new ClickEvent());
		
		
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// 下拉刷新需要访问网络因此要使用异步进行访问，同时需要注意的是不能再异步里刷新UI（不安全不可取），在onPostExecute里刷新

				new GetDataTask().execute();
			}
		});

	}
	
	/**
	 * Any exception from getRefresh, including the get(0) on an empty list, is printed and
	 * swallowed, so onPostExecute always ends the refresh indicator and shows the toast. In that
	 * case newsnum keeps whatever value it had.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				getRefresh(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			adapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			mlistview.onRefreshComplete();
			showtoast();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Copies the stream into a byte array in 1 KB chunks until read returns -1, then closes both
	 * streams; an empty stream gives an empty array.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(); // 定义一个接受web服务器发过来的流信息的对象
		byte[] buffer = new byte[1024]; // 设立缓冲为1k。
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();

		return bout.toByteArray(); // 把流信息转化为字节数组。
	}

	private class getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		private LinkedList<Map<String, Object>> fetched;

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {

			try {
				// The fresh first page is fetched into a new list, which replaces the whole list on
				// the UI thread; if the fetch throws, the previous list is kept.
				fetched = getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Null when the fetch threw, because fetched is assigned only on success.
			return fetched;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// A failed fetch leaves the old rows, but an empty list from "NODATA" or the re-login
			// branch does replace them.
			if (fetched != null) {
				mListItems = fetched;
				adapter.notifyDataSetChanged();
			}
			//设置进度条隐藏

			anim.stop();

			layout.setVisibility(View.GONE);

			try {

				// Rows after an earlier empty load show the list again.
				actualListView.setVisibility(View.VISIBLE);
				nodata_layout.setVisibility(View.GONE);
				// Example: 0 rows shows the no-data layout and hides the back-to-top button; 69
				// rows binds a plain adapter; 70 or more also adds the footer on the first load.
				if (mListItems.size() == 0) {
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(ImageView.GONE);

				} else if (mListItems.size() < 70) {

					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);

				} else {

					if (!isFirstLoad) {
						// Called before setAdapter, which older ListView versions require for
						// footers.
						actualListView.addFooterView(moreview);
					}

					actualListView.setFooterDividersEnabled(false);
                            		
					adapter = new MyListAdapter(getApplicationContext());

					actualListView.setAdapter(adapter);
				}

			} catch (Exception e) {

				e.printStackTrace();

			}

			// Restores the click listener and label, which applyMore clears when the server
			// reports no more data.
			morebutton.setOnClickListener(moreListener);
			moretext.setText(R.string.lookmorecontent);
			isFirstLoad = true;
			super.onPostExecute(result);
		}

	}
	
	/**
	 * A reply of "\"NODATA\"" (quotes included) gives an empty list. "IsLost" opens the login
	 * screen with RELOGIN set, finishes this activity and also returns an empty list. Any other
	 * reply must be a JSON array whose items all have the six keys, or getString throws and the
	 * whole page is lost.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String url)
			throws Exception {
		// 提交请求，获得返回值
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();

		String result = httprequest.getDataList(url, Psession, " ", Uid);

		if (!result.equals("\"NODATA\"")) {
			if (result.equals("IsLost")) {
	            Intent intent = new Intent();
	            intent.putExtra("RELOGIN", "isLost");
	            intent.setClass(smslist.this, login.class);
	            startActivity(intent);
	            finish();
	            return list;
	        }

			JSONArray smsArray = new JSONArray(result);

			int length = smsArray.length();

			for (int i = 0; i < length; i++) {
				JSONObject item = smsArray.getJSONObject(i);
				
				String id = item.getString("id");
				String detail_url = item.getString("detail_url");
				String time = item.getString("send_time");
				String from_user = item.getString("from_user");
				String subject = item.getString("subject");
				String sms_type = item.getString("sms_type");
				
				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("id", id);
				map.put("detail_url", detail_url);
				map.put("time", time);
				map.put("from_user", from_user);
				map.put("subject", subject);
				map.put("sms_type", sms_type);

				list.add(map);
			}
		}

		return list;
	}

	/**
	 * The id of the head row is sent as the newest id held, so mListItems must be non-empty or
	 * get(0) throws.
	 */
	public void getRefresh(String url) throws Exception {

		String LATEST_ID = (String) mListItems.get(0).get("id");

		String result = httprequest.getDataRefresh(url, Psession, " ",
				LATEST_ID);

		JSONArray smsArray = new JSONArray(result);
		// Written on the worker thread and read on the UI thread by showtoast once GetDataTask
		// finishes.
		newsnum = smsArray.length();

		// Walks the array from its last element to its first and puts each one at the head, so the
		// server's order is kept above the older rows; with [A, B, C] the list starts A, B, C
		// after the loop. They go on the shown list on the UI thread.
		final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
		// The condition (i + 1) > 0 is the same as i >= 0; with 0 new rows the loop does not run
		// and an empty list is prepended.
		for (int i = newsnum - 1; (i + 1) > 0; i--) {
			
			JSONObject item = smsArray.getJSONObject(i);
			
			String id = item.getString("id");
			String detail_url = item.getString("detail_url");
			String time = item.getString("send_time");
			String from_user = item.getString("from_user");
			String subject = item.getString("subject");
			String sms_type = item.getString("sms_type");

			Map<String, Object> map = new HashMap<String, Object>();
			
			map.put("id", id);
			map.put("detail_url", detail_url);
			map.put("time", time);
			map.put("from_user", from_user);
			map.put("subject", subject);
			map.put("sms_type", sms_type);

			fresh.addFirst(map);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Prepending on the UI thread keeps the adapter from seeing the list change
				// mid-layout.
				mListItems.addAll(0, fresh);
				adapter.notifyDataSetChanged();
			}
		});

	}
	
	// Runs one page load on a worker thread. The rows are applied and the more button comes back
	// on the UI thread, whether or not the load threw.
	private void loadMore() {
		// Taken on the UI thread before the thread starts and sent as the offset: with 70 rows
		// loaded the server is asked for rows after "70".
		final String count = String.valueOf(mListItems.size());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = httprequest.getDataMore(OaUrl + weburl, Psession, " ", count);
				handler.post(new Runnable() {
					@Override
					public void run() {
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

	/**
	 * "\"NOMOREDATA\"" turns the footer into a label with no click action. Otherwise each item is
	 * appended in array order, and if one item lacks a key, the items before it stay appended and
	 * the exception reaches loadMore's catch.
	 */
	private void applyMore(String result) throws Exception {

		if (result.equals("\"NOMOREDATA\"")) {
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);

		} else {
			JSONArray smsArray = new JSONArray(result);

			int length = smsArray.length();

			for (int i = 0; i < length; i++) {
				JSONObject item = smsArray.getJSONObject(i);
				
				String id = item.getString("id");
				String detail_url = item.getString("detail_url");
				String time = item.getString("send_time");
				String from_user = item.getString("from_user");
				String subject = item.getString("subject");
				String sms_type = item.getString("sms_type");

				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("id", id);
				map.put("detail_url", detail_url);
				map.put("time", time);
				map.put("from_user", from_user);
				map.put("subject", subject);
				map.put("sms_type", sms_type);

				mListItems.add(map);
			}
			adapter.notifyDataSetChanged();

		}

	}
	
	/**
	 * Runs on every return to this screen, including after a row tap opens another activity, so
	 * the list reloads from the first page each time and the count is broadcast again.
	 */
	@Override
	protected void onResume() {
		new getlist().execute();
		GetNewPush();
		super.onResume();
	}
	/***
	 * ClickEvent 内部类
	 * 
	 * 列表点击事件，跳转到相应的功能页面
	 * 
	 */
	
	private class ClickEvent implements AdapterView.OnItemClickListener {

		/**
		 * Type and id are read back from the row's own TextViews, which getView fills from the
		 * same map.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			   TextView sms_typeText = (TextView)view.findViewById(R.id.sms_type);
			   TextView idText = (TextView)view.findViewById(R.id.q_idText);
			   String sms_type = (String)sms_typeText.getText();
			   // Stored in a field because ReadSms reads it when its background work runs.
			   sms_id = (String)idText.getText();
			   new ReadSms().execute();
			 
			    if(sms_type.equals("notify")){//notify类型
			    	Intent intent = new Intent(smslist.this, notifylist.class);
					startActivity(intent);
					mListItems.remove(position);
					adapter.notifyDataSetChanged();
				   }//email类型
			   else if(sms_type.equals("email")){
				    Intent intent = new Intent(smslist.this, emaillist.class);
					startActivity(intent);
					mListItems.remove(position);
					adapter.notifyDataSetChanged();
			     }//calender类型
			     else if(sms_type.equals("calender")){
			    	Intent intent = new Intent(smslist.this, calendarlist.class);
					startActivity(intent);
					mListItems.remove(position);
					adapter.notifyDataSetChanged();
				  }//diary类型
			     else if(sms_type.equals("diary")){
			    	Intent intent=new Intent(smslist.this,diarylist.class);
			        startActivity(intent);
			        mListItems.remove(position);
			        adapter.notifyDataSetChanged();
			        }//news类型
			      else if(sms_type.equals("news")){
			    	Intent intent=new Intent(smslist.this,newslist.class);
			        startActivity(intent);
			        mListItems.remove(position);
			        adapter.notifyDataSetChanged();
			        }//任务流转类型
			      else if(sms_type.equals("7")||sms_type.equals("40")||sms_type.equals("41")){
			    	Intent intent=new Intent(smslist.this,work_flow.class);
			        startActivity(intent);
			        mListItems.remove(position);
			        adapter.notifyDataSetChanged();
			        }//工作流类型
			      else if(sms_type.equals("workflow")){
			    	Intent intent=new Intent(smslist.this,work_flowlist.class);
			        startActivity(intent);
			        mListItems.remove(position);
			        adapter.notifyDataSetChanged();
			        }
			      else if(sms_type.equals("document")){
			    	Intent intent=new Intent(smslist.this,documentlist_todo.class);
			    	intent.putExtra("ftype", "todo");
			        startActivity(intent);
			        mListItems.remove(position);
			        adapter.notifyDataSetChanged();
			        }
			      else if(sms_type.equals("meeting")){
			    	Intent intent=new Intent(smslist.this,meetinglist.class);
			        startActivity(intent);
			        mListItems.remove(position);
			        adapter.notifyDataSetChanged();
			        }
			      else{
					// Unknown types only show a toast, yet their row is removed as well.
					System.out.println("smslist-------sms_type====="+sms_type);
					Toast toast = Toast.makeText(smslist.this, "请到OA上办理",Toast.LENGTH_LONG);
					mListItems.remove(position);
					adapter.notifyDataSetChanged();
	                // Places the toast 50 dp, scaled by density, above the bottom edge.
	                toast.setGravity(Gravity.BOTTOM,0, (int)(50*density));
	                toast.show();
			       }//其他类型
			}

		}
	
	/***
	 * MyListAdapter 内部类
	 * 
	 * 生成列表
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

			// The row position serves as the id, so ids shift when rows are prepended or removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = inflater.inflate(R.layout.smsitem, null);

			TextView frome_name = (TextView) view.findViewById(R.id.from_name);
			TextView time = (TextView) view.findViewById(R.id.time);
			TextView subject = (TextView) view.findViewById(R.id.content);
			TextView detail_url = (TextView) view.findViewById(R.id.sms_url);
			TextView sms_typeText = (TextView)view.findViewById(R.id.sms_type);
			TextView idText = (TextView)view.findViewById(R.id.q_idText);							

			time.setText((String) mListItems.get(position).get("time"));
			subject.setText((String) mListItems.get(position).get(
					"subject"));
			frome_name.setText((String) mListItems.get(position).get(
					"from_user"));
			sms_typeText.setText((String) mListItems.get(position).get(
					"sms_type"));								
			idText.setText((String) mListItems.get(position).get(
					"id"));
			detail_url.setText((String) mListItems.get(position).get(
					"detail_url"));		
			
			return view;

		}

	}
	public void OnBackToMain(View v){
		finish();
	}
	//返回键退出
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Only the first back event, with repeat count 0, opens the exit dialog and is
			// consumed; repeated events and other keys go to the default handling.
			boolean result = true;
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				// 进入退出确认页
				Intent intent = new Intent(this, exitdialog.class);
				startActivityForResult(intent, EXIT_DIALOG);

			} else {

				result = super.onKeyDown(keyCode, event);
			}

			return result;
		}
		
		//处理退出dialog

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// An "exit" extra of 1 finishes the activity and ends the process; a missing extra
			// reads as 0 and leaves the screen open.
			if (requestCode == EXIT_DIALOG) {
				int exitcode = data.getIntExtra("exit", 0);
				if (exitcode == 1) {
					this.finish();
					System.exit(0);
				}
			}
		}
		
		//阅读后的读取
		
		public String readsms(){
	    	String result="";
			HttpPost request = new HttpPost(OaUrl+readurl);
			request.setHeader("Cookie", phpsessidName + "=" + Psession);
	    	List<NameValuePair> param = new ArrayList<NameValuePair>();
		    param.add(new BasicNameValuePair("ATYPE", "readsms"));
			param.add(new BasicNameValuePair("ID", sms_id));
			
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
				request.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(request);
				StringBuilder str = new StringBuilder();
				if(httpResponse.getStatusLine().getStatusCode()==200){
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(httpResponse.getEntity().getContent()));
					String s =     buffer.readLine();
					while(s!=null){
						str.append(s);
						s = buffer.readLine();
					}
					result = str.toString();
					System.out.println("smslist-------readsms()--------result==="+result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			
			return result;
		}
		
		/**
		 * The server's reply is not used; the task only sends the read request off the UI thread.
		 */
		private class ReadSms extends AsyncTask<Void, Void, String> {

			@Override
			protected String doInBackground(Void... params) {
				return readsms();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}
			
		}
	
	//获取新信息
		private void GetNewPush() {

			// The p field joins Uid and Psession with a semicolon, e.g. "12;abc".
			RequestParams params = new RequestParams();
			params.addHeader("Cookie", phpsessidName + "=" + Psession);
			params.addBodyParameter("UID", Uid);
			params.addBodyParameter("LAST_UPDATE", last_update);
			params.addBodyParameter("MODULES", "INIT");
			params.addBodyParameter("p", Uid + ";" + Psession);
			httpUtils.send(com.lidroid.xutils.http.client.HttpRequest.HttpMethod.POST, CheckNewUrl, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String message) {
							Log.e(tag, "GetNewPush: " + message);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							// An empty reply sends no broadcast; otherwise "messagepush" goes out
							// with smsnum, which is null if the reply had no message field.
							if (!TextUtils.isEmpty(result)) {
								String messegeNum = parseMessegeNumJson(result);
								Intent intent = new Intent();
								intent.setAction("messagepush");
								intent.putExtra("smsnum", messegeNum);
								sendBroadcast(intent);
							}
						}
					});
		}
		//////////////////统计新信息////////////
		private String parseMessegeNumJson(String jsonData) {
			// last_update is taken with optString, so a reply without it sets the field to "".
			// Only the last module's message is kept: modules with messages "3" then "5" give "5".
			// A module without message makes getString throw, which is logged, and the value from
			// earlier modules is returned.
			String messgeNum = null;
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				last_update = jsonObject.optString("last_update");

				if (jsonData.contains("message")) {
					JSONArray jsonArray = jsonObject.getJSONArray("module");
					for (int i = 0; i < jsonArray.length(); i++) {
						messgeNum = jsonArray.getJSONObject(i).getString("message");
					}
				}
			} catch (JSONException e) {
				Log.e(tag, e.getMessage());
			}
			return messgeNum;
		}

		/**
		 * Shows a full-width toast 50 dp below the top with either the no-new text or the count
		 * followed by item_newemail, e.g. 3 gives "3" plus that string. newsnum is then reset to 0
		 * so the next result starts from zero.
		 */
		public void showtoast() {
			View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
			Toast toast = new Toast(getApplicationContext());
			toast.setView(toastRoot);
			TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);

			if (newsnum == 0) {
				String no_newsms = getString(R.string.no_newsms);
				tv.setText(no_newsms);
				tv.setTextColor(Color.WHITE);
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));

				toast.show();
			} else {
				String item_newemail = getString(R.string.item_newemail);
				String strpop = String.valueOf(newsnum) + item_newemail;
				tv.setText(strpop);
				tv.setTextColor(Color.WHITE);
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
				toast.show();
			}
			newsnum = 0;
		}
               	
    }
