/*
 * Opens the diary entry screen (diaryview) with a q_id against a local OaServer signed in as
 * zhangsan. It checks the header texts, the edit button, the content WebView and the attachments
 * WebView. For the user's own entry, one attachment is followed through DiaryPages: its link goes
 * to the attachments WebView's download listener, the first dialog item is chosen, the download
 * screen is run, and the file handed to another app is read back. Entries shared with the user,
 * entries not shared and a lost session decide what is visible.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A diary entry as diaryview reads it (url_diary_read), with its attachments (/mobile/attach.php). */
@RunWith(RobolectricTestRunner.class)
public class DiaryViewTest {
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

	/**
	 * Runs the whole lifecycle; the tests read the views right after setup() returns, with no
	 * wait.
	 */
	private static diaryview open(String qid) {
		return Robolectric.buildActivity(diaryview.class, new Intent().putExtra("q_id", qid)).setup().get();
	}

	private static String text(diaryview screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void readsMyEntryAndOpensItsAttachment() throws Exception {
		diaryview screen = open("1");

		assertEquals("张三2024-09-23工作日志", text(screen, R.id.subjectText));
		assertEquals("工作日志", text(screen, R.id.dia_typeText));
		assertEquals("2024-09-23", text(screen, R.id.dia_dateText));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.editButton).getVisibility());
		WebView content = (WebView) screen.findViewById(R.id.webView1);
		// The body text is given to loadDataWithBaseURL rather than loaded by url, so the shadow's
		// last data is what gets compared.
		assertEquals("整理本周工作计划，完成行政部九月考勤汇总。", shadowOf(content).getLastLoadDataWithBaseURL().data);

		WebView attachments = (WebView) screen.findViewById(R.id.attachwebView);
		assertEquals(View.VISIBLE, attachments.getVisibility());
		String page = shadowOf(attachments).getLastLoadDataWithBaseURL().data;
		// link finds the href shown for weekly-plan.txt in the attachments page; click puts the
		// server address in front and passes the server's own headers to the listener.
		String url = DiaryPages.click(attachments, server, session, DiaryPages.link(page, "weekly-plan.txt"));
		// Item 0 of the dialog raised by the listener starts the download screen that
		// DiaryPages.download then runs.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		DiaryPages.download(screen, url);
		assertEquals("周一：考勤汇总\n周二：会议室排期\n", DiaryPages.opened(screen));
	}

	@Test
	public void readsAnEntrySharedWithMeWithoutEditing() {
		diaryview screen = open("3");

		assertEquals("李四2024-09-24工作日志", text(screen, R.id.subjectText));
		// Entry 3 belongs to another user and is shared with zhangsan: it is readable, but the
		// edit button stays hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.editButton).getVisibility());
		assertTrue(shadowOf((WebView) screen.findViewById(R.id.attachwebView)).getLastLoadDataWithBaseURL().data
				.contains(">bugfix-notes.txt<"));
	}

	@Test
	public void anEntryNotSharedWithMeShowsNothing() {
		diaryview screen = open("4");

		// An entry not shared with the user loads nothing: the subject is empty, the edit button
		// is hidden and the attachments view is hidden.
		assertEquals("", text(screen, R.id.subjectText));
		assertEquals(View.GONE, screen.findViewById(R.id.editButton).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.attachwebView).getVisibility());
	}

	@Test
	public void aLostSessionShowsNothing() {
		// An unknown Psession written before the screen is built makes the entry request fail,
		// leaving the same empty state.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		diaryview screen = open("1");

		assertEquals("", text(screen, R.id.subjectText));
		assertEquals(View.GONE, screen.findViewById(R.id.attachwebView).getVisibility());
	}
}
