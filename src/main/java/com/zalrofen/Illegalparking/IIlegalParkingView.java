/*
 * Collects an illegal-parking record: vehicle fields, a road segment and an intersection picked
 * from lists cached in SQLite, the date and time, and evidence photos grouped by category. It then
 * posts everything as one hand-built multipart request. onCreate reads the session cookie, server
 * base and user id from the "login" preferences. If the local road-code table is empty, it fetches
 * road and intersection data into SQLite first. Text watchers chain the choices: the segment
 * filter and city rebuild the segment list, the segment choice rebuilds the intersection list, and
 * the intersection choice fills the location. Photos arrive through onActivityResult into the
 * static maplist, indexed by category, which uploadFile reads when SendAsync runs.
 */
package com.zalrofen.Illegalparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.zalrofen.accidentreatment.Bimp;
import com.zalrofen.accidentreatment.ImgInfo;
import com.zalrofen.accidentreatment.PhotoAdapter;
import com.zalrofen.accidentreatment.TestPicActivity;
import com.td.lib.BaseActivity;
import com.td.lib.DataBaseHelper;
import com.td.lib.TakePhotoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IIlegalParkingView extends BaseActivity {
	/**
	 * Camera output folder used by photo(); saveImage writes its own copy under
	 * TakePhotoUtils.PHOTO_DIR, a different constant.
	 */
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory()
					+ "/ASoohue/CameraCache");// 照相机图片缓存路径

	/**
	 * Server base read from preferences; the cache-fetch path and weburl are appended to it to
	 * form request URLs.
	 */
	private String OaUrl;

	/**
	 * Session value sent as the Cookie "phpsessidName=Psession" on both the upload and the cache
	 * fetch.
	 */
	private String Psession;
	private String phpsessidName;

	/**
	 * These option arrays are loaded from resources in onCreate and shown by showDialogChoose;
	 * getPosion maps a view's current text back to its index in them.
	 */
	private String[] car_type_array;// 机动车类型
	private String[] licence_color_array;
	private String[] car_color_array;
	private String[] city_code_array;
	/**
	 * Upload path appended to OaUrl when SendAsync runs.
	 */
	private String weburl;// 网络地址

	private TextView textTitle;
	private EditText no_edit;// 违法通知单号码
	private EditText illegal_car_license_edit;// 违法车牌号
	private LinearLayout illegal_car_color_ll;
	private TextView illegal_car_color_content_text;
	private LinearLayout illegal_car_type_ll;
	private TextView illegal_car_type_content_text;
	private LinearLayout illegal_car_license_color_ll;
	private TextView illegal_car_license_color_content_text;
	/**
	 * Filter box for segment keys; each edit re-queries table_road_code by key prefix and clears
	 * road_code_text.
	 */
	private EditText road_code;// 路段代码
	private LinearLayout road_code_ll;
	/**
	 * Shows the chosen segment as key immediately followed by name, the form built by
	 * getStringArray.
	 */
	private TextView road_code_text;
	private TextView city_code_text;
	private LinearLayout city_ll;
	private EditText illegal_km_edit;// 公里
	/**
	 * Filter box for intersection keys; each edit keeps only intersections of the current segment
	 * whose key contains the typed text.
	 */
	private EditText intersection_km;
	private LinearLayout intersection_km_ll;
	private TextView intersection_km_text;
	private EditText illegal_location_edit;// 违法地点
	private LinearLayout photo;// 照片

	/**
	 * Created on the main thread, so showTips can post toasts to it from any thread.
	 */
	private Handler mHandler = new Handler();

	private EditText editdate;
	private EditText edittime;
	private DataBaseHelper mDatabaseHelper;
	/**
	 * mDbWrite, mDbRead and mCursor are shared by every query method; each method reopens and
	 * closes them, so they carry nothing between calls.
	 */
	private SQLiteDatabase mDbWrite;// 可读写的数据库
	private SQLiteDatabase mDbRead;// 只读的数据库
	private Cursor mCursor = null;
	private ListView photo_list;
	private PhotoAdapter photoAdatper;

	private File mCurrentPhotoFile;// 照相机拍照得到的图片
	private String FileName;
	/**
	 * Camera output path set by photo() and read by saveImage when the camera returns no
	 * thumbnail; being static it is shared by all instances of the activity.
	 */
	private static String path = "";

	/**
	 * Segment rows as maps with "key" and "name"; replaced whenever the segment filter or the city
	 * changes, and used to resolve the chosen segment's key.
	 */
	private List<Map<String, Object>> dldmSelectListString;// 存放路段代码
	/**
	 * Intersections of the chosen segment; watchers clear and refill this one list in place rather
	 * than replacing it.
	 */
	private List<Map<String, Object>> lkSelectListString = new ArrayList<Map<String, Object>>();// 路口桩号
	/**
	 * JSON object text whose keys are segment keys and whose values are arrays of {key, name}
	 * intersections, read from table_intersection.
	 */
	private String intersectionSelectListString;// 存放路口代码的JSON
	/**
	 * One map per photo category with "category_id" (its index as text) and "name"; its order must
	 * match maplist.
	 */
	private List<Map<String, String>> photo_categoryListString;
	String[] credentialsPics;// 取证照片类型

	private SharedPreferences Shared;
	private String myUid;
	private ScrollView scrollview;// 滚动视图
	private ImageView btn_backtotop;
	HashMap<String, String> hmap = new HashMap<String, String>();

	/**
	 * Indices passed as the preselected item to showDialogChoose; all start at 0 and are
	 * recomputed before each dialog opens.
	 */
	int whichLicenseChoose = 0;
	int whichCartypeChoose = 0;
	int whichCarcolorChoose = 0;
	int whichRoadChoose = 0;// 路段选项
	int whichlkChoose = 0;// 路口选项
	int whichcityChoose = 0;// 城市的选项

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.illegal_parking_view);
		phpsessidName = getString(R.string.sessid_name);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		myUid = Shared.getString("UID", "");
		mDatabaseHelper = DataBaseHelper.getInstance(getApplicationContext(),
				myUid);
		mDatabaseHelper = new DataBaseHelper(getApplicationContext(), myUid);
		weburl = getString(R.string.url_illegal_create);
		// Loads all cached segments with no filter; an empty result means nothing has been fetched
		// yet.
		dldmSelectListString = dldmCaches(null, null);// 首次查询，没有条件
		intersectionSelectListString = intersectionCaches();
		// 如果缓存不够，则继续去查询
		if (null == dldmSelectListString || dldmSelectListString.size() == 0) {
			LoadingShow("正在初始化道路信息,请稍候...");
			new getNeedCacheDataTask().execute();
		}
		// 数组初始化
		Resources res = getResources();
		// The arrays must be loaded before InitView, which reads credentialsPics to build the
		// photo categories.
		car_type_array = res.getStringArray(R.array.car_type_array);
		licence_color_array = res.getStringArray(R.array.licence_color_array);
		car_color_array = res.getStringArray(R.array.car_color_array);
		city_code_array = res.getStringArray(R.array.city_code);
		credentialsPics = res.getStringArray(R.array.pic_category_desc);
		InitView();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public void InitView() {
		textTitle = (TextView) findViewById(R.id.textTitle);
		// Letting the title take focus in touch mode gives focus a place other than the first edit
		// field when the screen opens.
		textTitle.setFocusable(true);
		textTitle.setFocusableInTouchMode(true);
		scrollview = (ScrollView) findViewById(R.id.scrollview);
		no_edit = (EditText) findViewById(R.id.no_edit);
		illegal_car_license_edit = (EditText) findViewById(R.id.illegal_car_license_edit);
		illegal_car_color_content_text = (TextView) findViewById(R.id.illegal_car_color_content_text);
		illegal_car_color_ll = (LinearLayout) findViewById(R.id.illegal_car_color_ll);
		illegal_car_type_ll = (LinearLayout) findViewById(R.id.illegal_car_type_ll);
		illegal_car_license_color_ll = (LinearLayout) findViewById(R.id.illegal_car_license_color_ll);
		road_code = (EditText) findViewById(R.id.road_code);
		road_code_ll = (LinearLayout) findViewById(R.id.road_code_ll);
		city_ll = (LinearLayout) findViewById(R.id.city_ll);
		intersection_km = (EditText) findViewById(R.id.intersection_km);
		intersection_km_ll = (LinearLayout) findViewById(R.id.intersection_km_ll);
		illegal_location_edit = (EditText) findViewById(R.id.illegal_location_edit);
		// 车牌颜色
		illegal_car_license_color_content_text = (TextView) findViewById(R.id.illegal_car_license_color_content_text);
		// 车辆类型
		illegal_car_type_content_text = (TextView) findViewById(R.id.illegal_car_type_content_text);

		illegal_car_color_ll.setOnClickListener(mClickListener);
		illegal_car_type_ll.setOnClickListener(mClickListener);
		illegal_car_license_color_ll.setOnClickListener(mClickListener);
		road_code_ll.setOnClickListener(mClickListener);
		city_ll.setOnClickListener(mClickListener);
		intersection_km_ll.setOnClickListener(mClickListener);

		photo = (LinearLayout) findViewById(R.id.photo);
		content = (RelativeLayout) findViewById(R.id.content);

		syncOperatorImg = (ImageView) findViewById(R.id.syncOperatorImg);
		synctimeImg = (ImageView) findViewById(R.id.synctimeImg);

		// 违法日期
		editdate = (EditText) findViewById(R.id.editdate);
		// 违法时间
		edittime = (EditText) findViewById(R.id.edittime);
		// backtotop点击返回顶部
		btn_backtotop = (ImageView) findViewById(R.id.btn_backtotop);
		btn_backtotop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 滚动到开始位置
				scrollview.fullScroll(ScrollView.FOCUS_UP);
			}
		});

		// Opens a 24-hour time picker at the current time; mTimeSetListener writes the result as
		// HH:mm.
		synctimeImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minutes = c.get(Calendar.MINUTE);
				TimePickerDialog time_picker = new TimePickerDialog(
						IIlegalParkingView.this, mTimeSetListener, hour,
						minutes, true);
				time_picker.show();

			}
		});
		// Opens a date picker at today's date; mDateSetListener writes the result as year-MM-dd.
		syncOperatorImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				int Year = c.get(Calendar.YEAR);
				int Month = c.get(Calendar.MONTH);
				int Day = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog date_picker = new DatePickerDialog(
						IIlegalParkingView.this, mDateSetListener, Year, Month,
						Day);
				date_picker.show();
			}
		});

		road_code_text = (TextView) findViewById(R.id.road_code_text);
		intersection_km_text = (TextView) findViewById(R.id.intersection_km_text);
		city_code_text = (TextView) findViewById(R.id.city_code_text);

		illegal_km_edit = (EditText) findViewById(R.id.illegal_km_edit);
		// road_code_text的监听事件
		road_code_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Without any cached segments there is no key to look up, so intersection data is
				// left untouched.
				if (null == dldmSelectListString
						|| dldmSelectListString.size() == 0) {
					return;
				}
				// 得到路段选项
				whichRoadChoose = getPosion(getStringArray(dldmSelectListString),
						road_code_text.getText().toString());
				String code = dldmSelectListString.get(whichRoadChoose)
						.get("key").toString();
				// 更新路口桩号里的内容
				intersectionSelectListString = intersectionCaches();
				try {
					JSONObject obj = new JSONObject(
							intersectionSelectListString);
					// Changing the segment invalidates any earlier intersection and location, so
					// all three are reset before the list is rebuilt.
					lkSelectListString.clear();
					intersection_km_text.setText("");
					// 清空违法地点
					illegal_location_edit.setText("");
					// Requires a chosen segment; the substring test runs on the raw JSON text, and
					// if the key is still absent getJSONArray throws into the catch below.
					if (!TextUtils.isEmpty(road_code_text.getText())
							&& intersectionSelectListString.contains(code)) {
						JSONArray array = obj.getJSONArray(code);
						// 遍历json对象
						for (int i = 0; i < array.length(); i++) {
							JSONObject objR = array.getJSONObject(i);
							String key = objR.getString("key");
							String name = objR.getString("name");
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("key", key);
							map.put("name", name);
							lkSelectListString.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// 路段代码
		road_code.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// city_code_text不为空的时候
				if (!TextUtils.isEmpty(city_code_text.getText())) {
					// 根据条件查询数据库
					dldmSelectListString = dldmCaches(road_code.getText()
							.toString(), city_code_text.getText().toString());
				} else {
					dldmSelectListString = dldmCaches(road_code.getText()
							.toString(), null);
				}
				// Clearing the chosen segment fires the road_code_text watcher, which resets the
				// intersection list, the intersection text and the location.
				road_code_text.setText("");
			}
		});

		// 路口桩号
		intersection_km.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (null == dldmSelectListString
						|| dldmSelectListString.size() == 0) {
					return;
				}
				// 得到路段选项
				whichRoadChoose = getPosion(getStringArray(dldmSelectListString),
						road_code_text.getText().toString());
				String code = dldmSelectListString.get(whichRoadChoose)
						.get("key").toString();
				// 更新路口桩号里的内容
				intersectionSelectListString = intersectionCaches();
				try {
					JSONObject obj = new JSONObject(
							intersectionSelectListString);
					lkSelectListString.clear();
					intersection_km_text.setText("");
					// 清空违法地点
					illegal_location_edit.setText("");
					if (intersectionSelectListString.contains(code)) {
						JSONArray array = obj.getJSONArray(code);
						// 遍历json对象
						for (int i = 0; i < array.length(); i++) {
							JSONObject objR = array.getJSONObject(i);
							String key = objR.getString("key");
							String name = objR.getString("name");
							// 路口GID
							if (key.contains(intersection_km.getText()
									.toString())) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("key", key);
								map.put("name", name);
								lkSelectListString.add(map);
								intersection_km_text.setText("");
								// 清空违法地点
								illegal_location_edit.setText("");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// 路口桩号文本框内容改变监听
		intersection_km_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// substring(4) drops the first four characters of the chosen text (key then name)
				// and puts the rest into the location; e.g. "ABCDxyz" gives "xyz".
				if (!TextUtils.isEmpty(intersection_km_text.getText())) {
					// 根据所选路口桩号填写违法地点
					illegal_location_edit.setText(intersection_km_text
							.getText().toString().substring(4));
				}
			}
		});

		// 城市代码
		city_code_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// A city change re-queries segments with the current filter but, unlike the filter
			// watcher, leaves the chosen segment text as it is.
			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(city_code_text.getText())) {
					// 根据条件查询数据库
					dldmSelectListString = dldmCaches(road_code.getText()
							.toString(), city_code_text.getText().toString());
				} else {
					dldmSelectListString = dldmCaches(road_code.getText()
							.toString(), null);
				}
			}
		});

		photo_list = (ListView) findViewById(R.id.photo_list);
		photo_categoryListString = new ArrayList<Map<String, String>>();
		// 照片类型类容初始化
		for (int i = 0; i < credentialsPics.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("category_id", "" + i);
			map.put("name", credentialsPics[i]);
			photo_categoryListString.add(map);
		}

		// One empty bitmap list per category keeps maplist indices aligned with categories and
		// with the request codes used for camera results.
		maplist = new ArrayList<List<Bitmap>>();
		for (int i = 0; i < photo_categoryListString.size(); i++) {
			List<Bitmap> bitmaplist = new ArrayList<Bitmap>();
			maplist.add(bitmaplist);
		}
		photoAdatper = new PhotoAdapter(this, photo_categoryListString,
				maplist, old_maplist, true);
		photo_list.setAdapter(photoAdatper);
	}

	/**
	 * Per-category bitmaps, index i matching photo_categoryListString entry i. The list is static,
	 * so OnFinished clears it before the activity closes.
	 */
	public static List<List<Bitmap>> maplist;
	/**
	 * Passed to every PhotoAdapter; nothing is ever added to it here.
	 */
	private List<List<ImgInfo>> old_maplist = new ArrayList<List<ImgInfo>>();
	private RelativeLayout content;
	String loc;
	String accident_claims;
	String accident_form;
	String claims_id;
	String[] imgurls1;
	String[] imgurls2;
	String[] imgurls3;
	/** 日期监听事件 */
	private OnDateSetListener mDateSetListener = new OnDateSetListener() {
		// DatePicker months are zero-based, hence month + 1; e.g. month 0 and day 5 give "-01-05"
		// after the year.
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {
			Log.i("DatePickerDialog:", String.valueOf(year) + (month + 1)
					+ dayOfMonth);
			String monthText = formateTime(month + 1);
			String dayText = formateTime(dayOfMonth);
			editdate.setText(year + "-" + monthText + "-" + dayText);
		}
	};
	/** 时间监听事件 */
	TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		// Both parts are zero-padded; hour 9 and minute 5 give "09:05".
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			edittime.setText(formateTime(hourOfDay) + ":" + formateTime(minute));
		}
	};
	private ImageView syncOperatorImg;
	private ImageView synctimeImg;
	String date;

	/** 实现单击事件 */
	private final OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each row finds the index of its current text in its options and opens a
			// single-choice dialog with that item preselected. Picking an item writes it back to
			// the text view, which fires that view's watcher.
			switch (v.getId()) {
			// 车辆颜色
			case R.id.illegal_car_color_ll:
				// 获得所选择的选项的下标
				whichCarcolorChoose = getPosion(car_color_array,
						illegal_car_color_content_text.getText().toString());
				showDialogChoose(
						car_color_array,
						illegal_car_color_content_text,
						whichCarcolorChoose);
				break;
			// 车辆类型
			case R.id.illegal_car_type_ll:
				// 获得所选择的选项的下标
				whichCartypeChoose = getPosion(car_type_array,
						illegal_car_type_content_text.getText().toString());
				showDialogChoose(car_type_array,
						illegal_car_type_content_text, whichCartypeChoose);
				break;
			// 车牌颜色
			case R.id.illegal_car_license_color_ll:
				// 获得所选择的选项的下标
				whichLicenseChoose = getPosion(licence_color_array,
						illegal_car_license_color_content_text.getText()
								.toString());
				showDialogChoose(
						licence_color_array,
						illegal_car_license_color_content_text,
						whichLicenseChoose);
				break;
			// 路段代码
			case R.id.road_code_ll:
				// 获得所选择的选项的下标
				whichRoadChoose = getPosion(getStringArray(dldmSelectListString),
						road_code_text.getText().toString());
				showDialogChoose(getStringArray(dldmSelectListString),
						road_code_text, whichRoadChoose);
				break;
			// 路口桩号
			case R.id.intersection_km_ll:
				// 获得所选择的选项的下标
				whichlkChoose = getPosion(getStringArray(lkSelectListString),
						intersection_km_text.getText().toString());
				showDialogChoose(getStringArray(lkSelectListString),
						intersection_km_text, whichlkChoose);
				break;
			// 城市代码
			case R.id.city_ll:
				// 获得所选择的选项的下标
				whichcityChoose = getPosion(city_code_array,
						city_code_text.getText().toString());
				showDialogChoose(city_code_array, city_code_text,
						whichcityChoose);
				break;
			}
		}
	};

	/**
	 * Pads 0 to 9 with a leading zero, e.g. 7 gives "07" while 12 stays "12".
	 */
	private String formateTime(int time) {
		String timeStr;
		if (time < 10) {
			timeStr = "0" + String.valueOf(time);
		} else {
			timeStr = String.valueOf(time);
		}
		return timeStr;
	}

	/**
	 * 基本信息
	 * 
	 * @param view
	 */
	public void basicMsgClick(View view) {
		content.setVisibility(View.VISIBLE);
		photo.setVisibility(View.GONE);
	}

	/**
	 * 取证信息
	 * 
	 * @param view
	 */
	public void takePhoto(View view) {
		content.setVisibility(View.GONE);
		photo.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on resultCode, not requestCode. For camera results requestCode is the
		// category index passed to photo().
		switch (resultCode) {
		// 通过相机拍照
		case Activity.RESULT_OK:
			// The cast holds because InitView fills maplist with ArrayLists. The photo is
			// appended, the same list is reinserted at its index, and a new adapter is set so the
			// list redraws.
			ArrayList<Bitmap> photolist = (ArrayList<Bitmap>) maplist
					.get(requestCode);
			photolist.add(saveImage(data));
			maplist.remove(requestCode);
			maplist.add(requestCode, photolist);
			photoAdatper = new PhotoAdapter(this, photo_categoryListString,
					maplist, old_maplist, true);
			photo_list.setAdapter(photoAdatper);
			break;
		// 刷新adapter
		case 1:
			photoAdatper.notifyDataSetChanged();
			break;
		// 通过相册选取照片
		case TestPicActivity.RESULT_PHOTOS:
			if (null != data) {
				Bundle bundle = data.getBundleExtra("bundle");
				List<Map<String, String>> pathlist = (List<Map<String, String>>) bundle
						.get("photospathlist");
				int size = pathlist.size();
				if (size != 0) {
					String position = pathlist.get(0).get("position");
					try {
						ArrayList<Bitmap> list = (ArrayList<Bitmap>) maplist
								.get(Integer.parseInt(position));
						for (int i = 0; i < size; i++) {
							// 得到图片的路径
							String path = pathlist.get(i).get("path");
							// Each file is decoded through Bimp.revitionImageSize; an IOException
							// stops the loop, and bitmaps already added to the list stay in it.
							Bitmap bitmap = Bimp.revitionImageSize(path);
							list.add(bitmap);
						}
						maplist.remove(Integer.parseInt(position));
						maplist.add(Integer.parseInt(position), list);
						photoAdatper = new PhotoAdapter(this,
								photo_categoryListString, maplist, old_maplist,
								true);
						photo_list.setAdapter(photoAdatper);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, "图片加载失败", Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
	}

	/**
	 * 拍照取证
	 */
	protected void photo(int requestCode) {
		if (!PHOTO_DIR.exists()) {
			PHOTO_DIR.mkdirs();// 创建照片的存储目录
		}
		FileName = System.currentTimeMillis() + ".jpg";
		mCurrentPhotoFile = new File(PHOTO_DIR, FileName);// 给新照的照片文件命名
		path = mCurrentPhotoFile.getPath();
		Intent intent = getTakePickIntent(mCurrentPhotoFile);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Camera capture intent told to write the full image to the given file through EXTRA_OUTPUT.
	 */
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	// 返回按钮在上面
	public void OnBackToMain(View view) {
		backToList();
	}

	/**
	 * 返回登记记录
	 */
	public void backToList() {
		finish();
	}

	public void showTips(final String tips) {
		// Posting to mHandler lets background code call this. The toast sits at the top at full
		// width, offset 50 dp turned into pixels by density; density 2.0 gives 100 px.
		mHandler.post(new Runnable() {
			public void run() {
				// 最后一个参数是 Toast大小的控制变量
				DisplayMetrics metrics = new DisplayMetrics();
				float density = getResources().getDisplayMetrics().density;
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast, null);
				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);
				TextView tv = (TextView) layout.findViewById(R.id.toastinfo);
				tv.setText(tips);
				tv.setTextColor(Color.WHITE);
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
						(int) (50 * density));
				toast.show();
			}
		});
	}

	// 发送按钮
	public void OnSend(View view) {
		// The upload runs on a background thread; SendAsync.onPostExecute cancels the dialog and
		// reports the result.
		new SendAsync().execute();
		LoadingShow("正在发送,请稍候...");
	}

	/**
	 * Called from SendAsync's background thread. It reads the form, checks the photo count, and
	 * writes a multipart body by hand. It returns a validation message, the response body decoded
	 * as GBK, or "err" on any exception.
	 */
	private String uploadFile(String uploadUrl) {
		String the_no = no_edit.getText().toString();// 违法通知单号码
		String car_no = illegal_car_license_edit.getText().toString();// 违法车牌号
		String car_color = illegal_car_color_content_text.getText().toString();// 车辆颜色
		String car_type = illegal_car_type_content_text.getText().toString();// 车辆类型
		String license_color = illegal_car_license_color_content_text.getText()
				.toString();
		String illegal_time = editdate.getText().toString() + "  "
				+ edittime.getText().toString();// 违法时间
		String lkgid = road_code.getText().toString();// 路段代码
		String lkdm = road_code_text.getText().toString();// 路段代码
		String licheng = intersection_km.getText().toString();// 路口公里
		String lddm = intersection_km_text.getText().toString();// 路口桩号
		String strKm = illegal_km_edit.getText().toString();// 公里数
		String illegal_location = illegal_location_edit.getText().toString();// 违法地点
		int totalPicNum = 0;// 总共的照片数目
		String msgresult;
		// Counts photos across all categories; e.g. lists of 2, 0 and 0 total 2, which fails the
		// check below without any network call.
		for (int i = 0; i < maplist.size(); i++) {
			totalPicNum = totalPicNum + maplist.get(i).size();
		}
		if (totalPicNum < 3) {
			// 取证照片不足三张的时候
			return "至少上传三张照片！";
		} else {
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			HttpURLConnection conn = null;
			try {
				String boundary = "---------------------------11538186919912";
				URL url = new URL(uploadUrl);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestProperty("Cookie", phpsessidName + "="
						+ Psession);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				// 超时时间
				conn.setReadTimeout(100000);
				// 连接超时时间
				conn.setConnectTimeout(100000);

				conn.setRequestMethod("POST");

				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				// Each text part is written as a boundary line, a Content-Disposition header, a
				// blank line, the value, then CRLF. Headers go through writeBytes, while values
				// use getBytes with the platform charset.
				DataOutputStream dos = new DataOutputStream(
						conn.getOutputStream());
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"the_no\""
						+ lineEnd);
				// The leading lineEnd produces the blank line that separates the part header from
				// the value.
				dos.write((lineEnd + "" + the_no + lineEnd).getBytes());

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"car_no\""
						+ lineEnd);
				dos.write((lineEnd + "" + car_no + lineEnd).getBytes());

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"car_color\""
						+ lineEnd);
				dos.write((lineEnd + "" + car_color + lineEnd).getBytes());

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"car_type\""
						+ lineEnd);
				dos.write((lineEnd + "" + car_type + lineEnd).getBytes());

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				// The plate colour is sent under the field name "car_no_color".
				dos.writeBytes("Content-Disposition: form-data; name=\"car_no_color\""
						+ lineEnd);
				dos.write((lineEnd + "" + license_color + lineEnd).getBytes());

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"illegal_time\""
						+ lineEnd);
				dos.write((lineEnd + "" + illegal_time + lineEnd).getBytes());

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"illegal_location\""
						+ lineEnd);
				dos.write((lineEnd + "" + illegal_location + lineEnd).getBytes());

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				// "lkdm" carries the chosen segment text, "lddm" the chosen intersection text, and
				// "mi" the kilometre field.
				dos.writeBytes("Content-Disposition: form-data; name=\"lkdm\""
						+ lineEnd);
				dos.write((lineEnd + "" + lkdm + lineEnd).getBytes());

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"lddm\""
						+ lineEnd);
				dos.write((lineEnd + "" + lddm + lineEnd).getBytes());

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"mi\""
						+ lineEnd);
				dos.write((lineEnd + "" + strKm + lineEnd).getBytes());

				// File parts are named "uploadedfile_" + category id + "0" + photo index; e.g.
				// category 2, photo 1 gives "uploadedfile_201". The filename is the URL-encoded
				// category name followed by the index.
				if (null != photo_categoryListString
						&& photo_categoryListString.size() != 0) {
					int countnum = photo_categoryListString.size();
					for (int i = 0; i < countnum; i++) {
						// Assumes maplist holds at least one list per category, as InitView builds
						// it.
						List<Bitmap> list = maplist.get(i);
						for (int j = 0; j < list.size(); j++) {
							Bitmap bitmap = list.get(j);
							dos.writeBytes(twoHyphens + boundary + lineEnd);
							dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile_"
									+ photo_categoryListString.get(i).get(
											"category_id")
									+ "0"
									+ j
									+ "\";filename=\""
									+ URLEncoder.encode(""
											+ photo_categoryListString.get(i)
													.get("name") + j, "UTF-8")
									+ "\"" + lineEnd);
							dos.writeBytes(lineEnd);
							// Each bitmap is re-encoded as JPEG, lowering quality until it is at
							// most about 100 KB, then streamed in 8 KB chunks.
							InputStream inputstr = getPressedImageInputStream(bitmap);
							int bytes = 0;
							byte[] buffer = new byte[1024 * 8];
							while ((bytes = inputstr.read(buffer)) != -1) {
								dos.write(buffer, 0, bytes);
							}
							inputstr.close();
							dos.writeBytes(lineEnd);
						}
					}
				}
				// The closing boundary carries trailing hyphens to end the multipart body.
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				dos.flush();
				dos.close();
				InputStream is = conn.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "GBK");
				BufferedReader br = new BufferedReader(isr);
				StringBuilder str = new StringBuilder();
				// Lines are joined without separators, so SendAsync compares against the whole
				// body as one string.
				String s = br.readLine();

				while (s != null) {
					str.append(s);
					s = br.readLine();
				}
				msgresult = str.toString();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				msgresult = "err";
			} finally {
				// Runs on success and on failure alike, so the connection is released in both
				// cases.
				if (conn != null) {
					conn.disconnect();
				}
			}
			return msgresult;
		}
	}

	/**
	 * Fetches segment and intersection data in the background, stores it in SQLite, then reloads
	 * the in-memory caches on the main thread.
	 */
	class getNeedCacheDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... param) {
			// POST with an empty form body; only the session cookie identifies the user.
			HttpPost request = new HttpPost(OaUrl
					+ getString(R.string.url_illegal_needcachedata));
			request.setHeader("Cookie", phpsessidName + "="
					+ Psession);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(entity);
				HttpResponse httpResponse = httpClient
						.execute(request);
				StringBuilder str = new StringBuilder();
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(httpResponse.getEntity()
									.getContent()));
					String s;
					while ((s = buffer.readLine()) != null) {
						str.append(s);
					}
					String result = str.toString();
					// 判断是否退出
					if (result.startsWith("<!DOCTYPE html")
							|| result.startsWith("<html")) {
						Intent intent = new Intent();
						intent.putExtra("RELOGIN", "isLost");
						intent.setClass(IIlegalParkingView.this, login.class);
						startActivity(intent);
						finish();
					}
					// The response holds "lddm", an object stored whole as one row of
					// table_intersection, and "dldm", an array whose {key, name, area} items each
					// become a row of table_road_code.
					JSONObject checknewjson = new JSONObject(result);
					mDbWrite = mDatabaseHelper.getWritableDatabase();
					// 路口的JSON
					JSONObject lddm_obj = checknewjson.getJSONObject("lddm");
					ContentValues values = new ContentValues();
					values.put("street_info_array", lddm_obj.toString());
					mDbWrite.insert("table_intersection", null, values);
					JSONArray dldm_array = checknewjson.getJSONArray("dldm");
					for (int i = 0; i < dldm_array.length(); i++) {
						JSONObject object = dldm_array.getJSONObject(i);
						String key = object.get("key").toString();
						String name = object.get("name").toString();
						String area = object.get("area").toString();
						ContentValues values1 = new ContentValues();
						values1.put("key", key);
						values1.put("name", name);
						values1.put("area", area);
						mDbWrite.insert("table_road_code", null, values1);
					}
					mDbWrite.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A refused connection also sends the user to login; any other failure is only
				// logged.
				if (e instanceof HttpHostConnectException) {
					Intent intent = new Intent();
					intent.putExtra("RELOGIN", "isLost");
					intent.setClass(IIlegalParkingView.this, login.class);
					startActivity(intent);
					finish();
				}
			} finally {
				// Closes the database if an exception skipped the close above, and shuts down the
				// client's connections.
				if (mDbWrite != null && mDbWrite.isOpen()) {
					mDbWrite.close();
				}
				httpClient.getConnectionManager().shutdown();
			}
			// The result is always "ok"; onPostExecute does not read it.
			return "ok";
		}

		@Override
		protected void onPostExecute(String result) {
			dldmSelectListString = dldmCaches(null, null);// 首次查询，没有条件
			intersectionSelectListString = intersectionCaches();
			LoadingHide();
			super.onPostExecute(result);
		}
	}

	public void OnFinished() {
		// Since maplist is static, clearing it drops this form's bitmaps before the activity
		// closes.
		maplist.clear();
		finish();
	}

	// 返回按钮二
	public void onBack(View view) {
		OnFinished();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Clears photos and finishes on back press; the default key handling still runs
		// afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			OnFinished();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 对图片进行处理并生成可传输的流 参数为路径
	 * 
	 * */
	public InputStream getPressedImageInputStream(String path) {
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		bitmap = BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		int imgwidth = options.outWidth;
		int imgheight = options.outHeight;
		int be = 1;
		float hh = 1280f;// 设置高度为1280f
		float ww = 720f;// 设置宽度为720f
		if (imgwidth > imgheight && imgwidth > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) ((options.outWidth) / ww);
		} else if (imgwidth < imgheight && imgheight > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (options.outHeight / hh);
		}
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		bitmap = BitmapFactory.decodeFile(path, options);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 把压缩后的数据baos存放到ByteArrayInputStream中
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int quality = 100;
		// The loop re-encodes at 100, then 90, 80 and so on, stopping once the JPEG is 100 KB or
		// less; the first pass repeats quality 100.
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里压缩quality%，把压缩后的数据存放到baos中
			quality -= 10;// 每次都减少10
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * 获得地址缓存
	 * 
	 * @return
	 */
	public List<Map<String, Object>> addressCaches() {
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead
				.rawQuery(
						"select distinct * from table_accident_street",
						null);
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		while (null != mCursor && mCursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("street_id",
					mCursor.getString(mCursor.getColumnIndex("street_id")));
			map.put("street_name",
					mCursor.getString(mCursor.getColumnIndex("street_name")));
			map.put("street_children", mCursor
					.getString(mCursor.getColumnIndex("street_children")));
			lists.add(map);
		}
		mDbRead.close();
		mCursor.close();
		return lists;
	}

	/**
	 * 链表转数组
	 * 
	 * @param listmap
	 * @return
	 */
	protected String[] getStringArray(List<Map<String, Object>> listmap) {
		int count = listmap.size();
		String[] array = new String[count];
		for (int i = 0; i < count; i++) {
			array[i] = listmap.get(i).get("key").toString()
					+ listmap.get(i).get("name").toString();
		}
		return array;
	}

	/**
	 * 根据值获得其在数组中的位置
	 * 
	 * @param array
	 * @param text
	 * @return
	 */
	protected int getPosion(String[] array, String text) {
		if (null == array || TextUtils.isEmpty(text)) {
			return 0;
		}
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(text)) {
				// 获得所选择的选项的下标
				return i;
			}
		}
		return 0;
	}

	/**
	 * 获得路段代码列表
	 * 
	 * @return
	 */
	public List<Map<String, Object>> dldmCaches(String condition, String area) {
		mDbRead = mDatabaseHelper.getReadableDatabase();
		// area参数不为空
		if (!TextUtils.isEmpty(area)) {
			String area_condition = "";
			if (area.equals("桥西区")) {
				area_condition = "area = 130501";
			} else if (area.equals("桥东区")) {
				area_condition = "area = 130502";
			} else {
				area_condition = "area != 130501 and area != 130502";
			}
			// 条件为空的时候，无条件查询
			if (TextUtils.isEmpty(condition)) {
				String sql = "select distinct key,name from table_road_code where "
						+ area_condition;
				System.out.println(sql);
				mCursor = mDbRead.rawQuery(sql, null);
			}
			// 有条件的查找路段代码
			else {
				String sql = "select distinct key,name from table_road_code where key like ? and "
						+ area_condition;
				String[] selectionArgs = { condition + "%" };
				System.out.println(sql);
				// 根据路段代码进行模糊查找
				mCursor = mDbRead.rawQuery(sql, selectionArgs);
			}
		} else {
			// 条件为空的时候，无条件查询
			if (TextUtils.isEmpty(condition)) {
				String sql = "select distinct key,name from table_road_code";
				System.out.println(sql);
				mCursor = mDbRead.rawQuery(sql, null);
			} else {
				String sql = "select distinct key,name from table_road_code where key like ? ";
				String[] selectionArgs = { condition + "%" };
				System.out.println(sql);
				mCursor = mDbRead.rawQuery(sql, selectionArgs);
			}
		}
		// Every branch assigns mCursor before this loop; no rows yield an empty list.
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		while (null != mCursor && mCursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("key", mCursor.getString(mCursor.getColumnIndex("key")));
			map.put("name", mCursor.getString(mCursor.getColumnIndex("name")));
			lists.add(map);
		}
		mDbRead.close();
		mCursor.close();
		return lists;
	}

	/**
	 * 获得路口代码列表
	 * 
	 * @return
	 */
	public String intersectionCaches() {
		String result = "";
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor = mDbRead.rawQuery(
				"select distinct * from table_intersection", null);
		while (null != mCursor && mCursor.moveToNext()) {
			result = mCursor.getString(mCursor
					.getColumnIndex("street_info_array"));
		}
		mDbRead.close();
		mCursor.close();
		return result;
	}

	// 列表选择
	public void showDialogChoose(final String[] array,
			final TextView textView, int whichChoose) {

		new AlertDialog.Builder(this)
				.setTitle("请选择")
				.setSingleChoiceItems(array, whichChoose,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								textView.setText(array[which]);
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * 保存拍照得到的图片
	 */
	public Bitmap saveImage(Intent data) {
		// Uses the "data" extra of the camera result, else the file the camera was told to write
		// (path). The bitmap is written as a JPEG at quality
		// 100 under TakePhotoUtils.PHOTO_DIR with a timestamp name, and the bitmap, not the file,
		// is returned.
		Bitmap bitmap = null;
		if (data != null && data.getExtras() != null) {
			bitmap = (Bitmap) data.getExtras().get("data");
		}
		if (bitmap == null) {
			// With no thumbnail in the result, the full camera file at path is sampled and
			// size-reduced by getPressedImageInputStream before decoding.
			bitmap = BitmapFactory.decodeStream(getPressedImageInputStream(path));
		}
		bitmap = Bimp.decodeSampledBitmapFromResource(bitmap, 480, 800);
		FileOutputStream out = null;
		if (!TakePhotoUtils.PHOTO_DIR.exists()) {
			boolean iscreat = TakePhotoUtils.PHOTO_DIR.mkdirs();
			Log.e("YAO", iscreat + "");
		}
		// A local File shadows the field, so mCurrentPhotoFile keeps the camera's file; a compress
		// failure is only logged and the bitmap is still returned.
		String strFileName = System.currentTimeMillis() + ".jpg";
		File mCurrentPhotoFile = new File(TakePhotoUtils.PHOTO_DIR, strFileName);
		try {
			out = new FileOutputStream(mCurrentPhotoFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * 对图片进行处理并生成可传输的流 参数为图片
	 * 
	 * */
	public static InputStream getPressedImageInputStream(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 把压缩后的数据baos存放到ByteArrayInputStream中
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int quality = 100;
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里压缩quality%，把压缩后的数据存放到baos中
			quality -= 10;// 每次都减少10
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * Finishes without clearing maplist, unlike onBack and the back key.
	 */
	public void OnBack(View viwe) {
		finish();
	}

	/**
	 * Bottom popup offering camera, album or cancel for one photo category, given as requestCode.
	 * The constructor shows the popup at once.
	 */
	public class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext, View parent,
				final int requestCode) {
			View view = View.inflate(mContext, R.layout.item_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_2));
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			// A background drawable together with outside touch lets a tap outside the popup
			// dismiss it.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();
			Button camera = (Button) view.findViewById(R.id.item_popupwindows_camera);
			LinearLayout album = (LinearLayout) view.findViewById(R.id.item_popupwindows_Photo);
			Button cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			camera.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					photo(requestCode);
					dismiss();
				}
			});
			album.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The album screen starts with request code 0; the category goes in the
					// "requestCode" extra and comes back as "position" under RESULT_PHOTOS.
					Intent intent = new Intent(IIlegalParkingView.this,
							TestPicActivity.class);
					intent.putExtra("requestCode", requestCode);
					intent.putExtra("whichActivityFrom", "IllegalParkingView");
					startActivityForResult(intent, 0);
					dismiss();
				}
			});
			cancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	/**
	 * Runs uploadFile off the main thread and reports its result as a toast.
	 */
	private class SendAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... param) {
			return uploadFile(OaUrl + weburl);
		}

		@Override
		protected void onPostExecute(String result) {
			mpDialog.cancel();
			// "err" marks a network or stream failure; "must" shows the toast_must string
			// resource.
			if (result.equals("err")) {
				Toast.makeText(IIlegalParkingView.this, "发送失败，请检查网络连接状况！",
						Toast.LENGTH_LONG).show();
			} else if (result.equals("must")) {
				String toast_must = getString(R.string.toast_must);
				Toast.makeText(IIlegalParkingView.this, toast_must,
						Toast.LENGTH_LONG).show();
			} else {
				// Success is the quoted text "OK" as the server returns it; it shows the success
				// toast and closes through OnFinished. Any other text, including the three-photo
				// message, is shown as is.
				if (result.equals("\"OK\"")) {
					Toast.makeText(IIlegalParkingView.this,
							getString(R.string.success), Toast.LENGTH_LONG)
							.show();
					OnFinished();
				} else {
					Toast.makeText(IIlegalParkingView.this, result,
							Toast.LENGTH_LONG).show();
				}
			}
			super.onPostExecute(result);
		}
	}
}
