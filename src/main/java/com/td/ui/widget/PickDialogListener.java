/*
 * Implementers must supply all five methods, including ones they do not use, because the interface
 * has no default bodies.
 */
package com.td.ui.widget;

/**
 * PickDialog 的回调：点一项时 onListItemClick 得到它的位置和文字；其余几个留给带按钮、长按的用法。
 */
public interface PickDialogListener {

	void onLeftBtnClick();

	void onRightBtnClick();

	void onListItemClick(int position, String string);

	void onListItemLongClick(int position, String string);

	void onCancel();
}
