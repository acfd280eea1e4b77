// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notices (url_notify, notifylist) and news (url_news, newslist), and the pages that notifyview and
 * newsview show (READ paths, detail_url of a row). Seed data: notices.json ("notices", "news"): id,
 * subject, from_uid, send_time, content, top, subject_color, attachments (ids under "files"),
 * readers (uids that have read it), and for news click_count. Reading a page marks it read for the
 * user and counts a news item's click.
 */
final class NoticesApi {

	/** A notice's detail_url: NOTIFY_READ_PATH?q_id=<id>. */
	static final String NOTIFY_READ_PATH = "/mobile/notify/read";
	/** A news item's detail_url: NEWS_READ_PATH?q_id=<id>. */
	static final String NEWS_READ_PATH = "/mobile/news/read";

	private NoticesApi() {
	}

	static void register(OaServer s) {
		s.routeAuth("url_notify", r -> list(r, "notices", NOTIFY_READ_PATH, false));
		s.routeAuth("url_news", r -> list(r, "news", NEWS_READ_PATH, true));
		s.routePathAuth(NOTIFY_READ_PATH, r -> read(r, "notices", "公告通知", false));
		s.routePathAuth(NEWS_READ_PATH, r -> read(r, "news", "新闻", true));
	}

	/**
	 * The list protocol (Paging): pinned items first, then newest first. An empty first page is
	 * "NODATA" and an empty getMore "NOMOREDATA", both quoted as the list screens compare them; an
	 * empty getNew is [].
	 */
	private static Response list(Request r, String key, String readPath, boolean news) throws Exception {
		List<JSONObject> items = Paging.newestFirst(r.store().all(key), "id");
		items.sort((a, b) -> Integer.compare(b.optInt("top"), a.optInt("top")));
		List<JSONObject> page = Paging.page(r, items, "id");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("loadList")) {
			return Response.quoted("NODATA");
		}
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.quoted("NOMOREDATA");
		}
		JSONArray answer = new JSONArray();
		for (JSONObject item : page) {
			JSONObject row = new JSONObject();
			row.put("q_id", item.optString("id"));
			row.put("read_flag", hasRead(item, r.uid()) ? "1" : "0");
			row.put("subject", item.optString("subject"));
			row.put("send_time", item.optString("send_time"));
			row.put("from_name", senderName(r.store(), item));
			row.put("has_attachment", attachments(item).length() > 0 ? "1" : "0");
			row.put("top", item.optString("top", "0"));
			row.put("subject_color", item.optString("subject_color"));
			row.put("detail_url", readPath + "?q_id=" + item.optString("id"));
			if (news) {
				row.put("click_count", item.optString("click_count", "0"));
			}
			answer.put(row);
		}
		return Response.json(answer);
	}

	/** The page of item q_id; it marks the item read for the user and counts a news item's click. */
	private static Response read(Request r, String key, String headTitle, boolean news) throws Exception {
		JSONObject item = r.store().find(key, "id", r.param("q_id", ""));
		if (item == null) {
			return ItemPage.missing(headTitle);
		}
		if (!hasRead(item, r.uid())) {
			JSONArray readers = item.optJSONArray("readers");
			if (readers == null) {
				readers = new JSONArray();
				item.put("readers", readers);
			}
			readers.put(r.uid());
		}
		List<String> lines = new ArrayList<String>();
		lines.add("发布人：" + senderName(r.store(), item));
		lines.add("发布时间：" + item.optString("send_time"));
		if (news) {
			item.put("click_count", item.optInt("click_count") + 1);
			lines.add("点击数：" + item.optInt("click_count"));
		}
		return ItemPage.of(r, headTitle, item.optString("subject"), lines, item.optString("content"), attachments(item));
	}

	private static boolean hasRead(JSONObject item, String uid) {
		JSONArray readers = item.optJSONArray("readers");
		for (int i = 0; readers != null && i < readers.length(); i++) {
			if (readers.optString(i).equals(uid)) {
				return true;
			}
		}
		return false;
	}

	private static String senderName(Store store, JSONObject item) {
		JSONObject user = store.user(item.optString("from_uid"));
		return user == null ? "" : user.optString("user_name");
	}

	private static JSONArray attachments(JSONObject item) {
		JSONArray ids = item.optJSONArray("attachments");
		return ids == null ? new JSONArray() : ids;
	}
}
