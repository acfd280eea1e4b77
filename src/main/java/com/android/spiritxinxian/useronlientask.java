package com.android.spiritxinxian;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Online state: while it runs (from the main grid after login until logout or exit) it tells the
 * server every REPORT_PERIOD that the user is still online, by posting the user's uid (LOGIN_UID)
 * to the LOGIN_UID address with the session, so that the server can count the user's online time.
 */
public class useronlientask extends Service {

	private static final long REPORT_PERIOD = 60 * 1000;

	private String OaUrl, Psession, Uid, phpsessidName, weburl;
	private Thread reportThread;
	private volatile boolean running;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		synchronized (this) {
			OaUrl = Shared.getString("OaUrl", "");
			Psession = Shared.getString("Psession", "");
			Uid = Shared.getString("UID", "");
			phpsessidName = getString(R.string.sessid_name);
			weburl = getString(R.string.LOGIN_UID);
		}
		if (reportThread == null) {
			running = true;
			reportThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (running) {
						report();
						try {
							Thread.sleep(REPORT_PERIOD);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}, "useronlientask");
			reportThread.setDaemon(true);
			reportThread.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		if (reportThread != null) {
			reportThread.interrupt();
			reportThread = null;
		}
		super.onDestroy();
	}

	/** One report; the server's answer (OK, or IsLost for a lost session), "" when unreachable. */
	String report() {
		String url, cookie, uid;
		synchronized (this) {
			url = OaUrl + weburl;
			cookie = phpsessidName + "=" + Psession;
			uid = Uid;
		}
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(url);
			request.setHeader("Cookie", cookie);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("LOGIN_UID", uid));
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8").trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return "";
	}
}
