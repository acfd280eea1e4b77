// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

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
 * Attendance records and field check-ins.
 * <ul>
 * <li>"signin_punches": clock-ins {uid, date yyyy-MM-dd, register_type (odd: start of work, even:
 * end), register_time, duty_type, attend_time, attend_location, attend_result (正常, 迟到, 早退)};
 * "signin_holidays": {uid, date} days off. MyRecord reads a month (myattendance_url) and a day
 * (myattendance_url2); it sends the session in the query as p=uid;session, not as the cookie.</li>
 * <li>"outsign_records": field check-ins {id, uid, title, create_time, arrive_time, arrive_address,
 * arrive_latitude, arrive_longitude, arrive_remark, leave_* the same}; times are milliseconds as
 * text, a missing value is "". "outsign_staff": {uid, staff: [uids]} whose check-ins a user
 * supervises.</li>
 * </ul>
 */
final class AttendanceRecordApi {

	/** A check-in's page, opened by OutRecordDetail: DETAIL_PATH?id=<check-in id>. */
	static final String DETAIL_PATH = "/mobile/outsign/detail";

	private static final String[] OUT_FIELDS = { "arrive_time", "arrive_address", "arrive_latitude",
			"arrive_longitude", "leave_time", "leave_address", "leave_latitude", "leave_longitude" };

	private AttendanceRecordApi() {
	}

	static void register(OaServer s) {
		s.route("myattendance_url", AttendanceRecordApi::month);
		s.route("myattendance_url2", AttendanceRecordApi::day);
		s.routeAuth("out_sign_create", AttendanceRecordApi::create);
		s.routeAuth("out_sign_list_time", AttendanceRecordApi::list);
		s.routeAuth("out_sign_url", AttendanceRecordApi::sign);
		s.routeAuth("add_signremarks_url", AttendanceRecordApi::remark);
		s.routeAuth("out_supervisor_list", AttendanceRecordApi::staff);
		s.routePathAuth(DETAIL_PATH, AttendanceRecordApi::detail);
	}

	// ---------------------------------------------------------------- attendance (MyRecord)

	/** The user of p=uid;session, or null when the session is unknown or someone else's. */
	private static String pUser(Request r) {
		String p = r.param("p", "");
		int semicolon = p.indexOf(';');
		if (semicolon < 0) {
			return null;
		}
		String uid = p.substring(0, semicolon);
		return uid.equals(r.server().sessionUid(p.substring(semicolon + 1))) ? uid : null;
	}

	/**
	 * A month (YEAR, MONTH from 1): {status, data: {month: [{day (of the month), name (the day's
	 * state: 假期, else 迟到, 早退 or 正常 by its clock-ins)}], today: [clock-ins]}}; today only for the
	 * current month.
	 */
	private static Response month(Request r) throws JSONException {
		String uid = pUser(r);
		if (uid == null) {
			return Response.isLost();
		}
		int year;
		int month;
		try {
			year = Integer.parseInt(r.param("YEAR", "").trim());
			month = Integer.parseInt(r.param("MONTH", "").trim());
			LocalDate.of(year, month, 1);
		} catch (RuntimeException e) {
			return Response.json(new JSONObject().put("status", "no").put("tips", "月份不对"));
		}
		LocalDate first = LocalDate.of(year, month, 1);
		JSONArray days = new JSONArray();
		for (LocalDate d = first; d.getMonthValue() == month; d = d.plusDays(1)) {
			String state = state(r.store(), uid, d.toString());
			if (state != null) {
				days.put(new JSONObject().put("day", String.valueOf(d.getDayOfMonth())).put("name", state));
			}
		}
		JSONObject data = new JSONObject().put("month", days);
		LocalDate today = LocalDate.now();
		if (today.getYear() == year && today.getMonthValue() == month) {
			data.put("today", punches(r.store(), uid, today.toString()));
		}
		return Response.json(new JSONObject().put("status", "ok").put("data", data));
	}

	/** A day (DAY as y-M-d, parts padded or not): {status, data: [clock-ins]}, or {status, tips}. */
	private static Response day(Request r) throws JSONException {
		String uid = pUser(r);
		if (uid == null) {
			return Response.isLost();
		}
		LocalDate date;
		try {
			String[] parts = r.param("DAY", "").trim().split("-");
			date = LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch (RuntimeException e) {
			return Response.json(new JSONObject().put("status", "no").put("tips", "日期不对"));
		}
		JSONArray punches = punches(r.store(), uid, date.toString());
		if (punches.length() == 0) {
			return Response.json(new JSONObject().put("status", "no").put("tips", "这一天没有打卡记录"));
		}
		return Response.json(new JSONObject().put("status", "ok").put("data", punches));
	}

	private static String state(Store store, String uid, String date) {
		for (JSONObject h : store.findAll("signin_holidays", "uid", uid)) {
			if (h.optString("date").equals(date)) {
				return "假期";
			}
		}
		List<String> results = new ArrayList<String>();
		for (JSONObject p : store.findAll("signin_punches", "uid", uid)) {
			if (p.optString("date").equals(date)) {
				results.add(p.optString("attend_result"));
			}
		}
		if (results.isEmpty()) {
			return null;
		}
		return results.contains("迟到") ? "迟到" : results.contains("早退") ? "早退" : "正常";
	}

	private static JSONArray punches(Store store, String uid, String date) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject p : store.findAll("signin_punches", "uid", uid)) {
			if (p.optString("date").equals(date)) {
				found.add(p);
			}
		}
		found.sort((a, b) -> Integer.compare(a.optInt("register_type"), b.optInt("register_type")));
		JSONArray rows = new JSONArray();
		for (JSONObject p : found) {
			JSONObject row = new JSONObject();
			for (String field : new String[] { "register_type", "register_time", "duty_type", "attend_time",
					"attend_location", "attend_result" }) {
				row.put(field, p.optString(field));
			}
			rows.put(row);
		}
		return rows;
	}

	// ---------------------------------------------------------------- field check-ins

	/** A new check-in of the user: title; {"code": "ok"}, or {"code": "no", "tips"}. */
	private static Response create(Request r) throws JSONException {
		String title = r.param("title", "").trim();
		if (title.isEmpty()) {
			return no("外勤事由不能为空");
		}
		Store store = r.store();
		JSONObject record = new JSONObject();
		record.put("id", store.nextId("outsign_records"));
		record.put("uid", r.uid());
		record.put("title", title);
		record.put("create_time", String.valueOf(System.currentTimeMillis()));
		for (String field : OUT_FIELDS) {
			record.put(field, "");
		}
		store.add("outsign_records", record);
		return Response.json(new JSONObject().put("code", "ok"));
	}

	/**
	 * Check-ins, newest first, in the list protocol (Paging; "NODATA" and "NOMOREDATA" quoted): the
	 * user's own, or those of id (the user's or a supervised one's; anyone else's: none). type and
	 * time narrow them to a year ("2026"), month ("2026-12") or day ("2026-12-05") of creation.
	 */
	private static Response list(Request r) throws JSONException {
		Store store = r.store();
		String owner = r.param("id", "");
		if (owner.isEmpty()) {
			owner = r.uid();
		}
		List<JSONObject> records = new ArrayList<JSONObject>();
		if (owner.equals(r.uid()) || supervises(store, r.uid(), owner)) {
			for (JSONObject record : store.findAll("outsign_records", "uid", owner)) {
				if (inTime(record, r.param("type", ""), r.param("time", ""))) {
					records.add(record);
				}
			}
		}
		List<JSONObject> page = Paging.page(r, Paging.newestFirst(records, "id"), "id");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.quoted("NOMOREDATA");
		}
		if (page.isEmpty() && !action.equals("getNew")) {
			return Response.quoted("NODATA");
		}
		JSONArray rows = new JSONArray();
		for (JSONObject record : page) {
			JSONObject row = new JSONObject();
			row.put("id", record.optString("id"));
			row.put("title", record.optString("title"));
			row.put("create_time", record.optString("create_time"));
			row.put("detail_url", DETAIL_PATH + "?id=" + record.optString("id"));
			for (String field : OUT_FIELDS) {
				row.put(field, record.optString(field));
			}
			rows.put(row);
		}
		return Response.json(rows);
	}

	/** Whether the record was made in the year, month or day that time names (no type: always). */
	private static boolean inTime(JSONObject record, String type, String time) {
		if (!type.equals("year") && !type.equals("month") && !type.equals("exact")) {
			return true;
		}
		String[] wanted = time.trim().split("-");
		String[] made = new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis(record.optString("create_time"))))
				.split("-");
		int parts = type.equals("year") ? 1 : type.equals("month") ? 2 : 3;
		try {
			for (int i = 0; i < parts; i++) {
				if (Integer.parseInt(wanted[i]) != Integer.parseInt(made[i])) {
					return false;
				}
			}
		} catch (RuntimeException e) {
			return false;
		}
		return true;
	}

	/**
	 * Arriving at (type "arrive") or leaving (type "leave") one of the user's check-ins, at address,
	 * latitude, longitude: arriving once, leaving once and only after arriving, with a position.
	 */
	private static Response sign(Request r) throws JSONException {
		JSONObject record = r.store().find("outsign_records", "id", r.param("id", ""));
		if (record == null || !record.optString("uid").equals(r.uid())) {
			return no("没有这条外勤记录");
		}
		String type = r.param("type", "");
		if (!type.equals("arrive") && !type.equals("leave")) {
			return no("打卡类型不对");
		}
		String latitude = r.param("latitude", "").trim();
		String longitude = r.param("longitude", "").trim();
		if (latitude.isEmpty() || longitude.isEmpty()) {
			return no("没有取到位置，请重新定位");
		}
		if (type.equals("arrive") && !record.optString("arrive_time").isEmpty()) {
			return no("已签到，不能重复签到");
		}
		if (type.equals("leave") && record.optString("arrive_time").isEmpty()) {
			return no("请先签到");
		}
		if (type.equals("leave") && !record.optString("leave_time").isEmpty()) {
			return no("已签退，不能重复签退");
		}
		record.put(type + "_time", String.valueOf(System.currentTimeMillis()));
		record.put(type + "_address", r.param("address", ""));
		record.put(type + "_latitude", latitude);
		record.put(type + "_longitude", longitude);
		return Response.json(new JSONObject().put("code", "ok"));
	}

	/**
	 * A remark on the user's (id) latest arrival (type "arrive") or leaving ("leave"): it goes to
	 * the check-in signed that way last.
	 */
	private static Response remark(Request r) throws JSONException {
		String type = r.param("type", "");
		if (!type.equals("arrive") && !type.equals("leave")) {
			return no("打卡类型不对");
		}
		if (!r.param("id", "").equals(r.uid())) {
			return no("只能给自己的打卡写备注");
		}
		String remark = r.param("remark", "").trim();
		if (remark.isEmpty()) {
			return no("备注不能为空");
		}
		JSONObject latest = null;
		for (JSONObject record : r.store().findAll("outsign_records", "uid", r.uid())) {
			String time = record.optString(type + "_time");
			if (!time.isEmpty() && (latest == null || millis(time) > millis(latest.optString(type + "_time")))) {
				latest = record;
			}
		}
		if (latest == null) {
			return no("还没有打卡，不能写备注");
		}
		latest.put(type + "_remark", remark);
		return Response.json(new JSONObject().put("code", "ok"));
	}

	/** The staff whose check-ins the user supervises, in the list protocol: [{id, name, priv_name}]. */
	private static Response staff(Request r) throws JSONException {
		Store store = r.store();
		List<JSONObject> people = new ArrayList<JSONObject>();
		JSONObject entry = store.find("outsign_staff", "uid", r.uid());
		JSONArray uids = entry == null ? null : entry.optJSONArray("staff");
		for (int i = 0; uids != null && i < uids.length(); i++) {
			JSONObject user = store.user(uids.optString(i));
			if (user != null) {
				people.add(user);
			}
		}
		List<JSONObject> page = Paging.page(r, people, "uid");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.quoted("NOMOREDATA");
		}
		if (page.isEmpty() && !action.equals("getNew")) {
			return Response.quoted("NODATA");
		}
		JSONArray rows = new JSONArray();
		for (JSONObject user : page) {
			rows.put(new JSONObject().put("id", user.optString("uid")).put("name", user.optString("user_name"))
					.put("priv_name", user.optString("priv_name")));
		}
		return Response.json(rows);
	}

	/** A check-in's page: title, when it was made, arrival and leaving with their remarks. */
	private static Response detail(Request r) {
		JSONObject record = r.store().find("outsign_records", "id", r.param("id", ""));
		if (record == null || !(record.optString("uid").equals(r.uid())
				|| supervises(r.store(), r.uid(), record.optString("uid")))) {
			return page("<p>没有这条外勤记录。</p>");
		}
		JSONObject user = r.store().user(record.optString("uid"));
		StringBuilder html = new StringBuilder();
		html.append("<h3>").append(escape(record.optString("title"))).append("</h3>");
		html.append("<p>外勤人：").append(escape(user == null ? "" : user.optString("user_name"))).append("</p>");
		html.append("<p>创建时间：").append(time(record.optString("create_time"))).append("</p>");
		for (String type : new String[] { "arrive", "leave" }) {
			String label = type.equals("arrive") ? "签到" : "签退";
			if (record.optString(type + "_time").isEmpty()) {
				html.append("<p>").append(label).append("：未").append(label).append("</p>");
				continue;
			}
			html.append("<p>").append(label).append("时间：").append(time(record.optString(type + "_time"))).append("</p>");
			html.append("<p>").append(label).append("地点：").append(escape(record.optString(type + "_address")))
					.append("（").append(escape(record.optString(type + "_latitude"))).append("，")
					.append(escape(record.optString(type + "_longitude"))).append("）</p>");
			if (!record.optString(type + "_remark").isEmpty()) {
				html.append("<p>").append(label).append("备注：").append(escape(record.optString(type + "_remark"))).append("</p>");
			}
		}
		return page(html.toString());
	}

	private static boolean supervises(Store store, String uid, String other) {
		JSONObject entry = store.find("outsign_staff", "uid", uid);
		JSONArray uids = entry == null ? null : entry.optJSONArray("staff");
		for (int i = 0; uids != null && i < uids.length(); i++) {
			if (uids.optString(i).equals(other)) {
				return true;
			}
		}
		return false;
	}

	private static Response no(String tips) throws JSONException {
		return Response.json(new JSONObject().put("code", "no").put("tips", tips));
	}

	private static long millis(String time) {
		try {
			return Long.parseLong(time.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String time(String millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis(millis)));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Response page(String body) {
		return new Response(200, "text/html; charset=UTF-8", ("<html><head><meta charset=\"UTF-8\"></head><body>"
				+ body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}
}
