/*
 * Shows a server contact directory sorted by each name's py string, with a search box, a letter
 * side bar and a button that copies contacts into the phone. On create, Getlist loads rows on a
 * background thread with getJSONArray, sorts them, keeps a copy in alllist, and then attaches
 * MyListAdapter. The adapter reads the mListItems field on every call, so the search watcher only
 * has to rebuild that field from alllist and notify. The side bar also looks up positions in
 * mListItems. The sync button runs GetAlllist, which fetches full records with getAllJSONArray and
 * then inserts each contact the phone does not already list by name.
 */
package com.td.list;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PinyinUtils;
import com.td.lib.PreferenceHelper;
import com.td.lib.SideBar;
import com.td.view.contactview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class contactsearch extends BaseActivity implements
		SideBar.OnTouchingLetterChangedListener {
	//搜索框
	private EditText edit;
	//原始列表数据
	private ArrayList<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();
	// 后面遍历联系人的所有集合
	private ArrayList<Map<String, Object>> mListAllItems = new ArrayList<Map<String, Object>>();
	// 搜索列表
	private ArrayList<Map<String, Object>> alllist = new ArrayList<Map<String, Object>>();
	/**
	 * One holder shared by getView and the item click listener, and each of them reassigns it
	 * before use.
	 */
	private ViewHolder holder = null;
	//搜索
	private String searchtext = "";
	private ListView mlistview;
	private AnimationDrawable anim;
	private ImageView loadinggif;
	private LinearLayout layout;
	private LinearLayout datanull;
	//同步按钮
	private Button btnsynchronizations = null;
	private MyListAdapter adapter;
	private HttpRequest httprequest;
	private SideBar sideBar;
	private TextView letterTv;
	// 获视图标题
	private TextView title;
	/**
	 * Read at the end of onCreate. getView runs only after Getlist's onPostExecute sets the
	 * adapter, so by then the theme is always set.
	 */
	private int theme;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactsearch);
		phpsessidName = getString(R.string.sessid_name);
		// The login preferences supply the server base OaUrl and the session. Each request goes to
		// OaUrl followed by weburl.
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		weburl = getString(R.string.url_contact);
		OaUrl = Shared.getString("OaUrl", "");
		// 获取session
		Psession = Shared.getString("Psession", "");
		title = (TextView) findViewById(R.id.textView1);
		title.setText(getIntent().getStringExtra("title"));
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);

		datanull = (LinearLayout) findViewById(R.id.nodata);

		mlistview = (ListView) findViewById(R.id.contactlist);
		sideBar = (SideBar) findViewById(R.id.mySideBar);
		sideBar.setOnTouchingLetterChangedListener(this);
		letterTv = (TextView) findViewById(R.id.letterTv);

		btnsynchronizations = (Button) findViewById(R.id.btnsynchronizations);
		httprequest = new HttpRequest();
		btnsynchronizations
				.setOnClickListener(new btnsynchronizationsClickListener());

		edit = (EditText) findViewById(R.id.editname);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			// 在编辑框的输入改变后按关键词过滤列表
			@Override
			public void afterTextChanged(Editable s) {
				// 列表加载完成前不过滤
				if (adapter == null) {
					return;
				}
				String searchtext = s.toString();
				int length = searchtext.length();
				if (length == 0) {
					mListItems.clear();
					// Clearing and then reassigning is enough because the adapter reads the
					// mListItems field on every call. alllist was copied after sorting, so an
					// empty box shows the rows in sorted order.
					mListItems = (ArrayList<Map<String, Object>>) alllist
							.clone();
					adapter.notifyDataSetChanged();
				} else {
					// 先清空集合，防止关键词搜索后返回时重复
					mListItems.clear();
					// The name test is case-sensitive, while the lower-cased tests make the py
					// match ignore case. Example: a row with py 'ZS' fails the first two tests for
					// 'zs' but passes the third, because 'ZS' is lower-cased to 'zs'.
					for (int i = 0; i < alllist.size(); i++) {

						// 返回新数据
						Map<String, Object> map = alllist.get(i);
						String psn_name = map.get("psn_name").toString();
						String pyitem = map.get("py").toString();
						Boolean w = pyitem.toLowerCase().contains(searchtext);
						if (psn_name.contains(searchtext)
								|| pyitem.contains(searchtext)
								|| pyitem.toLowerCase().contains(searchtext)
								|| pyitem.toLowerCase().contains(
										searchtext.toLowerCase())) {
							mListItems.add(map);
						}
					}
				}
				// The empty branch has already notified once. Both calls only redraw from the
				// current mListItems.
				adapter.notifyDataSetChanged();
			}
		});

		mlistview.setTextFilterEnabled(true);
		// 为listview的item创建响应点击事件
		mlistview
				.setOnItemClickListener(new ClickEvent());
		// Builds mpDialog, which the sync listener shows and GetAlllist cancels.
		InitProgress();
		// The animation is the ImageView's background drawable, so it replaces the one created
		// earlier. Stopping and then starting restarts it from its first frame.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		// 异步从接口取数据
		new Getlist().execute();
		theme = PreferenceHelper.getTheme(getApplicationContext());
	}

	/**
	 * Fetches every contact with its numbers for syncing to the phone. The session goes as form
	 * field P, not as a cookie. Any failure or a status other than 200 is thrown as an
	 * exception.
	 */
	public ArrayList<Map<String, Object>> getAllJSONArray(String path)
			throws Exception {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		HttpPost request = new HttpPost(path);
		// 添加参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "getAllList"));

		// Sends KWORD only when the searchtext field holds text, so the server receives no keyword
		// otherwise.
		if (searchtext.length() > 0) {
			// 参数
			params.add(new BasicNameValuePair("KWORD", searchtext));
		}

		// 建立一个DefaultHttpClient对象，相当于打开一个浏览器
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// 设置字符集--出现乱码在这里加入UTF-8
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			// 为httppost设置参数
			request.setEntity(entity);
			// 响应客户请求
			org.apache.http.HttpResponse httpResponse = httpClient
					.execute(request);

			String result = "";

			StringBuilder str = new StringBuilder();
			// 判断响应是否成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 获取相应的消息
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

				// The body must be a JSON array of objects. getString throws if any row lacks
				// psn_name, mobil_no or tel_no_dept, and that abandons the whole fetch.
				JSONArray contactArray = new JSONArray(result);
				int length = contactArray.length();

				for (int i = 0; i < length; i++) {
					JSONObject item = contactArray.getJSONObject(i);
					String psn_name = item.getString("psn_name");
					String psn_phonenumber = item.getString("mobil_no");
					String tel_no_dept = item.getString("tel_no_dept");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("psn_name", psn_name);
					map.put("mobil_no", psn_phonenumber);
					map.put("tel_no_dept", tel_no_dept);
					list.add(map);
				}
			} else {
				throw new Exception("HTTP status "
						+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Each call creates its own client, and this shuts it down on success and failure
			// alike.
			httpClient.getConnectionManager().shutdown();
		}
		return list;
	}

	/**
	 * Fetches the display list and sends the session as a cookie named by phpsessidName. It
	 * catches every failure, so a non-200 status returns an empty list, and a JSON error part way
	 * through returns the rows parsed before it. Each row gets q_id, psn_name and py.
	 */
	public ArrayList<Map<String, Object>> getJSONArray(String path)
			throws Exception {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		HttpPost request = new HttpPost(path);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("ATYPE", "getPsnList"));
		if (searchtext.length() > 0) {
			// 参数
			params.add(new BasicNameValuePair("KWORD", searchtext));
		}

		// 建立一个DefaultHttpClient对象，相当于打开一个浏览器
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// 设置字符集--出现乱码在这里加入UTF-8
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			// 为httppost设置参数
			request.setEntity(entity);
			// 响应客户请求
			org.apache.http.HttpResponse httpResponse = httpClient
					.execute(request);

			String result = "";

			StringBuilder str = new StringBuilder();
			// 判断响应是否成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 获取相应的消息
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

				JSONArray contactArray = new JSONArray(result);
				int length = contactArray.length();

				for (int i = 0; i < length; i++) {
					JSONObject item = contactArray.getJSONObject(i);
					String q_id = item.getString("q_id");
					// 联系人名称
					String psn_name = item.getString("psn_name");
					// 去除检索空格，去除特殊符号
					String ns = psn_name.replaceAll(" +", "");
					String ss = ns.replaceAll("\\s*", "");
					// py is built from the name after format removes punctuation, but the stored
					// psn_name keeps its punctuation.
					String pyAlpha = PinyinUtils.getAlpha(format(ss));
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("psn_name", ss);
					map.put("py", pyAlpha);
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
	 * Reads the stream to its end in chunks of up to 1024 bytes, closes both streams and returns
	 * every byte read.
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

	/**
	 * Loads and sorts the display list off the UI thread, then binds the adapter on the UI thread.
	 */
	private class Getlist extends
			AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {
		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... param) {
			try {

				// The field is replaced on the background thread. The watcher's adapter null check
				// keeps typing from touching it until onPostExecute sets the adapter.
				mListItems = getJSONArray(OaUrl + weburl);

				if (!mListItems.isEmpty()) {
					// Sorted by py with String.compareTo, so rows group by their first py
					// character, which getView uses for section headers. For example, 'ls' comes
					// before 'zs'.
					Collections.sort(mListItems,
							new Comparator<Map<String, Object>>() {

								@Override
								public int compare(Map<String, Object> lhs,
										Map<String, Object> rhs) {

									return ((String) lhs.get("py"))
											.compareTo((String) rhs.get("py"));
								}
							});
				}

				// 存放排序后的arraylist
				alllist = (ArrayList<Map<String, Object>>) mListItems.clone();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			try {
				// 如果没有数据的显示 也没必要再绑定数据了
				if (mListItems.size() == 0) {
					mlistview.setVisibility(View.GONE);
					
					
					datanull.setVisibility(View.VISIBLE);
					// With no rows there is nothing to search, so the box is hidden along with the
					// list.
					edit.setVisibility(View.GONE);
				} else {
					adapter = new MyListAdapter(getApplicationContext());
					mlistview.setAdapter(adapter);
					// 加载时已输入的关键词在加载完成后过滤
					if (edit.length() > 0) {
						// Setting the text to itself fires afterTextChanged now that adapter is
						// set, so any keyword typed during loading filters the new list.
						edit.setText(edit.getText());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
	}

	// 自定义Adapter
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mListItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The id is the row position, so it changes whenever a search changes the list.
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates only when no recycled view is offered. The theme background is chosen once
			// per new view and stays with it when reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.contact_item, null);
				if(theme==R.style.AppTheme_Black)
				{
					convertView.setBackgroundResource(R.drawable.item_background2);
				}else{
					convertView.setBackgroundResource(R.drawable.item_background1);
				}
				holder.textPsn_name = (TextView) convertView
						.findViewById(R.id.textName);
				holder.textQid = (TextView) convertView
						.findViewById(R.id.textId);
				holder.catalog = (TextView) convertView
						.findViewById(R.id.catalogTv);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The header letter is the first character of py, or empty when py is empty. Every row
			// with an empty py therefore falls into one unlabeled group.
			String catalog;
			if (!TextUtils.isEmpty(((String) mListItems.get(position)
					.get("py")))) {
				catalog = ((String) mListItems.get(position).get("py"))
						.substring(0, 1);
			} else {
				catalog = "";
			}
			// 通过点取第一个字获取catalog的值与当前列表的catalog比较，如果相同就隐藏，如果不相同就显示
			if (position == 0) {
				holder.catalog.setVisibility(View.VISIBLE);
				holder.catalog.setText(catalog);
			} else {
				String lastCatalog;
				if (!TextUtils.isEmpty(((String) mListItems.get(position - 1)
						.get("py")))) {
					lastCatalog = ((String) mListItems.get(position - 1)
							.get("py")).substring(0, 1);
				} else {
					lastCatalog = "";
				}
				// Example: for py values 'lm', 'ls' and 'zs', row 0 shows 'l', row 1 hides its
				// header because it matches 'l', and row 2 shows 'z'.
				if (catalog.equals(lastCatalog)) {
					holder.catalog.setVisibility(View.GONE);
				} else {
					holder.catalog.setVisibility(View.VISIBLE);
					holder.catalog.setText(catalog);
				}
			}

			String q_id = (String) mListItems.get(position).get("q_id");
			String psn_name = (String) mListItems.get(position)
					.get("psn_name");
			holder.textPsn_name.setText(psn_name);
			holder.textQid.setText(q_id);
			return convertView;
		}

	}

	// 视图容器
	public final class ViewHolder {
		public TextView textPsn_name;
		public TextView textQid;
		public TextView catalog;
		
	}

	/**
	 * Hides the soft keyboard tied to the search box before closing the screen.
	 */
	public void OnBackToMain(View view) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

		finish();
	
	}

	// 为listview的item创建响应点击事件

	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			holder = (ViewHolder) view.getTag();
			// Takes q_id from the tapped view's hidden text and not from mListItems, so it matches
			// what the row shows even after a search.
			String q_id = (String) holder.textQid.getText();
			Intent intent = new Intent(contactsearch.this, contactview.class);
			intent.putExtra("q_id", q_id);
			startActivity(intent);
		}

	}

	private class btnsynchronizationsClickListener implements View.OnClickListener {
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			// Stays up until GetAlllist's onPostExecute cancels it.
			mpDialog.show();
			// 异步调用同步入口数据
			new GetAlllist().execute();
		}

	}

	// 读取全部联系人异步调用方式
	private class GetAlllist extends
			AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {
		/**
		 * Set when the fetch throws. The insert loop is then skipped and the failure toast is
		 * shown.
		 */
		private boolean failed = false;

		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... params) {
			try {
				mListAllItems = getAllJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
			}
			return mListAllItems;
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> result) {
			// 获取联系人信息，号码为空则不同步
			boolean synced = !failed;
			try {
				for (int i = 0; !failed && i < result.size(); i++) {
					String nameString = result.get(i).get("psn_name")
							.toString();
					String phonenumberString = result.get(i).get("mobil_no")
							.toString();

					String tellphone = result.get(i).get("tel_no_dept")
							.toString();

					// A row with both numbers empty is skipped and does not count as a failure.
					if (phonenumberString.equals("")
							&& tellphone.equals("")) {

					} else {
						// A name that testReadNameByPhone already finds is left untouched, so
						// running the sync again does not add duplicates by name.
						if (testReadNameByPhone(nameString) == false) {
							if (!testInsert(nameString, phonenumberString,
									tellphone)) {
								synced = false;
							}
						} else {

						}
					}
				}
				// 没有抛出异常且全部成功的情况下提示同步成功
				Toast.makeText(contactsearch.this,
						synced ? R.string.synchronization_true
								: R.string.synchronization_false,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(contactsearch.this,
						R.string.synchronization_false, Toast.LENGTH_SHORT)
						.show();
				e.printStackTrace();
			}
			// Runs on both the success path and the exception path, so the dialog always closes.
			mpDialog.cancel();
			super.onPostExecute(result);
		}
	}

	// 把联系人插入到通讯录
	public boolean testInsert(String name, String phonenumber, String tellphone) {
		// -1 means no raw contact exists yet, so the catch deletes only after parseId has returned
		// an id.
		long rawContactId = -1;
		try {
			// 创建一个空的ContentValues
			ContentValues values = new ContentValues();
			// 向RawContacts.CONTENT_URI执行一个空值插入
			// 目的是获取系统返回的rawContactId
			Uri rawContactUri = this.getContentResolver().insert(
					RawContacts.CONTENT_URI, values);
			rawContactId = ContentUris.parseId(rawContactUri);
			values.clear();

			values.put(Data.RAW_CONTACT_ID, rawContactId);
			// 设置内容类型
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			// 设置联系人名字
			values.put(StructuredName.GIVEN_NAME, name);
			// 向联系人URI添加联系人名字
			this.getContentResolver().insert(
					android.provider.ContactsContract.Data.CONTENT_URI, values);
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			// 设置内容类型
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			// 设置联系人的号码
			values.put(Phone.NUMBER, phonenumber);
			// 设置电话类型
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			// 向联系人电话号码URI添加手机号码
			if (!phonenumber.equals("")) {
				this.getContentResolver().insert(
						android.provider.ContactsContract.Data.CONTENT_URI, values);
			}
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			// 设置内容类型
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			// 设置联系人的号码
			values.put(Phone.NUMBER, tellphone);
			// 设置电话类型
			values.put(Phone.TYPE, Phone.TYPE_HOME);
			// 向联系人电话号码URI添加电话号码
			if (!tellphone.equals("")) {
				this.getContentResolver().insert(
						android.provider.ContactsContract.Data.CONTENT_URI, values);
			}
			return true;
		} catch (Exception e) {
			// 插入失败时删除已插入的联系人，不留下残缺的记录
			if (rawContactId >= 0) {
				try {
					getContentResolver().delete(ContentUris.withAppendedId(
							RawContacts.CONTENT_URI, rawContactId), null, null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return false;
		}
	}

	// 读取联系人数据根据名称
	public boolean testReadNameByPhone(String name) {
		// The name is encoded into the filter path, so the lookup matches phone rows by
		// that text.
		Uri uri = Uri
				.parse("content://com.android.contacts/data/phones/filter/"
						+ Uri.encode(name));
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(uri, new String[] { "data1" }, null,
				null, null);

		if (cursor.moveToFirst()) {
			do {
				cursor.close();
				return true;
			} while (cursor.moveToNext());
		}
		cursor.close();
		return false;
	}

	// 简单的进度条
	private void InitProgress() {
		String str_synchronizing = getString(R.string.synchronizing_please_wait);
		mpDialog = new ProgressDialog(contactsearch.this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(str_synchronizing);
		mpDialog.setIndeterminate(false);
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		letterTv.setText(s);
		letterTv.setVisibility(View.VISIBLE);

		_handler.removeCallbacks(hideLetter);
		_handler.postDelayed(hideLetter, 1000);

		// alphaIndexer returns 0 both for no match and for a match on the first row, so the
		// first row is checked directly.
		if (alphaIndexer(s) > 0 || (!mListItems.isEmpty()
				&& ((String) mListItems.get(0).get("py")).startsWith(s))) {
			int position = alphaIndexer(s);
			mlistview.setSelection(position);
		}
	}

	/**
	 * Scans in list order for the first row whose py starts with s, using a case-sensitive
	 * comparison. It returns 0 when nothing matches. Example: for py 'lm', 'ls', 'zs' and s 'z',
	 * it returns 2.
	 */
	public int alphaIndexer(String s) {
		int position = 0;
		for (int i = 0; i < mListItems.size(); i++) {
			String py = (String) mListItems.get(i).get("py");
			if (py.startsWith(s)) {
				return position = i;
			}
		}
		return position;
	}

	/**
	 * Created during field initialization on the activity's thread, so hideLetter runs there and
	 * may change the view.
	 */
	private Handler _handler = new Handler();
	private Runnable hideLetter = new Runnable() {
		public void run() {
			letterTv.setVisibility(View.GONE);
		}
	};

	/**
	 * Removes every character listed in the bracketed class, both ASCII and full-width
	 * punctuation. The class also holds a space and the letters a, m and p, which are removed as
	 * well. Example: 'Z-B(C)' becomes 'ZBC'.
	 */
	public static String format(String str) {
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]"; // 添加需要过滤的字符
		Pattern p = Pattern.compile(regEx); // 这里把想要过滤的字符写入
		Matcher m = p.matcher(str);
		return m.replaceAll("");
	}

	/**
	 * The cookie name that getJSONArray pairs with Psession.
	 */
	private String phpsessidName;
	/**
	 * The session value, sent as a cookie by getJSONArray and as form field P by getAllJSONArray.
	 */
	private String Psession;
	private String OaUrl;
	private SharedPreferences Shared;
	private String weburl;
	/**
	 * The sync progress dialog: created by InitProgress, shown on click and cancelled when
	 * GetAlllist finishes.
	 */
	private ProgressDialog mpDialog;
	
}
