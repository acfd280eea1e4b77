// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work diary: the lists (url_diary: mine, shared with me, and others' by department and person
 * under url_diary + "/Q_ID/"), the types (TYPE_PATH), a new or changed entry (url_newdiary), an
 * entry as diaryview reads it (url_diary_read) with its attachment links (ATTACH_PATH) and the page
 * that personaldiaryview and sharediaryview show (DETAIL_PATH). Seed data: diary.json
 * ("diary_types", "diaries"); the seed entries' attachments, given there as {name, content}, become
 * attachment records of "files" at start. An entry is seen by its writer and by the people of its
 * to_id (uids, comma separated); only its writer changes it.
 */
final class DiaryApi {

	/** diarylist's GetDaryCategory posts here: a JSON object of type key to type name. */
	static final String TYPE_PATH = "/mobile/diary/gettype";
	/** diaryview posts ATTACHMENT_ID ("id,id,") and ATTACHMENT_NAME ("name*name*") here: a page of links. */
	static final String ATTACH_PATH = "/mobile/attach.php";
	/** An entry's page: DETAIL_PATH?q_id=<id>, the detail_url of the lists. */
	static final String DETAIL_PATH = "/mobile/diary/detail";

	/** newdiary reads the answer of url_newdiary as GBK. */
	private static final Charset GBK = Charset.forName("GBK");
	private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");

	private DiaryApi() {
	}

	static void register(OaServer s) {
		seedFiles(s.store());
		s.routeAuth("url_diary", DiaryApi::list);
		s.routePrefixAuth(s.path("url_diary") + "/Q_ID/", DiaryApi::others);
		s.routePathAuth(TYPE_PATH, DiaryApi::types);
		s.routeAuth("url_newdiary", DiaryApi::save);
		s.routeAuth("url_diary_read", DiaryApi::read);
		s.routePathAuth(ATTACH_PATH, DiaryApi::attachments);
		s.routePathAuth(DETAIL_PATH, DiaryApi::detail);
	}

	/**
	 * The list protocol of Paging, newest first, for the column that TYPE names (diary_personal: my
	 * entries, diary_share: others' entries shared with me) or, for getMore, FTYPE (personal,
	 * share). Items {q_id, subject, count_all (how many the column has), content, detail_url,
	 * has_attachment "1"/"0"}. An empty first page is "NODATA", an empty next page "NOMOREDATA",
	 * both quoted; getNew answers an empty array.
	 */
	private static Response list(Request r) throws Exception {
		String uid = r.uid();
		String type = r.param("TYPE", "");
		boolean share = type.equals("diary_share") || (type.isEmpty() && r.param("FTYPE", "").equals("share"));
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (JSONObject entry : r.store().all("diaries")) {
			boolean mine = entry.optString("uid").equals(uid);
			if (share ? !mine && sharedWith(entry, uid) : mine) {
				entries.add(entry);
			}
		}
		List<JSONObject> page = Paging.page(r, Paging.newestFirst(entries, "q_id"), "q_id");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && !action.equals("getNew")) {
			return Response.quoted(action.equals("getMore") ? "NOMOREDATA" : "NODATA");
		}
		JSONArray answer = new JSONArray();
		for (JSONObject entry : page) {
			JSONObject item = row(entry);
			item.put("count_all", String.valueOf(entries.size()));
			answer.put(item);
		}
		return Response.json(answer);
	}

	/**
	 * Others' entries, one level at a time (tail "<q_id>" or "<q_id>/TYPE/<type>"): level 0 the top
	 * departments, a department (type dept, or null when the app goes back up) its sub-departments
	 * and its people but me, a person (type user) that person's entries shared with me. Rows {q_id,
	 * subject, content, detail_url, has_attachment, type (dept, user or diary), parent_id (the level
	 * they are on)}. An empty level is "NODATA" (quoted).
	 */
	private static Response others(Request r) throws Exception {
		Store store = r.store();
		String[] parts = r.tail().split("/");
		String level = parts[0];
		String type = parts.length >= 3 && parts[1].equals("TYPE") ? parts[2] : "null";
		JSONArray answer = new JSONArray();
		if (type.equals("user")) {
			List<JSONObject> entries = new ArrayList<JSONObject>();
			for (JSONObject entry : store.findAll("diaries", "uid", level)) {
				if (!level.equals(r.uid()) && sharedWith(entry, r.uid())) {
					entries.add(entry);
				}
			}
			for (JSONObject entry : Paging.newestFirst(entries, "q_id")) {
				answer.put(row(entry).put("type", "diary").put("parent_id", level));
			}
		} else {
			for (JSONObject dept : store.findAll("departments", "parent", level)) {
				answer.put(node(dept.optString("dept_id"), dept.optString("dept_name"), "dept", level));
			}
			if (!level.equals("0")) {
				for (JSONObject user : store.findAll("users", "dept_id", level)) {
					if (!user.optString("uid").equals(r.uid())) {
						answer.put(node(user.optString("uid"), user.optString("user_name"), "user", level));
					}
				}
			}
		}
		return answer.length() == 0 ? Response.quoted("NODATA") : Response.json(answer);
	}

	/** The types, key to name, in the order of the data. */
	private static Response types(Request r) throws Exception {
		JSONObject answer = new JSONObject();
		for (JSONObject type : r.store().all("diary_types")) {
			answer.put(type.optString("key"), type.optString("name"));
		}
		return Response.json(answer);
	}

	/**
	 * newdiary's and editdiary's multipart post: dia_date (yyyy-M-d), subject, content and to_id
	 * (URL-encoded UTF-8), dia_type (a type key), files under Diary[attachment][i] (their names
	 * URL-encoded). Without q_id a new entry; with q_id (editdiary) the writer's entry q_id changes,
	 * keeps of its attachments those named in attachment_id ("id,id,") and gains the files sent; its
	 * to_id changes only when sent. Answers {code: "ok" or "error", tips} in GBK.
	 */
	private static Response save(Request r) throws Exception {
		Store store = r.store();
		String subject = decoded(r.param("subject", "")).trim();
		String date = padDate(r.param("dia_date", ""));
		String type = r.param("dia_type", "").trim();
		String qid = r.param("q_id", "").trim();
		if (subject.isEmpty()) {
			return answer("error", "请填写日志标题");
		}
		if (date == null) {
			return answer("error", "日志日期不正确");
		}
		if (store.find("diary_types", "key", type) == null) {
			return answer("error", "日志类型不正确");
		}
		JSONObject entry;
		JSONArray attachments = new JSONArray();
		if (qid.isEmpty()) {
			entry = new JSONObject();
			entry.put("q_id", store.nextId("diaries", "q_id"));
			entry.put("uid", Long.parseLong(r.uid()));
			entry.put("to_id", "");
		} else {
			entry = store.find("diaries", "q_id", qid);
			if (entry == null || !entry.optString("uid").equals(r.uid())) {
				return answer("error", "该日志不存在或不能修改");
			}
			List<String> kept = ids(r.param("attachment_id", ""));
			JSONArray old = entry.optJSONArray("attachments");
			for (int i = 0; old != null && i < old.length(); i++) {
				if (kept.contains(old.optString(i))) {
					attachments.put(old.get(i));
				}
			}
		}
		if (r.param("to_id") != null) {
			entry.put("to_id", String.join(",", ids(decoded(r.param("to_id")))));
		}
		for (Upload upload : r.files()) {
			if (upload.field.startsWith("Diary[attachment]")) {
				attachments.put(store.addFile(decoded(upload.filename), upload.bytes).getLong("id"));
			}
		}
		entry.put("dia_date", date);
		entry.put("dia_type", type);
		entry.put("subject", subject);
		entry.put("content", decoded(r.param("content", "")));
		entry.put("attachments", attachments);
		if (qid.isEmpty()) {
			store.add("diaries", entry);
		}
		return answer("ok", "保存成功");
	}

	/**
	 * An entry as diaryview reads it (Q_ID): {dia_type_desc, dia_date, subject, has_attachment,
	 * content, editable "1" for its writer, attachment_id "id,id,", attachment_name "name*name*"}.
	 * An entry that is missing or not shared with the user: "NODATA" (quoted).
	 */
	private static Response read(Request r) throws Exception {
		Store store = r.store();
		JSONObject entry = visible(r, r.param("Q_ID", ""));
		if (entry == null) {
			return Response.quoted("NODATA");
		}
		JSONObject type = store.find("diary_types", "key", entry.optString("dia_type"));
		StringBuilder ids = new StringBuilder();
		StringBuilder names = new StringBuilder();
		for (JSONObject file : files(store, entry)) {
			ids.append(file.optString("id")).append(',');
			names.append(file.optString("name")).append('*');
		}
		JSONObject answer = new JSONObject();
		answer.put("dia_type_desc", type == null ? "" : type.optString("name"));
		answer.put("dia_date", entry.optString("dia_date"));
		answer.put("subject", entry.optString("subject"));
		answer.put("has_attachment", ids.length() > 0 ? "1" : "0");
		answer.put("content", entry.optString("content"));
		answer.put("editable", entry.optString("uid").equals(r.uid()) ? "1" : "0");
		answer.put("attachment_id", ids.toString());
		answer.put("attachment_name", names.toString());
		return Response.json(answer);
	}

	/** The attachments ATTACHMENT_ID names, as links to the download path. */
	private static Response attachments(Request r) throws Exception {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n");
		html.append("<p>附件：</p>\n<ul>\n");
		for (String id : ids(r.param("ATTACHMENT_ID", ""))) {
			JSONObject file = r.store().file(id);
			if (file != null) {
				html.append("<li><a href=\"").append(escape(r.server().downloadPath(id))).append("\">")
						.append(escape(file.optString("name"))).append("</a></li>\n");
			}
		}
		html.append("</ul>\n</body></html>\n");
		return Response.text(html.toString());
	}

	/**
	 * An entry's page: once loaded it hands its head to the screen with Android.buildHead (a left
	 * button that runs M.page.run("back"), which calls Android.backToList(), and the title); then
	 * the subject, the writer, date and type, who it is shared with, the content and the
	 * attachments as links to the download path. A missing entry: the same head over a note (404).
	 */
	private static Response detail(Request r) throws Exception {
		Store store = r.store();
		JSONObject entry = visible(r, r.param("q_id", ""));
		if (entry == null) {
			return new Response(404, "text/html; charset=UTF-8",
					page("<p>该日志不存在或已被删除。</p>\n").getBytes(StandardCharsets.UTF_8));
		}
		JSONObject writer = store.user(entry.optString("uid"));
		JSONObject type = store.find("diary_types", "key", entry.optString("dia_type"));
		List<String> sharedWith = new ArrayList<String>();
		for (String uid : ids(entry.optString("to_id"))) {
			JSONObject user = store.user(uid);
			if (user != null) {
				sharedWith.add(user.optString("user_name"));
			}
		}
		StringBuilder body = new StringBuilder();
		body.append("<h3>").append(escape(entry.optString("subject"))).append("</h3>\n");
		body.append("<p class=\"info\">").append(escape(writer == null ? "" : writer.optString("user_name")))
				.append(" ").append(escape(entry.optString("dia_date"))).append(" ")
				.append(escape(type == null ? "" : type.optString("name"))).append("</p>\n");
		if (!sharedWith.isEmpty()) {
			body.append("<p class=\"info\">共享给：").append(escape(String.join("，", sharedWith))).append("</p>\n");
		}
		body.append("<div class=\"content\">").append(escape(entry.optString("content")).replace("\n", "<br>"))
				.append("</div>\n");
		List<JSONObject> files = files(store, entry);
		if (!files.isEmpty()) {
			body.append("<p>附件：</p>\n<ul class=\"attachments\">\n");
			for (JSONObject file : files) {
				body.append("<li><a href=\"").append(escape(r.server().downloadPath(file.optString("id")))).append("\">")
						.append(escape(file.optString("name"))).append("</a></li>\n");
			}
			body.append("</ul>\n");
		}
		return Response.text(page(body.toString()));
	}

	private static String page(String body) throws Exception {
		JSONObject head = new JSONObject();
		head.put("left", new JSONObject().put("n", "返回").put("a", "back"));
		head.put("title", "工作日志");
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>工作日志</title>\n"
				+ "<script>\nvar M = {page: {run: function(a) { if (a == 'back') { Android.backToList(); } }}};\n"
				+ "window.onload = function() { Android.buildHead(" + JSONObject.quote(head.toString()) + "); };\n"
				+ "</script></head>\n<body>\n" + body + "</body></html>\n";
	}

	/** A list row of an entry: q_id, subject, content, detail_url, has_attachment. */
	private static JSONObject row(JSONObject entry) throws Exception {
		JSONArray attachments = entry.optJSONArray("attachments");
		JSONObject item = new JSONObject();
		item.put("q_id", entry.optString("q_id"));
		item.put("subject", entry.optString("subject"));
		item.put("content", entry.optString("content"));
		item.put("detail_url", DETAIL_PATH + "?q_id=" + entry.optString("q_id"));
		item.put("has_attachment", attachments != null && attachments.length() > 0 ? "1" : "0");
		return item;
	}

	/** A department or person row of the others' column. */
	private static JSONObject node(String qid, String name, String type, String parent) throws Exception {
		JSONObject item = new JSONObject();
		item.put("q_id", qid);
		item.put("subject", name);
		item.put("content", "");
		item.put("detail_url", "");
		item.put("has_attachment", "0");
		item.put("type", type);
		item.put("parent_id", parent);
		return item;
	}

	/** The entry q_id when the user wrote it or it is shared with the user, else null. */
	private static JSONObject visible(Request r, String qid) {
		JSONObject entry = r.store().find("diaries", "q_id", qid);
		if (entry == null || !(entry.optString("uid").equals(r.uid()) || sharedWith(entry, r.uid()))) {
			return null;
		}
		return entry;
	}

	private static boolean sharedWith(JSONObject entry, String uid) {
		return ids(entry.optString("to_id")).contains(uid);
	}

	/** The attachment records of an entry that are still there. */
	private static List<JSONObject> files(Store store, JSONObject entry) {
		List<JSONObject> files = new ArrayList<JSONObject>();
		JSONArray ids = entry.optJSONArray("attachments");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject file = store.file(ids.optString(i));
			if (file != null) {
				files.add(file);
			}
		}
		return files;
	}

	/** The non-empty items of a comma separated list, e.g. "2,4," gives [2, 4]. */
	private static List<String> ids(String list) {
		List<String> ids = new ArrayList<String>();
		for (String id : Arrays.asList(list.split(","))) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	private static Response answer(String code, String tips) throws Exception {
		JSONObject json = new JSONObject();
		json.put("code", code);
		json.put("tips", tips);
		return new Response(200, "application/json; charset=GBK", json.toString().getBytes(GBK));
	}

	/** A part that the app sent URL-encoded (UTF-8). */
	private static String decoded(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** yyyy-M-d (also with spaces around it) as yyyy-MM-dd, or null when it isn't a date. */
	private static String padDate(String date) {
		Matcher m = DATE.matcher(date.trim());
		if (!m.matches()) {
			return null;
		}
		int month = Integer.parseInt(m.group(2));
		int day = Integer.parseInt(m.group(3));
		if (month < 1 || month > 12 || day < 1 || day > 31) {
			return null;
		}
		return String.format("%s-%02d-%02d", m.group(1), month, day);
	}

	/** Turns the seed entries' {name, content} attachments into "files" records. */
	private static void seedFiles(Store store) {
		try {
			for (JSONObject entry : store.all("diaries")) {
				JSONArray files = entry.optJSONArray("attachments");
				for (int i = 0; files != null && i < files.length(); i++) {
					JSONObject seed = files.optJSONObject(i);
					if (seed != null) {
						byte[] bytes = seed.optString("content").getBytes(StandardCharsets.UTF_8);
						files.put(i, store.addFile(seed.optString("name"), bytes).getLong("id"));
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("oa-server: bad diary seed data", e);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
