// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * One request as a handler sees it: path, method, headers, cookies, the parameters of the query
 * string and of the body (url-encoded or multipart) together, uploaded files and the session's user.
 */
public class Request {

	private final OaServer server;
	private final HttpExchange exchange;
	private final String path;
	private final byte[] body;
	private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	private final Map<String, List<Upload>> uploads = new LinkedHashMap<String, List<Upload>>();
	private String tail = "";

	Request(OaServer server, HttpExchange exchange, String path) throws IOException {
		this.server = server;
		this.exchange = exchange;
		this.path = path;
		try (InputStream in = exchange.getRequestBody()) {
			this.body = in.readAllBytes();
		}
		String contentType = header("Content-Type");
		Charset charset = charset(contentType);
		parseForm(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			String boundary = Multipart.boundary(contentType);
			if (boundary != null) {
				Multipart.parse(body, boundary, charset, params, uploads);
			}
		} else if (contentType == null
				|| contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, charset), charset);
		}
	}

	/** The server this request came to (its store, strings and sessions). */
	public OaServer server() {
		return server;
	}

	/** The server's data, the same as server().store(). */
	public Store store() {
		return server.store();
	}

	/** The request path, e.g. /mobile/default/login (repeated slashes collapsed). */
	public String path() {
		return path;
	}

	/** For a prefix route: what follows the prefix in the path (e.g. "5" for .../id/5), else "". */
	public String tail() {
		return tail;
	}

	void setTail(String tail) {
		this.tail = tail;
	}

	public String method() {
		return exchange.getRequestMethod();
	}

	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/** The first value of a query or body parameter, or null when it wasn't sent. */
	public String param(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** The parameter, or def when it wasn't sent. */
	public String param(String name, String def) {
		String value = param(name);
		return value == null ? def : value;
	}

	/** Every value of a parameter sent more than once (empty when not sent). */
	public List<String> params(String name) {
		List<String> values = params.get(name);
		return values == null ? Collections.<String>emptyList() : values;
	}

	/** All parameter names with their values. */
	public Map<String, List<String>> paramMap() {
		return params;
	}

	/** The first file uploaded under a multipart field, or null. */
	public Upload file(String name) {
		List<Upload> files = uploads.get(name);
		return files == null || files.isEmpty() ? null : files.get(0);
	}

	/** Every uploaded file, in the order sent. */
	public List<Upload> files() {
		List<Upload> all = new ArrayList<Upload>();
		for (List<Upload> files : uploads.values()) {
			all.addAll(files);
		}
		return all;
	}

	/** The raw request body. */
	public byte[] body() {
		return body;
	}

	/** A cookie's value from the Cookie header, or null. */
	public String cookie(String name) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
			for (String pair : header.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
					return pair.substring(eq + 1).trim();
				}
			}
		}
		return null;
	}

	/** The session id sent in the session cookie (named by the app's sessid_name), or null. */
	public String sessionId() {
		return cookie(server.sessionCookieName());
	}

	/** The signed-in user of this request's session, or null when the session is missing or unknown. */
	public JSONObject user() {
		String uid = server.sessionUid(sessionId());
		return uid == null ? null : server.store().user(uid);
	}

	/** The signed-in user's uid, or null. */
	public String uid() {
		JSONObject user = user();
		return user == null ? null : user.optString("uid");
	}

	private void parseForm(String form, Charset charset) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.computeIfAbsent(decode(name, charset), k -> new ArrayList<String>()).add(decode(value, charset));
		}
	}

	private static String decode(String s, Charset charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static Charset charset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				String p = part.trim();
				if (p.regionMatches(true, 0, "charset=", 0, 8)) {
					try {
						return Charset.forName(p.substring(8).trim().replace("\"", ""));
					} catch (Exception e) {
						break;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}
}
