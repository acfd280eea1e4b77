package oaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.td.lib.HttpRequest;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start chain's server rules that its screens rest on: reminders, counts and the upgrade check. */
@RunWith(RobolectricTestRunner.class)
public class StartApiTest {
	private OaServer server;

	@Before
	public void start() {
		server = OaServer.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	private String count(String session) {
		return new HttpRequest().putRequest(server.baseUrl() + "/mobile/default/count", session);
	}

	@Test
	public void remindersAreTheUsersUnreadOnesAndReadingOneCountsItOff() throws Exception {
		String session = SignIn.as(server, "zhangsan", "123456");
		String url = server.baseUrl() + server.path("sms_url");
		HttpRequest http = new HttpRequest();

		JSONArray list = new JSONArray(http.getDataList(url, session, " ", "2"));
		assertEquals(5, list.length());
		assertEquals("5", list.getJSONObject(0).getString("id"));
		assertEquals("王五", list.getJSONObject(2).getString("from_user"));
		assertEquals("message", list.getJSONObject(2).getString("sms_type"));
		assertEquals("\"NOMOREDATA\"", http.getDataMore(url, session, " ", "5"));
		assertEquals(0, new JSONArray(http.getDataRefresh(url, session, " ", "5")).length());
		JSONObject counts = new JSONObject(count(session)).getJSONArray("module").getJSONObject(0);
		assertEquals("2", counts.getString("message"));
		assertEquals("1", counts.getString("email"));
		assertEquals("0", counts.getString("calendar"));

		// another user's reminder can't be read off
		assertEquals("ERROR", readReminder(session, "7"));
		assertEquals("OK", readReminder(session, "3"));
		assertEquals(4, new JSONArray(http.getDataList(url, session, " ", "2")).length());
		assertEquals("1", new JSONObject(count(session)).getJSONArray("module").getJSONObject(0).getString("message"));

		String wangwu = SignIn.as(server, "wangwu", "123456");
		assertEquals("\"NODATA\"", http.getDataList(url, wangwu, " ", "4"));
		assertEquals("IsLost", http.getDataList(url, "lost", " ", "2"));
		assertEquals("IsLost", count("lost"));
	}

	private String readReminder(String session, String id) throws Exception {
		HttpPost post = new HttpPost(server.baseUrl() + server.path("sms_read_url"));
		post.setHeader("Cookie", server.sessionCookieName() + "=" + session);
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("ATYPE", "readsms"),
				new BasicNameValuePair("ID", id)), "UTF-8"));
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
	}

	@Test
	public void aNewerClientIsOfferedAtTheUpgradeCheckAndAtLogin() throws Exception {
		HttpRequest http = new HttpRequest();
		String check = server.baseUrl() + "/mobile/default/Upgrade/VERSION/";
		assertTrue(http.isNewVersions(check + "1.0").isEmpty());

		server.store().object("client_upgrade").put("version", "1.0.1");
		List<String> newer = http.isNewVersions(check + "1.0");
		assertEquals(Arrays.asList("OK", "/mobile/default/Upgrade/download/OaClient.apk"), newer);
		assertTrue(http.isNewVersions(check + "1.2").isEmpty());
		assertTrue(http.putRequest(server.baseUrl() + newer.get(1), null).startsWith("oa-server stand-in client package"));

		HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + server.path("url_login")).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write("USERNAME=lisi&PASSWORD=123456&C_VER=1.0".getBytes(StandardCharsets.UTF_8));
		}
		JSONObject login = new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("true", login.getString("has_newversion"));
		assertEquals(newer.get(1), login.getString("download_url"));
	}
}
