// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's data, kept in memory: seeded at start from the data folder's JSON files (see load)
 * and changed by the app's posts; never written back. One top-level key per kind of record.
 */
public class Store {

	private final JSONObject data;
	private final Map<String, Long> lastIds = new HashMap<String, Long>();
	private final Map<String, byte[]> uploadedBytes = new HashMap<String, byte[]>();

	public Store(JSONObject data) {
		this.data = data;
	}

	/**
	 * Reads the seed data: every *.json file of the data folder (the system property oaserver.data,
	 * else stubs/oa-server/data), one file a module, their top-level keys merged.
	 */
	public static Store load() {
		File dir = new File(System.getProperty("oaserver.data", "stubs/oa-server/data"));
		File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
		if (files == null) {
			throw new IllegalStateException("oa-server: no data folder " + dir.getAbsolutePath());
		}
		java.util.Arrays.sort(files);
		JSONObject data = new JSONObject();
		for (File file : files) {
			try {
				JSONObject part = new JSONObject(Files.readString(file.toPath()));
				for (String key : part.keySet()) {
					data.put(key, part.get(key));
				}
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("oa-server: can't read " + file, e);
			}
		}
		return new Store(data);
	}

	/** The whole data object. */
	public JSONObject data() {
		return data;
	}

	/** A settings object under key (e.g. "server"), made empty when missing. */
	public JSONObject object(String key) {
		JSONObject o = data.optJSONObject(key);
		if (o == null) {
			o = new JSONObject();
			put(key, o);
		}
		return o;
	}

	/** The live array under key (made empty when missing): changes to it are the server's data. */
	public JSONArray list(String key) {
		JSONArray a = data.optJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			put(key, a);
		}
		return a;
	}

	/** The records under key as a new list (changing a record changes the data; the list is a copy). */
	public List<JSONObject> all(String key) {
		JSONArray a = list(key);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null) {
				items.add(o);
			}
		}
		return items;
	}

	/** The first record under key whose field equals value (compared as text), or null. */
	public JSONObject find(String key, String field, Object value) {
		String wanted = String.valueOf(value);
		for (JSONObject o : all(key)) {
			if (o.has(field) && wanted.equals(o.optString(field))) {
				return o;
			}
		}
		return null;
	}

	/** The records under key whose field equals value (compared as text). */
	public List<JSONObject> findAll(String key, String field, Object value) {
		String wanted = String.valueOf(value);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : all(key)) {
			if (o.has(field) && wanted.equals(o.optString(field))) {
				found.add(o);
			}
		}
		return found;
	}

	/** Appends a record under key; returns it. */
	public JSONObject add(String key, JSONObject record) {
		list(key).put(record);
		return record;
	}

	/** Removes the records under key whose field equals value; returns how many went. */
	public int remove(String key, String field, Object value) {
		String wanted = String.valueOf(value);
		JSONArray a = list(key);
		int removed = 0;
		for (int i = a.length() - 1; i >= 0; i--) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && o.has(field) && wanted.equals(o.optString(field))) {
				a.remove(i);
				removed++;
			}
		}
		return removed;
	}

	/** A new id for a record under key: one above every "id" there and every id handed out before. */
	public long nextId(String key) {
		return nextId(key, "id");
	}

	/** A new id for a record under key, by the record's own id field. */
	public long nextId(String key, String idField) {
		long max = lastIds.getOrDefault(key + "/" + idField, 0L);
		for (JSONObject o : all(key)) {
			try {
				max = Math.max(max, Long.parseLong(o.optString(idField, "0").trim()));
			} catch (NumberFormatException e) {
				// a non-numeric id takes no part
			}
		}
		lastIds.put(key + "/" + idField, max + 1);
		return max + 1;
	}

	/** The users (uid, user_id = login name, user_name, password, dept_id, ...). */
	public JSONArray users() {
		return list("users");
	}

	/** The user with this uid, or null. */
	public JSONObject user(String uid) {
		return uid == null ? null : find("users", "uid", uid);
	}

	/** The user with this login name (user_id), or null. */
	public JSONObject userByName(String login) {
		return login == null ? null : find("users", "user_id", login);
	}

	/** The department with this dept_id, or null. */
	public JSONObject department(String deptId) {
		return deptId == null ? null : find("departments", "dept_id", deptId);
	}

	/** The attachment record under "files" with this id, or null. */
	public JSONObject file(String id) {
		return id == null ? null : find("files", "id", id);
	}

	/** Keeps an uploaded file as an attachment that the download endpoint serves; returns its record. */
	public JSONObject addFile(String name, byte[] bytes) {
		JSONObject record = new JSONObject();
		long id = nextId("files");
		try {
			record.put("id", id);
			record.put("name", name);
			record.put("size", bytes.length);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		uploadedBytes.put(String.valueOf(id), bytes);
		return add("files", record);
	}

	/** The bytes of an attachment record: what was uploaded, else its "content" text in UTF-8. */
	public byte[] fileBytes(JSONObject record) {
		byte[] bytes = uploadedBytes.get(record.optString("id"));
		return bytes != null ? bytes : record.optString("content").getBytes(StandardCharsets.UTF_8);
	}

	private void put(String key, Object value) {
		try {
			data.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
