/*
 * Shows telephone and post-code lookup results fetched from the server. onCreate reads the server
 * base URL and session from the "login" preferences, starts the loading animation and runs
 * ResultShowAsync. That task calls fetchResult off the main thread, which posts the intent's area,
 * telephone and post-code extras as a form. onPostExecute then either shows the no-data dialog for
 * "NOFINDDATA" or turns each element of the returned JSON array into a bold heading, six
 * label/value rows and a divider appended to resultLayout.
 */
package com.td.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.List;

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

public class tel_noview extends BaseActivity {
	private SharedPreferences Shared;
	private String weburl;
	/**
	 * Server base read from preferences; fetchResult joins it to weburl by plain concatenation
	 * with no separator added, and it is empty if nothing was stored.
	 */
	private String OaUrl;
	/**
	 * Session value sent as the "P" form field on every request.
	 */
	private String Psession;

	private ResultShowAsync ShowAsync;
	private LinearLayout resultLayout;
	/**
	 * Loading container; it is hidden once a result arrives, whatever that result is.
	 */
	private LinearLayout layout;
	private ImageView loadinggif;
	private AnimationDrawable anim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tel_noview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_tel_no);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		resultLayout = (LinearLayout) findViewById(R.id.linearLayout2);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);

		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		// The fresh AnimationDrawable is replaced by the image's own background, which must be an
		// AnimationDrawable or this cast throws.
		anim = (AnimationDrawable) loadinggif.getBackground();

		// Stopping before starting restarts the animation from its first frame.
		anim.stop();
		anim.start();
		// The network call runs in the task's background thread because Android forbids network
		// access on the main thread.
		ShowAsync = new ResultShowAsync();
		ShowAsync.execute();

	}

	/**
	 * Runs on the AsyncTask worker thread and never returns null: the body is returned only for
	 * HTTP 200, and any other status or any exception leaves the initial "".
	 */
	public String fetchResult() {
		String result = "";
		Intent intentCheck = getIntent();

		String strArea = intentCheck.getStringExtra("strArea");
		String strTel_no = intentCheck.getStringExtra("strTel_no");
		String strPost_no = intentCheck.getStringExtra("strPost_no");

		HttpPost request = new HttpPost(OaUrl + weburl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "getTelNoList"));
		params.add(new BasicNameValuePair("AREA", strArea));
		params.add(new BasicNameValuePair("TEL_NO", strTel_no));
		params.add(new BasicNameValuePair("POST_NO", strPost_no));
		HttpEntity entity = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			httpResponse = httpClient.execute(request);
			int statuscode = httpResponse.getStatusLine().getStatusCode();
			if (statuscode == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally so the per-call client releases its connections on success and on
			// failure alike.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	public void OnBack(View view) {

		finish();

	}

	// 当服务器无数据时提示用户暂无相关记录
	public void nodata() {
		String queryfailed = getString(R.string.queryfailed);
		String results_notfind = getString(R.string.results_notfind);
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setTitle(queryfailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(results_notfind);
		// Confirming closes both the dialog and the activity, returning the user to the previous
		// screen.
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		builder.create().show();
	}

	/**
	 * Bridges the background fetch to the UI: doInBackground returns the raw body and
	 * onPostExecute builds the views on the main thread.
	 */
	private class ResultShowAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {

			return fetchResult();
		}

		@Override
		protected void onPostExecute(String result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			String provinces = getString(R.string.provinces);
			String citys = getString(R.string.citys);
			String district_county = getString(R.string.district_county);
			String street = getString(R.string.street);
			String area = getString(R.string.area);
			String zip_code = getString(R.string.zip_code);
			// Exact match only; result cannot be null here because fetchResult starts from "".
			if (result.equals("NOFINDDATA")) {
				nodata();

			} else {
				
				try {

					// An empty body (non-200 or failed request) or any non-array text throws here,
					// landing in the catch below and showing the no-data dialog.
					JSONArray jsonarray = new JSONArray(result);
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jsoncontent = jsonarray.getJSONObject(i);
						String province = jsoncontent.getString("province");
						String city = jsoncontent.getString("city");
						String county = jsoncontent.getString("county");
						String town = jsoncontent.getString("town");
						String tel_no = jsoncontent.getString("tel_no");
						String post_no = jsoncontent.getString("post_no");
						// Parallel arrays: index j pairs label key[j] with value searchresult[j],
						// so the two orders must stay aligned.
						String searchresult[] = { province, city, county, town,
								tel_no, post_no };
						String key[] = { provinces, citys, district_county,
								street, area, zip_code };
						LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// Margins are in pixels, and one params object is shared by the heading
						// and every row of this element.
						rowParams.setMargins(15, 5, 15, 5);
						TextView provincetext = new TextView(tel_noview.this);
						provincetext.setTextColor(Color.rgb(51, 51, 51));
						provincetext.setTextSize(20);
						provincetext.setText(province);
						provincetext.setLayoutParams(rowParams);
						provincetext.getPaint().setFakeBoldText(true);
						resultLayout.addView(provincetext);

						for (int j = 0; j < searchresult.length; j++) {
							// This local shadows the layout field, so the hidden loading container
							// is not touched.
							LinearLayout layout = new LinearLayout(
									tel_noview.this);
							TextView keyText = new TextView(tel_noview.this);
							TextView valueText = new TextView(tel_noview.this);
							keyText.setTextColor(Color.rgb(51, 51, 51));
							TextPaint tp = keyText.getPaint();
							tp.setFakeBoldText(true);
							valueText.setTextColor(Color.rgb(127, 127, 127));
							keyText.setTextSize(16);
							valueText.setTextSize(16);
							keyText.setText(key[j]);
							valueText.setText(searchresult[j]);
							layout.addView(keyText);
							layout.addView(valueText);
							layout.setLayoutParams(rowParams);
							resultLayout.addView(layout);
						}
						LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, 1);
						View view = new View(tel_noview.this);
						view.setLayoutParams(dividerParams);
						view.setBackgroundColor(Color.rgb(200, 207, 212));
						resultLayout.addView(view);

					}
				} catch (Exception e) {
					e.printStackTrace();
					// Rows already added for earlier elements stay on screen when a later element
					// lacks a key and throws.
					nodata();
				}

			}

			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
}
