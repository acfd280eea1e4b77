package com.td.list;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.android.spiritxinxian.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Discussion area: the areas, an area's posts, and a post opening its page. */
@RunWith(RobolectricTestRunner.class)
public class DiscussAreaListTest extends ListScreenCase {

	@Test
	public void anAreaShowsItsPostsAndOpensOne() throws Exception {
		DiscussAreaList screen = open(DiscussAreaList.class, new Intent().putExtra("title", "讨论区"));
		assertEquals(List.of("工作交流", "生活杂谈", "意见建议"), column(screen, R.id.discuss_name_tv));
		Intent posts = tap(screen, 0);
		assertEquals(DiscussCardList.class.getName(), screenOf(posts));

		DiscussCardList cards = open(DiscussCardList.class, posts);
		assertEquals(List.of("新办公区照片", "会议室预约的建议", "新办公系统使用心得"), column(cards, R.id.from_nameText));
		Intent card = tap(cards, 0);
		assertEquals("com.td.view.CardDetailActivity", screenOf(card));
		assertEquals("/mobile/discuss/card?q_id=3", card.getStringExtra("url"));
	}
}
