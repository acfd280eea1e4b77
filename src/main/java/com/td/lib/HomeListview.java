/*
 * ListView that measures itself at the full height of its content, for nesting inside a scrolling
 * parent.
 */
package com.td.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在可滚动页面里的列表：按全部行的高度展开，不自己滚动。
 */
public class HomeListview extends ListView {

	public HomeListview(Context context) {
		super(context);
	}

	public HomeListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by two because a MeasureSpec keeps its mode in the top two
		// bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
