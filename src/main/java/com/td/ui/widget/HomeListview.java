package com.td.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The attendance screens' name for com.td.lib.HomeListview: a list that shows all its rows.
 */
public class HomeListview extends com.td.lib.HomeListview {

	public HomeListview(Context context) {
		super(context);
	}

	public HomeListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
