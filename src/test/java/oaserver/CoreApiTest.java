package oaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.td.lib.HttpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login and logout rules that every module rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreApiTest {
	private OaServer server;

	@Before
	public void start() {
		server = OaServer.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void loginAnswersYesOnlyForTheStoredPassword() throws Exception {
		JSONObject ok = SignIn.post(server, "lisi", "123456");
		assertEquals("YES", ok.getString("status"));
		assertEquals("3", ok.getString("uid"));
		assertEquals("", ok.getString("components"));
		assertTrue(!ok.has("authorization_code"));

		assertEquals("NO", SignIn.post(server, "lisi", "wrong").getString("status"));
		assertEquals("NO", SignIn.post(server, "nobody", "123456").getString("status"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		String session = SignIn.as(server, "lisi", "123456");
		String url = server.baseUrl() + server.downloadPath(3);
		assertEquals("Monthly report, plain text.", new HttpRequest().putRequest(url, session));

		assertEquals("OK", new HttpRequest().putRequest(server.baseUrl() + server.path("login_out_url"), session));
		assertEquals("", new HttpRequest().putRequest(url, session));
	}
}
