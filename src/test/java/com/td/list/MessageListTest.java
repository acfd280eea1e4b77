package com.td.list;

import static org.junit.Assert.assertEquals;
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
import java.util.List;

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
	public void aSessionEndedElsewhereGoesBackToLoginWithTheNote() throws Exception {
		server.endSession(RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getString("Psession", ""));
		messagelist screen = Robolectric.buildActivity(messagelist.class).setup().get();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(login.class.getName(), back.getComponent().getClassName());
		assertEquals("isLost", back.getStringExtra("RELOGIN"));
		Robolectric.buildActivity(login.class, back).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("您已掉线，请重新登录", ShadowToast.getTextOfLatestToast());
	}
}
