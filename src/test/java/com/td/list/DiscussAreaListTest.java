/*
 * Walks the discussion screens against the local test server. The area list opens an area, the
 * area's post list opens a post, and the intent each tap produces is reused to build the next
 * screen, so the extras flow down as in the app. One test writes a new post through the send
 * screen and hands its result back to the post list. That list then refreshes and reports one new
 * post with a custom toast. pull simulates a pull-to-refresh drag and is shared with other list
 * tests.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.PullToRefreshListView;
import com.td.view.SendCardActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Discussion area: the areas, an area's posts, and a post opening its page. */
@RunWith(RobolectricTestRunner.class)
public class DiscussAreaListTest extends ListScreenCase {

	@Test
	public void anAreaShowsItsPostsAndOpensOne() throws Exception {
		DiscussAreaList screen = open(DiscussAreaList.class, new Intent().putExtra("title", "讨论区"));
		assertEquals(List.of("工作交流", "生活杂谈", "意见建议"), column(screen, R.id.discuss_name_tv));
		// The intent from tapping the first area is used as is to open the post list, so that list
		// gets the same area extras the app would pass.
		Intent posts = tap(screen, 0);
		assertEquals(DiscussCardList.class.getName(), screenOf(posts));

		DiscussCardList cards = open(DiscussCardList.class, posts);
		assertEquals(List.of("新办公区照片", "会议室预约的建议", "新办公系统使用心得"), column(cards, R.id.from_nameText));
		Intent card = tap(cards, 0);
		assertEquals("com.td.view.CardDetailActivity", screenOf(card));
		// The post URL is a relative path with the post id, not a full address.
		assertEquals("/mobile/discuss/card?q_id=3", card.getStringExtra("url"));
	}

	@Test
	public void aNewPostShowsOnTopOfTheAreaWithTheNewCardsToast() throws Exception {
		// Opens the areas, taps the first, and opens the post list from that intent, all in one
		// expression.
		DiscussCardList cards = open(DiscussCardList.class,
				tap(open(DiscussAreaList.class, new Intent().putExtra("title", "讨论区")), 0));
		cards.findViewById(R.id.new_card_btn).performClick();
		Intent write = shadowOf(cards).getNextStartedActivity();
		// The send screen is built from the very intent the post list started, so it posts into
		// the same area.
		SendCardActivity send = Robolectric.buildActivity(SendCardActivity.class, write).setup().get();
		((EditText) send.findViewById(R.id.subject_et)).setText("读书会报名");
		((EditText) send.findViewById(R.id.content_et)).setText("每月一次，欢迎参加。");
		send.findViewById(R.id.send_btn).performClick();
		waitFor(send::isFinishing);

		// the list's refresh runs on a worker thread, as on a phone
		ShadowPausedAsyncTask.reset();
		// Delivers the send screen's result code back to the post list as the result for the
		// intent it started, which triggers the list's refresh.
		shadowOf(cards).receiveResult(write, shadowOf(send).getResultCode(), null);
		// Waits for a toast that has a custom view; plain text toasts have none.
		waitFor(() -> ShadowToast.getLatestToast().getView() != null);
		// The toast reads the number of new posts, here 1, followed by the item_new_cards string.
		assertEquals("1" + cards.getString(R.string.item_new_cards),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());
		// After the refresh the new post is first, ahead of the three existing ones.
		assertEquals(List.of("读书会报名", "新办公区照片", "会议室预约的建议", "新办公系统使用心得"),
				column(cards, R.id.from_nameText));
	}

	@Test
	public void pullingAnAreaWithoutPostsKeepsShowingNoData() throws Exception {
		DiscussCardList cards = Robolectric.buildActivity(DiscussCardList.class,
				tap(open(DiscussAreaList.class, new Intent().putExtra("title", "讨论区")), 2)).setup().get();
		waitFor(() -> cards.findViewById(R.id.nodata_layout).isShown());
		pull((PullToRefreshListView) cards.findViewById(R.id.discuss_detail_lv));
		ShadowLooper.idleMainLooper();
		assertTrue(cards.findViewById(R.id.nodata_layout).isShown());
	}

	/** Drags the list down far enough and lets go, as a user pulls to refresh. */
	static void pull(View list) {
		// All four events share the timestamp t and x 10. The finger goes down at y 0, moves to 50
		// and then 400, and lifts at 400.
		long t = SystemClock.uptimeMillis();
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 50 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 10, step[1], 0));
		}
	}
}
