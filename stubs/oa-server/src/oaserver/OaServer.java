// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The office server stand-in, on the JDK's HTTP server, bound to 127.0.0.1. Endpoints are
 * registered under the app's string names (their values are the paths), under literal paths, or
 * under path prefixes; the module endpoints are registered in Modules.registerAll.
 * Run alone: java -cp ... oaserver.OaServer [port] (default 8765), from the project root.
 */
public class OaServer {

	private final HttpServer http;
	private final ExecutorService executor;
	private final AppStrings strings;
	private final Store store;
	private final String sessionCookieName;
	private final Map<String, Handler> exact = new ConcurrentHashMap<String, Handler>();
	private final TreeMap<String, Handler> prefixes = new TreeMap<String, Handler>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Object lock = new Object();
	private final SecureRandom random = new SecureRandom();

	private OaServer(int port) throws IOException {
		strings = new AppStrings();
		store = Store.load();
		sessionCookieName = strings.require("sessid_name");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "oa-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::dispatch);
		CoreApi.register(this);
		Modules.registerAll(this);
	}

	/** Starts a server on 127.0.0.1:port (0: a free port). */
	public static OaServer start(int port) {
		try {
			OaServer server = new OaServer(port);
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("oa-server: can't listen on port " + port, e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** http://127.0.0.1:port, the address a user gives the app. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public Store store() {
		return store;
	}

	public AppStrings strings() {
		return strings;
	}

	/** The path the app's string holds (e.g. path("url_login") is /mobile/default/login). */
	public String path(String stringName) {
		String value = strings.require(stringName);
		int query = value.indexOf('?');
		return normalize(query < 0 ? value : value.substring(0, query));
	}

	/** An endpoint at the path that the app's string stringName holds. */
	public void route(String stringName, Handler handler) {
		routePath(path(stringName), handler);
	}

	/** Like route, but a request without a known session is answered IsLost. */
	public void routeAuth(String stringName, Handler handler) {
		route(stringName, auth(handler));
	}

	/** An endpoint at a literal path the code uses (e.g. /mobile/default/logout). */
	public void routePath(String path, Handler handler) {
		if (exact.putIfAbsent(normalize(path), handler) != null) {
			throw new IllegalStateException("oa-server: two endpoints at " + path);
		}
	}

	/** Like routePath, but a request without a known session is answered IsLost. */
	public void routePathAuth(String path, Handler handler) {
		routePath(path, auth(handler));
	}

	/**
	 * An endpoint for every path that starts with prefix (e.g. /mobile/email/deleteinbox/id/); the
	 * rest of the path is Request.tail(). The longest matching prefix wins; exact paths come first.
	 */
	public void routePrefix(String prefix, Handler handler) {
		synchronized (prefixes) {
			if (prefixes.putIfAbsent(normalize(prefix), handler) != null) {
				throw new IllegalStateException("oa-server: two endpoints at prefix " + prefix);
			}
		}
	}

	/** Like routePrefix, but a request without a known session is answered IsLost. */
	public void routePrefixAuth(String prefix, Handler handler) {
		routePrefix(prefix, auth(handler));
	}

	/** Wraps a handler so that a request without a known session is answered IsLost. */
	public static Handler auth(Handler handler) {
		return r -> r.user() == null ? Response.isLost() : handler.handle(r);
	}

	/** The path that downloads an attachment of the store's "files": /mobile/default/download?id=<id>. */
	public String downloadPath(Object fileId) {
		return CoreApi.downloadPath(fileId);
	}

	/** The name of the session cookie: the app's sessid_name. */
	public String sessionCookieName() {
		return sessionCookieName;
	}

	/** A new session for the user: its id, to be sent as the session cookie. */
	public String newSession(String uid) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sid = new StringBuilder();
		for (byte x : b) {
			sid.append(String.format("%02x", x & 0xff));
		}
		sessions.put(sid.toString(), uid);
		return sid.toString();
	}

	/** The uid of a session, or null when the session is unknown. */
	public String sessionUid(String sessionId) {
		return sessionId == null ? null : sessions.get(sessionId);
	}

	/** Ends a session. */
	public void endSession(String sessionId) {
		if (sessionId != null) {
			sessions.remove(sessionId);
		}
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		try {
			String path = normalize(exchange.getRequestURI().getPath());
			Handler handler = exact.get(path);
			String tail = "";
			if (handler == null) {
				synchronized (prefixes) {
					for (Map.Entry<String, Handler> e : prefixes.descendingMap().entrySet()) {
						if (path.startsWith(e.getKey())) {
							handler = e.getValue();
							tail = path.substring(e.getKey().length());
							break;
						}
					}
				}
			}
			Response response;
			if (handler == null) {
				response = Response.status(404, "not found: " + path);
			} else {
				Request request = new Request(this, exchange, path);
				request.setTail(tail);
				try {
					synchronized (lock) {
						response = handler.handle(request);
					}
				} catch (Exception e) {
					e.printStackTrace();
					response = Response.status(500, "oa-server error: " + e);
				}
			}
			send(exchange, response);
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, Response response) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", response.contentType);
		for (Map.Entry<String, String> h : response.headers.entrySet()) {
			exchange.getResponseHeaders().add(h.getKey(), h.getValue());
		}
		byte[] body = response.body;
		exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static String normalize(String path) {
		String p = path.replaceAll("/{2,}", "/");
		return p.startsWith("/") ? p : "/" + p;
	}

	/** Runs alone until killed: port from args[0], default 8765. */
	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		OaServer server = start(port);
		System.out.println("oa-server listening on " + server.baseUrl());
		new CountDownLatch(1).await();
	}
}
