/*
 * Adapter over a list of seal maps. Each row shows "seal_name" and loads the image at OaUrl plus
 * "seal_pic" through the shared ImageLoader. Views are recycled through a ViewHolder tag.
 */
package com.td.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 电子签章列表的行：签章名（"seal_name"）与签章图片（OaUrl + "seal_pic"）。
 */
public class ElectronicAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Map<String, String>> list;
	private String OaUrl;

	public ElectronicAdapter(Context context, ArrayList<Map<String, String>> list, String OaUrl) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.OaUrl = OaUrl;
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
			// Inflating with a null parent drops the layout root's layout params.
			convertView = inflater.inflate(R.layout.electronic_sign_item, null);
			holder = new ViewHolder();
			holder.seal_name = (TextView) convertView.findViewById(R.id.seal_name);
			holder.seal_pic = (ImageView) convertView.findViewById(R.id.seal_pic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> seal = list.get(position);
		holder.seal_name.setText(seal.get("seal_name"));
		ImageLoader.getInstance().displayImage(OaUrl + seal.get("seal_pic"), holder.seal_pic);
		return convertView;
	}

	static class ViewHolder {
		TextView seal_name;
		ImageView seal_pic;
	}
}
