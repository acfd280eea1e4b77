/*
 * Only the intercept step differs from ViewPager; paging, touch handling and both constructors are
 * unchanged.
 */
package com.zalrofen.accidentreatment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 看大图的翻页控件。页里的图片可双指缩放，缩放时 ViewPager 拦截触摸会因手指序号失效抛出
 * IllegalArgumentException，这里把它当作不拦截。
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false lets the child page keep the gesture, so the zoom carries on instead
			// of the exception ending the app.
			return false;
		}
	}
}
