// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start chain's endpoints besides login and logout (CoreApi): the reminders of the reminders tab
 * (smslist), the new-item counts that the grid, the tabs and the push service ask for, the online
 * state (useronlientask), the client upgrade check and package, and the user's personal signature.
 *
 * Reminders ("reminders": id, to_uid, from_user, subject, sms_type, detail_url, send_time, read) are
 * the user's unread notes of new things; reading one marks it read. The counts are the user's
 * unread reminders by module. The client version the server offers is "client_upgrade" (version,
 * name, download_url); the package is served at download_url without a session, since the app
 * downloads it before its session is stored.
 */
final class StartApi {

	/** New-item counts: POST UID, LAST_UPDATE, MODULES, p (with the session cookie). */
	static final String COUNT_PATH = "/mobile/default/count";
	/** The upgrade check: GET UPGRADE_PATH + <client version>. */
	static final String UPGRADE_PATH = "/mobile/default/Upgrade/VERSION/";
	/** The client package: GET PACKAGE_PATH + <name>. */
	static final String PACKAGE_PATH = "/mobile/default/Upgrade/download/";
	/** The personal signature: POST ATYPE=getSignature, or ATYPE=saveSignature with SIGNATURE. */
	static final String SIGNATURE_PATH = "/mobile/default/signature";

	/** The count keys the app reads, with the reminder type each one counts. */
	private static final Map<String, String> COUNTED = new LinkedHashMap<String, String>();
	static {
		COUNTED.put("email", "email");
		COUNTED.put("notify", "notify");
		COUNTED.put("workflow", "workflow");
		COUNTED.put("news", "news");
		COUNTED.put("calendar", "calender");
		COUNTED.put("document", "document");
		COUNTED.put("message", "message");
	}

	private StartApi() {
	}

	static void register(OaServer s) {
		s.routeAuth("sms_url", StartApi::reminders);
		s.routeAuth("sms_read_url", StartApi::readReminder);
		s.routePathAuth(COUNT_PATH, StartApi::counts);
		s.routeAuth("LOGIN_UID", StartApi::online);
		s.routePrefix(UPGRADE_PATH, StartApi::upgrade);
		s.routePrefix(PACKAGE_PATH, StartApi::clientPackage);
		s.routePathAuth(SIGNATURE_PATH, StartApi::signature);
	}

	/** The user's unread reminders, newest first, in pages (A=loadList / getNew / getMore). */
	private static Response reminders(Request r) throws Exception {
		List<JSONObject> unread = Paging.newestFirst(unread(r.store(), r.uid()), "id");
		List<JSONObject> page = Paging.page(r, unread, "id");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("loadList")) {
			return Response.quoted("NODATA");
		}
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.quoted("NOMOREDATA");
		}
		JSONArray items = new JSONArray();
		for (JSONObject reminder : page) {
			JSONObject item = new JSONObject();
			item.put("id", reminder.optString("id"));
			item.put("detail_url", reminder.optString("detail_url"));
			item.put("send_time", reminder.optString("send_time"));
			item.put("from_user", reminder.optString("from_user"));
			item.put("subject", reminder.optString("subject"));
			item.put("sms_type", reminder.optString("sms_type"));
			items.put(item);
		}
		return Response.json(items);
	}

	/** ATYPE=readsms, ID: marks one of the user's reminders read. */
	private static Response readReminder(Request r) throws Exception {
		JSONObject reminder = r.store().find("reminders", "id", r.param("ID", ""));
		if (!"readsms".equals(r.param("ATYPE")) || reminder == null
				|| !reminder.optString("to_uid").equals(r.uid())) {
			return Response.text("ERROR");
		}
		reminder.put("read", 1);
		return Response.text("OK");
	}

	/** {"last_update": <server time>, "module": [{"email": "<n>", ..., "message": "<n>"}]}, counts as text. */
	private static Response counts(Request r) throws Exception {
		JSONObject module = new JSONObject();
		for (String key : COUNTED.keySet()) {
			module.put(key, "0");
		}
		for (JSONObject reminder : unread(r.store(), r.uid())) {
			for (Map.Entry<String, String> counted : COUNTED.entrySet()) {
				if (counted.getValue().equals(reminder.optString("sms_type"))) {
					module.put(counted.getKey(), String.valueOf(Integer.parseInt(module.getString(counted.getKey())) + 1));
				}
			}
		}
		JSONObject answer = new JSONObject();
		answer.put("last_update", String.valueOf(System.currentTimeMillis() / 1000));
		answer.put("module", new JSONArray().put(module));
		return Response.json(answer);
	}

	/** LOGIN_UID: the user is still online; keeps "online" (uid, since, last_seen, reports). */
	private static Response online(Request r) throws Exception {
		long now = System.currentTimeMillis();
		JSONObject state = r.store().find("online", "uid", r.uid());
		if (state == null) {
			state = new JSONObject();
			state.put("uid", r.uid());
			state.put("since", now);
			state.put("reports", 0);
			r.store().add("online", state);
		}
		state.put("last_seen", now);
		state.put("reports", state.optInt("reports") + 1);
		return Response.text("OK");
	}

	/** {"status":"OK","download_url":...} when the server offers a newer client, else {"status":"NO"}. */
	private static Response upgrade(Request r) throws Exception {
		String url = newerClient(r.store(), r.tail());
		JSONObject answer = new JSONObject();
		answer.put("status", url != null ? "OK" : "NO");
		if (url != null) {
			answer.put("download_url", url);
		}
		return Response.json(answer);
	}

	private static Response clientPackage(Request r) {
		JSONObject client = r.store().object("client_upgrade");
		if (!r.tail().equals(client.optString("name"))) {
			return Response.status(404, "no such package");
		}
		byte[] body = ("oa-server stand-in client package " + client.optString("version") + "\n")
				.getBytes(StandardCharsets.UTF_8);
		return Response.bytes(body, "application/vnd.android.package-archive")
				.header("Content-Disposition", "attachment; filename=\"" + client.optString("name") + "\"");
	}

	private static Response signature(Request r) throws Exception {
		JSONObject user = r.user();
		String action = r.param("ATYPE", "");
		if (action.equals("getSignature")) {
			return Response.json(new JSONObject().put("signature", user.optString("signature")));
		}
		if (action.equals("saveSignature") && r.param("SIGNATURE") != null) {
			user.put("signature", r.param("SIGNATURE"));
			return Response.text("OK");
		}
		return Response.text("ERROR");
	}

	/**
	 * The download path of the client the server offers when it is newer than version (dotted
	 * numbers, e.g. 1.0 &lt; 1.0.1 &lt; 1.1), else null (also when no version is given). Login
	 * answers has_newversion from it too.
	 */
	static String newerClient(Store store, String version) {
		JSONObject client = store.object("client_upgrade");
		if (client.optString("version").isEmpty() || version == null || version.trim().isEmpty()
				|| compareVersions(client.optString("version"), version) <= 0) {
			return null;
		}
		return client.optString("download_url");
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(part(x, i), part(y, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static long part(String[] parts, int i) {
		try {
			return i < parts.length ? Long.parseLong(parts[i].replaceAll("\\D", "")) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Leaves the user to a new unread reminder from the signed-in user, as sent now. */
	static void remind(Request r, String to, String subject, String type, String detailUrl) throws Exception {
		JSONObject reminder = new JSONObject();
		reminder.put("id", r.store().nextId("reminders"));
		reminder.put("to_uid", to);
		reminder.put("from_user", r.user().optString("user_name"));
		reminder.put("subject", subject);
		reminder.put("sms_type", type);
		reminder.put("detail_url", detailUrl);
		reminder.put("send_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
		reminder.put("read", 0);
		r.store().add("reminders", reminder);
	}

	private static List<JSONObject> unread(Store store, String uid) {
		List<JSONObject> unread = new ArrayList<JSONObject>();
		for (JSONObject reminder : store.findAll("reminders", "to_uid", uid)) {
			if (reminder.optInt("read") == 0) {
				unread.add(reminder);
			}
		}
		return unread;
	}
}
