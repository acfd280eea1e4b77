/*
 * Checks the staff search and the all-staff list against the seeded oa-server, using the base
 * class's helpers; each test opens a row and checks that the person screen gets that user's uid.
 */
package com.td.list;

import android.widget.EditText;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.android.spiritxinxian.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Staff: the search by name and the list of all staff, each opening a person. */
@RunWith(RobolectricTestRunner.class)
public class HrListTest extends ListScreenCase {

	@Test
	public void searchByNameOpensAPerson() throws Exception {
		// Built without open because the search screen has no rows until a name is typed.
		hrlist screen = Robolectric.buildActivity(hrlist.class, new Intent().putExtra("title", "人员查询")).setup().get();
		((EditText) screen.findViewById(R.id.editname)).setText("李");
		// Typing starts the search, and the wait passes once a list with rows is shown.
		waitFor(() -> list(screen) != null);
		assertEquals(List.of("李四"), column(screen, R.id.textView1));
		Intent next = tap(screen, 0);
		assertEquals("com.td.view.userview", screenOf(next));
		assertEquals("3", next.getStringExtra("user_uid"));
	}

	@Test
	public void allStaffOpensAPerson() throws Exception {
		userlist screen = open(userlist.class, new Intent());
		// The staff show in this order, so row 0 is 王五 with uid 4.
		assertEquals(List.of("王五", "李四", "张三", "系统管理员"), column(screen, R.id.textView1));
		Intent next = tap(screen, 0);
		assertEquals("com.td.view.userview", screenOf(next));
		assertEquals("4", next.getStringExtra("user_uid"));
	}
}
