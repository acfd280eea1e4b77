/*
 * Shows one user's field-visit records for a year or a month in a pull-to-refresh list, and opens
 * a record's detail page when it is tapped. onCreate reads the session and period from preferences
 * and the intent, wires up the list, and starts a GetDataTask of kind "first"; pulling the list
 * starts "loadList" and the footer button starts "getMore". Each task calls getData on a
 * background thread. Back on the UI thread it replaces or extends the shared list through toJson,
 * then refreshes the adapter that reads the same list.
 */
package com.td.list;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.model.OutRecordInfo;
import com.td.ui.adapter.Out_RecordAdapter2;
import com.td.view.OutRecordDetail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一年（look_type "year"）或一个月（"month"）的外勤记录。usertype 不是 "me" 时看的是 id 那个人的记录。
 * 点一条看详情；第一页满 7 条时列表底部有“更多”。
 */
public class ScearchOutList extends BaseActivity {
	private String OaUrl, Psession, weburl;
	private String look_type, usertype, id, time;
	/**
	 * Name of the session cookie sent with every request.
	 */
	private static String phpsessidName = "GOASESSID";
	/**
	 * Shared with the adapter: rows change only through this list, followed by
	 * notifyDataSetChanged.
	 */
	private List<OutRecordInfo> list;
	private Out_RecordAdapter2 adapter;
	private PullToRefreshListView mlistview;
	private ListView actualListView;
	private LinearLayout layout, nodata_layout;
	private AnimationDrawable anim;
	private View moreview;
	/**
	 * The two halves of the footer: the tappable "more" button and the loading row shown while a
	 * task runs.
	 */
	private RelativeLayout morebutton, loadingLayout;
	private TextView moretext;
	/**
	 * The footer's original text, kept so that a fresh load can restore it after the all-loaded
	 * message replaced it.
	 */
	private CharSequence moreLabel;
	/**
	 * Kept in a field so that a reload can reattach it after the last page detached it.
	 */
	private View.OnClickListener moreListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emaillist);
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.out_sign_list_time);

		Intent intent = getIntent();
		look_type = intent.getStringExtra("look_type");
		usertype = intent.getStringExtra("usertype");
		id = intent.getStringExtra("id");
		String year = intent.getStringExtra("year");
		String month = intent.getStringExtra("month");
		TextView title = (TextView) findViewById(R.id.textView1);
		// Year view sends just the year as time; otherwise time is the year and month joined by a
		// hyphen, matching the title.
		if ("year".equals(look_type)) {
			time = year;
			title.setText(year + "年");
		} else {
			time = year + "-" + month;
			title.setText(year + "年" + month + "月");
		}

		((Button) findViewById(R.id.imageButton1)).setVisibility(View.GONE);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		((TextView) findViewById(R.id.textnull)).setText("暂无数据");
		// The footer is inflated now but is attached to the list only after an opening load of at
		// least 7 records.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		moreLabel = moretext.getText();

		list = new ArrayList<OutRecordInfo>();
		adapter = new Out_RecordAdapter2(list, this);
		mlistview = (PullToRefreshListView) findViewById(R.id.emaillist);
		mlistview.setBackToTopView((ImageView) findViewById(R.id.btn_backtotop));
		actualListView = mlistview.getRefreshableView();
		actualListView.setAdapter(adapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Positions at or past list.size(), such as the footer row, open nothing.
				if (position < list.size()) {
					Intent i = new Intent(ScearchOutList.this, OutRecordDetail.class);
					i.putExtra("detail_url", list.get(position).getDetail_url());
					startActivity(i);
				}
			}
		});
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute("loadList");
			}
		});
		moreListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GetDataTask().execute("getMore");
			}
		};
		morebutton.setOnClickListener(moreListener);

		anim = (AnimationDrawable) ((ImageView) findViewById(R.id.imageView2)).getBackground();
		// Stopping first makes start run the loading animation afresh even if it was left running.
		anim.stop();
		anim.start();
		new GetDataTask().execute("first");
	}

	/** 取一页：first 和 loadList 是第一页（first 是打开时那次），getMore 是接着已有条数的下一页 */
	private class GetDataTask extends AsyncTask<String, Void, String> {
		/**
		 * Set in doInBackground and read in onPostExecute, which runs after it, to decide how the
		 * result is applied.
		 */
		private String type;

		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			type = params[0];
			// first is sent to the server as loadList; list.size() is the offset for getMore, e.g.
			// 7 records on screen give CURRITERMS 7.
			return getData(type.equals("getMore") ? "getMore" : "loadList", String.valueOf(list.size()));
		}

		@Override
		protected void onPostExecute(String result) {
			loadingLayout.setVisibility(View.GONE);
			morebutton.setVisibility(View.VISIBLE);
			if (type.equals("first")) {
				anim.stop();
				layout.setVisibility(View.GONE);
			} else if (type.equals("loadList")) {
				mlistview.onRefreshComplete();
			}
			if (type.equals("getMore")) {
				// The server answers with a JSON string, quotes included, when no page follows;
				// the button then shows the all-loaded text and stops responding to taps.
				if (result.equals("\"NOMOREDATA\"")) {
					moretext.setText(R.string.all_been_loaded);
					morebutton.setOnClickListener(null);
				} else {
					toJson(result);
				}
			} else if (!(type.equals("loadList") && result.length() == 0)) {
				list.clear();
				moretext.setText(moreLabel);
				morebutton.setOnClickListener(moreListener);
				toJson(result);
				if (list.size() == 0) {
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
				} else if (type.equals("first") && list.size() >= 7) {
					actualListView.addFooterView(moreview);
					actualListView.setFooterDividersEnabled(false);
					actualListView.setAdapter(adapter); // older ListViews show a footer added later only once the adapter is set again
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/** 记录数组加进 list；"NODATA" 或不是数组时什么也不加 */
	private void toJson(String result) {
		// The empty answer is a JSON string with its quotes; any other non-array text, ""
		// included, throws JSONException, which is caught below, so nothing is added.
		if (result.equals("\"NODATA\"")) {
			return;
		}
		try {
			JSONArray array = new JSONArray(result);
			// A record missing any key ends the loop there; records before it stay added.
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				OutRecordInfo record = new OutRecordInfo();
				record.setId(obj.getString("id"));
				record.setTitle(obj.getString("title"));
				record.setCreate_time(obj.getString("create_time"));
				record.setDetail_url(obj.getString("detail_url"));
				record.setArrive_time(obj.getString("arrive_time"));
				record.setArrive_address(obj.getString("arrive_address"));
				record.setArrive_latitude(obj.getString("arrive_latitude"));
				record.setArrive_longitude(obj.getString("arrive_longitude"));
				record.setLeave_time(obj.getString("leave_time"));
				record.setLeave_address(obj.getString("leave_address"));
				record.setLeave_latitude(obj.getString("leave_latitude"));
				record.setLeave_longitude(obj.getString("leave_longitude"));
				list.add(record);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 向服务器要记录：A、time、type，看别人时带 id，翻页时带 CURRITERMS；失败时为 "" */
	private String getData(String type, String curriterms) {
		String result = "";
		HttpPost request = new HttpPost(OaUrl + weburl);
		request.addHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("A", type));
		param.add(new BasicNameValuePair("time", time));
		param.add(new BasicNameValuePair("type", look_type));
		// CURRITERMS goes only with getMore; the first page needs no offset.
		if (type.equals("getMore")) {
			param.add(new BasicNameValuePair("CURRITERMS", curriterms));
		}
		// A null usertype also sends id; only "me" leaves it out.
		if (!"me".equals(usertype)) {
			param.add(new BasicNameValuePair("id", id));
		}
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			request.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				StringBuilder str = new StringBuilder();
				// Lines are concatenated with the line breaks dropped.
				for (String s = reader.readLine(); s != null; s = reader.readLine()) {
					str.append(s);
				}
				reader.close();
				result = str.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A client is built per request and shut down here on every path.
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Takes the clicked View so it can serve as a click handler, and just closes the screen.
	 */
	public void OnBackToMain(View v) {
		finish();
	}
}
