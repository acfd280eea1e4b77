/*
 * Screen that lists the user's field-work records, fetched a page at a time by form POSTs that
 * carry a session cookie built from the login preferences. GetDataTask loads or appends pages into
 * list, which Out_RecordAdapter renders. SignTask posts an arrive or leave sign with the
 * coordinates last delivered by the Baidu location listener. singIn sends nothing until a location
 * has arrived, and a successful sign reloads the first page and offers the remark screen. Paging
 * depends on the current size of list together with the footer's label and click listener.
 */
package com.td.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.baidu.location.BDLocation;
import com.td.lib.BaseActivity;
import com.td.lib.MyLocationListener;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.model.OutRecordInfo;
import com.td.ui.adapter.Out_RecordAdapter;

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
 * 我的外勤：自己的外勤记录（Out_RecordAdapter）。每条可到达签到、离开签退，带上当前位置（百度定位，
 * 点地址重新定位）；打卡成功后可写备注（RemarkActivity）。右上角新建外勤（NewOutCheckActivity），
 * 建好后重新载入。第一页满 7 条时列表底部有“更多”。
 */
public class CheckOutRecord extends BaseActivity {
	/**
	 * Request code for the new-record screen; onActivityResult reloads only when this code comes
	 * back with RESULT_OK.
	 */
	private static final int NEW_CODE = 101;
	private String phpsessidName;
	/**
	 * OaUrl and Psession default to empty when the "login" preferences lack them; requests are
	 * then built from the bare resource path.
	 */
	private String OaUrl, Psession, weburl, signurl;
	private List<OutRecordInfo> list;
	private Out_RecordAdapter adapter;
	private PullToRefreshListView mlistview;
	private ListView actualListView;
	private LinearLayout layout, nodata_layout;
	private AnimationDrawable anim;
	private View moreview;
	private RelativeLayout morebutton, loadingLayout;
	private TextView moretext, addr;
	/**
	 * The footer's original text, saved so a page-one load can restore it after getMore has
	 * replaced it with the all-loaded message.
	 */
	private CharSequence moreLabel;
	/**
	 * Kept so the footer's listener can be removed when the server reports no more data and
	 * attached again on every page-one load.
	 */
	private View.OnClickListener moreClick;
	/**
	 * Guards addFooterView so the footer is added at most once in the activity's life, even across
	 * reloads.
	 */
	private boolean moreAdded;
	private MyLocationListener myLocationListener;
	/**
	 * Null until a fix arrives and set back to null by reLocate; singIn refuses to post while
	 * either one is null.
	 */
	private String latitude, longitude;
	/**
	 * Set by singIn just before SignTask starts. leaveType is also passed to RemarkActivity, so it
	 * must still hold the last signed type when the dialog's OK is tapped.
	 */
	private String leaveType, leaveId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_out_record);
		phpsessidName = getString(R.string.sessid_name);
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.out_sign_list_time);
		signurl = getString(R.string.out_sign_url);

		addr = (TextView) findViewById(R.id.out_addr);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		// Read here, before any load can change the label.
		moreLabel = moretext.getText();

		list = new ArrayList<OutRecordInfo>();
		adapter = new Out_RecordAdapter(list, this);
		mlistview = (PullToRefreshListView) findViewById(R.id.out_record_list);
		actualListView = mlistview.getRefreshableView();
		actualListView.setAdapter(adapter);
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads page one, which clears list and completes the refresh
				// indicator.
				new GetDataTask().execute("loadList");
			}
		});
		moreClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GetDataTask().execute("getMore");
			}
		};
		morebutton.setOnClickListener(moreClick);

		myLocationListener = new MyLocationListener(getApplicationContext());
		myLocationListener.setLocationSuccessListener(new MyLocationListener.LocationSuccessListener() {
			@Override
			public void getLocation(BDLocation location, String address) {
				// Stops after the first fix, so the coordinates stay those of the address shown
				// until the user taps the address to relocate.
				myLocationListener.stopGetLocation();
				addr.setText(address);
				latitude = String.valueOf(location.getLatitude());
				longitude = String.valueOf(location.getLongitude());
			}
		});
		// Starts locating at once. Until the callback fires, latitude and longitude stay null and
		// a sign attempt only shows the waiting message.
		reLocate(addr);

		anim = (AnimationDrawable) ((ImageView) findViewById(R.id.imageView2)).getBackground();
		// stop() before start() makes the loading animation restart from its first frame, because
		// start() does nothing while the animation is running.
		anim.stop();
		anim.start();
		// "first" differs from "loadList" only in which indicator onPostExecute ends: the
		// full-screen loading layout instead of the pull-to-refresh header.
		new GetDataTask().execute("first");
	}

	/** 重新定位 */
	public void reLocate(View v) {
		addr.setText(getString(R.string.waiting_for_loca));
		// The coordinates are cleared before locating restarts, so a sign tap in between cannot
		// post the old position together with the new waiting text.
		latitude = null;
		longitude = null;
		myLocationListener.startGetLocation();
	}

	/** 新建外勤 */
	public void OnNewOut(View v) {
		startActivityForResult(new Intent(this, NewOutCheckActivity.class), NEW_CODE);
	}

	public void OnBackToMain(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NEW_CODE && resultCode == RESULT_OK) {
			new GetDataTask().execute("loadList");
		}
	}

	@Override
	protected void onDestroy() {
		// Stops location updates so the listener does not keep running after the screen is gone.
		myLocationListener.stopGetLocation();
		super.onDestroy();
	}

	/** 到达签到（type "arrive"）或离开签退（"leave"）第 id 条外勤 */
	public void singIn(String type, String id) {
		// Both coordinates must be present; otherwise nothing is sent and leaveType and leaveId
		// keep their previous values.
		if (latitude == null || longitude == null) {
			Toast.makeText(this, getString(R.string.waiting_for_loca), Toast.LENGTH_SHORT).show();
			return;
		}
		this.leaveType = type;
		this.leaveId = id;
		// SignTask reads leaveId, leaveType, latitude and longitude from the activity when
		// doInBackground runs, not when the task is created.
		new SignTask().execute();
	}

	class SignTask extends AsyncTask<Void, Void, String> {
		private String address;

		@Override
		protected void onPreExecute() {
			// The address is read on the UI thread in onPreExecute because views must not be
			// touched from doInBackground.
			address = addr.getText().toString();
			mpDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("id", leaveId));
			param.add(new BasicNameValuePair("type", leaveType));
			param.add(new BasicNameValuePair("address", address));
			param.add(new BasicNameValuePair("latitude", latitude));
			param.add(new BasicNameValuePair("longitude", longitude));
			// A failed request returns "", which makes new JSONObject throw and ends in the
			// request-failed toast.
			return post(OaUrl + signurl, param);
		}

		@Override
		protected void onPostExecute(String result) {
			mpDialog.dismiss();
			try {
				JSONObject obj = new JSONObject(result);
				// A reply without "code" throws and is handled like an unparseable reply. tips is
				// read with optString, so a missing tips shows an empty toast.
				if (obj.getString("code").equals("ok")) {
					// The reload and the remark question start together; the dialog does not wait
					// for the reload to finish.
					new GetDataTask().execute("loadList");
					showDialog("打卡成功", "是否要提交备注?");
				} else {
					Toast.makeText(CheckOutRecord.this, obj.optString("tips"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(CheckOutRecord.this, "请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 打卡成功后问要不要写备注 */
	private void showDialog(String title, String message) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(title).setMessage(message)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// RemarkActivity receives only the sign type, under the extra "type".
						Intent i = new Intent(CheckOutRecord.this, RemarkActivity.class);
						i.putExtra("type", leaveType);
						startActivity(i);
					}
				}).create().show();
	}

	/** 取一页：first 和 loadList 是第一页（first 是打开时那次），getMore 是接着已有条数的下一页 */
	private class GetDataTask extends AsyncTask<String, Void, String> {
		private String type;

		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
			// The more button stays hidden while any page loads, so the footer shows only the
			// spinner and cannot be tapped again.
			morebutton.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			// type is stored here and read back in onPostExecute, which runs after doInBackground
			// on the UI thread.
			type = params[0];
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			if (type.equals("getMore")) {
				param.add(new BasicNameValuePair("A", "getMore"));
				// The count already held is sent as the offset: with 7 records loaded, "7" is
				// posted.
				param.add(new BasicNameValuePair("CURRITERMS", String.valueOf(list.size())));
			} else {
				param.add(new BasicNameValuePair("A", "loadList"));
			}
			return post(OaUrl + weburl, param);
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
			// An empty reply means post() failed. The list is kept as it was, although the more
			// button is shown again.
			if (result.equals("")) {
				Toast.makeText(CheckOutRecord.this, "请求失败", Toast.LENGTH_SHORT).show();
			} else if (type.equals("getMore")) {
				// The server marks the end with the JSON string "NOMOREDATA", quotes included. The
				// label changes and the listener is removed, so further taps do nothing until a
				// page-one load restores both.
				if (result.equals("\"NOMOREDATA\"")) {
					moretext.setText(R.string.all_been_loaded);
					morebutton.setOnClickListener(null);
				} else {
					toJson(result);
				}
			} else {
				// Page one replaces the list: it is cleared first and then filled, so a "NODATA"
				// reply leaves it empty and switches to the no-data layout.
				list.clear();
				toJson(result);
				moretext.setText(moreLabel);
				morebutton.setOnClickListener(moreClick);
				boolean none = list.size() == 0;
				mlistview.setVisibility(none ? View.GONE : View.VISIBLE);
				nodata_layout.setVisibility(none ? View.VISIBLE : View.GONE);
				// 7 is treated as a full first page; shorter first pages get no footer. Example: 5
				// records add none, 7 or more add it once, and a later reload with 3 records keeps
				// the footer because it is never removed.
				if (!moreAdded && list.size() >= 7) {
					moreAdded = true;
					actualListView.addFooterView(moreview);
					actualListView.setFooterDividersEnabled(false);
					actualListView.setAdapter(adapter); // older ListViews show a footer added later only once the adapter is set again
				}
			}
			// Runs on every outcome, including failure, so the list view always reflects list
			// after a clear or an append.
			adapter.notifyDataSetChanged();
		}
	}

	/** 记录数组加进 list；"NODATA" 或不是数组时什么也不加 */
	private void toJson(String result) {
		if (result.equals("\"NODATA\"")) {
			return;
		}
		try {
			JSONArray array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				OutRecordInfo record = new OutRecordInfo();
				// getString throws on any missing key, which stops the loop: records parsed before
				// the bad one stay in list and later ones are dropped.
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

	/** 带会话 cookie 提交表单，返回服务器的回答；失败时为 "" */
	private String post(String url, List<NameValuePair> param) {
		String result = "";
		HttpPost request = new HttpPost(url);
		// The session travels only in this hand-built cookie named by the sessid_name resource.
		// Each call uses a fresh client, so no cookies carry over between requests.
		request.addHeader("Cookie", phpsessidName + "=" + Psession);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Form fields are encoded as UTF-8 so Chinese address text reaches the server intact.
			request.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
			HttpResponse response = client.execute(request);
			// Any status other than 200 leaves result as "", the same as a network error.
			if (response.getStatusLine().getStatusCode() == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				StringBuilder str = new StringBuilder();
				// readLine drops line breaks, so a multi-line reply is joined into a single line;
				// the JSON replies parse the same way.
				for (String s = reader.readLine(); s != null; s = reader.readLine()) {
					str.append(s);
				}
				reader.close();
				result = str.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each call builds its own client and shuts down its connection manager in finally, so
			// no connection outlives the request.
			client.getConnectionManager().shutdown();
		}
		return result;
	}
}
