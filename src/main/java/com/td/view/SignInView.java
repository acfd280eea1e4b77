/*
 * Shows a sign-in screen and posts a sign-in request for a meeting. onCreate fills in the weekday,
 * the user name and a start time, starts a thread that pushes the current time to the UI Handler
 * once a second, and begins a location request whose first fix fills two text fields and stores
 * lat and lon. onDestroy interrupts the clock thread. ensureSignIn posts meeting_id with the
 * session cookie on a worker thread and passes the body to showSignInResult on the UI thread
 * through the same Handler. showOnMap sends the stored coordinates to MyBaiduMap.
 */
package com.td.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.baidu.location.BDLocation;
import com.td.lib.BaseActivity;
import com.td.lib.DialogUtils;
import com.td.lib.MyBaiduMap;
import com.td.lib.MyLocationListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInView extends BaseActivity {

	/**
	 * Static, so the static loadImageFromUrl can send the cookie; each onCreate overwrites it and
	 * phpsessidName.
	 */
	private static String Psession;
	private static String phpsessidName;

	private Button ensureButton; // 确定签到按钮
	private LinearLayout signTimeLayout; // 签到时间布局

	private TextView weekText, // 星期文本
			timeText, // 时间文本
			meetingNameText, // 会议名称
			meetingTimeText, // 会议时间
			signUserText, // 签到人
			signTimeText; // 签到时间

	private LinearLayout linearlayout;
	private ImageView imageAvatar;

	private String OaUrl, weburl,userName;

	private SharedPreferences Shared;
	
	private Handler handler;
	
	private Thread thread;
	
	/**
	 * meeting_id is set only by getJSONObject and is what ensureSignIn sends as the meeting to
	 * sign in to.
	 */
	private String meeting_id,sign_time,userUid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signinview);

		getString(R.string.avatars);
		phpsessidName = getString(R.string.sessid_name);
		weburl = "/mobile/meeting/createsign";

		// 获得参数
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		userName = Shared.getString("User_name", "");
		userUid = Shared.getString("UID", "");
		// Computed once in onCreate, so this label keeps the moment the screen opened while the
		// clock keeps running.
		sign_time = getTimeNow();
		
		weekText = (TextView) findViewById(R.id.weekText);
		timeText = (TextView) findViewById(R.id.timeText);
		meetingNameText = (TextView) findViewById(R.id.meetingNameText);
		meetingTimeText = (TextView) findViewById(R.id.meetingTimeText);
		signUserText = (TextView) findViewById(R.id.signUserText);
		signTimeLayout = (LinearLayout) findViewById(R.id.signTimeLayout);
		signTimeText = (TextView) findViewById(R.id.signTimeText);
		ensureButton = (Button) findViewById(R.id.ensure_button);

		signUserText.setText(userName);
		signTimeText.setText(sign_time);
		
		linearlayout = (LinearLayout) findViewById(R.id.linearLayout1);
		imageAvatar = (ImageView) findViewById(R.id.imageAvatar);

		// Created on the UI thread, so handleMessage and posted Runnables run there; only what 100
		// is handled, and its obj is the formatted time.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				if (msg.what == 100) {
					timeText.setText((CharSequence) msg.obj);
				}
			}
			
		};

		// EEEE gives the full weekday name in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
		String week = sdf.format(new Date());
		weekText.setText(week);
		
		// 每秒刷新一次时间，被中断时结束
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while(true){
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
						String str = sdf.format(new Date());
						handler.sendMessage(handler.obtainMessage(100,str));
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		});
		thread.start();
		
		//百度地图定位
		final MyLocationListener myLocationListener = new MyLocationListener(getApplicationContext());
		myLocationListener
				.setLocationSuccessListener(new MyLocationListener.LocationSuccessListener() {

					@Override
					public void getLocation(BDLocation location, String addr) {
						// The meeting name and time fields show the address and fix time of the
						// first location.
						meetingNameText.setText(location.getAddrStr());
						meetingTimeText.setText(location.getTime());
						lat = location.getLatitude();
						lon = location.getLongitude();
						
						// Stops after the first fix, so lat and lon hold that single reading.
						myLocationListener.stopGetLocation();
					}
				});

		// 开始定位
		myLocationListener.startGetLocation();
		
	}
	
	@Override
	public void onDestroy() {
		thread.interrupt();
		super.onDestroy();
	}

	/**
	 * Stay 0.0 until the first fix, and showOnMap sends whatever is stored at the time it is
	 * called.
	 */
	private double lat = 0.0;
	private double lon = 0.0;

	/**
	 * 将json格式字符转换成JSONObject，并解析。
	 * 
	 * @param result
	 *            json格式字符
	 */
	private void getJSONObject(String result) {
		try {
			// Keys are read in order, so a missing "meeting_time" leaves the name already set and
			// meeting_id unchanged.
			JSONObject jsonObject = new JSONObject(result);

			String meeting_name = jsonObject.getString("meeting_name");
			meetingNameText.setText(meeting_name);

			String meeting_time = jsonObject.getString("meeting_time");
			meetingTimeText.setText(meeting_time);
			
			meeting_id = jsonObject.getString("meeting_id");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String getTimeNow(){
		Time time = new Time();
		time.setToNow();
		
		int year = time.year; //年
		// Time.month counts from 0, so the +1 gives the calendar month.
		int month= time.month+1; //从0开始
		int day = time.monthDay;
		int minute = time.minute;
		int hour = time.hour;
		int sec =time.second;
		// Fields are not zero-padded and use full-width colons, so 9 h 5 min 3 s becomes "9：5：3".
		return year+"-"+month+"-"+day+" "+hour+"："+minute+"："+sec;
	}

	/**
	 * 从url获取drawable
	 * 
	 * @param url
	 * @return
	 */
	public static Drawable loadImageFromUrl(String url) {
		// Returns null when the connection fails or no stream is obtained; the connection is
		// closed after decoding in every case.
		System.out.println("loadImageFromUrl------url===="+url);
		InputStream in=null;
		HttpURLConnection conn=null;
		try {
			URL mUrl =new URL(url);   
			conn =(HttpURLConnection) mUrl.openConnection();
	        conn.setRequestProperty("Cookie", phpsessidName + "=" + Psession);
	        conn.setDoInput(true);   
	        conn.connect();   
			
			 in =conn.getInputStream();
			 
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Drawable d =null;
		if (in != null) {
			d =Drawable.createFromStream(in, "src");
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			conn.disconnect();
		}
		
		return d;
	}

	// =========================跳转函数======================================
	public void OnBack(View view) {
		finish();
	}

	/**
	 * 确认签到函数
	 * 
	 * @param view
	 */
	public void ensureSignIn(View view) {
		// The request runs on a background thread and the result is shown on the UI thread. A
		// non-200 status leaves result "", which fails to parse and shows the conversion dialog.
		new Thread(new Runnable() {
			@Override
			public void run() {
		String result = "";
		// Created outside the try so the finally block can always shut it down.
		HttpClient httpClient = new DefaultHttpClient();
		try {
			
			HttpPost httpPost = new HttpPost(OaUrl+weburl);
			
			httpPost.setHeader("Cookie", phpsessidName + "=" + Psession);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("meeting_id", meeting_id));

			// No charset is given, so HttpClient encodes the form with its default, ISO-8859-1.
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			
			HttpResponse response = httpClient.execute(httpPost);
			
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			
			System.out.println("HttpRequest--putRequest()--result=-="+result);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Copied into a final local so the anonymous Runnable below can read it.
		final String response = result;
		// The Handler was created on the UI thread, so showSignInResult can update views safely
		// from this post.
		handler.post(new Runnable() {
			@Override
			public void run() {
				showSignInResult(response);
			}
		});
			}
		}).start();
	}

	private void showSignInResult(String result) {
		
		try {
			JSONObject resultJson = new JSONObject(result);
			// "OK" and "EXIST" both show the returned sign time; "FALSE" shows a failure dialog;
			// any other code shows the raw body for debugging.
			String code = resultJson.getString("code");
			if(code.equals("OK")){
				Toast.makeText(this,"签到成功！", Toast.LENGTH_SHORT).show();
				// If "sign_time" is missing, the toast has already shown before the JSONException
				// leads to the conversion dialog.
				String time = resultJson.getString("sign_time");
				signTimeLayout.setVisibility(View.VISIBLE);
				signTimeText.setText(time);
				ensureButton.setText("签到成功");
			}else if(code.equals("EXIST")){
				DialogUtils.showDialog(SignInView.this,"提示","您已签到，无需再次签到。");
				String time = resultJson.getString("sign_time");
				signTimeLayout.setVisibility(View.VISIBLE);
				signTimeText.setText(time);
				ensureButton.setText("已签到");
			}else if(code.equals("FALSE")){
				DialogUtils.showDialog(SignInView.this,"提示","签到失败！");
			}else{
				DialogUtils.showDialog(SignInView.this,"调试信息",result);
			}
			
		} catch (JSONException e) {
			DialogUtils.showDialog(SignInView.this,"无法转换为JSON",result);
		}
		
	}
	
	public void showOnMap(View v){
		Intent intent = new Intent(SignInView.this, MyBaiduMap.class);
		intent.putExtra("isShowLocation", true);
		intent.putExtra("latitude", lat);
		// The receiver must read the key names as spelled here, including "lontitude".
		intent.putExtra("lontitude", lon);
		startActivity(intent);
	}
}
