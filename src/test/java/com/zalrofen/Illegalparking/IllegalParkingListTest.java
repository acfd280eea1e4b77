package com.zalrofen.Illegalparking;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.android.spiritxinxian.R;
import com.td.list.ListScreenCase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Illegal parking (behind the purchase check in the grid; here the list starts directly): the reports, one opening. */
@RunWith(RobolectricTestRunner.class)
public class IllegalParkingListTest extends ListScreenCase {

	@Test
	public void theReportsOpenOne() throws Exception {
		IllegalParkingList screen = open(IllegalParkingList.class, new Intent().putExtra("title", "违章停车"));
		assertEquals(List.of("建设街南口", "人民路与建设街路口"), column(screen, R.id.process_nameText));
		Intent next = tap(screen, 1);
		assertEquals(IllegalParkingShowView.class.getName(), screenOf(next));
		assertEquals("1", next.getStringExtra("id"));
	}

	@Test
	public void anUnreachableServerShowsTheNoDataPanel() throws Exception {
		server.stop();
		IllegalParkingList screen = Robolectric.buildActivity(IllegalParkingList.class, new Intent()).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}

	@Test
	public void aReloadThatCannotReachTheServerKeepsTheReports() throws Exception {
		ActivityController<IllegalParkingList> controller = Robolectric.buildActivity(IllegalParkingList.class, new Intent()).setup();
		waitFor(() -> list(controller.get()) != null);
		server.stop();
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("建设街南口", "人民路与建设街路口"), column(controller.get(), R.id.process_nameText));
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
