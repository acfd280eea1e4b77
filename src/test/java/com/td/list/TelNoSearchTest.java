/*
 * Tests the public phone-number lookup against an OA test server started for each test and signed
 * in as zhangsan. The search helper fills the form's area, number and postcode fields and runs the
 * search. It then opens the tel_noview screen from the started Intent and waits for its loading
 * layout to hide. The tests read the result layout as lines of text. They check a match found by
 * area and postcode, the alert shown for an empty form, and the alert for no match, whose OK
 * button closes the result screen.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.view.tel_noview;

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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Looking up a public phone number: the form (tel_nosearch) and the results (tel_noview). */
@RunWith(RobolectricTestRunner.class)
public class TelNoSearchTest {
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
	 * Polls up to 100 times at 50 ms, idling the main looper each time. It asserts at the end, so
	 * a condition still false after about 5 s fails the test.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Fills the form, searches and opens the result screen it starts. */
	private static tel_noview search(String area, String telNo, String postNo) throws InterruptedException {
		tel_nosearch form = Robolectric.buildActivity(tel_nosearch.class).setup().get();
		((EditText) form.findViewById(R.id.editArea)).setText(area);
		((EditText) form.findViewById(R.id.editTel_no)).setText(telNo);
		((EditText) form.findViewById(R.id.editPost_no)).setText(postNo);
		// The search handler is called directly with any view from the form. It is expected to
		// start tel_noview.
		form.OnSearch(form.findViewById(R.id.editArea));
		Intent started = shadowOf(form).getNextStartedActivity();
		assertEquals(tel_noview.class.getName(), started.getComponent().getClassName());
		// The result screen is built from the started Intent, so it receives the form's values as
		// extras.
		tel_noview result = Robolectric.buildActivity(tel_noview.class, started).setup().get();
		waitFor(() -> result.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		return result;
	}

	/** The result rows: a place's title, then "label value" lines. */
	private static List<String> lines(tel_noview screen) {
		// The children of linearLayout2 are either a TextView holding a place's title, or a
		// LinearLayout row whose first two children are a label and a value.
		LinearLayout results = (LinearLayout) screen.findViewById(R.id.linearLayout2);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < results.getChildCount(); i++) {
			View child = results.getChildAt(i);
			if (child instanceof TextView) {
				lines.add(((TextView) child).getText().toString());
			} else if (child instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) child;
				lines.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
			}
		}
		return lines;
	}

	@Test
	public void findsThePlaceByAreaAndPostcode() throws Exception {
		// The phone number is left blank. The area and a partial postcode, 3100, are enough to
		// match one place.
		tel_noview screen = search("杭州", "", "3100");
		assertEquals("[浙江省, 省份 浙江省, 城市 杭州市, 区县 西湖区, 街道 文新街道, 区号 0571, 邮政编码 310012]",
				lines(screen).toString());
	}

	@Test
	public void anEmptyFormAsksForOneField() throws Exception {
		tel_nosearch form = Robolectric.buildActivity(tel_nosearch.class).setup().get();
		// With all three fields empty, the form shows the least_one_query alert and starts
		// nothing.
		form.OnSearch(form.findViewById(R.id.editArea));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.least_one_query), shadowOf(alert).getMessage().toString());
		assertEquals(null, shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void noPlaceFoundIsSaidAndTheResultCloses() throws Exception {
		// Only a number, 0999, is given, and the server matches no place with it.
		tel_noview screen = search("", "0999", "");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.results_notfind), shadowOf(alert).getMessage().toString());
		Button ok = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		// Pressing OK on the not-found alert, then idling the main looper, must finish the result
		// screen.
		ok.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
	}
}
