package kankan.wheel.widget;

/**
 * MultiPickDialog 的按钮回调：onSelect 选择人员，onClear 清空已选人员，
 * onFinish 点“确定”（对话框关闭前），onCancel 取消。
 */
public interface MultiPickDialogListener {

	void onFinish();

	void onCancel();

	void onSelect();

	void onClear();
}
