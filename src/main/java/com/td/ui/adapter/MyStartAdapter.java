/*
 * Binds MystartInfo items to recycled request rows that hold title, type, approver name, submit
 * time and approval time. The five TextViews are cached in a ViewHolder stored as the row's tag,
 * so findViewById runs once per inflated row.
 */
package com.td.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.model.MystartInfo;

import java.util.List;

/**
 * 我的申请的行：标题、类型、审批人、提交时间，审批过的再有审批时间。
 */
public class MyStartAdapter extends BaseAdapter {
	List<MystartInfo> list;
	Context context;

	public MyStartAdapter(Context context, List<MystartInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.attend_request_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.request_title);
			holder.type = (TextView) convertView.findViewById(R.id.request_type);
			holder.checker = (TextView) convertView.findViewById(R.id.request_checker);
			holder.create_time = (TextView) convertView.findViewById(R.id.request_create_time);
			holder.send_time = (TextView) convertView.findViewById(R.id.request_send_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MystartInfo info = list.get(position);
		holder.title.setText(info.getTitle());
		holder.type.setText(info.getType());
		// A null check_user_name prints as the text "null" after the label, because Java string
		// concatenation converts null that way.
		holder.checker.setText("审批人：" + info.getCheck_user_name());
		holder.create_time.setText("提交：" + info.getCreate_time());
		// Visibility is set in both branches because rows are recycled. A row that hid its
		// approval line for an unapproved item must show it again when it is reused for an
		// approved one, and the reverse.
		if (TextUtils.isEmpty(info.getSend_time())) {
			holder.send_time.setVisibility(View.GONE);
		} else {
			holder.send_time.setVisibility(View.VISIBLE);
			holder.send_time.setText("审批：" + info.getSend_time());
		}
		return convertView;
	}

	class ViewHolder {
		TextView title, type, checker, create_time, send_time;
	}
}
