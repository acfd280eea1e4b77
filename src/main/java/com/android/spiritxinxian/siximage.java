package com.android.spiritxinxian;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalrofen.Illegalparking.IllegalParkingList;
import com.zalrofen.accidentreatment.accidentTableList;
import com.zalrofen.gis.Footprint;
import com.td.lib.AppAdapter;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.MySDcardFile;
import com.td.lib.PageControlView;
import com.td.lib.PreferenceHelper;
import com.td.lib.ScrollLayout;
import com.td.lib.ScrollLayout.OnScreenChangeListenerDataLoad;
import com.td.list.DiscussAreaList;
import com.td.list.LeaderSchedule;
import com.td.list.PeriodicalList;
import com.td.list.calendarlist;
import com.td.list.collectlist;
import com.td.list.contactsearch;
import com.td.list.diarylist;
import com.td.list.documentTable;
import com.td.list.emailTable;
import com.td.list.filelist;
import com.td.list.hrlist;
import com.td.list.meetinglist;
import com.td.list.myAppList;
import com.td.list.myAppList.AppInfo;
import com.td.list.newslist;
import com.td.list.notifylist;
import com.td.list.supervisionlist;
import com.td.list.timelinelist;
import com.td.list.workflowTable;
import com.td.view.MotivateCheck;
import com.td.view.MyWebView;
import com.td.view.SignInView;
import com.td.view.downloadprogress;
import com.td.view.weatherview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class siximage extends BaseActivity {

	private static final int FILE_DOWNLOAD_CODE = 101;

	private static final float APP_PAGE_SIZE = 16.0f;
	private String OaUrl;
	private String Psession;
	private String user_app_list;
	private String app_title;
	private String login_func_str;
	private static String phpsessidName;
	private SharedPreferences Shared;
	private String last_update;
	private String CheckNewUrl;
	private String UID;
	private String secure_key;
	private String components;



	private String[] gridtext;

	private HttpRequest httpRequest;
	private MySDcardFile mySDcardFile;
	private ArrayList<myAppList.AppInfo> userAppList;
	private ArrayList<myAppList.AppInfo> mAppList;
	private ArrayList<myAppList.AppInfo> webAppList;
	private int lstImageItemInitialSize;

	private Bitmap addAppIcon;

	public int n = 0;

	private int intemail = 99;
	private int intnotify = 99;
	private int intnews = 99;
	private int intworkflow = 99;
	private int intcalendar = 99;
	private int intdocument = 99;

	private TextView title;

	private static final int EXIT_DIALOG = 1;
	private static final int ADD_OTHER_APP = 2;

	private LocationClient mLocClient;
	private TextView mTv = null;
	private Vibrator mVibrator = null;

	private Boolean isAppListChanged = false;


	private Integer[] mThumbIds;

	// 适配器列表
	private ArrayList<AppAdapter> myAdapterList;
	private ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();

	// apps布局
	private ScrollLayout mScrollLayout;
	private PageControlView pageControl;

	// 数据加载
	private DataLoading dataLoad;
	public MyHandler myHandler;

	// 图标
	private Integer[] defaultThemeIcons = { R.drawable.btnemail_red,
			R.drawable.btnnotify_red,
			R.drawable.btnworkflow_red, R.drawable.btnnews_red,
			R.drawable.btncalendar_red,
			R.drawable.btndiary_red, R.drawable.btnpersonal_file_red,
			R.drawable.btnaddress_red,
			R.drawable.btnweather_red, R.drawable.btnuser_red,
			R.drawable.btndocument_red, R.drawable.btntimeline_red,
			R.drawable.btnsupervise_red, R.drawable.btnscanning_red, R.drawable.information_submitted_red,
			R.drawable.btnmeeting_red, R.drawable.btnmeeting_red};
	private Integer[] blackThemeIcons = { R.drawable.btnemail_phy,
			R.drawable.btnnotify_phy,
			R.drawable.btnworkflow_phy, R.drawable.btnnews_phy,
			R.drawable.btncalendar_phy,
			R.drawable.btndiary_phy, R.drawable.btnpersonal_file_phy,
			R.drawable.btnaddress_phy,
			R.drawable.btnweather_phy, R.drawable.btnuser_phy,
			R.drawable.btndocument_phy, R.drawable.btntimeline_phy,
			R.drawable.btnsupervise_phy, R.drawable.btnscanning,  R.drawable.btnemail_phy,  R.drawable.btnmeeting,
			R.drawable.btnmeeting };
	private Integer[] redThemeIcons = { R.drawable.btnemail_red, R.drawable.btnnotify_red,
			R.drawable.btnworkflow_red, R.drawable.btnnews_red,
			R.drawable.btncalendar_red,
			R.drawable.btndiary_red, R.drawable.btnpersonal_file_red,
			R.drawable.btnaddress_red,
			R.drawable.btnweather_red, R.drawable.btnuser_red,
			R.drawable.btndocument_red, R.drawable.btntimeline_red,
			R.drawable.btnsupervise_red, R.drawable.btnscanning_red,R.drawable.information_submitted_red,
			R.drawable.btnmeeting_red,  R.drawable.leadership_agenda_red };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.siximage);

		Resources res = getResources();
		phpsessidName = getString(R.string.sessid_name);
		gridtext = res.getStringArray(R.array.gridtexts);

		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Log.w("TestOnLine", "---------siximage读取的session--------" + (TextUtils.isEmpty(Psession) ? "" : "***"));
		login_func_str = Shared.getString("login_func_str", "");
		user_app_list = Shared.getString("user_app_list","");
		UID = Shared.getString("UID", "");
		secure_key = Shared.getString("secure_key", "");
		app_title = Shared.getString("app_title", "");
		components = Shared.getString("components", "");

		myAdapterList = new ArrayList<AppAdapter>();
		mAppList = new ArrayList<AppInfo>();
		userAppList = new ArrayList<AppInfo>();
		webAppList = new ArrayList<AppInfo>();
		httpRequest = new HttpRequest();
		mySDcardFile = new MySDcardFile();
		addAppIcon = BitmapFactory.decodeResource(getResources(),
				R.mipmap.addpic_nor);

		int theme = PreferenceHelper.getTheme(getApplicationContext());
		if (theme == R.style.AppTheme_Red) {
			mThumbIds = redThemeIcons;
		} else if (theme == R.style.AppTheme_Black) {
			mThumbIds = blackThemeIcons;
		} else {
			mThumbIds = defaultThemeIcons;
		}

		mTv = (TextView) findViewById(R.id.location);
		mLocClient = ((Userinfo) this.getApplication()).mLocationClient;
		((Userinfo) this.getApplication()).mTv = this.mTv;
		mVibrator = (Vibrator) getApplication().getSystemService(
				Service.VIBRATOR_SERVICE);
		((Userinfo) this.getApplication()).mVibrator = this.mVibrator;
		// 去掉保存的密码末尾6位
		// Once per login: a recreated screen has a saved state.
		if (secure_key.equals("1") && savedInstanceState == null) {
			String password = Shared.getString("password","");
			password = password.substring(0, Math.max(0, password.length() - 6));
			Shared.edit().putString("password", password).commit();
		}
		Intent pushintent = new Intent(this, PushServer.class);
		stopService(pushintent);
		startService(pushintent);
		// 在线时长统计
		Intent onlinetask = new Intent(this, useronlientask.class);
		startService(onlinetask);

		Shared = getSharedPreferences("login", MODE_PRIVATE);
		last_update = Shared.getString("last_update", "INIT");
		CheckNewUrl = OaUrl + "/mobile/default/count";

		title = (TextView) findViewById(R.id.textView1);
		title.setText(app_title);

		InitGrid();
		dataLoad = new DataLoading();
		mScrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayoutTest);
		myHandler = new MyHandler(siximage.this, 1);
		mScrollLayout.removeAllViews();
		new Thread(new MyThread()).start();

	}
	// 添加APP
	private void addUserApp(AppInfo appInfo) {
		userAppList.add(appInfo);

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ItemBitmap", appInfo.appBitMap);
		map.put("ItemText", appInfo.appName);
		map.put("ItemTemp", appInfo.packageName);
		map.put("PushNum", "0");
		lstImageItem.add(map);


	}
	// 改变拉取的app图标
	private void changeAppIcon(String title, Bitmap icon, int i) {
		HashMap<String, Object> map = lstImageItem.get(i);
		map.put("ItemBitmap", icon);
		lstImageItem.set(i,map);
	}
	// 解析用户应用列表
	private void getUserAppList(String user_app_list) {
		try {
			JSONArray jsonArray = new JSONArray(user_app_list);
			if(jsonArray.length() == 0){
				Toast.makeText(siximage.this, "未分配模块权限，请联系系统管理员！", Toast.LENGTH_SHORT).show();
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String title = jsonObject.getString("title");
				String image_url = jsonObject.getString("image_url");
				String detail_url = jsonObject.getString("detail_url");
				String download_url = jsonObject.optString("download_url", " ");
				String update_time = jsonObject.optString("update_time", " ");
				Bitmap bitmap = null;
				// 图标缓存文件名
				String imageName = image_url.substring(image_url
						.lastIndexOf("/") + 1) + "_" + update_time + ".png";

				if (mySDcardFile.hasFile(imageName)) {
					try {
						bitmap = mySDcardFile.getBitmap(imageName);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				} else {

					System.out.println("getUserAppList------- httpRequest.GetImageBitmap----imageName===" + imageName);
					bitmap = BitmapFactory
							.decodeResource(this.getResources(),
									R.mipmap.orca_attach_photo_pressed);
					int lstImageItem_id = lstImageItem.size();
					new GetAppIconTask(title,imageName,lstImageItem_id).execute(image_url);
				}

				AppInfo appInfo = new AppInfo();
				appInfo.appName = title;
				appInfo.appBitMap = bitmap;
				appInfo.packageName = detail_url;
				appInfo.apkDownloadUrl = download_url;
				appInfo.image_url = image_url;
				addUserApp(appInfo);

				if(detail_url.equals("email")){
					intemail = lstImageItem.size()-1;
				}else if(detail_url.equals("news")){
					intnews = lstImageItem.size()-1;
				}else if(detail_url.equals("calendar")){
					intcalendar = lstImageItem.size()-1;
				}else if(detail_url.equals("notify")){
					intnotify = lstImageItem.size()-1;
				}else if(detail_url.equals("workflow")){
					intworkflow = lstImageItem.size()-1;
				}
				else if(detail_url.equals("document")){
					intdocument = lstImageItem.size()-1;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	// 从网络获取列表
	private void getWebAppList(String result) {

		ArrayList<String> titleList = new ArrayList<String>();

		try {
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String title = jsonObject.getString("title");
				titleList.add(title);
				String image_url = jsonObject.getString("image_url");
				String detail_url = jsonObject.getString("detail_url");
				String download_url = jsonObject.optString("download_url", " ");
				System.out.println("download_urldownload_urldownload_url===="+download_url);
				int ii;
				for (ii = 0; ii < mAppList.size(); ii++) {
					if (mAppList.get(ii).appName.equals(title)) {

						if(mAppList.get(ii).packageName.equals(detail_url) && mAppList.get(ii).apkDownloadUrl.equals(download_url) && mAppList.get(ii).image_url.equals(image_url)){
							System.out.println("download_url000000000000000000000");
							break;
						}
						else {
							//本地应用和线上应用不同，更新
							System.out.println("download_ur--------l1111111111111111111111");
							System.out.println("mAppList.get(ii).packageName=="+mAppList.get(ii).packageName);
							System.out.println("mAppList.get(ii).apkDownloadUrl==="+mAppList.get(ii).apkDownloadUrl);
							isAppListChanged = true;
							mAppList.remove(ii);
							lstImageItem.remove(lstImageItemInitialSize + ii);
							ii--;
						}
					}
				}
				//若原来没有则新增
				if (ii == mAppList.size()){
					System.out.println("OaUrl+image_url======"+OaUrl+image_url);
					Bitmap bitmap = httpRequest.GetImageBitmap(OaUrl
							+ image_url, Psession);
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeResource(
								this.getResources(),
								R.mipmap.orca_attach_photo_pressed);
					}

					AppInfo appInfo = new AppInfo();
					appInfo.appName = title;
					appInfo.appBitMap = bitmap;
					appInfo.packageName = detail_url;
					appInfo.apkDownloadUrl = download_url;
					appInfo.image_url = image_url;
					System.out.println("appInfo.apkDownloadUrl===="+appInfo.apkDownloadUrl);
					webAppList.add(appInfo);
				}


			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//去除服务端已删除的应用
		for (int i = 0; i < mAppList.size(); i++) {
			int j;
			int length = titleList.size();
			for (j = 0; j < length; j++){
				if(mAppList.get(i).appName.equals(titleList.get(j))) {
					break;
				}
			}
			if(j==length && !mAppList.get(i).apkDownloadUrl.equals("MyApp")){
				isAppListChanged = true;
				mAppList.remove(i);
				lstImageItem.remove(lstImageItemInitialSize + i);
				i--;
			}
		}
	}

	// 加载保存的app列表
	private void addAppListCache() {
		// 加载保存的mAppList
		String fileName = "mAppList";
		if (mySDcardFile.hasFile(fileName)) {
			try {
				mAppList.addAll(mySDcardFile.getAppInfoArrayList(fileName));
			} catch (Exception e) {
				Toast.makeText(siximage.this, "缓存文件错误,自动清理缓存",
						Toast.LENGTH_SHORT).show();
				mySDcardFile.deleteSDFile("mAppList");
			}

			for (int i = 0; i < mAppList.size(); i++) {
				Bitmap appBitMap = mAppList.get(i).appBitMap;
				String appName = mAppList.get(i).appName;

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemBitmap", appBitMap);
				map.put("ItemText", appName);
				map.put("PushNum", "0");
				lstImageItem.add(map);
			}

		}
	}
	public void InitGrid() {

		// 如果没有获取APP列表，读取login_func_str
		if("".equals(user_app_list)){
			StringTokenizer st = new StringTokenizer(login_func_str, ",");
			int strLeng = st.countTokens();
			for (int i = 0; i < strLeng; i++) {
				this.addMap(st.nextToken());
			}
		}
		//解析用户应用列表
		else {

			getUserAppList(user_app_list);

		}

		lstImageItemInitialSize = lstImageItem.size();

		//加载缓存
		addAppListCache();

		addApp();
	}

	private void addMap(String s) {

		if (s.equals("email")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[0]);
			map.put("ItemText", gridtext[0]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intemail = lstImageItem.size()-1;
		} else if (s.equals("notify")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[1]);
			map.put("ItemText", gridtext[1]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intnotify = lstImageItem.size()-1;
		}

		else if (s.equals("workflow")) {

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[2]);
			map.put("ItemText", gridtext[2]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intworkflow = lstImageItem.size()-1;
		} else if (s.equals("news")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[3]);
			map.put("ItemText", gridtext[3]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intnews = lstImageItem.size()-1;
		} else if (s.equals("calendar")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[4]);
			map.put("ItemText", gridtext[4]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intcalendar = lstImageItem.size()-1;
		} else if (s.equals("diary")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[5]);
			map.put("ItemText", gridtext[5]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("file")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[6]);
			map.put("ItemText", gridtext[6]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("address")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[7]);
			map.put("ItemText", gridtext[7]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("weather")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[8]);
			map.put("ItemText", gridtext[8]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("user")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[9]);
			map.put("ItemText", gridtext[9]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("document")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[10]);
			map.put("ItemText", gridtext[10]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intdocument= lstImageItem.size()-1;
		} else if (s.equals("timeline")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[11]);
			map.put("ItemText", gridtext[11]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("supervise")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[12]);
			map.put("ItemText", gridtext[12]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		}else if (s.equals("collect")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[14]);
			map.put("ItemText", gridtext[14]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		}
		else if (s.equals("schedule")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[16]);
			map.put("ItemText", gridtext[16]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		}
	}

	private Boolean addMap(String s, String title) {


		Boolean Result = false;
		if (s.equals("email")) {
			Result = true;
			gridtext[0] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[0]);
			map.put("ItemText", gridtext[0]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intemail = lstImageItem.size()-1;
		} else if (s.equals("notify")) {
			Result = true;
			gridtext[1] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[1]);
			map.put("ItemText", gridtext[1]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intnotify = lstImageItem.size()-1;
		}

		else if (s.equals("workflow")) {
			Result = true;
			gridtext[2] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[2]);
			map.put("ItemText", gridtext[2]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intworkflow = lstImageItem.size()-1;
		} else if (s.equals("news")) {
			Result = true;
			gridtext[3] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[3]);
			map.put("ItemText", gridtext[3]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intnews = lstImageItem.size()-1;
		} else if (s.equals("calendar")) {
			Result = true;
			gridtext[4] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[4]);
			map.put("ItemText", gridtext[4]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intcalendar = lstImageItem.size()-1;
		} else if (s.equals("diary")) {
			Result = true;
			gridtext[5] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[5]);
			map.put("ItemText", gridtext[5]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("file")) {
			Result = true;
			gridtext[6] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[6]);
			map.put("ItemText", gridtext[6]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("address")) {
			Result = true;
			gridtext[7] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[7]);
			map.put("ItemText", gridtext[7]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("weather")) {
			Result = true;
			gridtext[8] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[8]);
			map.put("ItemText", gridtext[8]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("user")) {
			Result = true;
			gridtext[9] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[9]);
			map.put("ItemText", gridtext[9]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("document")) {
			Result = true;
			gridtext[10] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[10]);
			map.put("ItemText", gridtext[10]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
			intdocument = lstImageItem.size()-1;
		} else if (s.equals("timeline")) {
			Result = true;
			gridtext[11] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[11]);
			map.put("ItemText", gridtext[11]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("supervise")) {
			Result = true;
			gridtext[12] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[12]);
			map.put("ItemText", gridtext[12]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("collect")) {
			Result = true;
			gridtext[14] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[14]);
			map.put("ItemText", gridtext[14]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("meeting")) {
			Result = true;
			gridtext[15] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[15]);
			map.put("ItemText", gridtext[15]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		} else if (s.equals("qrcode")) {
			Result = true;
			gridtext[13] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[13]);
			map.put("ItemText", gridtext[13]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		}
		else if (s.equals("schedule")) {
			Result = true;
			gridtext[16] = title;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mThumbIds[1]);
			map.put("ItemText", gridtext[16]);
			map.put("PushNum", "0");
			lstImageItem.add(map);
		}
		return Result;
	}

	// 单击每个Grid监听器
	public OnItemClickListener listener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			AppAdapter.AppItem holder = (AppAdapter.AppItem) view.getTag();
			String tag = (String) holder.ItemTemp.getText();
			String name = (String) holder.itemText.getText();

			if (tag.equals(gridtext[0])) {
				Intent intent = new Intent(siximage.this, emailTable.class);

				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();

			} else if (tag.equals(gridtext[1])) {
				Intent intent = new Intent(siximage.this, notifylist.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			}

			else if (tag.equals(gridtext[2])) {
				Intent intent = new Intent(siximage.this, workflowTable.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			} else if (tag.equals(gridtext[3])) {
				Intent intent = new Intent(siximage.this, newslist.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			} else if (tag.equals(gridtext[4])) {
				Intent intent = new Intent(siximage.this, calendarlist.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			} else if (tag.equals(gridtext[5])) {
				Intent intent = new Intent(siximage.this, diarylist.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			} else if (tag.equals(gridtext[6])) {
				Intent intent = new Intent(siximage.this, filelist.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			} else if (tag.equals(gridtext[7])) {
				Intent intent = new Intent(siximage.this, contactsearch.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			} else if (tag.equals(gridtext[8])) {
				Intent intent = new Intent(siximage.this, weatherview.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			} else if (tag.equals(gridtext[9])) {
				Intent intent = new Intent(siximage.this, hrlist.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			} else if (tag.equals(gridtext[10])) {
				Intent intent = new Intent(siximage.this, documentTable.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			} else if (tag.equals(gridtext[11])) {
				Intent intent = new Intent(siximage.this, timelinelist.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			} else if (tag.equals(gridtext[12])) {
				Intent intent = new Intent(siximage.this, supervisionlist.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();    
			} else if (tag.equals(gridtext[13])) {
				Intent intent = new Intent(siximage.this, CaptureActivity.class);
				intent.putExtra("title", name);
				startActivity(intent);    
				mLocClient.stop();
			}else if (tag.equals(gridtext[14])) {
				Intent intent = new Intent(siximage.this, collectlist.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			}
			else if (tag.equals(gridtext[15])) {
				Intent intent = new Intent(siximage.this, meetinglist.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			}

			else if (tag.equals(gridtext[16])) {
				Intent intent = new Intent(siximage.this, LeaderSchedule.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			}
			else if (tag.equals(gridtext[17])) {
                    if(!TextUtils.isEmpty(components)&&components.contains("accident")){
                        Intent intent = new Intent(siximage.this, accidentTableList.class);
                        intent.putExtra("title", name);
                        startActivity(intent);
                        mLocClient.stop();
                    }else{
                        Toast.makeText(siximage.this, getString(R.string.no_buy), Toast.LENGTH_LONG).show();
                    }
            }
			else if (tag.equals(gridtext[18])) {
				if(!TextUtils.isEmpty(components)&&components.contains("illegal")){
                    Intent intent = new Intent(siximage.this, IllegalParkingList.class);
                    intent.putExtra("title", name);
                    startActivity(intent);
                    mLocClient.stop();
                }else{
                    Toast.makeText(siximage.this, getString(R.string.no_buy), Toast.LENGTH_LONG).show();
                }
            }

			else if (tag.equals(gridtext[19])) {
				if(!TextUtils.isEmpty(components)&&components.contains("footprint")){
					Intent intent = new Intent(siximage.this, Footprint.class);
					intent.putExtra("title", name);
					startActivity(intent);
					mLocClient.stop();
				}else{
					Toast.makeText(siximage.this, getString(R.string.no_buy), Toast.LENGTH_LONG).show();
				}
			}

			else if (tag.equals(gridtext[20])) {
				if(!TextUtils.isEmpty(components)&&components.contains("attendance")){
					Intent intent = new Intent(siximage.this, MotivateCheck.class);
					intent.putExtra("title", name);
					startActivity(intent);
					mLocClient.stop();
				}else{
					Toast.makeText(siximage.this, getString(R.string.no_buy), Toast.LENGTH_LONG).show();
				}
			}
			else if (tag.equals(gridtext[21])) {
				Intent intent = new Intent(siximage.this, PeriodicalList.class);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			} else if (tag.equals(gridtext[22])) {
				Intent intent = new Intent(siximage.this, DiscussAreaList.class);
				intent.putExtra("title", name);
				intent.putExtra("title", name);
				startActivity(intent);
				mLocClient.stop();
			}
			else {
				//webapp
				if(name.equals("添加应用")){
					System.out.println("点击了添加应用。");
					Intent intent = new Intent(siximage.this, myAppList.class);

					startActivityForResult(intent, ADD_OTHER_APP);

					mLocClient.stop();
				}
				else {
					System.out.println("position=======" + position);
					System.out.println("id=======" + id);

					//已安装的app
					for (int i = 0; i < mAppList.size(); i++) {

						if (mAppList.get(i).appName.equals(name)) {

							String packageName = mAppList.get(i).packageName;
							try {
								Intent mIntent = getPackageManager().getLaunchIntentForPackage(packageName);
								startActivity(mIntent);

							} catch (Exception e) {
								String appName = mAppList.get(i).appName;
								Toast.makeText(siximage.this, "没有安装此应用:" + appName, Toast.LENGTH_LONG).show();
							}
							//找到了结束循环
							break;
						}
					}

					//未安装的app，详情页或apk
					for (int i = 0; i < userAppList.size(); i++) {

						if (userAppList.get(i).appName.equals(name)) {
							final String packageName = userAppList.get(i).packageName;


							if(packageName.startsWith("http")){
								Intent intent = new Intent(siximage.this, MyWebView.class);
								intent.putExtra("detail_url", packageName);
								startActivity(intent);
								return;
							}


							try {

								Intent mIntent = getPackageManager().getLaunchIntentForPackage(packageName);
								startActivity(mIntent);

							} catch (Exception e) {
								final String appName = userAppList.get(i).appName;
								final String apkDownloadUrl = userAppList.get(i).apkDownloadUrl;
								System.out.println(appName + "没有安装此应用!!!!!!!!!!!!!" +apkDownloadUrl);
								/**
								 * 触发对话框提示用户"本机无此应用!"
								 */

								Dialog dialog = new AlertDialog.Builder(siximage.this).setTitle("本机无此应用!")
										.setIcon(android.R.drawable.ic_menu_info_details)
										.setMessage("您并未安装" + appName + "，是否下载安装？")
										.setPositiveButton("确认",
												new DialogInterface.OnClickListener() {

													public void onClick(DialogInterface dialog,
																		int which) {

														try {
															downloadfile(apkDownloadUrl,appName+".apk");
														} catch (Exception e) {
															System.out.println("00000");
														}
													}
												})
										.setNegativeButton("取消",
												new DialogInterface.OnClickListener() {

													public void onClick(DialogInterface dialog,
																		int which) {
													}
												}).create();
								dialog.show();

							}
							//找到了结束循环
							return;
						}
					}
				}
			}
		}
	};


	public OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {


		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
									   long id) {

			AppAdapter.AppItem holder = (AppAdapter.AppItem) view.getTag();
			String tag = (String) holder.itemText.getText();
			System.out.println("position=======" + position);
			System.out.println("id=======" + id);
			System.out.println("tag=======" + tag);

			for (int i = 0; i < mAppList.size(); i++) {

				System.out.println("mAppList.get(i).appName===" + mAppList.get(i).appName);
				System.out.println("mAppList.size()===" + mAppList.size());
				if (mAppList.get(i).appName.equals(tag)) {

					//必须加final导致不能直接赋值i，用mAppListID替代
					final int mAppListID = i;
					new AlertDialog.Builder(siximage.this).setTitle("删除应用")
							.setIcon(android.R.drawable.ic_menu_delete)
							.setMessage("确认从平台移除此应用吗？")
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {

									removeApp(mAppListID);

								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
					//找到了结束循环
					break;
				}
			}
			return true;

		}
	};

	public void GetNewPush(String module) {
		String pSession = Shared.getString("Psession", "");
		Log.w("TestOnLine", "---------CheckNewUrl 上传的全局Psession:--------" + (TextUtils.isEmpty(Psession) ? "" : "***"));
		Log.w("TestOnLine", "---------CheckNewUrl 上传的局部局Psession:--------" + (TextUtils.isEmpty(pSession) ? "" : "***"));
		HttpPost countRequest = new HttpPost(CheckNewUrl);
		countRequest.setHeader("Cookie", phpsessidName + "=" + pSession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("UID", UID));
		params.add(new BasicNameValuePair("LAST_UPDATE", last_update));
		params.add(new BasicNameValuePair("MODULES", module));
		params.add(new BasicNameValuePair("p", UID + ";" + pSession));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			countRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(countRequest);
			StringBuilder resultBuilder = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String line = buffer.readLine();
				while (line != null) {
					resultBuilder.append(line);
					line = buffer.readLine();
				}
				String result = resultBuilder.toString();
				System.out.println("GetNewPush----result=====" + result);
				JSONObject checknewjson = new JSONObject(result);
				last_update = checknewjson.getString("last_update");
				Shared.edit().putString("last_update", last_update).commit();
				JSONArray check = new JSONArray();
				check = checknewjson.getJSONArray("module");
				JSONObject checknew = new JSONObject();
				checknew = check.getJSONObject(0);
				HashMap<String, Object> map = new HashMap<String, Object>();
				Iterator<String> iter = checknew.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					map.put(key, checknew.get(key));
				}
				if (map.containsKey("email") && isHave("email")) {
					lstImageItem.get(intemail).remove("PushNum");
					lstImageItem.get(intemail).put("PushNum", map.get("email"));

				}
				if (map.containsKey("notify") && isHave("notify")) {
					lstImageItem.get(intnotify).remove("PushNum");
					lstImageItem.get(intnotify).put("PushNum", map.get("notify"));
				}
				if (map.containsKey("workflow") && isHave("workflow")) {
					lstImageItem.get(intworkflow).remove("PushNum");
					lstImageItem.get(intworkflow).put("PushNum", map.get("workflow"));
				}
				if (map.containsKey("news") && isHave("news")) {
					lstImageItem.get(intnews).remove("PushNum");
					lstImageItem.get(intnews).put("PushNum", map.get("news"));
				}
				if (map.containsKey("calendar") && isHave("calendar")) {
					lstImageItem.get(intcalendar).remove("PushNum");
					lstImageItem.get(intcalendar).put("PushNum", map.get("calendar"));
				}
				if (map.containsKey("document") && isHave("document")) {
					lstImageItem.get(intdocument).remove("PushNum");
					lstImageItem.get(intdocument).put("PushNum", map.get("document"));
				}
				if (map.containsKey("message")) {
					Intent intent = new Intent();
					intent.setAction("messagepush");
					intent.putExtra("smsnum", (String) map.get("message"));
					sendBroadcast(intent);
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof HttpHostConnectException) {
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	private boolean isHave(String key) {

		for (int i = 0; i < lstImageItem.size() - 1; i++) {
			Object ItemTemp = lstImageItem.get(i).get("ItemTemp");
			if (ItemTemp != null && key.equals(ItemTemp.toString()))
				return true;
		}
		return false;
	}

	protected void onStart() {
		dataReceiver = new DataReceiver();
		IntentFilter OADataFilter = new IntentFilter();
		String dataAction = "pushoa";
		OADataFilter.addAction(dataAction);
		registerReceiver(dataReceiver, OADataFilter);
		super.onStart();
	}

	protected void onPause() {
		super.onPause();
		if(isAppListChanged) {
			mySDcardFile.saveAppInfoArrayList(mAppList,"mAppList");
			isAppListChanged = false;
		}
	}

	protected void onStop() {
		super.onStop();
		// onStart registers a new receiver each time.
		unregisterReceiver(dataReceiver);
		Log.w("TestOnLine", "---------siximage onStop--------");
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.w("TestOnLine", "---------siximage onDestroy--------");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		new CheckNew().execute();
	}

	DataReceiver dataReceiver;

	private class DataReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String oadata = intent.getStringExtra("oadata");
			if (oadata.startsWith("n^")) {

				new CheckNew().execute();
			}

		}
	}

	private class CheckNew extends AsyncTask<Void, Void, Integer> {
		protected Integer doInBackground(Void... params) {
			GetNewPush("INIT");
			return 1;
		}

		// 更新返回结果
		protected void onPostExecute(Integer result) {
			for (AppAdapter myAdapter : myAdapterList) {
				if (myAdapter != null) {
					myAdapter.notifyDataSetChanged();
				}
			}
			super.onPostExecute(result);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean Result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(siximage.this, exitdialog.class);
			startActivityForResult(intent, EXIT_DIALOG);
		} else {
			Result = super.onKeyDown(keyCode, event);
		}
		return Result;
	}

	public void downloadfile(String url,String filename) {
		Intent intent = new Intent(siximage.this, downloadprogress.class);
		intent.putExtra("url", url);                    // 下载地址
		intent.putExtra("filename", filename);
		intent.putExtra("cookie",Psession);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);    // 执行下载

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EXIT_DIALOG) {
			int exitcode = data.getIntExtra("exit", 0);
			if (exitcode == 1) {
				finish();
				System.exit(0);
			}
		}
		else if(requestCode == ADD_OTHER_APP){
			if(resultCode == 0){
				if(data != null){
					//新添加的app
					AppInfo appInfo = new AppInfo();
					appInfo.appName = data.getStringExtra("appName");
					appInfo.packageName = data.getStringExtra("packageName");
					appInfo.appBitMap = data.getParcelableExtra("appIcon");
					appInfo.apkDownloadUrl = "MyApp";
					appInfo.print();
					Toast.makeText(siximage.this, "长按应用图标可移除", Toast.LENGTH_SHORT).show();
					isAppListChanged = true;
					mAppList.add(appInfo);

					addApp(appInfo);
				}
			}
		}
		//apkdownload
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) {     // 文件下载返回

			String filepath = data.getStringExtra("filepath");        // 文件全路径

			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			} else {
				File mFile = new File(filepath);

				Intent install = new Intent();
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   //声明加入到新的task
				install.setAction(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
				startActivity(install);
			}



		}

	}

	private void addApp() {

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("ItemBitmap", addAppIcon);
		map2.put("ItemText", "添加应用");
		map2.put("PushNum", "0");
		lstImageItem.add(map2);
	}
	public void addApp(AppInfo appInfo) {

		Bitmap appBitMap = appInfo.appBitMap;
		String appName = appInfo.appName;
		lstImageItem.remove(lstImageItem.size()-1);

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ItemBitmap", appBitMap);
		map.put("ItemText", appName);
		map.put("PushNum", "0");
		lstImageItem.add(map);

		addApp();
		mScrollLayout.removeAllViews();

		new Thread(new MyThread()).start();
	}
	public void removeApp(int mAppListID){
		isAppListChanged = true;
		mAppList.remove(mAppListID);
		lstImageItem.remove(lstImageItemInitialSize + mAppListID);
		mScrollLayout.removeAllViews();
		new Thread(new MyThread()).start();
	}


	/**
	 * 初始化定位参数配置
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");// 设置百度经纬度坐标系格式
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
	}

	public void Location(View view) {
		Intent intent = new Intent(siximage.this,SignInView.class);
		startActivity(intent);
	}
	class DataLoading {
		// 显示标识
		private int count;

		// 绑定监听,参数:布局ID
		public void bindScrollViewGroup(ScrollLayout scrollViewGroup) {

			this.count = scrollViewGroup.getChildCount();
			scrollViewGroup
					.setOnScreenChangeListenerDataLoad(new OnScreenChangeListenerDataLoad() {

						@Override
						public void onScreenChange(int currentIndex) {
							generatePageControl(currentIndex);
							System.out.println("siximage---DataLoading---onScreenChange()");

							new CheckNew().execute();

						}
					});

		}

		// 根据当前是第几屏来生成页面控制
		private void generatePageControl(int currentIndex) {
			if (count == (currentIndex + 1)) {
			}
		}

	}

	// 加载页面数据进度
	class MyHandler extends Handler {
		public final static String RESULT_CHANGE = "1";
		private siximage mContext;

		public MyHandler(Context context, int what) {
			mContext = (siximage) context;
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 接收消息并生成应用页面
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String rmsg = msg.getData().getString("rmsg");
			if (RESULT_CHANGE.equals(rmsg)) {

				int size = lstImageItem.size();
				int pageNo = (int) Math.ceil(size / APP_PAGE_SIZE);
				for (int i = 0; i < pageNo; i++) {

					GridView gridview = new GridView(mContext);
					AppAdapter myadapter = new AppAdapter(mContext, lstImageItem, i);
					gridview.setAdapter(myadapter);
					if (Build.MODEL.indexOf("EBEN") != -1) {
						gridview.setNumColumns(5);
					} else {
						gridview.setNumColumns(4);
					}
					gridview.setOnItemClickListener(listener);
					gridview.setOnItemLongClickListener(itemLongClickListener);
					gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
					gridview.setBackgroundColor(Color.TRANSPARENT);
					mScrollLayout.addView(gridview);
					myAdapterList.add(myadapter);

				}
				pageControl = (PageControlView) findViewById(R.id.pageControl);

				pageControl.bindScrollViewGroup(mScrollLayout);
				dataLoad.bindScrollViewGroup(mScrollLayout);

			}

		}

	}

	class MyThread implements Runnable {
		public void run() {
			// 定义一个消息传过去
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("rmsg", MyHandler.RESULT_CHANGE);
			msg.setData(b);

			myHandler.sendMessage(msg);
		}
	}

	private class GetAppIconTask extends AsyncTask<String,Void,Bitmap> {
		String title =null;
		String imageName =null;
		int lstImageItem_id =0;

		protected GetAppIconTask (String title,String imageName,int lstImageItem_id){
			this.title = title;
			this.imageName = imageName;
			this.lstImageItem_id = lstImageItem_id;
		}

		protected Bitmap doInBackground(String... params) {
			return httpRequest.GetImageBitmap(OaUrl+params[0], Psession);
		}

		// 更新返回结果
		protected void onPostExecute(Bitmap bitmap) {
			if(bitmap!=null){
				mySDcardFile.saveBitMap(imageName,bitmap);
				changeAppIcon(title,bitmap,lstImageItem_id);
			}
			super.onPostExecute(bitmap);

		}
	}
}
