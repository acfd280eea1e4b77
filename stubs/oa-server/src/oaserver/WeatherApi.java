// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Weather (weatherview): no weather service can be had, so the server answers a few cities'
 * weather from its data ("weather_cities"). POST PATH with CITY (the city name as the app shows
 * it): {"city", "days": [{"date", "weather", "temperature", "wind"}, ...]}, today first; a city
 * it has no weather for is answered "NODATA" (quoted).
 */
final class WeatherApi {

	/** The path weatherview appends to OaUrl. */
	static final String PATH = "/mobile/weather/query";

	private WeatherApi() {
	}

	static void register(OaServer s) {
		s.routePathAuth(PATH, WeatherApi::query);
	}

	private static Response query(Request r) throws Exception {
		JSONObject found = r.store().find("weather_cities", "city", r.param("CITY", ""));
		if (found == null) {
			return Response.quoted("NODATA");
		}
		JSONArray days = new JSONArray();
		JSONArray stored = found.getJSONArray("days");
		for (int i = 0; i < stored.length(); i++) {
			JSONObject day = stored.getJSONObject(i);
			JSONObject item = new JSONObject();
			item.put("date", day.optString("date"));
			item.put("weather", day.optString("weather"));
			item.put("temperature", day.optString("temperature"));
			item.put("wind", day.optString("wind"));
			days.put(item);
		}
		JSONObject answer = new JSONObject();
		answer.put("city", found.optString("city"));
		answer.put("days", days);
		return Response.json(answer);
	}
}
