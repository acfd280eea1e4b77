// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The timeline (url_timeline, timelinelist) and supervision items (url_supervision,
 * supervisionlist), and the pages that timelineview and supervisionview show (READ paths, detail_url
 * of a row). Seed data: timeline.json ("timeline_events": id, title, introduce, event_time,
 * content, attachments; "supervision_items": id, subject, category, begin_time, end_time, content,
 * attachments, readers). Reading a supervision item marks it read for the user.
 */
final class TimelineApi {

	/** A timeline event's detail_url: TIMELINE_READ_PATH?q_id=<id>. */
	static final String TIMELINE_READ_PATH = "/mobile/timeline/read";
	/** A supervision item's detail_url: SUPERVISION_READ_PATH?q_id=<id>. */
	static final String SUPERVISION_READ_PATH = "/mobile/supervision/read";

	private TimelineApi() {
	}

	static void register(OaServer s) {
		s.routeAuth("url_timeline", TimelineApi::timelineList);
		s.routeAuth("url_supervision", TimelineApi::supervisionList);
		s.routePathAuth(TIMELINE_READ_PATH, TimelineApi::readTimeline);
		s.routePathAuth(SUPERVISION_READ_PATH, TimelineApi::readSupervision);
	}

	/** Events newest first (Paging): q_id, title, introduce, detail_url. */
	private static Response timelineList(Request r) throws Exception {
		List<JSONObject> page = Paging.page(r, Paging.newestFirst(r.store().all("timeline_events"), "id"), "id");
		Response empty = emptyAnswer(r, page);
		if (empty != null) {
			return empty;
		}
		JSONArray answer = new JSONArray();
		for (JSONObject item : page) {
			JSONObject row = new JSONObject();
			row.put("q_id", item.optString("id"));
			row.put("title", item.optString("title"));
			row.put("introduce", item.optString("introduce"));
			row.put("detail_url", TIMELINE_READ_PATH + "?q_id=" + item.optString("id"));
			answer.put(row);
		}
		return Response.json(answer);
	}

	/** Items newest first (Paging): q_id, read_flag, subject, begin_time, has_attachment, detail_url, category. */
	private static Response supervisionList(Request r) throws Exception {
		List<JSONObject> page = Paging.page(r, Paging.newestFirst(r.store().all("supervision_items"), "id"), "id");
		Response empty = emptyAnswer(r, page);
		if (empty != null) {
			return empty;
		}
		JSONArray answer = new JSONArray();
		for (JSONObject item : page) {
			JSONObject row = new JSONObject();
			row.put("q_id", item.optString("id"));
			row.put("read_flag", hasRead(item, r.uid()) ? "1" : "0");
			row.put("subject", item.optString("subject"));
			row.put("begin_time", item.optString("begin_time"));
			row.put("has_attachment", attachments(item).length() > 0 ? "1" : "0");
			row.put("detail_url", SUPERVISION_READ_PATH + "?q_id=" + item.optString("id"));
			row.put("category", item.optString("category"));
			answer.put(row);
		}
		return Response.json(answer);
	}

	/**
	 * An empty first page is "NODATA", quoted, and an empty getMore NOMOREDATA, unquoted, as
	 * timelinelist and supervisionlist compare them; null when the page has items (or for getNew).
	 */
	private static Response emptyAnswer(Request r, List<JSONObject> page) {
		String action = r.param("A", "loadList");
		if (!page.isEmpty()) {
			return null;
		}
		if (action.equals("loadList")) {
			return Response.quoted("NODATA");
		}
		return action.equals("getMore") ? Response.text("NOMOREDATA") : null;
	}

	private static Response readTimeline(Request r) throws Exception {
		JSONObject item = r.store().find("timeline_events", "id", r.param("q_id", ""));
		if (item == null) {
			return ItemPage.missing("大事记");
		}
		List<String> lines = new ArrayList<String>();
		lines.add("时间：" + item.optString("event_time"));
		return ItemPage.of(r, "大事记", item.optString("title"), lines, item.optString("content"), attachments(item));
	}

	/** The page of a supervision item; it marks the item read for the user. */
	private static Response readSupervision(Request r) throws Exception {
		JSONObject item = r.store().find("supervision_items", "id", r.param("q_id", ""));
		if (item == null) {
			return ItemPage.missing("督查督办");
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
		lines.add("督办类别：" + item.optString("category"));
		lines.add("开始时间：" + item.optString("begin_time"));
		lines.add("办结时限：" + item.optString("end_time"));
		return ItemPage.of(r, "督查督办", item.optString("subject"), lines, item.optString("content"), attachments(item));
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

	private static JSONArray attachments(JSONObject item) {
		JSONArray ids = item.optJSONArray("attachments");
		return ids == null ? new JSONArray() : ids;
	}
}
