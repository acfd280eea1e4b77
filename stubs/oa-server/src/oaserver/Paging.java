// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * The app's list protocol (form params): A=loadList the first page, A=getNew with LATEST_ID the
 * items newer than that id, A=getMore with CURRITERMS (how many the app already has) the next page.
 * A page is 10 items. The caller answers an empty selection with its own word ("NODATA", NOMOREDATA).
 */
public final class Paging {

	public static final int PAGE_SIZE = 10;

	private Paging() {
	}

	/** The records newest first: by idField, highest first (numbers compared as numbers). */
	public static List<JSONObject> newestFirst(Collection<JSONObject> records, String idField) {
		List<JSONObject> sorted = new ArrayList<JSONObject>(records);
		sorted.sort((a, b) -> compareIds(b.optString(idField), a.optString(idField)));
		return sorted;
	}

	/**
	 * The items the request asks for, from items in the order the list shows them (newest first):
	 * loadList (or no A) the first page; getNew every item whose idField is above LATEST_ID;
	 * getMore the page after the first CURRITERMS items.
	 */
	public static List<JSONObject> page(Request r, List<JSONObject> items, String idField) {
		String action = r.param("A", "loadList");
		if (action.equals("getNew")) {
			String latest = r.param("LATEST_ID", "");
			List<JSONObject> newer = new ArrayList<JSONObject>();
			for (JSONObject item : items) {
				if (compareIds(item.optString(idField), latest) > 0) {
					newer.add(item);
				}
			}
			return newer;
		}
		int from = 0;
		if (action.equals("getMore")) {
			try {
				from = Math.max(0, Integer.parseInt(r.param("CURRITERMS", "0").trim()));
			} catch (NumberFormatException e) {
				from = 0;
			}
		}
		if (from >= items.size()) {
			return new ArrayList<JSONObject>();
		}
		return new ArrayList<JSONObject>(items.subList(from, Math.min(items.size(), from + PAGE_SIZE)));
	}

	/** Compares two ids as numbers when both are numbers, else as text. */
	public static int compareIds(String a, String b) {
		try {
			return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}
}
