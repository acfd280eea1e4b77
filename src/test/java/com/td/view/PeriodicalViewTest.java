/*
 * Tests drive the periodical issue screen against a local OA server that is started fresh for each
 * test and signed into before it runs. Each test walks the periodical list to the ninth issue's
 * row and builds the screen from that row's title and url. It then triggers the download helpers.
 * Success paths check the started intent, either the in-app reader or a generic view intent, and
 * the bytes of the downloaded file. Failure paths check the alert text and that the screen stays
 * open. The server and session fields are set in start before every test, and the server is
 * stopped in stop afterwards.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.android.spiritxinxian.R;
import com.td.lib.HttpRequest;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A periodical's issue (PeriodicalView as PeriodicalSecList opens it): downloaded through
 * download_for_signature and opened for reading in OpenFileActivity, or in another app.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodicalViewTest {
	/**
	 * A new server is started for each test, and session holds the token returned by sign-in. The
	 * token is sent with every list request and is later expected back as the reader's Psession
	 * extra.
	 */
	private OaServer server;
	private String session;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server choose a free port, so every address must be built from
		// server.baseUrl() rather than written out.
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The row titled title of a periodical list (the lists post loadList as PeriodicalList does). */
	private JSONObject row(String path, String title) throws Exception {
		// The list reply is parsed as a JSON array. A reply that is not an array, such as the
		// quoted NODATA in the last test, makes the JSONArray constructor throw, so only lists
		// that have rows can be searched here.
		JSONArray rows = new JSONArray(new HttpRequest().getDataList(server.baseUrl() + path, session, "periodical", "2"));
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("title").equals(title)) {
				return rows.getJSONObject(i);
			}
		}
		// Putting the whole list in the failure message shows which titles the server actually
		// returned.
		throw new AssertionError("no " + title + " in " + rows);
	}

	private PeriodicalView open(JSONObject issue) throws Exception {
		// These two extras are what the list screen passes. The url stays relative, exactly as the
		// row gives it.
		Intent intent = new Intent().putExtra("title", issue.getString("title")).putExtra("detail_url", issue.getString("url"));
		return Robolectric.buildActivity(PeriodicalView.class, intent).setup().get();
	}

	/** The next activity the screen started whose class or action is wanted (skipping the others). */
	private static Intent next(PeriodicalView screen, String wanted) {
		Intent intent;
		// getNextStartedActivity removes each intent from the recorded queue as it returns it.
		// Intents skipped here are consumed, so a later call only sees intents started after the
		// match.
		while ((intent = shadowOf(screen).getNextStartedActivity()) != null) {
			if (wanted.equals(intent.getAction())
					|| intent.getComponent() != null && wanted.equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError("nothing started: " + wanted);
	}

	private PeriodicalView openNinthIssue() throws Exception {
		JSONObject periodical = row(server.path("url_periodical"), "内部通讯");
		// Asserting both urls pins the seed data, so a change in fixture ids fails here rather
		// than deep inside the download.
		assertEquals("/mobile/periodical/issues/id/1", periodical.getString("url"));
		JSONObject issue = row(periodical.getString("url"), "2024年第9期");
		assertEquals("/mobile/periodical/file/id/2", issue.getString("url"));
		return open(issue);
	}

	@Test
	public void downloadsAnIssueAndOpensItForReading() throws Exception {
		PeriodicalView screen = openNinthIssue();
		// Once the download is fed to the screen, the screen finishing is the sign that it handed
		// the file off to the reader.
		DocumentPages.download(screen, server.baseUrl() + "/mobile/periodical/file/id/2");
		assertTrue(screen.isFinishing());
		Intent opened = next(screen, OpenFileActivity.class.getName());
		// For an issue, the reader receives notEditAip as its upload_url and the signed-in session
		// as Psession.
		assertEquals("notEditAip", opened.getStringExtra("upload_url"));
		assertEquals(session, opened.getStringExtra("Psession"));
		// The file at filePath holds the server's issue body, which is read back as UTF-8 and
		// compared whole.
		assertEquals("内部通讯 2024年第9期",
				new String(Files.readAllBytes(new File(opened.getStringExtra("filePath")).toPath()), StandardCharsets.UTF_8));

		OpenFileActivity reader = Robolectric.buildActivity(OpenFileActivity.class, opened).setup().get();
		// Idling the main looper runs work posted during the reader's setup, so the visibility
		// checks see its final state.
		ShadowLooper.idleMainLooper();
		// With this upload_url, the baocun and shouxie views are hidden and shangye stays visible.
		assertEquals(View.GONE, reader.findViewById(R.id.baocun).getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.shouxie).getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.shangye).getVisibility());
	}

	@Test
	public void opensAnIssueInAnotherApp() throws Exception {
		PeriodicalView screen = openNinthIssue();
		// This takes the activity that the screen started for a result while it was opening,
		// before the download is triggered.
		shadowOf(screen).getNextStartedActivityForResult();
		String url = server.baseUrl() + "/mobile/periodical/file/id/2";
		// downloadfile is given the local name, which ends in .aip. Attachments.download then
		// completes the transfer for that url.
		screen.downloadfile(url, "内部通讯2024年第9期.aip");
		Attachments.download(screen, url);
		Intent opened = next(screen, Intent.ACTION_VIEW);
		assertEquals("*/*", opened.getType());
		assertEquals("内部通讯 2024年第9期",
				new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void anIssueThatIsGoneIsReported() throws Exception {
		PeriodicalView screen = openNinthIssue();
		// The issue row is removed after the screen has opened, so only the download itself meets
		// the missing file.
		server.store().remove("periodical_issues", "id", 2);
		DocumentPages.download(screen, server.baseUrl() + "/mobile/periodical/file/id/2");
		// On a failed read the screen shows this alert message. It does not finish, so no reader
		// is started.
		assertEquals("文件读取失败，请联系系统管理员!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aPeriodicalWithoutIssuesAndALostSessionGetNoList() throws Exception {
		// A periodical with no issues answers with the JSON string NODATA, quotes included. An
		// unknown session gets the bare text IsLost. Neither reply is an array, so neither is
		// parsed.
		assertEquals("\"NODATA\"", new HttpRequest().getDataList(server.baseUrl() + row(server.path("url_periodical"), "党建园地")
				.getString("url"), session, "periodical", "2"));
		assertEquals("IsLost", new HttpRequest().getDataList(server.baseUrl() + server.path("url_periodical"), "unknown",
				"periodical", "2"));
	}
}
