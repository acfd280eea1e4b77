// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** What an endpoint answers: status, content type, extra headers and the body bytes. */
public class Response {
	/** The app's word for a missing or unknown session. */
	public static final String IS_LOST = "IsLost";

	public final int status;
	public final String contentType;
	public final byte[] body;
	public final Map<String, String> headers = new LinkedHashMap<String, String>();

	public Response(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	/** A plain text answer (200), e.g. OK, IsLost, NOMOREDATA. */
	public static Response text(String text) {
		return status(200, text);
	}

	/** A JSON answer (200): a JSONObject or JSONArray (or anything whose toString() is JSON). */
	public static Response json(Object json) {
		return new Response(200, "application/json; charset=UTF-8",
				String.valueOf(json).getBytes(StandardCharsets.UTF_8));
	}

	/** A JSON string literal, quotes included, e.g. quoted("NODATA") answers "NODATA". */
	public static Response quoted(String word) {
		return text(JSONObject.quote(word));
	}

	/** IsLost: the session is missing or unknown. */
	public static Response isLost() {
		return text(IS_LOST);
	}

	/** The login page: what a screen that reads a lost session from an HTML page gets without one. */
	public static Response loginPage() {
		return text("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>登录</title></head><body>请重新登录</body></html>");
	}

	/** A text answer with another status, e.g. status(404, "not found"). */
	public static Response status(int status, String text) {
		return new Response(status, "text/html; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Raw bytes with a content type (downloads, images). */
	public static Response bytes(byte[] body, String contentType) {
		return new Response(200, contentType, body);
	}

	/** Adds a header; returns this response. */
	public Response header(String name, String value) {
		headers.put(name, value);
		return this;
	}
}
