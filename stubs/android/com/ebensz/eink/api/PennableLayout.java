/*
 * Stand-in for the ebensz pen SDK (the pen-input layout): the SDK drives an e-ink pen device and is
 * served by no registry; there is no pen here. A plain FrameLayout that takes no strokes, so
 * exporting gives an empty (fully transparent) picture of the layout's size.
 */
package com.ebensz.eink.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

public class PennableLayout extends FrameLayout {
	private int strokeColor;
	private float strokeWidth;

	public PennableLayout(Context context) {
		super(context);
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	/**
	 * There are no strokes to clear.
	 */
	public void clear() {
	}

	/**
	 * An empty picture as large as the layout (at least 1x1 before it is laid out).
	 */
	public Bitmap exportBitmap() {
		int width = Math.max(1, getWidth());
		int height = Math.max(1, getHeight());
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
}
