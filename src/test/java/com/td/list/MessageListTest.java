/*
 * Tests the messages tab against the seeded server: the conversation list and the chat it opens,
 * paging with the more row also after a refresh, and the return to login once the session has
 * ended on the server. The screen is built directly and its load is awaited through the loading
 * view. Its list sits inside a pull-to-refresh wrapper, which the tests unwrap to read rows.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.PullToRefreshListView;
import com.td.view.messageview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The messages tab (messagelist): the conversations, each opening its chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest extends ListScreenCase {

	@Test
	public void theConversationsShowAndOpenTheirChat() throws Exception {
		messagelist screen = Robolectric.buildActivity(messagelist.class).setup().get();
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		// Rows are read from the list inside the wrapper, since the wrapper itself is not a list.
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.messagelist)).getRefreshableView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.q_nameText)).getText().toString());
		}
		assertEquals(List.of("李四", "王五"), names);
		int i = names.indexOf("王五");
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(messageview.class.getName(), chat.getComponent().getClassName());
		assertEquals("4", chat.getStringExtra("q_id"));
		assertEquals("王五", chat.getStringExtra("q_name"));
	}

	@Test
	public void eachMoreLoadsTheNextConversationsAlsoAfterARefresh() throws Exception {
		// Forty extra users, each with one read message to uid 2, give enough conversations to
		// need several pages.
		for (int i = 1; i <= 40; i++) {
			server.store().add("users", new JSONObject().put("uid", 1000 + i).put("user_id", "user" + i).put("user_name", "用户" + i));
			server.store().add("chat_messages", new JSONObject().put("id", 1000 + i).put("kind", "user").put("from_uid", 1000 + i)
					.put("to_uid", 2).put("content", "你好").put("cate", "text").put("send_time", "2024-05-07 10:00:00")
					.put("timestamp", 1715000000000L + i).put("read", 1));
		}
		messagelist screen = Robolectric.buildActivity(messagelist.class).setup().get();
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.messagelist)).getRefreshableView();
		for (int more = 1; more <= 3; more++) {
			if (more == 3) {
				// The third more follows a pull, to check that a refresh neither resets nor
				// repeats the paging.
				pull(screen, R.id.messagelist);
			}
			int shown = list.getAdapter().getCount();
			// The last row is the more row, and clicking its layout asks for the next page.
			list.getAdapter().getView(shown - 1, null, list).findViewById(R.id.relativeLayout2).performClick();
			// The two-second idle runs delayed main-thread work the click schedules, before the
			// wait for new rows.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			waitFor(() -> list.getAdapter().getCount() > shown);
			Set<String> names = new HashSet<String>();
			// The more row is left out, and every name above it must be unique, so no page was
			// loaded twice.
			for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
				assertTrue(names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.q_nameText)).getText().toString()));
			}
		}
	}

	@Test
	public void aSessionEndedElsewhereGoesBackToLoginWithTheNote() throws Exception {
		// Ending the stored session on the server makes the screen's first request find a lost
		// session.
		server.endSession(RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getString("Psession", ""));
		messagelist screen = Robolectric.buildActivity(messagelist.class).setup().get();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(login.class.getName(), back.getComponent().getClassName());
		assertEquals("isLost", back.getStringExtra("RELOGIN"));
		// Starting login with that intent shows the relogin toast.
		Robolectric.buildActivity(login.class, back).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("您已掉线，请重新登录", ShadowToast.getTextOfLatestToast());
	}
}
