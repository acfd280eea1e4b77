/*
 * Rounded list whose pressed highlight is rebuilt on each touch-down, where the row under the
 * finger decides which corners of the highlight are rounded. There is only the constructor with
 * attributes, so the view is inflated from layouts.
 */
package com.td.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 圆角列表（如附件列表）：圆角白底、灰色边框；按下某一行时的高亮块在第一行带上圆角、
 * 在最后一行带下圆角，与列表的圆角对齐。布局里写了背景时用布局的背景。
 */
public class CornerListView extends ListView {

	private static final int CORNER_DP = 8;
	private static final int PRESSED_COLOR = Color.rgb(220, 220, 220);
	private static final int BORDER_COLOR = Color.rgb(200, 200, 200);

	private final float radius;

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = CORNER_DP * density;
		if (getBackground() == null) {
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.WHITE);
			// The border is at least one pixel even on low-density screens.
			background.setStroke((int) Math.max(1, density), BORDER_COLOR);
			background.setCornerRadius(radius);
			setBackground(background);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The intercept hook sees ACTION_DOWN before the rows do, so the selector is swapped
		// before the press state shows.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && getAdapter() != null) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != AdapterView.INVALID_POSITION) {
				float top = position == 0 ? radius : 0;
				// A single-row list is both first and last, so its highlight gets all four corners
				// rounded.
				float bottom = position == getAdapter().getCount() - 1 ? radius : 0;
				setSelector(pressedSelector(top, bottom));
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private StateListDrawable pressedSelector(float top, float bottom) {
		GradientDrawable pressed = new GradientDrawable();
		pressed.setColor(PRESSED_COLOR);
		// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so the
		// first four values shape the top corners.
		pressed.setCornerRadii(new float[] { top, top, top, top, bottom, bottom, bottom, bottom });
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
		// The empty state set matches every state, so it must follow the pressed entry; the first
		// match wins, and unpressed rows show nothing.
		selector.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		return selector;
	}
}
