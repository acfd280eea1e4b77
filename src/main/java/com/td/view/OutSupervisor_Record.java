/*
 * Shows one person's field check-in records (the person given by the "id" extra) in a
 * pull-to-refresh list that pages in more records from the OA server. Getlist does the first load,
 * and GetDataTask reloads on pull, on return from the add screen and after a sign. Both post
 * "loadList" through getData. MoreTask posts "getMore" with the current row count as the offset.
 * Non-failure replies go to toJson, which rebuilds or extends the shared list behind the adapter.
 * singIn runs SignTask, which posts a check-in through doSign and then reloads, and every request
 * carries the stored session as a cookie.
 */
package com.td.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.baidu.location.LocationClient;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.list.ScearchOutList;
import com.td.model.DataInfo;
import com.td.model.OutRecordInfo;
import com.td.ui.adapter.Out_RecordAdapter2;
import com.td.ui.widget.DateSheet;
import com.td.ui.widget.PickDialog;
import com.td.utils.DateUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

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

public class OutSupervisor_Record extends BaseActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {

	private static int newsnum;
	private ImageView add;
	private TextView button1;
	private PullToRefreshListView mlistview;
	private ImageView mTopImageView;
	private ListView actualListView;
	private Out_RecordAdapter2 adapter;
	/**
	 * Request code for the add screen; onActivityResult reloads the list when this code comes
	 * back, whatever the result code.
	 */
	private static final int NEW_CODE = 101;
	/**
	 * Rows behind the adapter; toJson clears and appends to it, MoreTask sends its size as the
	 * paging offset, and ClickEvent indexes it by list position.
	 */
	private List<OutRecordInfo> list;
	private HttpRequest httprequest;
	private AnimationDrawable anim;
	/**
	 * One past the last visible position, written by onScroll and compared with the adapter count
	 * in onScrollStateChanged.
	 */
	private int lastVisibleIndex;
	private LinearLayout layout;
	private ImageView loadinggif;
	private TextView text_null;
	private RelativeLayout morebutton;
	private RelativeLayout loadingLayout;
	private View moreview;
	private MoreTask moreTask;
	/**
	 * Path appended to OaUrl for both the full load and paging requests.
	 */
	private String weburl;
	private TextView moretext;
	/**
	 * Footer text captured at startup so a full reload can restore it after paging has set the
	 * all-loaded label.
	 */
	private CharSequence moreLabel;
	private View.OnClickListener moreClick;
	private LinearLayout nodata_layout;

	private SharedPreferences Shared;
	private String OaUrl; // oa网址
	private String Psession; // session
	private String Uid; // uid

	private String myLocation;

	private TextView title_tv;
	private String title;
	private String id;
	private TextView day;
	private TextView year;
	private TextView addr;
	private TextView time_tv;
	private TextView week;
	private TextView month;

	private SimpleDateFormat dateFormat;
	private String time_str;

	private String time_year = "1997";
	private String time_month = "1997-01";

	/**
	 * Path appended to OaUrl for sign requests posted by doSign.
	 */
	private String leaveURl;

	/**
	 * Set by singIn before SignTask starts, then read by doSign on the background thread and by
	 * the remark dialog's button.
	 */
	private String leaveType;
	private String leaveId;

	/**
	 * Sent as-is by doSign as the latitude and longitude form fields.
	 */
	private String latitude;
	private String longitude;
	private String time2;

	// 外勤实时打卡
	public static LocationClient mLocationClient = null;
	private SimpleDateFormat mSimpleDateFormat;
	private Timer timer;
	private ArrayList<DataInfo> addrList;
	private boolean timer_state = true;
	private long time = 0L;
	private float density; // 手机密度

	private long lcc_time;

	/**
	 * Cookie name paired with Psession in the header of every request this class sends.
	 */
	private static String phpsessidName = "GOASESSID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outsupervisor_layout);

		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		init();
	}

	/**
	 * Reads the record owner's id and title from the intent, and the server base, session and user
	 * id from the "login" preferences. It then binds views and listeners and starts Getlist while
	 * the loading animation runs.
	 */
	private void init() {
		Intent intent = getIntent();
		this.id = intent.getStringExtra("id");
		this.title = intent.getStringExtra("name");
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");

		weburl = getString(R.string.out_sign_list_time);
		leaveURl = getString(R.string.out_sign_url);

		addrList = new ArrayList<DataInfo>();
		list = new ArrayList<OutRecordInfo>();
		adapter = new Out_RecordAdapter2(list, this);
		button1 = (TextView) findViewById(R.id.button1);
		title_tv = (TextView) findViewById(R.id.TextView04);
		title_tv.setText(title);
		text_null = (TextView) findViewById(R.id.textnull);

		text_null.setText("暂无数据");
		addr = (TextView) findViewById(R.id.addr);
		time_tv = (TextView) findViewById(com.ntko.app.pdf.R.id.time);
		year = (TextView) findViewById(R.id.year);
		month = (TextView) findViewById(R.id.month);
		day = (TextView) findViewById(R.id.day);
		week = (TextView) findViewById(R.id.week);
		add = (ImageView) findViewById(com.ntko.app.pdf.R.id.add);

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout); // 没有数据显示的view
		loadingLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		mlistview = (PullToRefreshListView) findViewById(R.id.emaillist);
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2); // 更多按钮的layout
		loadingLayout = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		moreLabel = moretext.getText();
		mlistview = (PullToRefreshListView) findViewById(R.id.emaillist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		add.setOnClickListener(this);
		addr.setOnClickListener(this);
		year.setOnClickListener(this);
		month.setOnClickListener(this);
		day.setOnClickListener(this);
		button1.setOnClickListener(this);

		httprequest = new HttpRequest();
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);

		actualListView = mlistview.getRefreshableView();
		// The footer goes in before setAdapter, which older ListView versions require. Passing
		// false makes it unselectable, so a tap on it does not reach ClickEvent.
		actualListView.addFooterView(moreview, null, false);
		actualListView.setAdapter(adapter);
		actualListView.setOnScrollListener(this); // 这里是对ListView的翻页效果
		actualListView.setOnItemClickListener(new ClickEvent());
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
		moreClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new MoreTask().execute();
			}
		};
		morebutton.setOnClickListener(moreClick);

		// The loading image's background must be an AnimationDrawable for this cast; stopping
		// before starting makes the animation restart from its first frame.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		new Getlist().execute();

		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();

		density = dm.density;

		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	}

	public void OnBackToList(View v) {
		finish();
	}

	// Oa网站获取数据
	private String getData(String url, String type, String curriterms) {
		String result = "";

		HttpPost ContentRequest = new HttpPost(url);
		List<NameValuePair> param = new ArrayList<NameValuePair>();

		ContentRequest.addHeader("Cookie", phpsessidName + "=" + Psession);
		param.add(new BasicNameValuePair("A", type));
		param.add(new BasicNameValuePair("id", id));
		if (type.equals("getMore")) {
			param.add(new BasicNameValuePair("CURRITERMS", curriterms));
		}

		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
			ContentRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(ContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// readLine drops line terminators, so lines are joined with nothing between them;
				// whitespace between JSON tokens is not needed to parse the reply.
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				buffer.close();
				result = str.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	// 下拉更新
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String str = "";
			try {
				str = getData(OaUrl + weburl, "loadList", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str;
		}

		// 下拉刷新初始化数据
		@Override
		protected void onPostExecute(String result) {
			// Called before the result is checked, so the pull header resets on failure too.
			mlistview.onRefreshComplete();

			if (result.equals("")) {
				Toast.makeText(OutSupervisor_Record.this, "请求失败", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (result.equals("\"NODATA\"")) { // 服务器端设定为没有数据类型
					mlistview.setVisibility(View.GONE);
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);

				} else {
					// This branch makes the list visible again, so a reload that follows an
					// earlier NODATA reply shows its rows.
					mlistview.setVisibility(View.VISIBLE);
					actualListView.setVisibility(View.VISIBLE);
					nodata_layout.setVisibility(View.GONE);
					try {
						toJson(result, "loadList");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			super.onPostExecute(result);
		}
	}

	// 点击每条记录所发生的操作
	private class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId) {
			Intent i = new Intent(OutSupervisor_Record.this,
					OutRecordDetail.class);
			i.putExtra("detail_url", list.get(position).getDetail_url());
			startActivity(i);

		}

	}

	// JSON解析
	private void toJson(String msg, String type) throws JSONException {

		// The list is cleared first so a refresh never keeps rows from an earlier load, and
		// paging starts again.
		if (type.equals("loadList")) {
			list.clear();
			actualListView.setOnScrollListener(this);
			morebutton.setOnClickListener(moreClick);
			moretext.setText(moreLabel);
		}
		// Only a paging reply ends paging. Removing the listeners stops further MoreTask runs
		// until the next reload.
		if (msg.equals("\"NOMOREDATA\"") && !type.equals("loadList")) {

			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}
		// The sentinels are JSON string literals, quotes included, compared as exact text.
		if (msg.equals("\"NOMOREDATA\"") || msg.equals("\"NODATA\"")) {

			adapter.notifyDataSetChanged();
		} else {

			// Example: a "getMore" reply of three objects while list holds 10 rows adds rows at
			// indexes 10 to 12. Every key read below must be present, since getString throws
			// JSONException on a missing one. That ends the loop and keeps the rows already added.
			JSONArray listArray = new JSONArray(msg);

			for (int i = 0; i < listArray.length(); i++) {
				OutRecordInfo outRecordInfo = new OutRecordInfo();
				JSONObject listObject = listArray.getJSONObject(i);
				outRecordInfo.setId(listObject.getString("id"));
				outRecordInfo.setArrive_address(listObject
						.getString("arrive_address"));
				outRecordInfo.setArrive_latitude(listObject
						.getString("arrive_latitude"));
				outRecordInfo.setArrive_longitude(listObject
						.getString("arrive_longitude"));
				outRecordInfo.setArrive_time(listObject
						.getString("arrive_time"));
				outRecordInfo
						.setCreate_time(listObject.getString("create_time"));
				outRecordInfo
						.setDetail_url(listObject.getString("detail_url"));
				outRecordInfo.setLeave_address(listObject
						.getString("leave_address"));
				outRecordInfo.setLeave_latitude(listObject
						.getString("leave_latitude"));
				outRecordInfo.setLeave_longitude(listObject
						.getString("leave_longitude"));
				outRecordInfo.setLeave_time(listObject.getString("leave_time"));
				outRecordInfo.setTitle(listObject.getString("title"));
				list.add(outRecordInfo);
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Year and month searches both take characters 0–4 and 5–7 of DateUtils.getSystemDate(),
		// so that value must begin in yyyy-MM form.
		switch (v.getId()) {
		case R.id.button1:
			Intent i4 = new Intent(OutSupervisor_Record.this,
					Out_Supervisor_List.class);
			startActivity(i4);

			break;
		case R.id.addr:

			// With no candidate addresses yet, a location request is started instead of opening
			// the picker.
			if (addrList.size() == 0) {
				reLocate();

			} else {
				PickDialog addrDialog = new PickDialog(OutSupervisor_Record.this,
						"请选择地址", addr);
				addrDialog.show();
				addrDialog.initListViewData(addrList);
			}

			break;
		case com.ntko.app.pdf.R.id.add: // 添加按钮事件
			Intent intent = new Intent(this, NewOutCheckActivity.class);
			startActivityForResult(intent, NEW_CODE);

			break;

		case R.id.year:
			Intent i = new Intent(OutSupervisor_Record.this,
					ScearchOutList.class);
			i.putExtra("look_type", "year");
			i.putExtra("year", DateUtils.getSystemDate().substring(0, 4));
			i.putExtra("month", DateUtils.getSystemDate().substring(5, 7));
			i.putExtra("usertype", "other");
			i.putExtra("id", this.id);
			startActivity(i);

			break;

		case R.id.month:
			Intent i3 = new Intent(OutSupervisor_Record.this,
					ScearchOutList.class);
			i3.putExtra("look_type", "month");
			i3.putExtra("usertype", "other");
			i3.putExtra("year", DateUtils.getSystemDate().substring(0, 4));
			i3.putExtra("month", DateUtils.getSystemDate().substring(5, 7));
			i3.putExtra("id", this.id);
			startActivity(i3);

			break;

		case R.id.day:
			DateSheet.buttonClick2(day, this, this.day);
			break;

		}
	}

	/**
	 * Takes result in yyyy-MM-dd form: characters 0–4, 5–7 and 8–10 give year, month and day. A
	 * string shorter than 10 characters throws StringIndexOutOfBoundsException.
	 */
	public void startAct(String result) {
		Intent i5 = new Intent(OutSupervisor_Record.this,
				ScearchExractResult.class);
		i5.putExtra("usertype", "other");
		i5.putExtra("look_type", "exact");
		i5.putExtra("year", result.substring(0, 4));
		i5.putExtra("month", result.substring(5, 7));
		i5.putExtra("day", result.substring(8, 10));
		i5.putExtra("id", this.id);

		startActivity(i5);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or not, returning from the add screen triggers a full reload.
		if (requestCode == NEW_CODE) {
			new GetDataTask().execute();
		}
	}

	/**
	 * First load on startup; it differs from GetDataTask by stopping the loading animation and
	 * hiding the full-screen loading layout.
	 */
	private class Getlist extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... param) {
			String result = "";
			try {
				result = getData(OaUrl + weburl, "loadList", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			anim.stop();
			// Hidden whatever the outcome, so a failed first load leaves only the toast and an
			// empty list.
			layout.setVisibility(View.GONE);
			if (result.equals("")) {
				Toast.makeText(OutSupervisor_Record.this, "请求失败",
						Toast.LENGTH_SHORT).show();

			} else {
				if (result.equals("\"NODATA\"")) { // 服务器端没有数据

					mlistview.setVisibility(View.GONE);
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);

				} else {
					try {
						toJson(result, "loadList");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			super.onPostExecute(result);
		}
	}

	// 重新定位
	public void reLocate() {
		if (mLocationClient != null)
			mLocationClient.start();
		addr.setText(getString(R.string.waiting_for_loca));

		if (mLocationClient != null && mLocationClient.isStarted())
			mLocationClient.requestLocation();
	}

	// 进行签到或签退操作
	public void singIn(String type, String id) {
		this.leaveType = type;
		this.leaveId = id;
		new SignTask().execute();

	}

	// 签到或签退的Task
	class SignTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			mpDialog.show();
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... param) {
			return doSign(OaUrl + leaveURl);
		}

		@Override
		protected void onPostExecute(String result) {
			mpDialog.dismiss();
			try {
				// An empty or non-JSON reply lands in the JSONException branch and shows a
				// failure message.
				JSONObject obj = new JSONObject(result);
				// On code "ok" the list reloads and the remark prompt opens. Otherwise the
				// server's tips text is toasted, which optString makes "" when absent. A reply
				// without "code" throws and lands in the failure branch.
				if (obj.getString("code").equals("ok")) {
					new GetDataTask().execute();
					showDialog("打卡成功", "是否要提交备注?", "");
				} else {

					String tips = obj.optString("tips");
					Toast.makeText(OutSupervisor_Record.this, tips,
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(OutSupervisor_Record.this, "请求失败",
						Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}

	// 弹出提交备注的对话框
	public void showDialog(String title, String message, String timestamp) {
		System.out.println("path===" + message);
		System.out.println("timestamp===" + timestamp);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(title);

		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(com.ntko.app.pdf.R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(OutSupervisor_Record.this,
								RemarkActivity.class);
						i.putExtra("type", leaveType);
						startActivity(i);

					}
				});
		builder.create().show();
	}

	// 手动签到、签退提交
	public String doSign(String url) {
		String result = "";

		HttpPost ContentRequest = new HttpPost(url);
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		ContentRequest.addHeader("Cookie", phpsessidName + "=" + Psession);
		param.add(new BasicNameValuePair("id", leaveId));
		param.add(new BasicNameValuePair("type", leaveType));
		param.add(new BasicNameValuePair("address", addr.getText().toString()));
		param.add(new BasicNameValuePair("latitude", latitude));
		param.add(new BasicNameValuePair("longitude", longitude));

		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
			ContentRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(ContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				buffer.close();
				result = str.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	public void onBackToMain(View v) {
		finish();
	}

	// 滑动到底部加载更多
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible position 5 with 8 visible gives 13. The footer counts among list
		// positions but not in adapter.getCount(), so 12 rows scrolled to the end give 13 ≥ 12.
		lastVisibleIndex = firstVisibleItem + visibleItemCount;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging starts only when the scroll stops at the end. The 500 ms delay runs on the main
		// thread, and a new MoreTask starts only if none has run yet or the previous one has
		// finished.
		if (lastVisibleIndex >= adapter.getCount()
				&& scrollState == SCROLL_STATE_IDLE) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						if (isFirstRequest) // 如果是第一次请求，直接启动后台任务
						{
							moreTask = new MoreTask();
							moreTask.execute();
							isFirstRequest = false;
						} else if (!(isFirstRequest)
								&& moreTask.getStatus() == AsyncTask.Status.FINISHED) // 判断后台任务是否为空闲
						{
							// 已结束的AsyncTask不能再次执行，需新建
							moreTask = new MoreTask();
							moreTask.execute();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 500);

		}

	}

	/**
	 * True until the first scroll-triggered MoreTask; until then moreTask is null and its status
	 * cannot be read.
	 */
	private boolean isFirstRequest = true;

	/**
	 * Runs on the main thread; it serves the delayed paging runnable and shows a String message
	 * object as the time label.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			time_tv.setText("时间：" + (String) msg.obj);
		}
	};

	/**
	 * Fetches the next page using list.size() as the offset and shows the footer spinner while it
	 * runs. An empty reply makes toJson throw at the JSONArray constructor, and the catch leaves
	 * the rows unchanged. The button reappears either way.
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
			return getData(OaUrl + weburl, "getMore",
					String.valueOf(list.size()));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				toJson(result, "getMore");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			morebutton.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();

		}
	}

}
