/*
 * Checks voting in two screens against a server that is started and signed in before each test.
 * The first screen allows one choice per vote, while the second takes several checked items. Each
 * test opens a vote screen, either from the meeting page or straight from a vote URL. It waits for
 * loading and lays out the list so that its rows exist as child views, then clicks radio buttons
 * or checkboxes in rows found by title. After submitting, a test waits for the toast, checks each
 * item's result counter and the voters list in the store, and then waits for the screen to reload
 * into its voted state.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.spiritxinxian.R;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Voting from a meeting's page: meetingVote (the page's vote button) and meetingVote2 (a vote's own button). */
@RunWith(RobolectricTestRunner.class)
public class MeetingVoteTest {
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
	 * Builds the vote screen of the given type from the intent, then runs waitLoaded so the rows
	 * can be queried right away.
	 */
	private static <T extends Activity> T openVote(Class<T> type, Intent intent) throws Exception {
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		waitLoaded(screen);
		return screen;
	}

	private static void waitLoaded(Activity screen) throws Exception {
		// Waits at most about 5 seconds, with 100 tries of 50 ms each, for the loading layout to
		// go away.
		for (int i = 0; i < 100 && screen.findViewById(R.id.loadingLayout).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(View.GONE, screen.findViewById(R.id.loadingLayout).getVisibility());
		ListView list = (ListView) screen.findViewById(R.id.voteList);
		// A ListView creates child views only in layout. Measuring at exactly 480 by 1600 and
		// laying out at that size makes the rows that fit into children that row() can find.
		// Without this, getChildCount is 0.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
	}

	/** Waits for the reload after a ballot: the button then says the user has voted. */
	private static void waitVoted(Activity screen) throws Exception {
		TextView button = (TextView) screen.findViewById(R.id.ensure_button);
		// The button text changes to the voted label only after the post-ballot reload. The loop
		// then also waits for loading and re-lays out the list, so the refreshed counts are
		// visible as children.
		for (int i = 0; i < 100 && !button.getText().toString().equals("您已投票"); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("您已投票", button.getText().toString());
		waitLoaded(screen);
	}

	/** Waits for the answer to a ballot sent in the background: the screen then shows a toast. */
	private static void waitBallot() throws Exception {
		// Unlike the other waits, this one asserts nothing when it times out, so the caller's
		// check of the toast text reports the failure.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The shown row whose item title is title. */
	private static View row(Activity screen, String title) {
		// Only the laid-out children are searched, so a row outside the 1600-pixel layout is never
		// found. Children without a title text, such as a header, are skipped by the null check.
		ListView list = (ListView) screen.findViewById(R.id.voteList);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.titleText);
			if (text != null && text.getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the stored item with the given q_id from the vote with the given q_id, failing if the
	 * item is missing.
	 */
	private JSONObject item(int voteId, int itemId) throws Exception {
		JSONArray items = server.store().find("meeting_votes", "q_id", voteId).getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getInt("q_id") == itemId) {
				return items.getJSONObject(i);
			}
		}
		throw new AssertionError("no item " + itemId);
	}

	@Test
	public void votesOnTheMeetingsVoteFromItsPage() throws Exception {
		meetingview2 meeting = MeetingView2Test.open("1");
		meeting.findViewById(R.id.vote_button).performClick();
		Intent next = shadowOf(meeting).getNextStartedActivity();
		assertEquals(meetingVote.class.getName(), next.getComponent().getClassName());

		meetingVote screen = openVote(meetingVote.class, next);
		assertEquals("八月工作计划", text(screen.getWindow().getDecorView(), R.id.titleText));
		assertEquals(3, ((ListView) screen.findViewById(R.id.voteList)).getChildCount());
		// Choosing the second option after the first leaves only the second option chosen. The
		// single-choice screen sends that one: item 11 stays at 0, and item 12 becomes 1.
		row(screen, "同意").findViewById(R.id.radioButton).performClick();
		row(screen, "不同意").findViewById(R.id.radioButton).performClick();
		screen.findViewById(R.id.ensure_button).performClick();
		waitBallot();

		assertEquals("投票成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, item(1, 11).getInt("result"));
		assertEquals(1, item(1, 12).getInt("result"));
		// The voters list gains the user's uid as a string, once.
		assertEquals("[\"2\"]", server.store().find("meeting_votes", "q_id", 1).getJSONArray("voters").toString());
		waitVoted(screen);
		// After the reload, the chosen option counts 1 and its radio button is hidden, since the
		// user has already voted.
		assertEquals("1", text(row(screen, "不同意"), R.id.numText));
		assertEquals(View.GONE, row(screen, "不同意").findViewById(R.id.radioButton).getVisibility());
	}

	@Test
	public void aRadioChosenInALongVoteClearsTheOneChosenBefore() throws Exception {
		// Sixteen extra items, 14 to 29, are added to the stored vote before the screen loads,
		// which makes the list long.
		JSONArray items = server.store().find("meeting_votes", "q_id", 1).getJSONArray("items");
		for (int id = 14; id < 30; id++) {
			items.put(new JSONObject().put("q_id", id).put("item_name", "方案" + id).put("result", 0));
		}
		meetingVote screen = openVote(meetingVote.class, new Intent().putExtra("vote_url", "/mobile/meeting/vote?q_id=1"));
		row(screen, "同意").findViewById(R.id.radioButton).performClick();
		row(screen, "不同意").findViewById(R.id.radioButton).performClick();
		// Clicking a second radio button must uncheck the first, even in a long list that reuses
		// row views.
		assertFalse(((RadioButton) row(screen, "同意").findViewById(R.id.radioButton)).isChecked());
	}

	@Test
	public void votesSeveralItemsOfAVoteFromItsButton() throws Exception {
		meetingview2 meeting = MeetingView2Test.open("1");
		// Tapping the vote's own title on the meeting page starts the multi-choice screen, not the
		// single-choice one.
		MeetingView2Test.withText(meeting.findViewById(R.id.linearLayout1), "团建地点").performClick();
		Intent next = shadowOf(meeting).getNextStartedActivity();
		assertEquals(meetingVote2.class.getName(), next.getComponent().getClassName());

		meetingVote2 screen = openVote(meetingVote2.class, next);
		assertEquals("团建地点：可多选", ((TextView) MeetingView2Test.texts(
				((ListView) screen.findViewById(R.id.voteList)).getChildAt(0)).get(0)).getText().toString());
		row(screen, "郊野公园").findViewById(R.id.checkBox).performClick();
		row(screen, "温泉").findViewById(R.id.checkBox).performClick();
		screen.findViewById(R.id.ensure_button).performClick();
		waitBallot();

		assertEquals("投票成功!", ShadowToast.getTextOfLatestToast());
		// The two checked items, 21 and 23, each gain one vote, while the unchecked item 22 stays
		// at 0.
		assertEquals(1, item(2, 21).getInt("result"));
		assertEquals(0, item(2, 22).getInt("result"));
		assertEquals(1, item(2, 23).getInt("result"));
		waitVoted(screen);
	}

	@Test
	public void nothingChosenSendsNoBallot() throws Exception {
		meetingVote2 screen = openVote(meetingVote2.class, new Intent().putExtra("vote_url", "/mobile/meeting/votes?q_id=1"));
		screen.findViewById(R.id.ensure_button).performClick();

		// Submitting with nothing chosen only shows a prompt. The empty voters list shows that no
		// ballot reached the server.
		assertEquals("您还未选择投票", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", server.store().find("meeting_votes", "q_id", 1).getJSONArray("voters").toString());
	}
}
