/*
 * Shows a user directory fetched by HTTP POST, using a server address and session id kept in the
 * "login" preferences. GetList loads the first page when the activity is created. GetDataTask puts
 * newer users at the front on pull-to-refresh. getMore adds the next page at the end when the
 * footer button is clicked or the list is scrolled to its end. All three fill the static
 * mListItems, which MyListAdapter reads directly, so list changes are made on the main thread and
 * followed by notifyDataSetChanged. Each request sends ATYPE=refreshList and picks its action with
 * the A parameter.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.userview;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class userlist extends BaseActivity implements AbsListView.OnScrollListener {
	private PullToRefreshListView mlistview;
	private SharedPreferences Shared;
	private ListView actualListView;
	private ImageView mTopImageView;
	private ViewHolder holder = null;
	private MyListAdapter adapter;
	private TextView textnull;
	private LinearLayout loading_ll;
	private ImageView loding_pic_iv;
	private String OaUrl;
	private String Psession;
	/**
	 * Shared by every loader and the adapter. It is null until GetList finishes, and stays null or
	 * empty if the first load got nothing.
	 */
	private static LinkedList<Map<String, Object>> mListItems; // 存储用户列表的链表
	/**
	 * Holds the number of users in the last refresh response. showtoast reports it and then sets
	 * it back to 0, so a refresh that fails before setting it shows the no-new-users message.
	 */
	private static int newsnum;// 最新数量
	private String weburl;
	private View moreview;// 更多
	private RelativeLayout morebutton;
	private TextView moretext;
	private RelativeLayout loadingLayout;// 正在加载布局
	private Handler handler;
	/**
	 * Guards loadMoreInBackground against overlapping loads. It is set and cleared only on the
	 * main thread, through the handler.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Pixels per dp, used to turn the toast's 50 dp top offset into pixels.
	 */
	private float density;
	private String phpsessidName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlist);
		phpsessidName = getString(R.string.sessid_name);
		// The server base address and session id come from the "login" preferences, with empty
		// strings when they are absent.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_user_info);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		textnull = (TextView) findViewById(R.id.textnull);
		// Footer row that holds the more button and a hidden loading row. It is attached only when
		// the first page has at least 7 users.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		handler = new Handler();
		mlistview = (PullToRefreshListView) this.findViewById(R.id.userlist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		loading_ll = (LinearLayout) findViewById(R.id.loading_ll);
		loding_pic_iv = (ImageView) findViewById(R.id.loding_pic_iv);
		mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView();
		mlistview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Creates a new task for each pull, because an AsyncTask instance can only
						// be executed once.
						new GetDataTask().execute();

					}
				});
		morebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Swaps the button for the loading row, then fetches after 2000 ms on a worker
				// thread. The button comes back whether getMore returns or throws.
				loadingLayout.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						loadMoreInBackground();
					}

				}, 2000);
			}

		});

		// Starts the first load. Its constructor shows the loading animation at once, on the main
		// thread.
		new GetList().execute();
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
	}

	/**
	 * 定义的异步任务，主要用于得到最新用户列表，即下拉刷新任务
	 * */
	private class GetDataTask extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			// The request is a form-encoded POST that carries the session id as a cookie, named by
			// the sessid_name string.
			HttpPost request = new HttpPost(OaUrl + weburl);
			request.setHeader("Cookie", phpsessidName + "=" + Psession);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
			// Refresh asks for users newer than the first entry. With no list there is nothing to
			// compare against, so an empty result is returned without a request.
			if (mListItems == null || mListItems.isEmpty()) {
				return fresh;
			}
			// The first entry is the newest, because refresh results are put at the front of the
			// list.
			String LATEST_ID = (String) mListItems.get(0).get("user_uid");
			param.add(new BasicNameValuePair("ATYPE", "refreshList"));
			param.add(new BasicNameValuePair("A", "getNew"));
			param.add(new BasicNameValuePair("LATEST_ID", LATEST_ID));
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
				request.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(request);
				StringBuilder builder = new StringBuilder();
				// Any status other than 200 leaves fresh empty, so nothing is added.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(httpResponse.getEntity()
									.getContent()));
					String s = buffer.readLine();
					while (s != null) {
						builder.append(s);
						s = buffer.readLine();
					}
					buffer.close();
					JSONArray Array = new JSONArray(builder.toString());
					newsnum = Array.length();
					// Walks the array from its last index down to 0 and adds each user to the
					// front, which keeps the server's order. For [A, B, C] the list grows as [C],
					// then [B, C], then [A, B, C].
					int i = userlist.newsnum - 1;
					while (i + 1 > 0) {
						JSONObject item = Array.getJSONObject(i);
						String user_id = item.getString("user_id");
						String user_uid = item.getString("user_uid");
						String priv_name = item.getString("priv_name");
						String user_name = item.getString("user_name");
						String dept_long_name = item
								.getString("dept_long_name");
						String sex = item.getString("sex");
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("user_id", user_id);
						map.put("user_uid", user_uid);
						map.put("priv_name", priv_name);
						map.put("dept_long_name", dept_long_name);
						map.put("user_name", user_name);
						map.put("sex", sex);
						fresh.addFirst(map);
						i--;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The client is shut down in finally so its connections are released even after a
				// failure.
				httpClient.getConnectionManager().shutdown();
			}
			// Returns only the new users. onPostExecute adds them to the shared list on the main
			// thread and then calls notifyDataSetChanged.
			return fresh;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			if (adapter != null) {
				// Puts the new users at the front, on the main thread. This is skipped when there
				// is no adapter, which happens when the first load found nobody.
				mListItems.addAll(0, result);
				adapter.notifyDataSetChanged();
			}
			mlistview.onRefreshComplete();
			// Shows the count from newsnum and resets it for the next refresh.
			showtoast();
			super.onPostExecute(result);
		}
	}

	/**
	 * 定义的异步任务，主要用于首次加载用户列表
	 * */
	private class GetList extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		private AnimationDrawable animation;

		/**
		 * Runs on the thread that creates the task, here the main thread in onCreate, so the
		 * spinner is visible before the request starts.
		 */
		private GetList() {
			loading_ll.setVisibility(View.VISIBLE);
			animation = (AnimationDrawable) loding_pic_iv.getBackground();
			// Stops a running animation first so that start begins again from the first frame.
			if (animation.isRunning()) {
				animation.stop();
			}
			animation.start();
		}

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			LinkedList<Map<String, Object>> list = null;
			try {
				list = getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null only if getJSONArray throws outside its own catch. onPostExecute treats null
			// the same as an empty list.
			return list;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			super.onPostExecute(result);
			// From here on the adapter reads this list.
			mListItems = result;
			animation.stop();
			loading_ll.setVisibility(View.GONE);
			if (mListItems == null || mListItems.size() == 0) {
				actualListView.setVisibility(View.GONE);
				textnull.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			} else {
				// Fewer than 7 users are shown without the footer and its more button.
				if (mListItems.size() < 7) {
					adapter = new MyListAdapter(userlist.this);
					actualListView.setAdapter(adapter);
				} else {
					// The footer is added before setAdapter, which ListView requires on older
					// platform versions.
					actualListView.addFooterView(moreview);
					actualListView.setFooterDividersEnabled(false);
					adapter = new MyListAdapter(userlist.this);
					actualListView.setAdapter(adapter);
				}
			}
		}
	}

	public LinkedList<Map<String, Object>> getJSONArray(String path)
			throws Exception {
		// Returns an empty list on a non-200 status or on any failure inside the try, because the
		// catch only logs.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost request = new HttpPost(path);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "loadList"));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder builder = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String line = buffer.readLine();
				while (line != null) {
					builder.append(line);
					line = buffer.readLine();
				}
				buffer.close();
				String body = builder.toString();
				JSONArray userArray = new JSONArray(body);
				int length = userArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = userArray.getJSONObject(i);
					System.out
							.println("userlist---------item======" + item);
					String user_avatar = item.getString("user_avatar");
					String user_uid = item.getString("user_uid");
					String priv_name = item.getString("priv_name");
					String user_name = item.getString("user_name");
					String dept_name = item.getString("dept_name");
					String detail_url = item.getString("detail_url");
					String sex = item.getString("sex");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user_avatar", user_avatar);
					map.put("user_uid", user_uid);
					map.put("priv_name", priv_name);
					// The server's dept_name is stored under dept_long_name, the key that getView
					// reads.
					map.put("dept_long_name", dept_name);
					map.put("user_name", user_name);
					map.put("detail_url", detail_url);
					map.put("sex", sex);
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
	 * 获取更多，并刷新列表
	 * 
	 * @param path
	 *            服务器更多数据配置接口路径
	 * @throws Exception
	 */
	public void getMore(String path) throws Exception {
		HttpPost request = new HttpPost(path);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "getMore"));
		// The current list size tells the server where to continue from. With 20 users loaded,
		// CURRITERMS is 20.
		params.add(new BasicNameValuePair("CURRITERMS", String
				.valueOf(mListItems.size())));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder builder = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String line = buffer.readLine();
				while (line != null) {
					builder.append(line);
					line = buffer.readLine();
				}
				buffer.close();
				String body = builder.toString();
				// On NOMOREDATA, the scroll trigger and the footer click are turned off and the
				// footer text is changed, on the main thread. That body is not JSON, so the
				// JSONArray constructor below throws and the catch ends the method without adding
				// rows.
				if (body.equals("NOMOREDATA")) {
					final String all_been_loaded = getString(R.string.all_been_loaded);
					handler.post(new Runnable() {
						@Override
						public void run() {
							actualListView.setOnScrollListener(null);
							morebutton.setOnClickListener(null);
							moretext.setText(all_been_loaded);
							moreview.setFadingEdgeLength(0);
						}
					});
				}

				JSONArray userArray = new JSONArray(body);
				int length = userArray.length();
				final List<Map<String, Object>> more = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < length; i++) {
					JSONObject item = userArray.getJSONObject(i);
					String user_id = item.getString("user_id");
					String user_uid = item.getString("user_uid");
					String priv_name = item.getString("priv_name");
					String user_name = item.getString("user_name");
					String dept_long_name = item.getString("dept_long_name");
					String sex = item.getString("sex");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user_id", user_id);
					map.put("user_uid", user_uid);
					map.put("priv_name", priv_name);
					map.put("dept_long_name", dept_long_name);
					map.put("user_name", user_name);
					map.put("sex", sex);
					more.add(map);
				}
				// Rows are added on the main thread because the adapter reads mListItems there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						mListItems.addAll(more);
						adapter.notifyDataSetChanged();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams and
	 * returns the bytes.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(b)) != -1) {
			bout.write(b, 0, len);
		}
		bout.close();
		inputStream.close();
		return bout.toByteArray();
	}

	private class ClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, android.view.View view,
				int position, long id) {
			// The tag is the ViewHolder set in getView, so the values sent are the ones this row
			// displays.
			holder = (ViewHolder) view.getTag();
			String user_id = holder.textUser_uid.getText().toString();
			String user_uid = holder.textUser_uid.getText().toString();
			String user_name = holder.textName.getText().toString();
			Intent intent = new Intent(userlist.this, userview.class);
			intent.putExtra("q_id", user_id);
			intent.putExtra("user_uid", user_uid);
			intent.putExtra("user_name", user_name);
			startActivity(intent);
		}

	};

	/**
	 * Caches a row's text views so that a recycled row skips findViewById.
	 */
	public final class ViewHolder {
		public TextView textName;
		public TextView textPriv_name;
		public TextView textSex;
		public TextView textDept_name;
		public TextView textUser_id;
		public TextView textUser_uid;
	}

	/**
	 * Reads the static mListItems on every call, so it reflects added rows once
	 * notifyDataSetChanged runs.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates and caches views only for a new row; a recycled row reuses the holder
			// stored in its tag. The outer holder field is overwritten here, while ClickEvent
			// reads the tag instead of that field.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.inflater.inflate(
						R.layout.useritem, null);
				holder.textName = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.textPriv_name = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.textDept_name = (TextView) convertView
						.findViewById(R.id.textView5);
				holder.textUser_id = (TextView) convertView
						.findViewById(R.id.textView3);
				holder.textUser_uid = (TextView) convertView
						.findViewById(R.id.textView6);
				holder.textSex = (TextView) convertView
						.findViewById(R.id.textView7);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String user_id = (String) mListItems.get(position).get("user_id");
			String user_uid = (String) mListItems.get(position).get("user_uid");
			String user_name = (String) mListItems.get(position).get("user_name");
			String sex = (String) mListItems.get(position).get("sex");
			String priv_name = (String) mListItems.get(position).get("priv_name");
			String dept_long_name = (String) mListItems.get(position)
					.get("dept_long_name");
			holder.textName.setText(user_name);
			// Sex is shown wrapped in parentheses after the other fields are set from this
			// position's map.
			holder.textSex.setText("(" + sex + ")");
			holder.textPriv_name.setText(priv_name);
			holder.textDept_name.setText(dept_long_name);
			holder.textUser_id.setText(user_id);
			holder.textUser_uid.setText(user_uid);
			return convertView;
		}
	}

	/**
	 * Shows a custom full-width toast pinned to the top, offset 50 dp down; at density 2.0 that is
	 * 100 px. With newsnum 3, the text is "3" followed by the item_newusercontent string.
	 */
	public void showtoast() {
		View toastRoot = getLayoutInflater().inflate(R.layout.toast,
				null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		if (newsnum == 0) {
			String no_newusercontent = getString(R.string.no_newusercontent);
			tv.setText(no_newusercontent);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		} else {
			String item_newusercontent = getString(R.string.item_newusercontent);
			String strpop = String.valueOf(newsnum) + item_newusercontent;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		}
		// Resets the count so that the next refresh starts from 0.
		newsnum = 0;
	}

	/**
	 * Public with a single View parameter, the form that a layout onClick attribute calls.
	 */
	public void OnBackToMain(View view) {
		userlist.this.finish();
	}

	private int lastVisibleIndex;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible row. With the first row at 10 and 8 rows visible, it is 17.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Having no adapter means the first load found nobody, so there is nothing to extend.
		if (adapter == null) {
			return;
		}
		int itemsLastIndex = adapter.getCount();
		// Fires when the last visible position equals the item count, one past the last data row;
		// with 20 users that is position 20. It is checked on every scroll state change, not only
		// when scrolling stops.
		if (lastVisibleIndex == itemsLastIndex) {
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
			// Runs the same delayed load as the more button. loadMoreInBackground drops the call
			// if a load is already running.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadMoreInBackground();
				}

			}, 2000);
		}
	}

	/** Fetches the next page on a worker thread, then restores the more button on the UI thread. */
	private void loadMoreInBackground() {
		// One page at a time: a second load would send the same CURRITERMS and add its rows twice.
		if (isLoadingMore) return;
		isLoadingMore = true;
		// The network call runs off the main thread, while getMore sends its UI changes back
		// through handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getMore(OaUrl + weburl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posted even when getMore throws, so the flag is cleared and the more button
				// comes back.
				handler.post(new Runnable() {
					@Override
					public void run() {
						isLoadingMore = false;
						morebutton.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
}
