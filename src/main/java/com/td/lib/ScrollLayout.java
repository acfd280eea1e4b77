/*
 * Lays its children side by side, each as wide as the container, and scrolls horizontally between
 * them. onInterceptTouchEvent takes over a gesture once horizontal motion passes the touch slop,
 * or at once when a snap animation is running. onTouchEvent then makes the content follow the
 * finger within the first and last page. On release, it picks a page from the fling velocity or
 * the position and calls snapToScreen. snapToScreen animates with the Scroller, which
 * computeScroll drives, and notifies both listeners when mCurScreen changes.
 */
package com.td.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分屏的容器（主界面的应用九宫格）：每个子视图占满一屏，左右滑动翻屏，松手时停到最近的一屏。
 * 翻到另一屏时告诉两个监听者：页码指示（PageControlView）和页面的数据加载。
 */
public class ScrollLayout extends ViewGroup {

	/** 翻屏后通知页码指示。 */
	public interface OnScreenChangeListener {
		void onScreenChange(int currentIndex);
	}

	/** 翻屏后通知加载这一屏的数据。 */
	public interface OnScreenChangeListenerDataLoad {
		void onScreenChange(int currentIndex);
	}

	// 快速滑动的速度（像素/秒），超过时翻到前一屏或后一屏
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private int mCurScreen;
	private float mLastMotionX;
	private boolean mDragging;

	private OnScreenChangeListener onScreenChangeListener;
	private OnScreenChangeListenerDataLoad onScreenChangeListenerDataLoad;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenChangeListener(OnScreenChangeListener listener) {
		this.onScreenChangeListener = listener;
	}

	public void setOnScreenChangeListenerDataLoad(OnScreenChangeListenerDataLoad listener) {
		this.onScreenChangeListenerDataLoad = listener;
	}

	/** 当前是第几屏（从 0 起）。 */
	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each child gets the container's own measure specs, so each child is as wide as the
			// container and one child fills exactly one page.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// 屏数变少时（移除了应用）停到最后一屏
		if (mCurScreen >= count) {
			mCurScreen = Math.max(0, count - 1);
		}
		// Measuring puts the scroll back on the current page, for example after a width change. At
		// 720px width, page 2 is at scrollX 1440.
		scrollTo(mCurScreen * width, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				// Visible children are placed left to right at their measured widths, starting at
				// x = 0.
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}

	/** 滑到第 whichScreen 屏；屏号变了时通知监听者。 */
	public void snapToScreen(int whichScreen) {
		// Clamps the page index: with 3 pages, 5 becomes 2 and -1 becomes 0. With no children, the
		// min gives -1 and the max turns it into 0.
		int screen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = screen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration in milliseconds is twice the distance in pixels, so a 360px move takes
			// 720ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		// The listeners are called right away, before the animation ends, and not at all when the
		// page stays the same.
		if (screen != mCurScreen) {
			mCurScreen = screen;
			if (onScreenChangeListener != null) {
				onScreenChangeListener.onScreenChange(mCurScreen);
			}
			if (onScreenChangeListenerDataLoad != null) {
				onScreenChangeListenerDataLoad.onScreenChange(mCurScreen);
			}
		}
	}

	/** 松手后停到离当前位置最近的一屏。 */
	private void snapToDestination() {
		int width = getWidth();
		if (width > 0) {
			// Rounds to the nearest page. Example: width 720 and scrollX 1100 give (1100 + 360) /
			// 720 = 2, while scrollX 1000 gives 1360 / 720 = 1.
			snapToScreen((getScrollX() + width / 2) / width);
		}
	}

	@Override
	public void computeScroll() {
		// Called while drawing. Each step applies the next offset and asks for another frame,
		// until the Scroller reports that it has finished.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch during a snap animation is intercepted at once, so the finger catches the
			// moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// 横向滑动由这里接手，点按留给九宫格
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left makes deltaX positive and scrolls toward later pages. The
			// clamp keeps scrollX between the first and the last page, so there is no overscroll.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			int target = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
			scrollTo(target, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Units of 1000 give pixels per second, the same unit as SNAP_VELOCITY.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive X velocity means a fling to the right, which goes back one page. Flings
			// at 600 px/s or slower fall through to the nearest page.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// The tracker is recycled when each gesture ends and obtained again on the next touch
			// event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
