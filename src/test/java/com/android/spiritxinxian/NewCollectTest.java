/*
 * Tests the two screens that create collect items against a local OaServer with a signed-in user:
 * newcollectflow, which takes only a title, and newcollect, which also takes a category and an
 * auditor. ok() presses the confirm button and polls until the screen closes or a message dialog
 * replaces the progress dialog. On success the screen finishes and opens collectview for the new
 * item, and the q_id in its detail URL is used to find the stored record.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.td.view.collectview;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** New collections: a flow (newcollectflow, title only) or an item with category and auditor (newcollect). */
@RunWith(RobolectricTestRunner.class)
public class NewCollectTest {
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
	 * Polls up to 100 times, 50 ms apart, but asserts nothing, so each caller checks which way it
	 * ended.
	 */
	private static void ok(Activity screen) throws Exception {
		screen.findViewById(R.id.btnOK).performClick();
		// until the screen closes or its answer replaces the progress dialog with a message
		for (int i = 0; i < 100 && !screen.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private JSONObject opensTheNewItem(Activity screen) {
		assertTrue(screen.isFinishing());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(collectview.class.getName(), next.getComponent().getClassName());
		String url = next.getStringExtra("detail_url");
		// The URL is passed as the assertion message, so a failure shows it.
		assertTrue(url, url.startsWith(server.baseUrl() + "/mobile/collect/view?q_id="));
		// "q_id=" is five characters long, so a detail URL ending in q_id=7 looks up the record
		// whose q_id is 7.
		return server.store().find("collect_items", "q_id", url.substring(url.indexOf("q_id=") + 5));
	}

	@Test
	public void startsAFlowAndOpensIt() throws Exception {
		newcollectflow screen = Robolectric.buildActivity(newcollectflow.class, new Intent().putExtra("name", "信息报送"))
				.setup().get();
		// The title is prefilled from the name extra followed by an opening bracket.
		String title = ((EditText) screen.findViewById(R.id.editName)).getText().toString();
		assertTrue(title, title.startsWith("信息报送("));
		ok(screen);

		JSONObject item = opensTheNewItem(screen);
		// The stored subject is exactly the prefilled title, and the record belongs to uid 2.
		assertEquals(title, item.getString("subject"));
		assertEquals("2", item.getString("uid"));
	}

	@Test
	public void anEmptyTitleIsRefusedWithTheServersMessage() throws Exception {
		int before = server.store().list("collect_items").length();
		newcollectflow screen = Robolectric.buildActivity(newcollectflow.class, new Intent().putExtra("name", "信息报送"))
				.setup().get();
		((EditText) screen.findViewById(R.id.editName)).setText("");
		// The empty title is still sent to the server; the refusal shown is the server's own
		// message, and no record is added.
		ok(screen);

		assertFalse(screen.isFinishing());
		assertEquals("请输入标题", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(before, server.store().list("collect_items").length());
	}

	@Test
	public void savesANewItemWithItsCategoryAndAuditor() throws Exception {
		// the extras collectlist passes from url_syscode's answer
		Intent intent = new Intent()
				.putStringArrayListExtra("keylist", new ArrayList<String>(Arrays.asList("1", "2", "3")))
				.putStringArrayListExtra("valuelist", new ArrayList<String>(Arrays.asList("社情民意", "安全隐患", "工作动态")))
				.putStringArrayListExtra("auditkeylist", new ArrayList<String>(Arrays.asList("1", "2")))
				.putStringArrayListExtra("auditvaluelist", new ArrayList<String>(Arrays.asList("系统管理员", "张三")));
		// keylist and valuelist pair up by position, as do the two audit lists; the saved category
		// and auditor are the keys at the selected positions.
		newcollect screen = Robolectric.buildActivity(newcollect.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.editName)).setText("人行道井盖缺失");
		((Spinner) screen.findViewById(R.id.spinner1)).setSelection(1);
		((Spinner) screen.findViewById(R.id.spinner2)).setSelection(0);
		// Category position 1 saves key 2 and auditor position 0 saves key 1, as checked below.
		ok(screen);

		JSONObject item = opensTheNewItem(screen);
		assertEquals("人行道井盖缺失", item.getString("subject"));
		assertEquals("2", item.getString("category"));
		assertEquals("1", item.getString("audit_user"));
	}
}
