/*
 * A signature pad. While the finger is down, strokes are collected in a Path and drawn live over a
 * white background in onDraw. On release, each stroke is drawn into an offscreen ARGB bitmap,
 * which getBitmap returns. clear swaps in a new blank bitmap. The view always measures to exactly
 * width x height.
 */
package com.td.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * 涂鸦板：手指在上面写字（手写签名），笔画画在一张 width x height 的透明图片上。
 */
public class TuyaView extends View {

	private final int width;
	private final int height;
	private final Paint paint;
	private Bitmap bitmap;
	private Canvas canvas;
	private Path path;
	private float lastX, lastY;

	public TuyaView(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(5);
		paint.setColor(Color.BLACK);
		newBitmap();
	}

	private void newBitmap() {
		// A new ARGB_8888 bitmap is fully transparent, so untouched areas stay transparent in the
		// exported image even though the view shows white there.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	/** 写好的签名 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** 擦掉重写 */
	public void clear() {
		newBitmap();
		// Also drops any stroke still in progress.
		path = null;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's constraints are ignored, so the view and the bitmap are the same size and
		// touch coordinates map one to one onto the bitmap.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas c) {
		c.drawColor(Color.WHITE);
		c.drawBitmap(bitmap, 0, 0, null);
		if (path != null) {
			c.drawPath(path, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path = new Path();
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (path != null) {
				// Draws a curve to the midpoint of the last two points, with the previous point as
				// the control point, to smooth the stroke. For last (10,10) and now (20,30), the
				// curve ends at (15,20).
				path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (path != null) {
				path.lineTo(x, y);
				// Only here does a stroke reach the bitmap; before release it exists only in path.
				canvas.drawPath(path, paint);
				path = null;
			}
			break;
		default:
			// Other actions, such as extra pointers going down, are not consumed and do not
			// redraw.
			return false;
		}
		invalidate();
		return true;
	}
}
