// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login (url_login), logout (login_out_url), attachment downloads and the grid's pictures.
 * Login answers the fields login.LoginCheck() parses; it gives no authorization_code (the office
 * licence always refuses) and an empty components list (nothing is bought).
 */
final class CoreApi {

	/** Attachment downloads: GET DOWNLOAD_PATH?id=<file id> (or ?name=<file name>). */
	static final String DOWNLOAD_PATH = "/mobile/default/download";
	/** Grid icons and the logo: ICON_PATH + <app key>.png, ICON_PATH + logo.png. */
	static final String ICON_PATH = "/mobile/default/icon/";

	/** What url_olivephone shows: the detail screens open it in a browser to get a document reader. */
	private static final String VIEWER_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>文档阅读软件</title>"
			+ "</head><body><h3>文档阅读软件</h3><p>本服务器不提供安装包。</p></body></html>";

	private CoreApi() {
	}

	static void register(OaServer s) {
		s.route("url_login", CoreApi::login);
		s.route("login_out_url", r -> {
			r.server().endSession(r.sessionId());
			return Response.text("OK");
		});
		s.routePath(DOWNLOAD_PATH, CoreApi::download);
		s.routePath(URI.create(s.strings().require("url_olivephone")).getPath(), r -> Response.text(VIEWER_PAGE));
		s.routePrefix(ICON_PATH, r -> {
			String name = r.tail();
			return Response.bytes(Png.solid(48, colour(name)), "image/png");
		});
	}

	/** The path that downloads the attachment with this id: /mobile/default/download?id=<id>. */
	static String downloadPath(Object fileId) {
		return DOWNLOAD_PATH + "?id=" + fileId;
	}

	private static Response login(Request r) throws Exception {
		Store store = r.store();
		JSONObject user = store.userByName(r.param("USERNAME", ""));
		JSONObject answer = new JSONObject();
		if (user == null || !user.optString("password").equals(r.param("PASSWORD", ""))) {
			answer.put("status", "NO");
			return Response.json(answer);
		}
		String uid = user.optString("uid");
		String session = r.server().newSession(uid);
		JSONObject config = store.object("server");
		String logoUrl = ICON_PATH + "logo.png";
		answer.put("status", "YES");
		answer.put("uid", uid);
		answer.put("login_user_name", user.optString("user_name"));
		answer.put("td_myoa_version", config.optString("td_myoa_version"));
		answer.put("session_id", session);
		answer.put("im_port", config.optInt("im_port"));
		answer.put("im_host", "127.0.0.1");
		answer.put("login_func_str", funcString(store));
		answer.put("app_title", config.optString("app_title"));
		String newerClient = StartApi.newerClient(store, r.param("C_VER", ""));
		answer.put("has_newversion", newerClient != null ? "true" : "false");
		answer.put("download_url", newerClient != null ? newerClient : "");
		answer.put("secure_key", config.optString("secure_key", "0"));
		answer.put("user_app", userApps(r.server()).toString());
		answer.put("logo_url", logoUrl);
		answer.put("logo_md5", md5(Png.solid(48, colour("logo.png"))));
		answer.put("components", "");
		answer.put("push_alias", uid);
		return Response.json(answer).header("Set-Cookie", r.server().sessionCookieName() + "=" + session + "; path=/");
	}

	/** The module keys of the grid, comma separated, as siximage reads login_func_str. */
	private static String funcString(Store store) {
		StringBuilder sb = new StringBuilder();
		for (JSONObject app : store.all("apps")) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(app.optString("key"));
		}
		return sb.toString();
	}

	/**
	 * The grid's app list as siximage.getUserAppList reads it: title, image_url, detail_url,
	 * download_url, update_time. A module's detail_url is its key, the entry of the app's gridtexts
	 * array that siximage opens it by; a web app's is the full address of its page (WebAppsApi).
	 */
	private static JSONArray userApps(OaServer s) throws Exception {
		JSONArray apps = new JSONArray();
		for (JSONObject app : s.store().all("apps")) {
			apps.put(userApp(app.optString("title"), app.optString("key"), app.optString("key")));
		}
		for (JSONObject page : s.store().all("webapp_pages")) {
			String id = page.optString("id");
			apps.put(userApp(page.optString("title"), "webapp" + id, s.baseUrl() + WebAppsApi.PAGE_PATH + "?id=" + id));
		}
		return apps;
	}

	private static JSONObject userApp(String title, String icon, String detailUrl) throws Exception {
		JSONObject item = new JSONObject();
		item.put("title", title);
		item.put("image_url", ICON_PATH + icon + ".png");
		item.put("detail_url", detailUrl);
		item.put("download_url", "");
		item.put("update_time", "1");
		return item;
	}

	private static Response download(Request r) {
		if (r.user() == null) {
			return Response.status(403, "forbidden");
		}
		Store store = r.store();
		JSONObject file = store.file(r.param("id"));
		if (file == null && r.param("name") != null) {
			file = store.find("files", "name", r.param("name"));
		}
		if (file == null) {
			return Response.status(404, "no such file");
		}
		String name = file.optString("name");
		String type = URLConnection.guessContentTypeFromName(name);
		String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
		return Response.bytes(store.fileBytes(file), type == null ? "application/octet-stream" : type)
				.header("Content-Disposition", "attachment; filename=\"" + encoded + "\"");
	}

	private static final int[] PALETTE = { 0xd9534f, 0x5cb85c, 0x428bca, 0xf0ad4e, 0x8e44ad, 0x16a085,
			0xe67e22, 0x2c3e50, 0xc0392b, 0x27ae60, 0x2980b9, 0x7f8c8d };

	/** A colour per picture name, so that tiles differ. */
	private static int colour(String name) {
		return PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)];
	}

	private static String md5(byte[] bytes) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
