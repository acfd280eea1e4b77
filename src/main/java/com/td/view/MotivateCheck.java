/*
 * Entry page for attendance that routes each of nine rows to its own screen through one click
 * handler. onCreate sets the layout, optionally replaces the title, and registers this activity as
 * the listener for every row id. onClick maps the tapped view's id to a target class, adds extras
 * for some targets, and starts that screen.
 */
package com.td.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.practice.MyRecord;
import com.td.lib.BaseActivity;
import com.td.list.GetOutApproveList;

/**
 * 考勤：主界面的考勤格打开的入口页（标题是 "title"），一行一个考勤页面：打卡、考勤记录、外出签到、外出督查、
 * 外出申请、请假申请、请假类型、外出审批、我的申请。
 */
public class MotivateCheck extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motivate_check);
		String title = getIntent().getStringExtra("title");
		// Without the extra, the title the layout defines stays.
		if (title != null) {
			((TextView) findViewById(R.id.motivate_title)).setText(title);
		}
		int[] ids = { R.id.motivate_sign_in, R.id.motivate_record, R.id.motivate_out_check,
				R.id.motivate_out_supervisor, R.id.motivate_new_out, R.id.motivate_new_leave,
				R.id.motivate_leave_types, R.id.motivate_out_approve, R.id.motivate_my_start };
		// Each id must exist in motivate_check; a missing one makes findViewById return null and
		// this call throw.
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.motivate_sign_in:
			intent.setClass(this, SignInView.class);
			break;
		case R.id.motivate_record:
			intent.setClass(this, MyRecord.class);
			break;
		case R.id.motivate_out_check:
			intent.setClass(this, CheckOutRecord.class);
			break;
		case R.id.motivate_out_supervisor:
			intent.setClass(this, Out_Supervisor_List.class);
			break;
		case R.id.motivate_new_out:
			// NewOutActivity 按 "type" 分外出（"外出"）和请假（其他值），标题也显示它
			intent.setClass(this, NewOutActivity.class);
			intent.putExtra("type", "外出");
			break;
		case R.id.motivate_new_leave:
			intent.setClass(this, NewOutActivity.class);
			// This is the same screen as the outing request; only the "type" value differs.
			intent.putExtra("type", "请假");
			break;
		case R.id.motivate_leave_types:
			intent.setClass(this, NewLeaveActivity.class);
			break;
		case R.id.motivate_out_approve:
			intent.setClass(this, GetOutApproveList.class);
			// The approval list takes the tapped row's own text as its title, so this row must be
			// a TextView or the cast fails.
			intent.putExtra("title", ((TextView) v).getText().toString());
			break;
		case R.id.motivate_my_start:
			intent.setClass(this, MyStartActivity.class);
			break;
		default:
			// An unknown id returns here, so no Intent without a target class is ever started.
			return;
		}
		startActivity(intent);
	}

	/**
	 * It has the public (View) signature that a layout onClick attribute needs, and it only closes
	 * this page.
	 */
	public void OnBackToMain(View view) {
		finish();
	}
}
