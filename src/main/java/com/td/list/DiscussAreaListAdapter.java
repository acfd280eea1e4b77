/*
 * Adapts the DiscussAreaInfo list that DiscussAreaList builds after loading, showing only each
 * entry's name in an item_listview_discuss_area row. A new row caches its views in a ViewHolder
 * kept as the view's tag, and a reused row takes that holder back from the tag.
 */
package com.td.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.model.DiscussAreaInfo;

import java.util.List;

public class DiscussAreaListAdapter extends BaseAdapter {

	private Context context;
	private List<DiscussAreaInfo> discussAresInfo;
	/**
	 * Holds the holder of the row being bound; every getView call reassigns it.
	 */
	private ViewHolder vh;
	
	public DiscussAreaListAdapter(Context context,List<DiscussAreaInfo> discussAresInfo){
		this.context = context;
		this.discussAresInfo = discussAresInfo;
	}
	
	@Override
	public int getCount() {
		// The row count is the size of the list passed to the constructor; that list reference is
		// kept as given.
		return discussAresInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return discussAresInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = View.inflate(context,R.layout.item_listview_discuss_area, null);  
			vh.name = (TextView) convertView.findViewById(R.id.discuss_name_tv);
			// nextLevelPic is looked up but never set here, so its image comes from the layout.
			vh.nextLevelPic = (ImageView) convertView.findViewById(R.id.next_level_iv);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		vh.name.setText(discussAresInfo.get(position).getName());
		return convertView;
	}
		class ViewHolder{
			TextView name;
			ImageView nextLevelPic;
		}
	}
