// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accident handling (com.zalrofen.accidentreatment): the cached code tables, a new accident number,
 * the lists by audit status, an accident's details and the report (new or edited) with its photos.
 * Records under "accidents": status "1" waiting for audit, "2" not passed, "3" passed; the_centre is
 * a centre id of "accident_cache"; photos are attachments of "files" with their photo category.
 */
final class AccidentApi {

	private AccidentApi() {
	}

	static void register(OaServer s) {
		seedPhotos(s.store());
		s.routeAuth("url_accident_needcachedata", r -> Response.json(r.store().object("accident_cache")));
		s.routeAuth("url_accident_no", AccidentApi::newNumber);
		s.routeAuth("url_accident_list", AccidentApi::list);
		s.routeAuth("url_accident_detail", AccidentApi::detail);
		s.routeAuth("url_accident_update", AccidentApi::update);
	}

	/** The seed's photos name a picture only: each becomes an attachment (a solid PNG) with an id. */
	private static void seedPhotos(Store store) {
		try {
			addSeedPhotos(store);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void addSeedPhotos(Store store) throws JSONException {
		int colour = 0;
		for (JSONObject accident : store.all("accidents")) {
			JSONArray photos = accident.optJSONArray("photos");
			for (int i = 0; photos != null && i < photos.length(); i++) {
				JSONObject photo = photos.optJSONObject(i);
				if (photo != null && !photo.has("id")) {
					JSONObject file = store.addFile(photo.optString("name"), Png.solid(64, COLOURS[colour++ % COLOURS.length]));
					photo.put("id", file.get("id"));
				}
			}
		}
	}

	private static final int[] COLOURS = { 0x428bca, 0x5cb85c, 0xf0ad4e, 0xd9534f };

	/** A new accident: {"accident_no", "id"}; the record itself is made when the report is sent. */
	private static Response newNumber(Request r) throws JSONException {
		long id = r.store().nextId("accidents", "accident_id");
		JSONObject answer = new JSONObject();
		answer.put("accident_no", number(id));
		answer.put("id", String.valueOf(id));
		return Response.json(answer);
	}

	private static String number(long id) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", id);
	}

	/**
	 * The list protocol (Paging) over the accidents of one status: TYPE is the status ("1", "2",
	 * "3"), rows {accident_no, accident_id, form, accident_time, submit_user}. TYPE=index (the
	 * passed-audit list, read as a workflow list) gives the passed ones as rows {q_id, process_name,
	 * create_time, create_user, detail_url}. Nothing: "NODATA" (first page), "NOMOREDATA" (more), []
	 * (newer).
	 */
	private static Response list(Request r) throws JSONException {
		Store store = r.store();
		String type = r.param("TYPE", "");
		boolean asFlow = type.equals("index");
		List<JSONObject> items = Paging.newestFirst(store.findAll("accidents", "status", asFlow ? "3" : type), "accident_id");
		List<JSONObject> page = Paging.page(r, items, "accident_id");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.quoted("NOMOREDATA");
		}
		if (page.isEmpty() && !action.equals("getNew")) {
			return Response.quoted("NODATA");
		}
		JSONArray rows = new JSONArray();
		for (JSONObject a : page) {
			JSONObject row = new JSONObject();
			String user = userName(store, a.opt("submit_uid"));
			if (asFlow) {
				row.put("q_id", a.optString("accident_id"));
				row.put("process_name", a.optString("form"));
				row.put("create_time", a.optString("accident_time"));
				row.put("create_user", user);
				row.put("detail_url", r.server().path("url_accident_detail") + "?accident_id=" + a.optString("accident_id"));
			} else {
				row.put("accident_no", a.optString("accident_no"));
				row.put("accident_id", a.optString("accident_id"));
				row.put("form", a.optString("form"));
				row.put("accident_time", a.optString("accident_time"));
				row.put("submit_user", user);
			}
			rows.put(row);
		}
		return Response.json(rows);
	}

	/** One accident by accident_id: its fields, cars ("users"), audit_logs and photos; else "NODATA". */
	private static Response detail(Request r) throws JSONException {
		Store store = r.store();
		JSONObject a = store.find("accidents", "accident_id", r.param("accident_id", ""));
		if (a == null) {
			return Response.quoted("NODATA");
		}
		JSONObject answer = new JSONObject();
		answer.put("accident_id", a.optString("accident_id"));
		answer.put("accident_no", a.optString("accident_no"));
		answer.put("accident_time", a.optString("accident_time"));
		answer.put("location", a.optString("location"));
		answer.put("form", a.optString("form"));
		answer.put("the_centre", centreName(store, a.optString("the_centre")));
		JSONArray users = new JSONArray();
		JSONArray cars = a.optJSONArray("users");
		for (int i = 0; cars != null && i < cars.length(); i++) {
			JSONObject car = cars.getJSONObject(i);
			JSONObject u = new JSONObject();
			u.put("id", car.optString("id"));
			u.put("name", car.optString("name"));
			u.put("car_no", car.optString("car_no"));
			u.put("hit_part", car.optString("hit_part"));
			// the app reads a missing value as the text null
			u.put("insurance_company", orNull(car.optString("insurance_company")));
			u.put("insurance_no", orNull(car.optString("insurance_no")));
			u.put("driver_licence", orNull(car.optString("driver_licence")));
			users.put(u);
		}
		answer.put("users", users);
		JSONArray logs = new JSONArray();
		JSONArray auditLogs = a.optJSONArray("audit_logs");
		for (int i = 0; auditLogs != null && i < auditLogs.length(); i++) {
			JSONObject log = auditLogs.getJSONObject(i);
			JSONObject l = new JSONObject();
			l.put("id", log.optString("id"));
			l.put("audit_status", log.optString("audit_status"));
			l.put("audit_suggestion", log.optString("audit_suggestion"));
			l.put("audit_user", log.optString("audit_user"));
			l.put("audit_time", log.optString("audit_time"));
			logs.put(l);
		}
		answer.put("audit_logs", logs);
		JSONArray photos = new JSONArray();
		JSONArray stored = a.optJSONArray("photos");
		for (int i = 0; stored != null && i < stored.length(); i++) {
			JSONObject photo = stored.getJSONObject(i);
			JSONObject p = new JSONObject();
			p.put("id", photo.optString("id"));
			p.put("file_name", r.server().downloadPath(photo.opt("id")));
			p.put("category", photo.optString("category"));
			photos.put(p);
		}
		answer.put("photos", photos);
		return Response.json(answer);
	}

	/**
	 * The report (multipart): accident_id (from url_accident_no, or the edited accident),
	 * accident_no, accident_time, location, form, the_centre (centre id) and the cars as comma lists
	 * name, car_no, insurance_company, insurance_no, driver_license, hit_part. New photos come as
	 * files uploadedfile_<category id>0<n>; an edit sends the ids of the earlier photos it keeps in
	 * oldpic<category>_id fields, and the others go. The accident then waits for audit again (status
	 * "1"). Answers "OK" quoted.
	 */
	private static Response update(Request r) throws JSONException {
		Store store = r.store();
		String idParam = r.param("accident_id", "").trim();
		JSONObject a = idParam.isEmpty() ? null : store.find("accidents", "accident_id", idParam);
		boolean isNew = a == null;
		if (isNew) {
			long id = idParam.matches("[0-9]+") ? Long.parseLong(idParam) : store.nextId("accidents", "accident_id");
			String no = r.param("accident_no", "").trim();
			a = new JSONObject();
			a.put("accident_id", id);
			a.put("accident_no", no.isEmpty() || no.equals("null") ? number(id) : no);
			a.put("submit_uid", r.uid());
			a.put("audit_logs", new JSONArray());
			a.put("photos", new JSONArray());
		}
		a.put("accident_time", r.param("accident_time", ""));
		a.put("location", r.param("location", ""));
		a.put("form", r.param("form", ""));
		a.put("the_centre", r.param("the_centre", ""));
		a.put("status", "1");

		String[] names = r.param("name", "").split(",", -1);
		String[] carNos = r.param("car_no", "").split(",", -1);
		String[] companies = r.param("insurance_company", "").split(",", -1);
		String[] insuranceNos = r.param("insurance_no", "").split(",", -1);
		String[] licences = r.param("driver_license", "").split(",", -1);
		String[] hitParts = r.param("hit_part", "").split(",", -1);
		JSONArray cars = new JSONArray();
		for (int i = 0; i < names.length; i++) {
			JSONObject car = new JSONObject();
			car.put("id", i + 1);
			car.put("name", names[i]);
			car.put("car_no", at(carNos, i));
			car.put("insurance_company", at(companies, i));
			car.put("insurance_no", at(insuranceNos, i));
			car.put("driver_licence", at(licences, i));
			car.put("hit_part", at(hitParts, i));
			cars.put(car);
		}
		a.put("users", cars);

		JSONArray photos = a.getJSONArray("photos");
		Set<String> kept = keptPhotoIds(r);
		if (!isNew && kept != null) {
			for (int i = photos.length() - 1; i >= 0; i--) {
				if (!kept.contains(photos.getJSONObject(i).optString("id"))) {
					photos.remove(i);
				}
			}
		}
		List<String> categories = new ArrayList<String>();
		JSONArray categoryInfo = store.object("accident_cache").optJSONArray("photo_category");
		for (int i = 0; categoryInfo != null && i < categoryInfo.length(); i++) {
			categories.add(categoryInfo.getJSONObject(i).optString("id"));
		}
		for (Upload upload : r.files()) {
			if (!upload.field.startsWith("uploadedfile_")) {
				continue;
			}
			String name = URLDecoder.decode(upload.filename, StandardCharsets.UTF_8) + ".jpg";
			JSONObject file = store.addFile(name, upload.bytes);
			JSONObject photo = new JSONObject();
			photo.put("id", file.get("id"));
			photo.put("category", category(upload.field.substring("uploadedfile_".length()), categories));
			photos.put(photo);
		}
		if (isNew) {
			store.add("accidents", a);
		}
		return Response.quoted("OK");
	}

	/** The ids listed in the oldpic<category>_id fields, or null when the request has none. */
	private static Set<String> keptPhotoIds(Request r) {
		Set<String> ids = null;
		for (String name : r.paramMap().keySet()) {
			if (name.startsWith("oldpic") && name.endsWith("_id")) {
				if (ids == null) {
					ids = new HashSet<String>();
				}
				for (String value : r.params(name)) {
					for (String id : value.split(",")) {
						if (!id.trim().isEmpty()) {
							ids.add(id.trim());
						}
					}
				}
			}
		}
		return ids;
	}

	/** The category of a file field's rest "<category id>0<n>": the longest known id that fits. */
	private static String category(String rest, List<String> categories) {
		String found = "";
		for (String id : categories) {
			if (rest.startsWith(id + "0") && rest.substring(id.length() + 1).matches("[0-9]+")
					&& id.length() > found.length()) {
				found = id;
			}
		}
		return found;
	}

	private static String at(String[] values, int i) {
		return i < values.length ? values[i] : "";
	}

	private static Object orNull(String value) {
		return value.isEmpty() ? JSONObject.NULL : value;
	}

	private static String userName(Store store, Object uid) {
		JSONObject user = uid == null ? null : store.user(String.valueOf(uid));
		return user == null ? "" : user.optString("user_name");
	}

	private static String centreName(Store store, String id) throws JSONException {
		JSONArray centres = store.object("accident_cache").optJSONArray("the_centre_info");
		for (int i = 0; centres != null && i < centres.length(); i++) {
			JSONObject c = centres.getJSONObject(i);
			if (c.optString("id").equals(id)) {
				return c.optString("name");
			}
		}
		return id;
	}
}
