// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Official documents: the lists (to handle, handled, to sign for, signed for, to read,
 * read) with their counts and search, a document's page (its form, hand signatures, body file,
 * attachments, flow and comments) with the page's own save, turn and sign-for posts, the body file
 * and the upload of the body marked in the signing screen, the thumbnails and the statistics pages.
 * <p>
 * "official_documents": {id, doc_no, doc_title, type (发文, 收文), form_id, from_uid (the drafter),
 * create_time, subject_color, status (todo, done), prcs_id (the step it is at), handler (its uid, ""
 * once done), handled_by (uids who handed on a step), fields [{item_id, title, type: text, date,
 * sign}], data {item_id: value}, steps [{prcs_id, name, user}], flow_log [{prcs_id, uid, begin,
 * end}], comments [{uid, prcs_id, time, content}], body_file (a file of "files"; the seed names it
 * by body {name, content}), marks [{uid, time, file_id}] (the body uploads), attachments (file ids;
 * the seed names them by {name, content}), receivers [{uid, signed "0"/"1", read "0"/"1",
 * sign_time}] (to sign for), readers [{uid, read "0"/"1", fresh_id, read_time}] (to read)}.
 * Hand signatures are those of "form_signatures" (url_upload_signature, the workflow's endpoint)
 * with the document's form_id, its id as data_id and the field's item_id.
 * <p>
 * A document's page is VIEW_PATH id/{id}/{kind} (kind: todo, over, agent, sign, unread, read, the
 * list it was opened from). Once loaded it hands its head to the screen with Android.buildHead;
 * the left button runs M.page.run('back') (Android.backToList()); to handle (todo, by the handler)
 * the right button runs M.page.run('turn'), which posts the form to TURN_PATH (M.page.run('save') to
 * SAVE_PATH); to sign for (agent, not yet signed) it runs M.page.run('sign'), which posts to
 * SIGN_PATH. A reader who opens the page has read the document.
 */
final class DocumentApi {

	static final String VIEW_PATH = "/mobile/document/view/";
	static final String FILE_PATH = "/mobile/document/file/id/";
	static final String NUM_PATH = "/mobile/document/getNum";
	static final String UNREAD_PATH = "/mobile/document/unread";
	static final String SAVE_PATH = "/mobile/document/save";
	static final String TURN_PATH = "/mobile/document/turn";
	static final String SIGN_PATH = "/mobile/document/sign";
	static final String TOTAL_PATH = "/mobile/document/total/";
	/** The thumbnails: THUMB_PATH + id + "/size/m/division/1/prefix/_" (the path the app names). */
	static final String THUMB_PATH = "/portal/resources/thumb/model/document/id/";
	static final String AVATAR_PATH = "/static/images/avatars/";

	private static final String KEY = "official_documents";
	private static final Pattern VIEW = Pattern.compile("id/(\\d+)/(todo|over|agent|sign|unread|read)");
	private static final Pattern TOTAL = Pattern.compile("type/(org|year|type|user)/viewType/(table|bar)");
	private static final String[] OFFICE = { ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx" };

	private DocumentApi() {
	}

	static void register(OaServer s) {
		seedFiles(s.store());
		s.routeAuth("url_document_todo", r -> list(r, "todo"));
		s.routeAuth("url_document_over", r -> list(r, "over"));
		s.routeAuth("url_document_agent", r -> list(r, "agent"));
		s.routeAuth("url_document_alreadysign", r -> list(r, "sign"));
		s.routeAuth("url_document_alreadyread", r -> list(r, "read"));
		s.routePathAuth(UNREAD_PATH, r -> list(r, "unread"));
		s.routePathAuth(NUM_PATH, DocumentApi::num);
		s.routePrefixAuth(VIEW_PATH, DocumentApi::page);
		s.routePathAuth(SAVE_PATH, r -> handle(r, false));
		s.routePathAuth(TURN_PATH, r -> handle(r, true));
		s.routePathAuth(SIGN_PATH, DocumentApi::signFor);
		s.routePrefix(FILE_PATH, DocumentApi::file);
		s.routePrefixAuth(s.path("url_upload_document"), DocumentApi::upload);
		s.routePrefixAuth(TOTAL_PATH, DocumentApi::total);
		s.routePrefixAuth(THUMB_PATH, r -> {
			String id = r.tail().split("/")[0];
			return Response.bytes(Png.solid(96, id.hashCode() % 2 == 0 ? 0x428bca : 0x5cb85c), "image/png");
		});
		s.routePrefix(AVATAR_PATH, r -> Response.bytes(Png.solid(48, 0x7f8c8d), "image/png"));
	}

	/** The seed names the body and the attachments by {name, content}: each becomes a file of "files". */
	private static void seedFiles(Store store) {
		try {
			for (JSONObject doc : store.all(KEY)) {
				JSONObject body = doc.optJSONObject("body");
				if (body != null) {
					doc.put("body_file", addFile(store, body).get("id"));
					doc.remove("body");
				}
				JSONArray attachments = doc.optJSONArray("attachments");
				for (int i = 0; attachments != null && i < attachments.length(); i++) {
					JSONObject seed = attachments.optJSONObject(i);
					if (seed != null) {
						attachments.put(i, addFile(store, seed).get("id"));
					}
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject addFile(Store store, JSONObject seed) {
		return store.addFile(seed.optString("name"), seed.optString("content").getBytes(StandardCharsets.UTF_8));
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	// ---- who sees what ----

	private static JSONObject entry(JSONObject doc, String listKey, String uid) {
		JSONArray entries = doc.optJSONArray(listKey);
		for (int i = 0; entries != null && i < entries.length(); i++) {
			JSONObject e = entries.optJSONObject(i);
			if (e != null && e.optString("uid").equals(uid)) {
				return e;
			}
		}
		return null;
	}

	private static boolean contains(JSONArray uids, String uid) {
		for (int i = 0; uids != null && i < uids.length(); i++) {
			if (uids.optString(i).equals(uid)) {
				return true;
			}
		}
		return false;
	}

	private static boolean waiting(JSONObject doc, String uid) {
		return doc.optString("status").equals("todo") && doc.optString("handler").equals(uid);
	}

	/** Whether the document belongs to the list kind of the user. */
	private static boolean inList(JSONObject doc, String kind, String uid) {
		switch (kind) {
		case "todo":
			return waiting(doc, uid);
		case "over":
			return !waiting(doc, uid) && contains(doc.optJSONArray("handled_by"), uid);
		case "agent":
		case "sign": {
			JSONObject receiver = entry(doc, "receivers", uid);
			return receiver != null && receiver.optString("signed").equals(kind.equals("sign") ? "1" : "0");
		}
		default: {
			JSONObject reader = entry(doc, "readers", uid);
			return reader != null && reader.optString("read").equals(kind.equals("read") ? "1" : "0");
		}
		}
	}

	/** The document when the user drafted it, handles or handled it, is to sign for it or to read it. */
	private static JSONObject visible(Request r, String id) {
		JSONObject doc = r.store().find(KEY, "id", id);
		if (doc == null) {
			return null;
		}
		String uid = r.uid();
		if (doc.optString("from_uid").equals(uid) || doc.optString("handler").equals(uid)
				|| contains(doc.optJSONArray("handled_by"), uid) || entry(doc, "receivers", uid) != null
				|| entry(doc, "readers", uid) != null) {
			return doc;
		}
		return null;
	}

	private static String userName(Store store, String uid) {
		JSONObject user = store.user(uid);
		return user == null ? "" : user.optString("user_name");
	}

	// ---- lists ----

	private static String detailUrl(JSONObject doc, String kind) {
		return VIEW_PATH + "id/" + doc.optString("id") + "/" + kind;
	}

	static String thumbnailUrl(JSONObject doc) {
		return THUMB_PATH + doc.optString("id") + "/size/m/division/1/prefix/_";
	}

	/** The page's tabs: the form (named by the document's type), the body, the flow, the comments. */
	private static JSONArray tabconfig(JSONObject doc) throws JSONException {
		String[] names = { doc.optString("type") + "单", "正文", "流程", "意见" };
		JSONArray tabs = new JSONArray();
		for (int i = 0; i < names.length; i++) {
			tabs.put(new JSONObject().put("key", String.valueOf(i + 1)).put("value", names[i]));
		}
		return tabs;
	}

	/** A row as the to-handle, handled and read lists parse it. */
	private static void documentFields(JSONObject row, JSONObject doc, String kind) throws JSONException {
		row.put("q_id", doc.optString("id"));
		row.put("doc_title", doc.optString("doc_title"));
		row.put("type", doc.optString("type"));
		row.put("detail_url", detailUrl(doc, kind));
		row.put("thumbnailUrl", thumbnailUrl(doc));
		row.put("tabconfig", tabconfig(doc));
	}

	/** A row as the sign-for lists parse it (like a mail: sender, subject, time). */
	private static void receiptFields(Store store, JSONObject row, JSONObject doc, String kind, String uid)
			throws JSONException {
		JSONObject receiver = entry(doc, "receivers", uid);
		JSONArray attachments = doc.optJSONArray("attachments");
		row.put("q_id", doc.optString("id"));
		row.put("read_flag", receiver == null ? "0" : receiver.optString("read", "0"));
		row.put("subject", doc.optString("doc_title"));
		row.put("send_time", doc.optString("create_time"));
		row.put("from_name", userName(store, doc.optString("from_uid")));
		row.put("subject_color", doc.optString("subject_color"));
		row.put("has_attachment", attachments != null && attachments.length() > 0 ? "1" : "0");
		row.put("from_user_id", doc.optString("from_uid"));
		row.put("detail_url", detailUrl(doc, kind));
		row.put("tabconfig", tabconfig(doc));
	}

	/**
	 * A list: with ATYPE=refreshList the list protocol (Paging: loadList, getNew by LATEST_ID,
	 * getMore by CURRITERMS); without it a search (the search screen's post) by RUN_ID (the
	 * document's id) and RUN_NAME (part of the title), in pages too. Nothing: "NODATA" (first page),
	 * "NOMOREDATA" (more), [] (newer). The read list is ordered and refreshed by fresh_id (when it
	 * was read); the signed-for list carries both kinds of row fields, since both of its screens
	 * read it.
	 */
	private static Response list(Request r, String kind) throws JSONException {
		Store store = r.store();
		String uid = r.uid();
		boolean search = !r.param("ATYPE", "").equals("refreshList");
		String runId = r.param("RUN_ID", "").trim();
		String name = r.param("RUN_NAME", "").trim();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject doc : store.all(KEY)) {
			if (!inList(doc, kind, uid)) {
				continue;
			}
			if (search && !((runId.isEmpty() || doc.optString("id").equals(runId))
					&& (name.isEmpty() || doc.optString("doc_title").contains(name)))) {
				continue;
			}
			JSONObject row = new JSONObject();
			if (kind.equals("agent") || kind.equals("sign")) {
				receiptFields(store, row, doc, kind, uid);
			}
			if (!kind.equals("agent")) {
				documentFields(row, doc, kind);
			}
			if (kind.equals("read")) {
				row.put("fresh_id", entry(doc, "readers", uid).optString("fresh_id"));
			}
			rows.add(row);
		}
		String idField = kind.equals("read") ? "fresh_id" : "q_id";
		List<JSONObject> page = Paging.page(r, Paging.newestFirst(rows, idField), idField);
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.quoted("NOMOREDATA");
		}
		if (page.isEmpty() && !action.equals("getNew")) {
			return Response.quoted("NODATA");
		}
		return Response.json(new JSONArray(page));
	}

	/** {"todo": to handle, "agent": to sign for, "unread": to read}. */
	private static Response num(Request r) throws JSONException {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		counts.put("todo", 0);
		counts.put("agent", 0);
		counts.put("unread", 0);
		for (JSONObject doc : r.store().all(KEY)) {
			for (String kind : counts.keySet()) {
				if (inList(doc, kind, r.uid())) {
					counts.put(kind, counts.get(kind) + 1);
				}
			}
		}
		JSONObject answer = new JSONObject();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			answer.put(e.getKey(), String.valueOf(e.getValue()));
		}
		return Response.json(answer);
	}

	// ---- the page ----

	private static Response page(Request r) throws Exception {
		Matcher m = VIEW.matcher(r.tail());
		JSONObject doc = m.matches() ? visible(r, m.group(1)) : null;
		if (doc == null) {
			return new Response(404, "text/html; charset=UTF-8",
					html("公文", "<p>该公文不存在或您无权查看。</p>\n", null).getBytes(StandardCharsets.UTF_8));
		}
		Store store = r.store();
		String uid = r.uid();
		String kind = m.group(2);
		String id = doc.optString("id");
		boolean editable = kind.equals("todo") && waiting(doc, uid);
		JSONObject receiver = entry(doc, "receivers", uid);
		boolean signable = kind.equals("agent") && receiver != null && receiver.optString("signed").equals("0");
		if (receiver != null) {
			receiver.put("read", "1");
		}
		JSONObject reader = entry(doc, "readers", uid);
		if (reader != null && reader.optString("read").equals("0")) {
			reader.put("read", "1");
			reader.put("read_time", now());
			reader.put("fresh_id", nextFreshId(store));
		}

		StringBuilder body = new StringBuilder();
		body.append("<h3>").append(escape(doc.optString("doc_title"))).append("</h3>\n");
		info(body, "文号", doc.optString("doc_no"));
		info(body, "类型", doc.optString("type"));
		info(body, "拟稿人", userName(store, doc.optString("from_uid")));
		info(body, "拟稿时间", doc.optString("create_time"));
		JSONObject step = step(doc, doc.optInt("prcs_id"));
		info(body, "状态", doc.optString("status").equals("done") ? "已办结"
				: "第" + doc.optString("prcs_id") + "步 " + (step == null ? "" : step.optString("name")) + "（"
						+ userName(store, doc.optString("handler")) + "）");
		if (editable) {
			body.append("<form id=\"docform\" method=\"post\" action=\"").append(SAVE_PATH).append("\">\n")
					.append("<input type=\"hidden\" name=\"DOC_ID\" value=\"").append(escape(id)).append("\">\n");
		}
		fields(r, body, doc, editable);

		body.append("<p>正文：</p>\n<ul class=\"body\">\n");
		JSONObject bodyFile = store.file(doc.optString("body_file"));
		if (bodyFile != null) {
			String path = FILE_PATH + id;
			body.append("<li><a href=\"").append(escape(path)).append("\">").append(escape(bodyFile.optString("name")))
					.append("</a>");
			if (editable) {
				body.append(" <button type=\"button\" onclick=\"Android.Signature(").append(js(path))
						.append(")\">签批正文</button>");
			}
			body.append("</li>\n");
		}
		JSONArray marks = doc.optJSONArray("marks");
		for (int i = 0; marks != null && i < marks.length(); i++) {
			JSONObject mark = marks.getJSONObject(i);
			body.append("<li class=\"mark\">").append(escape(userName(store, mark.optString("uid")))).append(" 于 ")
					.append(escape(mark.optString("time"))).append(" 签批</li>\n");
		}
		body.append("</ul>\n");

		attachments(r, body, doc, editable);

		body.append("<p>流程：</p>\n<ol class=\"flow\">\n");
		JSONArray steps = doc.optJSONArray("steps");
		for (int i = 0; steps != null && i < steps.length(); i++) {
			JSONObject s = steps.getJSONObject(i);
			JSONObject log = flowLog(doc, s.optInt("prcs_id"));
			body.append("<li>第").append(escape(s.optString("prcs_id"))).append("步 ").append(escape(s.optString("name")))
					.append("（").append(escape(userName(store, s.optString("user")))).append("）");
			if (log != null) {
				body.append(" 开始于：").append(escape(log.optString("begin")));
				if (!log.optString("end").isEmpty()) {
					body.append(" 结束于：").append(escape(log.optString("end")));
				}
			}
			body.append("</li>\n");
		}
		body.append("</ol>\n");

		body.append("<p>意见：</p>\n<ul class=\"comments\">\n");
		JSONArray comments = doc.optJSONArray("comments");
		for (int i = 0; comments != null && i < comments.length(); i++) {
			JSONObject c = comments.getJSONObject(i);
			body.append("<li>").append(escape(userName(store, c.optString("uid")))).append("（第")
					.append(escape(c.optString("prcs_id"))).append("步 ").append(escape(c.optString("time")))
					.append("）：").append(escape(c.optString("content"))).append("</li>\n");
		}
		body.append("</ul>\n");
		if (editable) {
			body.append("<textarea name=\"CONTENT\" placeholder=\"填写意见\"></textarea>\n</form>\n");
		}
		if (signable) {
			body.append("<form id=\"signform\" method=\"post\" action=\"").append(SIGN_PATH).append("\">")
					.append("<input type=\"hidden\" name=\"DOC_ID\" value=\"").append(escape(id)).append("\"></form>\n");
		}
		JSONArray opts = null;
		if (editable) {
			opts = new JSONArray().put(new JSONObject().put("n", "转交").put("a", "turn"))
					.put(new JSONObject().put("n", "保存").put("a", "save"));
		} else if (signable) {
			opts = new JSONArray().put(new JSONObject().put("n", "签收").put("a", "sign"));
		}
		return Response.text(html(doc.optString("doc_title"), body.toString(), opts));
	}

	/** One above every fresh_id of every reader: the newest read comes first in the read list. */
	private static long nextFreshId(Store store) {
		long max = 0;
		for (JSONObject doc : store.all(KEY)) {
			JSONArray readers = doc.optJSONArray("readers");
			for (int i = 0; readers != null && i < readers.length(); i++) {
				JSONObject reader = readers.optJSONObject(i);
				if (reader != null) {
					max = Math.max(max, reader.optLong("fresh_id", 0));
				}
			}
		}
		return max + 1;
	}

	private static void info(StringBuilder body, String label, String value) {
		body.append("<p class=\"info\">").append(label).append("：").append(escape(value)).append("</p>\n");
	}

	/** The form's fields; a sign field shows its signatures and, to handle, the button to sign. */
	private static void fields(Request r, StringBuilder body, JSONObject doc, boolean editable) throws JSONException {
		Store store = r.store();
		String formId = doc.optString("form_id");
		String id = doc.optString("id");
		JSONObject data = doc.optJSONObject("data");
		JSONArray fields = doc.optJSONArray("fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			String itemId = field.optString("item_id");
			String type = field.optString("type");
			String value = data == null ? "" : data.optString(itemId);
			body.append("<div class=\"field\"><b>").append(escape(field.optString("title"))).append("：</b>");
			if (type.equals("sign")) {
				for (JSONObject sign : store.all("form_signatures")) {
					if (sign.optString("form_id").equals(formId) && sign.optString("data_id").equals(id)
							&& sign.optString("item_id").equals(itemId)) {
						String picture = CoreApi.downloadPath(sign.optString("file_id"));
						body.append("<span class=\"sign\">").append(escape(userName(store, sign.optString("uid"))))
								.append("<img src=\"").append(escape(picture)).append("\" onclick=\"Android.ShowSignature(")
								.append(js(picture)).append(")\"></span> ");
					}
				}
				if (editable) {
					body.append("<button type=\"button\" onclick=\"Android.WriteSignature(").append(js(formId))
							.append(", ").append(js(id)).append(", ").append(js(itemId)).append(", ").append(js(""))
							.append(")\">手写签名</button>");
				}
			} else if (!editable) {
				body.append(escape(value));
			} else if (type.equals("date")) {
				body.append("<input id=\"").append(escape(itemId)).append("\" name=\"").append(escape(itemId))
						.append("\" readonly value=\"").append(escape(value)).append("\" onclick=\"Android.mobileSelectDate(")
						.append(js(itemId)).append(", ").append(js(type)).append(")\">");
			} else {
				body.append("<input id=\"").append(escape(itemId)).append("\" name=\"").append(escape(itemId))
						.append("\" value=\"").append(escape(value)).append("\">");
			}
			body.append("</div>\n");
		}
	}

	/**
	 * The attachments as download links; an office file or a PDF also gets a button that opens it
	 * in the office component (Android.openSeverDocument, Android.openPDFFromURL), editable when the
	 * document is handled.
	 */
	private static void attachments(Request r, StringBuilder body, JSONObject doc, boolean editable) {
		JSONArray attachments = doc.optJSONArray("attachments");
		if (attachments == null || attachments.length() == 0) {
			return;
		}
		String base = r.server().baseUrl();
		String upload = base + r.server().path("url_upload_document") + doc.optString("id");
		body.append("<p>附件：</p>\n<ul class=\"attachments\">\n");
		for (int i = 0; i < attachments.length(); i++) {
			JSONObject file = r.store().file(attachments.optString(i));
			if (file == null) {
				continue;
			}
			String name = file.optString("name");
			String path = CoreApi.downloadPath(file.optString("id"));
			body.append("<li><a href=\"").append(escape(path)).append("\">").append(escape(name)).append("</a>");
			String lower = name.toLowerCase();
			boolean office = false;
			for (String ext : OFFICE) {
				office |= lower.endsWith(ext);
			}
			if (office) {
				body.append(" <button type=\"button\" onclick=\"Android.openSeverDocument(")
						.append(js(userName(r.store(), r.uid()))).append(", ").append(js(name)).append(", ")
						.append(js(base + path)).append(", ").append(js(upload)).append(", ").append(editable)
						.append(")\">在线打开</button>");
			} else if (lower.endsWith(".pdf")) {
				body.append(" <button type=\"button\" onclick=\"Android.openPDFFromURL(").append(js(name)).append(", ")
						.append(js(base + path)).append(", ").append(js(upload)).append(", ").append(editable)
						.append(")\">在线打开</button>");
			}
			body.append("</li>\n");
		}
		body.append("</ul>\n");
	}

	private static JSONObject step(JSONObject doc, int prcsId) {
		JSONArray steps = doc.optJSONArray("steps");
		for (int i = 0; steps != null && i < steps.length(); i++) {
			JSONObject s = steps.optJSONObject(i);
			if (s != null && s.optInt("prcs_id") == prcsId) {
				return s;
			}
		}
		return null;
	}

	private static JSONObject flowLog(JSONObject doc, int prcsId) {
		JSONArray log = doc.optJSONArray("flow_log");
		JSONObject found = null;
		for (int i = 0; log != null && i < log.length(); i++) {
			JSONObject e = log.optJSONObject(i);
			if (e != null && e.optInt("prcs_id") == prcsId) {
				found = e;
			}
		}
		return found;
	}

	// ---- the page's posts ----

	/**
	 * The form's posts: DOC_ID, the fields by item_id and CONTENT (a comment). Save keeps them and
	 * shows the page again; turn also hands the document to the next step's user, or finishes it at
	 * the last step, and answers a page that tells so and goes back to the list. Only the handler
	 * of the document's current step may post.
	 */
	private static Response handle(Request r, boolean turn) throws JSONException {
		Store store = r.store();
		JSONObject doc = store.find(KEY, "id", r.param("DOC_ID", ""));
		if (doc == null || !waiting(doc, r.uid())) {
			return Response.text(html("公文", "<p>该公文已由他人办理或已办结。</p>\n"
					+ "<script>\nAndroid.showTips('该公文已由他人办理或已办结');\n</script>\n", null));
		}
		JSONObject data = doc.optJSONObject("data");
		if (data == null) {
			data = new JSONObject();
			doc.put("data", data);
		}
		JSONArray fields = doc.optJSONArray("fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			String itemId = field.optString("item_id");
			if (r.param(itemId) != null && !field.optString("type").equals("sign")) {
				data.put(itemId, r.param(itemId));
			}
		}
		String content = r.param("CONTENT", "").trim();
		if (!content.isEmpty()) {
			doc.getJSONArray("comments").put(new JSONObject().put("uid", r.uid()).put("prcs_id", doc.optString("prcs_id"))
					.put("time", now()).put("content", content));
		}
		if (!turn) {
			return new Response(302, "text/html; charset=UTF-8", new byte[0]).header("Location",
					detailUrl(doc, "todo"));
		}
		if (!contains(doc.optJSONArray("handled_by"), r.uid())) {
			doc.getJSONArray("handled_by").put(r.uid());
		}
		JSONObject log = flowLog(doc, doc.optInt("prcs_id"));
		if (log != null) {
			log.put("end", now());
		}
		JSONObject next = step(doc, doc.optInt("prcs_id") + 1);
		String tips;
		if (next == null) {
			doc.put("status", "done");
			doc.put("handler", "");
			tips = "公文已办结";
		} else {
			doc.put("prcs_id", next.optInt("prcs_id"));
			doc.put("handler", next.optString("user"));
			doc.getJSONArray("flow_log").put(new JSONObject().put("prcs_id", next.optInt("prcs_id"))
					.put("uid", next.optString("user")).put("begin", now()).put("end", ""));
			tips = "公文已转交给" + userName(store, next.optString("user"));
		}
		return Response.text(html("公文", "<p>" + escape(tips) + "</p>\n<script>\nAndroid.showTips(" + script(tips)
				+ ");\nAndroid.backToList();\n</script>\n", null));
	}

	/** Signs for the document DOC_ID; answers a page that tells so and goes back to the list. */
	private static Response signFor(Request r) throws JSONException {
		JSONObject doc = r.store().find(KEY, "id", r.param("DOC_ID", ""));
		JSONObject receiver = doc == null ? null : entry(doc, "receivers", r.uid());
		String tips;
		if (receiver == null || !receiver.optString("signed").equals("0")) {
			tips = "该公文无需您签收或已签收";
		} else {
			receiver.put("signed", "1");
			receiver.put("sign_time", now());
			tips = "签收成功";
		}
		return Response.text(html("公文", "<p>" + escape(tips) + "</p>\n<script>\nAndroid.showTips(" + script(tips)
				+ ");\nAndroid.backToList();\n</script>\n", null));
	}

	// ---- the body file ----

	/**
	 * The body file (.aip) of a document the user may see, as an attachment download; without a
	 * session 403 (a download, not a list: IsLost would be saved as the file).
	 */
	private static Response file(Request r) {
		if (r.user() == null) {
			return Response.status(403, "forbidden");
		}
		JSONObject doc = visible(r, r.tail());
		JSONObject file = doc == null ? null : r.store().file(doc.optString("body_file"));
		if (file == null) {
			return Response.status(404, "no such document");
		}
		String name = file.optString("name");
		String type = URLConnection.guessContentTypeFromName(name);
		String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
		return Response.bytes(r.store().fileBytes(file), type == null ? "application/octet-stream" : type)
				.header("Content-Disposition", "attachment; filename=\"" + encoded + "\"");
	}

	/**
	 * The body marked in the signing screen (multipart uploadedfile_1) for the document whose id
	 * ends the path: it becomes the document's body; {"code":"ok"}, else {"code":"error","tips"}.
	 * Only the handler of the document's current step may mark it.
	 */
	private static Response upload(Request r) throws JSONException {
		Store store = r.store();
		JSONObject doc = store.find(KEY, "id", r.tail());
		Upload file = r.file("uploadedfile_1");
		JSONObject answer = new JSONObject();
		if (doc == null || !waiting(doc, r.uid())) {
			return Response.json(answer.put("code", "error").put("tips", "该公文已由他人办理或已办结"));
		}
		if (file == null || file.bytes.length == 0) {
			return Response.json(answer.put("code", "error").put("tips", "没有收到签批后的正文"));
		}
		JSONObject old = store.file(doc.optString("body_file"));
		String name = old == null ? file.filename : old.optString("name");
		JSONObject saved = store.addFile(name, file.bytes);
		doc.put("body_file", saved.get("id"));
		if (doc.optJSONArray("marks") == null) {
			doc.put("marks", new JSONArray());
		}
		doc.getJSONArray("marks").put(new JSONObject().put("uid", r.uid()).put("time", now()).put("file_id",
				saved.get("id")));
		return Response.json(answer.put("code", "ok"));
	}

	// ---- statistics ----

	/**
	 * The statistics page TOTAL_PATH type/{org|year|type|user}/viewType/{table|bar}: how many
	 * documents there are by the drafter's department, by year, by type or by drafter, as a table or
	 * as bars.
	 */
	private static Response total(Request r) {
		Matcher m = TOTAL.matcher(r.tail());
		if (!m.matches()) {
			return Response.status(404, "not found: " + r.path());
		}
		Store store = r.store();
		String by = m.group(1);
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		int max = 0;
		for (JSONObject doc : store.all(KEY)) {
			String key;
			JSONObject drafter = store.user(doc.optString("from_uid"));
			switch (by) {
			case "org": {
				JSONObject dept = drafter == null ? null : store.department(drafter.optString("dept_id"));
				key = dept == null ? "" : dept.optString("dept_name");
				break;
			}
			case "year":
				key = doc.optString("create_time").length() >= 4 ? doc.optString("create_time").substring(0, 4) + "年" : "";
				break;
			case "type":
				key = doc.optString("type");
				break;
			default:
				key = drafter == null ? "" : drafter.optString("user_name");
			}
			counts.put(key, counts.getOrDefault(key, 0) + 1);
			max = Math.max(max, counts.get(key));
		}
		String[] titles = { "单位", "年度", "类型", "人员" };
		String title = titles[java.util.Arrays.asList("org", "year", "type", "user").indexOf(by)];
		StringBuilder body = new StringBuilder();
		body.append("<h3>按").append(title).append("统计</h3>\n");
		if (m.group(2).equals("table")) {
			body.append("<table class=\"total\" border=\"1\">\n<tr><th>").append(title).append("</th><th>公文数</th></tr>\n");
			for (Map.Entry<String, Integer> e : counts.entrySet()) {
				body.append("<tr><td>").append(escape(e.getKey())).append("</td><td>").append(e.getValue())
						.append("</td></tr>\n");
			}
			body.append("</table>\n");
		} else {
			for (Map.Entry<String, Integer> e : counts.entrySet()) {
				body.append("<div class=\"bar\">").append(escape(e.getKey())).append(" <span style=\"display:inline-block;")
						.append("background:#428bca;width:").append(e.getValue() * 100 / Math.max(max, 1)).append("%\">")
						.append(e.getValue()).append("</span></div>\n");
			}
		}
		return Response.text("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>公文查询统计</title></head>\n<body>\n"
				+ body + "</body></html>\n");
	}

	// ---- html ----

	private static String html(String title, String body, JSONArray opts) {
		JSONObject head = new JSONObject();
		try {
			head.put("left", new JSONObject().put("n", "返回").put("a", "back"));
			head.put("title", title);
			if (opts != null) {
				head.put("opts", opts);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title>\n<script>\n"
				+ "var M = {page: {\n"
				+ "  run: function(a) {\n"
				+ "    if (a == 'back') { Android.backToList(); return; }\n"
				+ "    if (a == 'sign') { var s = document.getElementById('signform'); if (s) { s.submit(); } return; }\n"
				+ "    var f = document.getElementById('docform');\n"
				+ "    if (f) { f.action = a == 'turn' ? '" + TURN_PATH + "' : '" + SAVE_PATH + "'; f.submit(); }\n"
				+ "  },\n"
				+ "  setDate: function(id, value) { document.getElementById(id).value = value; }\n"
				+ "}};\n"
				+ "var Forms = {loadImage: function(formId, dataId, itemId) { location.reload(); }};\n"
				+ "window.onload = function() { Android.buildHead(" + JSONObject.quote(head.toString()).replace("</", "<\\/")
				+ "); };\n"
				+ "</script></head>\n<body>\n" + body + "</body></html>\n";
	}

	/** A JavaScript string literal inside a script element. */
	private static String script(String s) {
		return JSONObject.quote(s).replace("</", "<\\/");
	}

	/** A JavaScript string literal for an HTML attribute. */
	private static String js(String s) {
		return escape(JSONObject.quote(s));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
