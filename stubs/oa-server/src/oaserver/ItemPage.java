// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pages that the app's detail screens (notifyview, newsview, timelineview, supervisionview,
 * fileview, publicfileview) load in their WebView. Once loaded, a page hands its head to the
 * screen with Android.buildHead(json) ({"left":{"n","a"},"title"}: the title bar's left button and
 * title); the left button runs M.page.run("back"), which calls Android.backToList(). Below come the
 * item's subject, its lines (sender, time, ...), its content and its attachments as links to the
 * download path, which the WebView hands to the screen's DownloadListener.
 */
final class ItemPage {

	private ItemPage() {
	}

	/** A page with the head title, the subject, the lines, the content and the attachments (ids under "files"). */
	static Response of(Request r, String headTitle, String subject, List<String> lines, String content,
			JSONArray attachmentIds) {
		StringBuilder body = new StringBuilder();
		body.append("<h3>").append(escape(subject)).append("</h3>\n");
		for (String line : lines) {
			body.append("<p class=\"info\">").append(escape(line)).append("</p>\n");
		}
		body.append("<div class=\"content\">").append(escape(content).replace("\n", "<br>")).append("</div>\n");
		if (attachmentIds != null && attachmentIds.length() > 0) {
			body.append("<p>附件：</p>\n<ul class=\"attachments\">\n");
			for (int i = 0; i < attachmentIds.length(); i++) {
				JSONObject file = r.store().file(attachmentIds.optString(i));
				if (file != null) {
					body.append("<li><a href=\"").append(r.server().downloadPath(file.optString("id"))).append("\">")
							.append(escape(file.optString("name"))).append("</a></li>\n");
				}
			}
			body.append("</ul>\n");
		}
		return Response.text(html(headTitle, body.toString()));
	}

	/** The page for an item that isn't there (404), with the same head so that the screen can go back. */
	static Response missing(String headTitle) {
		return new Response(404, "text/html; charset=UTF-8",
				html(headTitle, "<p>该内容不存在或已被删除。</p>\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	private static String html(String headTitle, String body) {
		JSONObject left = new JSONObject();
		JSONObject head = new JSONObject();
		try {
			left.put("n", "返回");
			left.put("a", "back");
			head.put("left", left);
			head.put("title", headTitle);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(headTitle) + "</title>\n"
				+ "<script>\nvar M = {page: {run: function(a) { if (a == 'back') { Android.backToList(); } }}};\n"
				+ "window.onload = function() { Android.buildHead(" + JSONObject.quote(head.toString()) + "); };\n"
				+ "</script></head>\n<body>\n" + body + "</body></html>\n";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
