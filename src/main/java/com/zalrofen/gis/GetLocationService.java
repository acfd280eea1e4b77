/*
 * Records one position per start. onStartCommand reloads the session and server address from the
 * "login" preferences, creates the Baidu LocationClient on the first start only, and starts it.
 * The first fix stops the client and hands the location to SendLocation, which posts it off the
 * main thread through sendLocation and then calls stopSelf. onDestroy stops the client too, for a
 * service that ends before any fix arrives.
 */
package com.zalrofen.gis;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import com.android.spiritxinxian.R;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 记录一次当前位置：用百度定位取一次位置，把经纬度、地址和时间（A=add, LATITUDE, LONGITUDE,
 * ADDRESS, TIME）带会话提交到 footprints_url，然后停止。每次启动记录一次。
 */
public class GetLocationService extends Service {

	private LocationClient mLocationClient;
	private String Psession, OaUrl, phpsessidName;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = shared.getString("Psession", "");
		OaUrl = shared.getString("OaUrl", "");
		// These are re-read on every start, so each post uses whatever session and server are
		// stored at that time.
		phpsessidName = getString(R.string.sessid_name);

		// The listener is registered only once; later starts reuse the same client and just call
		// start again.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext());
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			// Address lookup is requested so that getAddrStr has a value for the ADDRESS field
			// posted by sendLocation.
			option.setIsNeedAddress(true);
			mLocationClient.setLocOption(option);
			mLocationClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(final BDLocation location) {
					// The client is stopped before posting, so no further fix arrives and posts a
					// second record for the same start.
					mLocationClient.stop();
					new SendLocation().execute(location);
				}
			});
		}
		mLocationClient.start();
		// The system does not recreate the service if it is killed; the next record comes only
		// from the next explicit start.
		return START_NOT_STICKY;
	}

	private class SendLocation extends AsyncTask<BDLocation, Void, String> {

		@Override
		protected String doInBackground(BDLocation... params) {
			return sendLocation(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Called whatever the result, including "" on failure, so each start ends after one
			// attempt.
			stopSelf();
		}
	}

	/** 提交一次位置；返回服务器的回答，失败时为 "" */
	private String sendLocation(BDLocation location) {
		String result = "";
		HttpPost httpRequest = new HttpPost(OaUrl + getString(R.string.footprints_url));
		// The session travels as a cookie whose name comes from sessid_name and whose value is the
		// stored Psession.
		httpRequest.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("A", "add"));
		params.add(new BasicNameValuePair("LATITUDE", String.valueOf(location.getLatitude())));
		params.add(new BasicNameValuePair("LONGITUDE", String.valueOf(location.getLongitude())));
		params.add(new BasicNameValuePair("ADDRESS", location.getAddrStr()));
		params.add(new BasicNameValuePair("TIME", location.getTime()));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// The form is encoded as UTF-8 so non-ASCII addresses keep their characters; building
			// the entity can throw, which is why it sits inside the try.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Only a 200 reply body is kept, trimmed; any other status leaves "".
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8").trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the client's connections on success and on failure alike.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}
}
