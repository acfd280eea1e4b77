// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The organisation: the org tree as XML (org_url, with its md5 check), the department chooser
 * (url_dept_choose), the department tree (url_depttree), the people search (url_user_choose) and the
 * groups that the people chooser creates and fills and that the group screens show and manage
 * (url_group_manage), all built from the users and departments of the data. A user listed under "org_scopes" (org.json) is shown to mail and message
 * senders only when the sender is that user or is named in its "users" (login names, comma separated).
 */
final class OrgApi {

	/** The md5 check that Tree_Structure_Activity asks before it fetches org_url: ?md5=<its copy's md5>. */
	static final String ORG_CHECK_PATH = "/mobile/default/xml";

	private OrgApi() {
	}

	static void register(OaServer s) {
		s.routePathAuth(ORG_CHECK_PATH, r -> {
			JSONObject answer = new JSONObject();
			boolean same = md5(orgXml(r.store())).equals(r.param("md5", ""));
			answer.put("type", same ? "noupdate" : "update");
			answer.put("url", r.server().path("org_url"));
			return Response.json(answer);
		});
		s.routeAuth("org_url", r -> Response.bytes(orgXml(r.store()), "text/xml; charset=UTF-8"));
		s.routeAuth("url_dept_choose", OrgApi::deptChoose);
		s.routeAuth("url_depttree", OrgApi::deptTree);
		s.routeAuth("url_user_choose", OrgApi::userChoose);
		s.routeAuth("url_group_manage", OrgApi::groupManage);
	}

	/**
	 * The org tree, attributes in the order PullParser reads them: d = id, name, no, pid;
	 * u = id, name, priv_name, mobile, email, scope (who may send to the user), user_id (login), dept.
	 */
	static byte[] orgXml(Store store) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<org>\n");
		for (JSONObject d : store.all("departments")) {
			x.append("<d id=\"").append(attr(d, "dept_id")).append("\" name=\"").append(attr(d, "dept_name"))
					.append("\" no=\"").append(attr(d, "dept_id")).append("\" pid=\"").append(attr(d, "parent"))
					.append("\"/>\n");
		}
		for (JSONObject u : store.all("users")) {
			x.append("<u id=\"").append(attr(u, "uid")).append("\" name=\"").append(attr(u, "user_name"))
					.append("\" priv=\"").append(attr(u, "priv_name")).append("\" mobile=\"").append(attr(u, "mobile"))
					.append("\" email=\"").append(attr(u, "email")).append("\" scope=\"").append(escape(scope(store, u)))
					.append("\" user_id=\"").append(attr(u, "user_id")).append("\" dept=\"").append(attr(u, "dept_id"))
					.append("\"/>\n");
		}
		return x.append("</org>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A=get_Dept: every department, parents first, rating = depth from 1. A=get_USER: the users of Q_ID's departments. */
	private static Response deptChoose(Request r) throws Exception {
		Store store = r.store();
		JSONArray answer = new JSONArray();
		if ("get_Dept".equals(r.param("A"))) {
			for (JSONObject d : deptsInOrder(store)) {
				JSONObject item = new JSONObject();
				item.put("dept_id", d.optString("dept_id"));
				item.put("dept_name", d.optString("dept_name"));
				item.put("rating", String.valueOf(depth(store, d) + 1));
				answer.put(item);
			}
		} else if ("get_USER".equals(r.param("A"))) {
			List<String> ids = Arrays.asList(r.param("Q_ID", "").split(","));
			for (JSONObject u : store.all("users")) {
				if (ids.contains(u.optString("dept_id")) && visible(r, u)) {
					answer.put(userItem(store, u));
				}
			}
		}
		return Response.json(answer);
	}

	/** Every department, parents first: rate = the parent's dept_id ("0" at the top), level = depth from 0. */
	private static Response deptTree(Request r) throws Exception {
		Store store = r.store();
		JSONArray answer = new JSONArray();
		for (JSONObject d : deptsInOrder(store)) {
			JSONObject item = new JSONObject();
			String parent = d.optString("parent", "0");
			item.put("dept_id", d.optString("dept_id"));
			item.put("dept_name", d.optString("dept_name"));
			item.put("mhasParent", store.department(parent) != null);
			item.put("mhasChild", !store.findAll("departments", "parent", d.optString("dept_id")).isEmpty());
			item.put("rate", parent);
			item.put("level", depth(store, d));
			answer.put(item);
		}
		return Response.json(answer);
	}

	/**
	 * The people search: KWORD (lower case) in the name or login name (QTYPE name), in the department
	 * name (org) or in the role (role); NODATA when none.
	 */
	private static Response userChoose(Request r) throws Exception {
		Store store = r.store();
		String word = r.param("KWORD", "").toLowerCase();
		String qtype = r.param("QTYPE", "name");
		JSONArray answer = new JSONArray();
		for (JSONObject u : store.all("users")) {
			JSONObject dept = store.department(u.optString("dept_id"));
			String text;
			if (qtype.equals("org")) {
				text = dept == null ? "" : dept.optString("dept_name");
			} else if (qtype.equals("role")) {
				text = u.optString("priv_name");
			} else {
				text = u.optString("user_name") + " " + u.optString("user_id").toLowerCase();
			}
			if (text.contains(word) && visible(r, u)) {
				answer.put(userItem(store, u));
			}
		}
		return answer.length() == 0 ? Response.text("NODATA") : Response.json(answer);
	}

	/**
	 * Groups: A=create (group_name, group_uid "2,3,") makes a group of the signed-in user and those
	 * users; A=adduser (group_id, group_uid) adds users; A=removeuser (group_id, group_uid) takes a
	 * member out and A=update (group_id, group_name, remark, group_introduction, group_subject)
	 * changes the group, both for its manager only. Answers {"status":"ok"} or
	 * {"status":"failed","tips":...}. A=info (group_id), for a member: the group as GroupMessage
	 * reads it (group_id, group_name, group_user_num, group_introduction, group_subject, remark,
	 * is_group_mamage "1" for the manager, user_list [{id, name, avatar}]).
	 */
	private static Response groupManage(Request r) throws Exception {
		Store store = r.store();
		Set<String> uids = new LinkedHashSet<String>();
		for (String uid : r.param("group_uid", "").split(",")) {
			if (store.user(uid.trim()) != null) {
				uids.add(uid.trim());
			}
		}
		String action = r.param("A", "");
		if (action.equals("create")) {
			String name = r.param("group_name", "").trim();
			if (name.isEmpty()) {
				return failed("请输入群组名");
			}
			if (uids.isEmpty()) {
				return failed("请选择群组成员");
			}
			JSONArray members = new JSONArray().put(r.uid());
			for (String uid : uids) {
				if (!uid.equals(r.uid())) {
					members.put(uid);
				}
			}
			JSONObject group = new JSONObject();
			group.put("group_id", String.valueOf(store.nextId("groups", "group_id")));
			group.put("group_name", name);
			group.put("manager", r.uid());
			group.put("members", members);
			group.put("group_introduction", "");
			group.put("group_subject", "");
			group.put("remark", "");
			store.add("groups", group);
			return ok();
		}
		if (action.equals("adduser")) {
			JSONObject group = store.find("groups", "group_id", r.param("group_id", ""));
			if (group == null) {
				return failed("群组不存在");
			}
			if (uids.isEmpty()) {
				return failed("请选择群组成员");
			}
			JSONArray members = group.getJSONArray("members");
			for (int i = 0; i < members.length(); i++) {
				uids.remove(members.getString(i));
			}
			for (String uid : uids) {
				members.put(uid);
			}
			return ok();
		}
		if (action.equals("info") || action.equals("removeuser") || action.equals("update")) {
			JSONObject group = store.find("groups", "group_id", r.param("group_id", ""));
			if (group == null) {
				return failed("群组不存在");
			}
			if (!MessageApi.isMember(group, r.uid())) {
				return failed("您不是该群组的成员");
			}
			boolean manager = group.optString("manager").equals(r.uid());
			if (action.equals("info")) {
				return groupInfo(store, group, manager);
			}
			if (!manager) {
				return failed("只有群主可以管理群组");
			}
			if (action.equals("update")) {
				String name = r.param("group_name", "").trim();
				if (name.isEmpty()) {
					return failed("请输入群组名");
				}
				group.put("group_name", name);
				group.put("remark", r.param("remark", ""));
				group.put("group_introduction", r.param("group_introduction", ""));
				group.put("group_subject", r.param("group_subject", ""));
				return ok();
			}
			if (uids.isEmpty()) {
				return failed("请选择群组成员");
			}
			if (uids.contains(group.optString("manager"))) {
				return failed("不能移除群主");
			}
			JSONArray members = group.getJSONArray("members");
			for (int i = members.length() - 1; i >= 0; i--) {
				if (uids.contains(members.getString(i))) {
					members.remove(i);
				}
			}
			return ok();
		}
		return failed("未知操作");
	}

	private static Response groupInfo(Store store, JSONObject group, boolean manager) throws Exception {
		JSONArray members = group.getJSONArray("members");
		JSONArray userList = new JSONArray();
		for (int i = 0; i < members.length(); i++) {
			JSONObject u = store.user(members.getString(i));
			JSONObject item = new JSONObject();
			item.put("id", members.getString(i));
			item.put("name", u == null ? "" : u.optString("user_name"));
			item.put("avatar", MessageApi.avatarPath(members.getString(i)));
			userList.put(item);
		}
		JSONObject answer = new JSONObject();
		answer.put("group_id", group.optString("group_id"));
		answer.put("group_name", group.optString("group_name"));
		answer.put("group_user_num", String.valueOf(members.length()));
		answer.put("group_introduction", group.optString("group_introduction"));
		answer.put("group_subject", group.optString("group_subject"));
		answer.put("remark", group.optString("remark"));
		answer.put("is_group_mamage", manager ? "1" : "0");
		answer.put("user_list", userList);
		return Response.json(answer);
	}

	private static Response ok() throws Exception {
		return Response.json(new JSONObject().put("status", "ok"));
	}

	private static Response failed(String tips) throws Exception {
		return Response.json(new JSONObject().put("status", "failed").put("tips", tips));
	}

	private static JSONObject userItem(Store store, JSONObject u) throws Exception {
		JSONObject dept = store.department(u.optString("dept_id"));
		JSONObject item = new JSONObject();
		item.put("user_uid", u.optString("uid"));
		item.put("user_name", u.optString("user_name"));
		item.put("user_id", u.optString("user_id"));
		item.put("priv_name", u.optString("priv_name"));
		item.put("dept_name", dept == null ? "" : dept.optString("dept_name"));
		return item;
	}

	/** For type message or email: whether the signed-in user may send to u (as PullParser filters the org tree). */
	private static boolean visible(Request r, JSONObject u) {
		String type = r.param("type", "");
		if (!type.equals("message") && !type.equals("email")) {
			return true;
		}
		String login = r.user().optString("user_id");
		String scope = scope(r.store(), u);
		return login.equals(u.optString("user_id")) || scope.isEmpty() || Arrays.asList(scope.split(",")).contains(login);
	}

	/** The login names who may send to u, comma separated; "" for everybody. */
	private static String scope(Store store, JSONObject u) {
		JSONObject s = store.find("org_scopes", "uid", u.optString("uid"));
		return s == null ? "" : s.optString("users");
	}

	private static List<JSONObject> deptsInOrder(Store store) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		addDepts(store, "0", out);
		return out;
	}

	private static void addDepts(Store store, String parent, List<JSONObject> out) {
		for (JSONObject d : store.findAll("departments", "parent", parent)) {
			out.add(d);
			addDepts(store, d.optString("dept_id"), out);
		}
	}

	private static int depth(Store store, JSONObject d) {
		JSONObject parent = store.department(d.optString("parent"));
		return parent == null ? 0 : depth(store, parent) + 1;
	}

	private static String attr(JSONObject o, String field) {
		return escape(o.optString(field));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String md5(byte[] bytes) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
