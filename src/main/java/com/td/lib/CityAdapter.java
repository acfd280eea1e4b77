/*
 * Adapter for city rows, each a map with "name" and "py". A row shows its letter header only when
 * its first pinyin letter differs from the row above, so the list must be sorted by pinyin for
 * each letter to appear once. Views are recycled through a ViewHolder tag.
 */
package com.td.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 城市列表的行：城市名（"name"），拼音（"py"）首字母变化处显示字母分组标题。
 * 适配器持有传入的列表本身，列表就地改动后 notifyDataSetChanged 即可。
 */
public class CityAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Map<String, Object>> list;

	public CityAdapter(Context context, ArrayList<Map<String, Object>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.citylist_item, null);
			holder = new ViewHolder();
			holder.catalog = (TextView) convertView.findViewById(R.id.catalogTv);
			holder.cityname = (TextView) convertView.findViewById(R.id.cityname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String catalog = catalog(position);
		// Headers are worked out per position rather than stored, so a recycled view must have its
		// visibility set both ways. Example: py "beijing", "baoding", "changsha" shows B on row 0,
		// hides the header on row 1, and shows C on row 2.
		if (position == 0 || !catalog.equals(catalog(position - 1))) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(catalog);
		} else {
			holder.catalog.setVisibility(View.GONE);
		}
		holder.cityname.setText(list.get(position).get("name").toString());
		return convertView;
	}

	// 拼音的首字母（大写）
	private String catalog(int position) {
		String py = list.get(position).get("py").toString();
		// An empty pinyin gives "", so such rows share one blank header.
		return TextUtils.isEmpty(py) ? "" : py.substring(0, 1).toUpperCase();
	}

	static class ViewHolder {
		TextView catalog;
		TextView cityname;
	}
}
