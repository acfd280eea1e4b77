/*
 * Draws 26 letters in equal vertical slots and maps the touch Y position to a slot. While the
 * finger is down, entering a different letter's slot highlights that letter and reports it to the
 * listener once. Lifting or cancelling clears the highlight. The field choose is shared by the
 * touch handling and the drawing.
 */
package com.td.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 列表右侧的字母快速索引条（城市列表、通讯簿）：A 到 Z 竖排，手指按下或滑过一个字母时告诉监听者这个字母。
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	// 当前按住的字母下标，-1 为没有按住
	private int choose = -1;
	private Paint paint = new Paint();

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// Integer division: a 530px-tall view gives 20px slots, and the last 10px stay empty. The
		// text size is 70% of a slot, 14px here.
		int singleHeight = getHeight() / LETTERS.length;
		paint.setAntiAlias(true);
		paint.setTextSize(Math.max(singleHeight * 0.7f, 1f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.rgb(0xA5, 0x2A, 0x2A) : Color.rgb(0x66, 0x66, 0x66));
			paint.setFakeBoldText(i == choose);
			float x = width / 2 - paint.measureText(LETTERS[i]) / 2;
			// y is the text baseline, so each letter sits at the bottom of its slot.
			float y = singleHeight * i + singleHeight;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int height = getHeight();
		// Maps using the full height rather than singleHeight: y = 250 in a 520px view gives 250 /
		// 520 * 26 = 12.5, cast to 12, which is "M". The cast truncates toward zero, so a touch
		// slightly above the view maps to 0.
		int index = height > 0 ? (int) (event.getY() / height * LETTERS.length) : -1;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			invalidate();
			return true;
		}
		// Reporting only on a change avoids repeated callbacks while the finger stays inside one
		// slot; out-of-range indexes are ignored.
		if (index != choose && index >= 0 && index < LETTERS.length) {
			choose = index;
			if (onTouchingLetterChangedListener != null) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
			}
			invalidate();
		}
		// Always returns true, so this view keeps receiving the rest of the gesture.
		return true;
	}
}
