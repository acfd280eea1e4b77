/*
 * A vertical LinearLayout that holds a text header above a list; the subclass builds the list from
 * the same layout attributes. onInterceptTouchEvent takes over a gesture once the finger moves
 * down more than the touch slop while the list is at its top. onTouchEvent then grows the header
 * with the pull, and a release past the threshold sets refreshing and calls the listener. While
 * refreshing, or with no listener set, touches pass through unchanged. onRefreshComplete resets
 * the header and the state, and no new pull starts until it is called.
 */
package com.td.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新容器：上面一行提示文字，下面是真正的列表（ListView 或 GridView）。
 * 列表已在顶部时向下拉过 PULL_THRESHOLD_DP 再松手，就调用 OnRefreshListener.onRefresh()，
 * 提示一直显示“正在刷新...”，直到调用 onRefreshComplete()。
 * 列表本身的属性（分割线、列数等）写在布局的同一个标签上，会交给里面的列表。
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	/** 下拉刷新回调 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_THRESHOLD_DP = 60;

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_REFRESHING = "正在刷新...";

	/**
	 * Created by the subclass from inside this constructor, so createRefreshableView runs before
	 * the subclass's own field initializers have run.
	 */
	private final T refreshableView;
	private final TextView headerView;
	private final int touchSlop;
	private final int pullThreshold;
	private final int headerPadding;

	private OnRefreshListener onRefreshListener;
	private boolean refreshing = false;
	private boolean beingDragged = false;
	/**
	 * The Y position at ACTION_DOWN; both touch methods measure the pull from it.
	 */
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Example: at density 2, the threshold is 120px and the header padding is 20px.
		pullThreshold = (int) (PULL_THRESHOLD_DP * density);
		headerPadding = (int) (10 * density);

		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setTextColor(Color.DKGRAY);
		headerView.setTextSize(14);
		headerView.setPadding(0, headerPadding, 0, headerPadding);
		headerView.setText(TEXT_PULL);
		headerView.setVisibility(View.GONE);
		addView(headerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		// The same attrs are passed on so list attributes written on the tag, such as columns or
		// dividers, reach the inner list. The lines below undo the attributes that belong to the
		// container.
		refreshableView = createRefreshableView(context, attrs);
		// 标签上的 id、可见性和内边距属于外面的容器，列表自己不再带着
		refreshableView.setId(View.NO_ID);
		refreshableView.setVisibility(View.VISIBLE);
		refreshableView.setPadding(0, 0, 0, 0);
		// A height of 0 with weight 1 makes the list fill whatever height remains below the
		// header.
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	/** 建出里面的列表，attrs 是布局标签上的属性 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 里面的列表 */
	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** 显示“正在刷新...”，不调用 OnRefreshListener；doScroll 为 true 时列表回到顶部 */
	public void setRefreshing(boolean doScroll) {
		// Setting refreshing disables pull handling until onRefreshComplete is called.
		refreshing = true;
		showHeader(TEXT_REFRESHING, 0);
		if (doScroll) {
			refreshableView.setSelection(0);
		}
	}

	/** 刷新结束，收起提示 */
	public void onRefreshComplete() {
		refreshing = false;
		beingDragged = false;
		headerView.setVisibility(View.GONE);
		headerView.setText(TEXT_PULL);
		headerView.setPadding(0, headerPadding, 0, headerPadding);
	}

	/** 点击这个按钮时列表回到顶部；按钮何时显示由调用方决定 */
	public void setBackToTopView(ImageView backToTopView) {
		backToTopView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshableView.setSelection(0);
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves every event to the children.
		if (onRefreshListener == null || refreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			beingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only downward movement counts, because the delta must be positive. Upward drags, and
			// drags while the list is not at its top, stay with the list so it can scroll.
			if (!beingDragged && ev.getY() - downY > touchSlop && isReadyForPull()) {
				beingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			break;
		}
		// Returning true takes the gesture: the list gets ACTION_CANCEL, and the rest of the
		// gesture goes to onTouchEvent.
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (onRefreshListener == null || refreshing) {
			return super.onTouchEvent(ev);
		}
		// The pull distance from downY. Example: with a 120px threshold, releasing 150px below the
		// press starts a refresh, while releasing at 100px only hides the header.
		float pulled = ev.getY() - downY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 列表没有接住按下事件时（例如列表是空的）由这里接住
			downY = ev.getY();
			beingDragged = false;
			// Returning false when the list is not at its top means this view gets no further
			// events of that gesture.
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (!beingDragged && pulled > touchSlop && isReadyForPull()) {
				beingDragged = true;
			}
			if (beingDragged) {
				// The prompt switches to the release text past the threshold, and back again if
				// the finger returns above it.
				showHeader(pulled > pullThreshold ? TEXT_RELEASE : TEXT_PULL, pulled);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (beingDragged && pulled > pullThreshold) {
				beingDragged = false;
				refreshing = true;
				showHeader(TEXT_REFRESHING, 0);
				// refreshing is set before the callback, so a listener that calls
				// onRefreshComplete synchronously leaves the view idle rather than stuck.
				onRefreshListener.onRefresh();
			} else {
				onRefreshComplete();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			onRefreshComplete();
			return true;
		}
		return beingDragged;
	}

	private void showHeader(String text, float pulled) {
		// The header's top padding grows by half the pull: a 100px pull adds 50px, which makes the
		// header move more slowly than the finger.
		int extra = pulled > 0 ? (int) (pulled / 2) : 0;
		headerView.setText(text);
		headerView.setPadding(0, headerPadding + extra, 0, headerPadding);
		headerView.setVisibility(View.VISIBLE);
	}

	/** 列表为空或第一行完整地显示在顶部时才能下拉 */
	private boolean isReadyForPull() {
		// A list with no adapter or no children counts as being at the top, so an empty list can
		// still be refreshed.
		if (refreshableView.getAdapter() == null || refreshableView.getChildCount() == 0) {
			return true;
		}
		View first = refreshableView.getChildAt(0);
		return refreshableView.getFirstVisiblePosition() == 0
				&& first.getTop() >= refreshableView.getPaddingTop();
	}
}
