package com.td.list;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the list screens' job tests: oa-server with zhangsan signed in, the screens' tasks run on the
 * test's thread (they refill the lists the shown adapters read), and the steps every list test takes:
 * open the screen, read a column of its rows, open a row.
 */
public abstract class ListScreenCase {
	protected OaServer server;

	@Before
	public void startServer() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		ShadowPausedAsyncTask.reset();
		server.stop();
	}

	protected static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	protected static void lose() {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
	}

	/** Starts the screen and waits until it shows rows. */
	protected static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		waitFor(() -> list(activity) != null);
		return activity;
	}

	/** Pulls the list listId down far enough to refresh, and lets the refresh finish. */
	protected static void pull(Activity screen, int listId) {
		View pull = screen.findViewById(listId);
		long now = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 400, 0));
		ShadowLooper.idleMainLooper();
	}

		/** The shown list that has rows, or null. */
	protected static ListView list(Activity screen) {
		return find(screen.getWindow().getDecorView());
	}

	private static ListView find(View view) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			if (list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()) {
				return list;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = find(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/** The texts of the view textId in each row. */
	protected static List<String> column(Activity screen, int textId) {
		ListView list = list(screen);
		List<String> texts = new ArrayList<String>();
		int rows = list.getAdapter().getCount() - list.getFooterViewsCount();
		for (int i = list.getHeaderViewsCount(); i < rows; i++) {
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	/** Taps row (0: the first row under any header) and returns the screen it starts. */
	protected static Intent tap(Activity screen, int row) {
		ListView list = list(screen);
		int position = row + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
		return shadowOf(screen).getNextStartedActivity();
	}

	protected static String screenOf(Intent intent) {
		return intent.getComponent().getClassName();
	}
}
