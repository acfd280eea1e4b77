/*
 * Adapts a list of BbsCardInfo posts to rows of item_listview_discuss_card, showing the subject,
 * the creator and an attachment icon. getView recycles rows through a ViewHolder stored as the
 * view tag, then rebinds every field for the position.
 */
package com.td.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.model.BbsCardInfo;

import java.util.List;

public class DiscussCardAdatper extends BaseAdapter {

	private Context context;
	private List<BbsCardInfo> bbsCardInfos;
	/**
	 * Holds the holder of the row being bound; every getView call reassigns it.
	 */
	private ViewHolder vh;
	
	public DiscussCardAdatper(Context context,List<BbsCardInfo> bbsCardInfos){
		this.context = context;
		this.bbsCardInfos = bbsCardInfos;
	}
	
	@Override
	public int getCount() {
		return bbsCardInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return bbsCardInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = View.inflate(context,R.layout.item_listview_discuss_card, null);  
			// The subject is shown in the view with id from_nameText and the creator in
			// subjectText; keep the layout and these lookups in step.
			vh.subject = (TextView) convertView.findViewById(R.id.from_nameText);
			vh.creator = (TextView) convertView.findViewById(R.id.subjectText);
			vh.attachView = (ImageView) convertView.findViewById(R.id.attachView);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		String has_attachment = bbsCardInfos.get(position).getHas_attachment();
		// Only the exact string "1" shows the attachment icon, and null or any other value hides
		// it. Both branches set the visibility, so a recycled row never keeps the previous row's
		// icon state.
		if ("1".equals(has_attachment)) {
			vh.attachView.setVisibility(View.VISIBLE);
		}else{
			vh.attachView.setVisibility(View.GONE);
		}
		
		String subject = bbsCardInfos.get(position).getSubject();
		vh.subject.setText(subject);
		String create_user = bbsCardInfos.get(position).getCreate_user();
		vh.creator.setText(create_user);
		return convertView;
	}
		class ViewHolder{
			TextView subject,creator;
			ImageView attachView;
		}
	}
