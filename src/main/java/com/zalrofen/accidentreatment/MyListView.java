/*
 * Adds nothing to HomeListview beyond its two constructors, so all measuring and scrolling come
 * from that class.
 */
package com.zalrofen.accidentreatment;

import android.content.Context;
import android.util.AttributeSet;

import com.td.lib.HomeListview;

/**
 * 按全部行的高度展开的列表（审核流程），随页面一起滚动。
 */
public class MyListView extends HomeListview {

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
