// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.net.URLEncoder;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web apps (MyWebView).
 * A web app is a page of the server ("webapp_pages": id, title, body, files), opened in the app's
 * WebView with the session cookie: GET PAGE_PATH?id=<id>. Its linked files come from FILE_PATH?id=<file
 * id> (the "files" records), as attachments whose Content-Disposition is attachment; filename="<name>",
 * the form MyWebView reads the name from (a name that is not ASCII is percent-encoded in UTF-8).
 */
final class WebAppsApi {

	static final String PAGE_PATH = "/mobile/webapp/page";
	static final String FILE_PATH = "/mobile/webapp/file";

	private WebAppsApi() {
	}

	static void register(OaServer s) {
		s.routePathAuth(PAGE_PATH, WebAppsApi::page);
		s.routePathAuth(FILE_PATH, WebAppsApi::file);
	}

	private static Response page(Request r) throws Exception {
		JSONObject page = r.store().find("webapp_pages", "id", r.param("id", ""));
		if (page == null) {
			return Response.status(404, "no such page");
		}
		StringBuilder html = new StringBuilder();
		html.append("<html><head><meta charset=\"UTF-8\"><title>").append(escape(page.optString("title")))
				.append("</title></head><body><h3>").append(escape(page.optString("title"))).append("</h3>")
				.append(page.optString("body"));
		JSONArray files = page.optJSONArray("files");
		if (files != null && files.length() > 0) {
			html.append("<ul>");
			for (int i = 0; i < files.length(); i++) {
				JSONObject file = r.store().file(files.optString(i));
				if (file != null) {
					html.append("<li><a href=\"").append(FILE_PATH).append("?id=").append(file.optString("id"))
							.append("\">").append(escape(file.optString("name"))).append("</a></li>");
				}
			}
			html.append("</ul>");
		}
		html.append("</body></html>");
		return Response.text(html.toString());
	}

	private static Response file(Request r) {
		JSONObject file = r.store().file(r.param("id"));
		if (file == null) {
			return Response.status(404, "no such file");
		}
		String name = file.optString("name");
		String type = URLConnection.guessContentTypeFromName(name);
		String headerName = StandardCharsets.US_ASCII.newEncoder().canEncode(name) ? name
				: URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
		return Response.bytes(r.store().fileBytes(file), type == null ? "application/octet-stream" : type)
				.header("Content-Disposition", "attachment; filename=\"" + headerName + "\"");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
