/*
 * Exercises the file cabinet screen against a local oa-server with zhangsan signed in: browsing
 * folders, opening a file, backing out, switching cabinet tabs, an empty folder and a lost
 * session. It doesn't use the list base class. Its settle helper polls the loading view and
 * progress dialog while idling the main looper, and click finds a row by its shown name and then
 * settles. Every navigation step is followed by settle before the list is read.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.view.fileview;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server pick a free port, and each test gets a fresh server and sign-in.
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Lets the screen's task finish: until the loading view and dialog are gone (at most 5 s). */
	private static void settle(filelist screen) throws Exception {
		// At least four rounds run even if nothing shows as loading yet, since a task started by
		// the last action may not have shown its loading view; 200 rounds of 25 ms give the cap,
		// and running out does not fail the test.
		for (int i = 0; i < 200 && (i < 4 || screen.findViewById(R.id.linearLayout1).getVisibility() == View.VISIBLE || screen.mpDialog.isShowing()); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The names the list shows. */
	private static List<String> names(filelist screen) {
		ListView list = (ListView) screen.findViewById(R.id.filelist);
		List<String> names = new ArrayList<String>();
		// A list with no adapter yields an empty result, which the lost-session test relies on.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nameText)).getText().toString());
		}
		return names;
	}

	/** Clicks the row that shows name. */
	private static void click(filelist screen, String name) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.filelist);
		// Rows are found by their shown name, so the tests don't depend on row order.
		int i = names(screen).indexOf(name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		settle(screen);
	}

	private filelist open() throws Exception {
		filelist screen = Robolectric.buildActivity(filelist.class).setup().get();
		settle(screen);
		return screen;
	}

	@Test
	public void browsesMyFoldersAndOpensAFile() throws Exception {
		filelist screen = open();
		assertEquals(List.of("工作文档", "空文件夹"), names(screen));

		click(screen, "工作文档");
		assertEquals(List.of("2024年", "2024年工作计划"), names(screen));
		ListView list = (ListView) screen.findViewById(R.id.filelist);
		// Only the file row, the second one, is checked for the attachment icon.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.imgattach).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnback).getVisibility());

		click(screen, "2024年工作计划");
		// Opening a file starts the viewer with the file's q_id instead of changing the list.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(fileview.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("q_id"));

		click(screen, "2024年");
		assertEquals(List.of("一季度工作总结"), names(screen));
		screen.findViewById(R.id.btnback).performClick();
		settle(screen);
		assertEquals(List.of("2024年", "2024年工作计划"), names(screen));
		// Each back press climbs one folder level; at the top level the button back to the main
		// screen is shown.
		screen.findViewById(R.id.btnback).performClick();
		settle(screen);
		assertEquals(List.of("工作文档", "空文件夹"), names(screen));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnbacktomain).getVisibility());
	}

	@Test
	public void theTabsShowTheSharedAndThePublicCabinet() throws Exception {
		filelist screen = open();
		// The tab handlers take a View and are called directly with null.
		screen.sharefile(null);
		settle(screen);
		assertEquals(List.of("部门共享"), names(screen));
		click(screen, "部门共享");
		assertEquals(List.of("部门通讯录"), names(screen));

		screen.publicfile(null);
		settle(screen);
		assertEquals(List.of("规章制度", "培训资料"), names(screen));
	}

	@Test
	public void anEmptyFolderKeepsTheListAndSaysSo() throws Exception {
		filelist screen = open();
		click(screen, "空文件夹");
		// An empty folder only shows a toast, and the list keeps the parent folder's rows.
		assertEquals(screen.getString(R.string.folder_is_empty),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());
		assertEquals(List.of("工作文档", "空文件夹"), names(screen));
	}

	@Test
	public void aLostSessionShowsNoFiles() throws Exception {
		// Overwriting the stored session makes the server reject the screen's request.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		filelist screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
		assertTrue(names(screen).isEmpty());
	}
}
