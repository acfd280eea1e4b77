/*
 * Shows one illegal-parking record read-only. onCreate reads stored login values from the "login"
 * preferences, takes the record id from the launching intent and starts GetDetails. GetDetails
 * posts the id to the detail endpoint on a background thread, copies the JSON fields into the
 * shared illegalParking object and builds one image list per picture slot in maplist. Back on the
 * main thread, onPostExecute either shows the no-data panel or fills the text views and photo list
 * through setData. basicMsgClick and takePhoto switch between the details pane and the photo pane,
 * and a "send_ok" broadcast closes the screen.
 */
package com.zalrofen.Illegalparking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.zalrofen.accidentreatment.ImgInfo;
import com.zalrofen.accidentreatment.ShowPhotoAdapter;
import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class IllegalParkingShowView extends BaseActivity {

	private TextView no_edit;
	private TextView illegal_car_license_edit;

	private TextView editdate;

	private TextView illegal_car_color_content_text;
	private TextView illegal_car_license_color_content_text;
	private TextView illegal_car_type_content_text;
	private TextView edittime;
	private TextView road_code;
	private TextView road_code_text;
	private TextView intersection_km;
	private TextView intersection_km_text;
	private TextView illegal_km_edit;
	private TextView illegal_location_edit;
	private LinearLayout basic_layout;
	private LinearLayout photo;
	private RelativeLayout content;
	private String id;
	private ListView photo_list;
	/**
	 * Category labels from the pic_category_desc array; their position in the array becomes each
	 * category's id in InitView.
	 */
	private String[] picCategoryDesc;
	
	private List<Map<String, String>> photo_categoryListString;
	private ShowPhotoAdapter photoAdatper;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private HashMap<String, String> hmap = new HashMap<String, String>();
	private SharedPreferences Shared;
	private String Psession;
	private String OaUrl;
	private String phpsessidName;
	private String Uid;
	/**
	 * Created here and never reassigned; GetDetails fills it in place on the worker thread and
	 * setData reads it on the main thread after the task finishes.
	 */
	private IllegalParking illegalParking = new IllegalParking();
	/**
	 * One inner list per picture slot, each holding a single ImgInfo; the photo adapter receives
	 * it together with the category list.
	 */
	private List<List<ImgInfo>> maplist = new ArrayList<List<ImgInfo>>();
	/**
	 * Number of picture slots read from the response, as the keys pic1 to pic3.
	 */
	private final int SHOW_PICTRUE_NUM = 3;
	DataReceiver dataReceiver;
	private LinearLayout loadingLayout;
	private ImageView loadinggif;
	private LinearLayout nodataLayout;
	private AnimationDrawable anim;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.illegal_parking_show_view);
		phpsessidName = getString(R.string.sessid_name);
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		Uid = Shared.getString("UID", "");
		
		picCategoryDesc = this.getResources().getStringArray(
				R.array.pic_category_desc);
		
		// initLoading must run before execute(), because AsyncTask calls onPreExecute
		// synchronously on this thread and showLoading there uses the loading views and animation
		// that initLoading looks up.
		initLoading();
		// Record id that the detail request posts as its id form field.
		id = getIntent().getStringExtra("id");
		new GetDetails().execute();
		// InitView runs after the task starts, but onPostExecute is delivered on the main thread
		// only after onCreate returns, so the views setData writes to are bound by then.
		InitView();

		// Closes this screen when a "send_ok" broadcast arrives; the receiver stays registered
		// until then or until onDestroy.
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("send_ok");
		registerReceiver(dataReceiver, filter);
	}

	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Unregisters itself and clears the field first so onDestroy does not unregister it a
			// second time, which Android rejects with an IllegalArgumentException.
			unregisterReceiver(dataReceiver);
			dataReceiver = null;
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The null check skips a receiver already removed in onReceive.
		if (dataReceiver != null) {
			unregisterReceiver(dataReceiver);
			dataReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Binds the text and layout views and builds the photo category list; initLoading runs again
	 * here and re-reads the same loading views.
	 */
	public void InitView() {
		initLoading();
		basic_layout = (LinearLayout) findViewById(R.id.basic_layout);
		photo = (LinearLayout) findViewById(R.id.photo);

		content = (RelativeLayout) findViewById(R.id.content);

		no_edit = (TextView) findViewById(R.id.no_edit);

		illegal_car_license_edit = (TextView) findViewById(R.id.illegal_car_license_edit);

		editdate = (TextView) findViewById(R.id.editdate);
		illegal_car_color_content_text = (TextView) findViewById(R.id.illegal_car_color_content_text);

		illegal_car_type_content_text = (TextView) findViewById(R.id.illegal_car_type_content_text);

		illegal_car_license_color_content_text = (TextView) findViewById(R.id.illegal_car_license_color_content_text);
		edittime = (TextView) findViewById(R.id.edittime);

		road_code = (TextView) findViewById(R.id.road_code);
		road_code_text = (TextView) findViewById(R.id.road_code_text);
		intersection_km = (TextView) findViewById(R.id.intersection_km);

		intersection_km_text = (TextView) findViewById(R.id.intersection_km_text);

		illegal_km_edit = (TextView) findViewById(R.id.illegal_km_edit);
		illegal_location_edit = (TextView) findViewById(R.id.illegal_location_edit);

		photo_list = (ListView) findViewById(R.id.photo_list);

		// Each category map pairs its array index, as a string, with its label; for example the
		// first label gets category_id "0".
		photo_categoryListString = new ArrayList<Map<String, String>>();
		for (int i = 0; i < picCategoryDesc.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("category_id", i + "");
			map.put("name", picCategoryDesc[i]);
			photo_categoryListString.add(map);
		}
		maplist = new ArrayList<List<ImgInfo>>();
	}

	/**
	 * Shows the details pane and hides the loading, no-data and photo panes; takePhoto does the
	 * reverse for the photo pane.
	 */
	public void basicMsgClick(View view) {
		if (illegalParking != null) {
			loadingLayout.setVisibility(View.GONE);
			nodataLayout.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			photo.setVisibility(View.GONE);
		}
	}

	public void takePhoto(View view) {
		if (illegalParking != null) {
			loadingLayout.setVisibility(View.GONE);
			nodataLayout.setVisibility(View.GONE);
			content.setVisibility(View.GONE);
			photo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the fields of illegalParking into the views and attaches a new ShowPhotoAdapter over
	 * the category list and maplist; it touches views, so it must run on the main thread after
	 * GetDetails succeeded.
	 */
	public void setData() {
		no_edit.setText(illegalParking.getThe_no());
		illegal_car_license_edit.setText(illegalParking.getCar_no());

		edittime.setText(illegalParking
				.getIllegal_time());
		illegal_car_color_content_text.setText(illegalParking.getCar_color());

		illegal_car_type_content_text.setText(illegalParking.getCar_type());

		illegal_car_license_color_content_text.setText(illegalParking.getCar_no_color());
		road_code_text.setText(illegalParking.getLkdm());

		intersection_km_text.setText(illegalParking.getLddm());

		illegal_km_edit.setText(illegalParking.getMi());

		illegal_location_edit.setText(illegalParking.getIllegal_location());

		photoAdatper = new ShowPhotoAdapter(this, photo_categoryListString,
				maplist);
		photo_list.setAdapter(photoAdatper);
	}

	public void OnBackToMain(View view) {

		finish();
	}

	public void backToList() {
		
		finish();
	}

	private class GetDetails extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected String doInBackground(Void... params) {
			
			// status stays null unless every step below succeeds; onPostExecute treats null as no
			// data.
			String status = null;
			String result = "";
			// The endpoint path from resources is appended directly to the stored base URL.
			HttpPost ContentRequest = new HttpPost(OaUrl
					+ getString(R.string.url_illegal_detail));
			
			// Sends the stored session value as a cookie named by the sessid_name resource, so the
			// request runs under the logged-in session.
			ContentRequest.setHeader("Cookie", phpsessidName + "=" + Psession);
			
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			params1.add(new BasicNameValuePair("id", id));
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params1, "UTF-8");
				ContentRequest.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(ContentRequest);
				// On any status other than 200, result stays empty and the JSONObject constructor
				// below throws, which ends in the catch with status null.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils.toString(httpResponse
							.getEntity());

				}

				JSONObject jsonobject = new JSONObject(result);

				// getString throws if a key is missing, so a partial response leaves status null,
				// while fields set before the missing key stay in illegalParking.
				illegalParking.setThe_no(jsonobject.getString("the_no"));
				illegalParking.setCar_no(jsonobject.getString("car_no"));
				illegalParking.setCar_color(jsonobject.getString("car_color"));
				illegalParking.setCar_type(jsonobject.getString("car_type"));
				illegalParking.setCar_no_color(jsonobject.getString("car_no_color"));
				illegalParking.setIllegal_time(jsonobject.getString("illegal_time"));
				illegalParking.setIllegal_location(jsonobject.getString("illegal_location"));
				illegalParking.setLkdm(jsonobject.getString("lkdm"));
				illegalParking.setLddm(jsonobject.getString("lddm"));
				illegalParking.setMi(jsonobject.getString("mi"));

				// Each slot becomes its own one-item list: for i = 0 the file name is the base URL
				// plus the value of pic1 and the id is "0", and three slots give three inner
				// lists.
				for (int i = 0; i < SHOW_PICTRUE_NUM; i++) {
					List<ImgInfo> imgInfos = new ArrayList<ImgInfo>();
					ImgInfo imgInfo = new ImgInfo();
					imgInfo.setFile_name(OaUrl
							+ jsonobject.getString("pic" + (i + 1)));
					imgInfo.setId("" + i);
					imgInfos.add(imgInfo);
					maplist.add(imgInfos);

				}

				status = "OK";
			} catch (Exception e) {
				// Network, status and parsing failures are only logged; the null status is what
				// reports them to onPostExecute.
				Log.e("accidentShowView", String.valueOf(e.getMessage()));
			} finally {
				// Shutting down the connection manager releases the client's connections whether
				// or not the request succeeded.
				httpClient.getConnectionManager().shutdown();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			// stopLoading hides the spinner and returns its argument, so a null result shows the
			// no-data panel and skips setData; otherwise the data is filled in and stopLoading
			// runs again with false.
			if (!stopLoading(result == null)) {
				setData();
				stopLoading(false);
				super.onPostExecute(result);
			}

		}

	}
	
	private void showLoading() {

		nodataLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		anim.start();
	}

	/**
	 * Stops the animation and hides the loading panel on every call; with no data it also hides
	 * basic_layout and shows the no-data panel. It returns the flag unchanged so the caller can
	 * branch on it.
	 */
	private Boolean stopLoading(Boolean isNODATA) {

		loadingLayout.setVisibility(View.GONE);
		if (isNODATA) {

			nodataLayout.setVisibility(View.VISIBLE);
			basic_layout.setVisibility(View.GONE);
		} else {

			nodataLayout.setVisibility(View.GONE);
		}

		anim.stop();
		return isNODATA;
	}
	
	/**
	 * Takes the AnimationDrawable set as the background of imageView2, so the cast fails if that
	 * background is another drawable type; the animation stays stopped until showLoading starts
	 * it.
	 */
	private void initLoading() {
		loadingLayout = (LinearLayout) this.findViewById(R.id.loadingLayout);
		loadinggif = (ImageView) this.findViewById(R.id.imageView2);
		nodataLayout = (LinearLayout) this.findViewById(R.id.nodataLayout);
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
	}
	
	public void onBack(View view){
		finish();
	}
}
