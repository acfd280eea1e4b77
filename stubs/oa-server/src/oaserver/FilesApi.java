// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The file cabinet: folder lists (url_file_folder, for filelist and publicfilelist), a file's page
 * for fileview (url_file_folderpersonal + "/Q_ID/<id>") and for publicfileview
 * (url_file_folderpublic?P=&SORT_ID=&CONTENT_ID=). Seed data: files.json ("file_folders": id,
 * cabinet personal/share/public, uid (owner), users (uids a share folder is shared with), parent
 * (0: the cabinet's root), name, time; "file_contents": id, folder, uid, subject, time, content,
 * attachments (ids under "files")). publicfilelist and publicfileview send the session as the
 * parameter P instead of the cookie.
 */
final class FilesApi {

	private FilesApi() {
	}

	static void register(OaServer s) {
		s.route("url_file_folder", FilesApi::folder);
		s.routePrefixAuth(s.path("url_file_folderpersonal") + "/Q_ID/", FilesApi::fileView);
		s.route("url_file_folderpublic", FilesApi::publicFileView);
	}

	/** The signed-in uid: the session cookie's, else the session sent as P; null when neither is known. */
	private static String uid(Request r) {
		String uid = r.uid();
		return uid != null ? uid : r.server().sessionUid(r.param("P"));
	}

	/**
	 * ATYPE=getListContent with P_ID: a public folder for publicfilelist, rows with now_sort (the
	 * folder) and parent_sort (its parent), NOMOREDATA (unquoted) when empty. Q_ID (filelist, FTYPE
	 * personal/share/public; 0 or empty for the root): rows with sort_id (the listed folder's
	 * parent) and parent_id (the listed folder). Else the public root for publicfilelist. An empty
	 * list otherwise is "NODATA", quoted.
	 */
	private static Response folder(Request r) throws Exception {
		String uid = uid(r);
		if (uid == null) {
			return Response.isLost();
		}
		Store store = r.store();
		if ("getListContent".equals(r.param("ATYPE"))) {
			JSONObject folder = visibleFolder(store, "public", r.param("P_ID", ""), uid);
			JSONArray rows = folder == null ? new JSONArray() : rows(store, "public", folder.optString("id"), uid);
			for (int i = 0; i < rows.length(); i++) {
				rows.getJSONObject(i).put("now_sort", folder.optString("id"));
				rows.getJSONObject(i).put("parent_sort", folder.optString("parent", "0"));
			}
			return rows.length() == 0 ? Response.text("NOMOREDATA") : Response.json(rows);
		}
		String qid = r.param("Q_ID");
		if (qid == null) {
			JSONArray rows = rows(store, "public", "0", uid);
			return rows.length() == 0 ? Response.quoted("NODATA") : Response.json(rows);
		}
		String cabinet = r.param("FTYPE", "personal");
		String listed = qid.isEmpty() ? "0" : qid;
		JSONObject folder = listed.equals("0") ? null : visibleFolder(store, cabinet, listed, uid);
		if (folder == null && !listed.equals("0")) {
			return Response.quoted("NODATA");
		}
		JSONArray rows = rows(store, cabinet, listed, uid);
		for (int i = 0; i < rows.length(); i++) {
			rows.getJSONObject(i).put("sort_id", folder == null ? "0" : folder.optString("parent", "0"));
			rows.getJSONObject(i).put("parent_id", listed);
		}
		return rows.length() == 0 ? Response.quoted("NODATA") : Response.json(rows);
	}

	/**
	 * The folders (by id) in folder parent of the cabinet that uid may see, then the files in it
	 * (newest first; the root holds folders only). file_ext is the first attachment's extension.
	 */
	private static JSONArray rows(Store store, String cabinet, String parent, String uid) throws Exception {
		JSONArray rows = new JSONArray();
		List<JSONObject> folders = store.findAll("file_folders", "parent", parent);
		folders.sort((a, b) -> Paging.compareIds(a.optString("id"), b.optString("id")));
		for (JSONObject folder : folders) {
			if (folder.optString("cabinet").equals(cabinet) && maySee(folder, uid)) {
				rows.put(row(folder.optString("id"), "folder", folder.optString("name"), folder.optString("time"), "", "0"));
			}
		}
		if (parent.equals("0")) {
			return rows;
		}
		for (JSONObject file : Paging.newestFirst(store.findAll("file_contents", "folder", parent), "id")) {
			JSONArray attachments = attachments(file);
			String ext = "";
			if (attachments.length() > 0) {
				JSONObject first = store.file(attachments.optString(0));
				String name = first == null ? "" : first.optString("name");
				ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
			}
			rows.put(row(file.optString("id"), "file", file.optString("subject"), file.optString("time"), ext,
					attachments.length() > 0 ? "1" : "0"));
		}
		return rows;
	}

	private static JSONObject row(String id, String type, String name, String time, String ext, String hasAttachment)
			throws Exception {
		JSONObject row = new JSONObject();
		row.put("q_id", id);
		row.put("file_type", type);
		row.put("name", name);
		row.put("send_time", time);
		row.put("file_ext", ext);
		row.put("has_attachment", hasAttachment);
		return row;
	}

	/** fileview's page of file Q_ID, from any cabinet the user may see. */
	private static Response fileView(Request r) throws Exception {
		JSONObject file = r.store().find("file_contents", "id", r.tail());
		JSONObject folder = file == null ? null : r.store().find("file_folders", "id", file.optString("folder"));
		if (folder == null || !maySee(folder, r.uid())) {
			return ItemPage.missing("文件柜");
		}
		return page(r, "文件柜", file, folder);
	}

	/** publicfileview's page of file CONTENT_ID in public folder SORT_ID; the session comes as P. */
	private static Response publicFileView(Request r) throws Exception {
		String uid = uid(r);
		if (uid == null) {
			return Response.isLost();
		}
		JSONObject file = r.store().find("file_contents", "id", r.param("CONTENT_ID", ""));
		if (file == null || !file.optString("folder").equals(r.param("SORT_ID", ""))
				|| visibleFolder(r.store(), "public", file.optString("folder"), uid) == null) {
			return ItemPage.missing("公共文件柜");
		}
		return page(r, "公共文件柜", file, r.store().find("file_folders", "id", file.optString("folder")));
	}

	private static Response page(Request r, String headTitle, JSONObject file, JSONObject folder) throws Exception {
		JSONObject owner = r.store().user(file.optString("uid"));
		List<String> lines = new ArrayList<String>();
		lines.add("文件夹：" + folder.optString("name"));
		lines.add("创建人：" + (owner == null ? "" : owner.optString("user_name")));
		lines.add("时间：" + file.optString("time"));
		return ItemPage.of(r, headTitle, file.optString("subject"), lines, file.optString("content"), attachments(file));
	}

	/** Folder id of the cabinet, when uid may see it; else null. */
	private static JSONObject visibleFolder(Store store, String cabinet, String id, String uid) {
		JSONObject folder = store.find("file_folders", "id", id);
		return folder != null && folder.optString("cabinet").equals(cabinet) && maySee(folder, uid) ? folder : null;
	}

	/** Public folders are everyone's; a personal one its owner's; a share one its owner's and its users'. */
	private static boolean maySee(JSONObject folder, String uid) {
		String cabinet = folder.optString("cabinet");
		if (cabinet.equals("public")) {
			return true;
		}
		if (folder.optString("uid").equals(uid)) {
			return true;
		}
		JSONArray users = folder.optJSONArray("users");
		for (int i = 0; cabinet.equals("share") && users != null && i < users.length(); i++) {
			if (users.optString(i).equals(uid)) {
				return true;
			}
		}
		return false;
	}

	private static JSONArray attachments(JSONObject file) {
		JSONArray ids = file.optJSONArray("attachments");
		return ids == null ? new JSONArray() : ids;
	}
}
