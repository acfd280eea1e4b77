/*
 * Supplies the rows of a list in MettingClassifyActivity. Each row is inflated from
 * classify_item_layout, and its three child views are cached in a holder kept as the row's tag.
 * The row is then filled from the ClassifyInfo at that position, and the count label is hidden
 * when the count is the string "0".
 */
package com.td.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.spiritxinxian.ClassifyInfo;
import com.android.spiritxinxian.MettingClassifyActivity;
import com.android.spiritxinxian.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds each ClassifyInfo in classifyInfos to a classify_item_layout row showing icon, name and
 * count; the row count comes only from classifyInfos.
 */
public class ClassifyAdapter extends BaseAdapter {

	private	MettingClassifyActivity activity;

	private ArrayList<ClassifyInfo>classifyInfos;	
	private List<String>numlist;
	private ArrayList<String>list;

	
	private 	int[] drawbleID ={R.mipmap.classify11,R.mipmap.classify12,R.mipmap.classify13,
			R.mipmap.classify14,R.mipmap.classify15};
	
	/**
	 * Only this constructor sets classifyInfos, which getCount, getItem and getView all read.
	 */
	public ClassifyAdapter(ArrayList<ClassifyInfo>classifyInfos,MettingClassifyActivity activity) {
		this.activity = activity;
		this.classifyInfos=classifyInfos;
	}
	/**
	 * Stores list and numlist only; classifyInfos stays unset when this constructor is used.
	 */
	public ClassifyAdapter(ArrayList list,List numlist,MettingClassifyActivity activity) {
		this.activity = activity;
		this.list=list;
		this.numlist = numlist;
	}

	@Override
	public int getCount() {
		return  classifyInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return classifyInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHoder hoder;

		// A null convertView means there is no recycled row, so a new one is inflated and its
		// views are cached in a new holder. Otherwise the holder comes back from the tag, so
		// findViewById runs once per row view.
		if(convertView == null){
			hoder = new ViewHoder();
			convertView = View.inflate(activity,R.layout.classify_item_layout,null);
			hoder.im1 = (ImageView)convertView.findViewById(R.id.im1);
			hoder.tv1 = (TextView)convertView.findViewById(R.id.tv1);
			hoder.num1 = (TextView) convertView.findViewById(R.id.num1);
			convertView.setTag(hoder);
		}else{
			hoder = (ViewHoder)convertView.getTag();
		}

		hoder.im1.setImageResource(classifyInfos.get(position).getDrawable());

		hoder.tv1.setText(classifyInfos.get(position).getName());

		// The count is compared as a string: "0" hides the label, while any other value, such as
		// "3", shows "(3)". VISIBLE must be set again because a recycled row may have been hidden.
		if(classifyInfos.get(position).getNum().equals("0")){
			hoder.num1.setVisibility(View.GONE);
		}else{
			hoder.num1.setVisibility(View.VISIBLE);
			hoder.num1.setText("("+classifyInfos.get(position).getNum()+")");
		}

		return convertView;
	}

	/**
	 * Caches the three views of one row; it is stored as that row's tag.
	 */
	class ViewHoder{
		ImageView im1;	
		TextView tv1,num1;
	}
}
