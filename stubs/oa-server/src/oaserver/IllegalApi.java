// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Illegal parking (com.zalrofen.Illegalparking): the cached road and junction codes, the reports
 * list, a report's details and a new report with its photos. Records under "illegal_parkings"; the
 * photos are attachments of "files" with their photo category, the index of the app's
 * pic_category_desc ("0", "1", "2").
 */
final class IllegalApi {

	private IllegalApi() {
	}

	/** The fields of a report, as the app sends and reads them. */
	private static final String[] FIELDS = { "the_no", "car_no", "car_color", "car_type", "car_no_color",
			"illegal_time", "illegal_location", "lkdm", "lddm", "mi" };

	/** The photo fields uploadedfile_<category>0<n>. */
	private static final Pattern PHOTO_FIELD = Pattern.compile("uploadedfile_(0|[1-9][0-9]*?)0(0|[1-9][0-9]*)");

	private static final int[] COLOURS = { 0x16a085, 0x2980b9, 0xc0392b };

	static void register(OaServer s) {
		seedPhotos(s.store());
		s.route("url_illegal_needcachedata", IllegalApi::cacheData);
		s.routeAuth("url_illegal_getlist", IllegalApi::list);
		s.routeAuth("url_illegal_detail", IllegalApi::detail);
		s.routeAuth("url_illegal_create", IllegalApi::create);
	}

	/** The seed's photos name a picture only: each becomes an attachment (a solid PNG) with an id. */
	private static void seedPhotos(Store store) {
		try {
			int colour = 0;
			for (JSONObject report : store.all("illegal_parkings")) {
				JSONArray photos = report.optJSONArray("photos");
				for (int i = 0; photos != null && i < photos.length(); i++) {
					JSONObject photo = photos.getJSONObject(i);
					if (!photo.has("id")) {
						JSONObject file = store.addFile(photo.optString("name"), Png.solid(64, COLOURS[colour++ % COLOURS.length]));
						photo.put("id", file.get("id"));
					}
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The code tables {"dldm": [{key, name, area}], "lddm": {<road key>: [{key, name}]}}: a
	 * junction key is four characters, the app takes the location from what follows them. The app
	 * sees a lost session in a login page, so that is what a request without one gets.
	 */
	private static Response cacheData(Request r) {
		if (r.user() == null) {
			return Response.loginPage();
		}
		return Response.json(r.store().object("illegal_cache"));
	}

	/**
	 * The list protocol (Paging) over all reports, newest first: rows {id, the_no,
	 * illegal_location, illegal_time}. Nothing: "NODATA" (first page), "NOMOREDATA" (more), []
	 * (newer).
	 */
	private static Response list(Request r) throws JSONException {
		List<JSONObject> items = Paging.newestFirst(r.store().all("illegal_parkings"), "id");
		List<JSONObject> page = Paging.page(r, items, "id");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.quoted("NOMOREDATA");
		}
		if (page.isEmpty() && !action.equals("getNew")) {
			return Response.quoted("NODATA");
		}
		JSONArray rows = new JSONArray();
		for (JSONObject report : page) {
			JSONObject row = new JSONObject();
			row.put("id", report.optString("id"));
			row.put("the_no", report.optString("the_no"));
			row.put("illegal_location", report.optString("illegal_location"));
			row.put("illegal_time", report.optString("illegal_time"));
			rows.put(row);
		}
		return Response.json(rows);
	}

	/**
	 * One report by id: its fields and pic1 to pic3, the download path of the first photo of
	 * category 0 to 2 ("" when it has none); an unknown id: "NODATA".
	 */
	private static Response detail(Request r) throws JSONException {
		JSONObject report = r.store().find("illegal_parkings", "id", r.param("id", ""));
		if (report == null) {
			return Response.quoted("NODATA");
		}
		JSONObject answer = new JSONObject();
		for (String field : FIELDS) {
			answer.put(field, report.optString(field));
		}
		JSONArray photos = report.optJSONArray("photos");
		for (int i = 0; i < 3; i++) {
			String pic = "";
			for (int j = 0; photos != null && j < photos.length(); j++) {
				JSONObject photo = photos.getJSONObject(j);
				if (photo.optString("category").equals(String.valueOf(i))) {
					pic = r.server().downloadPath(photo.opt("id"));
					break;
				}
			}
			answer.put("pic" + (i + 1), pic);
		}
		return Response.json(answer);
	}

	/**
	 * A new report (multipart): the fields and the photos as files uploadedfile_<category>0<n>.
	 * Without a plate or a location: must. Answers "OK" quoted.
	 */
	private static Response create(Request r) throws JSONException {
		Store store = r.store();
		if (r.param("car_no", "").trim().isEmpty() || r.param("illegal_location", "").trim().isEmpty()) {
			return Response.text("must");
		}
		JSONObject report = new JSONObject();
		report.put("id", store.nextId("illegal_parkings"));
		for (String field : FIELDS) {
			report.put(field, r.param(field, ""));
		}
		report.put("submit_uid", r.uid());
		JSONArray photos = new JSONArray();
		for (Upload upload : r.files()) {
			Matcher m = PHOTO_FIELD.matcher(upload.field);
			if (!m.matches()) {
				continue;
			}
			String name = URLDecoder.decode(upload.filename, StandardCharsets.UTF_8) + ".jpg";
			JSONObject file = store.addFile(name, upload.bytes);
			JSONObject photo = new JSONObject();
			photo.put("id", file.get("id"));
			photo.put("category", m.group(1));
			photos.put(photo);
		}
		report.put("photos", photos);
		store.add("illegal_parkings", report);
		return Response.quoted("OK");
	}
}
