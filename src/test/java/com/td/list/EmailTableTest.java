package com.td.list;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.android.spiritxinxian.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Email: the folders with their counts, the inbox, outbox and drafts lists, each opening a mail. */
@RunWith(RobolectricTestRunner.class)
public class EmailTableTest extends ListScreenCase {

	@Test
	public void theFoldersOpenTheirLists() throws Exception {
		emailTable screen = open(emailTable.class, new Intent().putExtra("title", "电子邮件"));
		assertEquals(List.of("收件箱", "发件箱"), column(screen, R.id.tv));
		assertEquals(List.of("(2)", "(2)"), column(screen, R.id.num));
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

	@Test
	public void outboxOpensASentMail() throws Exception {
		emailOutbox screen = open(emailOutbox.class, new Intent());
		assertEquals(List.of("月报已提交", "关于下周会议的安排"), column(screen, R.id.subjectText));
		Intent next = tap(screen, 1);
		assertEquals("com.td.view.emailOutboxview", screenOf(next));
		assertEquals("李四,王五", next.getStringExtra("to_name"));
	}

	@Test
	public void draftsOpenADraft() throws Exception {
		emailDraftbox screen = open(emailDraftbox.class, new Intent());
		assertEquals(List.of("周报（未完成）", "请假申请"), column(screen, R.id.subjectText));
		Intent next = tap(screen, 1);
		assertEquals("com.td.view.emailDraftboxview", screenOf(next));
		assertEquals("6", next.getStringExtra("q_id"));
	}
}
