package com.td.lib;

import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * 选项卡下面高亮块的滑动动画。
 */
public class ImageAnimation {

	private static final long DURATION = 300;

	/**
	 * 把 view 从 (startX, startY) 平移到 (toX, toY)，坐标是相对 view 原位置的像素，
	 * 动画结束后停在终点。
	 */
	public static void SetImageSlide(View view, int startX, int toX, int startY, int toY) {
		TranslateAnimation animation = new TranslateAnimation(startX, toX, startY, toY);
		animation.setDuration(DURATION);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
}
