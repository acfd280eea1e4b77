/*
 * Checks the meeting page end to end against an in-process server that is started fresh and signed
 * in before each test and stopped after it. A test opens the page with a meeting id and detail
 * URL, then waits for the loading layout to go away. It then reads every text under the details
 * container in on-screen order and checks both the stored state on the server and the activity the
 * page starts. The static helpers open, texts and withText are also used by MeetingVoteTest to
 * reach the vote screens from this page.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import org.robolectric.shadows.ShadowLooper;

/** A meeting's page: its details in rows, its attachment and its vote buttons. */
@RunWith(RobolectricTestRunner.class)
public class MeetingView2Test {
	/**
	 * A new server for each test, so read marks and other writes from one test never reach the
	 * next.
	 */
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Starts the page on the given meeting and blocks until its loading layout is gone, failing if
	 * it stays visible. The meeting id goes in twice: once as its own extra and once inside the
	 * detail URL's query.
	 */
	static meetingview2 open(String meetingId) throws Exception {
		Intent intent = new Intent().putExtra("meeting_id", meetingId)
				.putExtra("detail_url", "/mobile/meeting/detail?q_id=" + meetingId);
		meetingview2 screen = Robolectric.buildActivity(meetingview2.class, intent).setup().get();
		// This polls at most 100 times with 50 ms sleeps, about 5 seconds. Idling the main looper
		// runs whatever the background load has posted back to the UI thread, so without it the
		// layout would never hide.
		for (int i = 0; i < 100 && screen.findViewById(R.id.loadingLayout).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(View.GONE, screen.findViewById(R.id.loadingLayout).getVisibility());
		return screen;
	}

	/** Every TextView (and Button) under the view, in order. */
	static List<TextView> texts(View view) {
		List<TextView> found = new ArrayList<TextView>();
		if (view instanceof TextView) {
			found.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(texts(group.getChildAt(i)));
			}
		}
		return found;
	}

	/**
	 * Returns the first exact match in texts order, so when two views share a text, the earlier
	 * one wins. A missing text fails the test with the text named.
	 */
	static TextView withText(View root, String text) {
		for (TextView view : texts(root)) {
			if (view.getText().toString().equals(text)) {
				return view;
			}
		}
		throw new AssertionError("no view shows " + text);
	}

	@Test
	public void showsTheMeetingOnceAndDownloadsItsAttachment() throws Exception {
		meetingview2 screen = open("1");
		List<String> shown = new ArrayList<String>();
		for (TextView view : texts(screen.findViewById(R.id.linearLayout1))) {
			shown.add(view.getText().toString());
		}
		// Only the first four texts are fixed in order: the name label and value, then the theme
		// label and value. The rest are only required to be present somewhere.
		assertEquals(shown.subList(0, 4), List.of("会议名称：", "八月工作例会", "会议主题：", "部署八月重点工作"));
		assertTrue(shown.containsAll(List.of("会议地点：", "三楼第一会议室", "食宿安排：", "会后在职工食堂用午餐",
				"附件：", "会议纪要.txt", "会议表决：", "八月工作计划", "团建地点")));
		// A single name label shows that the detail rows were added once and not again by a second
		// load.
		assertEquals(1, Collections.frequency(shown, "会议名称："));
		assertEquals("扫码签到", ((TextView) screen.findViewById(R.id.signin_button)).getText().toString());
		// The viewer's uid is stored as the string "2", so the check looks for it quoted inside
		// the JSON array.
		assertTrue(server.store().find("meetings", "q_id", 1).getJSONArray("read_by").toString().contains("\"2\""));

		withText(screen.findViewById(R.id.linearLayout1), "会议纪要.txt").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The attachment's tap opens a choice dialog. Item 0 is the choice expected to start the
		// download screen with the full URL and the file name.
		shadowOf(dialog).clickOnItem(0);
		Intent download = shadowOf(screen).getNextStartedActivity();
		assertEquals(downloadprogress.class.getName(), download.getComponent().getClassName());
		assertEquals(server.baseUrl() + server.downloadPath(1), download.getStringExtra("url"));
		assertEquals("会议纪要.txt", download.getStringExtra("filename"));
	}

	@Test
	public void aLostSessionShowsNoRowsAndReadsNothing() throws Exception {
		// A session value the server does not accept, written before the page starts, so its
		// detail request fails.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		meetingview2 screen = open("1");
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.linearLayout1)).getChildCount());
		// An empty read_by shows that a failed load marks nothing as read.
		assertEquals("[]", server.store().find("meetings", "q_id", 1).getJSONArray("read_by").toString());
	}
}
