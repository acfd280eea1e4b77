/*
 * Draws page-indicator dots for a ScrollLayout. bindScrollViewGroup reads the page count and the
 * current page once, and registers itself as that layout's single OnScreenChangeListener,
 * replacing any earlier one. Each later page change then calls generatePageControl, which stores
 * the index and redraws. The count is taken only at bind time.
 */
package com.td.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 九宫格下方的页码指示：ScrollLayout 有几屏就画几个圆点，当前屏的圆点实心高亮。
 */
public class PageControlView extends View {

	private int count;
	private int currentIndex;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageControlView(Context context) {
		super(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 按容器现有的屏数画圆点，并跟着它翻屏。 */
	public void bindScrollViewGroup(ScrollLayout scrollViewGroup) {
		this.count = scrollViewGroup.getChildCount();
		// Clamps the stored index to the last page. With no children, count - 1 is -1 and the max
		// turns it into 0.
		this.currentIndex = Math.min(scrollViewGroup.getCurScreen(), Math.max(0, count - 1));
		scrollViewGroup.setOnScreenChangeListener(new ScrollLayout.OnScreenChangeListener() {
			@Override
			public void onScreenChange(int index) {
				generatePageControl(index);
			}
		});
		invalidate();
	}

	/** 高亮第 index 屏的圆点。 */
	public void generatePageControl(int index) {
		this.currentIndex = index;
		invalidate();
	}

	public int getCount() {
		return count;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 只有一屏时不画
		if (count <= 1) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float radius = 4 * density;
		float gap = 12 * density;
		// The dots are centred. Example: density 2 and 3 pages give a gap of 24px and a span of
		// 48px. In a 200px-wide view, startX is 76, so the dots are drawn at x = 76, 100 and 124.
		float width = (count - 1) * gap;
		float startX = (getWidth() - width) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			if (i == currentIndex) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.DKGRAY);
			} else {
				paint.setStyle(Paint.Style.STROKE);
				// Outline dots use a one-dp stroke; filled dots ignore the stroke width.
				paint.setStrokeWidth(density);
				paint.setColor(Color.GRAY);
			}
			canvas.drawCircle(startX + i * gap, y, radius, paint);
		}
	}
}
