// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Footprints (footprints_url): GetLocationService records a position (A=add with LATITUDE,
 * LONGITUDE, ADDRESS, TIME) and GISView reads the user's positions (the list protocol's first
 * request, A=loadList). Seed data: footprint.json ("footprints").
 */
final class FootprintApi {

	private FootprintApi() {
	}

	static void register(OaServer s) {
		s.routeAuth("footprints_url", r -> "add".equals(r.param("A")) ? add(r) : list(r));
	}

	/** A position of the signed-in user: OK; a latitude or longitude that is no number: NO. */
	private static Response add(Request r) throws Exception {
		double latitude, longitude;
		try {
			latitude = Double.parseDouble(r.param("LATITUDE", "").trim());
			longitude = Double.parseDouble(r.param("LONGITUDE", "").trim());
		} catch (NumberFormatException e) {
			return Response.text("NO");
		}
		Store store = r.store();
		JSONObject point = new JSONObject();
		point.put("id", store.nextId("footprints"));
		point.put("uid", Long.parseLong(r.uid()));
		point.put("latitude", latitude);
		point.put("longitude", longitude);
		point.put("address", r.param("ADDRESS", ""));
		point.put("time", r.param("TIME", ""));
		store.add("footprints", point);
		return Response.text("OK");
	}

	/**
	 * The signed-in user's positions in the order recorded, as GISView reads them: {latitude,
	 * longitude, address, time}; none: "NODATA" quoted.
	 */
	private static Response list(Request r) throws Exception {
		List<JSONObject> points = r.store().findAll("footprints", "uid", r.uid());
		if (points.isEmpty()) {
			return Response.quoted("NODATA");
		}
		JSONArray answer = new JSONArray();
		for (JSONObject point : points) {
			JSONObject o = new JSONObject();
			o.put("latitude", point.getDouble("latitude"));
			o.put("longitude", point.getDouble("longitude"));
			o.put("address", point.optString("address"));
			o.put("time", point.optString("time"));
			answer.put(o);
		}
		return Response.json(answer);
	}
}
