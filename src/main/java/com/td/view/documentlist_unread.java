package com.td.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.model.DocTabConfigInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 待阅公文：别人分给自己阅读、还没读过的公文。点一篇进入 documentview2 阅读（读过后不再列在这里），
 * 回到本页时重新载入。列表协议同 documentlist_todo（首页、下拉刷新、“查看更多”）。
 */
public class documentlist_unread extends BaseActivity {
	/** 待阅公文列表，与 url_document_* 同在 /mobile/document 下 */
	private static final String URL_UNREAD = "/mobile/document/unread";

	private String OaUrl, Psession, Uid;
	private boolean isMoreThan1102;
	private HttpRequest httprequest;
	private LinkedList<Map<String, Object>> mListItems = new LinkedList<Map<String, Object>>();
	private ListAdapter1 adapter;
	private PullToRefreshListView mListView;
	private ListView actualListView;
	private LinearLayout layout, nodata_layout;
	private ImageView loadinggif, mTopImageView;
	private AnimationDrawable anim;
	private View moreview;
	private RelativeLayout morebutton, loadingLayout;
	private TextView moretext;
	private boolean hadMoreview = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.documentlist);
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		isMoreThan1102 = Shared.getBoolean("isMoreThan1102", false);
		httprequest = new HttpRequest();

		((TextView) findViewById(R.id.titleView)).setText("待阅公文");
		findViewById(R.id.radioGroup2).setVisibility(View.GONE);
		findViewById(R.id.myGridView).setVisibility(View.GONE);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);

		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		morebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MoreTask().execute();
			}
		});

		mListView = (PullToRefreshListView) findViewById(R.id.documentlist);
		mListView.setBackToTopView(mTopImageView);
		actualListView = mListView.getRefreshableView();
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new Getlist().execute();
			}
		});
		actualListView.setOnItemClickListener(new ClickEvent());

		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		new Getlist().execute();
	}

	@Override
	protected void onRestart() {
		new Getlist().execute();
		super.onRestart();
	}

	public void OnBackToMain(View view) {
		finish();
	}

	/** 一页公文；"NODATA"、"NOMOREDATA" 为空页，"IsLost" 时回登录页 */
	private LinkedList<Map<String, Object>> parse(String result) throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		if (result.equals("\"NODATA\"") || result.equals("\"NOMOREDATA\"")) {
			return list;
		}
		if (result.equals("IsLost")) {
			Intent intent = new Intent();
			intent.putExtra("RELOGIN", "isLost");
			intent.setClass(this, login.class);
			startActivity(intent);
			finish();
			return list;
		}
		JSONArray array = new JSONArray(result);
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			List<DocTabConfigInfo> tabconfig = new ArrayList<DocTabConfigInfo>();
			if (isMoreThan1102) {
				JSONArray tabs = item.getJSONArray("tabconfig");
				for (int j = 0; j < tabs.length(); j++) {
					DocTabConfigInfo info = new DocTabConfigInfo();
					info.setKey(tabs.getJSONObject(j).getString("key"));
					info.setValue(tabs.getJSONObject(j).getString("value"));
					tabconfig.add(info);
				}
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", item.getString("q_id"));
			map.put("doc_title", item.getString("doc_title"));
			map.put("type", item.getString("type"));
			map.put("detail_url", item.getString("detail_url"));
			map.put("tabconfig", tabconfig);
			list.add(map);
		}
		return list;
	}

	private class ListAdapter1 extends BaseAdapter {
		private final LayoutInflater inflater = LayoutInflater.from(documentlist_unread.this);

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : inflater.inflate(R.layout.documentitem1, null);
			Map<String, Object> item = mListItems.get(position);
			((TextView) view.findViewById(R.id.typeText)).setText((String) item.get("type"));
			((TextView) view.findViewById(R.id.doc_titleText)).setText((String) item.get("doc_title"));
			((TextView) view.findViewById(R.id.q_idText)).setText((String) item.get("q_id"));
			((TextView) view.findViewById(R.id.detail_urlText)).setText((String) item.get("detail_url"));
			return view;
		}
	}

	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int index = position - actualListView.getHeaderViewsCount();
			if (index < 0 || index >= mListItems.size()) {
				return;
			}
			Map<String, Object> item = mListItems.get(index);
			Intent intent = new Intent(documentlist_unread.this, documentview2.class);
			intent.putExtra("detail_url", httprequest.getDetailAddress(OaUrl) + item.get("detail_url"));
			intent.putExtra("q_id", (String) item.get("q_id"));
			intent.putExtra("ftype", "unread");
			intent.putExtra("title", (String) item.get("doc_title"));
			intent.putExtra("tabconfig", (Serializable) item.get("tabconfig"));
			startActivity(intent);
		}
	}

	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			try {
				return parse(httprequest.getDataList(OaUrl + URL_UNREAD, Psession, "document", Uid));
			} catch (Exception e) {
				e.printStackTrace();
				return new LinkedList<Map<String, Object>>();
			}
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			mListView.onRefreshComplete();
			mListItems = result;
			if (mListItems.size() == 0) {
				actualListView.setVisibility(View.GONE);
				nodata_layout.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
				return;
			}
			if (mListItems.size() >= 10 && !hadMoreview) {
				actualListView.addFooterView(moreview);
				actualListView.setFooterDividersEnabled(false);
				hadMoreview = true;
			}
			actualListView.setVisibility(View.VISIBLE);
			nodata_layout.setVisibility(View.GONE);
			adapter = new ListAdapter1();
			actualListView.setAdapter(adapter);
		}
	}

	private class MoreTask extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		}

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			try {
				return parse(httprequest.getDataMore(OaUrl + URL_UNREAD, Psession, "document_unread",
						String.valueOf(mListItems.size())));
			} catch (Exception e) {
				e.printStackTrace();
				return new LinkedList<Map<String, Object>>();
			}
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			loadingLayout.setVisibility(View.GONE);
			morebutton.setVisibility(View.VISIBLE);
			if (result.size() == 0) {
				moretext.setText(R.string.all_been_loaded);
				morebutton.setOnClickListener(null);
				return;
			}
			mListItems.addAll(result);
			adapter.notifyDataSetChanged();
		}
	}
}
