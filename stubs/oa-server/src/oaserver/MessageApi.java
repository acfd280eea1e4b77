// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instant messages: a conversation's history and what is newer (url_messagedetail, for
 * messageview and GroupMessageview), a text to one or more users (url_sendmessage), a voice note or
 * picture to users (url_uploadvoice), a text, voice note or picture in a group
 * (url_send_group_message), the list of conversations (url_message, messagelist), the messages'
 * files (ATTACH_PATH) and the avatars (AVATAR_PATH). Seed data: message.json ("chat_messages":
 * id, kind user / group, from_uid, to_uid or group_id, content, cate text / voice / image, file
 * (id under "files"), file_name, duration (seconds), send_time, timestamp (milliseconds, the chat
 * screens' cursor), read (kind user, by the receiver) or read_by (kind group, uids)). The groups
 * are OrgApi's ("groups"). A message to a user also leaves the receiver a reminder (StartApi's
 * "reminders", sms_type message), as the seed reminders of messages are.
 */
final class MessageApi {

	/** A message's file: ATTACH_PATH?id=<file id>. The chat rows load pictures without a session. */
	static final String ATTACH_PATH = "/mobile/message/attach";
	/** A user's avatar: AVATAR_PATH?uid=<uid>; a group's: AVATAR_PATH?group=<group id>. Loaded without a session. */
	static final String AVATAR_PATH = "/mobile/message/avatar";
	/** Conversations on the first page of url_message (groups come on top of them); getmore gives as many more. */
	static final int LIST_PAGE = 15;

	private static final int[] PALETTE = { 0x428bca, 0x5cb85c, 0xf0ad4e, 0xd9534f, 0x8e44ad, 0x16a085 };

	private MessageApi() {
	}

	static void register(OaServer s) {
		s.routeAuth("url_messagedetail", MessageApi::detail);
		s.routeAuth("url_sendmessage", MessageApi::send);
		s.routeAuth("url_uploadvoice", MessageApi::upload);
		s.routeAuth("url_send_group_message", MessageApi::groupSend);
		// messagelist sees a lost session in a login page
		s.route("url_message", r -> r.user() == null ? Response.loginPage() : conversations(r));
		s.routePath(ATTACH_PATH, MessageApi::attachment);
		s.routePath(AVATAR_PATH, MessageApi::avatar);
	}

	/** The avatar path of a user. */
	static String avatarPath(String uid) {
		return AVATAR_PATH + "?uid=" + uid;
	}

	/**
	 * USER_UID (the other user, or with TYPE=group the group), A=loadlist: the whole conversation;
	 * A=getnew with MSG_TIME: the messages after that timestamp. Newest first (the screens add them
	 * from the end of the array). Empty: NODATA (loadlist) or NONEWDATA (getnew), unquoted. Marks
	 * what the user is shown read.
	 */
	private static Response detail(Request r) throws Exception {
		Store store = r.store();
		String me = r.uid();
		String other = r.param("USER_UID", "");
		boolean group = "group".equals(r.param("TYPE"));
		boolean getnew = "getnew".equals(r.param("A"));
		long after = getnew ? number(r.param("MSG_TIME", "0")) : Long.MIN_VALUE;
		List<JSONObject> shown = new ArrayList<JSONObject>();
		JSONObject g = group ? store.find("groups", "group_id", other) : null;
		if (!group || isMember(g, me)) {
			for (JSONObject m : store.all("chat_messages")) {
				if (inConversation(m, me, other, group) && m.optLong("timestamp") > after) {
					shown.add(m);
				}
			}
		}
		if (shown.isEmpty()) {
			return Response.text(getnew ? "NONEWDATA" : "NODATA");
		}
		shown.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
		JSONArray answer = new JSONArray();
		for (JSONObject m : shown) {
			answer.put(item(store, m, me));
			markRead(m, me);
		}
		return Response.json(answer);
	}

	/** CONTENT to DEST_UID (uids, comma separated): one message to each. */
	private static Response send(Request r) throws Exception {
		String content = r.param("CONTENT", "");
		if (content.isEmpty()) {
			return failed("请输入发送内容");
		}
		List<String> receivers = new ArrayList<String>();
		Response refused = receivers(r, receivers);
		if (refused != null) {
			return refused;
		}
		for (String to : receivers) {
			toUser(r, to, content, "text", null, 0);
		}
		return ok();
	}

	/** A voice note (MSG_CATE voice, DURATION in milliseconds) or picture (image) as uploadedfile_1 to DEST_UID. */
	private static Response upload(Request r) throws Exception {
		Upload file = r.file("uploadedfile_1");
		String cate = r.param("MSG_CATE", "");
		if (file == null || !(cate.equals("voice") || cate.equals("image"))) {
			return failed("没有收到文件");
		}
		List<String> receivers = new ArrayList<String>();
		Response refused = receivers(r, receivers);
		if (refused != null) {
			return refused;
		}
		JSONObject record = r.store().addFile(file.filename, file.bytes);
		for (String to : receivers) {
			toUser(r, to, cate.equals("voice") ? "[语音]" : "[图片]", cate, record, seconds(r.param("DURATION")));
		}
		return ok();
	}

	/** A=send to GROUP_ID: CONTENT, or (multipart) a voice note or picture as uploadedfile_1 with MSG_CATE. */
	private static Response groupSend(Request r) throws Exception {
		Store store = r.store();
		JSONObject g = store.find("groups", "group_id", r.param("GROUP_ID", ""));
		if (!"send".equals(r.param("A"))) {
			return failed("未知操作");
		}
		if (g == null) {
			return failed("群组不存在");
		}
		if (!isMember(g, r.uid())) {
			return failed("您不是该群组的成员");
		}
		Upload file = r.file("uploadedfile_1");
		String cate = r.param("MSG_CATE", "");
		JSONObject m = newMessage(store, "group", r.uid());
		m.put("group_id", g.optString("group_id"));
		if (file != null && (cate.equals("voice") || cate.equals("image"))) {
			JSONObject record = store.addFile(file.filename, file.bytes);
			m.put("content", cate.equals("voice") ? "[语音]" : "[图片]");
			m.put("cate", cate);
			m.put("file", record.optLong("id"));
			m.put("file_name", record.optString("name"));
			m.put("duration", cate.equals("voice") ? seconds(r.param("DURATION")) : 0);
		} else {
			String content = r.param("CONTENT", "");
			if (content.isEmpty()) {
				return failed("请输入发送内容");
			}
			m.put("content", content);
			m.put("cate", "text");
		}
		m.put("read_by", new JSONArray().put(r.uid()));
		store.add("chat_messages", m);
		return ok();
	}

	/**
	 * The user's conversations, the latest first: {update_time, data: [{user_uid (the other user or
	 * the group), user_name, read_flag "1" unread, time, avatar, msg, t user / group, online,
	 * last_timestamps}]}. A=loadList: every group of the user and the first LIST_PAGE conversations
	 * with users; A=getmore with CURRITERMS (how many with users the app has): the next ones. No
	 * conversation at all on loadList: NODATA, unquoted.
	 */
	private static Response conversations(Request r) throws Exception {
		Store store = r.store();
		String me = r.uid();
		List<JSONObject> users = new ArrayList<JSONObject>();
		Set<String> others = new LinkedHashSet<String>();
		for (JSONObject m : latestFirst(store.findAll("chat_messages", "kind", "user"))) {
			String from = m.optString("from_uid");
			String to = m.optString("to_uid");
			if (from.equals(me) || to.equals(me)) {
				others.add(from.equals(me) ? to : from);
			}
		}
		for (String other : others) {
			JSONObject u = store.user(other);
			if (u != null) {
				users.add(row(store, me, other, u.optString("user_name"), "user"));
			}
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		boolean more = "getmore".equalsIgnoreCase(r.param("A", ""));
		int from = more ? (int) Math.max(0, number(r.param("CURRITERMS", "0"))) : 0;
		if (!more) {
			for (JSONObject g : store.all("groups")) {
				if (isMember(g, me)) {
					rows.add(row(store, me, g.optString("group_id"), g.optString("group_name"), "group"));
				}
			}
		}
		rows.addAll(users.subList(Math.min(from, users.size()), Math.min(from + LIST_PAGE, users.size())));
		if (rows.isEmpty() && !more) {
			return Response.text("NODATA");
		}
		rows.sort((a, b) -> Long.compare(number(b.optString("last_timestamps")), number(a.optString("last_timestamps"))));
		JSONObject answer = new JSONObject();
		answer.put("update_time", String.valueOf(System.currentTimeMillis() / 1000));
		answer.put("data", new JSONArray(rows));
		return Response.json(answer);
	}

	/** The bytes of a file that some message carries, else 404. */
	private static Response attachment(Request r) {
		String id = r.param("id", "");
		JSONObject file = r.store().file(id);
		if (file == null || r.store().find("chat_messages", "file", id) == null) {
			return Response.status(404, "no such file");
		}
		String type = java.net.URLConnection.guessContentTypeFromName(file.optString("name"));
		return Response.bytes(r.store().fileBytes(file), type == null ? "application/octet-stream" : type);
	}

	/** A placeholder avatar, one colour a user or group. */
	private static Response avatar(Request r) {
		String key = r.param("uid") != null ? "u" + r.param("uid") : "g" + r.param("group", "");
		return Response.bytes(Png.solid(48, PALETTE[Math.floorMod(key.hashCode(), PALETTE.length)]), "image/png");
	}

	/** Fills receivers from DEST_UID; the failure to answer when there is none or one is unknown. */
	private static Response receivers(Request r, List<String> receivers) throws Exception {
		for (String uid : r.param("DEST_UID", "").split(",")) {
			String to = uid.trim();
			if (to.isEmpty() || receivers.contains(to)) {
				continue;
			}
			if (r.store().user(to) == null) {
				return failed("接收人不存在");
			}
			receivers.add(to);
		}
		return receivers.isEmpty() ? failed("请选择接收人") : null;
	}

	/** Stores a message from the signed-in user to a user and leaves the receiver a reminder. */
	private static void toUser(Request r, String to, String content, String cate, JSONObject file, int duration)
			throws Exception {
		Store store = r.store();
		JSONObject m = newMessage(store, "user", r.uid());
		m.put("to_uid", to);
		m.put("content", content);
		m.put("cate", cate);
		if (file != null) {
			m.put("file", file.optLong("id"));
			m.put("file_name", file.optString("name"));
			m.put("duration", duration);
		}
		m.put("read", to.equals(r.uid()) ? 1 : 0);
		store.add("chat_messages", m);
		if (!to.equals(r.uid())) {
			StartApi.remind(r, to, r.user().optString("user_name") + "给您发来消息：" + content, "message",
					r.server().path("url_message"));
		}
	}

	/** A new message of kind from the user, with its id, send time and a timestamp after every other. */
	private static JSONObject newMessage(Store store, String kind, String from) throws Exception {
		long now = System.currentTimeMillis();
		long timestamp = now;
		for (JSONObject m : store.all("chat_messages")) {
			timestamp = Math.max(timestamp, m.optLong("timestamp") + 1);
		}
		JSONObject m = new JSONObject();
		m.put("id", store.nextId("chat_messages"));
		m.put("kind", kind);
		m.put("from_uid", from);
		m.put("send_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)));
		m.put("timestamp", timestamp);
		return m;
	}

	/** One message as the chat screens read it. */
	private static JSONObject item(Store store, JSONObject m, String me) throws Exception {
		String from = m.optString("from_uid");
		JSONObject sender = store.user(from);
		String cate = m.optString("cate", "text");
		boolean hasFile = !m.optString("file").isEmpty();
		JSONObject item = new JSONObject();
		item.put("user_uid", from);
		item.put("user_name", sender == null ? "" : sender.optString("user_name"));
		item.put("content", escape(m.optString("content")));
		item.put("send_time", m.optString("send_time"));
		item.put("avatar", avatarPath(from));
		item.put("msg_type_name", cate.equals("voice") ? "语音" : cate.equals("image") ? "图片" : "文本");
		item.put("msg_from", from.equals(me) ? "1" : "0");
		item.put("isvoicemsg", cate.equals("voice") ? "1" : cate.equals("image") ? "2" : "0");
		item.put("attachment_url", hasFile ? ATTACH_PATH + "?id=" + m.optString("file") : "");
		item.put("attachment_name", hasFile ? m.optString("file_name") : "");
		item.put("duration", cate.equals("voice") ? m.optString("duration", "0") : "");
		item.put("timestamp", m.optString("timestamp"));
		return item;
	}

	/** A row of the conversation list with the last message of the conversation. */
	private static JSONObject row(Store store, String me, String other, String name, String t) throws Exception {
		JSONObject last = null;
		boolean unread = false;
		for (JSONObject m : store.all("chat_messages")) {
			if (!inConversation(m, me, other, t.equals("group"))) {
				continue;
			}
			if (last == null || m.optLong("timestamp") > last.optLong("timestamp")) {
				last = m;
			}
			unread |= !m.optString("from_uid").equals(me) && !hasRead(m, me);
		}
		JSONObject row = new JSONObject();
		row.put("user_uid", other);
		row.put("user_name", name);
		row.put("read_flag", unread ? "1" : "0");
		row.put("time", last == null ? "" : last.optString("send_time"));
		row.put("avatar", t.equals("group") ? AVATAR_PATH + "?group=" + other : avatarPath(other));
		row.put("msg", last == null ? "" : escape(last.optString("content")));
		row.put("t", t);
		row.put("online", t.equals("group") || store.find("online", "uid", other) != null ? "1" : "0");
		row.put("last_timestamps", last == null ? "0" : last.optString("timestamp"));
		return row;
	}

	private static boolean inConversation(JSONObject m, String me, String other, boolean group) {
		if (group) {
			return m.optString("kind").equals("group") && m.optString("group_id").equals(other);
		}
		String from = m.optString("from_uid");
		String to = m.optString("to_uid");
		return m.optString("kind").equals("user")
				&& (from.equals(me) && to.equals(other) || from.equals(other) && to.equals(me));
	}

	private static boolean hasRead(JSONObject m, String uid) {
		if (m.optString("kind").equals("group")) {
			JSONArray readBy = m.optJSONArray("read_by");
			for (int i = 0; readBy != null && i < readBy.length(); i++) {
				if (readBy.optString(i).equals(uid)) {
					return true;
				}
			}
			return false;
		}
		return !m.optString("to_uid").equals(uid) || m.optInt("read") == 1;
	}

	private static void markRead(JSONObject m, String uid) throws Exception {
		if (hasRead(m, uid)) {
			return;
		}
		if (m.optString("kind").equals("group")) {
			if (m.optJSONArray("read_by") == null) {
				m.put("read_by", new JSONArray());
			}
			m.getJSONArray("read_by").put(uid);
		} else {
			m.put("read", 1);
		}
	}

	static boolean isMember(JSONObject group, String uid) {
		JSONArray members = group == null ? null : group.optJSONArray("members");
		for (int i = 0; members != null && i < members.length(); i++) {
			if (members.optString(i).equals(uid)) {
				return true;
			}
		}
		return false;
	}

	private static List<JSONObject> latestFirst(List<JSONObject> messages) {
		List<JSONObject> sorted = new ArrayList<JSONObject>(messages);
		sorted.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
		return sorted;
	}

	/** A duration in milliseconds as whole seconds, at least 1; nothing (or not a number) is 0. */
	private static int seconds(String millis) {
		long ms = number(millis == null ? "" : millis);
		return ms <= 0 ? 0 : (int) Math.max(1, Math.round(ms / 1000.0));
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The chat screens show content as HTML: the text's own markup characters are escaped. */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Response ok() throws Exception {
		return Response.json(new JSONObject().put("status", "ok"));
	}

	private static Response failed(String tips) throws Exception {
		return Response.json(new JSONObject().put("status", "failed").put("tips", tips));
	}
}
