/*
 * Loads one user's out-and-sign records for a chosen year, month or day from the server and shows
 * them in a pull-to-refresh list. onCreate reads the session, base URL and user id from the
 * "login" preferences and the date, look_type and usertype from the intent, then starts Getlist.
 * Every request goes through getData, which posts a form on a background thread and returns the
 * body or "". toJson then turns that JSON array into OutRecordInfo rows on the UI thread:
 * "loadList" replaces the list and "getMore" appends to it. MoreTask, GetDataTask and Getlist
 * differ only in the action and time they send. Tapping a row opens OutRecordDetail with that
 * record's detail URL.
 */
package com.td.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshListView;
import com.td.model.OutRecordInfo;
import com.td.ui.adapter.Out_RecordAdapter2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//继承了BaseActivity。
public class ScearchExractResult  extends BaseActivity
{
	private ListView actualListView; 
	private PullToRefreshListView mlistview;
	private float density;
	private Button imageButton1;
	private int lastVisibleIndex;
	private LinearLayout layout;
	private LinearLayout nodata_layout;
	private ImageView loadinggif,mTopImageView;
	private RelativeLayout morebutton,loadingLayout;
	private TextView title,moretext,textnull; // 标题、已全部加载文本、无数据提示
	private AnimationDrawable anim;

	/**
	 * Path read from a string resource; every request posts to OaUrl followed by this path.
	 */
	private String weburl;
	/**
	 * Cookie name paired with Psession in the header getData sends, giving "GOASESSID=<session>".
	 */
	private static String phpsessidName = "GOASESSID";
	/**
	 * time_str is year-month-day joined with "-" exactly as the intent passed them, with no
	 * padding added here; id is read only when UserType is not "me".
	 */
	private String Psession, Uid, OaUrl,UserType,time_str,day_str,month_str,year_str,look_type,id;
	private SharedPreferences Shared;
	private HttpRequest httprequest;
	private View moreview;  // 更多栏所在 View	
	private Handler handler;
	/**
	 * Static, so the count is shared by every instance of this screen; showtoast reads it and
	 * resets it to 0.
	 */
	private static int newsnum;
	private Out_RecordAdapter2 adapter;
	/**
	 * Each instance of this screen holds its own list; the adapter is built on this same
	 * list, and toJson changes it in place.
	 */
	private List<OutRecordInfo> list_Records;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emaillist);

		// 获得基础数据
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		// Missing preference keys give "", so requests then go to the bare resource path with an
		// empty session cookie.
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");

		weburl = getString(R.string.out_sign_list_time); // 获得要请求的URL地址
		
		Intent intent=getIntent();
		look_type=intent.getStringExtra("look_type");
		year_str=intent.getStringExtra("year");
		month_str=intent.getStringExtra("month");
		day_str=intent.getStringExtra("day");
		UserType=intent.getStringExtra("usertype");
		
		imageButton1 = ((Button) findViewById(R.id.imageButton1));
		imageButton1.setVisibility(View.GONE);

		// Callers must pass a "usertype" extra, since a null value throws here; any value other
		// than "me" also reads "id", which getData then adds to every request.
		if(!UserType.equals("me")){
			id=intent.getStringExtra("id");
		}
		
		// 定义list
		list_Records = new ArrayList<OutRecordInfo>();
		adapter = new Out_RecordAdapter2(list_Records, getApplicationContext());
		
		title=(TextView) findViewById(R.id.textView1);
		title.setText(year_str+"年"+month_str+"月"+day_str+"日");
		time_str=year_str+"-"+month_str+"-"+day_str;

		// 获得界面相应控件
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout)findViewById(R.id.nodata_layout);

		// 初始化更多按钮界面
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		textnull = (TextView)findViewById(R.id.textnull);
		textnull.setText("暂无数据");
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2); // 更多按钮
		loadingLayout = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout1); // 正在加载中
		moretext = (TextView) moreview.findViewById(R.id.textView1); // 已全部加载完毕

		
		mlistview=(PullToRefreshListView) findViewById(R.id.emaillist);
		mTopImageView=(ImageView) findViewById(R.id.btn_backtotop);
		// 实例化http请求数据对象
		httprequest = new HttpRequest();
		anim = new AnimationDrawable();
		
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler(); //订阅分线程的消息处理类 


		// 设置返回顶部按钮
		mlistview.setBackToTopView(mTopImageView);
		
		// 定义actualListView
		actualListView = mlistview.getRefreshableView(); 
		
		// 为ListView绑定点击事件 
		actualListView.setOnItemClickListener(new ClickEvent()); 
		actualListView.setAdapter(adapter);

		// 启动正在加载的动画
		// The background of imageView2 must be an AnimationDrawable or this cast throws; it
		// replaces the empty one created earlier. Calling stop before start restarts the animation
		// from its first frame.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop(); 
		anim.start();
		// 下载list内容
		new Getlist().execute(); 

		// 获得屏幕密度
		DisplayMetrics metric = new DisplayMetrics();
		// Used only by showtoast to place the toast 50 dp below the top of the screen.
		density = getResources().getDisplayMetrics().density;

		// 开启了点击事件
		actualListView.setOnItemClickListener(new ClickEvent());
		
		// 设置多选模式
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		 
	}

	/**
	 * Fetches the next page and appends it to the list, hiding the more button and showing the
	 * loading row while the request runs.
	 */
	class MoreTask extends AsyncTask<Void, Void, String> {

		// 预先启动
		protected void onPreExecute() {
			super.onPreExecute();
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		}

		// 转入后台运行
		@Override
		protected String doInBackground(Void... params) {
			// The offset sent as CURRITERMS is the list size read on the background thread; with
			// 20 rows loaded it sends "20", so the server returns rows after those 20.
			return getData(OaUrl + weburl, "getMore", look_type,time_str, String.valueOf(list_Records.size()));
		}

		// 完成后现在前台
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// A failed request returns "", new JSONArray("") throws, and the list stays as it was
			// because "getMore" never clears it.
			try {
				toJson(result, "getMore");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Restores the more button whether or not parsing succeeded, so the user can retry.
			morebutton.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	}

	// 事件类
	private class ClickEvent implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long rowId)
		{
				// Positions at or past the end of the data, such as the footer row, have no record
				// and are ignored.
				if (position >= list_Records.size()) {
					return;
				}
				Intent intent= new Intent(ScearchExractResult.this,OutRecordDetail.class);
				intent.putExtra("detail_url", list_Records.get(position).getDetail_url());
				startActivity(intent);
		}
	}

	// 获得list内容
	private class Getlist extends AsyncTask<Void, Void, String>
	{

		@Override
		protected String doInBackground(Void... params)
		{
			// 设置参数
			String result = null;
			try
			{
				result = getData(OaUrl + weburl, "loadList", look_type,time_str, "");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// 隐藏正在加载的动画
			anim.stop();
			layout.setVisibility(View.GONE);

			try {
				// toJson clears the list before parsing, so a failed or non-200 request leaves it
				// empty and the no-data branch below runs.
				toJson(result, "loadList");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// 判断是否显示更多按钮
			try
			{
				// 插入更多按钮
				if (list_Records.size() == 0)
				{
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				}
				else if (list_Records.size() >= 7)
				{
					actualListView.addFooterView(moreview);
					actualListView.setFooterDividersEnabled(false);
					actualListView.setAdapter(adapter); // older ListViews show a footer added later only once the adapter is set again
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 将JSONArray的内容解析进数组变量list_Records中，并通知数组已更改adapter。
	 * 
	 * @param result
	 *            JSONArray字符串格式
	 * @param type
	 *            为loadList时先清空列表
	 * @throws JSONException
	 */
	private void toJson(String result, String type) throws JSONException {
		// Clearing happens before parsing, so a reply that is not a JSON array leaves a "loadList"
		// call with an empty list.
		if (type.equals("loadList"))
			list_Records.clear();

		JSONArray jsonArray = new JSONArray(result);

		for (int i = 0; i < jsonArray.length(); i++) {
			OutRecordInfo record = new OutRecordInfo();
			JSONObject jsonObj = jsonArray.getJSONObject(i);

			// Each getString throws if its key is missing, which stops the loop; records added
			// before the bad element stay in the list.
			record.setId(jsonObj.getString("id"));
			record.setArrive_address(jsonObj.getString("arrive_address"));
			record.setArrive_latitude(jsonObj.getString("arrive_latitude"));
			record.setArrive_longitude(jsonObj.getString("arrive_longitude"));
			record.setArrive_time(jsonObj.getString("arrive_time"));
			record.setCreate_time(jsonObj.getString("create_time"));
			record.setDetail_url(jsonObj.getString("detail_url"));
			record.setLeave_address(jsonObj.getString("leave_address"));
			record.setLeave_latitude(jsonObj.getString("leave_latitude"));
			record.setLeave_longitude(jsonObj.getString("leave_longitude"));
			record.setLeave_time(jsonObj.getString("leave_time"));
			record.setTitle(jsonObj.getString("title"));

			list_Records.add(record);
		}

		// The adapter wraps list_Records itself, so this notify is what makes the ListView redraw
		// the new rows.
		adapter.notifyDataSetChanged();
	}

	
	/**
	 * Runs a full reload through GetDataTask, which replaces the current rows rather than
	 * appending.
	 */
	public void listViewRefresh()
	{
	    new GetDataTask().execute();
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		
	    @Override
	    protected String doInBackground(Void... params) {
	    	try {  	    		
	    		// A month view sends "year-month" and a year view sends the year alone. Any other
	    		// look_type sends the same time as the first load.
	    		if(look_type.equals("month")){
	    			return getData(OaUrl+weburl, "loadList", look_type,year_str+"-"+month_str, "");	    			
	    		}else if(look_type.equals("year")){
	    			return getData(OaUrl+weburl, "loadList", look_type,year_str, "");	    			
	    		}else{
	    			return getData(OaUrl+weburl, "loadList", look_type,time_str, "");
	    		}	    		
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when a branch above throws, such as on a null look_type; "OK" is not a
			// JSON array, so toJson clears the list and then throws.
			return "OK";
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	try {
				toJson(result, "loadList");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	adapter.notifyDataSetChanged();
	    	// Runs even after a failed parse, so the pull-to-refresh header always returns to its
	    	// idle state.
	    	mlistview.onRefreshComplete();	
	    	super.onPostExecute(result);
	    }
	}

	
	/****
	 * 向服务器请求列表数据
	 * @param path
	 * @return
	 */
	private String getData(String path,String type,String look_type,String time,String parameter)
	{
		// Returned unchanged on a non-200 status or any exception, so callers see "" rather than
		// null on failure.
		String result = "";
		HttpClient httpClient = null;
		HttpPost ContentRequest = new HttpPost(path);

		List<NameValuePair> param = new ArrayList<NameValuePair>();

		ContentRequest.addHeader("Cookie", phpsessidName + "=" + Psession);
		
		// "A" carries the action name, "loadList" or "getMore", and "type" carries look_type.
		param.add(new BasicNameValuePair("A", type));
		param.add(new BasicNameValuePair("time", time));
		param.add(new BasicNameValuePair("type", look_type));
		
		// The offset is sent only for "getMore"; a "loadList" request asks for the first page.
		if (type.equals("getMore")) {
			param.add(new BasicNameValuePair("CURRITERMS", parameter));
		}
		
		if(!UserType.equals("me")){
			param.add(new BasicNameValuePair("id", id));
		}

		try
		{
			HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8"); // 使用UrlEncodedFormEntity来发送Post参数
			ContentRequest.setEntity(entity);

			httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(ContentRequest); // 获取到返回状态
			StringBuilder str = new StringBuilder();

			if (httpResponse.getStatusLine().getStatusCode() == 200) // 判断HTTP连接是否正常
			{
				// InputStreamReader uses the platform default charset, and readLine drops line
				// breaks, so a multi-line body comes back as a single line.
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				for (String s = buffer.readLine(); s != null; s = buffer.readLine())
				{
					str.append(s);
				}
				buffer.close();
				result = str.toString();
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (httpClient != null)
			{
				// Closes the client's connections on every path, including after exceptions,
				// because a new client is made on each call.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	public void getMore(String path) throws Exception
	{
		// Sends the current list size as the offset through HttpRequest, with "email" as the type
		// argument.
		String result = httprequest.getDataMore(path, Psession, "email", String.valueOf(list_Records.size()));
		// Matches only a reply that is exactly the JSON string literal NOMOREDATA, quotes
		// included; it switches the footer to the all-loaded text and detaches the scroll and
		// click listeners.
		if (result.equals("\"NOMOREDATA\""))
		{
			actualListView.setOnScrollListener(null);
			moreview.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}
		JSONArray jsonArray = new JSONArray(result);
		final int len = jsonArray.length();

		for (int i = 0; i < len; i++)
		{
		}
		adapter.notifyDataSetChanged();
	}

	// =======================工具函数===========================

	// 将InputStream转换成bytes的函数
	public static byte[] readStream(InputStream inputStream) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1)
		{
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();
		return bout.toByteArray();
	}

	public void showtoast()
	{
		View outerView = getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(outerView);
		TextView tv = (TextView) outerView.findViewById(R.id.toastinfo);
		String strpop = null;
		// A count of zero shows the no_check text; otherwise the count is followed by the
		// item_newemail suffix, so 3 becomes "3" plus that text.
		if (newsnum == 0)
		{
			String no_newemail = getString(R.string.no_check);
			tv.setText(no_newemail);
			tv.setTextColor(Color.WHITE);
			// 50 dp converted to pixels with the screen density, so a density of 2.0 gives an
			// offset of 100 px.
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		}
		else
		{
			String item_newemail = getString(R.string.item_newemail);
			strpop = String.valueOf(newsnum) + item_newemail;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
			toast.show();
		}
		// Reset after showing, so the next call reports zero unless the count is set again.
		newsnum = 0;
	}

	public void OnBackToMain(View v)
	{
		finish();
	}

	// 重新获得焦点
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	public final class ViewHolder
	{
		public TextView q_idText;
		public TextView send_timeText;
		public TextView subjectText; 
		public TextView subject_colorText;
		public TextView importantText;
		public TextView from_nameText;
		public TextView click_count;
		public ImageView attachView; 
	}

	public void itemClickEvent(View v, int position)
	{

	}
}
