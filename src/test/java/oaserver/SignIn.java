package oaserver;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: signs in through oa-server's own login endpoint and stores the session in the
 * preferences "login" as the app's login screen does (OaUrl, Psession, UID, User_name).
 */
public final class SignIn {

	private SignIn() {
	}

	/** Posts the login form; the server's JSON answer. */
	public static JSONObject post(OaServer server, String user, String password) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + server.path("url_login")).openConnection();
		conn.setDoOutput(true);
		String form = "USERNAME=" + URLEncoder.encode(user, "UTF-8") + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Signs in and stores the session; returns the session id. */
	public static String as(OaServer server, String user, String password) throws Exception {
		JSONObject answer = post(server, user, password);
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor shared = context.getSharedPreferences("login", Context.MODE_PRIVATE).edit();
		shared.putString("OaUrl", server.baseUrl());
		shared.putString("Psession", answer.getString("session_id"));
		shared.putString("UID", answer.getString("uid"));
		shared.putString("User_name", answer.getString("login_user_name"));
		shared.putString("username", user);
		shared.commit();
		return answer.getString("session_id");
	}
}
