// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The address book (url_contact for contactsearch and contactlist, url_contact_view for
 * contactview), the public phone numbers (url_tel_no, tel_noview), a colleague's profile
 * (url_user_detail, userview) and the staff list (url_user_info, userlist). Seed data: contact.json
 * ("contacts": q_id and the fields of a card; "tel_nos": province, city, county, town, tel_no,
 * post_no; "user_profiles": uid, sex, avatar, tel_no_dept, oicq_no, beside the users of core.json).
 * contactsearch's synchronisation and tel_noview send the session as the parameter P instead of the
 * cookie.
 */
final class ContactApi {

	/** A card's fields in the order contactview lists them (it skips the empty ones). */
	private static final String[] CARD_FIELDS = { "psn_name", "sex", "group_name", "dept_name", "dept_long_name",
			"ministration", "mobile_no", "tel_no_dept", "fax_no_dept", "email", "qicq_no", "icq_no", "nick_name",
			"birthday", "tel_no_home", "add_dept", "post_no_dept", "add_home", "post_no_home", "mate", "child", "notes" };

	private ContactApi() {
	}

	static void register(OaServer s) {
		s.route("url_contact", ContactApi::contacts);
		s.routeAuth("url_contact_view", ContactApi::card);
		s.route("url_tel_no", ContactApi::telNo);
		s.routeAuth("url_user_detail", ContactApi::userDetail);
		s.routeAuth("url_user_info", ContactApi::users);
	}

	/** The signed-in uid: the session cookie's, else the session sent as P; null when neither is known. */
	private static String uid(Request r) {
		String uid = r.uid();
		return uid != null ? uid : r.server().sessionUid(r.param("P"));
	}

	/**
	 * ATYPE=getPsnList: the contacts whose name holds KWORD and PSN_NAME and whose department holds
	 * DEPT_NAME (each when sent), as {q_id, psn_name, group_name, dept_name, sex}. ATYPE=getAllList:
	 * every contact (name holding KWORD) with its numbers, {psn_name, mobil_no, tel_no_dept}, for
	 * the synchronisation with the phone's contacts. No match is an empty array.
	 */
	private static Response contacts(Request r) throws Exception {
		if (uid(r) == null) {
			return Response.isLost();
		}
		String kword = r.param("KWORD", "");
		String name = r.param("PSN_NAME", "");
		String dept = r.param("DEPT_NAME", "");
		boolean all = "getAllList".equals(r.param("ATYPE"));
		JSONArray answer = new JSONArray();
		for (JSONObject c : r.store().all("contacts")) {
			String psnName = c.optString("psn_name");
			if (!psnName.contains(kword) || !psnName.contains(name) || !c.optString("dept_name").contains(dept)) {
				continue;
			}
			JSONObject row = new JSONObject();
			if (all) {
				row.put("psn_name", psnName);
				row.put("mobil_no", c.optString("mobile_no"));
				row.put("tel_no_dept", c.optString("tel_no_dept"));
			} else {
				row.put("q_id", c.optString("q_id"));
				row.put("psn_name", psnName);
				row.put("group_name", c.optString("group_name"));
				row.put("dept_name", c.optString("dept_name"));
				row.put("sex", c.optString("sex"));
			}
			answer.put(row);
		}
		return Response.json(answer);
	}

	/** ATYPE=getDetail, Q_ID: the contact's card, its fields in CARD_FIELDS order, then avatar; unknown: an empty answer. */
	private static Response card(Request r) throws Exception {
		JSONObject c = r.store().find("contacts", "q_id", r.param("Q_ID", ""));
		if (c == null || !"getDetail".equals(r.param("ATYPE"))) {
			return Response.text("");
		}
		JSONObject answer = new JSONObject();
		for (String field : CARD_FIELDS) {
			answer.put(field, c.optString(field));
		}
		answer.put("avatar", c.optString("avatar", "0"));
		return Response.json(answer);
	}

	/**
	 * ATYPE=getTelNoList: the places whose province, city, county or town holds AREA, whose area
	 * code starts with TEL_NO and whose postcode starts with POST_NO (each when given), as {province,
	 * city, county, town, tel_no, post_no}; none (or nothing asked): NOFINDDATA, unquoted.
	 */
	private static Response telNo(Request r) throws Exception {
		if (uid(r) == null) {
			return Response.isLost();
		}
		String area = r.param("AREA", "").trim();
		String telNo = r.param("TEL_NO", "").trim();
		String postNo = r.param("POST_NO", "").trim();
		JSONArray answer = new JSONArray();
		if ("getTelNoList".equals(r.param("ATYPE")) && !(area + telNo + postNo).isEmpty()) {
			for (JSONObject t : r.store().all("tel_nos")) {
				String place = t.optString("province") + " " + t.optString("city") + " " + t.optString("county")
						+ " " + t.optString("town");
				if (place.contains(area) && t.optString("tel_no").startsWith(telNo)
						&& t.optString("post_no").startsWith(postNo)) {
					JSONObject row = new JSONObject();
					for (String field : new String[] { "province", "city", "county", "town", "tel_no", "post_no" }) {
						row.put(field, t.optString(field));
					}
					answer.put(row);
				}
			}
		}
		return answer.length() == 0 ? Response.text("NOFINDDATA") : Response.json(answer);
	}

	/**
	 * ATYPE=getUserInfo, Q_ID (the uid): the user's profile as userview lists it, avatar first
	 * ("0" / "1": the app's own pictures); an unknown user: an empty answer.
	 */
	private static Response userDetail(Request r) throws Exception {
		Store store = r.store();
		JSONObject u = store.user(r.param("Q_ID", ""));
		if (u == null || !"getUserInfo".equals(r.param("ATYPE"))) {
			return Response.text("");
		}
		JSONObject profile = profile(store, u);
		JSONObject dept = store.department(u.optString("dept_id"));
		JSONObject answer = new JSONObject();
		answer.put("avatar", profile.optString("avatar", "0"));
		answer.put("user_name", u.optString("user_name"));
		answer.put("sex", profile.optString("sex"));
		answer.put("dept_name", dept == null ? "" : dept.optString("dept_name"));
		answer.put("user_priv", u.optString("priv_name"));
		answer.put("mobile_no", u.optString("mobile"));
		answer.put("tel_no_dept", profile.optString("tel_no_dept"));
		answer.put("email", u.optString("email"));
		answer.put("oicq_no", profile.optString("oicq_no"));
		answer.put("signature", u.optString("signature"));
		return Response.json(answer);
	}

	/**
	 * The staff, newest (highest uid) first, by the list protocol of Paging (A=loadList / getNew
	 * with LATEST_ID / getMore with CURRITERMS). The first page: {user_avatar, user_uid, priv_name,
	 * user_name, dept_name, detail_url, sex}; newer and more: {user_id, user_uid, priv_name,
	 * user_name, dept_long_name, sex}. No more: NOMOREDATA, unquoted; nothing newer: [].
	 */
	private static Response users(Request r) throws Exception {
		Store store = r.store();
		List<JSONObject> page = Paging.page(r, Paging.newestFirst(store.all("users"), "uid"), "uid");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.text("NOMOREDATA");
		}
		JSONArray answer = new JSONArray();
		for (JSONObject u : page) {
			JSONObject profile = profile(store, u);
			JSONObject row = new JSONObject();
			if (action.equals("loadList")) {
				JSONObject dept = store.department(u.optString("dept_id"));
				row.put("user_avatar", profile.optString("avatar", "0"));
				row.put("user_uid", u.optString("uid"));
				row.put("priv_name", u.optString("priv_name"));
				row.put("user_name", u.optString("user_name"));
				row.put("dept_name", dept == null ? "" : dept.optString("dept_name"));
				row.put("detail_url", r.server().path("url_user_detail") + "?Q_ID=" + u.optString("uid"));
				row.put("sex", profile.optString("sex"));
			} else {
				row.put("user_id", u.optString("user_id"));
				row.put("user_uid", u.optString("uid"));
				row.put("priv_name", u.optString("priv_name"));
				row.put("user_name", u.optString("user_name"));
				row.put("dept_long_name", deptLongName(store, u.optString("dept_id")));
				row.put("sex", profile.optString("sex"));
			}
			answer.put(row);
		}
		return Response.json(answer);
	}

	/** The user's profile under "user_profiles", or an empty one. */
	private static JSONObject profile(Store store, JSONObject u) {
		JSONObject profile = store.find("user_profiles", "uid", u.optString("uid"));
		return profile == null ? new JSONObject() : profile;
	}

	/** The department with its parents, top first, joined by "/" (e.g. 技术部/开发组). */
	private static String deptLongName(Store store, String deptId) {
		List<String> names = new ArrayList<String>();
		for (JSONObject d = store.department(deptId); d != null && names.size() < 20; d = store.department(d.optString("parent"))) {
			names.add(0, d.optString("dept_name"));
		}
		return String.join("/", names);
	}
}
