// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mail, kept per user (email.json): a mail as sent is a record of "email_bodies"; each of its
 * recipients (to and cc) gets a copy in "email_inbox" with its own q_id and read flag. The sender's
 * outbox holds his sent bodies, his draft box his drafts (drafts come from the data; the app has no
 * way to save one). Served: sending (email_operate_url), the three lists (url_email, url_email_outbox,
 * url_email_draftbox), the counts (getNum), marking read (changeflag), deleting (deleteinbox,
 * deleteoutbox), the neighbours of a mail (getInboxneighbor, getOutboxneighbor) and the pages that
 * the detail screens load (READ_INBOX + q_id, READ_SENT + id, for sent mails and drafts).
 */
final class EmailApi {

	static final String GET_NUM = "/mobile/email/getNum";
	static final String CHANGE_FLAG = "/mobile/email/changeflag/id/";
	static final String DELETE_INBOX = "/mobile/email/deleteinbox/id/";
	static final String DELETE_OUTBOX = "/mobile/email/deleteoutbox/id/";
	static final String INBOX_NEIGHBOR = "/mobile/email/getInboxneighbor/Q_ID/";
	static final String OUTBOX_NEIGHBOR = "/mobile/email/getOutboxneighbor/Q_ID/";
	/**
	 * The detail pages. Their urls end with "ID/" + the mail's id, as the detail screens' changeUrlID
	 * needs: it cuts the url after the first "ID/" and puts the neighbour's id there.
	 */
	static final String READ_INBOX = "/mobile/email/read/ID/";
	static final String READ_SENT = "/mobile/email/readsent/ID/";

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private EmailApi() {
	}

	static void register(OaServer s) {
		s.routeAuth("email_operate_url", EmailApi::send);
		s.routeAuth("url_email", r -> list(r, inbox(r)));
		s.routeAuth("url_email_outbox", r -> list(r, sent(r, false)));
		s.routeAuth("url_email_draftbox", r -> list(r, sent(r, true)));
		s.routePathAuth(GET_NUM, EmailApi::counts);
		s.routePrefixAuth(CHANGE_FLAG, r -> {
			JSONObject copy = inboxCopy(r, r.tail());
			if (copy == null) {
				return Response.text("NO");
			}
			copy.put("read_flag", "1");
			return Response.text("OK");
		});
		s.routePrefixAuth(DELETE_INBOX, r -> {
			JSONObject copy = inboxCopy(r, r.tail());
			if (copy == null) {
				return Response.text("NO");
			}
			r.store().remove("email_inbox", "q_id", copy.optString("q_id"));
			return Response.text("OK");
		});
		s.routePrefixAuth(DELETE_OUTBOX, r -> {
			JSONObject body = ownBody(r, r.tail());
			if (body == null) {
				return Response.text("NO");
			}
			if ("1".equals(body.optString("draft"))) {
				r.store().remove("email_bodies", "id", body.optString("id"));
			} else {
				body.put("sender_deleted", "1");
			}
			return Response.text("OK");
		});
		s.routePrefixAuth(INBOX_NEIGHBOR, r -> neighbours(inbox(r), r.tail(), "from_name", "from_user_id"));
		s.routePrefixAuth(OUTBOX_NEIGHBOR, r -> {
			JSONObject body = ownBody(r, r.tail());
			boolean draft = body != null && "1".equals(body.optString("draft"));
			// The outbox and draft screens put the neighbour's from_name and from_user_id where they
			// keep the recipients (to_name, to_user_id), so these carry the recipients.
			return neighbours(sent(r, draft), r.tail(), "to_name", "to_user_id");
		});
		s.routePrefixAuth(READ_INBOX, EmailApi::readInbox);
		s.routePrefixAuth(READ_SENT, EmailApi::readSent);
	}

	/**
	 * A multipart post: to_id and cs_id (uids, comma separated), webmail (an outside address, kept
	 * only), subject and content, each URL-encoded by the app; files under EmailContent[attachment][i]
	 * (file names URL-encoded). A reply adds EMAIL_ID (the q_id answered) and type rp; a forward
	 * EMAIL_ID, type fw and attachment_id (the forwarded mail's attachment ids, which go along).
	 * Answers "OK" quoted, or code and tips when there is nobody to send to.
	 */
	private static Response send(Request r) throws Exception {
		Store store = r.store();
		String uid = r.uid();
		List<String> to = knownUsers(store, field(r, "to_id"));
		List<String> cc = knownUsers(store, field(r, "cs_id"));
		String webmail = field(r, "webmail").trim();
		if (to.isEmpty() && cc.isEmpty() && webmail.isEmpty()) {
			return Response.json(new JSONObject().put("code", "ERROR").put("tips", "请至少选择一个收件人"));
		}
		JSONArray attachments = new JSONArray();
		String type = field(r, "type");
		if (type.equals("fw")) {
			for (String id : split(field(r, "attachment_id"))) {
				if (mayRead(store, uid, id)) {
					attachments.put(Long.parseLong(id));
				}
			}
		}
		for (Upload file : r.files()) {
			attachments.put(store.addFile(decode(file.filename), file.bytes).getLong("id"));
		}
		JSONObject body = new JSONObject();
		body.put("id", store.nextId("email_bodies"));
		body.put("from", uid);
		body.put("to", String.join(",", to));
		body.put("cc", String.join(",", cc));
		body.put("webmail", webmail);
		body.put("subject", field(r, "subject"));
		body.put("content", field(r, "content"));
		body.put("send_time", LocalDateTime.now().format(TIME));
		body.put("important", "0");
		body.put("attachments", attachments);
		body.put("draft", "0");
		body.put("sender_deleted", "0");
		store.add("email_bodies", body);
		Set<String> recipients = new LinkedHashSet<String>(to);
		recipients.addAll(cc);
		for (String recipient : recipients) {
			JSONObject copy = new JSONObject();
			copy.put("q_id", store.nextId("email_inbox", "q_id"));
			copy.put("body_id", body.getLong("id"));
			copy.put("uid", recipient);
			copy.put("read_flag", "0");
			copy.put("replied", "0");
			store.add("email_inbox", copy);
			StartApi.remind(r, recipient, "您有新的邮件：" + body.getString("subject"), "email", r.server().path("url_email"));
		}
		if (type.equals("rp")) {
			JSONObject answered = inboxCopy(r, field(r, "EMAIL_ID"));
			if (answered != null) {
				answered.put("replied", "1");
			}
		}
		return Response.quoted("OK");
	}

	/** The list protocol (Paging): the first page, newer items, the next page; NODATA / NOMOREDATA when empty. */
	private static Response list(Request r, List<JSONObject> items) {
		List<JSONObject> page = Paging.page(r, items, "q_id");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("loadList")) {
			return Response.quoted("NODATA");
		}
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.quoted("NOMOREDATA");
		}
		return Response.json(new JSONArray(page));
	}

	/** inbox: the user's unread copies; outbox: the mails he sent (drafts not counted). */
	private static Response counts(Request r) throws Exception {
		int unread = 0;
		for (JSONObject copy : r.store().findAll("email_inbox", "uid", r.uid())) {
			if (!"1".equals(copy.optString("read_flag"))) {
				unread++;
			}
		}
		JSONObject answer = new JSONObject();
		answer.put("inbox", String.valueOf(unread));
		answer.put("outbox", String.valueOf(sent(r, false).size()));
		return Response.json(answer);
	}

	/** The user's inbox as the list shows it, newest first. */
	private static List<JSONObject> inbox(Request r) throws Exception {
		Store store = r.store();
		JSONObject reader = r.user();
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject copy : store.findAll("email_inbox", "uid", r.uid())) {
			JSONObject body = store.find("email_bodies", "id", copy.optString("body_id"));
			if (body == null) {
				continue;
			}
			JSONObject item = new JSONObject();
			item.put("q_id", copy.optString("q_id"));
			item.put("read_flag", copy.optString("read_flag"));
			item.put("subject", body.optString("subject"));
			item.put("send_time", body.optString("send_time"));
			item.put("from_name", names(store, body.optString("from")));
			item.put("has_attachment", body.optJSONArray("attachments").length() > 0 ? "1" : "0");
			item.put("important_desc", body.optString("important", "0"));
			item.put("from_user_id", body.optString("from"));
			item.put("detail_url", READ_INBOX + copy.optString("q_id"));
			item.put("content", body.optString("content"));
			item.put("attachment_id", ids(body.optJSONArray("attachments")));
			item.put("whitelist", maySendTo(store, reader, body.optString("from")) ? "1" : "0");
			items.add(item);
		}
		return Paging.newestFirst(items, "q_id");
	}

	/** The user's sent mails (drafts false) or drafts (true) as the lists show them, newest first. */
	private static List<JSONObject> sent(Request r, boolean drafts) throws Exception {
		Store store = r.store();
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject body : store.findAll("email_bodies", "from", r.uid())) {
			if ("1".equals(body.optString("sender_deleted")) || drafts != "1".equals(body.optString("draft"))) {
				continue;
			}
			String id = body.optString("id");
			boolean allRead = true;
			for (JSONObject copy : store.findAll("email_inbox", "body_id", id)) {
				allRead &= "1".equals(copy.optString("read_flag"));
			}
			String toName = names(store, body.optString("to"));
			String webmail = body.optString("webmail");
			if (!webmail.isEmpty()) {
				toName = toName.isEmpty() ? webmail : toName + "," + webmail;
			}
			JSONObject item = new JSONObject();
			item.put("q_id", id);
			item.put("read_flag", allRead ? "1" : "0");
			item.put("subject", body.optString("subject"));
			item.put("send_time", body.optString("send_time"));
			item.put("to_name", toName);
			item.put("has_attachment", body.optJSONArray("attachments").length() > 0 ? "1" : "0");
			item.put("important_desc", body.optString("important", "0"));
			item.put("to_user_id", body.optString("to"));
			item.put("detail_url", READ_SENT + id);
			item.put("content", body.optString("content"));
			item.put("attachment_id", ids(body.optJSONArray("attachments")));
			items.add(item);
		}
		return Paging.newestFirst(items, "q_id");
	}

	/**
	 * Last (the row above in the list) and Next (the row below) of the mail with this id: q_id,
	 * from_name, subject, from_user_id, taken from the list item's id, name and user fields; a
	 * q_id of "NODATA" where there is none.
	 */
	private static Response neighbours(List<JSONObject> box, String id, String nameField, String userField)
			throws Exception {
		int at = -1;
		for (int i = 0; i < box.size(); i++) {
			if (box.get(i).optString("q_id").equals(id)) {
				at = i;
			}
		}
		JSONObject answer = new JSONObject();
		answer.put("Last", neighbour(at > 0 ? box.get(at - 1) : null, nameField, userField));
		answer.put("Next", neighbour(at >= 0 && at + 1 < box.size() ? box.get(at + 1) : null, nameField, userField));
		return Response.json(answer);
	}

	private static JSONObject neighbour(JSONObject item, String nameField, String userField) throws Exception {
		JSONObject n = new JSONObject();
		if (item == null) {
			return n.put("q_id", "NODATA");
		}
		n.put("q_id", item.optString("q_id"));
		n.put("from_name", item.optString(nameField));
		n.put("subject", item.optString("subject"));
		n.put("from_user_id", item.optString(userField));
		return n;
	}

	/** A received mail's page; opening it marks the copy read. */
	private static Response readInbox(Request r) throws Exception {
		Store store = r.store();
		JSONObject copy = inboxCopy(r, r.tail());
		JSONObject body = copy == null ? null : store.find("email_bodies", "id", copy.optString("body_id"));
		if (body == null) {
			return missing();
		}
		copy.put("read_flag", "1");
		List<String> lines = new ArrayList<String>();
		lines.add("发件人：" + names(store, body.optString("from")));
		addHeaderLines(store, body, lines);
		if ("1".equals(copy.optString("replied"))) {
			lines.add("已回复");
		}
		return page(r, body, lines);
	}

	/** A sent mail's or a draft's page. */
	private static Response readSent(Request r) throws Exception {
		JSONObject body = ownBody(r, r.tail());
		if (body == null) {
			return missing();
		}
		List<String> lines = new ArrayList<String>();
		addHeaderLines(r.store(), body, lines);
		if ("1".equals(body.optString("draft"))) {
			lines.add("草稿");
		}
		return page(r, body, lines);
	}

	private static void addHeaderLines(Store store, JSONObject body, List<String> lines) {
		lines.add("收件人：" + names(store, body.optString("to")));
		if (!body.optString("cc").isEmpty()) {
			lines.add("抄送：" + names(store, body.optString("cc")));
		}
		if (!body.optString("webmail").isEmpty()) {
			lines.add("外部邮箱：" + body.optString("webmail"));
		}
		lines.add("时间：" + body.optString("send_time"));
	}

	/**
	 * The page: once loaded it hands its head ({"left":{"n","a"},"title"}) to the screen with
	 * Android.buildHead; the left button runs M.page.run('back'), which calls Android.backToList().
	 * Below come the subject, the lines, the content and the attachments as links to the download
	 * path, which the WebView hands to the screen's DownloadListener.
	 */
	private static Response page(Request r, JSONObject body, List<String> lines) {
		StringBuilder html = new StringBuilder();
		html.append("<h3>").append(escape(body.optString("subject"))).append("</h3>\n");
		for (String line : lines) {
			html.append("<p class=\"info\">").append(escape(line)).append("</p>\n");
		}
		html.append("<div class=\"content\">").append(escape(body.optString("content")).replace("\n", "<br>"))
				.append("</div>\n");
		JSONArray attachments = body.optJSONArray("attachments");
		if (attachments.length() > 0) {
			html.append("<p>附件：</p>\n<ul class=\"attachments\">\n");
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject file = r.store().file(attachments.optString(i));
				if (file != null) {
					html.append("<li><a href=\"").append(r.server().downloadPath(file.optString("id"))).append("\">")
							.append(escape(file.optString("name"))).append("</a></li>\n");
				}
			}
			html.append("</ul>\n");
		}
		return Response.text(html(html.toString()));
	}

	/** The page of a mail that isn't there (404), with the same head, so that the screen can go back. */
	private static Response missing() {
		return new Response(404, "text/html; charset=UTF-8",
				html("<p>该邮件不存在或已被删除。</p>\n").getBytes(StandardCharsets.UTF_8));
	}

	private static String html(String body) {
		JSONObject head = new JSONObject();
		try {
			head.put("left", new JSONObject().put("n", "返回").put("a", "back"));
			head.put("title", "邮件详情");
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>邮件详情</title>\n"
				+ "<script>\nvar M = {page: {run: function(a) { if (a == 'back') { Android.backToList(); } }}};\n"
				+ "window.onload = function() { Android.buildHead(" + JSONObject.quote(head.toString()) + "); };\n"
				+ "</script></head>\n<body>\n" + body + "</body></html>\n";
	}

	/** The user's own inbox copy with this q_id, or null. */
	private static JSONObject inboxCopy(Request r, String qId) {
		JSONObject copy = r.store().find("email_inbox", "q_id", qId);
		return copy != null && copy.optString("uid").equals(r.uid()) ? copy : null;
	}

	/** A mail (sent or draft) of the user's own outbox or draft box with this id, or null. */
	private static JSONObject ownBody(Request r, String id) {
		JSONObject body = r.store().find("email_bodies", "id", id);
		return body != null && body.optString("from").equals(r.uid()) && !"1".equals(body.optString("sender_deleted"))
				? body : null;
	}

	/** Whether the file is an attachment of a mail the user sent or received. */
	private static boolean mayRead(Store store, String uid, String fileId) {
		for (JSONObject body : store.all("email_bodies")) {
			if (split(ids(body.optJSONArray("attachments"))).contains(fileId)
					&& (body.optString("from").equals(uid) || hasCopy(store, body.optString("id"), uid))) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasCopy(Store store, String bodyId, String uid) {
		for (JSONObject copy : store.findAll("email_inbox", "body_id", bodyId)) {
			if (copy.optString("uid").equals(uid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the reader may write to the user with this uid: the org tree's rule (org.json's
	 * org_scopes name who may send to a user); the list's whitelist flag, which lets the detail
	 * screen offer a reply.
	 */
	private static boolean maySendTo(Store store, JSONObject reader, String uid) {
		JSONObject scope = store.find("org_scopes", "uid", uid);
		String users = scope == null ? "" : scope.optString("users");
		return uid.equals(reader.optString("uid")) || users.isEmpty()
				|| Arrays.asList(users.split(",")).contains(reader.optString("user_id"));
	}

	/** The uids among the comma separated ones that are users, in order, once each. */
	private static List<String> knownUsers(Store store, String uids) {
		Set<String> known = new LinkedHashSet<String>();
		for (String uid : split(uids)) {
			if (store.user(uid) != null) {
				known.add(uid);
			}
		}
		return new ArrayList<String>(known);
	}

	/** The names of the comma separated uids, comma separated. */
	private static String names(Store store, String uids) {
		List<String> names = new ArrayList<String>();
		for (String uid : split(uids)) {
			JSONObject user = store.user(uid);
			if (user != null) {
				names.add(user.optString("user_name"));
			}
		}
		return String.join(",", names);
	}

	private static String ids(JSONArray array) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			ids.add(array.optString(i));
		}
		return String.join(",", ids);
	}

	private static List<String> split(String list) {
		List<String> parts = new ArrayList<String>();
		for (String part : list.split(",")) {
			if (!part.trim().isEmpty()) {
				parts.add(part.trim());
			}
		}
		return parts;
	}

	/** A form field as the app sends it (URL-encoded), decoded; "" when not sent. */
	private static String field(Request r, String name) {
		return decode(r.param(name, ""));
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
