/*
 * Shows the public file list from an OA server and lets the user browse into folders and open
 * files. onCreate reads the server URL and session from the "login" preferences, starts the
 * loading animation and runs Getlist, which posts to OaUrl + weburl and parses the JSON reply into
 * the static mListItems that MyListAdapter draws from. Tapping a folder row runs GetFolder, which
 * loads its children and updates now_sort and parent_sort; those two values decide which back
 * button is visible. Tapping any other row opens publicfileview with the row's q_id and the
 * current folder id, and the back key clicks whichever back button is showing.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.view.publicfileview;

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
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class publicfilelist extends BaseActivity {
	/**
	 * Rows now on screen, each a map with the string keys q_id, file_type, name, send_time,
	 * file_ext and has_attachment. It is static, so it is shared by every instance in the process
	 * and is null until a task first assigns it. Each task's onPostExecute replaces the whole
	 * list, and the adapter reads it afresh on every call.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private SharedPreferences Shared;
	private ListView mlistview;
	private ListView actualListView;
	private String weburl;
	private String OaUrl;
	private String Psession;
	private Button btnback;
	private Button btnbacktomain;
	private TextView textnull;
	/**
	 * Ids of the folder shown and of its parent, as last reported by getFolderArray; both start at
	 * "0", and a parent of "0" makes Backs reload the root list.
	 */
	private String now_sort = "0";
	private String parent_sort = "0";
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private LinearLayout layout;
	private MyListAdapter adapter;
	/**
	 * Screen density, used to scale the toast offset: at density 2.0 the 50 unit offset becomes
	 * 100 pixels.
	 */
	private float density;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicfilelist);
		// Missing keys give empty strings, so without a stored OaUrl the request goes to weburl
		// alone.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_file_folder);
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
		// 启动loading
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		// 开始获取网页内容
		new Getlist().execute();
		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
		mlistview.setOnItemClickListener(new ClickEvent());
		// Items can be checked in multiple-choice mode, but ClickEvent acts only on the tapped
		// row.
		mlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * Posts the form fields P (session), ATYPE=refreshList, A=loadList and FTYPE=public, then
	 * parses the reply as a JSON array of file objects into a new list. A status other than 200
	 * gives an empty list, and errors raised inside the try are printed and swallowed, so callers
	 * get whatever rows were parsed before the failure.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path)
			throws Exception {
		LinkedList<Map<String, Object>> data = new LinkedList<Map<String, Object>>();
		HttpPost request = new HttpPost(path);
		String result = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("FTYPE", "public"));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(entity);
			// 获取HTTP客户端
			// 向服务器发出请求
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder response = new StringBuilder();
			// 获取返回状态值，200表示正确返回。
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 获取URL返回来的内容。
				BufferedReader vBufReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// Lines are joined without separators, which is harmless for JSON but removes any
				// newlines inside values.
				for (String s = vBufReader.readLine(); s != null; s = vBufReader
						.readLine())
					response.append(s);
				result = response.toString();
				// 自此之后，对JSON进行解析。
				JSONArray jsonObjs = new JSONArray(result);
				int len = jsonObjs.length();
				for (int i = 0; i < len; i++) {
					JSONObject jsonObj = jsonObjs.getJSONObject(i);
					// getString throws when a key is absent; the catch below then ends the loop,
					// and rows already added are still returned, so a bad third object yields two
					// rows.
					String q_id = jsonObj.getString("q_id");
					String file_type = jsonObj.getString("file_type");
					String name = jsonObj.getString("name");
					String send_time = jsonObj.getString("send_time");
					String file_ext = jsonObj.getString("file_ext");
					String has_attachment = jsonObj.getString("has_attachment");
					Map<String, Object> fileItem = new HashMap<String, Object>();
					fileItem.put("q_id", q_id);
					fileItem.put("file_type", file_type);
					fileItem.put("name", name);
					fileItem.put("send_time", send_time);
					fileItem.put("file_ext", file_ext);
					fileItem.put("has_attachment", has_attachment);
					data.add(fileItem);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return in getFolderArray, so the client's
			// connections are always released.
			httpClient.getConnectionManager().shutdown();
		}

		return data;
	}

	/**
	 * Same request flow as getJSONArray but with ATYPE=getListContent and P_ID set to the folder
	 * id. It also records the folder's now_sort and parent_sort and sets the back buttons on the
	 * UI thread.
	 */
	public LinkedList<Map<String, Object>> getFolderArray(String path, String id)
			throws Exception {
		LinkedList<Map<String, Object>> data = new LinkedList<Map<String, Object>>();
		HttpPost request = new HttpPost(path);
		String result = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "getListContent"));
		params.add(new BasicNameValuePair("P_ID", id));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(entity);
			// 获取HTTP客户端
			// 向服务器发出请求
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder response = new StringBuilder();
			// 获取返回状态值，200表示正确返回。
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 获取URL返回来的内容。
				BufferedReader vBufReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				for (String s = vBufReader.readLine(); s != null; s = vBufReader
						.readLine())
					response.append(s);
				result = response.toString();
				// The server replies with this exact text, not JSON, for an empty folder.
				if(result.equals("NOMOREDATA")){
					runOnUiThread(new Runnable() {
						public void run() {
							showtoast();
						}
					});
					// Returns the current list object, so GetFolder reassigns the same rows and
					// the screen stays on the folder already shown, with only the toast as
					// feedback.
					return mListItems;
				}
				// 自此之后，对JSON进行解析。
				JSONArray jsonObjs = new JSONArray(result);
				int len = jsonObjs.length();
				for (int i = 0; i < len; i++) {
					JSONObject jsonObj = jsonObjs.getJSONObject(i);
					String q_id = jsonObj.getString("q_id");
					String file_type = jsonObj.getString("file_type");
					String name = jsonObj.getString("name");
					String send_time = jsonObj.getString("send_time");
					String file_ext = jsonObj.getString("file_ext");
					String has_attachment = jsonObj.getString("has_attachment");
					// Every row carries these ids, so the last row's values are kept; an empty
					// array leaves them unchanged.
					now_sort = jsonObj.getString("now_sort");
					parent_sort = jsonObj.getString("parent_sort");
					Map<String, Object> fileItem = new HashMap<String, Object>();
					fileItem.put("q_id", q_id);
					fileItem.put("file_type", file_type);
					fileItem.put("name", name);
					fileItem.put("send_time", send_time);
					fileItem.put("file_ext", file_ext);
					fileItem.put("has_attachment", has_attachment);
					data.add(fileItem);
				}
				// Views may only be touched on the UI thread, and this method runs in
				// doInBackground. For example, now_sort "5" with parent_sort "5" shows the
				// back-to-main button and hides the folder back button.
				runOnUiThread(new Runnable() {
					public void run() {
				if (now_sort.equals(parent_sort)) {
					btnback.setVisibility(View.GONE);
					btnbacktomain.setVisibility(View.VISIBLE);
				} else {
					btnback.setVisibility(View.VISIBLE);
					btnbacktomain.setVisibility(View.GONE);
				}
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return data;
	}

	/**
	 * Reads mListItems directly, not a copy, so its count follows whichever list is assigned; the
	 * tasks make a new adapter after each reassignment.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mListItems.size();
		}

		public Object getItem(int position) {
			return mListItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh row each time and writes q_id and file_type into text views that
		 * ClickEvent later reads back from the tapped row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = inflater.inflate(R.layout.fileitem, null);
			TextView nameText = (TextView) v.findViewById(R.id.nameText);
			TextView file_typeText = (TextView) v
					.findViewById(R.id.filetypeText);
			TextView send_timeText = (TextView) v
					.findViewById(R.id.send_timeText);
			TextView q_idText = (TextView) v.findViewById(R.id.q_idText);
			TextView file_extText = (TextView) v.findViewById(R.id.fileextText);

			ImageView filetype = (ImageView) v.findViewById(R.id.imgfile);
			ImageView attach = (ImageView) v.findViewById(R.id.imgattach);
			String file_ext = (String) mListItems.get(position).get("file_ext");
			nameText.setText((String) mListItems.get(position).get("name"));
			file_typeText.setText((String) mListItems.get(position).get(
					"file_type"));
			send_timeText.setText((String) mListItems.get(position).get(
					"send_time"));
			q_idText.setText((String) mListItems.get(position).get("q_id"));
			file_extText.setText(file_ext);
			// 设置文件图标
			String file_type = (String) file_typeText.getText();
			String has_attachment = (String) mListItems.get(position).get(
					"has_attachment");
			// The icon comes from the extension, and a folder needs an empty extension plus type
			// "folder". "xlsx" gives the Excel icon; an extension such as "txt" sets no
			// background, leaving the layout's default.
			if (file_ext.equals("") && file_type.equals("folder")) {
				filetype.setBackgroundResource(R.mipmap.folder_64);
			} else {
				if (file_ext.equals("doc") || file_ext.equals("docx")) {
					filetype.setBackgroundResource(R.mipmap.file_word_64);
				} else {
					if (file_ext.equals("xls") || file_ext.equals("xlsx")) {
						filetype.setBackgroundResource(R.mipmap.file_excel_64);
					} else {
						if (file_ext.equals("ppt") || file_ext.equals("pptx")) {
							filetype.setBackgroundResource(R.mipmap.file_powerpoint_64);
						} else {
							if (file_ext.equals("pdf")) {
								filetype.setBackgroundResource(R.mipmap.file_pdf_64);
							} else {
								if (file_ext.equals("jpg") | file_ext.equals("jpeg")
										| file_ext.equals("png") | file_ext.equals("gif")) {
									filetype.setBackgroundResource(R.mipmap.file_image_64);
								}
							}
						}
					}
				}
			}
			// Only the exact string "1" shows the attachment mark; the row is freshly inflated, so
			// nothing needs resetting otherwise.
			if (has_attachment.equals("1")) {
				attach.setVisibility(View.VISIBLE);
				System.out.println(has_attachment);
			}
			return v;
		}

	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams; an
	 * empty stream gives an empty array.
	 */
	public static byte[] readStream(InputStream in) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = in.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		in.close();
		return outStream.toByteArray();
	}

	/**
	 * Loads the root list and, on the UI thread, puts it in the static mListItems and binds it to
	 * the list view.
	 */
	private class Getlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			try {
				// 获取JSONArray传递进reslt中
				return getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The fallback is the current list, which is null if no load has finished yet in this
			// process.
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			mListItems = result;
			// 停止loading动画
			anim.stop();
			// Hides the loading container whatever the result.
			layout.setVisibility(View.GONE);
			// If mListItems is null, size() throws, the exception is printed here, and both views
			// keep their visibility.
			try {
				if (mListItems.size() == 0) {
					textnull.setVisibility(View.VISIBLE);
					mlistview.setVisibility(View.GONE);
				} else {
					mlistview.setVisibility(View.VISIBLE);
					textnull.setVisibility(View.GONE);
					adapter = new MyListAdapter(getApplicationContext());
					mlistview.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	public void OnBackToMain(View v) {
		finish();
	}

	/**
	 * Buttons switch at once, before the root list arrives; Getlist does not reset now_sort or
	 * parent_sort.
	 */
	public void BackToRoot(View v) {
		new Getlist().execute();
		btnback.setVisibility(View.GONE);
		btnbacktomain.setVisibility(View.VISIBLE);
	}

	public void Backs(View v) {
		// A parent id of "0" means the parent is the root, which is loaded with Getlist because
		// getFolderArray is not used for it.
		if (parent_sort.equals("0")) {
			new Getlist().execute();
			btnback.setVisibility(View.GONE);
			btnbacktomain.setVisibility(View.VISIBLE);
		} else {
			// Passing true lets an empty parent folder show the empty-state text.
			new GetFolder(true).execute(parent_sort);
		}
	}

	/**
	 * Loads a folder in the background and shows it. Going back shows the empty-state text for an
	 * empty folder; opening one leaves the current adapter in place.
	 */
	private class GetFolder extends AsyncTask<String, Void, LinkedList<Map<String, Object>>> {
		private final boolean back;

		GetFolder(boolean back) {
			this.back = back;
		}

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(String... id) {
			try {
				return getFolderArray(OaUrl + weburl, id[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			mListItems = result;
			// When opening a folder (back false) and the result is empty, neither view's
			// visibility changes.
			if (back && mListItems.size() == 0) {
				mlistview.setVisibility(View.GONE);
				textnull.setVisibility(View.VISIBLE);
			} else if (mListItems.size() != 0) {
				mlistview.setVisibility(View.VISIBLE);
				textnull.setVisibility(View.GONE);
				// A new adapter makes the list view rebind to the reassigned mListItems.
				adapter = new MyListAdapter(publicfilelist.this);
				mlistview.setAdapter(adapter);
			}
		}
	}

	/**
	 * Takes the id and type from the tapped row's text views, filled by getView. A folder loads in
	 * place; anything else opens publicfileview with q_id and now_sort, the id of the folder on
	 * screen.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView file_typeText = (TextView) view
					.findViewById(R.id.filetypeText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			String file_type = (String) file_typeText.getText();
			String q_id = (String) q_idText.getText();
			// 点击后操作
			if (file_type.equals("folder")) {
				new GetFolder(false).execute(q_id);
			} else {
				// 跳转
				Intent intent = new Intent(publicfilelist.this,
						publicfileview.class);
				intent.putExtra("q_id", q_id);
				intent.putExtra("sort_id", now_sort);
				publicfilelist.this.startActivity(intent);
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Only the first key-down of a press is handled, so holding the key does not repeat.
		// Clicking the visible button sends the back key through that button's handler, and
		// returning true stops the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (btnbacktomain.getVisibility() == View.VISIBLE) {
				btnbacktomain.performClick();
			} else {
				btnback.performClick();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	// Show
	public void showtoast() {
		String showWords = getString(R.string.folder_is_empty);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(view);
		TextView toastinfo = (TextView) view.findViewById(R.id.toastinfo);
		toastinfo.setTextColor(Color.WHITE);
		toastinfo.setText(showWords);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
				(int) (50 * density));
		toast.show();
	}

}
