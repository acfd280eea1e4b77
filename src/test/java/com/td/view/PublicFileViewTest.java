/*
 * Tests build the public file screen from q_id and sort_id extras and check that the url it loads
 * carries the session as parameter P along with the folder and content ids. Because the session
 * travels in the query string, pages are fetched with no session cookie. One test follows an
 * attachment link to a view intent and checks the file's text. The other checks that a personal
 * file, or a public file asked for under the wrong folder, gets the not-found page.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PublicFileViewTest {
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

	/** Opens file q_id of folder sortId as publicfilelist does. */
	private publicfileview open(String qid, String sortId) {
		Intent intent = new Intent().putExtra("q_id", qid).putExtra("sort_id", sortId);
		return Robolectric.buildActivity(publicfileview.class, intent).setup().get();
	}

	@Test
	public void readsAPublicFileAndOpensItsAttachment() throws Exception {
		publicfileview screen = open("5", "6");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		// The query order is P, SORT_ID, CONTENT_ID. With extras 5 and 6 this gives
		// SORT_ID=6&CONTENT_ID=5.
		assertEquals(server.baseUrl() + "/mobile/file/public?P=" + session + "&SORT_ID=6&CONTENT_ID=5", url);

		String page = PageFetch.body(server, url, null);
		assertTrue(page.contains("考勤管理办法"));
		assertTrue(page.contains("文件夹：规章制度"));
		assertTrue(page.contains("创建人：系统管理员"));

		// The regex captures the href of the anchor whose text is the attachment's file name.
		String link = Attachments.click(web, server, session, PageFetch.find(page, "href=\"([^\"]+)\">会议纪要.txt<"));
		Attachments.download(screen, link);
		// On this screen the download yields the view intent directly, with no choice dialog
		// before it.
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("会议纪要：本周工作安排已确定。\n",
				new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void onlyPublicFilesOfTheGivenFolderAreShown() throws Exception {
		// File 1 in folder 1 is not public, and file 5 is asked for under folder 7 instead of its
		// own folder 6. Both urls still load, but the server answers with not-found text.
		String personal = shadowOf((WebView) open("1", "1").findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(PageFetch.body(server, personal, null).contains("该内容不存在"));
		String otherFolder = shadowOf((WebView) open("5", "7").findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(PageFetch.body(server, otherFolder, null).contains("该内容不存在"));
	}
}
