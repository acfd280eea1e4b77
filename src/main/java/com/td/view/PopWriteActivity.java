/*
 * A screen with two handwriting pads whose finished strokes are turned into small images and
 * appended, in order, to a read-only text box. Both pads share myHandler, and a message's what
 * value (1 or 2) picks the pad to read. For each item shown, handdatas gets one entry: the pad's
 * node string for handwriting, "-1" for a space and "-2" for a line break. Undo and clear keep
 * that list in step with the text. Confirm returns the list to the caller with result code 1,
 * cancel returns code 2, and both release the pads first.
 */
package com.td.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.spiritxinxian.R;
import com.dianju.showpdf.DJContentView;

import java.util.ArrayList;

public class PopWriteActivity extends Activity {
	private static int penRed = 255;
	private static int penGreen = 0;
	private static int penBlue = 0;
	private static int penSize = 5;
	private DJContentView contentView1;
	private DJContentView contentView2;
	private LinearLayout contentLayout1;
	private LinearLayout contentLayout2;
	private Button button_chexiao;
	private Button button_kongge;
	private Button button_enter;
	private Button b_queding;
	private Button b_quxiao;
	private Button b_qingkong;
	private EditText text;
	private Context context;
	private boolean isListener1 = true;
	private boolean isListener2 = true;
	/**
	 * The entries follow the order of the text box's contents, so the last entry always describes
	 * the last item, which undo depends on.
	 */
	private ArrayList<String> handdatas = new ArrayList<String>();// 存放点坐标的集合

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popwrite);
		context = this;
		contentLayout1 = (LinearLayout) this.findViewById(R.id.contentLayout1);
		// One background bitmap is decoded once and shared by both pads.
		final Bitmap backgrond = BitmapFactory.decodeResource(
				this.getResources(), R.mipmap.tian);

		// The pad is built in a pre-draw callback, after the layout exists. onPreDraw fires before
		// every frame and the listener is never removed, so isListener1 keeps the setup to one
		// run, and returning true lets each frame draw.
		ViewTreeObserver vto = contentLayout1.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// 保证这段只被执行一次
				if (isListener1) {
					contentView1 = new DJContentView(context, true, 300, 300,
							0, true, backgrond);
					contentLayout1.addView(contentView1);

					// 设置线程通信的Handler
					contentView1.setMyhandler(myHandler);
					// 表示第几个View
					contentView1.setViewNo(1);
					// 设置笔的大小与颜色
					contentView1.setPenProp(12, 0);
					isListener1 = false;
				}
				return true;
			}

		});
		contentLayout2 = (LinearLayout) this.findViewById(R.id.contentLayout2);
		ViewTreeObserver vto1 = contentLayout2.getViewTreeObserver();
		vto1.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// 保证这段只被执行一次
				if (isListener2) {

					contentView2 = new DJContentView(context, true, 300, 300,
							0, true, backgrond);

					contentLayout2.addView(contentView2);

					// 设置线程通信的Handler
					contentView2.setMyhandler(myHandler);
					// 表示第几个View
					contentView2.setViewNo(2);
					// 设置笔的大小与颜色
					contentView2.setPenProp(12, 0);
					isListener2 = false;
				}
				return true;
			}

		});
		b_queding = (Button) this.findViewById(R.id.queding);
		b_quxiao = (Button) this.findViewById(R.id.quxiao);
		b_qingkong = (Button) this.findViewById(R.id.qingkong);
		button_chexiao = (Button) this.findViewById(R.id.chexiao);
		button_kongge = (Button) this.findViewById(R.id.kongge);
		button_enter = (Button) this.findViewById(R.id.enterB);
		text = (EditText) this.findViewById(R.id.showHand);
		// All touches are consumed, so the user cannot move the cursor or type, and the text
		// changes only through the buttons and the handler.
		text.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		button_chexiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable textshow = text.getText();
				// An image item is the four characters "hand" and a line break is the two
				// characters "\r\n", so the last handdatas entry tells how many characters to
				// remove. With no entries nothing changes.
				if (!handdatas.isEmpty()) {
					// A space ("-1") is also inserted as a four-character image span, so it falls
					// into the 4 case just like handwriting.
					int count = "-2".equals(handdatas.remove(handdatas.size() - 1)) ? 2 : 4;
					textshow.delete(text.length() - count, text.length());
				}
			}
		});
		b_queding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm puts handdatas under "writeDataList" with result code 1. The pads are
				// created in pre-draw callbacks, so they must exist before this runs.
				Intent data = new Intent(PopWriteActivity.this,
						OpenFileActivity.class);
				Bundle bundle = new Bundle();

				bundle.putStringArrayList("writeDataList", handdatas);
				data.putExtras(bundle);
				PopWriteActivity.this.setResult(1, data);
				contentView1.disposeResource();
				contentView2.disposeResource();
				PopWriteActivity.this.finish();
			}
		});
		b_quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent(PopWriteActivity.this,
						OpenFileActivity.class);
				// Cancel sends result code 2 with no extras.
				PopWriteActivity.this.setResult(2, data);
				contentView1.disposeResource();
				contentView2.disposeResource();
				PopWriteActivity.this.finish();
			}
		});
		b_qingkong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing both pads, the list and the text together keeps the entries and
				// characters aligned for later undo.
				contentView1.undoAll(true);
				contentView2.undoAll(true);
				handdatas.clear();
				text.setText("");
			}
		});
		button_kongge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The space image comes from pad 1. If no bitmap is returned, nothing is added to
				// either the list or the text, so the two stay aligned.
				Bitmap bm = contentView1.getSpacebar(50);
				if (bm != null) {
					handdatas.add("-1");
					Drawable drawable = new BitmapDrawable(context
							.getResources(), bm);
					insertPicutreToEditText(drawable);
				}
			}
		});
		button_enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A line break is plain text, not a span, which is why undo removes 2 characters
				// for "-2".
				text.append("\r\n");
				handdatas.add("-2");
				
			}
		});
	}

	/**
	 * 将图片加入到编辑框中
	 */
	private void insertPicutreToEditText(Drawable drawable) {
		// ImageSpan draws the drawable within its bounds, so they are set to the bitmap's own
		// size.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());

		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);

		// The four placeholder characters are covered by the image. Their length of 4 is what undo
		// removes for a picture entry.
		SpannableString spannable = new SpannableString("hand");

		spannable.setSpan(span, 0, "hand".length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// 插入Bitmap对象
		text.append(spannable);
		// 把光标设置到最后
		Selection.setSelection(text.getText(), text.length());
	}

	// 获取绘制的手写板返回的图片，插入到富文本中

	private Handler myHandler = new Handler() {
		// The node string and thumbnail are read before undoAll wipes the pad. When no thumbnail
		// is returned, nothing is recorded and the pad keeps its strokes.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String nodevalue = contentView1.getNodes();
				Bitmap bm = contentView1.getcurrSmallBitmap(50, 50);
				if (bm != null) {
					handdatas.add(nodevalue);
					Drawable drawable = new BitmapDrawable(context
							.getResources(), bm);
					insertPicutreToEditText(drawable);
					// 清空View画板
					contentView1.undoAll(true);
				}
				break;
			case 2:
				String nodevalue2 = contentView2.getNodes();
				Bitmap bm2 = contentView2.getcurrSmallBitmap(50, 50);
				if (bm2 != null) {
					handdatas.add(nodevalue2);
					Drawable drawable = new BitmapDrawable(context
							.getResources(), bm2);
					insertPicutreToEditText(drawable);
					// 清空View画板
					contentView2.undoAll(true);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

}
