// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Periodicals: the periodicals (url_periodical), the issues of one (ISSUES_PATH + its
 * id) and the file of an issue (FILE_PATH + its id, an .aip the app opens for reading).
 * <ul>
 * <li>"periodicals": {id, title}.</li>
 * <li>"periodical_issues": {id, periodical_id, title, file_id (a file of "files"; the seed names it
 * by file {name, content})}.</li>
 * </ul>
 * Both lists answer every row at once ({id, title, url}: the path the app opens next), newest first;
 * an empty one is "NODATA" (quoted). The screens ask only for the first page (A=loadList).
 */
final class PeriodicalApi {

	static final String ISSUES_PATH = "/mobile/periodical/issues/id/";
	static final String FILE_PATH = "/mobile/periodical/file/id/";

	private PeriodicalApi() {
	}

	static void register(OaServer s) {
		seedFiles(s.store());
		s.routeAuth("url_periodical", r -> rows(r.store().all("periodicals"), ISSUES_PATH));
		s.routePrefixAuth(ISSUES_PATH, r -> rows(r.store().findAll("periodical_issues", "periodical_id", r.tail()),
				FILE_PATH));
		s.routePrefix(FILE_PATH, PeriodicalApi::file);
	}

	private static void seedFiles(Store store) {
		try {
			for (JSONObject issue : store.all("periodical_issues")) {
				JSONObject seed = issue.optJSONObject("file");
				if (seed != null) {
					issue.put("file_id", store.addFile(seed.optString("name"),
							seed.optString("content").getBytes(StandardCharsets.UTF_8)).get("id"));
					issue.remove("file");
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Response rows(List<JSONObject> records, String next) throws JSONException {
		if (records.isEmpty()) {
			return Response.quoted("NODATA");
		}
		JSONArray rows = new JSONArray();
		for (JSONObject record : Paging.newestFirst(records, "id")) {
			rows.put(new JSONObject().put("id", record.optString("id")).put("title", record.optString("title"))
					.put("url", next + record.optString("id")));
		}
		return Response.json(rows);
	}

	/** The issue's file; without a session 403 (a download, not a list: IsLost would be saved as the file). */
	private static Response file(Request r) {
		if (r.user() == null) {
			return Response.status(403, "forbidden");
		}
		JSONObject issue = r.store().find("periodical_issues", "id", r.tail());
		JSONObject file = issue == null ? null : r.store().file(issue.optString("file_id"));
		if (file == null) {
			return Response.status(404, "no such issue");
		}
		String encoded = URLEncoder.encode(file.optString("name"), StandardCharsets.UTF_8).replace("+", "%20");
		return Response.bytes(r.store().fileBytes(file), "application/octet-stream")
				.header("Content-Disposition", "attachment; filename=\"" + encoded + "\"");
	}
}
