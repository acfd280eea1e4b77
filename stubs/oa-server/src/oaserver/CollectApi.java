// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data collection: the list (url_collect), the codes for a new one (url_syscode), a new one
 * (url_newcollect), an item's page that collectview shows (VIEW_PATH), voice notes uploaded to it
 * (doc_upload_voice_url) and played from it (VOICE_PATH). Seed data: collect.json
 * ("collect_config", "collect_categories", "collect_form", "collect_items"); the seed items'
 * attachments and voice notes, given there as {name, content}, become attachment records of
 * "files" at start.
 */
final class CollectApi {

	/** An item's page: VIEW_PATH?q_id=<id>, the detail_url of the list and of a new item. */
	static final String VIEW_PATH = "/mobile/collect/view";
	/**
	 * A voice note's file: VOICE_PATH?id=<file id>. collectview fetches it with xUtils, which
	 * sends no session cookie, so it is served without one.
	 */
	static final String VOICE_PATH = "/mobile/collect/voicefile";

	private CollectApi() {
	}

	static void register(OaServer s) {
		seedFiles(s.store());
		s.routeAuth("url_collect", CollectApi::list);
		s.routeAuth("url_syscode", CollectApi::syscode);
		s.routeAuth("url_newcollect", CollectApi::create);
		s.routeAuth("doc_upload_voice_url", CollectApi::uploadVoice);
		s.routePathAuth(VIEW_PATH, CollectApi::view);
		s.routePath(VOICE_PATH, CollectApi::voice);
	}

	/**
	 * The user's items (list protocol of Paging, newest first) as collectlist reads them:
	 * {q_id, subject, send_time, has_attachment "1"/"0", detail_url, category (its name)}.
	 * An empty first page is "NODATA", an empty next page "NOMOREDATA", both quoted.
	 */
	private static Response list(Request r) throws Exception {
		Store store = r.store();
		List<JSONObject> items = Paging.newestFirst(store.findAll("collect_items", "uid", r.uid()), "q_id");
		List<JSONObject> page = Paging.page(r, items, "q_id");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && !action.equals("getNew")) {
			return Response.quoted(action.equals("getMore") ? "NOMOREDATA" : "NODATA");
		}
		JSONArray answer = new JSONArray();
		for (JSONObject item : page) {
			JSONObject category = store.find("collect_categories", "key", item.optString("category"));
			JSONArray attachments = item.optJSONArray("attachments");
			JSONObject o = new JSONObject();
			o.put("q_id", item.optString("q_id"));
			o.put("subject", item.optString("subject"));
			o.put("send_time", item.optString("send_time"));
			o.put("has_attachment", attachments != null && attachments.length() > 0 ? "1" : "0");
			o.put("detail_url", VIEW_PATH + "?q_id=" + item.optString("q_id"));
			o.put("category", category == null ? "" : category.optString("name"));
			answer.put(o);
		}
		return Response.json(answer);
	}

	/**
	 * CODE=COLLECT: the categories (key to name), "audit_user" (uid to name of who may audit) and
	 * "user_workflow" (true: a new item starts a flow, newcollectflow; false: newcollect). Any
	 * other code: an empty object.
	 */
	private static Response syscode(Request r) throws Exception {
		Store store = r.store();
		JSONObject answer = new JSONObject();
		if (!"COLLECT".equals(r.param("CODE"))) {
			return Response.json(answer);
		}
		for (JSONObject category : store.all("collect_categories")) {
			answer.put(category.optString("key"), category.optString("name"));
		}
		JSONObject config = store.object("collect_config");
		JSONObject auditors = new JSONObject();
		JSONArray uids = config.optJSONArray("audit_users");
		for (int i = 0; uids != null && i < uids.length(); i++) {
			JSONObject user = store.user(uids.optString(i));
			if (user != null) {
				auditors.put(user.optString("uid"), user.optString("user_name"));
			}
		}
		answer.put("audit_user", auditors);
		answer.put("user_workflow", config.optBoolean("user_workflow"));
		return Response.json(answer);
	}

	/**
	 * A new item from TITLE (and, from newcollect, CATEGORY and AUDIT_USER), its fields those of
	 * "collect_form": {code: "OK", detail_url: its page}. No title: code "NO" with the message in
	 * detail_url, which is what the app shows.
	 */
	private static Response create(Request r) throws Exception {
		Store store = r.store();
		String title = r.param("TITLE", "").trim();
		JSONObject answer = new JSONObject();
		if (title.isEmpty()) {
			answer.put("code", "NO");
			answer.put("detail_url", "请输入标题");
			return Response.json(answer);
		}
		JSONObject form = store.object("collect_form");
		JSONArray fields = new JSONArray();
		JSONArray formFields = form.optJSONArray("fields");
		for (int i = 0; formFields != null && i < formFields.length(); i++) {
			JSONObject field = new JSONObject(formFields.getJSONObject(i).toString());
			if (field.optString("type").equals("voice")) {
				field.put("voices", new JSONArray());
			} else {
				field.put("value", i == 0 ? title : "");
			}
			fields.put(field);
		}
		JSONObject item = new JSONObject();
		item.put("q_id", store.nextId("collect_items", "q_id"));
		item.put("uid", Long.parseLong(r.uid()));
		item.put("subject", title);
		item.put("category", r.param("CATEGORY", ""));
		item.put("audit_user", r.param("AUDIT_USER", ""));
		item.put("send_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		item.put("attachments", new JSONArray());
		item.put("fields", fields);
		store.add("collect_items", item);
		answer.put("code", "OK");
		answer.put("detail_url", VIEW_PATH + "?q_id=" + item.optString("q_id"));
		return Response.json(answer);
	}

	/**
	 * collectview's voice note: multipart DATA_ID (the item), FORM_ID, ITEM_ID (the voice field),
	 * MODULE, DATA_VALUE and the file under ITEM_ID[ITEM_ID][]. The file is kept and added to the
	 * field's voice notes; answers ok, or error when the item, field or file is missing.
	 */
	private static Response uploadVoice(Request r) throws Exception {
		JSONObject item = visibleItem(r, r.param("DATA_ID", ""));
		String itemId = r.param("ITEM_ID", "");
		JSONObject field = item == null ? null : field(item, itemId);
		Upload upload = r.file(itemId + "[" + itemId + "][]");
		if (field == null || !field.optString("type").equals("voice") || upload == null) {
			return Response.text("error");
		}
		JSONObject file = r.store().addFile(upload.filename, upload.bytes);
		field.getJSONArray("voices").put(file.getLong("id"));
		return Response.text("ok");
	}

	/** An item's page: its fields, voice notes (with a record button) and attachments. */
	private static Response view(Request r) throws Exception {
		Store store = r.store();
		JSONObject item = visibleItem(r, r.param("q_id", ""));
		if (item == null) {
			return Response.status(404, "no such item");
		}
		JSONObject form = store.object("collect_form");
		JSONObject category = store.find("collect_categories", "key", item.optString("category"));
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">")
				.append("<meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(escape(item.optString("subject"))).append("</title></head><body>\n");
		html.append("<h3>").append(escape(item.optString("subject"))).append("</h3>\n<p>")
				.append(escape(category == null ? "" : category.optString("name"))).append(" ")
				.append(escape(item.optString("send_time"))).append("</p>\n");
		JSONArray fields = item.optJSONArray("fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			html.append("<div><b>").append(escape(field.optString("title"))).append("：</b>");
			if (field.optString("type").equals("voice")) {
				List<String> names = new ArrayList<String>();
				JSONArray voices = field.optJSONArray("voices");
				for (int j = 0; voices != null && j < voices.length(); j++) {
					JSONObject file = store.file(voices.optString(j));
					if (file != null) {
						names.add(file.optString("name"));
						html.append("<a href=\"javascript:void(0)\" onclick=\"Android.ShowVoice(")
								.append(js(VOICE_PATH + "?id=" + file.optString("id"))).append(", ")
								.append(js(file.optString("name"))).append(")\">")
								.append(escape(file.optString("name"))).append("</a> ");
					}
				}
				html.append("<button onclick=\"Android.mobile_Voice(").append(js(item.optString("q_id")))
						.append(", ").append(js(form.optString("form_id"))).append(", ")
						.append(js(field.optString("item_id"))).append(", ").append(js(form.optString("module")))
						.append(", ").append(js(String.join(",", names))).append(")\">录音</button>");
			} else {
				html.append(escape(field.optString("value")));
			}
			html.append("</div>\n");
		}
		JSONArray attachments = item.optJSONArray("attachments");
		if (attachments != null && attachments.length() > 0) {
			html.append("<div><b>附件：</b>");
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject file = store.file(attachments.optString(i));
				if (file != null) {
					html.append("<a href=\"").append(escape(CoreApi.downloadPath(file.optString("id")))).append("\">")
							.append(escape(file.optString("name"))).append("</a> ");
				}
			}
			html.append("</div>\n");
		}
		JSONObject head = new JSONObject();
		head.put("title", item.optString("subject"));
		head.put("left", new JSONObject().put("n", "返回").put("a", "back"));
		html.append("<script>\nvar M = {page: {run: function (a) { if (a == 'back' && window.Android && Android.backToList) { Android.backToList(); } }}};\n")
				.append("if (window.Android && Android.buildHead) { Android.buildHead(")
				.append(JSONObject.quote(head.toString()).replace("</", "<\\/"))
				.append("); }\n</script>\n</body></html>\n");
		return new Response(200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The bytes of a file that is a voice note of some item, else 404. */
	private static Response voice(Request r) throws Exception {
		String id = r.param("id", "");
		for (JSONObject item : r.store().all("collect_items")) {
			JSONArray fields = item.optJSONArray("fields");
			for (int i = 0; fields != null && i < fields.length(); i++) {
				JSONArray voices = fields.getJSONObject(i).optJSONArray("voices");
				for (int j = 0; voices != null && j < voices.length(); j++) {
					if (voices.optString(j).equals(id)) {
						JSONObject file = r.store().file(id);
						return Response.bytes(r.store().fileBytes(file), "audio/amr");
					}
				}
			}
		}
		return Response.status(404, "no such voice note");
	}

	/** The item q_id when the user made it or audits it, else null. */
	private static JSONObject visibleItem(Request r, String qid) {
		JSONObject item = r.store().find("collect_items", "q_id", qid);
		String uid = r.uid();
		if (item == null || !(item.optString("uid").equals(uid) || item.optString("audit_user").equals(uid))) {
			return null;
		}
		return item;
	}

	private static JSONObject field(JSONObject item, String itemId) {
		JSONArray fields = item.optJSONArray("fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject field = fields.optJSONObject(i);
			if (field != null && field.optString("item_id").equals(itemId)) {
				return field;
			}
		}
		return null;
	}

	/** Turns the seed items' {name, content} attachments and voice notes into "files" records. */
	private static void seedFiles(Store store) {
		try {
			for (JSONObject item : store.all("collect_items")) {
				toFileIds(store, item.optJSONArray("attachments"));
				JSONArray fields = item.optJSONArray("fields");
				for (int i = 0; fields != null && i < fields.length(); i++) {
					toFileIds(store, fields.getJSONObject(i).optJSONArray("voices"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("oa-server: bad collect seed data", e);
		}
	}

	private static void toFileIds(Store store, JSONArray files) throws Exception {
		for (int i = 0; files != null && i < files.length(); i++) {
			JSONObject seed = files.optJSONObject(i);
			if (seed != null) {
				byte[] bytes = seed.optString("content").getBytes(StandardCharsets.UTF_8);
				files.put(i, store.addFile(seed.optString("name"), bytes).getLong("id"));
			}
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/** A JavaScript string literal, safe inside a double-quoted HTML attribute. */
	private static String js(String s) {
		return escape(JSONObject.quote(s));
	}
}
