/*
 * Tests the public file browser (publicfilelist) against an OA test server started for each test
 * and signed in as zhangsan. Background tasks run synchronously on the test thread. The settle
 * helper idles the main looper until the loading view is gone. The tests open folders, open a
 * file, and step back with the back button. They also check that going to the root changes the
 * rows only after the main-thread result arrives, and that an empty folder shows a toast.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.view.publicfileview;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublicFileListTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		// A fresh server for each test, so edits to its store do not carry over between tests.
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
		// Makes AsyncTask background work run at once on the calling thread. Only the posting of
		// results to the main looper still needs idling.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Lets the screen's task finish: until the loading view and dialog are gone (at most 5 s). */
	private static void settle(publicfilelist screen) throws Exception {
		// Always loops at least four times, 100 ms in all, even if the loading view is already
		// gone. This gives a load that has not started yet time to show it. The loop stops after
		// 200 passes of 25 ms, 5 s.
		for (int i = 0; i < 200 && (i < 4 || screen.findViewById(R.id.linearLayout1).getVisibility() == View.VISIBLE); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The names the list shows. */
	private static List<String> names(publicfilelist screen) {
		ListView list = (ListView) screen.findViewById(R.id.filelist);
		List<String> names = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nameText)).getText().toString());
		}
		return names;
	}

	/** Clicks the row that shows name. */
	private static void click(publicfilelist screen, String name) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.filelist);
		// The row is found by its shown name, so the name must be in the current list.
		int i = names(screen).indexOf(name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		settle(screen);
	}

	private publicfilelist open() throws Exception {
		publicfilelist screen = Robolectric.buildActivity(publicfilelist.class).setup().get();
		settle(screen);
		return screen;
	}

	@Test
	public void browsesThePublicFoldersAndOpensAFile() throws Exception {
		publicfilelist screen = open();
		assertEquals(List.of("规章制度", "培训资料"), names(screen));

		click(screen, "规章制度");
		// A folder can hold both subfolders and files. Here it holds one of each.
		assertEquals(List.of("行政类", "考勤管理办法"), names(screen));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnback).getVisibility());
		// Clicking a file starts publicfileview with the file's q_id and its folder as sort_id.
		// The list stays on the same folder.
		click(screen, "考勤管理办法");
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(publicfileview.class.getName(), next.getComponent().getClassName());
		assertEquals("5", next.getStringExtra("q_id"));
		assertEquals("6", next.getStringExtra("sort_id"));

		click(screen, "行政类");
		assertEquals(List.of("公文处理规定"), names(screen));
		// Each back press goes up one level. The top level again shows the back-to-main button.
		screen.findViewById(R.id.btnback).performClick();
		settle(screen);
		assertEquals(List.of("行政类", "考勤管理办法"), names(screen));
		screen.findViewById(R.id.btnback).performClick();
		settle(screen);
		assertEquals(List.of("规章制度", "培训资料"), names(screen));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnbacktomain).getVisibility());
	}

	@Test
	public void theShownRowsChangeOnlyOnceTheTopHasLoaded() throws Exception {
		publicfilelist screen = open();
		click(screen, "规章制度");
		List<Runnable> later = new ArrayList<Runnable>();
		// From here on, background work is queued, overriding the synchronous executor set in
		// start.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		screen.BackToRoot(null);
		// With the background work done but the main looper not yet idled, the folder's rows are
		// still shown.
		later.forEach(Runnable::run);
		assertEquals(List.of("行政类", "考勤管理办法"), names(screen));
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("规章制度", "培训资料"), names(screen));
	}

	@Test
	public void anEmptyFolderKeepsTheListAndSaysSo() throws Exception {
		publicfilelist screen = open();
		click(screen, "培训资料");
		// The empty folder's message comes as a custom toast. Its text is in the toastinfo view.
		assertEquals(screen.getString(R.string.folder_is_empty),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());
		assertEquals(List.of("规章制度", "培训资料"), names(screen));
	}
}
