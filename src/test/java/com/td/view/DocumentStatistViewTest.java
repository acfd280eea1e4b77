/*
 * Checks the document statistics screen (documentStatistView) when it is opened with the
 * detail_url /mobile/document/total. The screen builds its WebView url from that path plus a
 * measure (type) and a view type, starting at org with table. The test fetches each loaded url
 * itself with the session and checks the counts in the returned page. Button handlers are called
 * directly with a null view. Each handler changes one part of the url and keeps the other.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import oaserver.OaServer;
import oaserver.PageFetch;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Document statistics (documentStatistView as documentTable opens it): by department, year, type, person. */
@RunWith(RobolectricTestRunner.class)
public class DocumentStatistViewTest {
	private OaServer server;
	private String session;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	private documentStatistView open() {
		// Only the path is passed; the first loaded url shows the screen putting the server
		// address in front of it.
		Intent intent = new Intent().putExtra("detail_url", "/mobile/document/total");
		return Robolectric.buildActivity(documentStatistView.class, intent).setup().get();
	}

	private String loaded(documentStatistView screen) {
		return shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void countsTheDocumentsByEachMeasureAsATableOrAsBars() throws Exception {
		documentStatistView screen = open();
		assertEquals("公文查询统计", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
		String url = loaded(screen);
		assertEquals(server.baseUrl() + "/mobile/document/total/type/org/viewType/table", url);
		// The screen stores the session as a GOASESSID cookie for the loaded url, so the WebView's
		// request carries it.
		assertEquals("GOASESSID=" + session, CookieManager.getInstance().getCookie(url));
		String page = PageFetch.body(server, url, session);
		assertTrue(page.contains("<h3>按单位统计</h3>"));
		assertTrue(page.contains("<tr><td>总经理办公室</td><td>2</td></tr>"));
		assertTrue(page.contains("<tr><td>技术部</td><td>1</td></tr>"));

		// OnBtnClick2 switches the measure to year and keeps the table view.
		screen.OnBtnClick2(null);
		page = PageFetch.body(server, loaded(screen), session);
		assertTrue(loaded(screen).endsWith("/type/year/viewType/table"));
		assertTrue(page.contains("<tr><td>2024年</td><td>3</td></tr>"));
		assertTrue(page.contains("<tr><td>2023年</td><td>1</td></tr>"));

		// OnGragh keeps the year measure and switches the view to bar; the page then draws 2024's
		// count of 3 as a bar.
		screen.OnGragh(null);
		assertTrue(loaded(screen).endsWith("/type/year/viewType/bar"));
		page = PageFetch.body(server, loaded(screen), session);
		assertTrue(page.contains("<div class=\"bar\">2024年 <span style=\"display:inline-block;background:#428bca;width:100%\">3</span></div>"));

		// Measure and view change independently: after OnBtnClick3 and OnForm the url ends in
		// type/table, and OnBtnClick4 then counts by person.
		screen.OnBtnClick3(null);
		screen.OnForm(null);
		assertTrue(loaded(screen).endsWith("/type/type/viewType/table"));
		assertTrue(PageFetch.body(server, loaded(screen), session).contains("<tr><td>发文</td><td>2</td></tr>"));
		screen.OnBtnClick4(null);
		assertTrue(PageFetch.body(server, loaded(screen), session).contains("<tr><td>张三</td><td>1</td></tr>"));

		// Clicking the title reveals the textUrl view.
		screen.findViewById(R.id.textTitle).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textUrl).getVisibility());
	}

	@Test
	public void aLostSessionGetsNoStatistics() throws Exception {
		documentStatistView screen = open();
		// A request with a session the server does not know gets the bare text IsLost instead of a
		// page.
		assertEquals("IsLost", PageFetch.body(server, loaded(screen), "unknown"));
	}
}
