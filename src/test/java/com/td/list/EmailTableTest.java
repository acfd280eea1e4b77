/*
 * Drives the email folder screen and its inbox, outbox and drafts lists against a local oa-server
 * store seeded with mails, using the base class to open screens, read row columns and tap rows.
 * Several tests add records straight into the server's store after a screen is open, to check that
 * deletes and refreshes act on the intended record. Where a background task's timing matters, a
 * test swaps the base class's run-at-once executor for one that queues tasks in a list, then runs
 * the queue and idles the main looper by hand.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.view.emailDraftboxview;
import com.td.view.emailview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Email: the folders with their counts, the inbox, outbox and drafts lists, each opening a mail. */
@RunWith(RobolectricTestRunner.class)
public class EmailTableTest extends ListScreenCase {

	/** Long-presses the second row, chooses delete in its menu and confirms it. */
	private static void deleteTheSecondRowByLongPress(Activity screen) {
		// Position 1 is an adapter position, so any header rows count toward it; it is passed as
		// both position and id.
		ListView list = list(screen);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
		// The menu is whichever dialog was shown last, and its cell 1 is delete, as
		// EmailItemMenuDialogTest checks.
		GridView menu = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		// Idling lets the confirmation alert appear before its positive button is clicked.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Saves a new draft, 月报, on the server, as if written on another device. */
	private void saveTheMonthlyReportDraft() throws Exception {
		// Only the server store gets this draft; an open screen shows it only after it reloads.
		server.store().add("email_bodies", new JSONObject().put("id", 20).put("from", "2").put("to", "").put("cc", "")
				.put("webmail", "").put("subject", "月报").put("content", "").put("send_time", "2024-10-13 09:00")
				.put("important", "0").put("attachments", new JSONArray()).put("draft", "1").put("sender_deleted", "0"));
	}

	@Test
	public void theFoldersOpenTheirLists() throws Exception {
		emailTable screen = open(emailTable.class, new Intent().putExtra("title", "电子邮件"));
		assertEquals(List.of("收件箱", "发件箱", "草稿箱"), column(screen, R.id.tv));
		assertEquals(List.of("(2)", "(2)", "(0)"), column(screen, R.id.num));
		assertEquals(emaillist.class.getName(), screenOf(tap(screen, 0)));
		assertEquals(emailOutbox.class.getName(), screenOf(tap(screen, 1)));
	}

	@Test
	public void inboxOpensAMail() throws Exception {
		emaillist screen = open(emaillist.class, new Intent());
		assertEquals(List.of("项目进度汇报", "本周工作安排", "系统维护通知"), column(screen, R.id.subjectText));
		Intent next = tap(screen, 0);
		assertEquals("com.td.view.emailview", screenOf(next));
		assertEquals("6", next.getStringExtra("q_id"));
		assertEquals("王五", next.getStringExtra("from_name"));
	}

	/** A mail that arrives while the long-press menu is open doesn't shift which mail gets deleted. */
	@Test
	public void deletingALongPressedMailDeletesThatMail() throws Exception {
		emaillist screen = open(emaillist.class, new Intent());
		// Added after the inbox loaded, so the server holds a mail the screen doesn't show; the
		// delete must still hit q_id 4, the row that was pressed.
		server.store().add("email_bodies", new JSONObject().put("id", 8).put("from", "3").put("to", "2").put("cc", "")
				.put("webmail", "").put("subject", "新到的邮件").put("content", "刚发来的。").put("send_time", "2024-10-12 09:00")
				.put("important", "0").put("attachments", new JSONArray()).put("draft", "0").put("sender_deleted", "0"));
		server.store().add("email_inbox", new JSONObject().put("q_id", 9).put("body_id", 8).put("uid", "2")
				.put("read_flag", "0").put("replied", "0"));
		deleteTheSecondRowByLongPress(screen);
		// The delete runs in the background, so the store is polled until q_id 4 is gone, and then
		// both other mails must still be there.
		waitFor(() -> server.store().find("email_inbox", "q_id", 4) == null);

		assertNotNull(server.store().find("email_inbox", "q_id", 6));
		assertNotNull(server.store().find("email_inbox", "q_id", 9));
	}

	@Test
	public void deletingALongPressedDraftDeletesThatDraft() throws Exception {
		emailDraftbox screen = open(emailDraftbox.class, new Intent());
		saveTheMonthlyReportDraft();
		deleteTheSecondRowByLongPress(screen);
		waitFor(() -> server.store().find("email_bodies", "id", 6) == null);

		// After the delete the list reloads and shows the draft saved on the server while the menu
		// was open, ahead of the one left.
		assertEquals(List.of("月报", "周报（未完成）"), column(screen, R.id.subjectText));
	}

	@Test
	public void aMailReadPastTheLoadedPageIsMarkedOnceItsPageHasComeInTheBackground() throws Exception {
		// With q_id 3 unread and eight more rows added, the inbox holds more than the ten rows
		// loaded at open, so position 10 in the read list lies past that page.
		server.store().find("email_inbox", "q_id", 3).put("read_flag", "0");
		for (int id = 101; id <= 108; id++) {
			server.store().add("email_inbox", new JSONObject().put("q_id", id).put("body_id", 3).put("uid", "2")
					.put("read_flag", "1").put("replied", "0"));
		}
		emaillist screen = open(emaillist.class, new Intent());
		Intent next = tap(screen, 9);
		List<Runnable> later = new ArrayList<Runnable>();
		// From here tasks are queued, not run, so the result below is handled while the next page
		// is still pending.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		shadowOf(screen).receiveResult(next, emailview.ISREAD_RESULT_CODE,
				new Intent().putIntegerArrayListExtra("readPositionList", new ArrayList<Integer>(List.of(9, 10))));
		// Still ten rows, because the page holding position 10 has not arrived.
		assertEquals(10, column(screen, R.id.subjectText).size());
		// Running the queued load and idling delivers that page; its row at position 10 must then
		// show as read, though it was marked before it loaded.
		later.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		ListView list = list(screen);
		// Header views take adapter positions, so the eleventh mail row is at the header count
		// plus 10.
		View last = list.getAdapter().getView(list.getHeaderViewsCount() + 10, null, list);
		assertNotEquals(View.VISIBLE, last.findViewById(R.id.unread_flag).getVisibility());
	}

	@Test
	public void outboxOpensASentMail() throws Exception {
		emailOutbox screen = open(emailOutbox.class, new Intent());
		assertEquals(List.of("月报已提交", "关于下周会议的安排"), column(screen, R.id.subjectText));
		Intent next = tap(screen, 1);
		assertEquals("com.td.view.emailOutboxview", screenOf(next));
		assertEquals("李四,王五", next.getStringExtra("to_name"));
	}

	@Test
	public void aPullOnAnEmptyDraftBoxKeepsTheNoDataView() throws Exception {
		for (JSONObject body : server.store().all("email_bodies")) {
			body.put("draft", "0");
		}
		// Built directly rather than with open, since open waits for a list with rows and an empty
		// drafts box never shows one.
		emailDraftbox screen = Robolectric.buildActivity(emailDraftbox.class).setup().get();
		ShadowLooper.idleMainLooper();
		pull(screen, R.id.emaillist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}

	@Test
	public void aPullOnTheDraftBoxCountsANewDraftOnceItHasCome() throws Exception {
		emailDraftbox screen = open(emailDraftbox.class, new Intent());
		saveTheMonthlyReportDraft();
		List<Runnable> later = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		// With tasks queued, the pull only starts the refresh; the saved draft arrives when the
		// queue runs.
		pull(screen, R.id.emaillist);
		later.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		assertEquals("1" + screen.getString(R.string.item_newemail),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());
		assertEquals("月报", column(screen, R.id.subjectText).get(0));
	}

	@Test
	public void theDraftsFolderOpensADraftThatDeletes() throws Exception {
		// Opening the drafts screen with the intent the folder screen fired checks that the folder
		// passes what the drafts list needs.
		Intent folder = tap(open(emailTable.class, new Intent().putExtra("title", "电子邮件")), 2);
		emailDraftbox screen = open(emailDraftbox.class, folder);
		assertEquals(List.of("周报（未完成）", "请假申请"), column(screen, R.id.subjectText));
		Intent next = tap(screen, 1);
		assertEquals(emailDraftboxview.class.getName(), screenOf(next));
		assertEquals("6", next.getStringExtra("q_id"));

		emailDraftboxview draft = Robolectric.buildActivity(emailDraftboxview.class, next).setup().get();
		draft.findViewById(R.id.img_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(draft::isFinishing);
		// The draft screen's result is handed back to the list by hand, since the two test
		// activities are not linked; the list then drops the deleted draft.
		shadowOf(screen).receiveResult(next, shadowOf(draft).getResultCode(), shadowOf(draft).getResultIntent());
		assertEquals(List.of("周报（未完成）"), column(screen, R.id.subjectText));
		assertNull(server.store().find("email_bodies", "id", 6));
	}
}
