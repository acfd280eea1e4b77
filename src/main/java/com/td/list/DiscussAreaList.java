/*
 * Shows the discussion areas the user can enter. onCreate reads the server base URL, session and
 * user id from the "login" preferences, starts the loading animation and launches GetListData.
 * That task fetches the JSON list off the main thread, and parseJsonData turns it into
 * DiscussAreaInfo objects appended to the discussAreaInfos field. onPostExecute then either shows
 * the empty layout or binds the list to a DiscussAreaListAdapter. Tapping a row opens
 * DiscussCardList with the matching DiscussAreaInfo, and the back button closes the screen.
 */
package com.td.list;

import android.content.Context;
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
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshListView;
import com.td.model.DiscussAreaInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussAreaList extends BaseActivity implements
		View.OnClickListener,AdapterView.OnItemClickListener {

	private Button back_btn;
	private PullToRefreshListView pullToRefreshListView;
	private TextView title_tv;
	private String tag = DiscussAreaList.class.getSimpleName();

	private SharedPreferences Shared;
	private String Psession;
	private String Uid;
	private Context context;
	private HttpRequest httprequest;
	private ListView listView;
	/**
	 * Filled only by parseJsonData, which returns this same list object to the adapter;
	 * onItemClick indexes it by the clicked position.
	 */
	private List<DiscussAreaInfo> discussAreaInfos;
	private String lastId;
	private String title;
	private LinearLayout nodata_layout;
	private LinearLayout loading_ll;
	private ImageView loading_pic_iv;
	private AnimationDrawable animation;
	private ImageView mTopImageView;
	/**
	 * Server base taken from preferences; webUrl, read from a string resource, is appended to it
	 * to form the request URL.
	 */
	private String oaUrl;
	private String webUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discuss_area);
		title_tv = (TextView) findViewById(R.id.title_tv);
		title = getIntent().getStringExtra("title");
		title_tv.setText(title);
		context = DiscussAreaList.this;
		Shared = context.getSharedPreferences("login",
				context.MODE_PRIVATE);
		// Missing preference values default to empty strings, so the request is still built
		// without them.
		oaUrl = Shared.getString("OaUrl", "");
		webUrl = getString(R.string.url_discuss_area_type_list);
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		httprequest = new HttpRequest();
		discussAreaInfos = new ArrayList<DiscussAreaInfo>();

		initView();

		// The load runs once per creation. initView must run first because the task's callbacks
		// use the loading, empty and list views it looks up.
		new GetListData().execute();
	}

	private void initView() {
		nodata_layout = (LinearLayout)findViewById(R.id.nodata_layout);
		loading_ll = (LinearLayout)findViewById(R.id.loading_ll);
		loading_pic_iv = (ImageView)findViewById(R.id.loding_pic_iv);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.discuss_area_lv);
		listView = pullToRefreshListView.getRefreshableView();
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		back_btn=(Button)findViewById(R.id.back_btn);
		pullToRefreshListView.setBackToTopView(mTopImageView);

		// The loading block stays visible until onPostExecute hides it.
		loading_ll.setVisibility(View.VISIBLE);
		// The animation is the loading image's background drawable; stopping it before start makes
		// it play from its first frame.
		animation = (AnimationDrawable)loading_pic_iv.getBackground();
		animation.stop();
		animation.stop();
		animation.start();
		
		back_btn.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		
	}


	private class GetListData extends
			AsyncTask<Void, Void, List<DiscussAreaInfo>> {

		@Override
		protected List<DiscussAreaInfo> doInBackground(Void... params) {
			// This is a blocking network call, so it runs in doInBackground; the parsing in
			// parseJsonData also runs here, off the main thread.
			String result = httprequest.getDataList(oaUrl + webUrl,
					Psession, "", Uid);

			return parseJsonData(result);
		}

		@Override
		protected void onPostExecute(List<DiscussAreaInfo> result) {
			super.onPostExecute(result);
			animation.stop();
			loading_ll.setVisibility(View.GONE);
			// Zero entries shows the empty layout. This happens for "NODATA", for a lost session,
			// or when the JSON fails before any element is parsed. The back-to-top button appears
			// only when rows exist.
			if(result.size() == 0){
				nodata_layout.setVisibility(View.VISIBLE);
			}else{
				mTopImageView.setVisibility(View.VISIBLE);
				DiscussAreaListAdapter discussAreaListAdapter = new DiscussAreaListAdapter(
						context, result);
				listView.setAdapter(discussAreaListAdapter);
			}
		}
	}

	private List<DiscussAreaInfo> parseJsonData(String result) {
		// The server's no-data answer is compared with its surrounding double quotes included, as
		// a JSON string literal.
		if (result.equals("\"NODATA\"")) {
			return discussAreaInfos;
		}
		// Session expired: send the user back to the login screen
		if(result.equals("IsLost")){
			Intent intent = new Intent();
			intent.putExtra("RELOGIN", "isLost");
			intent.setClass(DiscussAreaList.this, login.class);
			startActivity(intent);
			finish();
			return discussAreaInfos;
		}
		// Each element must carry comment_url, name and q_id keys. A missing key or a non-array
		// result throws, the catch ends parsing, and elements already added are kept.
		try {
			JSONArray jsonArray = new JSONArray(result);
			int jsonArrayLength = jsonArray.length();
			for (int i = 0; i < jsonArrayLength; i++) {
				DiscussAreaInfo discussAresInfo = new DiscussAreaInfo();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String comment_url = jsonObject.getString("comment_url");
				String name = jsonObject.getString("name");
				String q_id = jsonObject.getString("q_id");

				discussAresInfo.setComment_url(comment_url);
				discussAresInfo.setName(name);
				discussAresInfo.setQ_id(q_id);

				// Appends to the field rather than a fresh list, so a second call would add to the
				// entries of the first.
				discussAreaInfos.add(discussAresInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return discussAreaInfos;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, DiscussCardList.class);
		// The DiscussAreaInfo is passed as an Intent extra, so it must be Serializable or
		// Parcelable to fit a putExtra overload.
		intent.putExtra("discussAreaInfos", discussAreaInfos
				.get(position));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only back_btn registers this listener; any other id is ignored.
		switch (v.getId()) {
		case R.id.back_btn:
			this.finish();
			break;

		default:
			break;
		}
	}
}
