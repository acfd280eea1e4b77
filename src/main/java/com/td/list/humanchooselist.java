/*
 * Lets the user find people by name and tick or untick them, keeping the ticked set in
 * mChoosedItems, which starts from the "choosed" extra. Each edit of the search box runs dosearch:
 * an empty box shows the ticked people; otherwise a SearchAsync looks the lowercased text up
 * through getContactList and shows the results, with stale answers dropped. Tapping a row in
 * either list toggles that person by user_uid. OnOK then creates a group (request 3), adds the
 * ticked people to group_id (request 4), or returns them to the caller, with both group calls
 * going through GroupTask and the shared post helper.
 */
package com.td.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按姓名查找人员并勾选（组织树界面的查找框打开它）。查找框为空时列出已选的人员。
 * 确定：request 3 建群组、4 向群组 group_id 加人（url_group_manage），
 * 其他把已选人员放在 "mChoosedItems" 里返回。
 */
public class humanchooselist extends BaseActivity {
	private ArrayList<Map<String, Object>> mListItems;// 查找结果
	private ArrayList<Map<String, Object>> mChoosedItems;// 已选人员
	private SharedPreferences Shared;
	private String Address;
	private String OaUrl;
	private String Psession;
	private String phpsessidName;
	private ListView humanchooselist;
	private MyListAdapter firstadapter;
	private EditText editname;
	private LinearLayout layout;
	private LinearLayout nodata_layout;
	private ImageView loadinggif;
	private String searchtext = "";
	/**
	 * The "request" extra; 3 and 4 send the selection to the group service instead of returning
	 * it.
	 */
	private int requestcode = 0;
	private String type;
	private String group_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.humanchooselist);
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		// Cookie name read from resources; every request sends it with the stored session.
		phpsessidName = getString(R.string.sessid_name);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Address = OaUrl + getString(R.string.url_user_choose);
		humanchooselist = (ListView) findViewById(R.id.humanchooselist);
		editname = (EditText) findViewById(R.id.editname);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		loadinggif = (ImageView) findViewById(R.id.imageView2);

		Intent intent = getIntent();
		requestcode = intent.getIntExtra("request", 0);
		type = intent.getStringExtra("type");
		group_id = intent.getStringExtra("group_id");
		mListItems = new ArrayList<Map<String, Object>>();
		mChoosedItems = new ArrayList<Map<String, Object>>();
		// The caller's selection is added to this screen's own list; with no extra the screen
		// starts with nobody ticked.
		ArrayList<Map<String, Object>> choosed = (ArrayList<Map<String, Object>>) intent.getSerializableExtra("choosed");
		if (choosed != null) {
			mChoosedItems.addAll(choosed);
		}
		// firstadapter reads mChoosedItems directly, so ticks and unticks show in it without
		// rebuilding it.
		firstadapter = new MyListAdapter(mChoosedItems);
		humanchooselist.setAdapter(firstadapter);
		editname.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The text is lowercased before use, so the server receives the lowercased text
				// and the stale-result check compares lowercased strings.
				searchtext = s.toString().toLowerCase();
				dosearch();
			}
		});
		humanchooselist.setOnItemClickListener(new ClickEvent());
	}

	public void dosearch() {
		// Clearing the box shows the ticked people again; any search still running is ignored when
		// it ends, since its word no longer equals the empty text.
		if (searchtext.equals("")) {
			layout.setVisibility(View.GONE);
			nodata_layout.setVisibility(View.GONE);
			humanchooselist.setAdapter(firstadapter);
		} else {
			layout.setVisibility(View.VISIBLE);
			nodata_layout.setVisibility(View.GONE);
			AnimationDrawable anim = (AnimationDrawable) loadinggif.getBackground();
			anim.stop();
			anim.start();
			// A new task starts on every change, so several can be in flight at once.
			new SearchAsync().execute(searchtext);
		}
	}

	private class SearchAsync extends AsyncTask<String, Void, ArrayList<Map<String, Object>>> {
		private String word;

		@Override
		protected ArrayList<Map<String, Object>> doInBackground(String... params) {
			word = params[0];
			return getContactList(Address, word);
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> result) {
			// 只显示最后一次输入的结果
			if (!word.equals(searchtext)) {
				// Typing "li" and then "lin" starts two tasks; if the "li" answer arrives second,
				// it stops here.
				return;
			}
			((AnimationDrawable) loadinggif.getBackground()).stop();
			layout.setVisibility(View.GONE);
			// A null result, from NODATA or any failure, is shown as an empty list with the
			// no-data view.
			mListItems = result == null ? new ArrayList<Map<String, Object>>() : result;
			nodata_layout.setVisibility(mListItems.size() == 0 ? View.VISIBLE : View.GONE);
			// Results get a new adapter each time, while their ticks still come from mChoosedItems
			// through isChoosed.
			humanchooselist.setAdapter(new MyListAdapter(mListItems));
		}
	}

	/** 按姓名查找：NODATA、失败或会话失效时为 null */
	public ArrayList<Map<String, Object>> getContactList(String path, String Key_Word) {
		HttpPost request = new HttpPost(path);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("KWORD", Key_Word));
		params.add(new BasicNameValuePair("QTYPE", "name"));
		// type is sent only for "message" or "email"; any other or missing value leaves it out.
		if ("message".equals(type)) {
			params.add(new BasicNameValuePair("type", "message"));
		} else if ("email".equals(type)) {
			params.add(new BasicNameValuePair("type", "email"));
		}
		try {
			String result = post(request, params);
			// Here NODATA is compared without quotes; a non-200 reply arrives as null.
			if (result == null || result.equals("NODATA")) {
				return null;
			}
			ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				// A missing key or a non-array reply throws and is caught below, so the whole
				// search gives null.
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("user_uid", jsonObj.getString("user_uid"));
				map.put("user_name", jsonObj.getString("user_name"));
				map.put("priv_name", jsonObj.getString("priv_name"));
				map.put("dept_name", jsonObj.getString("dept_name"));
				list.add(map);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 发出表单，200 时返回整个回复，否则 null */
	private String post(HttpPost request, List<NameValuePair> params) throws Exception {
		// The entity is set on the caller's request; network and read errors are thrown to the
		// caller, while the shutdown in finally still runs.
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
				builder.append(s);
			}
			return builder.toString();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Uids are compared as text, so an Integer 12 and the String "12" match, and a missing uid
	 * reads as "null".
	 */
	private boolean isChoosed(Object user_uid) {
		for (Map<String, Object> map : mChoosedItems) {
			if (String.valueOf(map.get("user_uid")).equals(String.valueOf(user_uid))) {
				return true;
			}
		}
		return false;
	}

	private class ClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item comes from whichever adapter is showing: the search results or the ticked
			// list.
			Map<String, Object> item = (Map<String, Object>) parent.getAdapter().getItem(position);
			Object user_uid = item.get("user_uid");
			if (isChoosed(user_uid)) {
				// Walks backward so that removing an entry does not skip the next one; every entry
				// with that uid is removed.
				for (int i = mChoosedItems.size() - 1; i >= 0; i--) {
					if (String.valueOf(mChoosedItems.get(i).get("user_uid")).equals(String.valueOf(user_uid))) {
						mChoosedItems.remove(i);
					}
				}
			} else {
				// A new entry copies only the uid, name and department; priv_name is not kept.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("user_uid", user_uid);
				map.put("user_name", item.get("user_name"));
				map.put("dept_name", item.get("dept_name"));
				mChoosedItems.add(map);
			}
			((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
		}
	}

	public void OnOK(View v) {
		if (requestcode == 3) {
			final EditText editText = new EditText(this);
			// The default name is preselected so that typing replaces it.
			editText.setText("新建群组");
			editText.selectAll();
			new AlertDialog.Builder(this).setTitle("请输入群组名：")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(editText)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Sends A=create with group_name set to the entered text.
							new GroupTask().execute("create", "group_name", editText.getText().toString());
						}
					})
					.setNegativeButton(R.string.cancel, null).create().show();
		} else if (requestcode == 4) {
			// Sends A=adduser with the group_id extra.
			new GroupTask().execute("adduser", "group_id", group_id);
		} else {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The selection goes back under "mChoosedItems" with RESULT_OK.
			bundle.putSerializable("mChoosedItems", mChoosedItems);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/** 建群组或加人：参数为 A、第二个字段名及其值；成功时以结果码 4 返回 */
	private class GroupTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			String group_uid = "";
			// Each uid is followed by a comma, e.g. uids 5 and 9 give "5,9,"; an empty selection
			// sends "".
			for (int i = 0; i < mChoosedItems.size(); i++) {
				group_uid += mChoosedItems.get(i).get("user_uid") + ",";
			}
			HttpPost request = new HttpPost(OaUrl + getString(R.string.url_group_manage));
			request.addHeader("Cookie", phpsessidName + "=" + Psession);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("A", args[0]));
			params.add(new BasicNameValuePair("group_uid", group_uid));
			// The third pair is group_name for create or group_id for adduser.
			params.add(new BasicNameValuePair(args[1], args[2]));
			try {
				// A non-200 reply makes post return null, which JSONObject rejects, so a failure
				// of any kind ends in the "" below.
				JSONObject dataJson = new JSONObject(post(request, params));
				String status = dataJson.getString("status");
				// A failure answer gives the server's tips text, or "" when it has none.
				return status.equals("ok") ? status : dataJson.optString("tips");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if ("ok".equals(result)) {
				// On success the screen finishes with result code 4 and an empty intent.
				setResult(4, new Intent());
				finish();
			} else {
				// The toast shows the tips text, or empty text when the call failed outright.
				Toast.makeText(humanchooselist.this, result, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Closes without setting a result, so the caller gets RESULT_CANCELED.
	 */
	public void OnFinish(View v) {
		finish();
	}

	public class MyListAdapter extends BaseAdapter {
		/**
		 * The adapter keeps the list it was given, not a copy, so later changes to that list show
		 * after notifyDataSetChanged.
		 */
		private ArrayList<Map<String, Object>> list;
		private LayoutInflater inflater;

		public MyListAdapter(ArrayList<Map<String, Object>> list) {
			this.list = list;
			inflater = LayoutInflater.from(humanchooselist.this);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new view is inflated and its children are cached in a
			// ViewHolder only when convertView is null.
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.humanchooseitem, parent, false);
				holder = new ViewHolder();
				holder.textName = (TextView) convertView.findViewById(R.id.textView1);
				holder.textDept_name = (TextView) convertView.findViewById(R.id.textView5);
				holder.checkchoosed = (CheckBox) convertView.findViewById(R.id.checkBox1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> item = list.get(position);
			holder.textName.setText(String.valueOf(item.get("user_name")));
			Object dept_name = item.get("dept_name");
			// The department may be absent; it then shows as empty text rather than "null".
			holder.textDept_name.setText(dept_name == null ? "" : String.valueOf(dept_name));
			// The tick reflects the current selection, not the list this row belongs to.
			holder.checkchoosed.setChecked(isChoosed(item.get("user_uid")));
			return convertView;
		}
	}

	/**
	 * The cached child views of one row, stored as the row's tag.
	 */
	public final class ViewHolder {
		public TextView textName;
		public TextView textDept_name;
		public CheckBox checkchoosed;
	}
}
