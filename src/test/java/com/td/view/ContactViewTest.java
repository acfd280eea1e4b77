/*
 * Opens the contact card (contactview) for a given q_id against a local OaServer signed in as
 * zhangsan. Each test waits for the card's rows to be filled from the server, then checks the row
 * values. Rows are found by their label text, taken from the app's string resources, so a field
 * that is not shown appears as a missing row. The first test also clicks the work-phone value to
 * start a call and the mobile value to pick texting from a dialog. The other tests cover a
 * placeholder birthday being left out, and an unknown id giving only a no-data toast.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** A contact's card (contactview): its fields, calling the work phone, texting the mobile. */
@RunWith(RobolectricTestRunner.class)
public class ContactViewTest {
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
	 * Polls the same way as the other screens' tests (up to 100 times, 50 ms apart, idling the
	 * main looper between checks), but here it fails if the condition is still false at the end.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The row (label and value) whose label is label. */
	private static LinearLayout row(contactview screen, String label) {
		// Scans only the direct children of linearLayout1 and counts only the LinearLayout ones,
		// reading the label at index 0 and the value at index 1. It returns null when no row has
		// that label, which the tests use to assert that a field is not shown.
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.linearLayout1);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View child = rows.getChildAt(i);
			if (child instanceof LinearLayout
					&& ((TextView) ((LinearLayout) child).getChildAt(0)).getText().toString().equals(label)) {
				return (LinearLayout) child;
			}
		}
		return null;
	}

	private static String value(contactview screen, String label) {
		LinearLayout row = row(screen, label);
		// A missing row passes through as null instead of throwing.
		return row == null ? null : ((TextView) row.getChildAt(1)).getText().toString();
	}

	@Test
	public void showsTheCardAndCallsOrTexts() throws Exception {
		contactview screen = Robolectric.buildActivity(contactview.class, new Intent().putExtra("q_id", "1")).setup().get();
		// The rows are built only after the data arrives, so the test waits for the first child
		// before reading any value.
		waitFor(() -> ((LinearLayout) screen.findViewById(R.id.linearLayout1)).getChildCount() > 0);
		assertEquals("赵敏", value(screen, screen.getString(R.string.contactname)));
		assertEquals("客户", value(screen, screen.getString(R.string.contactgroup)));
		assertEquals("华东贸易有限公司", value(screen, screen.getString(R.string.unit)));
		assertEquals("采购经理", value(screen, screen.getString(R.string.job)));
		assertEquals("1985-03-12", value(screen, screen.getString(R.string.birthday)));
		assertEquals("年度框架合同联系人", value(screen, screen.getString(R.string.remark)));
		assertEquals(null, row(screen, screen.getString(R.string.homephone)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imageAvatar).getVisibility());

		// The click goes to the value view (index 1), not the row. The started intent is read back
		// from the shadow, since no real activity is launched.
		row(screen, screen.getString(R.string.workphone)).getChildAt(1).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:021-60000001", call.getData().toString());

		row(screen, screen.getString(R.string.phone)).getChildAt(1).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.telephone), shadowOf(choice).getTitle().toString());
		// Item 1 of the dialog titled with the telephone string is the texting choice; it starts
		// ACTION_SENDTO with an smsto: uri.
		shadowOf(choice).clickOnItem(1);
		Intent text = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		assertEquals("smsto:13900000001", text.getData().toString());
	}

	@Test
	public void leavesOutThePlaceholderBirthday() throws Exception {
		contactview screen = Robolectric.buildActivity(contactview.class, new Intent().putExtra("q_id", "2")).setup().get();
		waitFor(() -> ((LinearLayout) screen.findViewById(R.id.linearLayout1)).getChildCount() > 0);
		assertEquals("老钱", value(screen, screen.getString(R.string.nickname)));
		// Contact 2's birthday is a placeholder, so its row is left out rather than shown.
		assertEquals(null, row(screen, screen.getString(R.string.birthday)));
	}

	@Test
	public void anUnknownContactHasNoData() throws Exception {
		contactview screen = Robolectric.buildActivity(contactview.class, new Intent().putExtra("q_id", "99")).setup().get();
		// For id 99 the wait is on the toast text itself; the card must then have no rows at all.
		waitFor(() -> "无数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((LinearLayout) screen.findViewById(R.id.linearLayout1)).getChildCount());
	}
}
