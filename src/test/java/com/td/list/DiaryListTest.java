/*
 * Checks the work-diary list screen against the local test server: the diary subjects in order,
 * the page a tapped row opens, and that a volume key leaves the screen open.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.KeyEvent;

import com.android.spiritxinxian.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Work diary: my diaries, each opening its page. */
@RunWith(RobolectricTestRunner.class)
public class DiaryListTest extends ListScreenCase {

	@Test
	public void myDiariesOpenOne() throws Exception {
		diarylist screen = open(diarylist.class, new Intent());
		assertEquals(List.of("张三2024-09-24个人日志", "张三2024-09-23工作日志"), column(screen, R.id.subjectText));
		Intent next = tap(screen, 1);
		assertEquals("com.td.view.personaldiaryview", screenOf(next));
		// The detail URL is the server's base URL plus the diary detail path with the row's id,
		// which is 1 for the second row.
		assertEquals(server.baseUrl() + "/mobile/diary/detail?q_id=1", next.getStringExtra("detail_url"));
	}

	@Test
	public void aVolumeKeyKeepsTheList() throws Exception {
		diarylist screen = open(diarylist.class, new Intent());
		// KEYCODE_VOLUME_DOWN is sent as a plain key down; the screen must not treat it like the
		// back key.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));

		assertFalse(screen.isFinishing());
	}
}
