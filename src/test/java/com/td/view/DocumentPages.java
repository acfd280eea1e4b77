package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.HttpRequest;
import com.td.model.DocTabConfigInfo;

import oaserver.OaServer;
import oaserver.PageFetch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the document screens: opens a document as its list does (the row's detail_url
 * after the server's address, its tabconfig), reads the page and the arguments of its calls to the
 * screen, posts the page's forms as the WebView would, and runs the screens a document screen
 * starts for a result (the body's download, the signing screen).
 */
final class DocumentPages {

	private DocumentPages() {
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The row of the document in a list (a url_document_* string), as the list screen reads it. */
	static JSONObject row(OaServer server, String session, String listString, String id) throws Exception {
		String answer = new HttpRequest().getDataList(server.baseUrl() + server.path(listString), session, "document", "");
		JSONArray rows = new JSONArray(answer);
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("q_id").equals(id)) {
				return rows.getJSONObject(i);
			}
		}
		throw new AssertionError("no document " + id + " in " + answer);
	}

	/** Opens the document of a list row in screen as the list does (with its tabconfig). */
	static <T extends Activity> T open(OaServer server, Class<T> screen, JSONObject row, String ftype) throws Exception {
		Intent intent = new Intent();
		intent.putExtra("detail_url", new HttpRequest().getDetailAddress(server.baseUrl()) + row.getString("detail_url"));
		intent.putExtra("q_id", row.getString("q_id"));
		intent.putExtra("ftype", ftype);
		intent.putExtra("title", row.optString("doc_title", row.optString("subject")));
		List<DocTabConfigInfo> tabs = new ArrayList<DocTabConfigInfo>();
		JSONArray config = row.getJSONArray("tabconfig");
		for (int i = 0; i < config.length(); i++) {
			DocTabConfigInfo tab = new DocTabConfigInfo();
			tab.setKey(config.getJSONObject(i).getString("key"));
			tab.setValue(config.getJSONObject(i).getString("value"));
			tabs.add(tab);
		}
		intent.putExtra("tabconfig", (Serializable) tabs);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The page the screen loaded. */
	static String page(OaServer server, String session, Activity screen) throws Exception {
		String url = shadowOf((android.webkit.WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl();
		return PageFetch.body(server, url, session);
	}

	/** The arguments of the page's (first) call Android.method(...). */
	static String[] args(String page, String method) throws Exception {
		String attr = PageFetch.find(page, "Android\\." + method + "\\(([^)]*)\\)");
		JSONArray args = new JSONArray("[" + attr.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&amp;", "&") + "]");
		String[] values = new String[args.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.valueOf(args.get(i));
		}
		return values;
	}

	/** Posts a form of the page (name, value, name, value ...) as the WebView submits it; the answer page. */
	static String post(OaServer server, String session, String path, String... fields) throws Exception {
		HttpURLConnection conn = PageFetch.open(server, server.baseUrl() + path, session);
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (conn.getResponseCode() == 302) {
			return "";
		}
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The text of the latest toast, also of the screens' own toast view. */
	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		View view = toast.getView();
		if (view != null && view.findViewById(R.id.toastinfo) != null) {
			return ((TextView) view.findViewById(R.id.toastinfo)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs download_for_signature that screen started, hands its result back; the downloader. */
	static download_for_signature download(Activity screen, String url) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(download_for_signature.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(url, started.intent.getStringExtra("url"));
		download_for_signature loader = Robolectric.buildActivity(download_for_signature.class, started.intent).setup().get();
		waitFor(loader::isFinishing);
		shadowOf(screen).receiveResult(started.intent, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
		ShadowLooper.idleMainLooper();
		return loader;
	}
}
