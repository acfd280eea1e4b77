/*
 * Weather screen. onCreate reads the server address and session from the "login" preferences,
 * picks the city, and calls showWeather, which shows the loading animation and starts
 * WeatherAsync. The task posts the city through getWeather. onPostExecute then branches on the
 * body: it returns to login, shows the no-data dialog, shows a timeout toast, or parses a JSON
 * object whose first "days" entry fills the header and the rest fill the list. Picking a city in
 * citylist runs showWeather again with the new name.
 */
package com.td.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.list.citylist;
import com.td.list.weathersearch;

import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 天气预报：一个城市今天和后几天的天气，由办公服务器给出。城市由 "City" 给出（weathersearch），
 * 没有时（主界面打开，带 "title"）为城市列表的第一个。可在城市列表（citylist，带回 "CurrCity"）
 * 换城市，或到 weathersearch 查询别的城市。
 */
public class weatherview extends BaseActivity {
	/**
	 * Request code for citylist, checked again in onActivityResult.
	 */
	private static final int CHOOSE_CITY = 1;
	// 天气的服务器路径，接在 OaUrl 之后
	private static final String WEATHER_URL = "/mobile/weather/query";

	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private String phpsessidName;
	private String City;

	private TextView textCity;
	private TextView textDate;
	private TextView textWeather;
	private TextView textTemperature;
	private TextView textWind;
	private ListView weatherlist;
	private LinearLayout weatherlayout;
	private LinearLayout layout;
	private ImageView loadinggif;
	private AnimationDrawable anim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weatherview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		phpsessidName = getString(R.string.sessid_name);

		TextView title = (TextView) findViewById(R.id.textView1);
		String titleText = getIntent().getStringExtra("title");
		if (titleText != null) {
			title.setText(titleText);
		}
		City = getIntent().getStringExtra("City");
		if (City == null) {
			// Without the extra, the first entry of the city array resource is used.
			City = getResources().getStringArray(R.array.city)[0];
		}

		textCity = (TextView) findViewById(R.id.textCity);
		textDate = (TextView) findViewById(R.id.textDate);
		textWeather = (TextView) findViewById(R.id.textWeather);
		textTemperature = (TextView) findViewById(R.id.textTemperature);
		textWind = (TextView) findViewById(R.id.textWind);
		weatherlist = (ListView) findViewById(R.id.weatherlist);
		weatherlayout = (LinearLayout) findViewById(R.id.weatherlayout);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = (AnimationDrawable) loadinggif.getBackground();

		showWeather();
	}

	private void showWeather() {
		textCity.setText(City);
		// Old results are hidden and the loading area is shown while the new request runs.
		weatherlayout.setVisibility(View.GONE);
		layout.setVisibility(View.VISIBLE);
		// Stopping before starting restarts the frame animation when showWeather runs again for
		// another city.
		anim.stop();
		anim.start();
		new WeatherAsync().execute(City);
	}

	// 服务器的回答；连不上时为空串
	public String getWeather(String city) {
		String result = "";
		HttpPost request = new HttpPost(OaUrl + WEATHER_URL);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("CITY", city));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			// Any other status leaves result as "", which onPostExecute reports as a timeout.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8").trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	// 服务器没有这个城市的天气时提示
	public void nodata() {
		// The same dialog serves both the server's no-data answer and a reply that fails to parse.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.queryfailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(R.string.results_notfind);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private class WeatherAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... city) {
			return getWeather(city[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The loading animation ends on every outcome before the branches run.
			anim.stop();
			layout.setVisibility(View.GONE);
			// The branches test the trimmed body in order. "IsLost" means the session has ended.
			// The quoted string "NODATA", quotes included, means the server has no data for the
			// city. An empty string means there was no usable reply.
			if (result.equals("IsLost")) {
				// 会话已失效：回登录界面（登录界面随启动流程进入构建，这里按类名打开）
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClassName(weatherview.this, "com.android.spiritxinxian.login");
				startActivity(intent);
				finish();
			} else if (result.equals("\"NODATA\"")) {
				nodata();
			} else if (result.equals("")) {
				Toast.makeText(weatherview.this, R.string.connection_timed_out, Toast.LENGTH_LONG).show();
			} else {
				try {
					// The expected shape is {"city":..., "days":[{date, weather, temperature,
					// wind}, ...]}. A missing key or invalid JSON jumps to the catch and shows the
					// no-data dialog.
					JSONObject json = new JSONObject(result);
					JSONArray days = json.getJSONArray("days");
					List<Map<String, Object>> later = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < days.length(); i++) {
						JSONObject day = days.getJSONObject(i);
						// Day 0 is today and fills the header. For example, five days give the
						// header plus a four-row list.
						if (i == 0) {
							textDate.setText(day.getString("date"));
							textWeather.setText(day.getString("weather"));
							textTemperature.setText(day.getString("temperature"));
							textWind.setText(day.getString("wind"));
						} else {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("date", day.getString("date"));
							map.put("weather", day.getString("weather"));
							map.put("temperature", day.getString("temperature"));
							map.put("wind", day.getString("wind"));
							later.add(map);
						}
					}
					// The city name from the server replaces the one showWeather put up.
					textCity.setText(json.getString("city"));
					weatherlist.setAdapter(new SimpleAdapter(weatherview.this, later, R.layout.weather_item,
							new String[] { "date", "weather", "temperature", "wind" },
							new int[] { R.id.itemDate, R.id.itemWeather, R.id.itemTemperature, R.id.itemWind }));
					// Results become visible only after parsing succeeds. If parsing throws, they
					// stay hidden.
					weatherlayout.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
					nodata();
				}
			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// citylist 总是以 RESULT_CANCELED 返回；选了城市时 "CurrCity" 不为空
		if (requestCode == CHOOSE_CITY && data != null) {
			String CurrCity = data.getStringExtra("CurrCity");
			// An empty or missing CurrCity keeps the current city and skips the reload.
			if (!TextUtils.isEmpty(CurrCity)) {
				City = CurrCity;
				showWeather();
			}
		}
	}

	public void OnChooseCity(View view) {
		Intent intent = new Intent(this, citylist.class);
		startActivityForResult(intent, CHOOSE_CITY);
	}

	public void OnSearchCity(View view) {
		// The search screen is started without asking for a result, so nothing returns to this
		// page.
		Intent intent = new Intent(this, weathersearch.class);
		startActivity(intent);
	}

	public void OnBackToMain(View view) {
		finish();
	}
}
