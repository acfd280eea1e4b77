/*
 * Binds PersonInfo items to out_person_item rows that show name and role, reusing inflated rows
 * through a ViewHolder kept in the view's tag.
 */
package com.td.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.model.PersonInfo;

import java.util.List;

/**
 * 外出督查名单的行：姓名和角色。
 */
public class PersonAdapter extends BaseAdapter {
	List<PersonInfo> list;
	Context context;

	/**
	 * Takes the list before the context, the reverse of the GetOutApproveAdapter and
	 * MyStartAdapter constructors.
	 */
	public PersonAdapter(List<PersonInfo> list, Context context) {
		this.list = list;
		this.context = context;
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
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.out_person_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.person_name);
			holder.priv_name = (TextView) convertView.findViewById(R.id.person_priv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(list.get(position).getName());
		holder.priv_name.setText(list.get(position).getPriv_name());
		return convertView;
	}

	class ViewHolder {
		TextView name, priv_name;
	}
}
