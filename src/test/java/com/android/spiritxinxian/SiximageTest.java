/*
 * Tests the main grid screen siximage; the server field comes from ListScreenCase. Before each
 * test, the app list, components, secure key and title from a fresh login answer are copied into
 * the "login" preferences. The helpers treat each ScrollLayout child as a GridView page and build
 * every tile from its adapter to read or click it by label. The tests cover tile order, the page
 * count, the services started, module launching, the black theme, badge counts after a push, web
 * app tiles, an empty app list and secure-key password trimming.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.td.lib.PreferenceHelper;
import com.td.lib.ScrollLayout;
import com.td.list.DiscussAreaList;
import com.td.list.ListScreenCase;
import com.td.list.notifylist;
import com.td.list.workflowTable;
import com.td.view.MyWebView;

import java.util.ArrayList;
import java.util.List;

import oaserver.PageFetch;
import oaserver.SignIn;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main grid: the tiles of the server's user_app list, each opening its module. */
@RunWith(RobolectricTestRunner.class)
public class SiximageTest extends ListScreenCase {

	@Before
	public void storeTheApps() throws Exception {
		// what login stores besides the session
		JSONObject answer = SignIn.post(server, "zhangsan", "123456");
		// The screen reads these keys at creation, so they must be committed before open() builds
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("user_app_list", answer.getString("user_app"))
				.putString("components", answer.getString("components"))
				.putString("secure_key", answer.getString("secure_key"))
				.putString("app_title", answer.getString("app_title")).commit();
	}

	/**
	 * Idling after setup runs work posted during creation, such as the grid fill, before any
	 * helper reads the views.
	 */
	private static siximage open() {
		siximage screen = Robolectric.buildActivity(siximage.class).setup().get();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/**
	 * Returns pages in layout order; the cast fails if the layout holds anything other than
	 * GridViews.
	 */
	private static List<GridView> pages(siximage screen) {
		ScrollLayout pages = (ScrollLayout) screen.findViewById(R.id.ScrollLayoutTest);
		List<GridView> grids = new ArrayList<GridView>();
		for (int i = 0; i < pages.getChildCount(); i++) {
			grids.add((GridView) pages.getChildAt(i));
		}
		return grids;
	}

	/**
	 * Collects labels page by page, then by adapter position; a null convertView makes getView
	 * build a fresh tile for each item.
	 */
	private static List<String> tiles(siximage screen) {
		List<String> names = new ArrayList<String>();
		for (GridView grid : pages(screen)) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.ItemText)).getText().toString());
			}
		}
		return names;
	}

	/**
	 * Stops at the first tile with a matching label on any page, passing the position as the id
	 * when clicking, and throws an AssertionError when no tile matches.
	 */
	private static View tile(siximage screen, String name, boolean click) {
		for (GridView grid : pages(screen)) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				View tile = grid.getAdapter().getView(i, null, grid);
				if (((TextView) tile.findViewById(R.id.ItemText)).getText().toString().equals(name)) {
					if (click) {
						grid.performItemClick(tile, i, i);
					}
					return tile;
				}
			}
		}
		throw new AssertionError("no tile " + name);
	}

	private static void click(siximage screen, String name) {
		tile(screen, name, true);
	}

	private static String count(siximage screen, String name) {
		TextView count = (TextView) tile(screen, name, false).findViewById(R.id.PushNum);
		// A hidden badge reads as "", so "no count" and "badge not shown" look the same to the
		// tests.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/**
	 * Keeps the store's order, so the comparison below also checks the tile order.
	 */
	private List<String> titles(String table) {
		List<String> titles = new ArrayList<String>();
		for (JSONObject app : server.store().all(table)) {
			titles.add(app.optString("title"));
		}
		return titles;
	}

	@Test
	public void theServersAppsAreTheTilesAndEachOpensItsModule() throws Exception {
		siximage screen = open();
		List<String> modules = titles("apps");
		List<String> expected = new ArrayList<String>(modules);
		expected.addAll(titles("webapp_pages"));
		// The expected order is every app, then every web app page, then one trailing "添加应用" tile.
		expected.add("添加应用");
		assertEquals(expected, tiles(screen));
		assertEquals(2, pages(screen).size());
		assertEquals("移动办公", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		// The two services must be started in this order, since each getNextStartedService call
		// takes the next one from the queue.
		assertEquals(PushServer.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
		assertEquals(useronlientask.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());

		click(screen, "公告通知");
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(notifylist.class.getName(), next.getComponent().getClassName());
		assertEquals("公告通知", next.getStringExtra("title"));
		click(screen, "工作流");
		assertEquals(workflowTable.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		click(screen, "讨论区");
		assertEquals(DiscussAreaList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// every other module opens its screen, but those the unit has not bought
		List<String> notBought = List.of("事故处理", "违章停车", "足迹", "考勤");
		for (String name : modules) {
			// Resetting clears toasts from earlier clicks, so a "no buy" toast is tied to this
			// tile.
			ShadowToast.reset();
			click(screen, name);
			Intent opened = shadowOf(screen).getNextStartedActivity();
			if (notBought.contains(name)) {
				assertEquals(name, screen.getString(R.string.no_buy), ShadowToast.getTextOfLatestToast());
				// A module the unit has not bought shows the toast and starts nothing.
				assertNull(name, opened);
			} else {
				// Each bought module gets its tile label as the "title" extra.
				assertEquals(name, opened.getStringExtra("title"));
			}
		}
	}

	@Test
	public void theBlackThemeHasATileForEachModuleOfTheLoginList() throws Exception {
		PreferenceHelper.setTheme(RuntimeEnvironment.getApplication(), R.style.AppTheme_Black);
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("user_app_list", "").putString("login_func_str", "email,schedule").commit();
		assertEquals(3, tiles(open()).size());
	}

	@Test
	public void theTilesShowTheNewCountsAndANewMailRaisesTheEmailsOnTheNextPoll() throws Exception {
		siximage screen = open();
		// The fixture starts zhangsan with one new mail and one new notice, and no workflow count.
		assertEquals("1", count(screen, "电子邮件"));
		assertEquals("1", count(screen, "公告通知"));
		assertEquals("", count(screen, "工作流"));

		// lisi sends zhangsan a mail
		HttpPost send = new HttpPost(server.baseUrl() + server.path("email_operate_url"));
		// The mail uses lisi's own session cookie from a separate sign-in, so the server records
		// lisi as the sender.
		send.setHeader("Cookie", server.sessionCookieName() + "=" + SignIn.post(server, "lisi", "123456").getString("session_id"));
		// to_id "2" addresses zhangsan.
		send.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("to_id", "2"),
				new BasicNameValuePair("subject", "月报")), "UTF-8"));
		EntityUtils.consume(new DefaultHttpClient().execute(send).getEntity());
		// This push broadcast makes the screen poll the counts again, and the mail badge rises
		// from 1 to 2.
		screen.sendBroadcast(new Intent("pushoa").putExtra("oadata", "n^"));
		ShadowLooper.idleMainLooper();
		assertEquals("2", count(screen, "电子邮件"));
	}

	@Test
	public void aWebAppTileOpensItsPageInTheWebView() throws Exception {
		siximage screen = open();
		click(screen, "办事指南");
		Intent web = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyWebView.class.getName(), web.getComponent().getClassName());
		String url = web.getStringExtra("detail_url");
		MyWebView page = Robolectric.buildActivity(MyWebView.class, web).setup().get();
		// The web view must load exactly the detail_url that the tile passed in.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
		// The page content is checked by fetching the same URL directly with the stored session.
		String body = PageFetch.body(server, url, RuntimeEnvironment.getApplication()
				.getSharedPreferences("login", Context.MODE_PRIVATE).getString("Psession", ""));
		assertTrue(body.contains("用车、用印与会议室预约的办理流程。"));
		assertTrue(body.contains(">通知附件.txt</a>"));
	}

	@Test
	public void noAppsForTheUserSaysSo() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("user_app_list", "[]").commit();
		siximage screen = open();
		assertEquals("未分配模块权限，请联系系统管理员！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("添加应用"), tiles(screen));
		// The grid stays shown even when the only tile is "添加应用".
		assertTrue(screen.findViewById(R.id.ScrollLayoutTest).isShown());
	}

	@Test
	public void aSecureKeyLoginDropsTheSixTokenDigitsOnce() throws Exception {
		SharedPreferences login = RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
		// The secure-key case stores the password with six token digits appended to the real one.
		login.edit().putString("secure_key", "1").putString("password", "123456" + "907312").commit();
		// Creating the screen and then recreating it must still leave "123456", so the digits are
		// cut only once and not again on the second creation.
		Robolectric.buildActivity(siximage.class).setup().recreate();
		assertEquals("123456", login.getString("password", null));
		// no password saved at login
		login.edit().putString("password", "").commit();
		// An empty password is left as it is, with nothing to cut.
		open();
		assertEquals("", login.getString("password", null));
	}
}
