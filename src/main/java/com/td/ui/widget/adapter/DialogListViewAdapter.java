/*
 * Renders each DataInfo in the list as a single blend_dialog_item row that shows its value; the
 * key is not displayed.
 */
package com.td.ui.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.model.DataInfo;

import java.util.ArrayList;

/**
 * PickDialog 的列表：一行一项，显示它的 value。
 */
public class DialogListViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Holds the caller's own list, so changes to it appear after notifyDataSetChanged.
	 */
	private ArrayList<DataInfo> items;

	public DialogListViewAdapter(Context context, ArrayList<DataInfo> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused when the list recycles them. Only the text is rebound, so no holder is
		// kept and findViewById runs on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.blend_dialog_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.blend_dialog_item_text)).setText(items.get(position).getValue());
		return convertView;
	}
}
