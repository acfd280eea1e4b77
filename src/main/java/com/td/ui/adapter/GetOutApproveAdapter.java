/*
 * Binds a list of OutApproveInfo to rows of the shared request layout, showing title, type and
 * submit time. Rows are recycled through a ViewHolder stored in each view's tag.
 */
package com.td.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.model.OutApproveInfo;

import java.util.List;

/**
 * 等我审批的外出申请的行：标题（谁的申请）、类型、提交时间。
 */
public class GetOutApproveAdapter extends BaseAdapter {
	/**
	 * Holds the caller's own list rather than a copy, so later changes to it appear after
	 * notifyDataSetChanged.
	 */
	List<OutApproveInfo> list;
	Context context;

	public GetOutApproveAdapter(Context context, List<OutApproveInfo> list) {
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
			holder.create_time = (TextView) convertView.findViewById(R.id.request_create_time);
			// The approver and approval-time views are hidden only when a row is first inflated.
			// This adapter never shows them, so recycled rows keep them hidden.
			convertView.findViewById(R.id.request_checker).setVisibility(View.GONE);
			convertView.findViewById(R.id.request_send_time).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OutApproveInfo info = list.get(position);
		holder.title.setText(info.getTitle());
		holder.type.setText(info.getType());
		holder.create_time.setText("提交：" + info.getCreate_time());
		return convertView;
	}

	class ViewHolder {
		TextView title, type, create_time;
	}
}
