/*
 * Browses a server-side folder tree of workflows and opens the one the user picks. onCreate reads
 * the server URL and session from the "login" preferences and starts Getlist, which POSTs for the
 * root listing (Q_ID "0"). Each entry becomes a map of q_id, file_type and name, held in the
 * static mListItems that MyListAdapter draws. Tapping a folder sets root_id and runs GetFolder,
 * which fetches that folder, records now_sort and parent_sort and swaps the list in. Tapping any
 * other item opens new_workflow. OnBack climbs to parent_sort, and the back key is routed to
 * whichever back button is visible.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.new_workflow;
import com.td.lib.BaseActivity;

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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class new_workflow_list extends BaseActivity {
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	/**
	 * The folder id that GetFolder requests. It must be assigned before each GetFolder is
	 * executed.
	 */
	private String root_id;
	/**
	 * Updated from the last folder GetFolder read. OnBack treats parent_sort equal to "0" as
	 * meaning the parent is the root listing.
	 */
	private String now_sort="0",parent_sort = "0";

	/**
	 * Cookie name for the session header, paired with Psession on every request.
	 */
	private String phpsessidName;
	/**
	 * Path appended to OaUrl to form the listing endpoint for both requests.
	 */
	private String weburl;
	private LinearLayout layout = null;

	private AnimationDrawable anim;
	private ImageView loadinggif;
	private Button btnbacktomain, btnback;
	private TextView textnull;

	
	private MyListAdapter adapter;

	private ListView actualListView;
	private ListView mlistview;

	/**
	 * This is static, so it outlives the activity instance. Getlist and GetFolder replace it on the
	 * UI thread.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	/** The folder that getFolderArray read, which GetFolder puts in place of mListItems on the UI thread. */
	private LinkedList<Map<String, Object>> folderItems;
	/**
	 * Screen density, used to convert the toast's offset from dp to pixels.
	 */
	private float density;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_workflow_list);
		phpsessidName = getString(R.string.sessid_name);
		Shared = this.getSharedPreferences("login", MODE_PRIVATE);
		weburl= getString(R.string.url_work_category);

		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);

		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		btnbacktomain = (Button) findViewById(R.id.btnbacktomain);
		btnback = (Button) findViewById(R.id.btnback);
		textnull = (TextView) findViewById(R.id.textnull);
		mlistview = (ListView) findViewById(R.id.filelist);
		actualListView = mlistview;

		// The image view's background must be an AnimationDrawable or this cast throws. Calling
		// stop before start restarts the animation from its first frame.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		new Getlist().execute();
		DisplayMetrics dm = new DisplayMetrics();
		density = this.getResources().getDisplayMetrics().density;
		mlistview.setOnItemClickListener(new ClickEvent());
		// Multiple choice mode only affects row checked state; taps still go to ClickEvent.
		mlistview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

	}

	/**
	 * Fetches the root listing. Builds a form POST with FTYPE=personal, Q_ID=id and A=loadList,
	 * plus the session cookie, on a new client that is shut down in finally.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String paths, String id) throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();

		HttpPost request = new HttpPost(paths);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("FTYPE", "personal"));
		params.add(new BasicNameValuePair("Q_ID", id));
		params.add(new BasicNameValuePair("A", "loadList"));
		// 获得HttpResponse对象
		HttpResponse httpResponse;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {

			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(entity);
			httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();// 定义变量，保存字符串

			// 判断是否请求成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String s;
				// 循环取出数据
				for (s = buffer.readLine(); s != null; s = buffer.readLine()) {
					str.append(s);
				}

				String result = str.toString();
				// The body must be a JSON array. A body of "NODATA" fails here and is caught
				// below, so Getlist gets an empty list and shows the empty-text view.
				JSONArray workflowArray = new JSONArray(result);

				int length = workflowArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = workflowArray.getJSONObject(i);
					// getString throws if any of the three keys is missing. The exception is
					// caught, and the entries parsed before it are still returned.
					String q_id = item.getString("q_id");
					String file_type = item.getString("file_type");
					String name = item.getString("name");
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("file_type", file_type);
					map.put("name", name);
					list.add(map);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return list;

	}
	
	/**
	 * Returns "NODATA" verbatim, and otherwise always "OK". This includes a non-200 status, which
	 * leaves folderItems null, or a parse failure, in which case folderItems may be empty or partial.
	 */
	public String getFolderArray(String paths, String id) throws Exception {
		HttpPost request = new HttpPost(paths);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("FTYPE", "personal"));
		params.add(new BasicNameValuePair("Q_ID", id));
		params.add(new BasicNameValuePair("A", "loadList"));
		// 获得HttpResponse对象
		HttpResponse httpResponse;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {

			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(entity);
			httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();// 定义变量，保存字符串

			// 判断是否请求成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String s;
				// 循环取出数据
				for (s = buffer.readLine(); s != null; s = buffer.readLine()) {
					str.append(s);
				}

				String result = str.toString();
				// This is checked before the folder list is made, so an empty folder leaves the
				// current listing on screen and only a toast is shown.
				if (result.equals("NODATA")) {
					return result;
				}

				folderItems = new LinkedList<Map<String, Object>>();

				JSONArray workflowArray = new JSONArray(result);
				

				int length = workflowArray.length();

				for (int i = 0; i < length; i++) {
					JSONObject item = workflowArray.getJSONObject(i);
					String q_id = item.getString("q_id");
					String file_type = item.getString("file_type");
					String name = item.getString("name");
					// optString returns "" for a missing key, so an entry without category_id or
					// parent_id leaves the previous value. The last non-empty value across the
					// array wins; for entries with parent_id "2" then none, parent_sort ends as
					// "2". These fields are written here on the worker thread and read by
					// onPostExecute and OnBack on the UI thread.
					String sort_id = item.optString("category_id");
					String parent_id= item.optString("parent_id");
					if(sort_id.length()>0){
					now_sort=sort_id;
					}
					
					if(parent_id.length()>0){
						parent_sort=parent_id;
						}
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("file_type", file_type);
					map.put("name", name);
					folderItems.add(map);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return "OK";
	}

	/**
	 * 从InputStream中读取数据,转换成byte[]
	 * 
	 * @param inputStream
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();
		return bout.toByteArray();
	}

	public void OnBackToMain(View view) {
		this.finish();
	}
	
	/**
	 * At the root level (parent_sort "0"), the root list is reloaded and the buttons are swapped
	 * immediately. Otherwise the parent folder is requested, and GetFolder sets the buttons when
	 * it completes.
	 */
	public void OnBack(View view){
		if(parent_sort.equals("0")){
			new Getlist().execute();
			btnback.setVisibility(View.GONE);
			btnbacktomain.setVisibility(View.VISIBLE);
		}else{
		root_id=parent_sort;
		new GetFolder().execute();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Acts only on the first back event, so holding the key does not repeat navigation.
		// Returning true consumes the key, so the default back handling never runs; exiting
		// happens only through btnbacktomain's own click handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

			if (btnbacktomain.getVisibility() == View.VISIBLE) {
				btnbacktomain.performClick();
			} else {
				btnback.performClick();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows a custom-layout toast pinned to the top across the screen width, offset 50 dp down; at
	 * density 2.0 that is 100 px.
	 */
	public void showtoast() {
		String folder_is_empty = getString(R.string.folder_is_empty);
		LayoutInflater inflater = getLayoutInflater();
		View toastRoot = inflater.inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		tv.setTextColor(Color.WHITE);
		tv.setText(folder_is_empty);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int)(50*density)); // 设置Toast显示位置
		toast.show();
	}

	/**
	 * Reads the static mListItems at call time, so whichever list Getlist or GetFolder last
	 * assigned is what it draws.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater; // 动态布局映射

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
			// 这里参数可不应用，根据需要可以构造一个id
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call and convertView is ignored. That way no icon
			// set for a folder row can carry over to a non-folder row.
			View view = inflater.inflate(R.layout.new_workflow_item, null);

			// 初始化view中各个组件
			TextView nameText = (TextView) view.findViewById(R.id.nameText);
			TextView file_typeText = (TextView) view.findViewById(R.id.filetypeText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			ImageView filetype = (ImageView) view.findViewById(R.id.imgfile);
			// 绑定数据

			nameText.setText((String) mListItems.get(position).get("name"));
			file_typeText.setText((String) mListItems.get(position).get("file_type"));
			// file_type and q_id are written into the row's text views so that ClickEvent can read
			// them back from the tapped view.
			q_idText.setText((String) mListItems.get(position).get("q_id"));

			if (((String) file_typeText.getText()).equals("folder")) {

				filetype.setBackgroundResource(R.mipmap.folder_64);
			}

			return view; // 返回动态布局对象

		}

	}




	
	/**
	 * Loads the folder named by root_id. A "NODATA" reply only triggers the empty-folder toast and
	 * keeps the current list.
	 */
	private class GetFolder extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... param) {
			// Stays "" if getFolderArray throws. "" is not "NODATA", so onPostExecute takes the
			// normal branch and rebinds the existing list.
			String result = "";
			try {
				
				result = getFolderArray(OaUrl + weburl, root_id);

			} catch (Exception e) {
				e.printStackTrace();

			}
			return result;

		}

		@Override
		protected void onPostExecute(String result) {

			if (result.equals("NODATA")) {
				showtoast();
			} else {
				// folderItems is null when the request produced no folder list. Clearing it after
				// the swap means a later failed request cannot reinstall this same list.
				if (folderItems != null) {
					mListItems = folderItems;
					folderItems = null;
				}
				if (now_sort == parent_sort) {
					btnback.setVisibility(View.GONE);
					btnbacktomain.setVisibility(View.VISIBLE);
				} else {
					btnback.setVisibility(View.VISIBLE);
					btnbacktomain.setVisibility(View.GONE);
				}
				
				// A new adapter is bound so the list redraws from the newly assigned mListItems.
				adapter = new MyListAdapter(getApplicationContext());
				mlistview.setAdapter(adapter);
			}
			super.onPostExecute(result);

		}
	}

	/**
	 * Loads the root listing. It is used on start and whenever navigation returns to the root.
	 */
	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try {
				
				return getJSONArray(OaUrl + weburl, "0");
				

			} catch (Exception e) {
				e.printStackTrace();

			}

			// Reached only if getJSONArray throws outside its own try block; the list currently
			// shown is kept.
			return mListItems;

		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// A null result makes size() throw below; the catch leaves the list views unchanged,
			// but the loading layout is already hidden.
			mListItems = result;
			anim.stop();
			layout.setVisibility(View.GONE);
			try {

				// An empty root hides the list and shows the empty-text view. Otherwise the list
				// is shown and rebound to a new adapter.
				if (mListItems.size() == 0) {
					textnull.setVisibility(View.VISIBLE);
					actualListView.setVisibility(View.GONE);
				} else {
					textnull.setVisibility(View.GONE);
					actualListView.setVisibility(View.VISIBLE);
					adapter = new MyListAdapter(getApplicationContext());
					mlistview.setAdapter(adapter);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);

		}
	}

	/**
	 * Reads the row's data back from its text views rather than from mListItems.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TextView file_typeText = (TextView) view.findViewById(R.id.filetypeText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView q_nameText = (TextView) view.findViewById(R.id.nameText);
			String file_type = (String) file_typeText.getText();
			String q_id = (String) q_idText.getText();
			String q_name = (String) q_nameText.getText();
			if (file_type.equals("folder")) {
				root_id = q_id;
				new GetFolder().execute();

			} else {
				// A non-folder entry opens new_workflow with its id and name, and this activity
				// finishes so back does not return to the browser.
				Intent intent = new Intent(new_workflow_list.this, new_workflow.class);
				intent.putExtra("q_id", q_id);
				intent.putExtra("q_name", q_name);
				startActivity(intent);
				new_workflow_list.this.finish();
			}



		}

	}
	
	/**
	 * Jumps straight to the root listing. It does the same as OnBack's root branch, but without
	 * checking parent_sort.
	 */
	public void BackToRoot(View view){
		new Getlist().execute();
		btnback.setVisibility(View.GONE);
		btnbacktomain.setVisibility(View.VISIBLE);
		
	}

}
