package com.android.spiritxinxian;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.list.ClassifyAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择新会议的类型：从服务器取会议类型（名称与已有会议数）列出，点一行即以 RESULT_OK 和
 * "class_id"、"class_name" 返回。
 */
public class MettingClassifyActivity extends BaseActivity {

	private static final String CLASSIFY_URL = "/mobile/meeting/classify";

	private static final int[] ICONS = { R.mipmap.classify11, R.mipmap.classify12, R.mipmap.classify13,
			R.mipmap.classify14, R.mipmap.classify15 };

	private String OaUrl;
	private String Psession;
	private HttpRequest httprequest;
	private ListView classifyList;
	private LinearLayout loadingLayout;
	private LinearLayout nodataLayout;
	private AnimationDrawable anim;
	private ArrayList<ClassifyInfo> classifyItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mettingclassify);
		SharedPreferences Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		httprequest = new HttpRequest();
		classifyItems = new ArrayList<ClassifyInfo>();

		classifyList = (ListView) findViewById(R.id.classifyList);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		nodataLayout = (LinearLayout) findViewById(R.id.nodata_layout);
		ImageView loadingImage = (ImageView) findViewById(R.id.loadingImage);
		anim = (AnimationDrawable) loadingImage.getBackground();
		anim.stop();
		anim.start();

		classifyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ClassifyInfo info = classifyItems.get(position);
				Intent intent = new Intent();
				intent.putExtra("class_id", info.getId());
				intent.putExtra("class_name", info.getName());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		new GetClassifyTask().execute();
	}

	public void OnBack(View view) {
		finish();
	}

	/** 服务器返回的类型数组，每个类型按位置配一个图标 */
	private void getClassifyList(String result) throws JSONException {
		JSONArray array = new JSONArray(result);
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			classifyItems.add(new ClassifyInfo(item.getString("class_id"), ICONS[i % ICONS.length],
					item.getString("class_name"), item.getString("num")));
		}
	}

	private class GetClassifyTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return httprequest.putRequest(OaUrl + CLASSIFY_URL, Psession);
		}

		@Override
		protected void onPostExecute(String result) {
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			if (result.equals("IsLost")) {
				Toast.makeText(MettingClassifyActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			if (!result.equals("\"NODATA\"")) {
				try {
					getClassifyList(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (classifyItems.size() == 0) {
				nodataLayout.setVisibility(View.VISIBLE);
			} else {
				classifyList.setAdapter(new ClassifyAdapter(classifyItems, MettingClassifyActivity.this));
			}
		}
	}
}
