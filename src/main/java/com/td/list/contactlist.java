/*
 * Shows the contacts that match a name and department passed in by the starting Intent. onCreate
 * reads the server address and session id from the "login" preferences, starts a loading animation
 * and runs Getlist. Getlist posts the query in the background through getJSONArray and stores the
 * parsed rows in the static mListItems. Back on the UI thread, it hides the loading layout and
 * shows either the empty-text view or a list whose MyListAdapter reads the same mListItems.
 * Tapping a row reads the row's hidden id from its ViewHolder and opens contactview with it as
 * "q_id".
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.view.contactview;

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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通讯录人员列表页面
 */
public class contactlist extends BaseActivity {

	/**
	 * Read only in onCreate, for the server address and the session id.
	 */
	private SharedPreferences Shared;//Preferences文件类

	/**
	 * Shared by getView and onItemClick, and each of them overwrites it, so it only reflects the
	 * last row handled.
	 */
	private ViewHolder holder = null;
	/**
	 * Static, so it is shared by every instance of this screen. Getlist assigns it, and the
	 * adapter reads it for both row count and row data.
	 */
	private static LinkedList<Map<String, Object>> mListItems; //接收通讯录数据

	private MyListAdapter adapter;
	private LinearLayout   layout;
	private ImageView   loadinggif;
	private AnimationDrawable anim;
	private ListView   mlistview;
	private TextView       textnull;

	/**
	 * The request URL is OaUrl followed directly by weburl, with no separator added.
	 */
	private  String OaUrl;//服务器地址
	private  String weburl;//php地址
	
	//session
	private String Psession;
	/**
	 * Cookie name, paired with Psession in the Cookie header of each request.
	 */
	private static String phpsessidName;

	private String strName;//查询的人员姓名
	private String strDept;//查询的部门名称
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactlist);

		//获取SESSIONID常量名
		phpsessidName = getString(R.string.sessid_name);
		//获取Preferences
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		//获取PHP地址
		weburl = getString(R.string.url_contact);
		//获取服务器地址
		OaUrl = Shared.getString("OaUrl", "");
		//获取SessionId
		Psession = Shared.getString("Psession", "");
		//获取窗体中控件
		layout = (LinearLayout)findViewById(R.id.linearLayout1);
		loadinggif = (ImageView)findViewById(R.id.imageView2);
		textnull = (TextView)findViewById(R.id.textnull);
		mlistview = (ListView)findViewById(R.id.contactlist);

		//获取传入的查询条件
		Intent intent = getIntent();
		// Either extra is null if the caller did not set it, and is sent as is in the form
		// parameters.
		strName= intent.getStringExtra("strName");
		strDept = intent.getStringExtra("strDept");

		//监听ListView的子项事件
        mlistview.setOnItemClickListener(new ClickEvent());

		//显示载入动画
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		// The ImageView background must be an AnimationDrawable or this cast throws. Calling stop
		// before start restarts the frames from the first one.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();

		// Must run after the fields above are set, because the background task reads OaUrl,
		// weburl, Psession, strName and strDept.
		new Getlist().execute();
	}
	//ListView内部子项事件响应
	private class ClickEvent implements OnItemClickListener
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tag was set in getView, so every row here carries a ViewHolder.
			holder = (ViewHolder) view.getTag();
			//获取子项中的ID
			String strID = (String)holder.textQid.getText();
			//跳转
			Intent intent = new Intent(contactlist.this,contactview.class);
		    intent.putExtra("q_id",strID);
			startActivity(intent);
		}
    }

	//获取数据
	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>>{

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			//执行getJSONArray方法
			try {
				// If this throws, the field keeps whatever value it held before.
				mListItems = getJSONArray(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}

		@Override
		protected void onPostExecute(
				LinkedList<Map<String, Object>> result) {
			//取消动画
            anim.stop();
			layout.setVisibility(android.view.View.GONE);
			try{
				// Checks the field, not result. getJSONArray turns a non-200 status or a failed
				// request into an empty list, which shows textnull instead of the list.
				if(mListItems.size() == 0){
					mlistview.setVisibility(android.view.View.GONE);
					textnull.setVisibility(android.view.View.VISIBLE);
				}else{
					//把adapter设置到listview
					adapter = new MyListAdapter(getApplicationContext());
					// The adapter is built only when there are rows, and it is built with the
					// application context.
					mlistview.setAdapter(adapter);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Caches the five TextViews of one contactitem row, so a recycled row skips findViewById.
	 */
	public final class ViewHolder {
		public TextView textSex;
		public TextView textDept_name;
		/**
		 * Holds q_id in a view, so onItemClick can read the id back from a tapped row.
		 */
		public TextView textQid;

		public TextView textPsn_name;
		public TextView textGroup_name;

	}

	//MyListAdapter
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public MyListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		//ListView item的ID
		@Override
		public long getItemId(int position) {
			return position;
		}
		//ListView item数据
		@Override
		public Object getItem(int position) {
			return mListItems.get(position);
		}
		//ListView item数量
		@Override
		public int getCount() {
			return mListItems.size();
		}
		//更新ViewHolder
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates and tags a new row only when nothing is recycled; otherwise it reuses the
			// holder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.contactitem, null);
				holder.textGroup_name=(TextView)convertView.findViewById(R.id.textView1);
				holder.textPsn_name=(TextView)convertView.findViewById(R.id.textView2);
				holder.textSex=(TextView)convertView.findViewById(R.id.textView4);
				holder.textDept_name=(TextView)convertView.findViewById(R.id.textView5);

				holder.textQid=(TextView)convertView.findViewById(R.id.textView3);

			//    将设置好的布局Item保存到ViewHolder的对象中
				convertView.setTag(holder);
			} else {
//		从holder中获取已保存的布局
				  holder = (ViewHolder) convertView.getTag();
			}
			// These casts hold because getJSONArray stores only String values under these five
			// keys.
			String qid = (String)mListItems.get(position).get("q_id");
			String psn_name = (String)mListItems.get(position).get("psn_name");
			String sex = (String)mListItems.get(position).get("sex");
			String group = (String)mListItems.get(position).get("group_name");
			String dept=(String)mListItems.get(position).get("dept_name");

			holder. textPsn_name.setText(psn_name);
			// A sex of "F" shows as "(F)", and a group "A" shows as "[A]".
			holder. textSex.setText("("+sex+")");
			holder. textDept_name.setText(dept);
			holder. textQid.setText(qid);
			holder.textGroup_name.setText("["+group+"]");
			return convertView;
		}

	}


	// 获得List
	public LinkedList<Map<String, Object>> getJSONArray(String path) throws Exception{
		// Returned even after a failure, so it may be empty or partial. For example, if item 2 of
		// 5 lacks a key, getString throws and only items 0 and 1 are kept.
		LinkedList<Map<String, Object>> getlist = new LinkedList<Map<String, Object>>();

		HttpPost ContentRequest = new HttpPost(path);
		//设置传送的session
		ContentRequest.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sends the action name plus both query terms, encoded as UTF-8 at the next step.
		params.add(new BasicNameValuePair("ATYPE", "getPsnList"));
		params.add(new BasicNameValuePair("PSN_NAME", strName));
		params.add(new BasicNameValuePair("DEPT_NAME", strDept));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			ContentRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(ContentRequest);
			StringBuilder builder = new StringBuilder();
			// Only a 200 response is parsed; any other status returns the empty list.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				//获得返回的数据
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				// Lines are joined without newlines, which leaves a JSON body's meaning unchanged.
				String s = buffer.readLine();
				//进行数据拼合
				while (s != null) {
					builder.append(s);
					s = buffer.readLine();
				}
				buffer.close();
				//对拼合好的数据进行解析
				String result = builder.toString();

				// The body must be a top-level JSON array of objects, each holding all five keys.
				JSONArray contactArray = new JSONArray(result);
				int len = contactArray.length();
				for(int i = 0; i < len; i++){
					JSONObject item = contactArray.getJSONObject(i);
					String putQ_id= item.getString("q_id");
					String putGroup_name= item.getString("group_name");
					String putPsn_name = item.getString("psn_name");
					String putDept_name = item.getString("dept_name");
					String putSex= item.getString("sex");

					Map<String, Object> map = new HashMap<String,Object>();
					map.put("q_id", putQ_id);
					map.put("group_name",putGroup_name);
					map.put("psn_name",putPsn_name);
					map.put("dept_name",putDept_name);
					map.put("sex",putSex);
					//   保存到getlist
					getlist.add(map);
				}}
		} catch (Exception e) {
			// Swallows request and parse errors, so only the HttpPost construction, which sits
			// outside this try, can reach the caller's catch.
			e.printStackTrace();
		} finally {
			// Runs in every case and releases the one-off client's connections.
			httpClient.getConnectionManager().shutdown();
		}
		return getlist;
	}


	// 把读到的缓存数据以二进制数组的形式返回
	public static byte[] readStream(InputStream in) throws Exception {
		// Copies the stream 1024 bytes at a time until read returns -1, then closes both streams,
		// including the caller's.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = in.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		in.close();
		return bout.toByteArray();
	}

	//返回上一页
	public void OnBackToMain(View view) {
		// Public with a single View parameter, the signature a layout onClick attribute needs.
		// finish returns to the previous screen.
		finish();
	}
}
