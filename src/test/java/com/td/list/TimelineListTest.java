package com.td.list;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.android.spiritxinxian.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Timeline and supervision: the lists, each opening an entry. */
@RunWith(RobolectricTestRunner.class)
public class TimelineListTest extends ListScreenCase {

	@Test
	public void timelineOpensAnEvent() throws Exception {
		timelinelist screen = open(timelinelist.class, new Intent().putExtra("title", "大事记"));
		assertEquals(List.of("新办公大楼投入使用", "召开年中工作会议", "移动办公系统启用"), column(screen, R.id.titleText));
		Intent next = tap(screen, 2);
		assertEquals("com.td.view.timelineview", screenOf(next));
		assertEquals("1", next.getStringExtra("q_id"));
	}

	@Test
	public void supervisionOpensATask() throws Exception {
		supervisionlist screen = open(supervisionlist.class, new Intent().putExtra("title", "督查督办"));
		assertEquals(List.of("年度重点工作任务推进", "办公用房清理整改"), column(screen, R.id.subjectText));
		Intent next = tap(screen, 0);
		assertEquals("com.td.view.supervisionview", screenOf(next));
		assertEquals("2", next.getStringExtra("q_id"));
	}
}
