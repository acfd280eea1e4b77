/*
 * Checks the official-documents screens against the local test server: the folder grid with its
 * counts, each folder's list, the grid mode, paging, search and the empty state. Most tests open a
 * screen, read a column of row text and tap a row, then check the class or extras of the intent it
 * starts. The paging tests first copy an existing document ten times under new ids, so a folder
 * holds one more entry than the first page shows. The final four tests empty the document table,
 * open a list and pull it, checking that the no-data view stays.
 */
package com.td.list;

import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.EditText;

import com.td.lib.PullToRefreshGridView;
import com.td.model.DocTabConfigInfo;
import com.td.view.documentlist_unread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.spiritxinxian.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Official documents: the folders with their counts, each folder's list and the search, each opening a document. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTableTest extends ListScreenCase {

	@Test
	public void theFoldersOpenTheirLists() throws Exception {
		// Six folders are expected, in a fixed order, with the to-do folder showing a count of
		// one.
		documentTable screen = open(documentTable.class, new Intent().putExtra("title", "公文"));
		assertEquals(List.of("待办公文", "待阅公文", "待签收公文", "已办公文", "已阅公文", "已签收公文"), column(screen, R.id.tv));
		assertEquals("(1)", column(screen, R.id.num).get(0));
		// Positions 0, 1, 3 and 5 are checked by the screen they start. Positions 2 and 4 are
		// checked by the ftype they pass, "agent" and "alreadyread".
		assertEquals(documentlist_todo.class.getName(), screenOf(tap(screen, 0)));
		assertEquals(documentlist_unread.class.getName(), screenOf(tap(screen, 1)));
		assertEquals("agent", tap(screen, 2).getStringExtra("ftype"));
		assertEquals(documentlist_over.class.getName(), screenOf(tap(screen, 3)));
		assertEquals("alreadyread", tap(screen, 4).getStringExtra("ftype"));
		assertEquals(DocumentAlreadySign.class.getName(), screenOf(tap(screen, 5)));
	}

	@Test
	public void toDoAndUnreadOpenADocument() throws Exception {
		documentlist_todo todo = open(documentlist_todo.class, new Intent());
		assertEquals(List.of("关于开展2024年度安全生产检查的通知"), column(todo, R.id.doc_titleText));
		Intent next = tap(todo, 0);
		assertEquals("com.td.view.documentview2", screenOf(next));
		assertEquals("todo", next.getStringExtra("ftype"));

		documentlist_unread unread = open(documentlist_unread.class, new Intent());
		assertEquals(List.of("关于开展节能宣传周活动的通知"), column(unread, R.id.doc_titleText));
		assertEquals("unread", tap(unread, 0).getStringExtra("ftype"));
	}

	@Test
	public void aGridShowsThumbnailsAndItsMoreCellOpensNothing() throws Exception {
		for (Activity screen : List.of(open(documentlist_todo.class, new Intent()), open(documentlist_over.class, new Intent()),
				open(DocumentAlreadySign.class, new Intent()), open(documentlist.class, new Intent().putExtra("ftype", "todo")))) {
			screen.findViewById(R.id.radioGrid).performClick();
			// Idling applies the switch to grid mode before the grid is read.
			ShadowLooper.idleMainLooper();
			GridView grid = ((PullToRefreshGridView) screen.findViewById(R.id.myGridView)).getRefreshableView();
			ImageView thumbnail = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.img);
			// getView starts the thumbnail load; idling again delivers it so the image view holds
			// a bitmap when checked.
			ShadowLooper.idleMainLooper();
			assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
			// The last cell is the extra "more" cell, and clicking it is expected to start no
			// activity.
			int last = grid.getAdapter().getCount() - 1;
			grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, last);
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
	}

	@Test
	public void toSignForAndReadOpenADocument() throws Exception {
		documentlist agent = open(documentlist.class, new Intent().putExtra("ftype", "agent"));
		// A to-sign-for list shows its title in subjectText and opens documentview, while the read
		// list below uses doc_titleText and documentview2.
		assertEquals(List.of("市政府关于做好冬季供暖工作的通知"), column(agent, R.id.subjectText));
		assertEquals("com.td.view.documentview", screenOf(tap(agent, 0)));

		documentlist read = open(documentlist.class, new Intent().putExtra("ftype", "alreadyread"));
		assertEquals(List.of("关于调整夏季作息时间的通知"), column(read, R.id.doc_titleText));
		assertEquals("com.td.view.documentview2", screenOf(tap(read, 0)));
	}

	@Test
	public void theReadTabAfterTheHandledTabLoadsTheReadDocuments() throws Exception {
		documentlist screen = open(documentlist.class, new Intent().putExtra("ftype", "over"));
		// Switches from the handled tab to the read tab through its click handler, passing no
		// view.
		screen.alreadyread(null);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("关于调整夏季作息时间的通知"), column(screen, R.id.doc_titleText));
	}

	@Test
	public void aToDoRowOpensItsDocumentUnderItsTitle() throws Exception {
		documentlist todo = open(documentlist.class, new Intent().putExtra("ftype", "todo"));
		Intent next = tap(todo, 0);
		assertEquals("com.td.view.documentview", screenOf(next));
		// The opened document gets the row's title as its title extra.
		assertEquals(column(todo, R.id.doc_titleText).get(0), next.getStringExtra("title"));
	}

	@Test
	public void theMoreButtonOfTheToDoTabLoadsTheNextToDoDocuments() throws Exception {
		// Copies document 18 ten times under ids 101 to 110, giving 11 to-do documents. The first
		// load is expected to show ten.
		JSONObject todo = server.store().find("official_documents", "id", 18);
		for (int id = 101; id <= 110; id++) {
			server.store().add("official_documents", new JSONObject(todo.toString()).put("id", id));
		}
		documentlist screen = open(documentlist.class, new Intent().putExtra("ftype", "todo"));
		assertEquals(10, column(screen, R.id.doc_titleText).size());
		ListView list = list(screen);
		// The last adapter row is the "more" row; clicking its relativeLayout2 asks for the next
		// page.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.relativeLayout2).performClick();
		// One more document arrives, bringing the list to all 11.
		waitFor(() -> column(screen, R.id.doc_titleText).size() == 11);
	}

	@Test
	public void aToDoListReloadedAfterItsLastPageLoadsTheNextPageOnAScrollAgain() throws Exception {
		JSONObject todo = server.store().find("official_documents", "id", 18);
		for (int id = 101; id <= 110; id++) {
			server.store().add("official_documents", new JSONObject(todo.toString()).put("id", id));
		}
		ActivityController<documentlist_todo> controller = Robolectric.buildActivity(documentlist_todo.class).setup();
		documentlist_todo screen = controller.get();
		// Two "more" clicks load the second page and then ask again with nothing left.
		for (int page = 0; page < 2; page++) {
			ListView list = list(screen);
			list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.relativeLayout2).performClick();
			ShadowLooper.idleMainLooper();
		}
		// Cycles the activity through stop and restart, after which the list is expected to reload
		// back to its first ten documents.
		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		ListView list = list(screen);
		assertEquals(10, column(screen, R.id.doc_titleText).size());
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Reports 11 of 12 items visible from the top and then an idle state, as a scroll to the
		// bottom would. The test expects this to load the next page again.
		scroll.onScroll(list, 0, 11, 12);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Advances the looper clock by 500 ms so any delayed load posted by the scroll runs.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(11, column(screen, R.id.doc_titleText).size());
	}

	@Test
	public void handledAndSignedForOpenADocument() throws Exception {
		documentlist_over over = open(documentlist_over.class, new Intent());
		assertEquals(List.of("市政府关于做好冬季供暖工作的通知", "关于调整夏季作息时间的通知"), column(over, R.id.doc_titleText));
		assertEquals("over", tap(over, 1).getStringExtra("ftype"));

		DocumentAlreadySign signed = open(DocumentAlreadySign.class, new Intent());
		assertEquals(List.of("关于开展节能宣传周活动的通知"), column(signed, R.id.subjectText));
		assertEquals("alreadysign", tap(signed, 0).getStringExtra("ftype"));
	}

	@Test
	public void searchFindsADocument() throws Exception {
		document_search search = Robolectric.buildActivity(document_search.class).setup().get();
		((EditText) search.findViewById(R.id.EditText01)).setText("供暖");
		// OnOK is called with a null view and starts the result screen with doc_type 1 for this
		// search.
		search.OnOK(null);
		Intent result = shadowOf(search).getNextStartedActivity();
		assertEquals(1, result.getIntExtra("doc_type", 0));
		document_searchresult screen = open(document_searchresult.class, result);
		assertEquals(List.of("市政府关于做好冬季供暖工作的通知"), column(screen, R.id.process_nameText));
		assertEquals("com.td.view.documentview2", screenOf(tap(screen, 0)));
	}

	@Test
	public void aSearchResultOfTheNextPageOpensWithItsTabs() throws Exception {
		// Sets the stored flag isMoreThan1102 before the result screen reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putBoolean("isMoreThan1102", true).commit();
		// Copies document 17, the heating notice, ten times, so the search for "供暖" finds 11
		// documents, one more than a page.
		JSONObject heating = server.store().find("official_documents", "id", 17);
		for (int id = 101; id <= 110; id++) {
			server.store().add("official_documents", new JSONObject(heating.toString()).put("id", id));
		}
		// Opens the result screen directly with doc_type 1, an empty run_id and the search text as
		// run_name.
		document_searchresult screen = open(document_searchresult.class, new Intent().putExtra("doc_type", 1).putExtra("run_id", "").putExtra("run_name", "供暖"));
		ListView list = list(screen);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.relativeLayout2).performClick();
		// Advances the clock two seconds so a delayed page request can go out.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		waitFor(() -> column(screen, R.id.process_nameText).size() == 11);
		// Row 10 comes from the second page, and its intent still carries the tab configuration,
		// whose first tab is 收文单.
		List<DocTabConfigInfo> tabs = (List<DocTabConfigInfo>) tap(screen, 10).getSerializableExtra("tabconfig");
		assertEquals("收文单", tabs.get(0).getValue());
	}

	/** Empties the documents, opens the screen and pulls its list: the no-data view stays. */
	private void pullOnNoDocuments(Class<? extends Activity> type, Intent intent) throws Exception {
		// Removes entries one at a time from the array the store returns until it is empty, so the
		// screen loads no documents.
		JSONArray docs = server.store().list("official_documents");
		while (docs.length() > 0) {
			docs.remove(0);
		}
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// Pulls the documentlist view to refresh it after the empty first load.
		pull(screen, R.id.documentlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}

	@Test
	public void aPullOnAnEmptyToDoListKeepsTheNoDataView() throws Exception {
		pullOnNoDocuments(documentlist_todo.class, new Intent());
	}

	@Test
	public void aPullOnAnEmptySignedForListKeepsTheNoDataView() throws Exception {
		pullOnNoDocuments(DocumentAlreadySign.class, new Intent());
	}

	@Test
	public void aPullOnAnEmptyToSignForListKeepsTheNoDataView() throws Exception {
		pullOnNoDocuments(documentlist.class, new Intent().putExtra("ftype", "agent"));
	}

	@Test
	public void aPullOnAnEmptyHandledListKeepsTheNoDataView() throws Exception {
		pullOnNoDocuments(documentlist_over.class, new Intent());
	}
}
