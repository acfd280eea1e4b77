/*
 * Builds a full-width popup menu with two buttons labelled by the caller and a cancel button that
 * only dismisses. Both labelled buttons share the caller's click listener, which must tell them
 * apart by the clicked view. The popup does not dismiss itself when either of them is tapped.
 */
package com.td.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.spiritxinxian.R;

/**
 * 描述:自定义选择子菜单
 */
public class PopWindow extends PopupWindow {

	private TextView btn_take_photo, btn_cancel,btn_pick_photo;
	private View mMenuView;

	/**
	 * clickbtn1text labels btn_take_photo and clickbtn2text labels btn_pick_photo.
	 */
	public PopWindow(final Activity context, View.OnClickListener itemsOnClick,String clickbtn1text,String clickbtn2text) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popwindow_layout, null);
		btn_take_photo = (TextView) mMenuView
				.findViewById(R.id.btn_take_photo);
		btn_take_photo.setText(clickbtn1text);
		btn_pick_photo = (TextView) mMenuView
				.findViewById(R.id.btn_pick_photo);
		btn_pick_photo.setText(clickbtn2text);
		btn_cancel = (TextView) mMenuView.findViewById(R.id.btn_cancel);
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();

			}
		});
		// 设置按钮监听
		btn_pick_photo.setOnClickListener(itemsOnClick);
		btn_take_photo.setOnClickListener(itemsOnClick);
		// 设置外部View
		this.setContentView(mMenuView);

		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);

		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// 设置弹出窗口获取焦点
		this.setFocusable(true);

		// 设置弹出窗体的动画
		this.setAnimationStyle(R.style.ActionSheetAnimation);

		// 设置背景颜色
		ColorDrawable dw = new ColorDrawable(0xB0000000);

		// Together with setFocusable(true), a non-null background lets the popup close on the back
		// key or a touch outside it.
		this.setBackgroundDrawable(dw);

		// 菜单外部监听事件
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			// Returning true consumes every touch on the menu's root view, so none passes further;
			// no branch here dismisses the popup.
			public boolean onTouch(View v, MotionEvent event) {

				int height = mMenuView.findViewById(R.id.pop_layout).getTop();

				int y = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_UP) {
				}

				return true;
			}

		});

	}

}
