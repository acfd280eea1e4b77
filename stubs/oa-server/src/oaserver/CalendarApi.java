// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar (url_calendar, url_newcalendar, the type list at TYPE_PATH) and the leader schedule
 * (url_schedule, its detail pages at SCHEDULE_DETAIL_PATH). Seed data: calendar.json
 * ("calendar_types", "calendar_levels", "calendar_events", "leader_schedules"); the leader
 * schedule is moved by whole weeks at start so that the week of its first entry is the current one.
 */
final class CalendarApi {

	/** newcalendar's GetCalendarType posts here: a JSON object of type key to type name. */
	static final String TYPE_PATH = "/mobile/calendar/gettype";
	/** A leader schedule's detail_url: SCHEDULE_DETAIL_PATH?q_id=<id>. */
	static final String SCHEDULE_DETAIL_PATH = "/mobile/schedule/detail";

	private static final TimeZone GMT8 = TimeZone.getTimeZone("GMT+8:00");
	private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
	private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{1,2})");

	private CalendarApi() {
	}

	static void register(OaServer s) {
		dateSchedules(s.store());
		s.routeAuth("url_calendar", CalendarApi::calendarList);
		s.routeAuth("url_newcalendar", CalendarApi::saveCalendar);
		s.routePathAuth(TYPE_PATH, CalendarApi::calendarTypes);
		s.routeAuth("url_schedule", CalendarApi::scheduleList);
		s.routePathAuth(SCHEDULE_DETAIL_PATH, CalendarApi::scheduleDetail);
	}

	/**
	 * The user's events as calendarlist reads them: an array of days (oldest first), each
	 * {cal_date: yyyy-MM-dd, cal_content: [{q_id, cal_time, end_time, cal_level_desc,
	 * cal_level_color, content, cal_type}]}, the events of a day by start time.
	 */
	private static Response calendarList(Request r) throws Exception {
		Store store = r.store();
		List<JSONObject> events = store.findAll("calendar_events", "uid", r.uid());
		events.sort((a, b) -> (a.optString("cal_date") + a.optString("cal_time"))
				.compareTo(b.optString("cal_date") + b.optString("cal_time")));
		Map<String, JSONArray> days = new LinkedHashMap<String, JSONArray>();
		for (JSONObject event : events) {
			JSONObject level = store.find("calendar_levels", "level", event.optString("cal_level"));
			JSONObject type = store.find("calendar_types", "key", event.optString("cal_type"));
			JSONObject item = new JSONObject();
			item.put("q_id", event.optString("id"));
			item.put("cal_time", event.optString("cal_time"));
			item.put("end_time", event.optString("end_time"));
			item.put("cal_level_desc", level == null ? "" : level.optString("desc"));
			item.put("cal_level_color", level == null ? "" : level.optString("color"));
			item.put("content", event.optString("content"));
			item.put("cal_type", type == null ? "" : type.optString("name"));
			days.computeIfAbsent(event.optString("cal_date"), k -> new JSONArray()).put(item);
		}
		JSONArray answer = new JSONArray();
		for (Map.Entry<String, JSONArray> day : days.entrySet()) {
			JSONObject o = new JSONObject();
			o.put("cal_date", day.getKey());
			o.put("cal_content", day.getValue());
			answer.put(o);
		}
		return Response.json(answer);
	}

	/**
	 * newcalendar's save: q_id "" makes a new event, else changes the user's event q_id.
	 * cal_level_desc is the priority's position ("" none, "1".."4"), cal_type a type key; the
	 * date (the picker gives yyyy-M-d) is kept as yyyy-MM-dd, the times as HH:mm. Answers OK.
	 */
	private static Response saveCalendar(Request r) throws Exception {
		Store store = r.store();
		String date = padDate(r.param("cal_date", ""));
		String start = padTime(r.param("cal_time", ""));
		String end = r.param("end_time", "").isEmpty() ? "" : padTime(r.param("end_time"));
		if (date == null || start == null || end == null) {
			return Response.text("ERROR");
		}
		String qid = r.param("q_id", "");
		JSONObject event;
		if (qid.isEmpty()) {
			event = new JSONObject();
			event.put("id", store.nextId("calendar_events"));
			event.put("uid", Long.parseLong(r.uid()));
			store.add("calendar_events", event);
		} else {
			event = store.find("calendar_events", "id", qid);
			if (event == null || !event.optString("uid").equals(r.uid())) {
				return Response.text("ERROR");
			}
		}
		event.put("cal_date", date);
		event.put("cal_time", start);
		event.put("end_time", end);
		event.put("cal_type", r.param("cal_type", ""));
		event.put("cal_level", r.param("cal_level_desc", ""));
		event.put("content", r.param("content", ""));
		return Response.text("OK");
	}

	/** The event types, key to name, in the order of the data. */
	private static Response calendarTypes(Request r) throws Exception {
		JSONObject answer = new JSONObject();
		for (JSONObject type : r.store().all("calendar_types")) {
			answer.put(type.optString("key"), type.optString("name"));
		}
		return Response.json(answer);
	}

	/**
	 * The leader schedule list (LeaderSchedule): A=loadList with WEEK and YEAR gives that week's
	 * entries (the week counted as the app counts it: WEEK_OF_YEAR of a GMT+8 calendar), getNew
	 * and getMore (sent without a week) page through every entry. Newest (highest q_id) first;
	 * items {q_id, start_time, subject, location, detail_url}. An empty first page is "NODATA",
	 * an empty next page "NOMOREDATA", both quoted.
	 */
	private static Response scheduleList(Request r) throws Exception {
		List<JSONObject> entries = new ArrayList<JSONObject>();
		String week = r.param("WEEK");
		String year = r.param("YEAR");
		for (JSONObject entry : r.store().all("leader_schedules")) {
			if (week == null || year == null || inWeek(entry.optString("begin_time"), year, week)) {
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
			JSONObject item = new JSONObject();
			item.put("q_id", entry.optString("q_id"));
			item.put("start_time", entry.optString("begin_time"));
			item.put("subject", entry.optString("subject"));
			item.put("location", entry.optString("location"));
			item.put("detail_url", SCHEDULE_DETAIL_PATH + "?q_id=" + entry.optString("q_id"));
			answer.put(item);
		}
		return Response.json(answer);
	}

	/** One leader schedule entry as scheduleDetils reads it, or "NODATA" (quoted). */
	private static Response scheduleDetail(Request r) throws Exception {
		JSONObject entry = r.store().find("leader_schedules", "q_id", r.param("q_id", ""));
		if (entry == null) {
			return Response.quoted("NODATA");
		}
		JSONObject answer = new JSONObject();
		for (String field : new String[] { "subject", "location", "begin_time", "end_time", "schedule_type",
				"undertake", "attendee", "leader", "approver", "status", "remark" }) {
			answer.put(field, entry.optString(field));
		}
		return Response.json(answer);
	}

	/**
	 * Moves the seeded leader schedule by whole weeks, the week of its first entry onto the current
	 * one (weeks as the app's calendar counts them, in GMT+8), so later seed weeks become next weeks.
	 */
	private static void dateSchedules(Store store) {
		List<JSONObject> entries = store.all("leader_schedules");
		if (entries.isEmpty()) {
			return;
		}
		long weeks = (weekStart(Calendar.getInstance(GMT8)) - weekStart(day(entries.get(0).optString("begin_time")))) / 7;
		try {
			for (JSONObject entry : entries) {
				for (String field : new String[] { "begin_time", "end_time" }) {
					String time = entry.optString(field);
					entry.put(field, LocalDate.parse(time.substring(0, 10)).plusWeeks(weeks) + time.substring(10));
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException("oa-server: bad leader schedule seed data", e);
		}
	}

	/**
	 * Whether the entry lies in the week the app asks for. The app steps its week number from today's
	 * (WEEK_OF_YEAR of a GMT+8 calendar) and sends today's YEAR with it, also where the week lies in
	 * another year (around the turn of the year), so week w of this year is w minus today's week weeks
	 * from this one; in another year it is that year's week w.
	 */
	private static boolean inWeek(String beginTime, String year, String week) {
		Calendar day = day(beginTime);
		if (day == null) {
			return false;
		}
		Calendar asked = Calendar.getInstance(GMT8);
		if (Integer.parseInt(year.trim()) == asked.get(Calendar.YEAR)) {
			asked.add(Calendar.WEEK_OF_YEAR, Integer.parseInt(week.trim()) - asked.get(Calendar.WEEK_OF_YEAR));
		} else {
			asked.clear();
			asked.set(Calendar.YEAR, Integer.parseInt(year.trim()));
			asked.set(Calendar.WEEK_OF_YEAR, Integer.parseInt(week.trim()));
		}
		return weekStart(asked) == weekStart(day);
	}

	/** The day the text begins with (yyyy-M-d) on a GMT+8 calendar, or null when it begins with no date. */
	private static Calendar day(String text) {
		Matcher m = DATE.matcher(text);
		if (!m.lookingAt()) {
			return null;
		}
		Calendar cal = Calendar.getInstance(GMT8);
		cal.clear();
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
		return cal;
	}

	/** The day (epoch day) on which the calendar's week begins. */
	private static long weekStart(Calendar cal) {
		LocalDate day = LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		return day.toEpochDay() - Math.floorMod(cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek(), 7);
	}

	/** yyyy-M-d as yyyy-MM-dd, or null when it isn't a date. */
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

	/** H:m as HH:mm, or null when it isn't a time. */
	private static String padTime(String time) {
		Matcher m = TIME.matcher(time.trim());
		if (!m.matches() || Integer.parseInt(m.group(1)) > 23 || Integer.parseInt(m.group(2)) > 59) {
			return null;
		}
		return String.format("%02d:%02d", Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
	}
}
