// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Meetings: the list (url_meeting), a meeting's detail page (DETAIL_PATH), the QR sign-in
 * (SIGNIN_PATH), votes (VOTE_PATH, VOTES_PATH, CREATEVOTE_PATH), the meeting types and a new
 * meeting (CLASSIFY_PATH, CREATE_PATH), and the handling of a meeting notice (sign_url,
 * refuse_url, turn_url, enturn_url). Every meeting is seen by every user; read marks, sign-ins,
 * ballots and handling are kept per user. Seed data: meeting.json ("meetings", "meeting_classes",
 * "meeting_votes"); the app's changes also go to "meeting_signs" and "meeting_handling".
 */
final class MeetingApi {

	/** A meeting's detail_url: DETAIL_PATH?q_id=<meeting id> (meetingview2 posts an empty form). */
	static final String DETAIL_PATH = "/mobile/meeting/detail";
	/** meetingSignInView posts meeting_id (read from the scanned code) here. */
	static final String SIGNIN_PATH = "/mobile/meeting/createsign";
	/** One vote as meetingVote reads it: VOTE_PATH?q_id=<vote id>. */
	static final String VOTE_PATH = "/mobile/meeting/vote";
	/** Votes as meetingVote2 reads them (an array): VOTES_PATH?q_id=<vote id>. */
	static final String VOTES_PATH = "/mobile/meeting/votes";
	/** Ballots of meetingVote (vote_id) and meetingVote2 (vote_ids) with voteitem_ids. */
	static final String CREATEVOTE_PATH = "/mobile/meeting/createvote";
	/** The meeting types with their meeting counts, for MettingClassifyActivity. */
	static final String CLASSIFY_PATH = "/mobile/meeting/classify";
	/** A new meeting from NewMettingActivity. */
	static final String CREATE_PATH = "/mobile/meeting/create";

	private MeetingApi() {
	}

	static void register(OaServer s) {
		s.routeAuth("url_meeting", MeetingApi::list);
		s.routePathAuth(DETAIL_PATH, MeetingApi::detail);
		s.routePathAuth(SIGNIN_PATH, MeetingApi::signIn);
		s.routePathAuth(VOTE_PATH, r -> {
			JSONObject vote = r.store().find("meeting_votes", "q_id", r.param("q_id", ""));
			return vote == null ? Response.quoted("NODATA") : Response.json(voteJson(vote, r.uid()));
		});
		s.routePathAuth(VOTES_PATH, r -> {
			JSONObject vote = r.store().find("meeting_votes", "q_id", r.param("q_id", ""));
			return vote == null ? Response.quoted("NODATA") : Response.json(new JSONArray().put(voteJson(vote, r.uid())));
		});
		s.routePathAuth(CREATEVOTE_PATH, MeetingApi::createVote);
		s.routePathAuth(CLASSIFY_PATH, MeetingApi::classify);
		s.routePathAuth(CREATE_PATH, MeetingApi::create);
		s.routeAuth("sign_url", r -> handle(r, r.param("Q_ID"), "sign", "", "", "签收成功"));
		s.routeAuth("refuse_url", r -> handle(r, r.param("Q_ID"), "refuse", r.param("REFUSE_OPINION", ""), "", "已拒签"));
		s.routeAuth("turn_url", r -> handle(r, r.param("ID"), "turn", r.param("TRANSMIT_OPINION", ""),
				r.param("READ_USER", ""), "转发成功"));
		s.routeAuth("enturn_url", r -> handle(r, r.param("Q_ID"), "enturn", r.param("ENTUST_OPINION", ""),
				r.param("MANDATARY", ""), "委托成功"));
	}

	/**
	 * meetinglist's pages, newest first: "NODATA" (quoted) when there is no meeting, NOMOREDATA
	 * when getMore finds nothing more; items {q_id, id, read_flag, detail_url, name, topic,
	 * meeting_address, start_time, end_time, has_attachment}.
	 */
	private static Response list(Request r) throws Exception {
		List<JSONObject> meetings = Paging.newestFirst(r.store().all("meetings"), "q_id");
		List<JSONObject> page = Paging.page(r, meetings, "q_id");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.text("NOMOREDATA");
		}
		if (page.isEmpty() && !action.equals("getNew")) {
			return Response.quoted("NODATA");
		}
		JSONArray answer = new JSONArray();
		for (JSONObject meeting : page) {
			JSONObject item = new JSONObject();
			item.put("q_id", meeting.optString("q_id"));
			item.put("id", meeting.optString("q_id"));
			item.put("read_flag", contains(meeting.optJSONArray("read_by"), r.uid()) ? "1" : "0");
			item.put("detail_url", DETAIL_PATH + "?q_id=" + meeting.optString("q_id"));
			item.put("name", meeting.optString("name"));
			item.put("topic", meeting.optString("topic"));
			item.put("meeting_address", meeting.optString("meeting_address"));
			item.put("start_time", meeting.optString("start_time"));
			item.put("end_time", meeting.optString("end_time"));
			JSONArray attachments = meeting.optJSONArray("attachments");
			item.put("has_attachment", attachments != null && attachments.length() > 0 ? "1" : "0");
			answer.put(item);
		}
		return Response.json(answer);
	}

	/**
	 * One meeting as meetingview2 shows it, one row per key in this order (empty fields left
	 * out): sign_flag ("1" when the user has signed in), vote_url (the first vote, for
	 * meetingVote), name, topic, start_time, end_time, meeting_address, desc, meeting_hotel,
	 * attachment [{fileName, url}], vote [{name, url}] (one per vote, for meetingVote2).
	 * Reading marks the meeting read for the user; an unknown meeting answers "NODATA" (quoted).
	 */
	private static Response detail(Request r) throws Exception {
		Store store = r.store();
		JSONObject meeting = store.find("meetings", "q_id", r.param("q_id", ""));
		if (meeting == null) {
			return Response.quoted("NODATA");
		}
		JSONArray readBy = meeting.optJSONArray("read_by");
		if (readBy == null) {
			readBy = new JSONArray();
			meeting.put("read_by", readBy);
		}
		if (!contains(readBy, r.uid())) {
			readBy.put(r.uid());
		}
		String id = meeting.optString("q_id");
		List<JSONObject> votes = store.findAll("meeting_votes", "meeting_id", id);
		JSONObject answer = new JSONObject();
		answer.put("sign_flag", signOf(store, id, r.uid()) == null ? "0" : "1");
		if (!votes.isEmpty()) {
			answer.put("vote_url", VOTE_PATH + "?q_id=" + votes.get(0).optString("q_id"));
		}
		for (String key : new String[] { "name", "topic", "start_time", "end_time", "meeting_address", "desc",
				"meeting_hotel" }) {
			if (meeting.optString(key).length() > 0) {
				answer.put(key, meeting.optString(key));
			}
		}
		JSONArray attachments = new JSONArray();
		JSONArray fileIds = meeting.optJSONArray("attachments");
		for (int i = 0; fileIds != null && i < fileIds.length(); i++) {
			JSONObject file = store.file(fileIds.optString(i));
			if (file != null) {
				attachments.put(new JSONObject().put("fileName", file.optString("name"))
						.put("url", r.server().downloadPath(file.optString("id"))));
			}
		}
		if (attachments.length() > 0) {
			answer.put("attachment", attachments);
		}
		JSONArray voteButtons = new JSONArray();
		for (JSONObject vote : votes) {
			voteButtons.put(new JSONObject().put("name", vote.optString("subject"))
					.put("url", VOTES_PATH + "?q_id=" + vote.optString("q_id")));
		}
		if (voteButtons.length() > 0) {
			answer.put("vote", voteButtons);
		}
		return Response.json(answer);
	}

	/**
	 * The sign-in of a scanned code: {code: OK, sign_time} the first time, {code: EXIST,
	 * sign_time of the first sign-in} after that, {code: FALSE} for an unknown meeting.
	 */
	private static Response signIn(Request r) throws Exception {
		Store store = r.store();
		JSONObject meeting = store.find("meetings", "q_id", r.param("meeting_id", ""));
		JSONObject answer = new JSONObject();
		if (meeting == null) {
			return Response.json(answer.put("code", "FALSE"));
		}
		String id = meeting.optString("q_id");
		JSONObject sign = signOf(store, id, r.uid());
		if (sign != null) {
			return Response.json(answer.put("code", "EXIST").put("sign_time", sign.optString("sign_time")));
		}
		sign = new JSONObject();
		sign.put("meeting_id", id);
		sign.put("uid", r.uid());
		sign.put("user_name", r.user().optString("user_name"));
		sign.put("sign_time", now());
		store.add("meeting_signs", sign);
		return Response.json(answer.put("code", "OK").put("sign_time", sign.optString("sign_time")));
	}

	/**
	 * A vote and its items: {vote: {q_id, subject, content, is_radio, has_vote (the user has
	 * voted), show_status}, voteitem: [{q_id, item_name, result (the count)}]}.
	 */
	private static JSONObject voteJson(JSONObject vote, String uid) throws Exception {
		JSONObject head = new JSONObject();
		head.put("q_id", vote.optString("q_id"));
		head.put("subject", vote.optString("subject"));
		head.put("content", vote.optString("content"));
		head.put("is_radio", vote.optBoolean("is_radio", true));
		head.put("has_vote", contains(vote.optJSONArray("voters"), uid));
		head.put("show_status", vote.optBoolean("show_status", true));
		JSONArray items = new JSONArray();
		JSONArray stored = vote.optJSONArray("items");
		for (int i = 0; stored != null && i < stored.length(); i++) {
			JSONObject item = stored.getJSONObject(i);
			items.put(new JSONObject().put("q_id", item.optString("q_id")).put("item_name", item.optString("item_name"))
					.put("result", String.valueOf(item.optInt("result"))));
		}
		return new JSONObject().put("vote", head).put("voteitem", items);
	}

	/**
	 * A ballot: the votes (vote_id, or vote_ids comma separated) and the chosen items
	 * (voteitem_ids comma separated). Answers "OK" (quoted) and counts it when every vote is
	 * known and not yet voted by the user and gets its items (one for a single-choice vote), and
	 * every item belongs to one of them; else "FALSE" (quoted) and nothing changes.
	 */
	private static Response createVote(Request r) throws Exception {
		Store store = r.store();
		List<String> voteIds = splitIds(r.param("vote_ids", r.param("vote_id", "")));
		List<String> itemIds = splitIds(r.param("voteitem_ids", ""));
		Map<String, JSONObject> votes = new LinkedHashMap<String, JSONObject>();
		for (String voteId : voteIds) {
			JSONObject vote = store.find("meeting_votes", "q_id", voteId);
			if (vote == null || contains(vote.optJSONArray("voters"), r.uid())) {
				return Response.quoted("FALSE");
			}
			votes.put(voteId, vote);
		}
		Map<String, List<JSONObject>> chosen = new LinkedHashMap<String, List<JSONObject>>();
		for (String itemId : itemIds) {
			JSONObject item = null;
			String owner = null;
			for (Map.Entry<String, JSONObject> vote : votes.entrySet()) {
				JSONArray items = vote.getValue().optJSONArray("items");
				for (int i = 0; items != null && i < items.length(); i++) {
					if (items.getJSONObject(i).optString("q_id").equals(itemId)) {
						item = items.getJSONObject(i);
						owner = vote.getKey();
					}
				}
			}
			if (item == null) {
				return Response.quoted("FALSE");
			}
			List<JSONObject> ofVote = chosen.computeIfAbsent(owner, k -> new ArrayList<JSONObject>());
			if (!ofVote.contains(item)) {
				ofVote.add(item);
			}
		}
		if (votes.isEmpty()) {
			return Response.quoted("FALSE");
		}
		for (Map.Entry<String, JSONObject> vote : votes.entrySet()) {
			List<JSONObject> items = chosen.get(vote.getKey());
			if (items == null || (vote.getValue().optBoolean("is_radio", true) && items.size() != 1)) {
				return Response.quoted("FALSE");
			}
		}
		for (Map.Entry<String, JSONObject> vote : votes.entrySet()) {
			JSONArray voters = vote.getValue().optJSONArray("voters");
			if (voters == null) {
				voters = new JSONArray();
				vote.getValue().put("voters", voters);
			}
			voters.put(r.uid());
			for (JSONObject item : chosen.get(vote.getKey())) {
				item.put("result", item.optInt("result") + 1);
			}
		}
		return Response.quoted("OK");
	}

	/** The meeting types [{class_id, class_name, num (its meetings)}], "NODATA" (quoted) when none. */
	private static Response classify(Request r) throws Exception {
		Store store = r.store();
		List<JSONObject> classes = store.all("meeting_classes");
		if (classes.isEmpty()) {
			return Response.quoted("NODATA");
		}
		JSONArray answer = new JSONArray();
		for (JSONObject type : classes) {
			String id = type.optString("class_id");
			answer.put(new JSONObject().put("class_id", id).put("class_name", type.optString("class_name"))
					.put("num", String.valueOf(store.findAll("meetings", "class_id", id).size())));
		}
		return Response.json(answer);
	}

	/**
	 * A new meeting (name, topic, start_time, end_time, meeting_address, desc, class_id):
	 * "OK" (quoted) when it has a name and a known type, else "FALSE" (quoted).
	 */
	private static Response create(Request r) throws Exception {
		Store store = r.store();
		String name = r.param("name", "").trim();
		String classId = r.param("class_id", "");
		if (name.isEmpty() || store.find("meeting_classes", "class_id", classId) == null) {
			return Response.quoted("FALSE");
		}
		JSONObject meeting = new JSONObject();
		meeting.put("q_id", store.nextId("meetings", "q_id"));
		meeting.put("class_id", Long.parseLong(classId));
		meeting.put("name", name);
		for (String key : new String[] { "topic", "start_time", "end_time", "meeting_address", "desc" }) {
			meeting.put(key, r.param(key, ""));
		}
		meeting.put("creator", r.uid());
		meeting.put("attachments", new JSONArray());
		meeting.put("read_by", new JSONArray().put(r.uid()));
		store.add("meetings", meeting);
		return Response.quoted("OK");
	}

	/**
	 * meetingview's sign, refuse, forward and entrust: {type: success, msg} when kept, else
	 * {type: error, msg}. A meeting is signed or refused once per user; refusing needs a reason,
	 * forwarding and entrusting need the chosen users (uids, comma separated).
	 */
	private static Response handle(Request r, String meetingId, String action, String opinion, String users,
			String done) throws Exception {
		Store store = r.store();
		JSONObject meeting = meetingId == null ? null : store.find("meetings", "q_id", meetingId);
		if (meeting == null) {
			return result("error", "会议不存在");
		}
		String id = meeting.optString("q_id");
		List<String> uids = splitIds(users);
		if (action.equals("sign") || action.equals("refuse")) {
			for (JSONObject h : store.findAll("meeting_handling", "meeting_id", id)) {
				String a = h.optString("action");
				if (h.optString("uid").equals(r.uid()) && (a.equals("sign") || a.equals("refuse"))) {
					return result("error", a.equals("sign") ? "您已签收该会议" : "您已拒签该会议");
				}
			}
			if (action.equals("refuse") && opinion.trim().isEmpty()) {
				return result("error", "请填写拒签理由");
			}
		} else {
			if (uids.isEmpty()) {
				return result("error", action.equals("turn") ? "请选择转发人员" : "请选择被委托人");
			}
			for (String uid : uids) {
				if (store.user(uid) == null) {
					return result("error", "人员不存在");
				}
			}
		}
		JSONObject record = new JSONObject();
		record.put("meeting_id", id);
		record.put("uid", r.uid());
		record.put("action", action);
		record.put("opinion", opinion);
		record.put("users", new JSONArray(uids));
		record.put("time", now());
		store.add("meeting_handling", record);
		return result("success", done);
	}

	private static Response result(String type, String msg) throws Exception {
		return Response.json(new JSONObject().put("type", type).put("msg", msg));
	}

	private static JSONObject signOf(Store store, String meetingId, String uid) {
		for (JSONObject sign : store.findAll("meeting_signs", "meeting_id", meetingId)) {
			if (sign.optString("uid").equals(uid)) {
				return sign;
			}
		}
		return null;
	}

	private static boolean contains(JSONArray values, String value) {
		for (int i = 0; values != null && i < values.length(); i++) {
			if (values.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** "3,7," gives [3, 7]. */
	private static List<String> splitIds(String ids) {
		List<String> list = new ArrayList<String>();
		for (String id : ids.split(",")) {
			if (!id.trim().isEmpty()) {
				list.add(id.trim());
			}
		}
		return list;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
