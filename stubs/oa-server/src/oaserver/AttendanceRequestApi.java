// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Out-of-office and leave requests, their approvals and the user's own requests.
 * <ul>
 * <li>"attend_requests": {q_id, kind (out, leave), uid (who asks), leader_id (approver uid), start,
 * end (yyyy-MM-dd), place (out), leave_type (a type id, leave), reason, to_id (copied uids, comma
 * separated), attachments (file ids), create_time, send_time (when the approver decided, "" before;
 * yyyy-MM-dd HH:mm), status ("0" waiting, "1" passed, "2" refused)}. A leave is handled as a
 * workflow run: its flow_id is its q_id; an out request has flow_id "0".</li>
 * <li>"attend_approvers": the uids one may ask; "attend_leave_types": {id, name}.</li>
 * </ul>
 * The approver decides on the request's page (OUT_PAGE / LEAVE_PAGE ?q_id=), which the list screens
 * open: a form posting op=pass or op=refuse back to it.
 */
final class AttendanceRequestApi {

	static final String OUT_PAGE = "/mobile/out/detail";
	static final String LEAVE_PAGE = "/mobile/leave/detail";

	private AttendanceRequestApi() {
	}

	static void register(OaServer s) {
		s.routeAuth("get_approve_out_url", AttendanceRequestApi::outApprovers);
		s.routeAuth("get_approvel_leave_url", AttendanceRequestApi::leaveApprovers);
		s.routeAuth("new_out_url", r -> create(r, "out"));
		s.routeAuth("new_leave_url", r -> create(r, "leave"));
		s.routeAuth("url_getoutapprove", AttendanceRequestApi::approveList);
		s.routeAuth("url_mystart", AttendanceRequestApi::myStart);
		s.routePathAuth(OUT_PAGE, AttendanceRequestApi::page);
		s.routePathAuth(LEAVE_PAGE, AttendanceRequestApi::page);
	}

	/** The approvers one may ask (not oneself): [{id, name}]. */
	private static JSONArray approvers(Request r) throws JSONException {
		JSONArray users = new JSONArray();
		JSONArray uids = r.store().list("attend_approvers");
		for (int i = 0; i < uids.length(); i++) {
			JSONObject user = r.store().user(uids.optString(i));
			if (user != null && !user.optString("uid").equals(r.uid())) {
				users.put(new JSONObject().put("id", user.optString("uid")).put("name", user.optString("user_name")));
			}
		}
		return users;
	}

	private static Response outApprovers(Request r) throws JSONException {
		return Response.json(approvers(r));
	}

	/** {"user": approvers, "type": leave types}, both [{id, name}]. */
	private static Response leaveApprovers(Request r) throws JSONException {
		JSONArray types = new JSONArray();
		for (JSONObject type : r.store().all("attend_leave_types")) {
			types.put(new JSONObject().put("id", type.optString("id")).put("name", type.optString("name")));
		}
		return Response.json(new JSONObject().put("user", approvers(r)).put("type", types));
	}

	/**
	 * A new request from the multipart form (values URL-encoded): out_time1, out_time2, place (out) or
	 * leave_date1, leave_date2, leave_type (leave); reason, leader_id, to_id; photos as
	 * AttendOut[attachment][i] / AttendLeave[attachment][i]. {"code": "TRUE", "tips", and for a leave
	 * "flow_id", "detail_url"}, or {"code": "FALSE", "tips"}.
	 */
	private static Response create(Request r, String kind) throws JSONException {
		boolean out = kind.equals("out");
		Store store = r.store();
		String start = field(r, out ? "out_time1" : "leave_date1");
		String end = field(r, out ? "out_time2" : "leave_date2");
		String place = field(r, "place");
		String leaveType = field(r, "leave_type");
		if (!out && store.find("attend_leave_types", "id", leaveType) == null) {
			return no("请您选择请假类型");
		}
		LocalDate from = date(start);
		LocalDate to = date(end);
		if (from == null) {
			return no("请选择开始日期");
		}
		if (to == null) {
			return no("请选择结束日期");
		}
		if (to.isBefore(from)) {
			return no("结束日期不能早于开始日期");
		}
		if (out && place.trim().isEmpty()) {
			return no("外出地点不能为空");
		}
		String leader = field(r, "leader_id");
		boolean known = false;
		JSONArray approvers = approvers(r);
		for (int i = 0; i < approvers.length(); i++) {
			known |= approvers.getJSONObject(i).optString("id").equals(leader);
		}
		if (!known) {
			return no("请选择审批人员");
		}
		List<String> copied = new ArrayList<String>();
		for (String uid : field(r, "to_id").split(",")) {
			if (store.user(uid.trim()) != null && !copied.contains(uid.trim())) {
				copied.add(uid.trim());
			}
		}
		JSONArray attachments = new JSONArray();
		String prefix = (out ? "AttendOut" : "AttendLeave") + "[attachment][";
		for (Upload upload : r.files()) {
			if (upload.field.startsWith(prefix)) {
				attachments.put(store.addFile(decode(upload.filename), upload.bytes).opt("id"));
			}
		}
		long id = store.nextId("attend_requests", "q_id");
		JSONObject record = new JSONObject();
		record.put("q_id", id);
		record.put("kind", kind);
		record.put("uid", r.uid());
		record.put("leader_id", leader);
		record.put("start", from.toString());
		record.put("end", to.toString());
		record.put("place", out ? place.trim() : "");
		record.put("leave_type", out ? "" : leaveType);
		record.put("reason", field(r, "reason"));
		record.put("to_id", String.join(",", copied));
		record.put("attachments", attachments);
		record.put("create_time", now());
		record.put("send_time", "");
		record.put("status", "0");
		store.add("attend_requests", record);
		JSONObject answer = new JSONObject().put("code", "TRUE").put("tips", "提交成功");
		if (!out) {
			answer.put("flow_id", flowId(record)).put("detail_url", detailUrl(record));
		}
		return Response.json(answer);
	}

	/**
	 * The out requests waiting for the user's decision, newest first, in the list protocol
	 * (Paging; "NODATA", "NOMOREDATA" quoted): [{q_id, title, type, check_user, check_user_name,
	 * create_time, send_time, detail_url}].
	 */
	private static Response approveList(Request r) throws JSONException {
		List<JSONObject> waiting = new ArrayList<JSONObject>();
		for (JSONObject record : r.store().findAll("attend_requests", "leader_id", r.uid())) {
			if (record.optString("kind").equals("out") && record.optString("status").equals("0")) {
				waiting.add(record);
			}
		}
		return rows(r, waiting, false);
	}

	/**
	 * The user's own requests in the state TYPE names ("00" waiting, "01" passed, "02" refused),
	 * newest first, in the list protocol; the rows of approveList with flow_id.
	 */
	private static Response myStart(Request r) throws JSONException {
		String type = r.param("TYPE", "");
		String status = type.equals("00") ? "0" : type.equals("01") ? "1" : type.equals("02") ? "2" : null;
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject record : r.store().findAll("attend_requests", "uid", r.uid())) {
			if (record.optString("status").equals(status)) {
				mine.add(record);
			}
		}
		return rows(r, mine, true);
	}

	private static Response rows(Request r, List<JSONObject> records, boolean withFlow) throws JSONException {
		List<JSONObject> page = Paging.page(r, Paging.newestFirst(records, "q_id"), "q_id");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.quoted("NOMOREDATA");
		}
		if (page.isEmpty() && !action.equals("getNew")) {
			return Response.quoted("NODATA");
		}
		JSONArray rows = new JSONArray();
		for (JSONObject record : page) {
			JSONObject leader = r.store().user(record.optString("leader_id"));
			JSONObject row = new JSONObject();
			row.put("q_id", record.optString("q_id"));
			row.put("title", title(r.store(), record));
			row.put("type", record.optString("kind").equals("out") ? "外出" : "请假");
			row.put("check_user", record.optString("leader_id"));
			row.put("check_user_name", leader == null ? "" : leader.optString("user_name"));
			row.put("create_time", record.optString("create_time"));
			row.put("send_time", record.optString("send_time"));
			row.put("detail_url", detailUrl(record));
			if (withFlow) {
				row.put("flow_id", flowId(record));
			}
			rows.put(row);
		}
		return Response.json(rows);
	}

	/**
	 * A request's page, for the one who asked, the approver and those copied. The approver of a
	 * waiting request gets a form: op=pass or op=refuse decides it.
	 */
	private static Response page(Request r) throws JSONException {
		Store store = r.store();
		JSONObject record = store.find("attend_requests", "q_id", r.param("q_id", ""));
		String uid = r.uid();
		if (record == null || !(uid.equals(record.optString("uid")) || uid.equals(record.optString("leader_id"))
				|| ("," + record.optString("to_id") + ",").contains("," + uid + ","))) {
			return html("<p>没有这条申请。</p>");
		}
		boolean decides = uid.equals(record.optString("leader_id")) && record.optString("status").equals("0");
		String op = r.param("op", "");
		if (decides && (op.equals("pass") || op.equals("refuse"))) {
			record.put("status", op.equals("pass") ? "1" : "2");
			record.put("send_time", now());
			decides = false;
		}
		boolean out = record.optString("kind").equals("out");
		JSONObject asker = store.user(record.optString("uid"));
		JSONObject leader = store.user(record.optString("leader_id"));
		StringBuilder body = new StringBuilder();
		body.append("<h3>").append(escape(title(store, record))).append("</h3>");
		line(body, "申请人", asker == null ? "" : asker.optString("user_name"));
		line(body, out ? "外出时间" : "请假时间", record.optString("start") + " 至 " + record.optString("end"));
		if (out) {
			line(body, "外出地点", record.optString("place"));
		} else {
			line(body, "请假类型", leaveTypeName(store, record));
		}
		line(body, "事由", record.optString("reason"));
		line(body, "审批人", leader == null ? "" : leader.optString("user_name"));
		List<String> names = new ArrayList<String>();
		for (String copied : record.optString("to_id").split(",")) {
			JSONObject user = store.user(copied);
			if (user != null) {
				names.add(user.optString("user_name"));
			}
		}
		if (!names.isEmpty()) {
			line(body, "抄送", String.join("，", names));
		}
		line(body, "提交时间", record.optString("create_time"));
		String status = record.optString("status");
		line(body, "状态", status.equals("1") ? "已通过" : status.equals("2") ? "未通过" : "待审批");
		if (!record.optString("send_time").isEmpty()) {
			line(body, "审批时间", record.optString("send_time"));
		}
		JSONArray attachments = record.optJSONArray("attachments");
		for (int i = 0; attachments != null && i < attachments.length(); i++) {
			JSONObject file = store.file(attachments.optString(i));
			if (file != null) {
				body.append("<p>附件：<a href=\"").append(CoreApi.downloadPath(file.optString("id"))).append("\">")
						.append(escape(file.optString("name"))).append("</a></p>");
			}
		}
		if (decides) {
			body.append("<form method=\"post\" action=\"").append(detailUrl(record)).append("\">")
					.append("<button name=\"op\" value=\"pass\">同意</button> ")
					.append("<button name=\"op\" value=\"refuse\">不同意</button></form>");
		}
		return html(body.toString());
	}

	private static String title(Store store, JSONObject record) {
		JSONObject asker = store.user(record.optString("uid"));
		String name = asker == null ? "" : asker.optString("user_name");
		return record.optString("kind").equals("out") ? name + "外出：" + record.optString("place")
				: name + "请假：" + leaveTypeName(store, record);
	}

	private static String leaveTypeName(Store store, JSONObject record) {
		JSONObject type = store.find("attend_leave_types", "id", record.optString("leave_type"));
		return type == null ? "" : type.optString("name");
	}

	private static String flowId(JSONObject record) {
		return record.optString("kind").equals("leave") ? record.optString("q_id") : "0";
	}

	private static String detailUrl(JSONObject record) {
		return (record.optString("kind").equals("out") ? OUT_PAGE : LEAVE_PAGE) + "?q_id=" + record.optString("q_id");
	}

	/** A form value, URL-decoded as the app encodes it; "" when not sent. */
	private static String field(Request r, String name) {
		return decode(r.param(name, ""));
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	private static LocalDate date(String value) {
		try {
			return LocalDate.parse(value.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static Response no(String tips) throws JSONException {
		return Response.json(new JSONObject().put("code", "FALSE").put("tips", tips));
	}

	private static void line(StringBuilder body, String label, String value) {
		body.append("<p>").append(label).append("：").append(escape(value)).append("</p>");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Response html(String body) {
		return new Response(200, "text/html; charset=UTF-8", ("<html><head><meta charset=\"UTF-8\"></head><body>"
				+ body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}
}
