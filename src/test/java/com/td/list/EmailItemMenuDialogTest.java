/*
 * Checks the long-press menu dialog for a mail row. It builds the dialog over a bare activity with
 * a row map, shows it and taps cells of its grid by position. Each test then reads back the same
 * row map, the dialog's read and delete flags, and checks that the dialog is no longer showing.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EmailItemMenuDialogTest {
	/**
	 * The map given to the dialog, read back after a pick, so a change the dialog makes to this
	 * same map shows up here.
	 */
	private Map<String, Object> row;
	private emailItemMenuDialog dialog;
	private GridView grid;

	@Before
	public void show() {
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		row = new HashMap<String, Object>();
		row.put("q_id", "4");
		row.put("read_flag", "0");
		dialog = new emailItemMenuDialog(list, row);
		dialog.show();
		grid = (GridView) dialog.findViewById(R.id.gridview);
	}

	/**
	 * The cell view comes fresh from the adapter rather than from the laid-out grid, and the
	 * position is passed as the id too.
	 */
	private void pick(int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	@Test
	public void markingReadChangesTheRowAndCloses() {
		assertEquals("已读", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
		assertEquals("删除", ((TextView) grid.getAdapter().getView(1, null, grid)).getText().toString());
		pick(0);

		assertEquals("1", row.get("read_flag"));
		assertTrue(dialog.isRead());
		assertFalse(dialog.isDelete());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void choosingDeleteLeavesTheRowForTheListToDelete() {
		// Delete only sets the flag and leaves read_flag at "0", so removing the row is left to
		// the caller.
		pick(1);

		assertEquals("0", row.get("read_flag"));
		assertTrue(dialog.isDelete());
		assertFalse(dialog.isRead());
		assertFalse(dialog.isShowing());
	}
}
