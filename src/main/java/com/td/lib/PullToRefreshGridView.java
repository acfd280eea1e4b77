/*
 * Supplies a GridView, built from the tag's attributes, as the inner list of PullToRefreshBase,
 * which adds the pull header and the refresh handling.
 */
package com.td.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 可下拉刷新的 GridView，布局里写作 com.td.lib.PullToRefreshGridView，
 * 列数、间距等 GridView 属性写在同一个标签上。
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new GridView(context, attrs);
	}
}
