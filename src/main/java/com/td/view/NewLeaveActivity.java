/*
 * Shows a leave-request form whose type field opens a picker of leave types. onCreate loads the
 * type names from a string-array resource, and initData wraps each in a DataInfo before initView
 * wires the click handler.
 */
package com.td.view;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.model.DataInfo;
import com.td.ui.widget.PickDialog;

import java.util.ArrayList;

public class NewLeaveActivity extends BaseActivity implements OnClickListener{
	private TextView type;
	//类型option列表
	private ArrayList<DataInfo> leavelist;
	//请假类型
	private String[] leavearray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_leave_layout);
		leavearray = getResources().getStringArray(R.array.leavelist);
		leavelist = new ArrayList<DataInfo>();
		initData();
		initView();
	}
	private void initView() {
		type = (TextView)findViewById(R.id.type);
		type.setOnClickListener(this);
	}
	private void initData() {
		// Keys are array positions as strings, "0", "1" and so on, so a picked key maps back to
		// leavearray by index.
		for(int i =0; i < leavearray.length; i++){
			DataInfo data = new DataInfo();
			data.setKey(String.valueOf(i));
			data.setValue(leavearray[i]);
			leavelist.add(data);
		}
	}
	public void OnBackToList(View v){
		finish();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.type:
			// The dialog receives the TextView to fill; the list is given to it after show().
			PickDialog pickDialog = new PickDialog(this, "请选择请假类型", type);
			pickDialog.show();
			pickDialog.initListViewData(leavelist);
			break;
			default:break;
		}
	}
}
