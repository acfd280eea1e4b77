/*
 * Shows a three-row menu for accident records, plus a button that asks the server for a new
 * accident number before opening the entry form. onCreate reads the server base URL and session id
 * from the "login" SharedPreferences. The session id is sent as the GOASESSID cookie. onResume
 * rebuilds the rows each time the screen returns, so the markers on the second and third rows
 * follow the flags that row taps clear. Row taps open Pendinglist with a status code. The button
 * runs NewWorkTask off the main thread, and its onPostExecute opens NewAccidentTreatment.
 */
package com.zalrofen.accidentreatment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class accidentTableList extends BaseActivity {

	// 声明一个ListView对象
	private ListView myListView;
	/**
	 * Rebuilt by getData in every onResume; MyAdapter reads it directly.
	 */
	private List<Map<String, Object>> data;
	private String Psession;
	private String OaUrl;
	private HttpRequest httprequest;
	private static String phpsessidName = "GOASESSID";
	private SharedPreferences Shared;
	private Button newBtn;
	private LinearLayout operation_btn;
	private TextView title;
	private String inboxNum = "";
	private String outboxNum = "";
	String accident_no = "";
	String id = "";
	private boolean accident_over = false;
	private boolean accident_fault = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workflowtable);
		newBtn = (Button) this.findViewById(R.id.imageButton1);
		newBtn.setText("新建");
		title = (TextView) this.findViewById(R.id.textView1);
		String titleText = getIntent().getStringExtra("title");
		title.setText(titleText);
		// Missing entries default to "", which gives a request URL made only of the resource path
		// and an empty cookie value.
		Shared = getSharedPreferences("login", MODE_PRIVATE);

		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		httprequest = new HttpRequest();
		operation_btn = (LinearLayout) findViewById(R.id.operation_btn);
		// 获取ListView对象
		myListView = (ListView) findViewById(R.id.myListView);
		myListView.setFooterDividersEnabled(true);
		myListView.setOnItemClickListener(new OnItemClickListenerImpl());
	}

	/**
	 * A fresh list and adapter are built on every resume, so flag changes made while another
	 * screen was open are shown on return.
	 */
	@Override
	protected void onResume() {
		// 为ListView准备数据源
		data = getData();
		// 将适配器和ListView连接起来
		MyAdapter adapter = new MyAdapter(this);

		myListView.setAdapter(adapter);
		super.onResume();
	}

	private List<Map<String, Object>> getData() {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// The insertion order fixes positions 0, 1 and 2, which OnItemClickListenerImpl maps to
		// status codes. inboxNum is "", so the first row always falls to the empty-num branch in
		// putMap.
		putMap(R.mipmap.document_todo, "待审核", inboxNum, list);
		putMap(R.mipmap.document_over, "审核通过", "accident_over", list);
		putMap(R.mipmap.document_fault, "审核未通过", "accident_fault", list);

		return list;

	}

	/**
	 * Sets "num" to the num argument only when it names a flag that is true in Shared; otherwise
	 * "num" is "". For example, with accident_over true the second row stores "accident_over", so
	 * that text is displayed and its indicator is shown.
	 */
	private void putMap(int imgid, String title, String num,
			List<Map<String, Object>> list) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("img", imgid);
		map.put("title", title);
		if (Shared.getBoolean("accident_over", false)
				&& num.equals("accident_over")) {
			map.put("num", num);
		} else if (Shared.getBoolean("accident_fault", false)
				&& num.equals("accident_fault")) {
			map.put("num", num);
		} else {
			map.put("num", "");
		}
		list.add(map);
	}

	// 返回键
	public void OnBackToMain(View view) {
		finish();
	}

	public void Operation(View view) {
		// The loading indicator shown here is hidden in onPostExecute, whatever the outcome.
		LoadingShow("正在获取流程编号，请稍后...");
		// 调用AsyncTask的execute方法，异步执行加载数据操作
		new NewWorkTask().execute();
	}

	private class NewWorkTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... param) {

			// Builds the URL from the stored base URL and a string resource, and authenticates
			// with the session cookie.
			HttpPost request = new HttpPost(OaUrl
					+ getString(R.string.url_accident_no));
			request.setHeader("Cookie", phpsessidName + "="
					+ Psession);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			HttpEntity entity;
			// Clearing both fields first means a failed or unparsed request returns an empty value
			// and leaves no stale id.
			accident_no = "";
			id = "";
			HttpClient httpClient = new DefaultHttpClient();
			try {

				// The form body is empty; the server answers from the session cookie alone.
				entity = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(entity);
				HttpResponse httpResponse = httpClient
						.execute(request);
				StringBuilder str = new StringBuilder();
				// Any status other than 200 skips parsing, so accident_no stays empty.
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
					String result = str.toString();
					// An HTML page instead of JSON opens login with RELOGIN set to isLost and
					// finishes this activity. Parsing that page as JSON on the next line then
					// throws into the catch, so accident_no stays empty.
					if (result.startsWith("<!DOCTYPE html")
							|| result.startsWith("<html")) {
						Intent intent = new Intent();
						intent.putExtra("RELOGIN", "isLost");
						intent.setClass(accidentTableList.this, login.class);
						startActivity(intent);
						finish();
					}
					JSONObject checknewjson = new JSONObject(result);
					// A missing key throws JSONException into the catch. If "accident_no" is
					// present but "id" is missing, accident_no is already set while id stays
					// empty.
					accident_no = checknewjson.getString("accident_no");
					id = checknewjson.getString("id");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Only a refused connection sends the user to login; other exceptions are just
				// printed.
				if (e instanceof HttpHostConnectException) {
					Intent intent = new Intent();
					intent.putExtra("RELOGIN", "isLost");
					intent.setClass(accidentTableList.this, login.class);
					startActivity(intent);
					finish();
				}
			} finally {
				// Runs on every path, so the client's connections are released even after an
				// exception.
				httpClient.getConnectionManager().shutdown();
			}
			// Returns the field, which is cleared at the start of each request and changes only
			// when a response parses.
			// onPostExecute opens the new form only for a non-empty value.
			return accident_no;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread. An empty result hides the loader and opens nothing.
			LoadingHide();
			if (!TextUtils.isEmpty(result)) {

				Intent intent = new Intent(accidentTableList.this,
						NewAccidentTreatment.class);
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				// id is read from the field that doInBackground set just before returning.
				intent.putExtra("accident_no", result);
				intent.putExtra("id", id);

				startActivity(intent);
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Reads the outer data list on every call, so it reflects whatever onResume last built.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		private MyAdapter(Context context) {
			// 根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// How many items are in the data set represented by this Adapter.
			// 在此适配器中所代表的数据集中的条目数
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Get the data item associated with the specified position in the
			// data set.
			// 获取数据集中与指定索引对应的数据项
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Get the row id associated with the specified position in the list.
			// 获取在列表中与指定索引对应的行id
			return position;
		}

		// Get a View that displays the data at the specified position in the
		// data set.
		// 获取一个在数据集中指定索引的视图来显示数据
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 如果缓存convertView为空，则需要创建View

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				// 根据自定义的Item布局加载布局
				convertView = mInflater.inflate(R.layout.email_list_adapter,
						null);
				holder.img = (ImageView) convertView.findViewById(
						R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.tv);
				holder.num = (TextView) convertView.findViewById(R.id.num);
				holder.imageviewshow = (ImageView) convertView
						.findViewById(R.id.imageviewshow);
				// 将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 将数据一一添加到自定义的布局中
			holder.img.setBackgroundResource((Integer) data.get(position).get(
					"img"));
			holder.title.setText((String) data.get(position).get("title"));
			holder.num.setText((String) data.get(position).get("num"));
			// An empty "num" hides the indicator image; any non-empty value shows it, e.g.
			// "accident_over".
			if (data.get(position).get("num").equals("")) {
				holder.imageviewshow.setVisibility(View.GONE);
			} else {
				holder.imageviewshow.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	/**
	 * Caches row child views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView num;
		public ImageView imageviewshow;
	}

	// 监听到ListView的item点击
	private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {

		/**
		 * Position 0 opens Pendinglist with status "1", position 1 with "3" and position 2 with
		 * "2". Rows 1 and 2 first clear their flag, so on the next onResume putMap gives them an
		 * empty num and their indicators disappear.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(accidentTableList.this,
					Pendinglist.class);
			switch (position) {
			case 0:

				intent.putExtra("status", "1");
				startActivity(intent);
				break;
			case 1:
				intent.putExtra("status", "3");
				// commit writes the flag synchronously, so it is already false when onResume
				// rebuilds the rows.
				Shared.edit().putBoolean("accident_over", false).commit();
				startActivity(intent);
				break;
			case 2:
				intent.putExtra("status", "2");
				Shared.edit().putBoolean("accident_fault", false).commit();
				startActivity(intent);
				break;
			case 3:
				System.out.println("Item 3 clicked!");
				break;
			default:
				break;
			}
		}

	}
}
