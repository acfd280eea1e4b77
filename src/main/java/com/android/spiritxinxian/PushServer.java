package com.android.spiritxinxian;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Message push: while it runs it asks the server every POLL_PERIOD for the user's new-item counts
 * (/mobile/default/count, as the main screens do) and tells the open screens by broadcast:
 * "messagepush" with the unread message count ("smsnum") for the message tab; when the message
 * count went up, "pushmsg_list" and "pushmsg_view" with "msgdata" n^message for the message list and
 * the chat screens; when another module's count went up, "pushoa" with "oadata" n^module for the
 * grid. The first answer after a start only sets the counts that later ones are compared with.
 * The screens start it after login and stop it at logout, and at exit when the address setting
 * says so (imserverconfig 0).
 */
public class PushServer extends Service {

	private static final long POLL_PERIOD = 30 * 1000;

	private String OaUrl, Psession, Uid, phpsessidName;
	private String last_update;
	private Map<String, String> lastCounts;
	private Thread pollThread;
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
			last_update = Shared.getString("last_update", "INIT");
			phpsessidName = getString(R.string.sessid_name);
		}
		if (pollThread == null) {
			running = true;
			pollThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (running) {
						poll();
						try {
							Thread.sleep(POLL_PERIOD);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}, "PushServer");
			pollThread.setDaemon(true);
			pollThread.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		if (pollThread != null) {
			pollThread.interrupt();
			pollThread = null;
		}
		super.onDestroy();
	}

	/** One round: asks for the counts and sends the broadcasts. */
	void poll() {
		Map<String, String> counts = new HashMap<String, String>();
		String url, cookie, uid, session, since;
		synchronized (this) {
			url = OaUrl + "/mobile/default/count";
			cookie = phpsessidName + "=" + Psession;
			uid = Uid;
			session = Psession;
			since = last_update;
		}
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(url);
			request.setHeader("Cookie", cookie);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("UID", uid));
			params.add(new BasicNameValuePair("LAST_UPDATE", since));
			params.add(new BasicNameValuePair("MODULES", "INIT"));
			params.add(new BasicNameValuePair("p", uid + ";" + session));
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				return;
			}
			JSONObject answer = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
			synchronized (this) {
				last_update = answer.optString("last_update", since);
			}
			JSONObject module = answer.getJSONArray("module").getJSONObject(0);
			Iterator<String> keys = module.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				counts.put(key, module.optString(key, "0"));
			}
		} catch (Exception e) {
			// no answer, or not the counts (e.g. IsLost): nothing to tell
			e.printStackTrace();
			return;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		Intent messagepush = new Intent("messagepush");
		messagepush.putExtra("smsnum", counts.get("message"));
		sendBroadcast(messagepush);

		if (lastCounts != null) {
			for (Map.Entry<String, String> count : counts.entrySet()) {
				String key = count.getKey();
				if (number(count.getValue()) <= number(lastCounts.get(key))) {
					continue;
				}
				if (key.equals("message")) {
					sendBroadcast(new Intent("pushmsg_list").putExtra("msgdata", "n^message"));
					sendBroadcast(new Intent("pushmsg_view").putExtra("msgdata", "n^message"));
				} else {
					sendBroadcast(new Intent("pushoa").putExtra("oadata", "n^" + key));
				}
			}
		}
		lastCounts = counts;
	}

	private static int number(String count) {
		try {
			return Integer.parseInt(count.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
