/*
 * Opens NewLeaveActivity, taps the type field and works the PickDialog it shows. The dialog has
 * the leave-type prompt as its title and seven types in its list. Choosing a type writes that
 * type's label into the field and closes the dialog.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.ui.widget.PickDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The leave type of NewLeaveActivity, picked in PickDialog from the app's leave types. */
@RunWith(RobolectricTestRunner.class)
public class NewLeaveActivityTest {

	@Test
	public void aLeaveTypeIsPickedFromTheList() {
		NewLeaveActivity screen = Robolectric.buildActivity(NewLeaveActivity.class).setup().get();
		TextView type = (TextView) screen.findViewById(R.id.type);
		type.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PickDialog);
		assertEquals("请选择请假类型", ((TextView) dialog.findViewById(R.id.blend_dialog_title)).getText().toString());
		ListView list = (ListView) dialog.findViewById(R.id.blend_dialog_nextview);
		assertEquals(7, list.getAdapter().getCount());

		// performItemClick needs a row view, so one is built from the adapter for position 1, the
		// second type, with position and id both 1. The main looper is idled before the field is
		// read so the click's queued work runs first.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals("病假", type.getText().toString());
		assertFalse(dialog.isShowing());
	}
}
