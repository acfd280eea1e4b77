/*
 * Supplies a ListView, built from the tag's attributes, as PullToRefreshBase's inner list; all the
 * header and pull logic is in the base class.
 */
package com.td.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可下拉刷新的 ListView，布局里写作 com.td.lib.PullToRefreshListView。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context, attrs);
	}
}
