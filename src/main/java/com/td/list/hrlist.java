/*
 * Shows a searchable user list backed by a remote form-post endpoint, with three tabs that choose
 * whether the typed text is matched as a name, an org or a role. Every edit of the search box and
 * every tab click goes through dosearch. When the text is empty, dosearch shows the local
 * mChoosedItems list; otherwise it starts a SearchAsync task. That task posts the keyword, the
 * current q_type and the stored session cookie, parses the JSON reply into maps, and attaches a
 * new MyListAdapter when it finishes. Tapping a row reads the uid and name back from the row's
 * ViewHolder and opens userview with them as extras.
 */
package com.td.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.ImageAnimation;
import com.td.view.userview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户选择数据组装信息
 * 
 */

@SuppressLint("ResourceAsColor")
public class hrlist extends BaseActivity implements OnClickListener {
	/**
	 * Kept lower-cased. The empty string means no query, and dosearch then shows mChoosedItems
	 * instead of calling the server.
	 */
	private String searchtext = "";// 搜索内容字符
	private String weburl;// 默认接口
	private float density;// 屏幕密度
	/**
	 * Full endpoint built in onCreate as OaUrl followed by weburl; every SearchAsync posts to it.
	 */
	private String Address;
	/**
	 * Cookie name and value sent with each search, read in onCreate from a string resource and the
	 * login preferences.
	 */
	private String phpsessidName;
	private String Psession;
	private SharedPreferences Shared;
	private String OaUrl;
	private ListView humanchooselist;// 人员列表
	private MyListAdapter firstadapter;// 列表适配
	/**
	 * Result adapter built by getContactList on the background thread and attached in
	 * onPostExecute. It is only replaced by a successful parse, so a NODATA or failed reply leaves
	 * the previous search's adapter in place.
	 */
	private MyListAdapter adapter;
	/**
	 * Shared by getView and the item click listener. Each call overwrites it with the holder of
	 * the row it handles, so it only points at that row during the call.
	 */
	private ViewHolder holder = null;// 缓存控件，列表适配使用
	private AnimationDrawable anim;// 动画
	private TextView tabtext1;// 按姓名查询
	private TextView tabtext2;
	private TextView tabtext3;
	private TextView title;
	private RadioGroup radio;
	private LinearLayout layout;
	private LinearLayout nodataLayout;
	private ImageView loadinggif;
	private EditText editname;
	private RelativeLayout layout1;
	private RelativeLayout layout2;
	private RelativeLayout layout3;
	/**
	 * Sent as QTYPE; the tab clicks set it to name, org or role.
	 */
	private String q_type = "name";// 查询类型
	private RelativeLayout headerlayout;// 选择标题的布局
	private View mSelectedItem;// 标题的高亮块;
	private int mItemWidth = 0;// 标题块的宽度
	/**
	 * Current left offset of the highlight bar. onClick animates from it to the tapped tab's
	 * offset, then stores that offset here.
	 */
	private int startX = 0;// 开始x坐标

	private ArrayList<Map<String, Object>> mListItems;// 搜索结果列表
	private ArrayList<Map<String, Object>> mChoosedItems;// 已选择的数据组合列表

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hrlist);
		phpsessidName = getString(R.string.sessid_name);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_user_choose);
		title = (TextView) findViewById(R.id.TextView01);
		String titleText = getIntent().getStringExtra("title");
		title.setText(titleText);
		humanchooselist = (ListView) findViewById(R.id.humanchooselist);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		nodataLayout = (LinearLayout) findViewById(R.id.nodataLayout);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		editname = (EditText) findViewById(R.id.editname);
		headerlayout = (RelativeLayout) findViewById(R.id.chooselayout);
		tabtext1 = (TextView) findViewById(R.id.tabtext1);
		tabtext2 = (TextView) findViewById(R.id.tabtext2);
		tabtext3 = (TextView) findViewById(R.id.tabtext3);
		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		layout2 = (RelativeLayout) findViewById(R.id.layout2);
		layout3 = (RelativeLayout) findViewById(R.id.layout3);
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		layout3.setOnClickListener(this);
		// Must run before mListItems is created. Its performClick on layout1 reaches onClick,
		// whose null check on mListItems then skips the search, so no request is made before
		// Address and the lists exist.
		Initchooseview();
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Address = OaUrl + weburl;
		mListItems = new ArrayList<Map<String, Object>>();
		mChoosedItems = new ArrayList<Map<String, Object>>();
		// Adapter for the empty-search state; dosearch rebuilds it over mChoosedItems whenever the
		// search text is cleared.
		firstadapter = new MyListAdapter(mChoosedItems, hrlist.this);
		humanchooselist.setAdapter(firstadapter);
		editname.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void afterTextChanged(Editable s) {
				// Each edit clears old results and starts a new request at once. When several
				// requests overlap, the task that finishes last decides which adapter is shown.
				searchtext = s.toString().toLowerCase();
				mListItems.clear();
				dosearch();

			}

		});
		humanchooselist.setOnItemClickListener(new ClickEvent());
	}

	public void Initchooseview() {
		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		final int screenWidth = display.getWidth();
		mSelectedItem = new View(this);
		mSelectedItem.setBackgroundColor(android.graphics.Color.rgb(165, 42, 42));
		// The bar is a third of the screen width less two density-scaled pixels, and 3 dp tall.
		// For example, a 1080 px screen at density 3 gives (1080 - 6) / 3 = 358 px wide and 9 px
		// tall.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				(int) ((screenWidth - 1f * density * 2) / 3), (int) (density * 3));
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		headerlayout.addView(mSelectedItem, param);
		// Selects the name tab through onClick, so the bar and tab colours start in the name
		// state.
		layout1.performClick();
	}

	// 搜索列表
	public void dosearch() {
		if (searchtext.equals("")) {
			firstadapter = new MyListAdapter(mChoosedItems, hrlist.this);
			humanchooselist.setAdapter(firstadapter);// listView设置适配器
		} else {
			// loadinggif's background must be an AnimationDrawable or the cast throws. Calling
			// stop before start restarts the animation even if it is already running.
			new SearchAsync().execute();
			anim = new AnimationDrawable();
			layout.setVisibility(android.view.View.VISIBLE);
			nodataLayout.setVisibility(android.view.View.GONE);
			anim = (AnimationDrawable) loadinggif.getBackground();
			anim.stop();
			anim.start();
		}
	}

	/**
	 * Runs getContactList off the UI thread, reading Address, searchtext and q_type when it
	 * executes. It updates the views in onPostExecute on the UI thread.
	 */
	private class SearchAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String searchString = null;
			try {
				searchString = getContactList(Address, searchtext, q_type);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return searchString;
		}

		@Override
		protected void onPostExecute(String result) {
			anim.stop();
			layout.setVisibility(android.view.View.GONE);
			// null covers both a failed request and a non-200 reply, and NODATA is the server's
			// empty marker. In every case the list is still given the adapter field.
			if (result == null || result.equals("NODATA")) {
				nodataLayout.setVisibility(android.view.View.VISIBLE);
			} else {
				nodataLayout.setVisibility(android.view.View.GONE);
			}
			humanchooselist.setAdapter(adapter);// listView设置适配器
		}
	}

	/**
	 * Returns the raw body. Results are collected into a new list and wrapped in the adapter field
	 * as a side effect. A non-200 status or any exception returns null.
	 */
	public String getContactList(String path, String Key_Word, String q_type)
			throws Exception {
		HttpPost request = new HttpPost(path);
		// The session travels as a Cookie header of the form name=value.
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Form fields are KWORD, QTYPE and a fixed type of user, URL-encoded as UTF-8.
		params.add(new BasicNameValuePair("KWORD", Key_Word));
		params.add(new BasicNameValuePair("QTYPE", q_type));
		params.add(new BasicNameValuePair("type", "user"));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder builder = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Lines are joined without separators, so the body must still be a JSON array, or
				// the literal NODATA, once newlines are dropped.
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				for (String s = buffer.readLine(); s != null; s = buffer
						.readLine()) {
					builder.append(s);
				}
				buffer.close();
				String result = builder.toString();
				if (result.equals("NODATA")) {
					return result;
				}
				JSONArray jsonArray = new JSONArray(result);
				int length = jsonArray.length();
				ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					// A missing key throws, and the method then returns null. Any entries added
					// before that are discarded.
					String user_uid = jsonObj.getString("user_uid");
					String user_name = jsonObj.getString("user_name");
					String priv_name = jsonObj.getString("priv_name");
					String dept_name = jsonObj.getString("dept_name");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user_uid", user_uid);
					map.put("user_name", user_name);
					map.put("priv_name", priv_name);
					map.put("dept_name", dept_name);
					items.add(map);
				}
				// The adapter is replaced only after every entry parses. It is created here on the
				// background thread but only attached to the list in onPostExecute.
				adapter = new MyListAdapter(items, hrlist.this);
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager releases the client on every path, including
			// the early NODATA return.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * The View parameter matches the signature Android needs for an android:onClick attribute;
	 * opens userlist with no extras.
	 */
	public void OnAll(View v) {
		Intent intent = new Intent(this, userlist.class);
		startActivity(intent);
	}

	public void OnBackToMain(View v) {
		finish();
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		// The width is read on every click because it is only known after layout, and it is 0
		// during the first performClick, which the name tab does not use. The tab offsets are 0,
		// width + 1 dp, and 2 × width + 2 dp; for example, 358 px tabs at density 3 give 0, 361
		// and 722.
		mItemWidth = layout1.getWidth();
		switch (v.getId()) {
		case R.id.layout1:
			ImageAnimation.SetImageSlide(mSelectedItem, startX, 0, 0, 0);
			startX = 0;
			tabtext1.setTextColor(android.graphics.Color.rgb(165, 42, 42));
			tabtext2.setTextColor(Color.BLACK);
			tabtext3.setTextColor(Color.BLACK);
			q_type = "name";
			// mListItems is null only during the performClick from Initchooseview, before onCreate
			// creates it.
			if (mListItems != null) {
				mListItems.clear();
				dosearch();
			}
			break;
		case R.id.layout2:
			ImageAnimation.SetImageSlide(mSelectedItem, startX,
					(int) (mItemWidth + density * 1), 0, 0);
			startX = (int) (mItemWidth + density * 1);
			tabtext2.setTextColor(android.graphics.Color.rgb(165, 42, 42));
			tabtext1.setTextColor(Color.BLACK);
			tabtext3.setTextColor(Color.BLACK);
			q_type = "org";
			mListItems.clear();
			dosearch();
			break;
		case R.id.layout3:
			ImageAnimation.SetImageSlide(mSelectedItem, startX,
					(int) (mItemWidth * 2 + density * 2), 0, 0);
			startX = (int) (mItemWidth * 2 + density * 2);
			tabtext3.setTextColor(android.graphics.Color.rgb(165, 42, 42));
			tabtext1.setTextColor(Color.BLACK);
			tabtext2.setTextColor(Color.BLACK);
			q_type = "role";
			mListItems.clear();
			dosearch();
			break;
		}
	}

	/**
	 * Keeps a reference to the given list rather than a copy, and reads each row's four string
	 * fields straight from its map.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<Map<String, Object>> list;
		

		public MyListAdapter(ArrayList<Map<String, Object>> list, Context c) {
			inflater = LayoutInflater.from(c);
			this.list = list;
		}

		public int getCount() {

			return list.size();
		}

		public Object getItem(int position) {

			return list.get(position);
		}

		public long getItemId(int position) {

			// The row position doubles as the item id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates humanitem only for new rows and caches their views in a ViewHolder tag;
			// recycled rows reuse that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.humanitem, null);
				holder.textName = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.textPriv_name = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.textDept_name = (TextView) convertView
						.findViewById(R.id.textView5);
				holder.textUid = (TextView) convertView
						.findViewById(R.id.textView3);
				holder.textDetail_url = (TextView) convertView
						.findViewById(R.id.textView4);
				holder.checkchoosed = (CheckBox) convertView
						.findViewById(R.id.checkBox1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String department = getString(R.string.department);
			String user_uid = (String) list.get(position).get("user_uid");
			String user_name = (String) list.get(position).get("user_name");
			String priv_name = (String) list.get(position).get("priv_name");
			String dept_name = (String) list.get(position).get("dept_name");
			holder.textName.setText(user_name);
			// The role is wrapped in parentheses (Manager becomes (Manager)), and the department
			// resource string is prefixed to the department name.
			holder.textPriv_name.setText("(" + priv_name + ")");
			holder.textDept_name.setText(department + dept_name);
			holder.textUid.setText(user_uid);
			holder.checkchoosed.setVisibility(View.GONE);
			return convertView;
		}
	}

	/**
	 * Reads the uid and name from the tapped row's holder rather than from the adapter's list, so
	 * it sends what the row shows. q_id and user_uid carry the same value.
	 */
	private class ClickEvent implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			holder = (ViewHolder) view.getTag();
			String q_id = (String) holder.textUid.getText();
			String user_name = (String) holder.textName.getText();
			String user_uid = (String) holder.textUid.getText();
			Intent intent = new Intent(hrlist.this, userview.class);
			intent.putExtra("q_id", q_id);
			intent.putExtra("user_name", user_name);
			intent.putExtra("user_uid", user_uid);
			startActivity(intent);

		}
	}

	/**
	 * Per-row view cache stored as the row's tag. getView sets text on four of its fields and
	 * hides the checkbox.
	 */
	public final class ViewHolder {
		public TextView textName;
		public TextView textPriv_name;// 角色
		public TextView textDept_name;// 部门
		public TextView textUid;
		public TextView textDetail_url;
		public CheckBox checkchoosed;
	}
}
