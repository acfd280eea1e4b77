/*
 * Tests the reminders tab (smslist) against the OA test server from ListScreenCase. The open
 * helper waits for the loading layout to be GONE. The tests read each row's content text and click
 * rows by position. Clicking a reminder opens the screen for its type, or shows a toast when no
 * screen exists for it. It also marks the reminder read on the server and drops the row. Further
 * tests cover a user with no reminders, whose screen reloads after a pause and resume, and a lost
 * session, which starts login.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import oaserver.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The reminders tab (smslist): the user's unread reminders, each opening its module. */
@RunWith(RobolectricTestRunner.class)
public class SmsListTest extends ListScreenCase {

	/**
	 * The rows are in the inner ListView of the PullToRefreshListView.
	 */
	private static ListView list(smslist screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.smslistview)).getRefreshableView();
	}

	/**
	 * The screen counts as open once its loading layout is GONE.
	 */
	private static smslist open() throws Exception {
		smslist screen = Robolectric.buildActivity(smslist.class).setup().get();
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		return screen;
	}

	/**
	 * Collects each row's content text through the adapter. If no adapter is set yet, the result
	 * is empty.
	 */
	private static List<String> subjects(smslist screen) {
		ListView list = list(screen);
		List<String> subjects = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			subjects.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.content)).getText().toString());
		}
		return subjects;
	}

	private static void click(smslist screen, int i) {
		ListView list = list(screen);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void theRemindersOpenTheirModulesAndAreRead() throws Exception {
		smslist screen = open();
		assertEquals(List.of("请到OA上办理：固定资产盘点", "李四给您发来消息：周报已发送", "王五给您发来消息：下午开会吗？",
				"您有新的邮件：项目周报", "请查看公告通知：五一假期安排"), subjects(screen));

		// Row 4 is the notice reminder. It opens notifylist, and the wait covers the server
		// marking reminder 1 read. The row then drops out, leaving four.
		click(screen, 4);
		assertEquals(notifylist.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> server.store().find("reminders", "id", 1).optInt("read") == 1);
		assertEquals(4, subjects(screen).size());

		// After the drop, row 3 is the mail reminder, which opens emaillist.
		click(screen, 3);
		assertEquals(emaillist.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// a type the app has no screen for
		click(screen, 0);
		assertEquals("请到OA上办理", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		// Only the two message reminders are left. The mail and OA rows were dropped when clicked.
		assertEquals(List.of("李四给您发来消息：周报已发送", "王五给您发来消息：下午开会吗？"), subjects(screen));
	}

	@Test
	public void noRemindersShowsNoDataUntilOneComes() throws Exception {
		// Signs in as wangwu, who has no reminders.
		SignIn.as(server, "wangwu", "123456");
		ActivityController<smslist> controller = Robolectric.buildActivity(smslist.class).setup();
		smslist screen = controller.get();
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());

		// A new unread reminder addressed to user 4, assumed to be wangwu.
		server.store().add("reminders", new JSONObject().put("id", 8).put("to_uid", 4).put("from_user", "张三")
				.put("subject", "张三给您发来消息：在吗").put("sms_type", "message").put("detail_url", "/mobile/message/list")
				.put("send_time", "2024-05-06 12:00").put("read", 0));
		// Pausing and resuming the activity makes the screen reload. The list becomes visible and
		// the no-data view is hidden.
		controller.pause().resume();
		waitFor(() -> list(screen).isShown());
		assertEquals(View.GONE, screen.findViewById(R.id.nodata_layout).getVisibility());
		assertEquals(List.of("张三给您发来消息：在吗"), subjects(screen));
	}

	@Test
	public void aLostSessionGoesBackToLogin() throws Exception {
		// The session is lost before opening. The screen is then expected to start login with
		// RELOGIN set to isLost.
		lose();
		smslist screen = open();
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(login.class.getName(), back.getComponent().getClassName());
		assertEquals("isLost", back.getStringExtra("RELOGIN"));
	}
}
