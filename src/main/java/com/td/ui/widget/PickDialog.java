/*
 * Shows a titled dialog whose list lets the user pick one DataInfo value. A pick dismisses the
 * dialog and delivers the value to a PickDialogListener or, when none was given, writes it into a
 * TextView. onCreate inflates the layout and stores its views, so initListViewData can only run
 * after the dialog has been created, for example after show(). Touching outside or cancelling
 * dismisses it.
 */
package com.td.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.model.DataInfo;
import com.td.ui.widget.adapter.DialogListViewAdapter;

import java.util.ArrayList;

/**
 * 级联对话框
 */
public class PickDialog extends Dialog {
	/**
	 * Receives the picked value when the TextView constructor is used; it stays null with the
	 * listener constructor.
	 */
	private TextView text;
	private int location;
	private LinearLayout blend_dialog_preview;
	private ListView blend_dialog_nextview;
	private String title;
	/** 存放传递过来的数据 */
	private ArrayList<DataInfo> items = new ArrayList<DataInfo>();
	DialogListViewAdapter adapter;

	/**
	 * Null when built with the TextView constructor, which is what routes picks to text instead.
	 */
	private PickDialogListener pickDialogListener;
	private Context context;

	public PickDialog(Context context, String title, TextView text) {
		super(context, R.style.blend_theme_dialog1);
		this.context = context;
		this.title = title;
		this.text = text;
	}

	/**
	 * 回调器
	 * */
	public PickDialog(Context context, String title,
			PickDialogListener pickDialogListener) {
		super(context, R.style.blend_theme_dialog1);
		this.context = context;
		this.title = title;
		this.pickDialogListener = pickDialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout mainlayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.blend_dialog_preview_layout, null);
		TextView titleTextview = (TextView) mainlayout
				.findViewById(R.id.blend_dialog_title);
		titleTextview.setText(title);
		blend_dialog_preview = (LinearLayout) mainlayout
				.findViewById(R.id.blend_dialog_preview);
		blend_dialog_nextview = (ListView) mainlayout
				.findViewById(R.id.blend_dialog_nextview);

		setCanceledOnTouchOutside(true);
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismiss();

			}
		});
		setContentView(mainlayout);

	}

	/**
	 * 初始化二级显示
	 * @param array
	 */
	public void initListViewData(ArrayList<DataInfo> array) {
		// The passed list itself is kept, so the click handler reads values from the same list the
		// adapter shows.
		items = array;
		// The preview area is hidden and the list is shown in its place.
		blend_dialog_preview.setVisibility(View.GONE);
		blend_dialog_nextview.setVisibility(View.VISIBLE);
		adapter = new DialogListViewAdapter(context, array);
		blend_dialog_nextview.setAdapter(adapter);
		blend_dialog_nextview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The dialog is dismissed before the value is delivered; position indexes items,
				// matching the adapter's rows.
				PickDialog.this.dismiss();
				if (pickDialogListener != null) {
					pickDialogListener.onListItemClick(position,items.get(position).getValue());
				} else {
					text.setText(items.get(position).getValue());
				}

			}
		});
	}

}
