/*
 * Dialog that draws a hue ring in a custom view. A touch outside the center circle maps its angle
 * to a fully saturated, full-brightness hue and previews that hue in the center. Lifting a finger
 * inside the center reports the color to the listener and dismisses the dialog. The inner view
 * reads the dialog's initialColor and listener and calls its dismiss.
 */
package com.td.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * 选颜色的对话框：外圈是色环，点或拖到色环上换颜色，圆心显示当前颜色；点圆心确认，
 * 把颜色交给 OnColorChangedListener 并关闭。
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener listener;
	private final int initialColor;
	private final String title;

	public ColorPickerDialog(Context context, int initialColor, String title, OnColorChangedListener listener) {
		super(context);
		this.initialColor = initialColor;
		this.title = title;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(title);
		setContentView(new ColorRingView(getContext()));
	}

	/** 色环和圆心 */
	private class ColorRingView extends View {
		private final float density;
		private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int color = initialColor;

		ColorRingView(Context context) {
			super(context);
			density = context.getResources().getDisplayMetrics().density;
			// There are seven stops at 0°, 60° … 360°, so the sweep ends on the hue it began with
			// and shows no seam at angle 0.
			int[] hues = new int[7];
			for (int i = 0; i < hues.length; i++) {
				hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
			}
			// The gradient is centered at (0,0) to match the canvas translate in onDraw.
			ringPaint.setShader(new SweepGradient(0, 0, hues, null));
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(32 * density);
			centerPaint.setColor(color);
		}

		private float size() {
			return 220 * density;
		}

		private float ringRadius() {
			// The 32dp stroke is centered on this radius, so taking off half of it (16dp) keeps
			// the ring inside the 220dp square.
			return size() / 2 - 16 * density;
		}

		private float centerRadius() {
			return 36 * density;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The view ignores the parent's specs and is always a 220dp square.
			setMeasuredDimension((int) size(), (int) size());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.translate(size() / 2, size() / 2);
			canvas.drawCircle(0, 0, ringRadius(), ringPaint);
			canvas.drawCircle(0, 0, centerRadius(), centerPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - size() / 2;
			float y = event.getY() - size() / 2;
			boolean inCenter = Math.sqrt(x * x + y * y) <= centerRadius();
			if (inCenter) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					listener.colorChanged(color);
					dismiss();
				}
				// Touches in the center are consumed even before the finger lifts, so the view
				// keeps getting the gesture until ACTION_UP.
				return true;
			}
			// atan2 in screen coordinates (y down) turns the same way as the sweep, so the picked
			// hue is the one under the finger. Straight right gives 0°, straight below gives 90°,
			// and a negative angle such as −90° becomes 270°.
			float hue = (float) Math.toDegrees(Math.atan2(y, x));
			if (hue < 0) {
				hue += 360;
			}
			color = Color.HSVToColor(new float[] { hue, 1f, 1f });
			centerPaint.setColor(color);
			invalidate();
			return true;
		}
	}
}
